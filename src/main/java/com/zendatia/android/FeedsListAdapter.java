/*
 * Binds a list of FeedsObject to rows that show the title, the excerpt, a thumbnail and a video
 * marker, and reuses row views through ViewHolder. The list is the caller's own, so items the
 * caller adds or clears appear after notifyDataSetChanged. The thumbnail URL has its file name
 * URL-encoded before UrlImageViewHelper loads it into the row.
 */
package com.zendatia.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FeedsListAdapter extends BaseAdapter {
	ArrayList<FeedsObject> listData;

	private LayoutInflater layoutInflater;
	
	public FeedsListAdapter(Context context, ArrayList<FeedsObject> listData) {
		// The reference is stored as given, so the caller's changes to the list show up here.
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id changes when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row is inflated only when there is none to reuse, and its child views are cached
		// in the tag for later binds.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.feeds_list_row, null);
			holder = new ViewHolder();
			holder.TitleTextView = (TextView) convertView.findViewById(R.id.title);
			holder.ExcerptTextView = (TextView) convertView.findViewById(R.id.excerpt);
			holder.ThumbImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.VideoImageView = (ImageView) convertView.findViewById(R.id.video_play);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.TitleTextView.setText(listData.get(position).getTitle());
		holder.ExcerptTextView.setText(listData.get(position).getExcerpt());

		// Only the exact text "false" hides the play marker; any other value, including an empty
		// string, shows it.
		if (!listData.get(position).getVideo().equals("false")) {
			holder.VideoImageView.setVisibility(View.VISIBLE);
		} else {
			holder.VideoImageView.setVisibility(View.GONE);
		}
	
		byte[] bytes = null;
		String thumbnail = null;
		String thumbnailfile = null;
		
		try {
			bytes = listData.get(position).getThumbnail().toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			thumbnail = new String(bytes, "UTF-8");
			// If the URL has no "/", lastIndexOf returns -1, so the whole string becomes the file
			// name.
			thumbnailfile = thumbnail.substring(thumbnail.lastIndexOf("/") + 1, thumbnail.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// URL-encode only the file name part of the thumbnail URL
		try {
			// Only the part after the last "/" is encoded, so the host and path stay intact. For
			// example, ".../a b.jpg" becomes ".../a%20b.jpg".
			thumbnail = thumbnail.substring(0, thumbnail.lastIndexOf("/") +1)
					+ URLEncoder.encode(thumbnailfile,"utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// R.drawable.thumbnail is shown until the image has loaded.
		UrlImageViewHelper.setUrlDrawable(holder.ThumbImageView, thumbnail, R.drawable.thumbnail);

		return convertView;
	}

	/**
	 * Holds the row's child views so a reused row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView TitleTextView;
		TextView ExcerptTextView;
		ImageView ThumbImageView;
		ImageView VideoImageView;
	}

}
