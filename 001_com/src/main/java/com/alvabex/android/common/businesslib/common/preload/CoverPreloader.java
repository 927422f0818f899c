/*
 * Pulls a cover image URL out of a feed response body and asks Fresco to prefetch it into the
 * bitmap memory cache. preloadCover drives the chain: parseStreamBean parses the body, takes the
 * "content" string of the first element of its "data" array and parses that string as JSON. The
 * large image URL is tried first, then the middle image URL. Fresco is initialized on demand
 * before the prefetch, and progress and failures are logged under one tag.
 */
package com.alvabex.android.common.businesslib.common.preload;

import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.android.foundation.image.FrescoUtilsImpl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预加载首页 feed 首图到内存缓存。
 */

class CoverPreloader {

    /**
     * 解析data数据
     */
    private static String extractContent(final JSONArray data) {
        // Only the first array element is read. optString returns an empty string when "content"
        // is missing, and the caller treats that like null.
        if (data != null && data.length() >= 1) {
            JSONObject hotDataJson = data.optJSONObject(0);
            if (hotDataJson != null) {
                return hotDataJson.optString("content");
            }
        }
        return null;
    }

    /**
     * 解析视频的大图
     */
    private static String extractLargeImageUrl(final JSONObject streamBean) {

        // Expects a non-null bean, which preloadCover ensures. Returns the "url" of the first
        // large_image_list entry, or null when the list is missing or empty, the entry is not an
        // object, or it has no url.
        JSONArray largeImageArr = streamBean.optJSONArray("large_image_list");
        if (largeImageArr != null && largeImageArr.length() > 0) {
            final Object firstValue = largeImageArr.opt(0);
            final JSONObject firstValueJSON = firstValue instanceof JSONObject ? (JSONObject) firstValue : null;
            //获取大图
            return null != firstValueJSON ? firstValueJSON.optString("url", null) : null;
        }
        return null;
    }


    /**
     * 解析视频的中图
     */
    private static String extractMiddleImageUrl(final JSONObject streamBean) {

        // Same rule as the large image, but the list sits under middle_image.url_list; a missing
        // middle_image object yields null.
        JSONArray httpUrlList = streamBean.optJSONObject("middle_image") == null ? null : streamBean.optJSONObject("middle_image").optJSONArray("url_list");
        if (httpUrlList != null && httpUrlList.length() > 0) {
            final Object httpFirstValue = httpUrlList.opt(0);
            final JSONObject httpFirstValueJSON = httpFirstValue instanceof JSONObject ? (JSONObject) httpFirstValue : null;
            //获取中图
            return null != httpFirstValueJSON ? httpFirstValueJSON.optString("url", null) : null;
        }
        return null;

    }


    /**
     * 解析服务端返回的数据
     */
    private static JSONObject parseStreamBean(String response)  {
        //1、解析服务端返回的数据，或者body
        JSONObject json = JsonUtils2.parseJson(response);
        if (json == null) {
            return null;
        }
        //2、解析body
        String content = extractContent(json.optJSONArray("data"));
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // The content field is itself JSON text, so it needs a second parse to become the stream
        // bean.
        JSONObject bean = JsonUtils2.parseJson(content);
        return bean;
    }

    protected static void preloadCover(String body) {

        if(!TextUtils.isEmpty(body)){
            long time = System.currentTimeMillis();
            //1、解析服务端返回的数据，或者body
            JSONObject streamBean = parseStreamBean(body);
            if (streamBean == null) {
                //解析不出StreamBean
                Logger.i("DATA_PRE_CoverPreload", "没有进行预加载图片，解析不到 streamBeanJson ");
                return;
            }
            // The large image takes priority; the middle image is parsed only when no large image
            // URL is found.
            String url = extractLargeImageUrl(streamBean);
            if (TextUtils.isEmpty(url)) {
                Logger.i("DATA_PRE_CoverPreload", "，解析不到 LargeImageUrl");
                url = extractMiddleImageUrl(streamBean);

            }
            if (TextUtils.isEmpty(url)) {
                Logger.i("DATA_PRE_CoverPreload", "，解析不到 MiddleImageUrl");
            }
            if(Logger.debug()){
                Logger.d("DATA_PRE_CoverPreload"," coverUrl = "+url);
            }
            Logger.i("DATA_PRE_CoverPreload", "请求预加载首图到内存缓存 cost = " + (System.currentTimeMillis() - time));
            // The image pipeline is used only after this check, and the wait for initialization is
            // timed and logged separately.
            if (!FrescoUtilsImpl.isHasInited()) {
                long encodeStartTime = System.currentTimeMillis();
                FrescoUtilsImpl.doubleCheckFrescoLibInitForAsync(BaseApplication.getInst());
                Logger.i("DATA_PRE_CoverPreload", "请求预加载首图到内存缓存  等待 fresco 初始化 cost = " + (System.currentTimeMillis() - encodeStartTime));
            }
            try {
                // Prefetch exceptions are caught and logged, so a failed cover preload does not
                // propagate to the caller.
                Fresco.getImagePipeline().prefetchToBitmapCache(ImageRequest.fromUri(url), null);
            } catch (Exception e) {
                Logger.i("DATA_PRE_CoverPreload", "宿主预加载首图失败 error =" + e.getMessage());
            }
        }else{
            Logger.i("DATA_PRE_CoverPreload", "没有进行预加载图片，body 非String");
        }

    }

}
