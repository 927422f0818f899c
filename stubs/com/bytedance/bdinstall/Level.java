/* Stand-in for the outside SDK type com.bytedance.bdinstall.Level (level of common params requested from the install/register SDK; only passed through here); only what this project uses. */
package com.bytedance.bdinstall;

public enum Level {
}
