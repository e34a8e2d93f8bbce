package com.obsatec.tabnews.task;

import android.os.AsyncTask;

import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.db.NewsDbHelper;

/**
 * Deletes the old rows off the main thread, on the same serial executor as SaveNewsTask.
 */
public class DeleteOldNewsTask {
    public static void commit() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new NewsDbHelper(MainApplication.getInstance()).deleteOldNews();
            }
        });
    }
}
