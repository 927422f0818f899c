/* Stand-in for the outside SDK interface com.ss.android.anywheredoor_api.service.IAnywhereDoorService (the debug tool's on/off switch); only the members this project calls. */
package com.ss.android.anywheredoor_api.service;

import android.content.Context;

public interface IAnywhereDoorService {
    Boolean getAnywhereSwitch(Context context);

    boolean switchEnable(Context context, boolean enable);
}
