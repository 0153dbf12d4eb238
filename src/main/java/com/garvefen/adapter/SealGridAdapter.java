/*
 * Shows remote images in a four-column grid of square cells, fetching each one through an
 * asynchronous bitmap loader. Each item's URL is the server base from BabyPainUtils followed by
 * the map's "Path" value. getView tags each ImageView with its URL and shows whatever bitmap the
 * loader returns at once, or a placeholder if there is none. The loader's callback later finds the
 * view again in the grid by that tag. The context must be an Activity, because it is cast to one
 * to read the screen width.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvefen.babypaint.R;
import com.garvefen.utils.AsyncBitmapLoader;
import com.garvefen.utils.BabyPainUtils;

import java.util.List;
import java.util.Map;

public class SealGridAdapter extends BaseAdapter {

	private GridView gridView;
	private Context context;
	private List<Map<String, Object>> list;
	private LayoutInflater mInflater;
	private AsyncBitmapLoader asyncBitmapLoader = null;
	private int screenWidth;
	private int columnWidth;

	public SealGridAdapter(GridView gridView,List<Map<String, Object>> list, Context context) {
		this.list = list;
		this.gridView = gridView;
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		asyncBitmapLoader = new AsyncBitmapLoader(context);
		// 得到屏幕的宽度
		DisplayMetrics dm;
		dm = new DisplayMetrics();
		((Activity) context).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// 每一列的宽度
		int HorizontalSpacingPX = (int) (context
				.getResources().getDimension(R.dimen.gridview_HorizontalSpacing));
		// Cells are square with this side: the screen width less three horizontal gaps, divided by
		// four.
		columnWidth = (screenWidth - (HorizontalSpacingPX * 3)) / 4;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the item map, so callers that need the data must index
		// the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Map<String, Object> itemMap = list.get(position);
		String imageUrl = BabyPainUtils.getServer()
				+ itemMap.get("Path");
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.seal_list_item, null);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.seal_image);
			viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth,columnWidth));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The tag is set before loadImage so that a callback arriving later can locate this view
		// by URL. A recycled cell that has since been retagged with another URL no longer matches,
		// so a late image never lands in the wrong cell.
		viewHolder.imageView.setTag(imageUrl);
		Bitmap cachedImage = asyncBitmapLoader.loadImage(imageUrl,
				new AsyncBitmapLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						ImageView imgView = (ImageView) gridView
								.findViewWithTag(imageUrl);
						if (imgView != null && imageBitmap != null) {
							imgView.setImageBitmap(imageBitmap);
						}
					}
				});
		// A null result means no bitmap was available yet; the placeholder also replaces a stale
		// image in a reused cell.
		if (cachedImage == null) {
			viewHolder.imageView.setImageResource(R.drawable.empty_photo);
		} else {
			viewHolder.imageView.setImageBitmap(cachedImage);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView imageView;
	}

}
