// Stand-in for the host app's plug-in bridge (the host is not rebuilt): only what the plug-in calls.
package com.qihoo.haosou.plugin.bridge;

/**
 * The tags under which the host puts its services into the HostContext.
 */
public class PluginInterfaceTag {
    public static final String HTTP_MANAGER = "http_manager";
    public static final String HOST_INTERFACE = "host_interface";
    public static final String URL_COUNT_TAG = "url_count";
}
