/*
 * Gives the update helper, the intent that opens UpdateActivity, and new UpdateChecker instances.
 */
package com.alvabex.android.tv.hostbase.service.update;

import android.content.Context;
import android.content.Intent;

public interface IUpdateService {
    IUpdateHelper getUpdateHelper();

    Intent getUpdateActivityIntent(Context context);

    UpdateChecker newUpdateChecker();
}
