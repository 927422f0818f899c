package app.zentezo;

import android.content.Context;
import android.content.SharedPreferences;

import com.pluto.Pluto;

final class PrefsPutCall extends Dispatcher.CallHandler {
    PrefsPutCall() {
    }

    @Override
    public Object handle(int i, long j, String str, Object obj) {
        Context context = ContextHolder.getInstance().getContext();
        String str2 = (String) obj;
        String[] split = str.split((String) Bridge.invoke(16777217, 0, 0, "", new byte[]{24, 45}));
        String str3 = split[0];
        String str4 = split[1];
        SharedPreferences.Editor edit = Pluto.getSharedPreferences(context, str3, 0).edit();
        edit.putString(str4, str2);
        edit.commit();
        return null;
    }
}
