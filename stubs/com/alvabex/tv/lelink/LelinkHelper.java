/* Stand-in for the cast plugin com.alvabex.tv.lelink (another program, which LelinkCheck loads through Mira): its LelinkHelper takes the host's listener and starts the cast server, which here reports that it started; no cast receiver runs, so no cast starts or ends. */
package com.alvabex.tv.lelink;

public class LelinkHelper {
    private static final LelinkHelper sInstance = new LelinkHelper();

    private LelinkListener listener;

    public static LelinkHelper getInstance() {
        return sInstance;
    }

    public void setLelinkListener(LelinkListener listener) {
        this.listener = listener;
    }

    /** Starts the receiver under the given name and logo file; tells the listener the result, 0 for success. */
    public void startServer(String name, String logoPath) {
        if (listener != null) {
            listener.onServiceResult(0);
        }
    }

    /** What the cast server tells the host. */
    public interface LelinkListener {
        void onServiceResult(int result);

        void onCastStart(String key, String clientAppId, String clientUid, boolean background);

        void onCastEnd(String key, String clientAppId, String clientUid);
    }
}
