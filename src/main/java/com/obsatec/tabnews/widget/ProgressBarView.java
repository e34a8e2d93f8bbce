/*
 * An ImageView that shows loadingbar1 and, from every constructor, starts the anim_loadingbar
 * animation with a linear interpolator, so it spins as soon as it is created. When
 * BaseUtil.hasHoneycomb is false, the same animation starts 200 ms later through a posted
 * Runnable.
 */
package com.obsatec.tabnews.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.obsatec.tabnews.tabplugin.R;
import com.obsatec.tabnews.utils.BaseUtil;

public class ProgressBarView extends ImageView{
	public ProgressBarView(Context context, AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		start_animation(context); 
	}
	public ProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		start_animation(context);
	}
	public ProgressBarView(Context context){
		super(context);
		start_animation(context);
	}
	private void start_animation(final Context context) {
		this.setImageResource(R.drawable.loadingbar1);
		if (BaseUtil.hasHoneycomb()) {
			Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.anim_loadingbar);
			LinearInterpolator lin = new LinearInterpolator();
			// A linear interpolator keeps the speed constant rather than easing at the ends of
			// each cycle.
			operatingAnim.setInterpolator(lin);
			ProgressBarView.this.startAnimation(operatingAnim);
		} else{
			// new Handler() binds to the calling thread's Looper, so this constructor path needs a
			// thread that has one.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.anim_loadingbar);
					LinearInterpolator lin = new LinearInterpolator();
					operatingAnim.setInterpolator(lin);
					ProgressBarView.this.startAnimation(operatingAnim);
				}
			}, 200);
		}

	}
}
