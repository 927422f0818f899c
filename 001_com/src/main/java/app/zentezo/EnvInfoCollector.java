package app.zentezo;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.alvabex.android.tv.hook.GrRiskGuard;
import com.alvabex.jupiter.StringCodec;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvInfoCollector {
    private static String getSecureSetting(ContentResolver contentResolver, String str) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return "";
        }
        return (String) Settings.Secure.getString(contentResolver, str);
    }

    public static String getInputMethodPackages(Context context) {
        if (context == null) {
            return null;
        }
        StringBuilder inputs = new StringBuilder(getDefaultInputMethod(context));
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
            Iterator<InputMethodInfo> it = imm.getInputMethodList().iterator();
            while (it.hasNext()) {
                String inputPackage = it.next().getPackageName();
                if (!TextUtils.isEmpty(inputPackage) && inputs.indexOf(inputPackage) < 0) {
                    inputs.append("");
                    inputs.append(inputPackage);
                }
            }
        } catch (Throwable th) {
        }
        return inputs.toString();
    }

    public static String getInputMethodSourceDirs(Context context) {
        if (context == null) {
            return null;
        }
        StringBuilder inputMethods = new StringBuilder(getDefaultInputMethod(context));
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
            Iterator<InputMethodInfo> it = imm.getInputMethodList().iterator();
            while (it.hasNext()) {
                String packageName = it.next().getPackageName();
                String sourceDir = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
                if (!TextUtils.isEmpty(packageName) && inputMethods.indexOf(packageName) < 0) {
                    inputMethods.append("");
                    inputMethods.append(sourceDir);
                }
            }
        } catch (Throwable th) {
        }
        return inputMethods.toString();
    }

    private static String getDefaultInputMethod(Context context) {
        String inputMethod = "null_";
        try {
            String defaultInputMethodId = getSecureSetting(context.getContentResolver(), "default_input_method");
            if (TextUtils.isEmpty(defaultInputMethodId)) {
                return inputMethod;
            }
            if (defaultInputMethodId.contains("/")) {
                defaultInputMethodId = defaultInputMethodId.split("/")[0];
            }
            return defaultInputMethodId;
        } catch (Throwable e) {
            try {
                inputMethod = "null_" + e.getMessage();
                return inputMethod;
            } catch (Throwable e1) {
                return inputMethod;
            }
        }
    }

    public static String getWifiScanJson(Context context) {
        String result = null;
        JSONArray jArray = new JSONArray();
        if (context == null) {
            return jArray.toString();
        }
        try {
            if (Guard.isAllowed()) {
                WifiManager service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                Method task = service.getClass().getDeclaredMethod(StringCodec.decode(Guard.resolve("")));
                List<ScanResult> list = null;
                if (task != null) {
                    list = (List) task.invoke(service);
                }
                if (list == null || list.size() <= 0) {
                    return jArray.toString();
                }
                Collections.sort(list, new ScanResultComparator());
                for (int i = 0; i < list.size() && i < 10; i++) {
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("ss", TextEncoder.encode(((ScanResult) list.get(i)).SSID));
                        jObj.put("", TextEncoder.encode(((ScanResult) list.get(i)).BSSID));
                        jArray.put(jObj);
                    } catch (JSONException e) {
                    }
                }
                result = jArray.toString();
            }
        } catch (Throwable e) {
        }

        if (result != null) {
            return result.trim();
        } else {
            return "[]";
        }
    }
}
