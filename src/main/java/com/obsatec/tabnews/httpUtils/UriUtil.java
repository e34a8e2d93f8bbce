/*
 * Builds the news server's request urls: a fixed path and an already encoded query are joined into
 * an http url on the host and port from Constants. The tab urls pass their key through encode
 * first, and other callers hand getUrl their own path and query, which they must encode
 * themselves.
 */
package com.obsatec.tabnews.httpUtils;

import com.obsatec.tabnews.utils.Constants;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Urls of the news server: Constants.NEWS_LIST_URL at Constants.DEFAULT_NEWS_PORT (-1: http's own).
 */
public class UriUtil {
    private static final String TABS = "/api/searchApi/dTabs";
    private static final String SUBSCRIBE_TABS = "/api/searchApi/dSubscribe";

    /**
     * Gets a request's result, or null when the request failed.
     */
    public interface OnNetRequestListener<T> {
        void onNetRequest(T result);
    }

    public static String getDefaultTabsUrl(String key) {
        return getUrl(TABS, "key=" + encode(key));
    }

    public static String getSubscribeTabsUrl(String key) {
        return getUrl(SUBSCRIBE_TABS, "key=" + encode(key));
    }

    public static String getUrl(String path, String query) {
        try {
            // The query is appended as given, so every value in it must already be encoded; for
            // example key "a b" becomes "key=a+b", because URLEncoder turns a space into "+".
            return new URL("http", Constants.NEWS_LIST_URL, Constants.DEFAULT_NEWS_PORT, path + "?" + query).toString();
        } catch (MalformedURLException e) {
            // A bad host or port from Constants is rethrown unchecked, so callers get an
            // IllegalArgumentException and need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A query value in Constants.ENCODING; null gives "".
     */
    public static String encode(String value) {
        try {
            // A null value becomes "", so the parameter is still sent, only empty, as in "key=".
            return value == null ? "" : URLEncoder.encode(value, Constants.ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
