// Stand-in for the host app's plug-in bridge (the host is not rebuilt): only what the plug-in calls.
package com.qihoo.haosou.plugin.bridge;

/**
 * The host's usage counter.
 */
public interface IUrlCount {
    /** Counts one use of the named function. */
    void functionCount(String name);
}
