/*
 * Shows one keyword's news channels as swipeable tabs, plus a popup grid for choosing a subscribed
 * channel that filters those tabs. onCreate reads the keyword from the "info" argument and
 * registers a broadcast receiver that opens the popup. onCreateView loads the cached subscription
 * and tab lists from preferences and fires Volley requests that replace them when the server's
 * lists differ. Choosing a channel saves it, flags every tab for a forced refresh, refreshes the
 * current page at once and broadcasts the channel name. The other tabs refresh, forced or not,
 * when onPageSelected runs 300 ms after a page change.
 */
package com.obsatec.tabnews.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.adpter.ChannelsPagerAdapter;
import com.obsatec.tabnews.httpUtils.UriUtil;
import com.obsatec.tabnews.model.Channel;
import com.obsatec.tabnews.model.Plugin;
import com.obsatec.tabnews.pageindicator.TabPageIndicator;
import com.obsatec.tabnews.pageindicator.UnderlinePageIndicator;
import com.obsatec.tabnews.tabplugin.PluginImpl;
import com.obsatec.tabnews.tabplugin.R;
import com.obsatec.tabnews.task.DeleteOldNewsTask;
import com.obsatec.tabnews.utils.NetworkUtils;
import com.obsatec.tabnews.utils.SharePreferenceUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for main interface
 *
 * @ClassName: MainFrgment
 */
public class MainFrgment extends Fragment implements
        ViewPager.OnPageChangeListener {

    /**
     * Built once and kept, so later onCreateView calls return the same view tree instead of
     * inflating a new one.
     */
    private View mRootView;

    private TabPageIndicator indicator;

    private UnderlinePageIndicator indicatorLine;

    private ViewPager main_viewpager;

    private View loading_view,netErrorLayout;

    /**
     * Tabs in pager order; null or empty until cached or fetched tabs exist, which keeps the
     * loading or error view showing.
     */
    private ArrayList<Channel> mChannels;

    private ViewStub chooseChannel;


    /**
     * Key parsed from the "info" argument; it selects this instance's preference entries and
     * request URLs and filters incoming broadcasts.
     */
    public String mKeyword;

    private String mChannelUrl;

    private ChannelsPagerAdapter channelsPagerAdapter;


    private ChannelFilter channelFilterBroadcast;

    /**
     * Each instance keeps its own keyword's subscriptions, choice and refresh flags.
     */
    private ArrayList<Channel> subscribeChannels;
    /**
     * Null means no choice is saved yet, and the popup then highlights its first entry.
     */
    public Channel subscribedChannel;
    /**
     * Maps each tab's code to "yes" (force a refresh on the next visit) or "no".
     */
    public Map<String, String> newChannelRefrsh;

    private GridView gridView;
    private PopupWindow popupWindow;
    private View popView;
    private ImageView emptyMark;
    private ImageView channeldis;
    /**
     * Handed to the pager adapter when it is first built.
     */
    private PluginImpl mPluginImpl = null;

    /**
     * A public no-arg constructor lets the framework re-create the fragment. mPluginImpl is then
     * the plug-in that the host built last.
     */
    public MainFrgment() {
        channelFilterBroadcast = new ChannelFilter();
        mPluginImpl = PluginImpl.getLast();
    }

    public MainFrgment(PluginImpl plugin) {
        // Calls the no-arg constructor first so the receiver is created, then replaces the plug-in
        // it picked.
        this();
        mPluginImpl = plugin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so the kept view is detached from the old container
        // before it is returned again; adding it while still attached would throw.
        if (mRootView != null) {
            ViewParent parent = mRootView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mRootView);
            }
        } else {
            // Order matters: the popup's adapter reads subscribeChannels, so the cached list is
            // loaded before setPopwinds builds the grid.
            getSubsChannel();
            setPopwinds();
            mRootView = LayoutInflater.from(MainApplication.getInstance())
                    .inflate(R.layout.fragment_main, container, false);
            // Relies on mKeyword and mChannelUrl, which onCreate sets before the first
            // onCreateView.
            initViews(mRootView);
            setHasOptionsMenu(true);
            // Runs only when the root view is first built, not on each view re-creation.
            DeleteOldNewsTask.commit();
            if(!NetworkUtils.isNetworkInWiFI(MainApplication.getHostContext()))
                Toast.makeText(MainApplication.getHostContext(),"亲，美图较多，请尽量在WiFi环境下使用",Toast.LENGTH_LONG).show();
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        MainApplication.getHostContext().unregisterReceiver(channelFilterBroadcast);
        super.onDestroy();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the fragment instance.
        MainApplication.getHostContext().registerReceiver(channelFilterBroadcast,
                new IntentFilter("com.obsatec.tabnews.tabplugin.channel"));

        Bundle argu = getArguments();
        if (argu != null) {
            // If "info" is missing, malformed or has no key, mKeyword and mChannelUrl stay null.
            String jsonStr = argu.getString("info");
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<Plugin>() {
                }.getType();
                Plugin info = gson.fromJson(jsonStr, type);
                if (info != null && info.getKey() != null) {
                    mKeyword = info.getKey();
                    mChannelUrl = UriUtil.getDefaultTabsUrl(mKeyword);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs even when no argument was given, in which case the lookup uses a null keyword.
        subscribedChannel = SharePreferenceUtil.getSubscribedChannel(mKeyword);

    }

    public void showMenuPopup(View v) {
        // Without subscriptions there is nothing to choose, so the popup is not shown.
        if(subscribeChannels == null || subscribeChannels.size() == 0)
            return ;
        popupWindow.setAnimationStyle(R.style.ChannelPopupAnimation);
        // Anchored under emptyMark, raised by one pixel.
        popupWindow.showAsDropDown(emptyMark, 0, -1);
    }

    private BaseAdapter channelAdapter = new BaseAdapter() {

        @Override
        public View getView(final int position, View mChannelView, ViewGroup viewGroup) {
            View channelItemView = LayoutInflater.from(MainApplication.getHostContext()).inflate(R.layout.channel_pop_item, null);
            TextView channelItem = (TextView) channelItemView.findViewById(R.id.channel_pop_item);
            // With no saved choice, position 0 is highlighted; that is the "全部" entry
            // SubscribeRequest puts first in the stored list. Otherwise the entry whose name
            // matches the saved channel is.
            if(subscribedChannel == null && position == 0){
                channelItem.setSelected(true);
            }else if(subscribedChannel == null){
                channelItem.setSelected(false);
            }else if(subscribedChannel.getName().equals(subscribeChannels.get(position).getName())){
                channelItem.setSelected(true);
            }else{
                channelItem.setSelected(false);
            }
            channelItem.setText(subscribeChannels.get(position).getName());
            channelItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline, the choice is refused and the popup closes with the current channel
                    // unchanged.
                    if(!NetworkUtils.isNetworkConnected(MainApplication.getHostContext())){
                        Toast.makeText(MainApplication.getHostContext(), "网络不给力，请检查网络", Toast.LENGTH_SHORT).show();
                        popupWindow.dismiss();
                    } else if (subscribedChannel == null || !subscribedChannel.getName().equals(subscribeChannels.get(position).getName())){
                        // Only a channel other than the current one is saved; picking the same one
                        // just closes the popup.
                        SharePreferenceUtil.saveSubscribedChannel(mKeyword, subscribeChannels.get(position));
                        subscribedChannel = subscribeChannels.get(position);
                        popupWindow.dismiss();
                        // Marks tabs as needing a forced refresh, indexing mChannels by position,
                        // so each page reloads for the new channel when it is next selected.
                        for(int i = 0;i < newChannelRefrsh.size();i++){
                            newChannelRefrsh.put(mChannels.get(i).getC(), "yes");
                        }

                        // Before the first tabs arrive there is no page to refresh.
                        Object item = channelsPagerAdapter.getCount() == 0 ? null : channelsPagerAdapter.instantiateItem(
                                main_viewpager, main_viewpager.getCurrentItem());
                        if (item != null && item instanceof RecommendFragment) {
                            ((RecommendFragment)item).forceRefresh();
                        }

                        // Tells other listeners, by keyword, which channel name is now chosen.
                        Intent intent = new Intent();
                        intent.putExtra("channeltext",subscribedChannel.getName());
                        intent.putExtra("key",mKeyword);
                        intent.setAction("com.obsatec.tabnews.tabplugin.channeltext");
                        MainApplication.getHostContext().sendBroadcast(intent);
                    } else {
                        popupWindow.dismiss();
                    }
                }
            });

            return channelItemView;
        }

        @Override
        public long getItemId(int position) {
            // Only getView and getCount give the grid its content; item and id are fixed.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Null-safe because the grid can be built before any subscription list exists.
            return subscribeChannels == null ? 0 : subscribeChannels.size();
        }
    };

    private void setPopwinds() {
        popView = LayoutInflater.from(MainApplication.getHostContext()).inflate(R.layout.channel_menu_pop, null);
        gridView = (GridView) popView.findViewById(R.id.channel_menu_pop_list);
        gridView.setAdapter(channelAdapter);
        // Focusable so the window takes touches and the back key while shown.
        popupWindow = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A transparent background is given so that outside touches can dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    private void initViews(View view) {
        emptyMark = (ImageView) view.findViewById(R.id.empty_mark);
        chooseChannel  = (ViewStub) view.findViewById(R.id.pop_channel);
        // Returns cached tabs right away and also starts the network request that may replace them
        // later.
        mChannels = getChannelInfo();
        newChannelRefrsh = new HashMap<String, String>();
        if(mChannels != null){
            for(Channel channel : mChannels){
                // Every known tab starts without a pending forced refresh.
                newChannelRefrsh.put(channel.getC(), "no");
            }
        }
        main_viewpager = (ViewPager) view.findViewById(R.id.main_viewpager);
        // Built only once; a new instance would lose the pages the adapter already holds.
        if (channelsPagerAdapter == null) {
            channelsPagerAdapter = new ChannelsPagerAdapter(
                    getChildFragmentManager(), mPluginImpl, mChannels);
        }
        main_viewpager.setAdapter(channelsPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby tabs keep their
        // content when swiped back.
        main_viewpager.setOffscreenPageLimit(3);
        indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        indicatorLine = (UnderlinePageIndicator) view.findViewById(R.id.indicator_line);
        indicator.setViewPager(main_viewpager);
        indicatorLine.setViewPager(main_viewpager);
        indicatorLine.setFades(false);
        // The listeners form a chain from the underline indicator to the tab indicator to this
        // fragment, which is how onPageSelected receives page changes.
        indicatorLine.setOnPageChangeListener(indicator);
        indicator.setOnPageChangeListener(this); // 监听滑动时
        loading_view = view.findViewById(R.id.loading_view);

        // With cached tabs the loading view stays hidden and the old tabs show while the request
        // runs.
        if (mChannels == null || mChannels.size() <= 0) {
            loading_view.setVisibility(View.VISIBLE);
        }

        netErrorLayout = view.findViewById(R.id.net_error);
        Button btn_refresh = (Button) netErrorLayout.findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Swaps the error layout for the loading view, then retries the tab request.
                netErrorLayout.setVisibility(View.GONE);
                loading_view.setVisibility(View.VISIBLE);

                refresh();
            }
        });
        TextView setNet = (TextView) netErrorLayout.findViewById(R.id.txt_setting_net);
        setNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system settings screen; any failure to start it, such as no attached
                // activity, is logged and ignored.
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    class ChannelFilter extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("key");
            // Several instances can share this action, so broadcasts for another keyword are
            // ignored.
            if(!mKeyword.equals(key))
                return ;
            showMenuPopup(mRootView);
        }
    }

    private void refresh() {
        // The response reaches updateTabs, or getTabsFailed when the request fails or returns no
        // tabs.
        CTabRequest request = new CTabRequest(this, mChannelUrl);
        MainApplication.getHttpManager().addToRequestQueue(request);
    }

    public class ChannelView extends TextView implements Serializable {

        public ChannelView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ChannelView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ChannelView(Context context) {
            super(context);
        }

        /**
         * Fixed so serialized forms stay compatible across builds of this class.
         */
        private static final long serialVersionUID = 23L;
    }

    private void getTabsFailed() {
        // The error layout appears only when no tabs are showing; with existing tabs a failed
        // request leaves them in place silently.
        if (mChannels == null || mChannels.size() <= 0) {
            netErrorLayout.setVisibility(View.VISIBLE);
            loading_view.setVisibility(View.GONE);
        }
    }

    private void updateTabs(String result, ArrayList<Channel> newChannels) {
        if (newChannels != null) {
            boolean hasUpdate = false;
            // check if any changes
            if (mChannels == null
                    || mChannels.size() != newChannels.size()) {
                hasUpdate = true;
            } else {
                for (int i = 0; i < newChannels.size(); i++) {
                    Channel cTab = newChannels.get(i);
                    if (!mChannels.get(i).getName().equals(cTab.getName())
                            || !mChannels.get(i).getC().equals(cTab.getC())) {
                        hasUpdate = true;
                        break;
                    }
                }
            }
            if (hasUpdate) {
                mChannels = newChannels;
                // The raw response string is persisted so the next launch starts from these tabs.
                SharePreferenceUtil.saveChannelsInfo(mKeyword, result);
                channelsPagerAdapter.setChannels(newChannels);
                channelsPagerAdapter.notifyDataSetChanged();
                indicator.notifyDataSetChanged();
                if(newChannels != null){
                    // The flag map is rebuilt for the new codes, so pending "yes" flags for the
                    // old tabs are dropped.
                    newChannelRefrsh = new HashMap<String, String>();
                    for(Channel channel : newChannels){
                        newChannelRefrsh.put(channel.getC(), "no");
                    }
                }
            }
            // Runs whether or not the list changed, so a successful request always clears the
            // loading and error views.
            netErrorLayout.setVisibility(View.GONE);
            loading_view.setVisibility(View.GONE);
        }
    }

    private static class CTabErrorListener implements Response.ErrorListener {

        /**
         * Held weakly so a pending request does not keep a destroyed fragment alive; if it has
         * been collected, the error is dropped.
         */
        private WeakReference<MainFrgment> mFragment;

        public CTabErrorListener(MainFrgment fragment) {
            mFragment = new WeakReference<MainFrgment>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError arg0) {
            MainFrgment fragment = mFragment.get();
            if (fragment != null) {
                // Both request types use this listener, so a failed subscription request also
                // lands here.
                fragment.getTabsFailed();
            }
        }

    }

    static class CTabRequest extends Request<String> {

        private WeakReference<MainFrgment> mFragment;

        public CTabRequest(MainFrgment fragment, String url) {
            super(Method.GET, url, new CTabErrorListener(fragment));
            mFragment = new WeakReference<MainFrgment>(fragment);
        }

        @Override
        protected void deliverResponse(String response) {
            ArrayList<Channel> newChannels = null;
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<Channel>>() {
                }.getType();
                // Gson errors are caught, leaving newChannels null.
                newChannels = gson.fromJson(response, type);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Unparsable or empty responses count as a failed request.
            MainFrgment fragment = mFragment.get();
            if (newChannels != null && newChannels.size() > 0) {
                if (fragment != null) {
                    fragment.updateTabs(response, newChannels);
                }
            } else if (fragment != null) {
                fragment.getTabsFailed();
            }
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            try {
                // Response bytes are decoded as UTF-8, falling back to the platform default
                // charset if that encoding is unsupported.
                parsed = new String(response.data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data);
            }
            // Cache headers are parsed so Volley can cache the response by its HTTP headers.
            return Response.success(parsed,
                    HttpHeaderParser.parseCacheHeaders(response));
        }

    }

    private ArrayList<Channel> getChannelInfo() {

        // Works only after onCreate has set mKeyword and mChannelUrl; the cached list is returned
        // before the request finishes.
        ArrayList<Channel> channels = SharePreferenceUtil
                .getChannelsInfo(mKeyword);
        CTabRequest request = new CTabRequest(this, mChannelUrl);
        MainApplication.getHttpManager().addToRequestQueue(request);
        return channels;

    }



    /**
     * Required by the listener interface; scroll state and offsets are not used.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    private void getSubsChannel() {
        // Shows the stored list at once; SubscribeRequest replaces it if the server's list
        // differs.
        subscribeChannels = SharePreferenceUtil.getSubsChannel(mKeyword);
        SubscribeRequest request = new SubscribeRequest(this, UriUtil.getSubscribeTabsUrl(mKeyword));
        MainApplication.getHttpManager().addToRequestQueue(request);

    }

    static class SubscribeRequest extends Request<String> {

        private WeakReference<MainFrgment> mFragment;

        public SubscribeRequest(MainFrgment fragment, String url) {
            super(Method.GET, url, new CTabErrorListener(fragment));
            mFragment = new WeakReference<MainFrgment>(fragment);
        }

        @Override
        protected void deliverResponse(String response) {
            ArrayList<Channel> newChannels = null;
            MainFrgment fragment = mFragment.get();
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<Channel>>() {
                }.getType();
                newChannels = gson.fromJson(response, type);
                // A missing fragment or an empty or unparsable list leaves the stored
                // subscriptions untouched.
                if(fragment == null || newChannels == null || newChannels.size() == 0)
                    return;
                // The server list lacks the leading "全部" entry, while the stored list has it,
                // which is why isSubChannelsChange compares from index 1 of the stored list.
                if(fragment.isSubChannelsChange(newChannels)){
                    fragment.subscribeChannels = newChannels;
                    // Inserts a "全部" entry with an empty code at index 0, so position 0 of the
                    // popup stands for no filter.
                    Channel mChannel =  new Channel();
                    mChannel.setC("");
                    mChannel.setName("全部");
                    fragment.subscribeChannels.add(0,mChannel);
                    String jsonStr = new Gson().toJson(fragment.subscribeChannels) ;
                    // Saved with the leading entry, so the next cached load already contains it.
                    SharePreferenceUtil.saveSubsChannel(fragment.mKeyword,jsonStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            try {
                parsed = new String(response.data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data);
            }
            return Response.success(parsed,
                    HttpHeaderParser.parseCacheHeaders(response));
        }

    }

    /**
     * Lists are compared by position on both name and code, past the stored list's leading entry.
     * A missing stored list, or one of another length, always counts as changed.
     */
    private boolean isSubChannelsChange(ArrayList<Channel> newChannels){
        if(subscribeChannels == null || subscribeChannels.size() != newChannels.size() + 1)
            return true;
        // Example: stored [全部, X, Y] against new [X, Y] has size 3 = 2 + 1, and stored[1..2]
        // matches new[0..1], so false.
        for(int i = 0;i < newChannels.size();i++){
            if(!subscribeChannels.get(i + 1).getName().equals(newChannels.get(i)
                    .getName()) || !subscribeChannels.get(i + 1).getC().equals(newChannels.get(i)
                    .getC())){
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPageSelected(final int pos) {
        // The check runs 300 ms later on a Handler bound to the calling thread, so the page state
        // is read after that delay rather than at the moment of selection.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channelsPagerAdapter == null) {
                    return;
                }

                // Asks the adapter for the page at the selected position; only RecommendFragment
                // pages can be refreshed.
                Object item = channelsPagerAdapter.instantiateItem(
                        main_viewpager, pos);
                if (item != null && item instanceof RecommendFragment) {

                    // The flag of pos decides; the page's refresh() sets a "yes" back to "no".
                    if(newChannelRefrsh.get(mChannels.get(pos).getC()).equals("yes")){
                        ((RecommendFragment)item).forceRefresh();
                    }else{
                        ((RecommendFragment)item).autoRefreshIfNeeded(false);
                    }
                }
            }
        }, 300);
    }

}
