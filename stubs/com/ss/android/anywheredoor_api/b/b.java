/* Stand-in for the outside SDK interface com.ss.android.anywheredoor_api.b.b (page router the debug tool may use); the project only returns null for it. */
package com.ss.android.anywheredoor_api.b;

public interface b {
}
