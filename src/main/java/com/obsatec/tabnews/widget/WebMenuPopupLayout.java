/*
 * A sliding channel-picker panel with two grids: chosen channels from cacheChannels and available
 * ones from noCachechannels. Tapping an available channel moves it into the chosen list, and in
 * edit mode tapping a chosen channel moves it back; every move refreshes both adapters.
 * initMenuPopup must run before ShowPopup or dismissLayout, because it looks up displayView and
 * the grids. ShowPopup makes the layout visible and slides displayView down, while dismissLayout
 * slides it up and hides the layout when that animation ends. The lists exist only in memory; the
 * chosen list starts with one entry built in code.
 */
package com.obsatec.tabnews.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatec.tabnews.model.ChooseChannel;
import com.obsatec.tabnews.tabplugin.R;

import java.util.ArrayList;
import java.util.List;

public class WebMenuPopupLayout extends RelativeLayout{
	private String[] res_titleStrings;
	private GridView chooseChannel;
	private GridView choosedChannel;
	private List<ChooseChannel> cacheChannels;
	private List<ChooseChannel> noCachechannels;
    private Context mContext;
    private View displayView;
	/**
	 * True from the start to the end of either slide animation; read through getIsAnimtion.
	 */
	private boolean isAnim = false;
	int themeId = -1;
	private Button edit;
	/**
	 * Toggled by the edit button; shows the delete dots in the chosen grid and lets taps there
	 * remove channels.
	 */
	private boolean editMode = false;
	private ImageView channelBack;
	public WebMenuPopupLayout(Context context) {
		super(context);
		mContext = context;
	}
	public WebMenuPopupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		mContext = context;
	}
	public WebMenuPopupLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
	}
	/**
	 * Holds the two child views of a channel_item row; it is stored as the row's tag so a recycled
	 * row skips findViewById.
	 */
	class ViewHolder{
		 public Button channel_id;
		 public ImageView deleteDot;
	}
	/**
	 * Looks up views inside the layout passed in, not inside this. The lists are built before the
	 * grids get their adapters, so the first getCount already sees them.
	 */
	public void initMenuPopup(WebMenuPopupLayout chooseChannelLayout) {
		displayView  = chooseChannelLayout.findViewById(R.id.channel_filter);
		channelBack = (ImageView)chooseChannelLayout.findViewById(R.id.channelback);
		channelBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissLayout();
			}
		});
		cacheChannels = getCacheChannel();
		noCachechannels = getNoCacheChannel();
		chooseChannel = (GridView)chooseChannelLayout.findViewById(R.id.choose_channel);
		chooseChannel.setAdapter(chooseChannelAdapter);
		choosedChannel = (GridView)chooseChannelLayout.findViewById(R.id.chooseed_channel);
		choosedChannel.setAdapter(choosedChannelAdapter);
		edit = (Button)chooseChannelLayout.findViewById(R.id.edit_channel);
		edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches the button label between two texts and refreshes both grids so the
				// delete dots appear or disappear.
				if(editMode){
					edit.setText("编辑");
					editMode = false;
					notiyDataChange();
				}else{
					edit.setText("完成");
					editMode = true;
					notiyDataChange();
				}
			}
		});
	}
    private BaseAdapter choosedChannelAdapter = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 // A fresh holder is made on every call but is replaced by the tag when the row is
			 // recycled.
			 ViewHolder holder = new ViewHolder();
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_item, null);
				 holder.deleteDot = (ImageView)convertView.findViewById(R.id.delete_channel);
				 holder.channel_id = (Button)convertView.findViewById(R.id.channel_id);		
				 convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			if(editMode){
				holder.deleteDot.setVisibility(View.VISIBLE);
			}else{
				holder.deleteDot.setVisibility(View.INVISIBLE);
			}
			holder.channel_id.setText(cacheChannels.get(position).getName());
			// The listener captures the position at bind time, and notiyDataChange rebinds the
			// rows afterwards. Example: chosen [A,B,C] in edit mode, tap B at position 1: the
			// chosen list becomes [A,C] and B is appended to the available list.
			holder.channel_id.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(editMode){
					   ChooseChannel chooseChannel = cacheChannels.get(position);
					   cacheChannels.remove(position);
					   noCachechannels.add(chooseChannel);
					   notiyDataChange();
					}
				}
			});
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			// 0 for a null or empty list, otherwise its size.
			return cacheChannels !=null && cacheChannels.size() != 0 ? cacheChannels.size() : 0;
		}
	};
	private BaseAdapter chooseChannelAdapter = new BaseAdapter() {
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 ViewHolder holder = new ViewHolder();
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_item, null);
				 holder.deleteDot = (ImageView)convertView.findViewById(R.id.delete_channel);
				 holder.channel_id = (Button)convertView.findViewById(R.id.channel_id);
				 convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// In this grid the dot stays hidden, and a tap moves the channel whatever the edit
			// mode is.
			holder.deleteDot.setVisibility(View.INVISIBLE);
			holder.channel_id.setText(noCachechannels.get(position).getName());
			holder.channel_id.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
						ChooseChannel chooseChannel = noCachechannels.get(position);
						noCachechannels.remove(position);
						cacheChannels.add(chooseChannel);
						notiyDataChange();
				}
			});
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}	
		@Override
		public int getCount() {
			return noCachechannels !=null && noCachechannels.size() != 0 ? noCachechannels.size() : 0;
		}
	};
	/**
	 * Seeds the chosen list with a single channel built in code; the available list starts empty
	 * and fills only as chosen channels are removed in edit mode.
	 */
	private List<ChooseChannel> getCacheChannel(){
		ChooseChannel channel = new ChooseChannel();
		List<ChooseChannel> channels = new ArrayList<ChooseChannel>();
		channel.setC("5002014");
		channel.setName("北美");
		channels.add(channel);
		return channels;		
	}
	
	private List<ChooseChannel> getNoCacheChannel(){
		List<ChooseChannel> channels = new ArrayList<ChooseChannel>();
		return channels;
		
	}
	/**
	 * Both adapters are notified because every move changes both lists.
	 */
	private void notiyDataChange(){
		chooseChannelAdapter.notifyDataSetChanged();
		choosedChannelAdapter.notifyDataSetChanged();
	}
	/**
	 * Visibility is set first so the slide-down is drawn; displayView comes from initMenuPopup.
	 */
	public void ShowPopup(){
		setVisibility(View.VISIBLE);
		Animation animation = initSliderAnimation(true);
		displayView.startAnimation(animation);
	}
	
	 /**
	  * Both directions use a 1.6 decelerate factor; they differ in the listener, because only the
	  * slide-up one hides the layout when it ends.
	  */
	 private final Animation initSliderAnimation(boolean isSlidingDown){

	        Animation animation;
	        if(isSlidingDown){

	            animation = AnimationUtils.loadAnimation(mContext, R.anim.popup_menu_slide_down);

	            animation.setInterpolator(new DecelerateInterpolator(1.6F));
	            animation.setAnimationListener(mSlideDownAnimationListener);
	        }else{
	            animation = AnimationUtils.loadAnimation(mContext, R.anim.popup_menu_slide_up);

	            animation.setInterpolator(new DecelerateInterpolator(1.6F));
	            animation.setAnimationListener(mSlideUpAnimationListener);
	        }

	        return animation;
	    }

	    private Animation.AnimationListener mSlideDownAnimationListener = new Animation.AnimationListener() {

	        @Override
	        public void onAnimationStart(Animation animation) {
	            isAnim = true;
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {

	        }

	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	isAnim = false;
	        }
	    };

	    private Animation.AnimationListener mSlideUpAnimationListener = new Animation.AnimationListener() {

	        @Override
	        public void onAnimationStart(Animation animation) {
	            isAnim = true;
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {

	        }

	        @Override
	        public void onAnimationEnd(Animation animation) {
	            parentDismiss();
	            isAnim = false;
	        }
	    };
	    /**
	     * Also called by the back image. The layout is not hidden here; it becomes GONE in
	     * mSlideUpAnimationListener.onAnimationEnd.
	     */
	    public void dismissLayout(){
	    	Animation animation = initSliderAnimation(false);
	        displayView.startAnimation(animation);	   
	   }
	    private void parentDismiss(){
	    	WebMenuPopupLayout.this.setVisibility(View.GONE);
	    }
	    public boolean getIsAnimtion(){
	    	return isAnim;
	    }
	
}
