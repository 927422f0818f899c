/*
 * Builds and displays one in-app web page, either the privacy policy or the user agreement, chosen
 * by the agreeMentType XML attribute. Construction reads the attribute and appends channel, update
 * version and package type as query parameters. It passes the result through
 * NetHostProxyUtils.renameUrl with the current host, then inflates the layout and loads the URL
 * into the embedded AppWebView.
 */
package com.alvabex.android.privacy.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.alvabex.android.tv.wasu.R
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils
import com.alvabex.hostcommon.proxy.utils.HostBuildUtils
import com.alvabex.hostcommon.proxy.utils.NetHostProxyUtils

class PrivacyWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Must stay declared above privacyUrl and userUrl: property initializers run in declaration
     * order, and buildUrl reads scheme while they are being built.
     */
    private val scheme = "https://"
    private val privacyUrl = buildUrl("/h5/privacy")
    private val userUrl = buildUrl("/h5/user_agreement")
    private var url: String = ""
    private val agreeMentType: String?
    private lateinit var mRootView: View
    private lateinit var webView: AppWebView

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PrivacyWebView,
            defStyleAttr, 0)
        agreeMentType = typedArray.getString(R.styleable.PrivacyWebView_agreeMentType)
        typedArray.recycle()
        // Any other attribute value, including a missing one, leaves url empty before the rename
        // step.
        when (agreeMentType) {
            "privacy" -> {
                url = appendParams(privacyUrl)
            }
            "user" -> {
                url = appendParams(userUrl)
            }
        }
        url = NetHostProxyUtils.renameUrl(NetHostProxyUtils.getHost(), url)
        mRootView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.mine_view_web_host, this)

        webView = mRootView.findViewById(R.id.webview)
        webView.loadUrl(url)
        webView.settings?.javaScriptEnabled = true
        webView.setBackgroundColor(0x00000002)

    }

    private fun appendParams(url: String): String {
        return url + "?" + "channel=" + HostApplicationUtils.getChannel() + "&update_version_code=" +
                HostApplicationUtils.getUpdateVersionCode() + "&cooper=" + HostBuildUtils.getPackageType()
    }

    private fun buildUrl(url: String): String {
        return scheme + NetHostProxyUtils.getHost() + url
    }

    fun getTV_OTT_H5_PRIVACY_URL() = privacyUrl
    fun getTV_OTT_H5_USER_URL() = userUrl

}
