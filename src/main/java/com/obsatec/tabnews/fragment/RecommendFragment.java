/*
 * Shows one news channel as a pull-to-refresh list, first filling it off the main thread with up
 * to 50 stored rows and then fetching from the network when the list is empty or when it is
 * visible and the last saved refresh is over 30 minutes old. Newer items come from GetYouLikeTask
 * through onNetRequestListener and go to the top. Older items come from GetYouLikeDownTask through
 * onMoreNetRequestListener, on scroll or a footer click, and go to the bottom. Both paths give
 * each item a showTime that keeps the list in order, and store the rows. The refresh time and
 * paging keys are kept per channel in shared preferences, and a broadcast can switch this fragment
 * to a child fragment for another channel.
 */
package com.obsatec.tabnews.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.adpter.NewsListAdapter;
import com.obsatec.tabnews.db.NewsDao;
import com.obsatec.tabnews.db.NewsDbHelper;
import com.obsatec.tabnews.httpUtils.UriUtil;
import com.obsatec.tabnews.model.News;
import com.obsatec.tabnews.pulltorefresh.PullToRefreshBase;
import com.obsatec.tabnews.pulltorefresh.PullToRefreshListView;
import com.obsatec.tabnews.tabplugin.PluginImpl;
import com.obsatec.tabnews.tabplugin.R;
import com.obsatec.tabnews.task.GetYouLikeDownTask;
import com.obsatec.tabnews.task.GetYouLikeTask;
import com.obsatec.tabnews.task.SaveNewsTask;
import com.obsatec.tabnews.utils.BaseUtil;
import com.obsatec.tabnews.utils.SharePreferenceUtil;
import com.qihoo.haosou.plugin.bridge.IUrlCount;
import com.qihoo.haosou.plugin.bridge.PluginInterfaceTag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List fragment for one channel; it is its own scroll, footer-click and pull-to-refresh listener,
 * and it may host child RecommendFragments, one per channel, inside R.id.container.
 */
public class RecommendFragment extends Fragment implements AbsListView.OnScrollListener, View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private String channelId;
    private String channelName;
    private ListView mNewsList;
    private NewsListAdapter newsListAdapter;
    private GetYouLikeTask mRefreshTask;
    private Activity mActivity;
    /**
     * Set from the per-channel "first_insert" preference on each refresh result that has new
     * items.
     */
    private boolean first;

    /**
     * bar sits in the footer, and its visibility marks a load-more in progress: onClick starts
     * another one only while bar is GONE.
     */
    private View footer, reload, loading_view, bar, mRootView;

    private TextView loading_text, pop_text;

    /**
     * Gate for scroll-triggered paging: cleared before a load starts, set back to true only when a
     * page brings new items, and left false after an empty page or an error. After that only a
     * footer click loads more.
     */
    private boolean isMoreAble = true;

    private PullToRefreshListView mRefreshList;

    /**
     * Set in onCreateView from the host context, and used to count refresh and load-more actions.
     */
    IUrlCount iUrlCount = null;
    PluginImpl pluginImpl = null;

    /**
     * Handles the result of a top refresh; a null list means the request failed, and an empty list
     * means nothing new.
     */
    private UriUtil.OnNetRequestListener<List<News>> onNetRequestListener = new UriUtil.OnNetRequestListener<List<News>>() {
        @Override
        public void onNetRequest(List<News> news_list) {
            if(mRefreshTask != null){
                mRefreshTask = null;
            }

            long currentTime = System.currentTimeMillis();
            String id = getChannelId();
            // Saved on every result, including failures. autoRefreshIfNeeded uses this time for
            // the 30-minute check and refresh uses it for the 3-second throttle.
            SharePreferenceUtil.saveRefreshTime(MainApplication.getInstance(),currentTime,id);

            loading_view.setVisibility(View.GONE);
            mNewsList.setSelection(0);
            mRefreshList.onRefreshComplete();
            if(news_list != null){
                if(news_list.size() > 0){
                    // Drops items the adapter already holds, so the list may be empty after this
                    // even though it was not before.
                    news_list = newsListAdapter.deleteRepeatNews(news_list);
                }
                if(news_list.size() > 0) {
                    startPopText("为您加载了" + news_list.size() + "条", 2500, true);
                    boolean replace = false;
                    News news = newsListAdapter.getFirstItem();
                    if (news != null) {
                        long oldTime = news.getShowTime();
                        // The old list is a replace candidate only when its top item has a nonzero
                        // showTime more than two hours (7,200,000 ms) before now.
                        if (oldTime != 0 && (currentTime - oldTime) > 2 * 60 * 60 * 1000) {
                            replace = true;
                        }
                    }
                    // A batch under 10 items is added on top even when the old list is stale, so a
                    // short fetch never wipes a long list.
                    if (replace && news_list.size() < 10) {
                        replace = false;
                    }
                    // Gives descending showTimes just above now: with time t, items 0..3 get
                    // t+1000, t+999, t+997, t+994, because p drops by the cumulative index. A null
                    // item still uses up its index.
                    long p = currentTime + 1000;
                    for (int i = 0; i < news_list.size(); i++) {
                        News item = news_list.get(i);
                        if (item != null) {
                            p = p - i;
                            item.setShowTime(p);
                            item.setChannelID(channelId);
                        }
                    }
                    if(replace){
                        newsListAdapter.setNews(news_list);
                    }else{
                        newsListAdapter.addLatestNews(news_list);
                    }
                    newsListAdapter.notifyDataSetChanged();
                    footer.setVisibility(View.VISIBLE);
                    SharedPreferences sf = SharePreferenceUtil.getPreferences();
                    // Defaults to true, so the first result for a channel takes the branch below.
                    first = sf.getBoolean("first_insert" + channelId, true);
                    if (first) {
                        // Reads up to 20 stored rows by showTime. When the newest stored nid
                        // matches the first fetched nid, each fetched item's stored row is updated
                        // by nid and channel. In either case the flag is then cleared, so later
                        // results go to SaveNewsTask.
                        List<News> exist_list = new NewsDao<News>(MainApplication.getHostContext()).query(News.class, channelId, 0, 20, "showTime", 0, 0);
                        if (null != exist_list && !(0 == exist_list.size()) &&
                                exist_list.get(0).getNid().equals(news_list.get(0).getNid())) {
                            for (int j = 0; j < news_list.size(); j++) {
                                News news2 = news_list.get(j);
                                new NewsDao<News>(MainApplication.getInstance()).update(news2, new String[]{"nid", "channelID"},
                                        new String[]{news2.getNid(), channelId});
                            }
                        }
                        sf.edit().putBoolean("first_insert" + channelId, false).commit();
                    } else {
                        new SaveNewsTask(news_list).execute();
                    }
                }else if(newsListAdapter.getCount() > 0){
                    startPopText("已是最新", 2500, true) ;
                }

            }else{
                String net_err_text = MainApplication.getInstance().getResources().getString(R.string.net_err);
                startPopText(net_err_text, 2000, false);
            }

            // The retry panel shows whenever the list is still empty after a result, success or
            // failure.
            int c = newsListAdapter.getCount();
            if(c == 0){
                reload.setVisibility(View.VISIBLE);
            }else{
                reload.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Handles a page of older items; null means a failed request, and empty means no more data.
     */
    private UriUtil.OnNetRequestListener<List<News>> onMoreNetRequestListener = new UriUtil.OnNetRequestListener<List<News>>() {
        @Override
        public void onNetRequest(List<News> news_list) {
            if(news_list != null){
                if(news_list.size() > 0){
                    news_list = newsListAdapter.deleteRepeatNews(news_list);
                }
                if(news_list.size() > 0) {
                    isMoreAble = true;
                    // Places the page below the current last item: if that item's showTime is L,
                    // items get L-1001, L-1003, L-1006, and so on, since p drops by i+1 each step.
                    long p = newsListAdapter.getLastItem().getShowTime() - 1000;
                    for (int i = 0; i < news_list.size(); i++) {
                        News news = news_list.get(i);
                        if (news != null) {
                            p = p - i - 1;
                            news.setShowTime(p);
                            news.setChannelID(channelId);
                        }
                    }
                    // Rows are written through NewsDbHelper before the adapter appends them.
                    new NewsDbHelper(MainApplication.getHostContext()).insertList(news_list);
                    newsListAdapter.addOldestNews(news_list);
                    newsListAdapter.notifyDataSetChanged();
                }else{
                    isMoreAble = false;
                    String nomoredata_text = MainApplication.getInstance().getResources().getString(R.string.no_more_data);
                    startPopText(nomoredata_text, 2000, false);
                }
            }else{
                isMoreAble = false;
                String net_err_text = MainApplication.getInstance().getResources().getString(R.string.net_err);
                startPopText(net_err_text, 2000, false);
            }
            // The footer returns to its idle text and hidden bar after every outcome, so a footer
            // click works again.
            loading_text.setText(R.string.click_load_more);
            bar.setVisibility(View.GONE);
        }
    };

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private GoBackBroadcast goBackBroadcast = new GoBackBroadcast();
    private ChannelDetailBroadcast channelDetailBroadcast = new ChannelDetailBroadcast();

    /**
     * Android re-creates a restored fragment through this constructor.
     */
    public RecommendFragment(){
        // Takes PluginImpl.getLast() because the no-argument path has no plugin passed in.
        this(PluginImpl.getLast());
    }

    public RecommendFragment(PluginImpl pluginImpl){
         this.pluginImpl = pluginImpl;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be set before onCreate. channelName may be missing: children made by
        // switchFragment only put channelId.
        channelId = bundle.getString("channelId");
        channelName = bundle.getString("channelName");
        // Every instance registers for the same actions, so each live fragment receives each
        // broadcast.
        MainApplication.getHostContext().registerReceiver(channelDetailBroadcast, new IntentFilter("com.obsatec.tabnews.tabplugin"));
        MainApplication.getHostContext().registerReceiver(goBackBroadcast, new IntentFilter("com.obsatec.tabnews.tabplugin.goback"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainApplication.getHostContext().unregisterReceiver(channelDetailBroadcast);
        MainApplication.getHostContext().unregisterReceiver(goBackBroadcast);
    }

    /**
     * The child is tagged with channelString and shows that channel. Every other child is hidden
     * so only one shows.
     */
    private void switchFragment(String channelString) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction beginTransaction = childFragmentManager.beginTransaction();
        // A null channel leaves the children unchanged and commits nothing.
        if (channelString != null) {
            // A child already added under this tag is reused. Otherwise a new one sharing this
            // fragment's pluginImpl is added, with only channelId set.
            Fragment fragment = childFragmentManager.findFragmentByTag(channelString);
            if (fragment == null) {
                fragment = new RecommendFragment(pluginImpl);
                Bundle bundle = new Bundle();
                bundle.putString("channelId", channelString);
                fragment.setArguments(bundle);
                beginTransaction.add(R.id.container, fragment, channelString);
            }
            List<Fragment> fragments = childFragmentManager.getFragments();
            if (fragments != null) {
                Iterator<Fragment> iter = fragments.iterator();
                while (iter.hasNext()) {
                    Fragment iter_fragment = iter.next();
                    if (iter_fragment != null) {
                        if (iter_fragment != fragment) {
                            if (!iter_fragment.isHidden()) {
                                beginTransaction.hide(iter_fragment);
                            }
                        }
                    }
                }
            }
            if (fragment != null) {
                beginTransaction.show(fragment);
            }
            // Allows the commit after state has been saved, where a plain commit would throw; the
            // change may then be lost on restore.
            beginTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Kept for building the adapter in initViews.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again on every view creation, before any click or scroll handler that calls
        // functionCount can run.
        iUrlCount = (IUrlCount) pluginImpl.getHostContext().getObject(PluginInterfaceTag.URL_COUNT_TAG);
        if(mRootView != null){
            // reuse the cached view, detaching it from its old parent first
            ViewParent mParent = mRootView.getParent();
            if(mParent != null && mParent instanceof ViewGroup){
                ((ViewGroup)mParent).removeView(mRootView);
            }
            return mRootView;
         }else{
            // Only the first onCreateView reaches here, so initViews and the database load run
            // once per fragment instance.
            mRootView =  LayoutInflater.from(MainApplication.getInstance()).inflate(R.layout.fragment_recommend, container, false);
            initViews(mRootView);
            return mRootView;
        }
    }

    private void initViews(View mMain){
        // Hidden until the list holds items; initData or a successful refresh makes it visible.
        footer = LayoutInflater.from(MainApplication.getInstance()).inflate(R.layout.news_list_footer, null);
        footer.setOnClickListener(this);
        loading_text = (TextView) footer.findViewById(R.id.loading_text);
        bar = footer.findViewById(R.id.loadingBar);
        footer.setVisibility(View.GONE);

        // Starts with no items; initData supplies the stored ones.
        newsListAdapter = new NewsListAdapter(mActivity, null,pluginImpl);
        newsListAdapter.setChannelName(channelName);
        mRefreshList = (PullToRefreshListView) mMain.findViewById( R.id.news_list );
        mNewsList = mRefreshList.getRefreshableView();
        mNewsList.addFooterView(footer);
        mNewsList.setAdapter(newsListAdapter);
        mRefreshList.setOnRefreshListener(this);
        mNewsList.setOnScrollListener(this);

        loading_view = mMain.findViewById(R.id.loading_view);
        reload = mMain.findViewById(R.id.net_error);
        // Retry hides the error panel and shows the loading view before refreshing.
        Button btn_refresh = (Button)reload.findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload.setVisibility(View.GONE);
                loading_view.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        TextView setNet = (TextView)reload.findViewById(R.id.txt_setting_net);
        setNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system settings screen; any failure to start it is printed and
                    // ignored.
                    getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        pop_text = (TextView)mMain.findViewById(R.id.pop_text);
        initData();
    }

    private void initData() {
        new Thread(new InitDataRunnable(this)).start();
    }

    // Loads cached news off the main thread, then hands them to the fragment on the main thread
    static class InitDataRunnable implements Runnable {
        /**
         * Holds the fragment weakly so the pending thread does not keep it alive. The channel id
         * is copied when the runnable is built, before the thread starts.
         */
        WeakReference<RecommendFragment> mFragment;
        private String mChannelId;

        public InitDataRunnable(RecommendFragment fragment) {
            this.mFragment = new WeakReference<RecommendFragment>(fragment);
            this.mChannelId = fragment.getChannelId();
        }

        @Override
        public void run() {
            Context context = MainApplication.getInstance();
            // Reads up to 50 stored rows for the channel ordered by showTime, on the background
            // thread.
            final List<News> news_list = new NewsDao<News>(context).query(News.class, mChannelId, 0, 50, "showTime", 0, 0);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecommendFragment fragment = mFragment.get();
                    // Drops the result if the fragment was collected or detached in the meantime.
                    if (fragment != null && !fragment.isDetached()) {
                        fragment.initData(news_list);
                    }
                }
            });
        }
    }

    /**
     * Shows the stored rows. With any rows it hides the overlays and, when the fragment is shown
     * to the user, refreshes only if stale. With none it fetches at once.
     */
    public void initData(List<News> data) {
        newsListAdapter.setNews(data);
        newsListAdapter.notifyDataSetChanged();
        int c = newsListAdapter.getCount();
        if (c != 0) {
            reload.setVisibility(View.GONE);
            loading_view.setVisibility(View.GONE);
            footer.setVisibility(View.VISIBLE);
            if (isVisible() && getUserVisibleHint()) {
                autoRefreshIfNeeded(true);
            }
        } else {
            refresh();
        }
    }

    /**
     * The MainFrgment whose page this is, also for a child channel's fragment; null outside one.
     */
    private MainFrgment getMainFrgment() {
        Fragment parent = getParentFragment();
        // Climbs through nested RecommendFragment parents to the outermost one; a parent of
        // another type is returned as a MainFrgment, or null when there is no parent.
        return parent instanceof RecommendFragment ? ((RecommendFragment) parent).getMainFrgment() : (MainFrgment) parent;
    }

    public String getChannelId() {
        // An empty string keeps preference keys and equals checks from meeting a null id.
        return channelId != null ? channelId : "";
    }

    /**
     * Stale means over 30 minutes (1,800,000 ms) since the saved refresh time. On init a stale
     * channel refreshes directly and a fresh one refreshes only when empty. Otherwise, with init
     * false, a stale channel puts the pull view into its refreshing state.
     */
    public void autoRefreshIfNeeded(boolean init) {
        long lastTime = SharePreferenceUtil.getRefreshTime(MainApplication.getInstance(),getChannelId());
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastTime > 1000 * 60 * 30){
            if(init){
                refresh();
            }else{
                if(mRefreshList != null){
                    mRefreshList.setRefreshing();
                }
            }
        }else{
            if(init){
                int c = 0;
                if(newsListAdapter != null){
                    c = newsListAdapter.getCount();

                }

                if(c == 0){
                    refresh();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A footer click starts a load only while bar is hidden, so loads do not overlap.
        switch (v.getId()) {
            case R.id.footer:
                if (bar.getVisibility() == View.GONE) {
                    iUrlCount.functionCount("click_mainpage_news_more");
                    getMoreNews();
                }
                break;
            case R.id.net_error:
                reload.setVisibility(View.GONE);
                loading_view.setVisibility(View.VISIBLE);
                refresh();
                break;
        }
    }
    /**
     * Starts at Long.MAX_VALUE so the first refresh is never throttled.
     */
    private long lastDeltaTime = Long.MAX_VALUE;
    private void refresh() {
        String channelId = getChannelId();
        long lastTime = SharePreferenceUtil.getRefreshTime(MainApplication.getInstance(),channelId);
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastTime;
        // Throttles when both this gap and the previous one, measured from the last saved result
        // time, are under 3 seconds. The gap is stored either way, so throttled calls keep the
        // state.
        if(lastDeltaTime < 3000 && deltaTime < 3000){
            String frequentTips = "亲，刷得好快，休息一下吧";
            startPopText(frequentTips, 2500, false);
            lastDeltaTime = deltaTime;
            mRefreshList.onRefreshComplete();
            if(newsListAdapter == null || newsListAdapter.getCount() == 0) {
                reload.setVisibility(View.VISIBLE);
            }
        }else {
                int len = 8;
                // The page size grows by one per 30 seconds since the last refresh, from 8, with a
                // cap of 25: after 5 minutes, 300000/30000 = 10 gives 18, and from 8.5 minutes on
                // it is 25.
                len = (int) (len + (deltaTime / (1000 * 30)));
                if (len > 25) {
                    len = 25;
                }
                if (newsListAdapter != null) {
                    int c = newsListAdapter.getCount();
                    if (c == 0) {
                        // An empty list always asks for 20 items.
                        len = 20;
                        reload.setVisibility(View.GONE);
                    } else {
                        reload.setVisibility(View.VISIBLE);
                    }
                }
                lastDeltaTime = deltaTime;
                if (mRefreshTask != null) {
                    // Only the latest refresh task is kept, so an earlier one in flight is
                    // cancelled.
                    mRefreshTask.cancel(true);
                }
                News news = newsListAdapter.getFirstItem();
                MainFrgment main = getMainFrgment();
                boolean subscribe = false;
                // When the main fragment marks this channel "yes", the list and its stored rows
                // are cleared and 20 items are fetched from scratch. The mark is reset to "no" so
                // this happens once.
                if (main != null && main.newChannelRefrsh != null && "yes".equals(main.newChannelRefrsh.get(channelId))) {
                    main.newChannelRefrsh.put(channelId, "no");
                    len = 20;
                    newsListAdapter.setNews(null);
                    newsListAdapter.notifyDataSetChanged();
                    new NewsDao<News>(MainApplication.getHostContext()).delete(News.class, channelId);
                    mRefreshTask = new GetYouLikeTask(MainApplication.getInstance(), channelId, len, 0, null,
                            main, onNetRequestListener);
                    subscribe = true;
                }
                if (!subscribe) {
                    if (news == null) {
                        mRefreshTask = new GetYouLikeTask(MainApplication.getInstance(), channelId, len, 0, null,
                                main, onNetRequestListener);
                    } else {
                        // With items shown, the request carries the stored newer-side time and id,
                        // the id prefixed with "first_".
                        List<String> list = getTimeId(true);
                        long publishTime = BaseUtil.parseTime(list.get(0));
                        mRefreshTask = new GetYouLikeTask(MainApplication.getInstance(), channelId, len, publishTime, "first_" + list.get(1), main, onNetRequestListener);
                    }
                }
                mRefreshTask.execute();
                reload.setVisibility(View.GONE);
            // Jumps to the top so the new items are in view.
            mNewsList.setSelection(0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int lastPostition = view.getLastVisiblePosition();
        int count = view.getCount();
        switch(scrollState){
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Fires when scrolling stops at the last position, which is the footer, and paging
                // is still allowed; the flag is cleared first so repeated idle events start one
                // load.
                if(lastPostition == count - 1 && isMoreAble) {
                    isMoreAble = false;
                    iUrlCount.functionCount("click_mainpage_news_load");
                    getMoreNews();
                }
                break;
            default :
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void getMoreNews() {
        // With no items there is nothing to page after, so the gate is reopened and no request is
        // made.
        News news = newsListAdapter.getLastItem();
        if(news != null){
            loading_text.setText(R.string.loading_more);
            bar.setVisibility(View.VISIBLE);
            List<String> list = getTimeId(false);
            long publishTime = BaseUtil.parseTime(list.get(0));
            // Passes the stored older-side time and id with the last item's showTime, and results
            // go to onMoreNetRequestListener.
            new GetYouLikeDownTask(MainApplication.getInstance(), getChannelId(), publishTime,
                    news.getShowTime(), list.get(1),
                    getMainFrgment(), onMoreNetRequestListener).exe();
        }else{
            isMoreAble = true;
        }
    }

    /**
     * Returns [time, id] read from the per-channel preferences: the newer-side keys when lastTime
     * is true, the older-side keys otherwise. Entries are null when not stored.
     */
    private List<String> getTimeId(boolean lastTime){
        SharedPreferences sf = SharePreferenceUtil.getPreferences();
        List<String> list = new ArrayList<String>();
        if(lastTime){
            list.add(sf.getString("last_time1" + channelId, null));
            list.add(sf.getString("tid1" + channelId, null));
        }else{
            list.add(sf.getString("fromeTime1" + channelId, null));
            list.add(sf.getString("nid1" + channelId, null));
        }
        return list;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Counts the pull gesture, then runs the same throttled refresh as the other triggers.
        iUrlCount.functionCount("click_mainpage_news_refresh");
        refresh();
    }

    class GoBackBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    class ChannelDetailBroadcast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the fragment whose own channel id equals responseid switches, so the one
            // broadcast sent to all instances acts on one.
            String channelString = intent.getStringExtra("channelid");
            String responseId = intent.getStringExtra("responseid");
            if(getChannelId().equals(responseId)){
                switchFragment(channelString);
            }
        }
    }

    /**
     * Does nothing before the view exists or once detached. The colour follows success. The
     * fade-in and the delayed hide are set up only when the pop is not already showing, so a later
     * call changes the text and colour but keeps the earlier hide timer.
     */
    public void startPopText(String text, long delayedTime, boolean success) {
        if (pop_text != null) {
            if(isDetached()){
                return;
            }else {
                pop_text.setText(text);
                if (success) {
                    pop_text.setBackgroundColor(MainApplication.getInstance().getResources().getColor(R.color.main_pop_bg_success));
                } else {
                    pop_text.setBackgroundColor(MainApplication.getInstance().getResources().getColor(R.color.main_pop_bg_failed));
                }
                if (pop_text.getVisibility() != View.VISIBLE) {
                    pop_text.setVisibility(View.VISIBLE);
                    Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(300);
                    pop_text.startAnimation(animation);

                    // new Handler() binds to the calling thread's looper, so the hide runs on that
                    // thread after delayedTime milliseconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pop_text.setVisibility(View.GONE);
                            Animation animation = new AlphaAnimation(1, 0);
                            animation.setDuration(300);
                            pop_text.startAnimation(animation);
                            pop_text.setClickable(false);
                        }
                    }, delayedTime);
                }
            }
        }
    }

    /**
     * Before the view exists this does nothing; afterwards it puts the pull view into its
     * refreshing state.
     */
    public void forceRefresh(){
        if(mRefreshList != null){
            mRefreshList.setRefreshing();
        }
    }
}
