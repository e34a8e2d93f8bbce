/*
 * Robolectric tests of one channel page, RecommendFragment, inside ExampleHost's host. They cover
 * pull to refresh, loading older pages, opening a row, thumbnails, refresh on page change and
 * child channels opened by broadcast. Each test starts the host with the default key, gets a page
 * through the ViewPager's adapter, and drives its PullToRefreshListView by touch events, scroll
 * callbacks or footer clicks. Results are read from the NewsListAdapter behind the list's header
 * wrapper, the pop text, the paging cursors in the shared preferences, the rows stored through
 * NewsDao and the host's counted and opened lists.
 */
package com.obsatec.tabnews;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsatec.tabnews.adpter.NewsListAdapter;
import com.obsatec.tabnews.db.NewsDao;
import com.obsatec.tabnews.db.NewsDbHelper;
import com.obsatec.tabnews.example.ExampleHost;
import com.obsatec.tabnews.example.ExampleHost.HostActivity;
import com.obsatec.tabnews.fragment.RecommendFragment;
import com.obsatec.tabnews.model.News;
import com.obsatec.tabnews.pulltorefresh.PullToRefreshListView;
import com.obsatec.tabnews.tabplugin.R;
import com.obsatec.tabnews.utils.SharePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import java.util.List;

import static com.obsatec.tabnews.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** A channel's news: refresh, load more, open, thumbnails, child channels. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * Set by each test from ExampleHost.start. The helpers read their views from it.
     */
    private HostActivity host;

    @Before
    public void clearStoredNews() {
        // These are the channel codes of the default tab set. Clearing them before each test keeps
        // stored rows from one test out of the next.
        for (String channel : new String[]{"5002001", "5002002", "5002003"}) {
            new NewsDao<News>(RuntimeEnvironment.getApplication()).delete(News.class, channel);
        }
    }

    private RecommendFragment page(int index) {
        ViewPager pager = (ViewPager) host.findViewById(R.id.main_viewpager);
        // Waits until the adapter holds all three pages. instantiateItem then returns the page
        // fragment the adapter holds for that position.
        assertTrue(runUntil(() -> pager.getAdapter().getCount() == 3));
        return (RecommendFragment) pager.getAdapter().instantiateItem(pager, index);
    }

    private static PullToRefreshListView refreshList(RecommendFragment page) {
        return (PullToRefreshListView) page.getView().findViewById(R.id.news_list);
    }

    private static NewsListAdapter adapter(RecommendFragment page) {
        // The ListView wraps its adapter in a HeaderViewListAdapter because of its header and
        // footer views, so unwrapping gives the NewsListAdapter itself.
        return (NewsListAdapter) ((HeaderViewListAdapter) refreshList(page).getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static String popText(RecommendFragment page) {
        return ((TextView) page.getView().findViewById(R.id.pop_text)).getText().toString();
    }

    private static int size(NewsListAdapter adapter) {
        // Counts null news as 0, so polls can start before the first page arrives.
        return adapter.getNews() == null ? 0 : adapter.getNews().size();
    }

    private static List<News> stored(String channel) {
        // Returns all stored rows of one channel, up to 50, ordered by showTime with no bounds.
        return new NewsDao<News>(RuntimeEnvironment.getApplication()).query(News.class, channel, 0, 50, "showTime", 0, 0);
    }

    private static void pull(PullToRefreshListView list) {
        long now = SystemClock.uptimeMillis();
        // A drag at one x and one timestamp: down at y 10, moves to 60 and 400, up at 400. This
        // long drag is what sets off a refresh here.
        int[][] events = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] event : events) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, event[0], 100, event[1], 0));
        }
    }

    private static void clickFooter(RecommendFragment page) {
        ListView list = refreshList(page).getRefreshableView();
        // The last position of the wrapped list is the footer, and clicking it asks for more.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
    }

    @Test
    public void refreshFetchesTheNewestPageAndGuardsAgainstRapidRefreshes() {
        host = ExampleHost.start(null);
        final RecommendFragment page = page(0);
        // The first page holds 20 items, and the pop text reports that count.
        assertTrue(runUntil(() -> size(adapter(page)) == 20));
        assertEquals("为您加载了20条", popText(page));
        assertEquals("10001", adapter(page).getFirstItem().getNid());
        // These cursors were saved by GetYouLikeTask.saveCursors. The newest item's time and nid
        // go under last_time1 and tid1. Because this first fetch had no cursor, the oldest item
        // (10020) also goes under nid1.
        assertEquals("2026-12-16 22:00:00", SharePreferenceUtil.getPreferences().getString("last_time1" + "5002001", null));
        assertEquals("10001", SharePreferenceUtil.getPreferences().getString("tid1" + "5002001", null));
        assertEquals("10020", SharePreferenceUtil.getPreferences().getString("nid1" + "5002001", null));

        // A pull counts click_mainpage_news_refresh. With nothing newer on the server, it shows
        // the up-to-date text and keeps 20 items.
        pull(refreshList(page));
        assertTrue(host.counted.contains("click_mainpage_news_refresh"));
        assertTrue(runUntil(() -> "已是最新".equals(popText(page))));
        assertEquals(20, size(adapter(page)));

        // A second pull right after the first is refused by the rapid-refresh guard, whose text
        // shows at once without any polling.
        pull(refreshList(page));
        assertEquals("亲，刷得好快，休息一下吧", popText(page));
    }

    @Test
    public void loadMoreAppendsAndStoresOlderNewsUntilAnEmptyPage() {
        host = ExampleHost.start(null);
        final RecommendFragment page = page(0);
        assertTrue(runUntil(() -> size(adapter(page)) == 20));
        ListView list = refreshList(page).getRefreshableView();
        // Selecting the last row and then reporting an idle scroll state starts a load-more.
        list.setSelection(list.getCount() - 1);
        // Idles the looper so the list lays out at its new position before the scroll callback
        // reads it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        page.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(host.counted.contains("click_mainpage_news_load"));
        // The next page adds five older items: 20 + 5 = 25. Item 10021 follows 10020 with a
        // smaller showTime, so older news go after.
        assertTrue(runUntil(() -> size(adapter(page)) == 25));
        assertEquals("10021", adapter(page).getNews().get(20).getNid());
        assertTrue(adapter(page).getNews().get(20).getShowTime() < adapter(page).getNews().get(19).getShowTime());
        // Loaded rows are stored too. 10025, the oldest, comes last in the newest-first order.
        assertTrue(runUntil(() -> stored("5002001").size() == 25));
        assertEquals("10025", stored("5002001").get(24).getNid());

        // The footer asks for the next page, which comes back empty: the no-more text shows and
        // the count stays at 25.
        clickFooter(page);
        assertTrue(host.counted.contains("click_mainpage_news_more"));
        assertTrue(runUntil(() -> "没有更多数据了".equals(popText(page))));
        assertEquals(25, size(adapter(page)));
    }

    @Test
    public void cachedRowsShowAndAClickMarksOneReadAndOpensIt() {
        // The cached row is built from JSON because News has no setters for nid, t or u. Its
        // channel and current showTime are set below.
        List<News> cached = new Gson().fromJson("[{\"nid\":\"9\",\"t\":\"缓存\",\"u\":\"http://x/u\"}]",
                new TypeToken<List<News>>() {
                }.getType());
        cached.get(0).setChannelID("5002001");
        cached.get(0).setShowTime(System.currentTimeMillis());
        new NewsDbHelper(RuntimeEnvironment.getApplication()).insertList(cached);

        host = ExampleHost.start(null);
        final RecommendFragment page = page(0);
        assertTrue(runUntil(() -> size(adapter(page)) > 0));
        // Fetched news may come before the cached row, so its position is found by nid.
        int index = 0;
        while (!"9".equals(adapter(page).getNews().get(index).getNid())) {
            index++;
        }
        ListView list = refreshList(page).getRefreshableView();
        // Each adapter row holds two items. index / 2 is the row, and an even index is the first
        // item while an odd one is the second. Example: index 3 is the second item of row 1.
        View row = adapter(page).getView(index / 2, null, list);
        row.findViewById(index % 2 == 0 ? R.id.firstitem : R.id.seconditem).performClick();
        // The click opens the url through the host interface and counts click_mainpage_news. The
        // poll below waits for the stored row to be marked read, with readType 1.
        assertTrue(host.opened.contains("http://x/u"));
        assertTrue(host.counted.contains("click_mainpage_news"));
        assertTrue(runUntil(() -> {
            for (News news : stored("5002001")) {
                if ("9".equals(news.getNid())) {
                    return news.getReadType() == 1;
                }
            }
            return false;
        }));
    }

    @Test
    public void thumbnailsLoadAtTheSizeOfTheRow() {
        host = ExampleHost.start(null);
        final RecommendFragment page = page(0);
        // Waits for both the items and the list's child views, so that row 0 exists.
        assertTrue(runUntil(() -> size(adapter(page)) == 20 && refreshList(page).getRefreshableView().getChildCount() > 0));
        final ImageView image = (ImageView) refreshList(page).getRefreshableView().getChildAt(0).findViewById(R.id.item_img1);
        // The scale type becomes CENTER_CROP once the thumbnail is set. The bitmap must then be
        // 120 by 88 pixels.
        assertTrue(runUntil(() -> image.getScaleType() == ImageView.ScaleType.CENTER_CROP));
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(88, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aSelectedPageRefreshesWhenItsLastRefreshIsOlderThanHalfAnHour() {
        host = ExampleHost.start(null);
        // Page 1 holds channel 5002002, whose first load gives 3 items. Selecting it right after
        // that counts nothing within a second.
        final RecommendFragment page = page(1);
        assertTrue(runUntil(() -> size(adapter(page)) == 3));
        ((ViewPager) host.findViewById(R.id.main_viewpager)).setCurrentItem(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.counted.isEmpty());

        // Backdates channel 5002001's refresh time by 31 minutes, past the half hour, so selecting
        // page 0 must start a refresh.
        SharePreferenceUtil.saveRefreshTime(host, System.currentTimeMillis() - 31 * 60 * 1000, "5002001");
        ((ViewPager) host.findViewById(R.id.main_viewpager)).setCurrentItem(0);
        assertTrue(runUntil(() -> host.counted.contains("click_mainpage_news_refresh")));
    }

    @Test
    public void theChannelBroadcastShowsAChildChannelInTheMatchingPage() {
        host = ExampleHost.start(null);
        RecommendFragment first = page(0);
        RecommendFragment second = page(1);
        // The broadcast names child channel 5002005 and response channel 5002001. Only the page of
        // 5002001 adds the child, tagged with its id, into its container.
        host.sendBroadcast(new Intent("com.obsatec.tabnews.tabplugin").putExtra("channelid", "5002005").putExtra("responseid", "5002001"));
        runUntil(() -> first.getChildFragmentManager().findFragmentByTag("5002005") != null);
        RecommendFragment child = (RecommendFragment) first.getChildFragmentManager().findFragmentByTag("5002005");
        assertNotNull(child);
        assertEquals("5002005", child.getChannelId());
        assertEquals(R.id.container, ((View) child.getView().getParent()).getId());
        // The page of 5002002 ignores the broadcast and adds no child.
        assertNull(second.getChildFragmentManager().findFragmentByTag("5002005"));
    }
}
