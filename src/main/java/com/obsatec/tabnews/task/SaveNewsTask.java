/*
 * Writes a list of news rows to the database on an AsyncTask background thread, so the insert does
 * not block the main thread.
 */
package com.obsatec.tabnews.task;

import android.os.AsyncTask;

import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.db.NewsDbHelper;
import com.obsatec.tabnews.model.News;

import java.util.List;

/**
 * Stores the rows off the main thread.
 */
public class SaveNewsTask extends AsyncTask<Void, Void, Void> {
    private final List<News> mNews;

    public SaveNewsTask(List<News> news) {
        mNews = news;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A new helper on the application context is used for each run, so the task does not
        // depend on the fragment's lifetime.
        new NewsDbHelper(MainApplication.getInstance()).insertList(mNews);
        return null;
    }
}
