/* Stand-in for the outside SDK interface com.bytedance.common.wschannel.app.OnMessageReceiveListener (receives channel messages; this project calls none of its members); only what this project uses. */
package com.bytedance.common.wschannel.app;

public interface OnMessageReceiveListener {
}
