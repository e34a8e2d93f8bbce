/*
 * Single activity that logs its creation under the shared plugin tag and shows the main_activity
 * layout; it keeps no state of its own.
 */
package com.obsatec.tabnews.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obsatec.tabnews.MainApplication;
import com.obsatec.tabnews.tabplugin.R;

public class MainActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(MainApplication.mTag, "MainActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

	}

}
