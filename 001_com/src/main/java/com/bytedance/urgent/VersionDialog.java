/*
 * Shows a dialog of device and build details: the slogan as title, SDK level, the version_name
 * base param, device model and device id. show and dismiss discard any exception thrown by the
 * framework, so calling them when the window cannot be shown or removed does not crash the caller.
 */
package com.bytedance.urgent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

@SuppressLint("SetTextI18n")
class VersionDialog extends Dialog {

    /**
     * Uses the device-default dialog theme without an action bar.
     */
    public VersionDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.urgent_dialog_version);
        TextView tvTitle = findViewById(R.id.urgent_tv_title);
        TextView tvOS = findViewById(R.id.urgent_tv_os);
        TextView tvVersion = findViewById(R.id.urgent_tv_version);
        TextView tvModel = findViewById(R.id.urgent_tv_model);
        TextView tvDId = findViewById(R.id.urgent_tv_did);
        // A missing version_name entry is shown as the text "null" through string concatenation.
        Map<String, Object> params = UrgentManager2.sProvider.getBaseParams();
        tvTitle.setText(getContext().getText(R.string.urgent_slogan));
        tvOS.setText("系统:" + Build.VERSION.SDK_INT);
        tvVersion.setText("版本:" + params.get("version_name"));
        tvModel.setText("设备型号:" + Build.MODEL);
        tvDId.setText("设备ID:" + UrgentManager2.getDid(getContext()));
    }

    /**
     * Exceptions from the framework, for example when the window can no longer be added, are
     * discarded.
     */
    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

}
