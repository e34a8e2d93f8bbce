// Stand-in for the host app's plug-in bridge (the host is not rebuilt): only what the plug-in calls.
package com.qihoo.haosou.plugin.bridge;

/**
 * The host's own actions offered to the plug-in.
 */
public interface IHostInterface {
    /** Opens the url in the host. */
    void loadUrl(String url);
}
