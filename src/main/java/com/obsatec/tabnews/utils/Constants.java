/*
 * Shared constants: a host name, two request paths on that host, a default port value and the name
 * of the text encoding.
 */
package com.obsatec.tabnews.utils;

public class Constants {
    public static final String NEWS_LIST_URL = "api.app.m.so.com";
	public static final String SUPPORT_URL = "api.app.m.so.com/api/searchApi";
	public static final String YOULIKE = "/api/searchApi/dNews";
    public static final int DEFAULT_NEWS_PORT = -1;
    public static final String ENCODING = "UTF-8";
}
