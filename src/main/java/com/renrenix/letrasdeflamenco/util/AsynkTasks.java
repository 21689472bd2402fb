/*
 * Wraps CallPhpServer requests in AsyncTask subclasses so the HTTP calls run off the UI thread.
 * Each task builds a new CallPhpServer from its activity inside doInBackground. InsertClick and
 * insertNewUser log the reply on the UI thread, and NotifySharedDream ignores its result.
 * DownloadVideos stores the video data through CallPhpServer and then reloads the "baile" list if
 * that category is showing, so its activity must be a DetailActivity.
 */
package com.renrenix.letrasdeflamenco.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.renrenix.letrasdeflamenco.DetailActivity;

public class AsynkTasks {
    public static final String adUnitBanner = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String tag = DetailActivity.tag;

    public static class InsertClick extends AsyncTask<String, Integer, String> {
        Activity activity;
        public InsertClick(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // A new CallPhpServer is built on the worker thread, so it reads the preferences as
            // they are at that moment.
            return new CallPhpServer(this.activity).insertClick();
        }

        @Override
        protected void onPostExecute(String result) {
            // insertClick passes on the result of readData, which is null when the request fails,
            // so only real replies are logged.
            if (result!=null) Log.d(tag, result);

        }
    }

    public static class insertNewUser extends AsyncTask<String, Integer, String> {
        Activity activity;
        public insertNewUser(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // CallPhpServer.insertNewUser always returns a fixed message, so this task logs the
            // same text whether or not the user was saved.
            return new CallPhpServer(this.activity).insertNewUser();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result!=null) Log.d(tag, result);

        }
    }

    public static class NotifySharedDream extends AsyncTask<String, Integer, String> {
        Activity activity;
        public NotifySharedDream(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            return new CallPhpServer(this.activity).notifyShared();
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    public static class DownloadVideos extends AsyncTask<String, Integer, String> {
        Activity activity;
        public DownloadVideos(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Both the request and the writes to preferences happen on the worker thread.
            return new CallPhpServer(this.activity).downloadVideos();
        }

        /**
         * Runs whatever downloadVideos returned, even null, so the list is reloaded from the data
         * already stored.
         */
        @Override
        protected void onPostExecute(String result) {
            // Shows the new videos if the videos list is open.
            if (((DetailActivity) activity).cate.equals("baile")) DetailActivity.setList("baile", activity);
        }
    }
}
