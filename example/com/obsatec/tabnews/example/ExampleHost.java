// The example host: does the host app's part, with Robolectric as the Android host (the real host app
// is not rebuilt). Run it with the news server stand-in as README.md says; it prints the tabs and the
// news titles the plug-in shows.
package com.obsatec.tabnews.example;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsatec.tabnews.tabplugin.PluginImpl;
import com.obsatec.tabnews.tabplugin.R;
import com.qihoo.haosou.plugin.bridge.IHostInterface;
import com.qihoo.haosou.plugin.bridge.IUrlCount;
import com.qihoo.haosou.plugin.bridge.PluginInterfaceTag;
import com.qihoo.plugin.core.HostContext;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** The "info" argument: the key of the tab set. */
    public static final String INFO = "{\"key\":\"haitao\"}";

    /**
     * The host's activity: gives the plug-in a counter and a way to open links that print what they
     * get (no HTTP manager, so the plug-in uses its own), and shows the plug-in's fragment.
     */
    public static class HostActivity extends FragmentActivity {
        public final List<String> opened = new ArrayList<String>();
        public final List<String> counted = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            HostContext hostContext = new HostContext();
            hostContext.putObject(PluginInterfaceTag.URL_COUNT_TAG, new IUrlCount() {
                @Override
                public void functionCount(String name) {
                    counted.add(name);
                    System.out.println("host counts " + name);
                }
            });
            hostContext.putObject(PluginInterfaceTag.HOST_INTERFACE, new IHostInterface() {
                @Override
                public void loadUrl(String url) {
                    opened.add(url);
                    System.out.println("host opens " + url);
                }
            });
            String info = getIntent().getStringExtra("info");
            // Built before the fragments that Android restores after a rotation, so they use it.
            PluginImpl plugin = new PluginImpl(this, hostContext);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.custom);
            setContentView(root);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(root.getId(), plugin.getFragment(info == null ? INFO : info)).commitNow();
            }
        }
    }

    /** Starts the host in touch mode, as a person uses it; info null gives INFO. */
    public static HostActivity start(String info) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("info", info)).setup().get();
    }

    /** Runs the main looper, as the host's would, until done says yes or 20 s have passed. */
    public static boolean runUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /** The titles in the rows that a view shows. */
    public static List<String> titles(View view) {
        List<String> titles = new ArrayList<String>();
        for (int id : new int[]{R.id.item_title1, R.id.item_title2}) {
            if (view.getId() == id && view.isShown()) {
                titles.add(((TextView) view).getText().toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(titles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }

    @Test
    public void run() {
        final ViewPager pager = (ViewPager) start(null).findViewById(R.id.main_viewpager);
        assertTrue("no news shown", runUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (titles(pager.getChildAt(i)).isEmpty()) {
                    return false;
                }
            }
            return pager.getChildCount() > 0;
        }));
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("tab: " + pager.getAdapter().getPageTitle(i));
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            for (String title : titles(page.getView())) {
                System.out.println("    news: " + title);
            }
        }
    }
}
