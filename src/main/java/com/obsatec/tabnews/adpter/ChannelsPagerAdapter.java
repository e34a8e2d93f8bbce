/*
 * Turns a list of Channel entries into pager pages, one RecommendFragment per position, each given
 * the shared PluginImpl and its channel's id and name. The pager calls getCount, getItem and
 * getPageTitle by position against the same list. setChannels swaps in a new list and, because
 * every page reports POSITION_NONE, makes the pager rebuild all pages.
 */
package com.obsatec.tabnews.adpter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.obsatec.tabnews.fragment.RecommendFragment;
import com.obsatec.tabnews.model.Channel;
import com.obsatec.tabnews.tabplugin.PluginImpl;

import java.util.ArrayList;

public class ChannelsPagerAdapter extends FragmentStatePagerAdapter {
	PluginImpl mPluginImpl = null;
	private ArrayList<Channel> channels;

	public ChannelsPagerAdapter(FragmentManager fm, PluginImpl pluginImpl,
			ArrayList<Channel> channels) {
		super(fm);
		this.mPluginImpl = pluginImpl;
		this.channels = channels;
	}

	@Override
	public Fragment getItem(int position) {
		String channelId = getChannelId(position);
		String channelName = channels.get(position).getName();
		// A fresh fragment on every call. Its inputs are channelId and channelName in the
		// arguments; channelId is null when the channel entry is null.
		RecommendFragment channelFragment = new RecommendFragment(mPluginImpl);
		Bundle bundle = new Bundle();
		bundle.putString("channelId", channelId);
		bundle.putString("channelName", channelName);
		channelFragment.setArguments(bundle);
		return channelFragment;
	}

	@Override
	public int getCount() {
		// A null list means no pages rather than an error.
		return null == channels ? 0 : channels.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Tells the pager that no existing fragment survives a data change, so after setChannels
		// each page is recreated with the new channel data.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return channels.get(position).getName();

	}

	private String getChannelId(int position) {
		String channelId = null;
		Channel mChannel = channels.get(position);
		if (null != mChannel) {
			channelId = mChannel.getC();
		}
		return channelId;
	}

	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
		notifyDataSetChanged();
	}

}
