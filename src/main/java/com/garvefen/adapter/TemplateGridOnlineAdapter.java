/*
 * Shows the same grid cells as the local adapter, but each picture comes from the server base
 * joined to the item's "Path". It is fetched through an AsyncBitmapLoader that this adapter owns.
 * A cached bitmap shows at once. Otherwise the placeholder stays until the loader's main-thread
 * callback finds the cell by its URL tag.
 */
package com.garvefen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.ImageView;

import com.garvefen.babypaint.R;
import com.garvefen.utils.AsyncBitmapLoader;
import com.garvefen.utils.BabyPainUtils;

import java.util.List;
import java.util.Map;

/**
 * 在线模版网格：格子显示服务器上 "Path" 的图片，加载方式同 SealGridAdapter。
 */
public class TemplateGridOnlineAdapter extends TemplateGridLocalAdapter {

	private AsyncBitmapLoader asyncBitmapLoader;

	public TemplateGridOnlineAdapter(Context context, List<Map<String, Object>> list,
			GridView gridView) {
		super(context, list, gridView);
		asyncBitmapLoader = new AsyncBitmapLoader(context);
	}

	@Override
	protected void showImage(ImageView imageView, Map<String, Object> itemMap) {
		String imageUrl = BabyPainUtils.getServer() + itemMap.get("Path");
		// 回调时按 URL 重新查找格子，格子可能已被复用
		imageView.setTag(imageUrl);
		Bitmap cachedImage = asyncBitmapLoader.loadImage(imageUrl,
				new AsyncBitmapLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						// findViewWithTag compares tags with equals. A cell that has since been
						// rebound to another URL is not found, so a late download cannot land in
						// the wrong cell.
						ImageView imgView = (ImageView) gridView.findViewWithTag(imageUrl);
						// A failed download delivers a null bitmap, which leaves the placeholder
						// in place.
						if (imgView != null && imageBitmap != null) {
							imgView.setImageBitmap(imageBitmap);
						}
					}
				});
		// A null return means the bitmap is not cached yet; the callback above fills the cell
		// later.
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.empty_photo);
		} else {
			imageView.setImageBitmap(cachedImage);
		}
	}
}
