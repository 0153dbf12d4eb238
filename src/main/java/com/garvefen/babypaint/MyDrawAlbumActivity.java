/*
 * Album screen for saved drawings. onCreate reads the draw save folder with newest first and keeps
 * only names ending in ".png". It decodes each at reduced size before the grid is set. Each entry
 * is a map with "FilePath" and "Bitmap", given to MyAlbumGridAdapter.
 */
package com.garvefen.babypaint;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

import com.garvefen.adapter.MyAlbumGridAdapter;
import com.garvefen.utils.BabyPainUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的相册：SD_DRAW_SAVE 中保存的 PNG 画作，新的在前。
 */
public class MyDrawAlbumActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_draw_album_activity);

		findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		List<Map<String, Object>> localBitmaps = new ArrayList<Map<String, Object>>();
		File[] files = new File(BabyPainUtils.SD_DRAW_SAVE).listFiles();
		if (files != null) {
			// Reverse order of the path text, so names that begin with a timestamp put the newest
			// drawing first.
			Arrays.sort(files, Collections.reverseOrder());
			// 缩小到四分之一，网格里只需要缩略图
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Each side is divided by 4. For example, a 1280x720 drawing decodes as 320x180, a
			// sixteenth of the pixels.
			opts.inSampleSize = 4;
			for (File file : files) {
				// The check is case-sensitive, so ".PNG" files are skipped.
				if (file.getName().endsWith(".png")) {
					Map<String, Object> itemMap = new HashMap<String, Object>();
					itemMap.put("FilePath", file.getPath());
					// A file that fails to decode still gets an entry, holding a null "Bitmap".
					itemMap.put("Bitmap", BitmapFactory.decodeFile(file.getPath(), opts));
					localBitmaps.add(itemMap);
				}
			}
		}
		GridView imageGrid = (GridView) findViewById(R.id.image_grid);
		imageGrid.setAdapter(new MyAlbumGridAdapter(localBitmaps, this));
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in_anim, R.anim.activity_right_out_anim);
	}
}
