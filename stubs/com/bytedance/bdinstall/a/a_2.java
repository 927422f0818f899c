/* Stand-in for the outside SDK interface com.bytedance.bdinstall.a.a_2 (supplies the app trait string for device registration); only the members this project calls. */
package com.bytedance.bdinstall.a;

import android.content.Context;

public interface a_2 {
    String a(Context context);
}
