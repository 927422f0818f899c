/* Stand-in for the outside SDK enum com.ss.android.anywheredoor_api.constant.AppType (which app region the debug tool serves); only the members this project uses. */
package com.ss.android.anywheredoor_api.constant;

public enum AppType {
    CN
}
