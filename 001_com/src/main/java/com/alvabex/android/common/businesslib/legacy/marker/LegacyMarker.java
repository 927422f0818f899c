/*
 * Declares no members, so implementing it adds no behavior.
 */
package com.alvabex.android.common.businesslib.legacy.marker;

public interface LegacyMarker {
}
