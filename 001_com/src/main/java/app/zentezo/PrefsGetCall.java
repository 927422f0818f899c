package app.zentezo;

import android.content.Context;

import com.pluto.Pluto;

final class PrefsGetCall extends Dispatcher.CallHandler {
    PrefsGetCall() {
    }

    @Override
    public Object handle(int i, long j, String str, Object obj) {
        Context context = ContextHolder.getInstance().getContext();
        String key = (String) obj;
        return Pluto.getSharedPreferences(context, str, 0).getString(key, (String) null);
    }
}
