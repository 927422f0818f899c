/*
 * An empty interface; IUpdateService.newUpdateChecker returns instances of it.
 */
package com.alvabex.android.tv.hostbase.service.update;

public interface UpdateChecker {
}
