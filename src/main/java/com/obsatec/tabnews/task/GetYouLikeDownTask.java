/*
 * Asks the server for a page of older news by reusing GetYouLikeTask with the oldest cursor, so
 * the request, parsing and callback are the same as for a refresh. It differs in the cursor query
 * it sends and in which cursor it saves.
 */
package com.obsatec.tabnews.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsatec.tabnews.fragment.MainFrgment;
import com.obsatec.tabnews.httpUtils.UriUtil;
import com.obsatec.tabnews.model.News;

import java.util.List;

/**
 * Fetches the page of older news before the oldest cursor (publishTime and nid).
 */
public class GetYouLikeDownTask extends GetYouLikeTask {
    public GetYouLikeDownTask(Context context, String channelId, long publishTime, long showTime, String nid,
                              MainFrgment main, UriUtil.OnNetRequestListener<List<News>> listener) {
        // The cursor part is "nid=..." in place of the refresh's count and tid, and publishTime
        // goes out as the time parameter.
        super(channelId, publishTime, "nid=" + UriUtil.encode(nid), main, listener);
    }

    public void exe() {
        execute();
    }

    @Override
    protected void saveCursors(SharedPreferences.Editor editor, List<News> list) {
        // Only the oldest cursor moves, so loading more never changes the cursor the next refresh
        // starts from.
        saveOldestCursor(editor, list);
    }
}
