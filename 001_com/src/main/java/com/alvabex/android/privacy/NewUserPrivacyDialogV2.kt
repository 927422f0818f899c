package com.alvabex.android.privacy

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.alvabex.android.privacy.detail.UserAgreementLauncher
import com.alvabex.android.tv.R

/**
 * First-run consent. Agreeing saves the consent (which runs the work waiting for it) and closes
 * the dialog; declining once shows a confirm step, and declining there closes the activity.
 * A touch pad drives the dialog like the remote: a tap clicks the focused button, a swipe moves
 * the focus.
 */
class NewUserPrivacyDialogV2(private val activity: Activity) :
    Dialog(activity, R.style.privacy_dialog), GestureListener {

    private lateinit var root: TvKeyEventRelativeLayout
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView
    private lateinit var agreeButton: TvAutoScaleTextView2
    private lateinit var disagreeButton: TvAutoScaleTextView2

    /**
     * False on the first notice, true on the confirm step shown after a first "disagree".
     */
    private var confirmStep = false

    /**
     * One swipe moves the focus once, however many scroll events it brings.
     */
    private var swipeHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_user_privacy_dialog_v2)
        // Only the buttons close the dialog.
        setCancelable(false)
        root = findViewById(R.id.privacy_root)
        titleView = findViewById(R.id.privacy_title)
        contentView = findViewById(R.id.privacy_content)
        agreeButton = findViewById(R.id.privacy_agree)
        disagreeButton = findViewById(R.id.privacy_disagree)
        val userLink: TvAutoScaleTextView2 = findViewById(R.id.privacy_user_link)
        val policyLink: TvAutoScaleTextView2 = findViewById(R.id.privacy_policy_link)

        PrivacyDrawables.applyNormalStyle(userLink, context.getString(R.string.privacy_user_agreement))
        PrivacyDrawables.applyNormalStyle(policyLink, context.getString(R.string.privacy_policy))
        userLink.setOnClickListener { UserAgreementLauncher.launch(activity, true) }
        policyLink.setOnClickListener { UserAgreementLauncher.launch(activity, false) }
        agreeButton.setOnClickListener { onAgree() }
        disagreeButton.setOnClickListener { onDisagree() }

        root.setOnDispatchKeyEvent(object : TvKeyEventRelativeLayout.KeyEventListener {
            override fun onKeyEvent(event: KeyEvent): Boolean {
                // Back counts as "disagree".
                if (event.keyCode != KeyEvent.KEYCODE_BACK) {
                    return false
                }
                if (event.action == KeyEvent.ACTION_UP) {
                    onDisagree()
                }
                return true
            }
        })
        root.setCommonGestureListener(this)
        showStep()
    }

    private fun showStep() {
        if (confirmStep) {
            titleView.setText(R.string.privacy_confirm_title)
            contentView.setText(R.string.privacy_confirm_content)
            PrivacyDrawables.applyFocusStyle(agreeButton, context.getString(R.string.privacy_confirm_agree))
            PrivacyDrawables.applyNormalStyle(disagreeButton, context.getString(R.string.privacy_exit))
        } else {
            titleView.setText(R.string.privacy_dialog_title)
            contentView.setText(R.string.privacy_dialog_content)
            PrivacyDrawables.applyFocusStyle(agreeButton, context.getString(R.string.privacy_agree))
            PrivacyDrawables.applyNormalStyle(disagreeButton, context.getString(R.string.privacy_disagree))
        }
        agreeButton.requestFocus()
        EventReporter.reportColdstart(!confirmStep)
    }

    private fun onAgree() {
        EventReporter.reportPrivacyChoice(!confirmStep, true)
        dismiss()
        PrivacyDrawables.markPrivacyAgreed()
    }

    private fun onDisagree() {
        EventReporter.reportPrivacyChoice(!confirmStep, false)
        if (!confirmStep) {
            confirmStep = true
            showStep()
            return
        }
        dismiss()
        activity.finish()
    }

    private fun handleInput(action: InputAction, direction: Int) {
        val focused = root.findFocus() ?: return
        when (action) {
            InputAction.TapAction -> focused.performClick()
            InputAction.SwipeAction -> focused.focusSearch(FOCUS_BY_DIRECTION[direction])?.requestFocus()
        }
    }

    override fun onSingleTap(): Boolean {
        handleInput(InputAction.TapAction, 0)
        return true
    }

    override fun onScrollDirection(event: MotionEvent, direction: Int): Boolean {
        if (!swipeHandled) {
            swipeHandled = true
            handleInput(InputAction.SwipeAction, direction)
        }
        return true
    }

    override fun onDown(event: MotionEvent): Boolean {
        // Taking the down keeps the whole gesture with the detector.
        swipeHandled = false
        return true
    }

    override fun onTouchUp(event: MotionEvent): Boolean = false

    companion object {
        /**
         * GestureHelper's directions (the finger moved left, right, down, up) as focus directions.
         */
        private val FOCUS_BY_DIRECTION =
            intArrayOf(View.FOCUS_LEFT, View.FOCUS_RIGHT, View.FOCUS_DOWN, View.FOCUS_UP)
    }
}
