package com.obsatec.tabnews.tabplugin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.fragment.MainFrgment;
import com.qihoo.plugin.core.HostContext;

/**
 * The plug-in's entry: the host builds it with its Context and services, then shows the fragment
 * it gives.
 */
public class PluginImpl {
    private static PluginImpl sLast;
    private final HostContext mHostContext;

    public PluginImpl(Context context, HostContext hostContext) {
        sLast = this;
        mHostContext = hostContext;
        MainApplication.setHostContext(context);
        MainApplication.setHostInfo(hostContext);
    }

    public HostContext getHostContext() {
        return mHostContext;
    }

    /**
     * The plug-in the host built last: the one that fragments re-created by Android use.
     */
    public static PluginImpl getLast() {
        return sLast;
    }

    /**
     * The news tab; info is the JSON of model.Plugin, whose key picks the tab set.
     */
    public Fragment getFragment(String info) {
        MainFrgment fragment = new MainFrgment(this);
        Bundle bundle = new Bundle();
        bundle.putString("info", info);
        fragment.setArguments(bundle);
        return fragment;
    }
}
