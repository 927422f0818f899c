/*
 * Applies an enter/exit animation pair to an activity's pending transition, chosen by an integer
 * code. Code 1 passes 0 for both animations. Code 3 reads the pair from the intent extra
 * "custom_trans_animation", code 4 uses the alternate pair, and 0 or any other value uses the
 * default pair.
 */
package com.alvabex.android.common.businesslib.legacy.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityTransition {
    private static final int defaultEnterAnim = 2130903040;
    private static final int defaultExitAnim = 2130903063;
    private static final int alternateEnterAnim = 2130903062;
    private static final int alternateExitAnim = 2130903041;

    /**
     * A null activity is ignored.
     */
    public static void overrideTransition(Activity activity, int transition) {
        if (activity == null) {
            return;
        }
        int inAnim = 0;
        int outAnim = 0;
        switch (transition) {
            case 1:
                break;
            case 3:
                // Animations supplied by the caller through the intent
                Intent intent = activity.getIntent();
                if (intent != null) {
                    int animations[] = intent.getIntArrayExtra("custom_trans_animation");
                    // Only the first two entries are used; a missing or shorter array leaves both
                    // animations at 0.
                    if (animations != null && animations.length >= 2) {
                        inAnim = animations[0];
                        outAnim = animations[1];
                    }
                }
                break;
            case 4:
                inAnim = alternateEnterAnim;
                outAnim = alternateExitAnim;
                break;
            case 0:
            default:
                inAnim = defaultEnterAnim;
                outAnim = defaultExitAnim;
                break;
        }

        activity.overridePendingTransition(inAnim, outAnim);
    }
}
