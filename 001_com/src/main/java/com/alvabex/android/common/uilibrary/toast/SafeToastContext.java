/*
 * Wraps a context so that calling getApplicationContext and then getSystemService(WINDOW_SERVICE)
 * yields a window manager whose addView swallows BadTokenException and every other Throwable. All
 * other manager calls and all other service lookups go straight to the real objects. Each
 * getApplicationContext call builds a fresh wrapper, and each window-service lookup builds a fresh
 * delegating manager, so nothing is cached between calls.
 */
package com.alvabex.android.common.uilibrary.toast;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Region;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 包装application context, 添加窗口时忽略BadTokenException等异常
 */
final class SafeToastContext extends ContextWrapper {
    SafeToastContext(Context base) {
        super(base);
    }

    /**
     * Only this path is wrapped: getSystemService called directly on this context is not
     * overridden, so it returns the base window manager.
     */
    @Override
    public Context getApplicationContext() {
        return new WindowContextWrapper(getBaseContext().getApplicationContext());
    }

    private final class WindowContextWrapper extends ContextWrapper {
        private WindowContextWrapper(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            // The cast assumes the base service for this name is a WindowManager.
            if (Context.WINDOW_SERVICE.equals(name)) {
                return new SafeWindowManager((WindowManager) getBaseContext().getSystemService(name));
            }
            return super.getSystemService(name);
        }
    }

    private final class SafeWindowManager implements WindowManager {
        private final WindowManager delegate;

        private SafeWindowManager(WindowManager base) {
            this.delegate = base;
        }

        @Override
        public Display getDefaultDisplay() {
            return delegate.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(View view) {
            delegate.removeViewImmediate(view);
        }

        /**
         * A failed attach ends here and the caller sees a normal return with the view not added.
         * updateViewLayout and removeView are forwarded without any catch.
         */
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            try {
                delegate.addView(view, params);
            } catch (BadTokenException e) {
                e.getMessage();
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            delegate.updateViewLayout(view, params);
        }

        @Override
        public void removeView(View view) {
            delegate.removeView(view);
        }

        // Members the platform keeps hidden, passed on like the others.
        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public Region getCurrentImeTouchRegion() {
            return delegate.getCurrentImeTouchRegion();
        }
    }
}
