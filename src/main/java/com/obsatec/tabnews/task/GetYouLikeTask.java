package com.obsatec.tabnews.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsatec.tabnews.fragment.MainFrgment;
import com.obsatec.tabnews.httpUtils.UriUtil;
import com.obsatec.tabnews.model.News;
import com.obsatec.tabnews.utils.BaseUtil;
import com.obsatec.tabnews.utils.Constants;
import com.obsatec.tabnews.utils.SharePreferenceUtil;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches the newest page of a channel, newer than the given cursor (publishTime 0: the newest
 * page), and hands the list to the listener on the main thread, or null when the request failed.
 * The subscribed channel picked in main (the tab set the page is in) narrows the news; its empty
 * code means all.
 */
public class GetYouLikeTask extends AsyncTask<Void, Void, List<News>> {
    private final String mChannelId;
    private final long mPublishTime;
    private final String mQuery;
    private final UriUtil.OnNetRequestListener<List<News>> mListener;

    public GetYouLikeTask(Context context, String channelId, int count, long publishTime, String tid,
                          MainFrgment main, UriUtil.OnNetRequestListener<List<News>> listener) {
        this(channelId, publishTime, "n=" + count + "&tid=" + UriUtil.encode(tid), main, listener);
    }

    GetYouLikeTask(String channelId, long publishTime, String cursor, MainFrgment main,
                   UriUtil.OnNetRequestListener<List<News>> listener) {
        mChannelId = channelId;
        mPublishTime = publishTime;
        String subscribed = main == null || main.subscribedChannel == null ? null : main.subscribedChannel.getC();
        mQuery = "c=" + UriUtil.encode(channelId) + "&sc=" + UriUtil.encode(subscribed) + "&time="
                + UriUtil.encode(publishTime > 0 ? BaseUtil.formatToFormatTime(publishTime) : null) + "&" + cursor;
        mListener = listener;
    }

    @Override
    protected List<News> doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(UriUtil.getUrl(Constants.YOULIKE, mQuery)).openConnection();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), Constants.ENCODING)) {
                List<News> list = new Gson().fromJson(reader, new TypeToken<List<News>>() {
                }.getType());
                if (list != null && list.size() > 0) {
                    SharedPreferences.Editor editor = SharePreferenceUtil.getPreferences().edit();
                    saveCursors(editor, list);
                    editor.commit();
                }
                return list;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The newest item received is the cursor of the next refresh; a page fetched without a cursor
     * starts the list, so its oldest item is also the cursor of loading more.
     */
    protected void saveCursors(SharedPreferences.Editor editor, List<News> list) {
        News newest = list.get(0);
        editor.putString("last_time1" + mChannelId, newest.getPt());
        editor.putString("tid1" + mChannelId, newest.getNid());
        if (mPublishTime <= 0) {
            saveOldestCursor(editor, list);
        }
    }

    protected void saveOldestCursor(SharedPreferences.Editor editor, List<News> list) {
        News oldest = list.get(list.size() - 1);
        editor.putString("fromeTime1" + mChannelId, oldest.getPt());
        editor.putString("nid1" + mChannelId, oldest.getNid());
    }

    @Override
    protected void onPostExecute(List<News> list) {
        mListener.onNetRequest(list);
    }
}
