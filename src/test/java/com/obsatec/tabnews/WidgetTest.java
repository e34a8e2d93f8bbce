package com.obsatec.tabnews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatec.tabnews.activity.MainActivity;
import com.obsatec.tabnews.tabplugin.R;
import com.obsatec.tabnews.widget.LinearLayoutForListView;
import com.obsatec.tabnews.widget.ProgressBarView;
import com.obsatec.tabnews.widget.WebMenuPopupLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static Button channel(GridView grid, int position) {
        return (Button) grid.getAdapter().getView(position, null, grid).findViewById(R.id.channel_id);
    }

    @Test
    public void theChannelEditorMovesChannelsBetweenItsGridsAndSlidesInAndOut() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        WebMenuPopupLayout editor = (WebMenuPopupLayout) LayoutInflater.from(activity).inflate(R.layout.channel_edit, null);
        activity.addContentView(editor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        editor.initMenuPopup(editor);
        GridView chosen = (GridView) editor.findViewById(R.id.chooseed_channel);
        GridView others = (GridView) editor.findViewById(R.id.choose_channel);
        assertEquals("北美", channel(chosen, 0).getText().toString());
        assertEquals(View.INVISIBLE, chosen.getAdapter().getView(0, null, chosen).findViewById(R.id.delete_channel).getVisibility());

        channel(chosen, 0).performClick();
        assertEquals(1, chosen.getAdapter().getCount());
        Button edit = (Button) editor.findViewById(R.id.edit_channel);
        edit.performClick();
        assertEquals("完成", edit.getText().toString());
        assertEquals(View.VISIBLE, chosen.getAdapter().getView(0, null, chosen).findViewById(R.id.delete_channel).getVisibility());
        channel(chosen, 0).performClick();
        assertEquals(0, chosen.getAdapter().getCount());
        assertEquals("北美", channel(others, 0).getText().toString());
        channel(others, 0).performClick();
        assertEquals(1, chosen.getAdapter().getCount());
        assertEquals(0, others.getAdapter().getCount());

        editor.ShowPopup();
        assertEquals(View.VISIBLE, editor.getVisibility());
        editor.findViewById(R.id.channelback).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, editor.getVisibility());
    }

    @Test
    public void aLinearListAddsEveryItemAndCentersAShortRow() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        FrameLayout parent = new FrameLayout(activity);
        LinearLayoutForListView row = new LinearLayoutForListView(activity);
        parent.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup group) {
                TextView view = new TextView(getContext());
                view.setText(getItem(position));
                view.setMinimumWidth(50);
                return view;
            }
        });
        assertEquals(3, row.getChildCount());
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.padding_medium) / 2;
        assertEquals(margin, ((LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams()).leftMargin);

        // the parent's width is known from the first pass on
        for (int pass = 0; pass < 2; pass++) {
            parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        }
        assertEquals((720 - 3 * (50 + 2 * margin)) / 2, row.getPaddingLeft());
    }

    @Test
    public void theLoadingImageSpins() {
        ProgressBarView loading = new ProgressBarView(Robolectric.setupActivity(MainActivity.class));
        assertNotNull(loading.getDrawable());
        assertNotNull(loading.getAnimation());
    }
}
