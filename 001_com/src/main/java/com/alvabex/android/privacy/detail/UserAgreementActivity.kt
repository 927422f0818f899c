/*
 * Shows the user agreement and privacy policy as two tabs driven by TV remote focus. Focusing a
 * tab button makes its PrivacyWebView visible, hides the other, marks the button activated, bolds
 * its label and shows the cover view; losing focus only unbolds the label. Pressing down on either
 * button hides the cover. On the user button it also makes the privacy button unfocusable until
 * the user button is focused again. The starting tab comes from the "user_agreement" intent extra.
 */
package com.alvabex.android.privacy.detail

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.bytedance.common.utility.UIUtils
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.privacy.PrivacyDrawables
import com.alvabex.android.tv.wasu.R
import com.alvabex.hostcommon.proxy.common.activity.LifeAwareActivity
import com.alvabex.hostcommon.proxy.common.applog.AppLogCompat

class UserAgreementActivity : LifeAwareActivity() {

    private lateinit var btnUser: View
    private lateinit var btnPrivacy: View
    private lateinit var mineUser: PrivacyWebView
    private lateinit var minePrivacy: PrivacyWebView
    private lateinit var cover: View
    private lateinit var tvUser: TextView
    private lateinit var tvPrivacy: TextView
    private val categoryName = "app"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_agreement_activity)
        btnUser = findViewById(R.id.btn_user)
        btnPrivacy = findViewById(R.id.btn_privacy)
        mineUser = findViewById(R.id.view_mine_user)
        minePrivacy = findViewById(R.id.view_mine_privacy)
        cover = findViewById(R.id.mine_cover)
        tvUser = findViewById(R.id.tv_user_agreement)
        tvPrivacy = findViewById(R.id.tv_privacy_agreement)

        // Both buttons get the same focus-state drawable: a 6dp size converted to pixels, square
        // corners, and privacy_focus_color passed for both color arguments.
        btnUser.background = PrivacyDrawables.buildFocusStateDrawable(UIUtils.dip2Px(
            BaseApplication.getInst(), 6.0f), PrivacyDrawables.CornerStyle.SquareCorners,
            ContextCompat.getColor(this, R.color.privacy_focus_color),
            ContextCompat.getColor(this, R.color.privacy_focus_color))
        btnPrivacy.background = PrivacyDrawables.buildFocusStateDrawable(UIUtils.dip2Px(
            BaseApplication.getInst(), 6.0f), PrivacyDrawables.CornerStyle.SquareCorners,
            ContextCompat.getColor(this, R.color.privacy_focus_color),
            ContextCompat.getColor(this, R.color.privacy_focus_color))

        btnUser.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Logs only when switching over from the other tab, so refocusing the tab that is
                // already shown sends no second enter_list event.
                if (mineUser.visibility != View.VISIBLE) {
                    AppLogCompat.onEventV3("enter_list", "category_name", categoryName,
                        "list_name", "agreement")
                }

                cover.visibility = View.VISIBLE
                // Restores the focusability that a down press on btnUser removes.
                btnPrivacy.isFocusable = true
                btnPrivacy.isActivated = false
                btnUser.isActivated = true
                mineUser.visibility = View.VISIBLE
                minePrivacy.visibility = View.GONE
                tvUser.paint.isFakeBoldText = true
            } else {
                tvUser.paint.isFakeBoldText = false
            }
        }
        btnUser.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event != null && event.action == KeyEvent.ACTION_DOWN) {
                // While btnPrivacy is unfocusable, a downward focus search from btnUser cannot
                // pick it. Returning false leaves the event unconsumed, so the default focus
                // movement still happens.
                btnPrivacy.isFocusable = false
                cover.visibility = View.GONE
            }
            return@setOnKeyListener false
        }
        btnPrivacy.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event != null && event.action == KeyEvent.ACTION_DOWN) {
                cover.visibility = View.GONE
            }
            return@setOnKeyListener false
        }
        btnPrivacy.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                if (minePrivacy.visibility != View.VISIBLE) {
                    AppLogCompat.onEventV3("enter_list", "category_name", categoryName, "list_name", "privacy_agreement")
                }
                cover.visibility = View.VISIBLE
                btnUser.isActivated = false
                btnPrivacy.isActivated = true
                minePrivacy.visibility = View.VISIBLE
                mineUser.visibility = View.GONE
                tvPrivacy.paint.isFakeBoldText = true
            } else {
                tvPrivacy.paint.isFakeBoldText = false
            }
        }
        // A missing intent or extra defaults to the user tab; only an explicit false focuses the
        // privacy tab first. post runs the request later on the UI thread queue, after onCreate
        // returns. The gained focus then runs the listener above that shows the matching page.
        if (intent != null && !intent.getBooleanExtra("user_agreement", true)) {
            btnPrivacy.post { btnPrivacy.requestFocus() }
        } else {
            btnUser.post { btnUser.requestFocus() }
        }
    }
}
