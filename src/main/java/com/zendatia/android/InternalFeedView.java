/*
 * Fills the post screen from intent extras alone. The title bar takes the category name, two text
 * views take title and date, an image view loads the appthumb URL, one WebView renders the HTML
 * content and a second WebView plays the video URL.
 */
package com.zendatia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * One post, from the extras that CategoryFeedHandle sends when its row is tapped.
 */
public class InternalFeedView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_feed_view);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("feedcategory"));
		((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.date)).setText(intent.getStringExtra("date"));
		UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.appthumb),
				intent.getStringExtra("appthumb"), R.drawable.thumbnail);

		WebView content = (WebView) findViewById(R.id.content);
		// Relative URLs inside the HTML content resolve against the feedurl extra, which FeedTest
		// expects to be the post's own path on the server.
		content.loadDataWithBaseURL(intent.getStringExtra("feedurl"), intent.getStringExtra("content"),
				"text/html", "UTF-8", null);

		WebView video = (WebView) findViewById(R.id.webview_video);
		String videourl = intent.getStringExtra("video");
		// The literal string "false" marks a post with no video; GONE then removes the video view
		// from the layout instead of leaving an empty area.
		if (!videourl.equals("false")) {
			video.loadUrl(videourl);
		} else {
			video.setVisibility(View.GONE);
		}
	}
}
