/*
 * Fills the left_drawer list with the category_array names. Each tap puts a new CategoryFeedHandle
 * into content_frame, with the tapped position as its CATEGORY_NUMBER argument, and marks that row
 * checked.
 */
package com.zendatia.android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The screen that Login opens: the category list (left_drawer) beside the feed of the picked
 * category (content_frame).
 */
public class MainActivity extends Activity {
	private ListView mDrawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
				getResources().getStringArray(R.array.category_array)));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		// Only a fresh start opens category 0. After recreation the fragment manager restores the
		// fragment already in content_frame, and FeedTest checks that it is the same instance.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	private void selectItem(int position) {
		Fragment fragment = new CategoryFeedHandle();
		Bundle args = new Bundle();
		args.putInt(CategoryFeedHandle.CATEGORY_NUMBER, position);
		fragment.setArguments(args);
		// replace drops whatever content_frame held, so each tap, even on the row already shown,
		// builds a new feed fragment. commit runs later on the UI thread, not at once.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mDrawerList.setItemChecked(position, true);
	}
}
