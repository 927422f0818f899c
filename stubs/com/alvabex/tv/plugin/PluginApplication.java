/* Stand-in for the business plugin com.alvabex.tv.plugin (another program, which the host loads through Mira): the application that the plugin file's manifest names; on start it registers the plugin's IPluginService with the host, as the plugin does, and nothing more. */
package com.alvabex.tv.plugin;

import android.app.Application;

import com.alvabex.android.tv.hostbase.service.IPluginService;
import com.veldavia.builddependencies.dependency.ServiceManager;

public class PluginApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceManager.registerService(IPluginService.class, new PluginService());
    }
}
