/*
 * Shows a list of local bitmaps as square cells in a four-column grid. The constructor reads the
 * screen width once and derives a fixed cell side from it. getView then inflates or reuses a cell,
 * sizes its image to that side, and fills it from the item's map under the keys "FilePath" and
 * "Bitmap". The context must be an Activity, because it is cast to one to reach the window
 * manager.
 */
package com.garvefen.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvefen.babypaint.R;

import java.util.List;
import java.util.Map;

public class MyAlbumGridAdapter extends BaseAdapter {

	private List<Map<String, Object>> localBitmaps = null;
	private Context context = null;
	private LayoutInflater mInflater = null;
	private int screenWidth;
	private int columnWidth;

	public MyAlbumGridAdapter(List<Map<String, Object>> localBitmaps,
			Context context) {
		super();
		this.localBitmaps = localBitmaps;
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		// 得到屏幕的宽度
		DisplayMetrics dm;
		dm = new DisplayMetrics();
		((Activity) context).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// 每一列的宽度
		int HorizontalSpacingPX = (int) (context
				.getResources().getDimension(R.dimen.gridview_HorizontalSpacing));
		// Four columns share the screen width minus the three gaps between them. For example, 1080
		// px wide with 12 px spacing gives (1080 - 36) / 4 = 261 px per column, and integer
		// division drops any remainder.
		columnWidth = (screenWidth - (HorizontalSpacingPX * 3)) / 4;
	}

	@Override
	public int getCount() {
		return localBitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return localBitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Map<String, Object> itemMap = localBitmaps.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.seal_list_item, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.seal_image);
			// Only a freshly inflated cell is sized here, so every reused cell keeps the square
			// size it was given at creation.
			viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth,columnWidth));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.imageView.setTag(itemMap.get("FilePath"));
		// An item without a bitmap shows the placeholder, which also replaces an image left over
		// in a reused cell.
		if (itemMap.get("Bitmap") != null) {
			viewHolder.imageView.setImageBitmap((Bitmap) itemMap.get("Bitmap"));
		}else{
			viewHolder.imageView.setImageResource(R.drawable.empty_photo);
		}
		return convertView;
	}

	private class ViewHolder {

		ImageView imageView;

	}

}
