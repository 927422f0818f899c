/* Stand-in for the outside SDK class com.bytedance.apm.trace.fps.FpsTracer (counts frames between start and stop and reports FPS and dropped frames); only the members this project calls. */
package com.bytedance.apm.trace.fps;

import android.view.Choreographer;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class FpsTracer {
    private static final long FRAME_NANOS = 16_666_667L;

    private final String scene;
    private final boolean flag;
    private IFPSCallBack fpsCallBack;
    private IDropFrameCallback dropFrameCallback;

    private boolean running;
    private long firstFrameNanos;
    private long lastFrameNanos;
    private int frames;
    private final Map<Integer, Integer> droppedCounts = new TreeMap<>();

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) {
                return;
            }
            if (firstFrameNanos == 0) {
                firstFrameNanos = frameTimeNanos;
            } else {
                frames++;
                int dropped = (int) ((frameTimeNanos - lastFrameNanos) / FRAME_NANOS) - 1;
                if (dropped > 0) {
                    Integer old = droppedCounts.get(dropped);
                    droppedCounts.put(dropped, old == null ? 1 : old + 1);
                }
            }
            lastFrameNanos = frameTimeNanos;
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public FpsTracer(String scene, boolean flag) {
        this.scene = scene;
        this.flag = flag;
    }

    public void setIFPSCallBack(IFPSCallBack callBack) {
        this.fpsCallBack = callBack;
    }

    public void setDropFrameCallback(IDropFrameCallback callback) {
        this.dropFrameCallback = callback;
    }

    /** Starts counting frames; must be called on a thread with a Looper (normally the main one). */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        firstFrameNanos = 0;
        lastFrameNanos = 0;
        frames = 0;
        droppedCounts.clear();
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /** Stops counting and reports the FPS and, keyed by frames dropped in a row, the drop counts. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        long span = lastFrameNanos - firstFrameNanos;
        if (fpsCallBack != null && frames > 0 && span > 0) {
            fpsCallBack.fpsCallBack(frames * 1_000_000_000.0 / span);
        }
        if (dropFrameCallback != null) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<Integer, Integer> e : droppedCounts.entrySet()) {
                    json.put(String.valueOf(e.getKey()), e.getValue());
                }
            } catch (Exception ignored) {
            }
            dropFrameCallback.dropFrame(json);
        }
    }

    public interface IFPSCallBack {
        void fpsCallBack(double fps);
    }

    public interface IDropFrameCallback {
        void dropFrame(JSONObject dropCounts);
    }
}
