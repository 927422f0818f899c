package com.alvabex.android.common.businesslib.common.preload;

import com.alvabex.android.common.businesslib.legacy.helper.AppLogHelper;

/**
 * Module versions the home-feed prefetch sends, so the server answers it as it answers the
 * plugin's own feed request.
 */
final class ModuleVersionProvider {

    private ModuleVersionProvider() {
    }

    /**
     * Version of the main business plugin, com.xsg.tv.plugin, which holds the feed data module:
     * the installed one, else the bundled one, -1 when it is unknown.
     */
    static int getDataModuleVersion() {
        return AppLogHelper.getPluginVersionIgnoreInstall("com.xsg.tv.plugin");
    }
}
