/*
 * Robolectric tests that start ExampleHost's HostActivity and check the plug-in's main fragment.
 * They cover its start-up arguments, the channel tabs of the TabPageIndicator, the tabs and
 * subscribed channels cached in SharePreferenceUtil, and the channel popup opened by broadcast.
 * Each test starts a host, polls with runUntil while requests and looper work finish, and then
 * reads the views, the preferences or the host's counted list. The key "haitao" gets three tabs
 * from the server in these tests, while the tab request for "nokey" fails.
 */
package com.obsatec.tabnews;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obsatec.tabnews.activity.MainActivity;
import com.obsatec.tabnews.example.ExampleHost;
import com.obsatec.tabnews.example.ExampleHost.HostActivity;
import com.obsatec.tabnews.fragment.MainFrgment;
import com.obsatec.tabnews.fragment.RecommendFragment;
import com.obsatec.tabnews.model.Channel;
import com.obsatec.tabnews.pageindicator.TabPageIndicator;
import com.obsatec.tabnews.tabplugin.R;
import com.obsatec.tabnews.utils.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.obsatec.tabnews.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the channel tabs and the subscribed channels. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private static ViewGroup tabs(HostActivity host) {
        // The indicator's first child holds one view per tab, so its child count is the number of
        // tabs shown.
        return (ViewGroup) ((TabPageIndicator) host.findViewById(R.id.indicator)).getChildAt(0);
    }

    private static String tabText(HostActivity host, int index) {
        // Each tab view is read as a TextView, by its position in the tab row.
        return ((TextView) tabs(host).getChildAt(index)).getText().toString();
    }

    @Test
    public void startHandsTheHostToThePlugin() {
        // Passing null gives the default INFO, and the plug-in keeps the host activity as its
        // Context.
        HostActivity host = ExampleHost.start(null);
        assertSame(host, MainApplication.getHostContext());
        Fragment fragment = host.getSupportFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof MainFrgment);
        assertEquals(ExampleHost.INFO, fragment.getArguments().getString("info"));
        // mKeyword is taken from the key in the info JSON.
        assertEquals("haitao", ((MainFrgment) fragment).mKeyword);
        // A second host with another key gets a fragment with its own keyword, while the first
        // fragment keeps "haitao". So the keyword belongs to each fragment, even though PluginImpl
        // keeps only the last instance statically.
        HostActivity other = ExampleHost.start("{\"key\":\"nokey\"}");
        assertEquals("nokey", ((MainFrgment) other.getSupportFragmentManager().getFragments().get(0)).mKeyword);
        assertEquals("haitao", ((MainFrgment) fragment).mKeyword);

        // MainActivity is also started on its own, and the first view of its content must be a
        // FrameLayout.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void theTabsAndTheirNewsComeBackAfterARotation() {
        // Built without an info extra, so HostActivity falls back to INFO. recreate below destroys
        // the activity and rebuilds it with saved state.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        assertTrue(runUntil(() -> tabs(controller.get()).getChildCount() == 3));
        // On recreation HostActivity adds no fragment, because savedInstanceState is set. The
        // restored fragment must bring back the three tabs and their news by itself, using the
        // PluginImpl that HostActivity builds before super.onCreate, which getLast returns.
        controller.recreate();
        final HostActivity host = controller.get();
        assertTrue(runUntil(() -> tabs(host).getChildCount() == 3
                && !ExampleHost.titles(host.findViewById(R.id.main_viewpager)).isEmpty()));
    }

    @Test
    public void changedTabsReplaceTheCachedOnesAndAreCached() {
        // A one-tab cache is stored before start. The successful request must replace it with the
        // three server tabs and store those.
        SharePreferenceUtil.saveChannelsInfo("haitao", "[{\"c\":\"5002001\",\"name\":\"旧\"}]");
        final HostActivity host = ExampleHost.start(null);
        assertTrue(runUntil(() -> tabs(host).getChildCount() == 3));
        // The first and last tab names come from the server's tab list, not from the cached one.
        assertEquals("推荐", tabText(host, 0));
        assertEquals("美妆", tabText(host, 2));
        assertEquals(3, SharePreferenceUtil.getChannelsInfo("haitao").size());
        ViewPager pager = (ViewPager) host.findViewById(R.id.main_viewpager);
        // instantiateItem returns the fragment the pager's adapter holds for position 1. Its
        // arguments and channel id show which channel that page fetches.
        RecommendFragment page = (RecommendFragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals("数码", page.getArguments().getString("channelName"));
        assertEquals("5002002", page.getChannelId());
    }

    @Test
    public void cachedTabsStayWhenTheRequestFails() {
        // Because the request for nokey fails, this cache is the only source of tabs.
        SharePreferenceUtil.saveChannelsInfo("nokey", "[{\"c\":\"5002001\",\"name\":\"旧\"}]");
        final HostActivity host = ExampleHost.start("{\"key\":\"nokey\"}");
        // The test waits for news rather than tabs: the cached tab is shown and its page still
        // loads news.
        assertTrue(runUntil(() -> !ExampleHost.titles(host.findViewById(R.id.main_viewpager)).isEmpty()));
        assertEquals(1, tabs(host).getChildCount());
        assertEquals("旧", tabText(host, 0));
        // The net error view stays hidden because the cache supplied a tab.
        assertEquals(View.GONE, host.findViewById(R.id.net_error).getVisibility());
    }

    @Test
    public void tappingATabSelectsItsPageAndReachesTheFragment() {
        final HostActivity host = ExampleHost.start(null);
        assertTrue(runUntil(() -> tabs(host).getChildCount() == 3));
        // The host adds only this fragment, at index 0 of its fragment manager.
        MainFrgment main = (MainFrgment) host.getSupportFragmentManager().getFragments().get(0);
        // Marks channel 5002003, the third tab, as needing a refresh. Selecting its tab must
        // refresh it and reset the mark to "no".
        main.newChannelRefrsh.put("5002003", "yes");
        tabs(host).getChildAt(2).performClick();
        // The refresh is seen through the name the plug-in passes to the host's counter.
        assertTrue(runUntil(() -> host.counted.contains("click_mainpage_news_refresh")));
        assertEquals(2, ((ViewPager) host.findViewById(R.id.main_viewpager)).getCurrentItem());
        // Selection moves to the tapped tab and away from the first one.
        assertTrue(tabs(host).getChildAt(2).isSelected());
        assertFalse(tabs(host).getChildAt(0).isSelected());
        assertEquals("no", main.newChannelRefrsh.get("5002003"));
    }

    /**
     * Here nokey has no cached tabs, so a failed tab request leaves nothing to show but the error.
     */
    @Test
    public void withNoTabsAFailedRequestShowsTheNetErrorAndRefreshRetries() {
        // Subscribed channels are stored for nokey before start: first an empty code, then
        // 5002015.
        SharePreferenceUtil.saveSubsChannel("nokey", "[{\"c\":\"\",\"name\":\"全部\"},{\"c\":\"5002015\",\"name\":\"日本\"}]");
        final HostActivity host = ExampleHost.start("{\"key\":\"nokey\"}");
        final View error = host.findViewById(R.id.net_error);
        final View loading = host.findViewById(R.id.loading_view);
        assertTrue(runUntil(() -> error.getVisibility() == View.VISIBLE));
        // Once the error shows, the loading view is hidden.
        assertEquals(View.GONE, loading.getVisibility());

        // Refresh hides the error and shows loading at once. The retried request then fails again,
        // and the error returns.
        error.findViewById(R.id.btn_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(runUntil(() -> error.getVisibility() == View.VISIBLE));
        // A failed request caches no tabs for nokey.
        assertNull(SharePreferenceUtil.getChannelsInfo("nokey"));

        // a subscribed channel picked before any tab arrived is kept for the tabs to come
        host.sendBroadcast(new Intent("com.obsatec.tabnews.tabplugin.channel").putExtra("key", "nokey"));
        // The broadcast's key matches this fragment's keyword, so it opens the channel popup, and
        // the test waits for it.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.channel_menu_pop_list);
        // Grid position 1 is the second stored channel, 5002015. Clicking it stores that channel
        // as the pick, even with no tab present.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals("5002015", SharePreferenceUtil.getSubscribedChannel("nokey").getC());
    }

    @Test
    public void pickingASubscribedChannelNarrowsTheNews() {
        final HostActivity host = ExampleHost.start(null);
        // Waits until the subscribed channels for haitao have been fetched and stored and the
        // three tabs are shown.
        assertTrue(runUntil(() -> SharePreferenceUtil.getSubsChannel("haitao") != null && tabs(host).getChildCount() == 3));
        List<Channel> subscribed = SharePreferenceUtil.getSubsChannel("haitao");
        // There are four subscribed channels. The first has the empty code that GetYouLikeTask
        // sends as the subscribed filter meaning all.
        assertEquals(4, subscribed.size());
        assertEquals("", subscribed.get(0).getC());

        // A broadcast with another key is ignored, so no popup appears.
        host.sendBroadcast(new Intent("com.obsatec.tabnews.tabplugin.channel").putExtra("key", "other"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        host.sendBroadcast(new Intent("com.obsatec.tabnews.tabplugin.channel").putExtra("key", "haitao"));
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        GridView grid = (GridView) popup.getContentView().findViewById(R.id.channel_menu_pop_list);
        // Grid position 2 is checked by its text before it is clicked.
        View japan = grid.getAdapter().getView(2, null, grid);
        assertEquals("日本", ((TextView) japan).getText().toString());
        japan.performClick();
        // Picking a channel closes the popup and stores it as the picked channel for haitao.
        assertFalse(popup.isShowing());
        assertEquals("5002015", SharePreferenceUtil.getSubscribedChannel("haitao").getC());
        MainFrgment main = (MainFrgment) host.getSupportFragmentManager().getFragments().get(0);
        // After the pick, 5002002 is marked "yes" and 5002001 stays "no". 5002001 is the page
        // shown, and its news are narrowed right away, as checked below.
        assertEquals("yes", main.newChannelRefrsh.get("5002002"));
        assertEquals("no", main.newChannelRefrsh.get("5002001"));
        // The last broadcast the host saw carries the picked channel's name in the channeltext
        // extra.
        Intent sent = shadowOf(host).getBroadcastIntents().get(shadowOf(host).getBroadcastIntents().size() - 1);
        assertEquals("com.obsatec.tabnews.tabplugin.channeltext", sent.getAction());
        assertEquals("日本", sent.getStringExtra("channeltext"));

        // the current channel now holds only the news of the picked one: 乐天's
        final View page = ((ViewPager) host.findViewById(R.id.main_viewpager)).getChildAt(0);
        // Polls until the first page shows a title from the narrowed reply and no longer shows one
        // that only the unfiltered reply has.
        assertTrue(runUntil(() -> ExampleHost.titles(page).contains("保温杯500ml海淘好价")
                && !ExampleHost.titles(page).contains("Kindle阅读器海淘好价")));
    }
}
