package app.zentezo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public class ServiceBinder {
    private final Context context;
    public final LinkedBlockingQueue<IBinder> queue;
    ServiceConnection connection;

    public ServiceBinder(Context context) {
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    queue.put(service);
                } catch (Exception e) {
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        this.queue = new LinkedBlockingQueue<IBinder>(1);
        this.context = context;
    }

    public void bindAndFetch(RemoteIdFetcher.Callback delegate) {
        try {
            this.context.getPackageManager().getPackageInfo((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), 0);
        } catch (Exception e) {
        }
        Intent intent = new Intent();
        intent.setAction((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]));
        intent.setComponent(new ComponentName((String) Bridge.invoke(16777217, 0, 0, "", new byte[0]), (String) Bridge.invoke(16777217, 0, 0, "", new byte[0])));
        if (this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
            try {
                String result = new ServiceProxy(this.queue.take()).fetch();
                if (delegate != null) {
                    delegate.onResult(result);
                }
            } catch (Exception e3) {
            } finally {
                this.context.unbindService(this.connection);
            }
        }
    }
}
