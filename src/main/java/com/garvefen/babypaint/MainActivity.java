/*
 * Start screen with four buttons: a blank canvas, a gallery or camera picture as background,
 * TemplateListActivity, and MyDrawAlbumActivity. onCreate also reduces the screen size to its
 * smallest whole-number ratio and stores it in static fields. A picture choice goes through
 * CustomChoiceDialog to a gallery or camera request. onActivityResult turns the answer into a file
 * path and hands it to DrawActivity as the "Path" extra.
 */
package com.garvefen.babypaint;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.garvefen.customview.CustomChoiceDialog;
import com.garvefen.utils.BabyPainUtils;
import com.garvefen.utils.SDCardUtil;

import java.io.File;

/**
 * 启动界面：新建画板、打开图片作画、模板涂色、我的相册。
 */
public class MainActivity extends Activity {

	/** 相机照片 extra.jpg 的路径，DrawActivity 载入原图时读取，退出时删除 */
	public static String pathString = BabyPainUtils.SD_EXTRA_OUTPUT + "extra.jpg";
	/** 屏幕宽高的最简比，裁剪时用作宽高比，例如 480x640 为 3 和 4 */
	public static int scW;
	public static int scH;

	/**
	 * Request codes that onActivityResult uses to tell gallery results from camera results.
	 */
	private int IMAGE_CODE = 272;
	private int CAPTURE_CODE = 288;
	private CustomChoiceDialog choiceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Euclid's algorithm. For 480x800 the remainders go 480, 320, 160, 0, leaving gcd 160, so
		// scW = 3 and scH = 5.
		int gcd = width;
		for (int rest = height; rest != 0;) {
			int next = gcd % rest;
			gcd = rest;
			rest = next;
		}
		scW = width / gcd;
		scH = height / gcd;

		findViewById(R.id.new_paint_btn).setOnClickListener(btnOnClickListener);
		findViewById(R.id.open_image_btn).setOnClickListener(btnOnClickListener);
		findViewById(R.id.draw_image_btn).setOnClickListener(btnOnClickListener);
		findViewById(R.id.open_my_album_btn).setOnClickListener(btnOnClickListener);
	}

	private OnClickListener btnOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.new_paint_btn:
				startDrawActivity(null);
				break;
			case R.id.open_image_btn:
				// A new dialog is made on each click and kept in the field, so the item listener
				// can dismiss it.
				choiceDialog = new CustomChoiceDialog(MainActivity.this, R.style.dialog,
						dialogItemClickListener);
				choiceDialog.showDialog(0, 0);
				break;
			case R.id.draw_image_btn:
				startActivity(new Intent(MainActivity.this, TemplateListActivity.class));
				overridePendingTransition(R.anim.activity_right_in_anim,
						R.anim.activity_left_out_anim);
				break;
			case R.id.open_my_album_btn:
				startActivity(new Intent(MainActivity.this, MyDrawAlbumActivity.class));
				overridePendingTransition(R.anim.activity_right_in_anim,
						R.anim.activity_left_out_anim);
				break;
			}
		}
	};

	/** 相册或相机，相机把照片写到 pathString */
	private OnClickListener dialogItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.open_album_btn:
				Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
				albumIntent.setType("image/*");
				startActivityForResult(albumIntent, IMAGE_CODE);
				break;
			case R.id.open_capture_btn:
				// The camera writes its photo under external storage, so it cannot be used while
				// the card is missing.
				if (SDCardUtil.existSDcard()) {
					// Creates the Extra folder so the camera app has somewhere to write; nothing
					// happens if it already exists.
					new File(BabyPainUtils.SD_EXTRA_OUTPUT).mkdirs();
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT set, the photo goes to the file instead of the result
					// Intent. The camera branch of onActivityResult therefore checks that the file
					// exists rather than reading data.
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(pathString)));
					startActivityForResult(captureIntent, CAPTURE_CODE);
				} else {
					Toast.makeText(MainActivity.this, "SD卡不存在或者已拔出", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
			// Runs after every button, including the branch that only shows the no-card toast.
			choiceDialog.dismiss();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed request is ignored for both request codes.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == IMAGE_CODE && data != null && data.getData() != null) {
			// Asks the provider for the DATA column to turn the content Uri into a file path.
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// 没有游标、行或路径时按格式不对处理
			String path = "";
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Concatenating with "" turns a null column value into the text "null", which
					// then fails the extension check.
					path = "" + cursor.getString(0);
				}
				cursor.close();
			}
			// The whole path must end in one extension written all in lower or all in upper case.
			// So "a.Jpg" and "a.jpeg" are refused.
			if (path.matches(".*\\.(jpg|JPG|png|PNG|bmp|BMP)")) {
				startDrawActivity(path);
			} else {
				Toast.makeText(this, "请选择正确的图片格式", Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == CAPTURE_CODE && new File(pathString).exists()) {
			startDrawActivity(pathString);
		}
	}

	/** path 为 null 时新建空白画板，否则以该图片为背景 */
	private void startDrawActivity(String path) {
		Intent intent = new Intent(this, DrawActivity.class);
		if (path != null) {
			intent.putExtra("Path", path);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.activity_right_in_anim, R.anim.activity_left_out_anim);
	}
}
