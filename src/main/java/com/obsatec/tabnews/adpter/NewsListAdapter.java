/*
 * Binds a list of News items to a list widget with two items per row: getCount halves the list
 * size, rounding up, and getView fills row n with items 2n and 2n+1 through a cached ViewHolder1.
 * For each item, the first image URL is rewritten to request a thumbnail sized from the screen
 * width and is loaded through the application's HTTP manager. A NewsImageListener per ImageView
 * tracks the pending request, so a recycled row cancels it before loading again. Tapping an item
 * reports a click to the host, marks the item read in memory and, on a background thread, in the
 * database, then opens its URL and redraws. Callers swap or extend the backing list with setNews,
 * addLatestNews and addOldestNews, using deleteRepeatNews to filter incoming items by nid first.
 */
package com.obsatec.tabnews.adpter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.StringRequest;
import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.db.NewsDao;
import com.obsatec.tabnews.model.News;
import com.obsatec.tabnews.tabplugin.PluginImpl;
import com.obsatec.tabnews.tabplugin.R;
import com.obsatec.tabnews.utils.BaseUtil;
import com.obsatec.tabnews.utils.Constants;
import com.obsatec.tabnews.utils.DeviceUtil;
import com.obsatec.tabnews.utils.SharePreferenceUtil;
import com.qihoo.haosou.plugin.bridge.IUrlCount;
import com.qihoo.haosou.plugin.bridge.PluginInterfaceTag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsListAdapter extends BaseAdapter {

	/**
	 * Used only to read the display density in setBasicData; layout inflation and resources go
	 * through the host context instead.
	 */
	private Activity activity;

	/**
	 * Backing list shared with callers, who receive it from getNews. It may be null. Click
	 * listeners keep an index into it and look the item up only when tapped, so replacing or
	 * prepending to the list changes which item a stored index points at until the rows are bound
	 * again.
	 */
	private List<News> news_list;

	/**
	 * Holds an absolute index into news_list rather than the News object, and resolves it at click
	 * time.
	 */
	class MyOnClickListener implements OnClickListener {
		private int position;

		public MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			News news = news_list.get(position);
			if(news == null) {
				return;
			}
			// Reports the tap to the host's counter, which the constructor fetched.
			iUrlCount.functionCount("click_mainpage_news");
			// The read flag is set in memory before the database write starts, so a second tap on
			// the same item finds readType 1 and starts no second write. The redraw at the end
			// then binds the item as read.
			if (news.getReadType() < 1) {
				news.setReadType(1);
				new Thread() {
					@Override
					public void run() {
						// Items without a channel ID are marked read in memory only and are never
						// written to the database.
						if(news.getChannelID() != null) {
							// The update is keyed on both the nid and channelID columns of the
							// stored row.
							String[] columeNames = { "nid", "channelID" };
							String[] columeValues = { news.getNid(), news.getChannelID() };
							NewsDao<News> nDao = new NewsDao<News>(MainApplication.getInstance());
							nDao.update(news, columeNames, columeValues);
						}

					}
				}.start();

			}

			// Prefer the web url, fall back to the plain url
			String url = news.getWurl();
			// The literal text "null" counts as missing, just like an empty or null value. Only
			// then is the plain URL tried.
			if (TextUtils.isEmpty(url) || url.equals("null")) {
				url = news.getU();
			}

			if (!TextUtils.isEmpty(url) && !url.equals("null")) {
				MainApplication.loadUrl(url);
			}
			// Rebinding makes the visible rows call setSelected with the new read state.
			notifyDataSetChanged();
		}
	}

	/**
	 * Placeholder bitmap, decoded once per adapter. It is shown with CENTER_INSIDE until a
	 * download replaces it and switches the view to CENTER_CROP.
	 */
	private Bitmap loadingImage ;

	public NewsListAdapter(Activity activity, List<News> news_list,
			PluginImpl manager) {
		this.activity = activity;
		this.news_list = news_list;
		loadingImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.image_zhanwei);
		// The click-count bridge is looked up from the plugin's host context; every click listener
		// calls it.
		iUrlCount = (IUrlCount) manager.getHostContext().getObject(
				PluginInterfaceTag.URL_COUNT_TAG);
	}

	private Context getContext() {
		return MainApplication.getHostContext();
	}

	@Override
	public int getCount() {
		// Example: 5 items give 5/2 = 2 plus 5%2 = 1, so 3 rows. The last row holds only item 4.
		if(news_list == null || news_list.size() == 0) {
			return 0;
		}
		// Each row shows two news items
		int size = news_list.size() / 2;
		size += news_list.size() % 2;
		return size;
	}

	@Override
	public Object getItem(int position) {
		return news_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		int type = 0;
		// Indexes news_list with the row position and uses the item's model as the type when it
		// lies in 0..7, otherwise 0. Returned types must stay below getViewTypeCount, because
		// ListView keeps one recycle bin per type.
		if (news_list != null && news_list.size() > position) {
			News news = news_list.get(position);
			if (news != null && news.getModel() >= 0 && news.getModel() <= 7) {
				type = news.getModel();
			}
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 8;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is computed before the empty check; getItemViewType guards null and short lists
		// itself.
		int type = getItemViewType(position);

		if(news_list == null || news_list.size() == 0) {
			return null;
		} 

		// Every type, the default included, is built by getShengqianyouView. The type only decides
		// which recycled views ListView passes back in convertView.
		switch (type) {
		case 6:
			convertView = getShengqianyouView(position, convertView, parent);
			break;
		case 7:
			convertView = getShengqianyouView(position, convertView, parent);
			break;
		default:
			convertView = getShengqianyouView(position, convertView, parent);
			break;

		}
		return convertView;
	}
	
	/**
	 * Widget references for both halves of a two-item row. The holder is stored as the row's tag,
	 * so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder1 {
		ImageView image1;
		ImageView image2;
		TextView newsTitle1;
		TextView newsTitle2;
		TextView disc1;
		TextView price1;
		TextView item_s1;
		TextView disc2;
		TextView price2;
		TextView item_s2;
		LinearLayout firstLinearLayout;
		LinearLayout secondLinearLayout;
		RelativeLayout price_disc1;
		RelativeLayout price_disc2;
	}

	/**
	 * Width to height ratio of large images. For example, a width of 1080 gives a height of 600.
	 */
	private static final float bigImageRatio = 1.8f;

	/**
	 * Width to height ratio of thumbnails. For example, a width of 270 gives a height of 200.
	 */
	private static final float smallImageRatio = 1.35f;

	/**
	 * Builds a two-item row exactly as getShengqianyouView does.
	 */
	private View getChannelsView(int position, View convertView, ViewGroup container) {
		ViewHolder1 holder;

		// A recycled view without a tag cannot supply a holder, so it is discarded and a new row
		// is inflated.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder1();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item1, null);
			holder.firstLinearLayout = (LinearLayout) convertView.findViewById(R.id.firstitem);
			holder.secondLinearLayout = (LinearLayout) convertView.findViewById(R.id.seconditem);
			holder.image1 = (ImageView) convertView.findViewById(R.id.item_img1);
			holder.newsTitle1 = (TextView) convertView.findViewById(R.id.item_title1);
			holder.price_disc1 = (RelativeLayout) convertView.findViewById(R.id.price_disc1);
			holder.item_s1 = (TextView) convertView.findViewById(R.id.item_s1);
			holder.price1 = (TextView) convertView.findViewById(R.id.price1);
			holder.disc1 = (TextView) convertView.findViewById(R.id.disc1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.item_img2);
			holder.newsTitle2 = (TextView) convertView.findViewById(R.id.item_title2);
			holder.price_disc2 = (RelativeLayout) convertView.findViewById(R.id.price_disc2);
			holder.item_s2 = (TextView) convertView.findViewById(R.id.item_s2);
			holder.price2 = (TextView) convertView.findViewById(R.id.price2);
			holder.disc2 = (TextView) convertView.findViewById(R.id.disc2);
			// Each ImageView gets its NewsImageListener as its tag at inflation. setFirstItem and
			// setSecondItem cast that tag and depend on it being present.
			NewsImageListener imageListener = new NewsImageListener(holder.image1);
			holder.image1.setTag(imageListener);
			NewsImageListener imageListener1 = new NewsImageListener(holder.image2);
			holder.image2.setTag(imageListener1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder1) convertView.getTag();
		}
		
		// Row n shows items 2n and 2n+1; for example, row 2 shows items 4 and 5.
		int first = position * 2;
		int second = position * 2 + 1;
		if (first < news_list.size()) {
			setFirstItem(holder, first);
		}

		if (second < news_list.size()) {
			setSecondItem(holder, second); 
		} else {
			// INVISIBLE, unlike GONE, keeps the second half's layout space on the last, odd row.
			// setSecondItem makes it visible again when the row is reused.
			holder.secondLinearLayout.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * The builder getView uses for every row. It inflates or reuses the holder, then binds the
	 * row's two items.
	 */
	private View getShengqianyouView(int position, View convertView, ViewGroup container) {
		ViewHolder1 holder;

		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder1();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item1, null);
			holder.firstLinearLayout = (LinearLayout) convertView.findViewById(R.id.firstitem);
			holder.secondLinearLayout = (LinearLayout) convertView.findViewById(R.id.seconditem);
			holder.image1 = (ImageView) convertView.findViewById(R.id.item_img1);
			holder.newsTitle1 = (TextView) convertView.findViewById(R.id.item_title1);
			holder.price_disc1 = (RelativeLayout) convertView.findViewById(R.id.price_disc1);
			holder.item_s1 = (TextView) convertView.findViewById(R.id.item_s1);
			holder.price1 = (TextView) convertView.findViewById(R.id.price1);
			holder.disc1 = (TextView) convertView.findViewById(R.id.disc1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.item_img2);
			holder.newsTitle2 = (TextView) convertView.findViewById(R.id.item_title2);
			holder.price_disc2 = (RelativeLayout) convertView.findViewById(R.id.price_disc2);
			holder.item_s2 = (TextView) convertView.findViewById(R.id.item_s2);
			holder.price2 = (TextView) convertView.findViewById(R.id.price2);
			holder.disc2 = (TextView) convertView.findViewById(R.id.disc2);
			NewsImageListener imageListener = new NewsImageListener(holder.image1);
			holder.image1.setTag(imageListener);
			NewsImageListener imageListener1 = new NewsImageListener(holder.image2);
			holder.image2.setTag(imageListener1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder1) convertView.getTag();
		}
		
		int first = position * 2;
		int second = position * 2 + 1;
		// For any row below getCount, the first index is always inside the list; only the second
		// may fall past the end.
		if (first < news_list.size()) {
			setFirstItem(holder, first);
		}

		if (second < news_list.size()) {
			setSecondItem(holder, second); 
		} else {
			holder.secondLinearLayout.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Binds the right half of a row. It first makes the half visible again, since an earlier
	 * binding of this recycled row may have hidden it.
	 */
	private void setSecondItem(ViewHolder1 holder, int second) {
		holder.secondLinearLayout.setVisibility(View.VISIBLE);
		News news2 = news_list.get(second);
		// All spaces are removed from the title before it is shown.
		holder.newsTitle2.setText(news2.getT().replace(" ", ""));
		int read2 = news2.getReadType();
		// The selected state of the title and price fields carries the read flag, with any nonzero
		// readType counting as read.
		holder.newsTitle2.setSelected(read2 != 0);
		holder.item_s2.setSelected(read2 != 0);
		holder.price2.setSelected(read2 != 0);
		holder.disc2.setSelected(read2 != 0);
		// The placeholder is reset first, so a recycled view never shows the previous item's
		// picture while the new one loads.
		holder.image2.setScaleType(ScaleType.CENTER_INSIDE);
		holder.image2.setImageBitmap(loadingImage);
		NewsImageListener imageListener2 = (NewsImageListener) holder.image2.getTag();
		// Cancels any download still pending from this view's previous binding, so that the
		// download cannot finish into this view.
		if (imageListener2.getImageContainer() != null) {
			imageListener2.getImageContainer().cancelRequest();
			imageListener2.setImageContainer(null);
		}
		String imageUrls = news2.getI();
		if (!TextUtils.isEmpty(imageUrls)) {
			// The image field holds URLs separated by '|', and only the first is used. The bar is
			// escaped because split takes a regular expression, in which a bare '|' means
			// alternation.
			String[] urls = imageUrls.split("\\|");
			if (urls != null && urls.length > 0) {
				String url = urls[0];
				url = getMatchUrl(url);  
				// The URL must be recorded before get(), because the loader can call onResponse at
				// once, during get(), with a cached bitmap, and onResponse accepts only a bitmap
				// whose URL matches.
				imageListener2.setUrl(url);
				ImageContainer imageContainer = MainApplication.getHttpManager().get(url,
						imageListener2);
				// The container is kept so the next binding of this view can cancel the request.
				imageListener2.setImageContainer(imageContainer);
			}
		}
		
		// An empty price, or the text "null", hides the whole price and discount block.
		if (TextUtils.isEmpty(news2.getPrice()) || "null".equals(news2.getPrice())) {
			holder.price_disc2.setVisibility(View.GONE);
		} else {
			holder.price_disc2.setVisibility(View.VISIBLE);
			holder.item_s2.setText(news2.getS());
			holder.price2.setText(news2.getPrice());
			holder.disc2.setText(news2.getDisc());
		}

		// A new listener is attached at every bind, with the item's absolute index in news_list.
		holder.secondLinearLayout.setOnClickListener(new MyOnClickListener(second));
	}

	/**
	 * Binds the left half of a row. Unlike the right half, it is never hidden, so its visibility
	 * is not reset.
	 */
	private void setFirstItem(ViewHolder1 holder, int first) {
		News news1 = news_list.get(first);
		holder.newsTitle1.setText(news1.getT().replace(" ", ""));
		int read1 = news1.getReadType();
		holder.newsTitle1.setSelected(read1 != 0);
		holder.item_s1.setSelected(read1 != 0);
		holder.price1.setSelected(read1 != 0);
		holder.disc1.setSelected(read1 != 0);

		holder.image1.setScaleType(ScaleType.CENTER_INSIDE);
		holder.image1.setImageBitmap(loadingImage);
		NewsImageListener imageListener1 = (NewsImageListener) holder.image1.getTag();
		if (imageListener1.getImageContainer() != null) {
			imageListener1.getImageContainer().cancelRequest();
			imageListener1.setImageContainer(null);
		}
		String imageUrls = news1.getI();
		if (!TextUtils.isEmpty(imageUrls)) {
			String[] urls = imageUrls.split("\\|");
			if (urls != null && urls.length > 0) {
				String url = urls[0];
				url = getMatchUrl(url);
				imageListener1.setUrl(url);
				ImageContainer imageContainer = MainApplication.getHttpManager().get(url,
						imageListener1);
				imageListener1.setImageContainer(imageContainer);
			}
		}
		
		if (TextUtils.isEmpty(news1.getPrice()) || "null".equals(news1.getPrice())) {
			holder.price_disc1.setVisibility(View.GONE);
		} else {
			holder.price_disc1.setVisibility(View.VISIBLE);
			holder.item_s1.setText(news1.getS());
			holder.price1.setText(news1.getPrice());
			holder.disc1.setText(news1.getDisc());
		}

		holder.firstLinearLayout.setOnClickListener(new MyOnClickListener(first));
	}
	
	/**
	 * Builds a large-image URL. Example: a screen width of 1440 is clamped to 1080, giving a
	 * height of 600. For "...?size=800x600" the ratio 1.33 is below 1.8, so the width becomes
	 * min(800,1080) = 800 and the height 444. The URL is cut to end at "=", and ".com/" becomes
	 * ".com/dmfd/800_444_70/".
	 */
	private String getMatchUrlBig(String imageUrl) {
		int width = SharePreferenceUtil.getScreenWidth();

		if (width > 1080) {
			width = 1080;
		}

		if (width < 480) {
			width = 480;
		}

		int height = (int) (width / bigImageRatio);

		if (imageUrl != null) {

			int index = 0; 
			int length = imageUrl.length();
			String puttedNum = null;

			// Fit the requested size to the original "?size=WxH" of the image
			if (imageUrl.contains("?size=")) {

				try {
					// The text after the last '=' is taken as the WxH size.
					index = imageUrl.lastIndexOf("=") + 1;
					if (index < length) {
						puttedNum = imageUrl.substring(index);
						// The size value is removed from the URL, while "?size=" itself stays.
						imageUrl = imageUrl.substring(0, index);
						if (puttedNum.contains("x")) {
							String[] puttedWH = puttedNum.split("x");
							if (puttedWH != null && puttedWH.length >= 2) {
								float imageWidth = Float.valueOf(puttedWH[0]);
								float imageHeight = Float.valueOf(puttedWH[1]);
								if (imageWidth / imageHeight < bigImageRatio) {
									width =  (int) Math.min(imageWidth, width);
									height = (int) (width / bigImageRatio);
								}  else {
									// Images wider than the ratio are bounded by height. Example:
									// 2000x500 against a height of 600 gives a height of 500 and a
									// width of 900.
									height = (int) Math.min(imageHeight, height);
									width = (int) (height * bigImageRatio);
								}
							}
						} 
					}

				} catch (Exception e) {
					// Unparsable numbers throw here. The URL is already truncated by then, and the
					// screen-derived width and height are kept.
					e.printStackTrace();
				}
			}
		}

		// This skips the rewrite only when a parsed size has produced a width of zero.
		if (width > 0 && imageUrl != null) {
			String replace = ".com/dmfd/" + width + "_" + height + "_70/";
			// replaceFirst treats ".com/" as a regular expression and changes only the first
			// match.
			imageUrl = imageUrl.replaceFirst(".com/", replace);
		}
		
		return imageUrl;
	}
	
	/**
	 * Computed once, when the class loads, from the stored screen width. A later change to that
	 * stored width does not affect thumbnails until the process restarts.
	 */
	private static final String mImageUrlReplace = getImageUrlReplace();
	
	/**
	 * Example: a width of 720 stays inside 480..1080. A quarter of it is 180, and 180/1.35 gives
	 * 133, so the result is ".com/dmfd/180_133_70/". A width of 320 is raised to 480 and yields
	 * 120_88.
	 */
	private static final String getImageUrlReplace () {
		int width = SharePreferenceUtil.getScreenWidth();

		if (width > 1080) {
			width = 1080;
		}

		if (width < 480) {
			width = 480;
		}

		width = width / 4; 
		int height = (int) (width / smallImageRatio); 

		return ".com/dmfd/" + width + "_" + height + "_70/";
	}
	
	// Inserts the thumbnail size path after the host of the image url
	private String getMatchUrl(String imageUrl){
		// A null URL, or one without a match, is returned unchanged.
		if (imageUrl != null) {
			imageUrl = imageUrl.replaceFirst(".com/", mImageUrlReplace);
		}
		return imageUrl;
	}

	/**
	 * Holder for the single-item, three-image layout used by getThreeImageItem and setBasicData.
	 */
	static class ViewHolder {
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		TextView title;
		TextView news_source;
		TextView time;
	}

	/**
	 * Builds a single-item row, using the position directly as the index into news_list, with
	 * three thumbnails under a title.
	 */
	private View getThreeImageItem(int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.news_list_item3, null);
			holder.title = (TextView) convertView.findViewById(R.id.news_title);
			holder.image1 = (ImageView) convertView.findViewById(R.id.news_img1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.news_img2);
			holder.image3 = (ImageView) convertView.findViewById(R.id.news_img3);
			holder.news_source = (TextView) convertView
					.findViewById(R.id.news_source);
			holder.time = (TextView) convertView.findViewById(R.id.news_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		News news = news_list.get(position);
		String imageUrls = news.getI();
		holder.image1.setScaleType(ScaleType.CENTER_INSIDE);
		holder.image1.setImageBitmap(loadingImage);
		holder.image2.setScaleType(ScaleType.CENTER_INSIDE);
		holder.image2.setImageBitmap(loadingImage);
		holder.image3.setScaleType(ScaleType.CENTER_INSIDE);
		holder.image3.setImageBitmap(loadingImage);

		NewsImageListener imageListener1 = (NewsImageListener) holder.image1
				.getTag();
		// Here listeners are created lazily on first bind, because this layout's inflation does
		// not attach them.
		if (imageListener1 == null) {
			imageListener1 = new NewsImageListener(holder.image1);
			holder.image1.setTag(imageListener1);
		}
		if (imageListener1.getImageContainer() != null) {
			imageListener1.getImageContainer().cancelRequest();
			imageListener1.setImageContainer(null);
		}

		NewsImageListener imageListener2 = (NewsImageListener) holder.image2
				.getTag();
		if (imageListener2 == null) {
			imageListener2 = new NewsImageListener(holder.image2);
			holder.image2.setTag(imageListener2);
		}
		if (imageListener2.getImageContainer() != null) {
			imageListener2.getImageContainer().cancelRequest();
			imageListener2.setImageContainer(null);
		}

		NewsImageListener imageListener3 = (NewsImageListener) holder.image3
				.getTag();
		if (imageListener3 == null) {
			imageListener3 = new NewsImageListener(holder.image3);
			holder.image3.setTag(imageListener3);
		}
		if (imageListener3.getImageContainer() != null) {
			imageListener3.getImageContainer().cancelRequest();
			imageListener3.setImageContainer(null);
		}

		if (!TextUtils.isEmpty(imageUrls)) {
			String[] urls = imageUrls.split("\\|");
			// An item with fewer than three URLs leaves all three images on the placeholder.
			if (urls != null && urls.length >= 3) {
				String url0 =getMatchUrl( urls[0]);
				String url1 = getMatchUrl(urls[1]);
				String url2 = getMatchUrl(urls[2]);
				imageListener1.setUrl(url0);
				ImageContainer imageContainer1 = MainApplication.getHttpManager()
						.get(url0, imageListener1);
				imageListener1.setImageContainer(imageContainer1);

				imageListener2.setUrl(url1);
				ImageContainer imageContainer2 = MainApplication.getHttpManager()
						.get(url1, imageListener2);
				imageListener2.setImageContainer(imageContainer2);

				imageListener3.setUrl(url2);
				ImageContainer imageContainer3 = MainApplication.getHttpManager()
						.get(url2, imageListener3);
				imageListener3.setImageContainer(imageContainer3);

			}
		}

		setBasicData(position, convertView, parent, holder);
		return convertView;
	}


	/**
	 * Fills the title, source and time fields, marks read items as selected, and makes the whole
	 * row clickable.
	 */
	private void setBasicData(final int position, View convertView,
			ViewGroup parent, ViewHolder holder) {
		News news = news_list.get(position);
		String title = news.getT();
		holder.title.setText(title);
		String source = news.getF();
		holder.news_source.setText(source);
		// The show time passes through two BaseUtil formatters in turn before display.
		String time = BaseUtil.formatToFormatTime(news.getShowTime());
		holder.time.setText(BaseUtil.formatTime(time));

		int read = news.getReadType();
		holder.title.setSelected(read != 0);

		float density = BaseUtil.getDensity(activity);
		// The padding is 12 dp converted to pixels; a density of 2.0 gives 24 px on each side.
		int padding = (int) (12 * density);
		holder.news_source.setPadding(padding, padding, padding, padding);
		convertView.setOnClickListener(new MyOnClickListener(position));
	}

	/**
	 * Puts newer items in front. The incoming list absorbs the current items and becomes the
	 * backing list, so the caller's list is changed and kept. Example: current [a,b] with incoming
	 * [c] gives [c,a,b]. Like the other setters, it does not call notifyDataSetChanged.
	 */
	public void addLatestNews(List<News> news_list) {
		if (news_list == null || news_list.size() == 0) {
			return;
		}

		if (this.news_list == null || this.news_list.size() == 0) {
			this.news_list = news_list;
		} else {
			news_list.addAll(this.news_list);
			this.news_list = news_list;
		}
	}

	/**
	 * Appends older items to the end of the current list in place, or adopts the incoming list
	 * when there is none.
	 */
	public void addOldestNews(List<News> news_list) {
		if (this.news_list == null) {
			this.news_list = news_list;
		} else {
			this.news_list.addAll(news_list);
		}
	}

	/**
	 * Returns null for empty input, and the input itself (nulls included) when the adapter has no
	 * items. Otherwise it returns a new list without nulls and without items whose nid is already
	 * in the adapter. Duplicates inside the input are kept, and each lookup scans the whole
	 * current list.
	 */
	public List<News> deleteRepeatNews(List<News> news_list) {


		if (news_list == null || news_list.size() == 0) {
			return null;
		}
		if(this.news_list == null || this.news_list.size() == 0) {
			return news_list;
		}
		List<News> fresh_list = new ArrayList<News>();
		for (News news : news_list) {
			if(news == null) {
				continue;
			}
			boolean isRepeat = false;
			for (News news1 : this.news_list) {
				if(news.getNid().equals(news1.getNid())) {
					isRepeat = true;
					break;
				}
			}

			if(!isRepeat) {
				fresh_list.add(news);
			}
		}
		return fresh_list;
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<News> getNews() {
		return news_list;
	}

	/**
	 * Returns null when the list is null or empty.
	 */
	public News getLastItem() {
		News news = null;
		if (news_list != null && news_list.size() > 0) {
			news = news_list.get(news_list.size() - 1);
		}

		return news;
	}

	/**
	 * Returns null when the list is null or empty.
	 */
	public News getFirstItem() {
		News news = null;
		if (news_list != null && news_list.size() > 0) {
			news = news_list.get(0);
		}
		return news;
	}

	public void setNews(List<News> news_list) {
		this.news_list = news_list;
	}
	
	/**
	 * Read only by MyChannelOnClickListener, which sends it in its broadcast.
	 */
	private String channelName;
	
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
	/**
	 * Marks the item read exactly as MyOnClickListener does. Instead of opening a URL, it
	 * broadcasts the item's channel ID and the adapter's channel name.
	 */
	class MyChannelOnClickListener implements OnClickListener {
		private int position;

		public MyChannelOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			News news = news_list.get(position);
			if(news == null) {
				return;
			}
			iUrlCount.functionCount("click_mainpage_news");

			if (news.getReadType() < 1) {
				news.setReadType(1);
				new Thread() {
					@Override
					public void run() {
						if(news.getChannelID() != null) {
							String[] columeNames = { "nid", "channelID" };
							String[] columeValues = { news.getNid(), news.getChannelID() };
							NewsDao<News> nDao = new NewsDao<News>(MainApplication.getInstance());
							nDao.update(news, columeNames, columeValues);
						}

					}
				}.start();

			}

			String channelid = "5002005";
			String responseid = news.getChannelID();
			// LocalBroadcastManager delivers only to receivers registered in this process for this
			// action.
			Intent intent = new Intent("com.obsatec.tabnews.tabplugin");
			intent.putExtra("channelid", channelid);
			intent.putExtra("responseid", responseid);
			intent.putExtra("channelName", channelName);
			LocalBroadcastManager.getInstance(MainApplication.getHostContext())
			.sendBroadcast(intent);
			notifyDataSetChanged();
		}
	}
	
	static class ViewHolder4 {
		ImageView image0, portrait_img;
		TextView portrait_name, title;
		TextView mTVComment, mTVLikeNum, mTVUnLikeNum;
		LinearLayout mShareLayout, mLayoutComment, mLayoutLike, mLayoutUnLike;
		ImageView mImageUnLike, mImageLike;
	}

	/**
	 * Posts a form with the device ID, the news ID and isLike as decimal text. The response and
	 * any error are ignored, so the caller gets no result.
	 */
	public void requestSupportData(final String nid, final int isLike) {

		String url = String.format("http://%s/dUBeauty", Constants.SUPPORT_URL);
		StringRequest mStringRequest = new StringRequest(Request.Method.POST, 
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {

					}
				}
				) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", DeviceUtil.getDeciceId(getContext()));
				params.put("nid", nid);
				params.put("islike", isLike + "");
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				return headers;
			}
		};
		// Queued and run asynchronously; this method returns at once.
		MainApplication.getHttpManager().addToRequestQueue(mStringRequest);

	}
	/**
	 * Delivers a downloaded bitmap to one ImageView. The view is held weakly so a pending request
	 * does not keep a discarded view alive.
	 */
	private static class NewsImageListener implements ImageListener {
		private WeakReference<ImageView> mImageView;
		private ImageContainer mImageContainer;
		private String mUrl;

		public NewsImageListener(ImageView imageView) {
			mImageView = new WeakReference<ImageView>(imageView);
		}

		public ImageContainer getImageContainer() {
			return mImageContainer;
		}

		public void setImageContainer(ImageContainer mImageContainer) {
			this.mImageContainer = mImageContainer;
		}

		public void setUrl(String url) {
			this.mUrl = url;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(ImageContainer response, boolean isImmediate) {
			// A view that has already been collected simply drops the response.
			ImageView imageView = mImageView.get();
			// Ignore responses that belong to an earlier request of a recycled view
			if (imageView != null && response != null && response.getBitmap() != null && 
					response.getRequestUrl().equals(mUrl) ) {
				// Only a bitmap for the URL set at the latest bind is shown. Real images are
				// cropped to fill, while the placeholder was centered.
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setImageBitmap(response.getBitmap());
				// Clearing the container means the next bind does not cancel a request that has
				// already finished.
				setImageContainer(null);
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this null never overwrites the value
	 * the constructor assigns.
	 */
	private IUrlCount iUrlCount = null;

}
