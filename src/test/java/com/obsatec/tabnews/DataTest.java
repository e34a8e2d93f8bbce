/*
 * Robolectric tests of the plug-in's data layer. Each test writes rows through NewsDbHelper or
 * builds a NewsListAdapter, then checks the result through NewsDao, the adapter's own methods, a
 * stub host service or the shared preferences. setUp clears channel "c", and news() builds only
 * rows of that channel, so stored rows from one test do not reach the next. Background work is
 * awaited with ExampleHost.runUntil, which drives the main looper in 50 ms steps for up to 20 s.
 */
package com.obsatec.tabnews;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsatec.tabnews.adpter.NewsListAdapter;
import com.obsatec.tabnews.db.NewsDao;
import com.obsatec.tabnews.db.NewsDbHelper;
import com.obsatec.tabnews.httpUtils.UriUtil;
import com.obsatec.tabnews.model.News;
import com.obsatec.tabnews.tabplugin.PluginImpl;
import com.obsatec.tabnews.task.DeleteOldNewsTask;
import com.obsatec.tabnews.utils.BaseUtil;
import com.obsatec.tabnews.utils.SharePreferenceUtil;
import com.qihoo.haosou.plugin.bridge.IHttpManager;
import com.qihoo.haosou.plugin.bridge.PluginInterfaceTag;
import com.qihoo.plugin.core.HostContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obsatec.tabnews.example.ExampleHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The stored news, the like post and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * A fixed base for showTime values. Only the order of NOW, NOW + 1 and NOW + 2 matters to the
     * ordering test.
     */
    private static final long NOW = 1797500000000L;
    /**
     * The Robolectric application, used as the Context for every DAO, helper and preference call
     * below.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every row the storage tests insert is in channel c, so deleting that channel here starts
        // each test from an empty table.
        new NewsDao<News>(app).delete(News.class, "c");
    }

    /** News of channel c from "nid:showTime" pairs. */
    private static List<News> news(String... items) {
        // Builds JSON rather than objects because News has no setter for nid, and Gson fills the
        // private fields directly. Example: "a:5" becomes
        // {"nid":"a","channelID":"c","showTime":5}.
        StringBuilder json = new StringBuilder();
        for (String item : items) {
            // The first item opens the array with '[' and later ones are preceded by ','. The nid
            // is the text before the colon and the showTime the text after it, so a nid must not
            // contain a colon.
            json.append(json.length() == 0 ? "[" : ",").append("{\"nid\":\"").append(item.split(":")[0])
                    .append("\",\"channelID\":\"c\",\"showTime\":").append(item.split(":")[1]).append('}');
        }
        return new Gson().fromJson(json.append(']').toString(), new TypeToken<List<News>>() {
        }.getType());
    }

    /**
     * Returns the nids of channel c from at most 50 rows sorted by showTime, within the given
     * upper and lower bounds. The test below shows that passing 0 and 0 applies no bound.
     */
    private List<String> storedNids(long max, long min) {
        List<String> nids = new ArrayList<String>();
        for (News news : new NewsDao<News>(app).query(News.class, "c", 0, 50, "showTime", max, min)) {
            nids.add(news.getNid());
        }
        return nids;
    }

    @Test
    public void storedNewsComeNewestFirstWithinExclusiveBoundsAndWithoutRepeats() {
        // Inserts three rows out of time order, then inserts a again. The second insert must not
        // add a duplicate row.
        new NewsDbHelper(app).insertList(news("a:" + NOW, "b:" + (NOW + 2), "c:" + (NOW + 1)));
        new NewsDbHelper(app).insertList(news("a:" + NOW));
        // Rows come newest first: b (NOW + 2), c (NOW + 1), a (NOW). a appears only once.
        assertEquals(Arrays.asList("b", "c", "a"), storedNids(0, 0));
        // Both bounds are exclusive. Between NOW + 2 and NOW, only c at NOW + 1 remains.
        assertEquals(Arrays.asList("c"), storedNids(NOW + 2, NOW));
        // Fields left out of the JSON, such as the title t, come back from the table as null.
        assertNull(new NewsDao<News>(app).query(News.class, "c", 0, 1, "showTime", 0, 0).get(0).getT());
    }

    @Test
    public void oldNewsAreDeletedAtStart() {
        // One row is six days old and the other is stamped now.
        new NewsDbHelper(app).insertList(news("old:" + (System.currentTimeMillis() - 6L * 24 * 3600 * 1000),
                "new:" + System.currentTimeMillis()));
        DeleteOldNewsTask.commit();
        // deleteOldNews runs on AsyncTask's executor, so the test polls until only the new row is
        // left.
        assertTrue(runUntil(() -> storedNids(0, 0).equals(Arrays.asList("new"))));
    }

    @Test
    public void aLikeIsPostedWithTheStoredDeviceId() throws Exception {
        // Requests handed to the stub HTTP manager are kept here instead of being sent, so their
        // URL, method and body can be read.
        final List<Request<?>> sent = new ArrayList<Request<?>>();
        HostContext hostContext = new HostContext();
        hostContext.putObject(PluginInterfaceTag.HTTP_MANAGER, new IHttpManager() {
            @Override
            public void addToRequestQueue(Request<?> request) {
                sent.add(request);
            }

            @Override
            public ImageContainer get(String url, ImageListener listener) {
                // The test only checks posted requests, so image loads get no container.
                return null;
            }
        });
        // Only the PluginImpl argument carries anything here: its host context holds the stub
        // manager.
        NewsListAdapter adapter = new NewsListAdapter(null, null, new PluginImpl(app, hostContext));
        // Posts one like (1) and one unlike (0) for two different nids. They reach the stub in
        // this order, as sent[0] then sent[1].
        adapter.requestSupportData("10001", 1);
        adapter.requestSupportData("10002", 0);

        assertEquals("http://api.app.m.so.com/api/searchApi/dUBeauty", sent.get(0).getUrl());
        assertEquals(Request.Method.POST, sent.get(0).getMethod());
        String first = new String(sent.get(0).getBody());
        String second = new String(sent.get(1).getBody());
        // The stored id is read after both posts. It must be non-empty, and both bodies must carry
        // it.
        String uid = SharePreferenceUtil.getUserid(app);
        assertTrue(uid.length() > 0);
        // Each body must contain the uid, nid and islike fields. The body text doubles as the
        // failure message.
        assertTrue(first, first.contains("uid=" + uid) && first.contains("nid=10001") && first.contains("islike=1"));
        assertTrue(second, second.contains("uid=" + uid) && second.contains("nid=10002") && second.contains("islike=0"));
    }

    @Test
    public void theAdapterShowsTwoItemsARowAndDropsRepeats() {
        NewsListAdapter adapter = new NewsListAdapter(null, null, new PluginImpl(app, new HostContext()));
        List<News> empty = news("x:1");
        // Before any news is set, deleteRepeatNews returns the very list it was given.
        assertSame(empty, adapter.deleteRepeatNews(empty));
        adapter.setNews(news("a:3", "b:2", "c:1"));
        // Each row holds two items, so three items make two rows: (3 + 1) / 2 = 2.
        assertEquals(2, adapter.getCount());
        List<News> fresh = news("b:5", "d:4");
        // A null is placed between b and d. The result shows that the null is dropped and that b,
        // already in the adapter, is dropped as a repeat, leaving only d.
        fresh.add(1, null);
        List<News> kept = adapter.deleteRepeatNews(fresh);
        assertEquals(1, kept.size());
        assertEquals("d", kept.get(0).getNid());
    }

    @Test
    public void publishTimesAndUrls() {
        assertEquals(0, BaseUtil.parseTime(null));
        // Both null and unreadable text give 0, because parseTime returns 0 on null and on
        // ParseException.
        assertEquals(0, BaseUtil.parseTime("first_null"));
        // A publish time comes back unchanged after parse then format, since both use the same
        // pattern with Locale.US.
        assertEquals("2026-12-16 22:00:00", BaseUtil.formatToFormatTime(BaseUtil.parseTime("2026-12-16 22:00:00")));
        // The key is form-encoded into the query: the space becomes '+', and every other UTF-8
        // byte that is not a plain character becomes %XX.
        assertEquals("http://api.app.m.so.com/api/searchApi/dTabs?key=%E6%B5%B7+%E6%B7%98", UriUtil.getDefaultTabsUrl("海 淘"));
        assertEquals("http://api.app.m.so.com/api/searchApi/dSubscribe?key=haitao", UriUtil.getSubscribeTabsUrl("haitao"));
    }

    @Test
    public void withoutAHostInterfaceALinkOnlyShowsAToast() {
        // This host context has no host interface, so loadUrl falls back to a toast, whose text is
        // compared.
        MainApplication.setHostInfo(new HostContext());
        MainApplication.loadUrl("http://x/u");
        assertEquals("打开链接", ShadowToast.getTextOfLatestToast());
    }
}
