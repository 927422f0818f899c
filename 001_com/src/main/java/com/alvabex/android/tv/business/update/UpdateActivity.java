package com.alvabex.android.tv.business.update;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alvabex.android.tv.update.UpdateDialogFragment;

/**
 * Update screen opened through IUpdateService.getUpdateActivityIntent. It shows
 * UpdateDialogFragment, which installs a ready APK or downloads one with progress and then
 * installs it.
 */
public class UpdateActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new UpdateDialogFragment())
                    .commit();
        }
    }
}
