/*
 * Keeps process-wide static handles for the plugin: the Application instance and a context, both
 * set in onCreate, plus HTTP and host interfaces that setHostInfo pulls from the host's
 * HostContext. loadUrl hands links to the host interface when one was supplied and otherwise only
 * shows a short toast. getHttpManager substitutes a local ImageLoaderHelper when the host provided
 * no HTTP manager, and keeps it for later calls.
 */
package com.obsatec.tabnews;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.obsatec.tabnews.utils.ImageLoaderHelper;
import com.qihoo.haosou.plugin.bridge.IHostInterface;
import com.qihoo.haosou.plugin.bridge.IHttpManager;
import com.qihoo.haosou.plugin.bridge.PluginInterfaceTag;
import com.qihoo.plugin.core.HostContext;

public class MainApplication extends Application {
    private static MainApplication mInstance = null;
    private static Context mHostContext = null;
    private static IHttpManager mHttpManager = null;
    private static IHostInterface mHostManager = null;

    public static MainApplication getInstance() {
        return mInstance;
    }

    public static final String mTag = "tabnewsplugin";

    @Override
    public void onCreate() {
        Log.v(mTag, "MainApplication oncreate");
        super.onCreate();
        mInstance = this;
        mHostContext = this;
    }

    public static Context getHostContext() {
        return mHostContext;
    }

    /**
     * Replaces the context stored by onCreate; getHostContext returns whichever context was set
     * last.
     */
    public static void setHostContext(Context context) {
        mHostContext = context;
    }

    public static void setHostInfo(HostContext info) {
        mHttpManager = (IHttpManager) info.getObject(PluginInterfaceTag.HTTP_MANAGER);
        mHostManager = (IHostInterface) info.getObject(PluginInterfaceTag.HOST_INTERFACE);
    }

    public static void loadUrl(String url) {
        if (null != mHostManager) {
            mHostManager.loadUrl(url);
        } else {
            // The fallback needs onCreate to have set the instance, since the toast uses it as its
            // context.
            Toast.makeText(getInstance(), "打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    public static IHttpManager getHttpManager() {
        if (null == mHttpManager) {
            mHttpManager = new ImageLoaderHelper();
        }
        return mHttpManager;
    }
}
