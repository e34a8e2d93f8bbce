// Stand-in for the host app's plug-in bridge (the host is not rebuilt): only what the plug-in calls.
package com.qihoo.haosou.plugin.bridge;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * The host's HTTP services: a Volley request queue and an image loader.
 */
public interface IHttpManager {
    void addToRequestQueue(Request<?> request);

    ImageContainer get(String url, ImageListener listener);
}
