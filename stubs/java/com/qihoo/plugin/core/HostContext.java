// Stand-in for the host app's plug-in bridge (the host is not rebuilt): only what the plug-in calls.
package com.qihoo.plugin.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The services the host hands to a plug-in, by tag; a tag the host gave nothing for gives null.
 */
public class HostContext {
    private final Map<String, Object> mObjects = new HashMap<String, Object>();

    public void putObject(String tag, Object object) {
        mObjects.put(tag, object);
    }

    public Object getObject(String tag) {
        return mObjects.get(tag);
    }
}
