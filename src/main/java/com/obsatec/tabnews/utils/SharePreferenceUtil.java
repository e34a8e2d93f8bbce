/*
 * Reads and writes app settings in one shared-preferences file, which getPreferences opens through
 * the MainApplication instance in multi-process mode. Per-channel refresh times and channel lists
 * are stored under keys built by appending the channel or cache type to a fixed prefix. Channel
 * lists are kept as JSON strings and parsed back into ArrayList<Channel> with Gson. Every write
 * uses commit, which blocks until the value is stored. Screen width is looked up first in a static
 * field, then in preferences, and is measured from the display only when both are empty.
 */
package com.obsatec.tabnews.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.model.Channel;

import java.lang.reflect.Type;
import java.util.ArrayList;

/* 这个类是获取Sharepreferences的工具类
 * 
 */
public class SharePreferenceUtil{
	private static final String mSharedData   = "360newsplugintab";
	/**
	 * 0 means not yet known; getScreenWidth fills it on first use.
	 */
	private static int mScreenWidth = 0;
	
	/**
	 * The context only gates the call (null returns false); preferences themselves come from
	 * MainApplication, and the result is commit's success flag.
	 */
	public static boolean saveRefreshTime(Context context, long refreshTime, String channel){
		boolean result = false;
        if (context == null) {
            return false;
        }
		SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        // Example: channel "tech" is stored under the key "refresh_timetech", so each channel
        // keeps its own time.
        editor.putLong("refresh_time" + channel, refreshTime);
        result = editor.commit();
        return result;
	}
	
	public static long getRefreshTime(Context context, String channel) {
		long result = 0;
        if (context == null) {
            return result;
        }
        SharedPreferences sp = getPreferences();
        // Gives 0 when this channel was never saved, the same value as the null-context case.
        result = sp.getLong("refresh_time" + channel, 0);
        return result;
	}
	public static void saveUserid(Context context, String id){
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userid", id);
        editor.commit();
	}
	public static String getUserid(Context context){
		String id = "";
		if(context == null){
			return id;
		}
		SharedPreferences sp = getPreferences();
		// Returns null when no id was ever saved; "" is returned only for a null context.
		id = sp.getString("userid", null);
		return id;
	}
	/**
	 * Parses the JSON array stored by saveChannelsInfo; gives null when nothing is stored, and
	 * also null when parsing throws, since the exception is caught and printed.
	 */
	public static ArrayList<Channel> getChannelsInfo(String cache_type){
		ArrayList<Channel> channels = null;
		SharedPreferences sp = getPreferences();
		String channels_info = sp.getString("channels_"+cache_type, null);
		try {
			Gson gson = new Gson();
		    Type listType = new TypeToken<ArrayList<Channel>>(){}.getType(); 
		    channels = gson.fromJson(channels_info, listType);
		} catch (Exception e){
            e.printStackTrace();
		}
		return channels;
	}
	public static ArrayList<Channel> getSubsChannel(String cache_type){
		ArrayList<Channel> subscribe_channels = null;
		SharedPreferences sp = getPreferences();
		String channels_info = sp.getString("subscribe_channels_"+cache_type, null);
		try {
			Gson gson = new Gson();
			Type listTypes = new TypeToken<ArrayList<Channel>>(){}.getType(); 
			subscribe_channels = gson.fromJson(channels_info,listTypes);
		} catch (Exception e) {
            e.printStackTrace();
		}
		return subscribe_channels;
	}
	/**
	 * Unlike the two list getters, a parse failure here is not caught, so it reaches the caller.
	 */
	public static Channel getSubscribedChannel(String cache_type){
		Channel subscribedchannel = null;
		SharedPreferences sp = getPreferences();
		String channel = sp.getString("Subscribed_channels_"+cache_type, null);
		if(channel != null){
			Gson gson = new Gson();
			subscribedchannel = gson.fromJson(channel, Channel.class);
		}
		return subscribedchannel;
	}
	/**
	 * The "Subscribed_channels_" prefix differs in case from the "subscribe_channels_" prefix, so
	 * this single channel and the subscribed list are separate entries.
	 */
	public static void saveSubscribedChannel(String cache_type, Channel channle){
		SharedPreferences sp = getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		Gson gson = new Gson();
		String channel_json = gson.toJson(channle);
		editor.putString("Subscribed_channels_"+cache_type, channel_json);
		editor.commit();
	}
	/**
	 * The caller supplies ready-made JSON, which getChannelsInfo later reads back as an array of
	 * Channel.
	 */
	public static void saveChannelsInfo(String cache_type, String channels_info){
		SharedPreferences sp = getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("channels_"+cache_type, channels_info);
		editor.commit();
	}
	public static void saveSubsChannel(String cache_type,String subscribe_channels_info){
		SharedPreferences sp = getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("subscribe_channels_"+cache_type, subscribe_channels_info);
		editor.commit();
	}
	public static SharedPreferences getPreferences() {
		SharedPreferences sp = MainApplication.getInstance().getSharedPreferences(mSharedData,MainApplication.MODE_MULTI_PROCESS);
		return sp;
	}
	public static int getScreenWidth() {
		int result = 0;
		if(mScreenWidth > 0) {
			result = mScreenWidth;
		} else {
			SharedPreferences sp = getPreferences();
			mScreenWidth = sp.getInt("screen_width", 0);
			if(mScreenWidth > 0) {
				result = mScreenWidth;
			} else {
				MainApplication context = MainApplication.getInstance();
				WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(dm);
				result = dm.widthPixels;
				if(result > 0) {
					mScreenWidth = result;
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("screen_width", mScreenWidth);
					editor.commit();
				} else {
					// A non-positive measured width falls back to 720, which is cached only in
					// memory and not saved, so a new process measures again.
					result = 720;
					mScreenWidth = result;
				}
			}
		}
		return result;
	}
}
