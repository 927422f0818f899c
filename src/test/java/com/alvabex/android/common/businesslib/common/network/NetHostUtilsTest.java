package com.alvabex.android.common.businesslib.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvabex.android.common.businesslib.channel.ChannelConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * URL hosts after the app's start: the APK holds no channel_info.txt, so ChannelConfig keeps its
 * defaults and NetHostUtils maps SDK hosts and the fplay path onto them.
 */
@RunWith(RobolectricTestRunner.class)
public class NetHostUtilsTest {

    @Test
    public void urlsGoToTheChannelHosts() {
        assertEquals("api.tv-partner-a.example", ChannelConfig.getApiHost());
        assertEquals("wasu", ChannelConfig.tvChannelTag);

        assertEquals("https://api.tv-partner-a.example/service/2/app_log/?a=1",
                NetHostUtils.resolveUrl("https://log.snssdk.com/service/2/app_log/?a=1", 0));
        // any host on the fplay path; the wasu package prefixes the channel
        assertEquals("https://api.tv-partner-a.example/video/fplay/1/?channel=wasu-x",
                NetHostUtils.resolveUrl("http://play.other.example/video/fplay/1/?channel=x", 0));
        assertEquals("https://img.other.example/a.png", NetHostUtils.resolveUrl("https://img.other.example/a.png", 0));
        // the domain path goes over http with the common params in place of its query
        String domain = NetHostUtils.resolveUrl("https://ib.snssdk.com/vapp/tv/get_domain/v1/?a=1", 0);
        assertTrue(domain, domain.startsWith("http://api.tv-partner-a.example/vapp/tv/get_domain/v1/?"));
        assertTrue(domain.contains("aid=1840"));
        assertFalse(domain.contains("?a=1"));

        assertEquals("https://cdn.tv-partner-a.example/obj/patch.apk", NetHostUtils.toCdnUrl("https://sf1.pstatp.com/obj/patch.apk"));
    }
}
