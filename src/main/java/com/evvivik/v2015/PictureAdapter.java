/*
 * Lists MediaFile items as rows of plain TextViews, each showing a thumbnail, fetched by path from
 * RootScanActivity.loadThumbFromCache, to the left of the file's name.
 */
package com.evvivik.v2015;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * The rows of the recovered-files dialog: each file's thumbnail and name.
 */
public class PictureAdapter extends ArrayAdapter<MediaFile> {

	public boolean cancelled;

	public PictureAdapter(Context context, int resource, File recoveredDir, File cacheDir) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it is a TextView; otherwise a new one is made.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		// 8 dp in pixels, used for both the padding and the gap between icon and text.
		int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setCompoundDrawablePadding(padding);
		row.setGravity(Gravity.CENTER_VERTICAL);
		MediaFile item = getItem(position);
		Bitmap thumb = RootScanActivity.loadThumbFromCache(item.path);
		// With no thumbnail the left drawable is cleared, so a recycled row does not keep the
		// previous item's image.
		row.setCompoundDrawablesWithIntrinsicBounds(
				thumb == null ? null : new BitmapDrawable(getContext().getResources(), thumb), null, null, null);
		// Only the last path segment is shown.
		row.setText(new File(item.path).getName());
		return row;
	}
}
