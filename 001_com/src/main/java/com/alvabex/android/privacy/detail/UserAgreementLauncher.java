/*
 * Opens UserAgreementActivity from the given context, passing the flag z under the
 * "user_agreement" extra; a null context makes launch do nothing.
 */
package com.alvabex.android.privacy.detail;

import android.content.Context;
import android.content.Intent;

public final class UserAgreementLauncher {
    public static final void launch(Context context, boolean z) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, UserAgreementActivity.class);
        intent.putExtra("user_agreement", z);
        context.startActivity(intent);
    }
}
