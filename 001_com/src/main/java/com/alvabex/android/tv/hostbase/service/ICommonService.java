package com.alvabex.android.tv.hostbase.service;

import android.app.Activity;

public interface ICommonService {
    /**
     * Returns whether the density was adjusted; a null activity means the application resources.
     */
    boolean tryCompatDensity(Activity activity);
}
