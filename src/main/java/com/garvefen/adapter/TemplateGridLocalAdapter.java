/*
 * Fills a grid of square cells, one per map in the list, and draws each cell's picture by stacking
 * every image file in one folder under the template download folder. The constructor works out the
 * cell side once, from the screen width, TemplateListActivity's column count and the horizontal
 * spacing. getView reuses cells through a holder and passes the image view to showImage.
 * TemplateGridOnlineAdapter overrides showImage to load from the server instead.
 */
package com.garvefen.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.garvefen.babypaint.R;
import com.garvefen.babypaint.TemplateListActivity;
import com.garvefen.utils.BabyPainUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 本地模版网格：每项的 "Path" 是 SD_TEMPLATE_DOWNLOAD 下的目录名，格子里叠放该目录中的图层。
 * 标记 "IsDownload" 为 "true" 的项显示已下载的勾。
 */
public class TemplateGridLocalAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * Protected so TemplateGridOnlineAdapter's load callback can search this grid for the cell
	 * whose tag matches a finished URL.
	 */
	protected GridView gridView;
	private List<Map<String, Object>> list;
	private LayoutInflater mInflater;
	/**
	 * Side length in pixels of every square cell image. It is fixed at construction, so it does
	 * not follow later changes to screen width or column count.
	 */
	private int columnWidth;

	public TemplateGridLocalAdapter(Context context, List<Map<String, Object>> list,
			GridView gridView) {
		this.context = context;
		this.list = list;
		this.gridView = gridView;
		mInflater = LayoutInflater.from(context);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int columns = TemplateListActivity.gridViewNumColumns;
		int HorizontalSpacingPX = context.getResources().getDimensionPixelSize(
				R.dimen.gridview_HorizontalSpacing);
		// Integer division drops the remainder. For example, a 480 px screen with 3 columns and 10
		// px spacing gives (480 - 20) / 3 = 153.
		columnWidth = (dm.widthPixels - HorizontalSpacingPX * (columns - 1)) / columns;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are only stable while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Map<String, Object> itemMap = list.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.template_list_item, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			viewHolder.checkedImageView = (ImageView) convertView
					.findViewById(R.id.checkedImageView);
			// Set once, when the cell is created; a recycled cell keeps this square size.
			viewHolder.imageView.setLayoutParams(new FrameLayout.LayoutParams(columnWidth,
					columnWidth));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Runs for new and recycled cells alike, so a reused cell never keeps the previous item's
		// picture.
		showImage(viewHolder.imageView, itemMap);
		// The value is compared to the String "true". A missing key, a null value or a Boolean
		// true all hide the mark.
		viewHolder.checkedImageView.setVisibility("true".equals(itemMap.get("IsDownload"))
				? View.VISIBLE : View.GONE);
		return convertView;
	}

	/** 按文件名顺序叠放模版目录中的图层 */
	protected void showImage(ImageView imageView, Map<String, Object> itemMap) {
		File[] files = new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + itemMap.get("Path"))
				.listFiles();
		// listFiles returns null when the folder does not exist or is not a directory. That case
		// and an empty folder both show the placeholder.
		if (files == null || files.length == 0) {
			imageView.setImageResource(R.drawable.empty_photo);
			return;
		}
		// Sorts by path text, so names order lexically: "10.png" sorts before "2.png" and is drawn
		// underneath it.
		Arrays.sort(files);
		Drawable[] layers = new Drawable[files.length];
		for (int i = 0; i < files.length; i++) {
			// Each file is decoded at full size on the calling thread, one drawable per file, in
			// sorted order.
			layers[i] = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeFile(files[i].getPath()));
		}
		// LayerDrawable paints its layers in array order, so later files cover earlier ones.
		imageView.setImageDrawable(new LayerDrawable(layers));
	}

	private class ViewHolder {
		ImageView imageView;
		ImageView checkedImageView;
	}
}
