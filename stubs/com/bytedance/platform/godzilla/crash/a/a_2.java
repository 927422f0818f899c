/* Stand-in for the outside SDK class com.bytedance.platform.godzilla.crash.a.a_2 (one crash-guard plugin, only handed to the guard here); only what this project uses. */
package com.bytedance.platform.godzilla.crash.a;

public class a_2 {
}
