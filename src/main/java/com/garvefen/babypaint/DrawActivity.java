/*
 * Hosts the drawing screen: it builds a DrawView sized either to the screen or to a scaled
 * background image, puts it in the content frame, and turns toolbar clicks into mode switches,
 * effect and size dialogs, colour pickers and undo. PAINT_FLAG holds the activity's mode (0 paint,
 * 1 eraser, 2 seal), and each switch also sets drawView.paint and drawView.PAINT_FLAG, so both
 * sides must change together. A new background from the album, camera or crop tool arrives in
 * onActivityResult and goes to changeCanvasBgBitmap, which replaces the DrawView. Saving writes
 * the view's drawing cache as a PNG to external storage, and finish deletes the temporary undo
 * files.
 */
package com.garvefen.babypaint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.customview.ColorPickerDialog;
import com.garvefen.customview.CustomChoiceDialog;
import com.garvefen.customview.CustomDialog;
import com.garvefen.customview.CustomListDialog;
import com.garvefen.customview.CustomSeekBarDialog;
import com.garvefen.utils.BabyPainUtils;
import com.garvefen.utils.FileUtil;
import com.garvefen.utils.ImageUtil;
import com.garvefen.utils.SDCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * undoSavePath and isAlreadyDraw are static, so they outlive one instance; finish resets
 * isAlreadyDraw to false.
 */
public class DrawActivity extends Activity {

	/**
	 * Read from the default display in init and used to size the DrawView and scale background
	 * bitmaps.
	 */
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	private Button backBtn;
	private Button editBtn;
	private ImageButton paintBtn;
	private ImageButton effectBtn;
	private ImageButton undoBtn;
	private ImageButton colorBtn;
	private ImageButton sealBtn;
	private ImageButton paint_btn_text;
	private FrameLayout drawviewContent;
	private LinearLayout footbarLayout;
	private RelativeLayout titlebarLayout;
	private TextView titleView;
	private CustomChoiceDialog choiceDialog;
	private CustomListDialog effectDialog;
	private CustomSeekBarDialog eraserSizeDialog;
	private CustomDialog dialog;
	private DrawView drawView;
	private Paint paint = null;
	private Paint cleanPaint = null;
	/**
	 * Mode switch key read by the paint, effect and seal listeners: 0 draws with paint, 1 draws
	 * with cleanPaint, 2 stamps sealCacheBmp.
	 */
	private int PAINT_FLAG = 0;
	private Animation footbarInAnim;
	private Animation footbarOutAnim;
	private String bgPath;
	/**
	 * Screen height minus the toolbar dimension, set in init; with a 1280 px screen and a 96 px
	 * toolbar it is 1184.
	 */
	private int drawViewH;
	/**
	 * Holds the seal bitmap so changeCanvasBgBitmap can hand it to the new DrawView; it is the
	 * same object as drawView.sealBitmap while seal mode is on.
	 */
	private Bitmap sealCacheBmp = null;
	private String paintModelString = "画笔模式";
	private String eraserModelString = "橡皮模式";
	private String sealModelString = "印章模式";
	/**
	 * Gets a time stamp prefix in onCreate, is passed to DrawView, and a file with this name under
	 * SD_DRAW_SAVE is deleted after each save.
	 */
	private String saveImageName = "cache.png";
	/**
	 * Set in onCreate to the app files directory plus "/temp/"; deleteFloderFile removes its
	 * contents.
	 */
	public static String undoSavePath = "";
	/**
	 * While true, both the back button and the back key open saveDialog instead of leaving.
	 */
	public static boolean isAlreadyDraw = false;
	/**
	 * Tracks whether the footbar is shown, so the title bar listener knows which animation to
	 * play.
	 */
	private boolean isShow = false;
	private Uri outPutFileUri;
	private Uri cropUri;
	private Uri resultCropUri;
	private File outFileFloder;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the four flows apart only
	 * by these values.
	 */
	private int SEAL_CODE = 320;
	private int CAPTURE_CODE = 288;
	private int IMAGE_CODE = 272;
	private int CROP_CODE = 304;
	/**
	 * Attached only to footbarOutAnim. When the slide-out ends it sets the footbar to GONE and
	 * clears the animation, so the kept fill-after state does not stay on the hidden view.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			footbarLayout.setVisibility(View.GONE);
			footbarLayout.clearAnimation();
		}
	};

	/**
	 * The order of these labels matches the case numbers in effectItemListener, so reordering one
	 * means reordering the other.
	 */
	private String[] effects = { "普通", "浮雕", "阴影", "荧光", "模糊", "水墨" };

	private ImageView tipImageView;
	private int currentBgColor = Color.WHITE;
	private int currentPaintColor = Color.BLACK;
	/**
	 * Kept apart from paint so the "normal" effect, which builds a fresh Paint, can restore the
	 * chosen stroke width.
	 */
	private int currentPaintSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_activity);

		// 当前系统时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The 14-digit stamp from the pattern goes in front, so the name becomes <stamp>cache.png.
		saveImageName = sdf.format(new Date(System.currentTimeMillis()))
				+ saveImageName;

		// The undo folder is created before the DrawView exists.
		undoSavePath = getFilesDir() + "/temp/";
		if (!new File(undoSavePath).exists()) {
			new File(undoSavePath).mkdirs();
		}
		// Folder for the camera's extra.jpg and the crop tool's crop.jpg.
		outFileFloder = new File(BabyPainUtils.SD_EXTRA_OUTPUT);
		if (!outFileFloder.exists()) {
			outFileFloder.mkdirs();
		}

		// init must run first because initDrawView reads bgPath, SCREEN_WIDTH and drawViewH, which
		// init sets.
		init();
		initDrawView();
		// The eraser paint is given to the view here; changeToEraserModel later makes it the
		// active drawView.paint.
		cleanPaint = new Paint(Paint.DITHER_FLAG);
		drawView.setPaintClean(cleanPaint);

		// paint is shared by reference with the view, so the colour and size listeners change the
		// live brush in place.
		paint = new Paint(Paint.DITHER_FLAG);
		drawView.initPaint(paint);
		drawView.paint = paint;
		drawView.setFocusable(true);
		drawView.setFocusableInTouchMode(true);
		// Index 0 puts the canvas under the frame's other children.
		drawviewContent.addView(drawView, 0);

		footbarInAnim = AnimationUtils.loadAnimation(this,
				R.anim.draw_toolbar_in_anim);
		// fillAfter keeps the slide-in end state, so the footbar stays in place after the
		// animation.
		footbarInAnim.setFillAfter(true);
		footbarLayout.startAnimation(footbarInAnim);
		isShow = true;
		footbarOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.draw_toolbar_out_anim);
		footbarOutAnim.setFillAfter(true);
		// The out animation hides the footbar through animationListener once it finishes.
		footbarOutAnim.setAnimationListener(animationListener);
	}

	private void init() {
		SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
		SCREEN_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
		// Joining with "" turns a missing extra into the text "null", so the later checks compare
		// bgPath with both "" and "null".
		bgPath = "" + getIntent().getStringExtra("Path");
		backBtn = (Button) findViewById(R.id.toolbar_back_btn);
		editBtn = (Button) findViewById(R.id.toolbar_edit_btn);
		paintBtn = (ImageButton) findViewById(R.id.paint_btn);
		effectBtn = (ImageButton) findViewById(R.id.effect_btn);
		undoBtn = (ImageButton) findViewById(R.id.size_btn);
		colorBtn = (ImageButton) findViewById(R.id.color_btn);
		sealBtn = (ImageButton) findViewById(R.id.seal_btn);
		paint_btn_text = (ImageButton) findViewById(R.id.paint_btn_text);
		drawviewContent = (FrameLayout) findViewById(R.id.drawview_content);
		footbarLayout = (LinearLayout) findViewById(R.id.footbar);
		titlebarLayout = (RelativeLayout) findViewById(R.id.toolbar);
		titleView = (TextView) findViewById(R.id.toolbar_title);
		tipImageView = (ImageView) findViewById(R.id.tip_draw_image);
		final SharedPreferences tipSP = getSharedPreferences("userSeeting",
				Context.MODE_PRIVATE);
		// The tip image shows until the user taps it once; the tap stores FirstLogin as false, so
		// it is not shown again.
		if (tipSP.getBoolean("FirstLogin", true)) {
			tipImageView.setVisibility(View.VISIBLE);
			tipImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tipImageView.setVisibility(View.GONE);
					tipSP.edit().putBoolean("FirstLogin", false).commit();
				}
			});
		}
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAlreadyDraw) {
					saveDialog();
				} else {
					finish();
				}
			}
		});
		titleView.setText(paintModelString);
		titleView.setOnClickListener(titleBarOnClickListener);
		titlebarLayout.setOnClickListener(titleBarOnClickListener);
		editBtn.setOnClickListener(moreBtnListener);
		paintBtn.setOnClickListener(changePaintBtnListener);
		paintBtn.setTag("橡皮");
		effectBtn.setOnClickListener(changeEffectBtnListener);
		undoBtn.setOnClickListener(undoOnClickListener);
		colorBtn.setOnClickListener(changeColorBtnListener);
		sealBtn.setOnClickListener(getSealListBtnListener);
		// The canvas height leaves room for the toolbar.
		drawViewH = SCREEN_HEIGHT
				- getResources().getDimensionPixelSize(R.dimen.toolbar_h);
	}

	private void initDrawView() {
		// With a background image the view takes the scaled bitmap's size; without one it fills
		// the screen width and drawViewH.
		if (!bgPath.equals("") && !bgPath.equals("null")) {
			Bitmap bgBitmap = initBgBitmap(bgPath);
			drawView = new DrawView(this, bgBitmap.getWidth(),
					bgBitmap.getHeight());
			drawView.setBgBitmap(bgBitmap);
		} else {
			drawView = new DrawView(this, SCREEN_WIDTH, drawViewH);
		}
		drawView.setSaveImageName(saveImageName);
	}

	/**
	 * Decodes bgPath with a sample size picked from the file length, scales the result to the
	 * screen width, and scales it again if it is still taller than drawViewH.
	 */
	private Bitmap initBgBitmap(String path) {
		File file = new File(bgPath);
		System.out.println("原图大小：" + file.length());
		Bitmap bgBitmap = null;
		Options opts = new Options();
		// Under 1 MiB uses 2, between 1 and 2 MiB uses 8, anything else uses 10. A file of exactly
		// 1048576 bytes fails both tests and gets 10. A 4000x3000 JPEG of 1.5 MB decodes at
		// 500x375 before scaling.
		if (file.length() < 1024 * 1024) {
			opts.inSampleSize = 2;
			System.out.println("小于1M");
		} else if (file.length() > 1024 * 1024 && file.length() < 2048 * 1024) {
			opts.inSampleSize = 8;
			System.out.println("大于1M小于2M");
		} else {
			opts.inSampleSize = 10;
			System.out.println("大于2M");
		}
		bgBitmap = BitmapFactory.decodeFile(bgPath, opts);
		bgBitmap = ImageUtil
				.zoomBitmapAsWidthOrHeight(bgBitmap, SCREEN_WIDTH, 0);
		// The second pass keeps a tall image inside the canvas height.
		if (bgBitmap.getHeight() > drawViewH) {
			bgBitmap = ImageUtil.zoomBitmapAsWidthOrHeight(bgBitmap, drawViewH,
					1);
		}
		return bgBitmap;
	}

	private OnClickListener titleBarOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tap toggles the footbar between sliding out and sliding in.
			if (isShow) {
				footbarLayout.startAnimation(footbarOutAnim);
				isShow = false;
			} else {
				// Visibility must return to VISIBLE first, because the out animation left the view
				// GONE.
				footbarLayout.setVisibility(View.VISIBLE);
				footbarLayout.startAnimation(footbarInAnim);
				isShow = true;
			}
		}
	};

	/**
	 * Without a background image this button picks a background colour. The colour is set on the
	 * frame, not the DrawView, and kept in currentBgColor for saving. With an image it asks
	 * whether to save, then opens the album or camera choice.
	 */
	private OnClickListener moreBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (bgPath.equals("") || bgPath.equals("null")) {
				ColorPickerDialog bgColorcpd = new ColorPickerDialog(
						DrawActivity.this, R.style.dialog, currentBgColor,
						"选择背景颜色",
						new ColorPickerDialog.OnColorChangedListener() {

							@Override
							public void colorChanged(int color) {
								currentBgColor = color;
								drawviewContent.setBackgroundColor(color);
							}
						});
				bgColorcpd.setCanceledOnTouchOutside(true);
				bgColorcpd.showDialog(0, 0);
			} else {
				final CustomDialog dialog = new CustomDialog(DrawActivity.this,
						R.style.dialog);
				dialog.setMessage("切换背景图片会清除当前画板，是否保存当前画板？");
				dialog.setOkButton("保存", new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The drawing is saved before the choice opens, because a new background
						// replaces the DrawView and its strokes.
						saveImage();
						choiceDialog = new CustomChoiceDialog(
								DrawActivity.this, R.style.dialog,
								dialogItemClickListener);
						choiceDialog.showDialog(0, 0);
						dialog.dismiss();
					}
				});
				dialog.setOk1Button("不保存", new OnClickListener() {

					@Override
					public void onClick(View v) {
						choiceDialog = new CustomChoiceDialog(
								DrawActivity.this, R.style.dialog,
								dialogItemClickListener);
						choiceDialog.showDialog(0, 0);
						dialog.dismiss();
					}
				});
				dialog.setCancelButton("取消", null);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	};

	/**
	 * Cycles the drawing mode: paint goes to eraser and eraser goes back to paint. From seal mode
	 * it recycles the seal bitmap and returns to paint mode. drawView.paint is left unchanged in
	 * that case, because getSealListBtnListener already switched eraser mode back to paint before
	 * seal mode began.
	 */
	private OnClickListener changePaintBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (PAINT_FLAG) {
			case 0:
				changeToEraserModel();
				Toast.makeText(DrawActivity.this, "已切换为橡皮状态", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				changeToPaintModel();
				Toast.makeText(DrawActivity.this, "已切换为画笔状态", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				if (drawView.sealBitmap != null) {
					drawView.sealBitmap.recycle();
					drawView.sealBitmap = null;
				}
				PAINT_FLAG = 0;
				drawView.PAINT_FLAG = 0;
				titleView.setText(paintModelString);
				effectBtn.setEnabled(true);
				colorBtn.setEnabled(true);
				effectBtn.setImageResource(R.drawable.ic_effect_normal);
				colorBtn.setImageResource(R.drawable.ic_paintcolor_normal);
				Toast.makeText(DrawActivity.this, "已退出印章状态", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	};

	/**
	 * Opens the effect and brush-size dialog in paint mode, or the eraser size slider in eraser
	 * mode. Seal mode disables this button, and the switch has no case for 2.
	 */
	private OnClickListener changeEffectBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (PAINT_FLAG) {
			case 0:
				// The dialog opens with the brush's current stroke width as its start value.
				effectDialog = new CustomListDialog(DrawActivity.this, effects,
						R.style.dialog, effectItemListener, (int) paint
								.getStrokeWidth(),
						paintFontDialogSureBtnListener);
				effectDialog.setCanceledOnTouchOutside(true);
				effectDialog.showDialog(0, 0);
				break;
			case 1:
				eraserSizeDialog = new CustomSeekBarDialog(DrawActivity.this,
						R.style.dialog, (int) cleanPaint.getStrokeWidth(),
						cleanFontDialogSureBtnListener);
				eraserSizeDialog.setCanceledOnTouchOutside(true);
				eraserSizeDialog.showDialog(0, 0);
				break;
			}
		}
	};

	private OnClickListener changeColorBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The picked colour changes the shared paint in place and also tints the title text.
			ColorPickerDialog paintColorcpd = new ColorPickerDialog(
					DrawActivity.this, R.style.dialog, currentPaintColor,
					"选择画笔颜色", new ColorPickerDialog.OnColorChangedListener() {

						@Override
						public void colorChanged(int color) {
							paint.setColor(color);
							currentPaintColor = color;
							titleView.setTextColor(color);
						}
					});
			paintColorcpd.setCanceledOnTouchOutside(true);
			paintColorcpd.showDialog(0, 0);
		}
	};

	private OnClickListener getSealListBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Eraser mode is left before picking a seal, so that drawView.paint is the normal
			// brush while stamping.
			if (PAINT_FLAG == 1) {
				changeToPaintModel();
			}
			Intent intent = new Intent();
			intent.setClass(DrawActivity.this, SealListActivity.class);
			startActivityForResult(intent, SEAL_CODE);
			overridePendingTransition(R.anim.activity_right_in_anim,
					R.anim.activity_left_out_anim);
		}
	};

	/**
	 * Case 0 builds a new Paint so that earlier effects are dropped. It restores size and colour
	 * from currentPaintSize and currentPaintColor and rebinds both drawView.paint and paint. The
	 * other cases pass the existing paint to the DrawView effect setters.
	 */
	private OnItemClickListener effectItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			switch (arg2) {
			case 0:
				Paint newPaint = new Paint(Paint.DITHER_FLAG);
				drawView.initPaint(newPaint);
				newPaint.setStrokeWidth(currentPaintSize);
				newPaint.setColor(currentPaintColor);
				drawView.paint = newPaint;
				paint = newPaint;
				Toast.makeText(DrawActivity.this, "画笔已切换普通效果",
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				drawView.setPaintRelief(paint);
				Toast.makeText(DrawActivity.this, "画笔已切换浮雕效果",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				drawView.setPaintSolid(paint);
				Toast.makeText(DrawActivity.this, "画笔已切换阴影效果",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				drawView.setPaintOuter(paint);
				Toast.makeText(DrawActivity.this, "画笔已切换荧光效果",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				drawView.setPaintNormal(paint);
				Toast.makeText(DrawActivity.this, "画笔已切换模糊效果",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				drawView.setPaintInner(paint);
				Toast.makeText(DrawActivity.this, "画笔已切换水墨效果",
						Toast.LENGTH_SHORT).show();
				break;
			}
			effectDialog.dismiss();
		}
	};

	/**
	 * The confirmed size is stored in currentPaintSize, so a later "normal" effect keeps it.
	 */
	private OnClickListener paintFontDialogSureBtnListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			currentPaintSize = effectDialog.getFontSize();
			paint.setStrokeWidth(currentPaintSize);
			effectDialog.dismiss();
		}
	};

	/**
	 * The eraser size goes only to cleanPaint and is not stored elsewhere.
	 */
	private OnClickListener cleanFontDialogSureBtnListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			int eraserSize = eraserSizeDialog.getFontSize();
			cleanPaint.setStrokeWidth(eraserSize);
			eraserSizeDialog.dismiss();
		}
	};

	private OnClickListener undoOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			System.out.println("撤销");
			// Undo is handled by DrawView; this activity only forwards the click.
			drawView.undo();
		}
	};

	/**
	 * Handles the album and camera buttons of the choice dialog and always dismisses the dialog
	 * afterwards.
	 */
	private OnClickListener dialogItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.open_album_btn:
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_CODE);
				break;
			case R.id.open_capture_btn:
				// The camera writes its photo to extra.jpg through EXTRA_OUTPUT. The break inside
				// the if skips the missing-card toast.
				if (SDCardUtil.existSDcard()) {
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					File outputFile = new File(outFileFloder, "extra.jpg");
					outPutFileUri = Uri.fromFile(outputFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutFileUri);
					startActivityForResult(intent, CAPTURE_CODE);
					break;
				}
				Toast.makeText(DrawActivity.this, "SD卡不存在或者已拔出", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			choiceDialog.dismiss();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.draw_menu, menu);
		return true;
	}

	/**
	 * Save clears isAlreadyDraw. Clean calls drawView.clean, resets the background to white and
	 * deletes the undo folder with flag false, which keeps the camera file. It then recreates the
	 * folder if it is gone.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			saveImage();
			break;
		case R.id.clean:
			drawView.clean();
			drawviewContent.setBackgroundColor(Color.WHITE);
			currentBgColor = Color.WHITE;
			isAlreadyDraw = false;
			deleteFloderFile(false);
			File undoFile = new File(undoSavePath);
			if (!undoFile.exists()) {
				undoFile.mkdirs();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled picker, camera or crop leaves everything
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == SEAL_CODE) {
				Bitmap sealBmp = null;
				String path = data.getStringExtra("Path");
				// An empty Path extra shows a failure toast and stays in the current mode.
				if (!path.equals("")) {
					// The view is given seal flag 1 while the activity uses 2;
					// changeCanvasBgBitmap repeats this mapping.
					drawView.PAINT_FLAG = 1;
					PAINT_FLAG = 2;
					effectBtn.setEnabled(false);
					colorBtn.setEnabled(false);
					effectBtn.setImageResource(R.drawable.ic_close);
					colorBtn.setImageResource(R.drawable.ic_close);
					// The returned relative path gets the server base prepended and is read
					// through FileUtil's cache, which is stored on the SD card when one exists and
					// under the app cache directory otherwise.
					path = BabyPainUtils.getServer() + path;
					try {
						if (SDCardUtil.existSDcard()) {
							FileUtil.path = BabyPainUtils.SD_IMAGE_CACHE;
						} else {
							FileUtil.path = getCacheDir()
									+ "/ImageCache/";
						}
						// On IOException the stack trace is printed and sealBmp stays null, and
						// seal mode is then left below.
						byte[] imgdata = FileUtil.readHashFile(path);
						sealBmp = BitmapFactory.decodeByteArray(imgdata, 0,
								imgdata.length);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Without a picture seal mode is left again, so no stamp is made without one.
					if (sealBmp == null) {
						changePaintBtnListener.onClick(paintBtn);
						Toast.makeText(this, "加载印章图片失败", Toast.LENGTH_SHORT).show();
						return;
					}

					// The old seal is recycled before being replaced; both fields refer to the
					// same bitmap, so they are cleared together.
					if (drawView.sealBitmap != null) {
						drawView.sealBitmap.recycle();
						drawView.sealBitmap = null;
					}
					if (sealCacheBmp != null) {
						sealCacheBmp.recycle();
						sealCacheBmp = null;
					}
					sealCacheBmp = sealBmp;
					drawView.sealBitmap = sealCacheBmp;
					titleView.setText(sealModelString);
					Toast.makeText(this, "已切换为印章状态", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "加载印章图片失败", Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == IMAGE_CODE) {
				Uri uri = data.getData();
				// getPath turns the content Uri into a file path through the MediaStore DATA
				// column.
				final String path = "" + getPath(uri);
				System.out.println(path);
				// Only all-lower or all-upper jpg, png and bmp endings pass; "photo.Jpg" is
				// rejected with the format toast.
				if (path.endsWith(".jpg") || path.endsWith(".JPG")
						|| path.endsWith(".png") || path.endsWith(".PNG")
						|| path.endsWith(".bmp") || path.endsWith(".BMP")) {
					final CustomDialog dialog = new CustomDialog(
							DrawActivity.this, R.style.dialog);
					dialog.setMessage("是否需要裁剪？");
					// "Original" loads the file as the background; "crop" first sends it to the
					// crop tool.
					dialog.setOkButton("原图", new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							changeCanvasBgBitmap(path);
							dialog.dismiss();
						}
					});
					dialog.setOk1Button("裁剪", new OnClickListener() {

						@Override
						public void onClick(View v) {
							File file = new File(path);
							startPhotoCrop(file);
							dialog.dismiss();
						}
					});
					dialog.setCancelButton("取消", null);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} else {
					Toast.makeText(DrawActivity.this, "请选择正确的图片格式",
							Toast.LENGTH_LONG).show();
				}
			} else if (requestCode == CAPTURE_CODE) {
				// 相机扫描后返回数据为null，当使用文件扫描时，返回Uri
				if (data != null) {
					// 判断是否为文件模式
					Uri uri = data.getData();
					// When the camera returns a Uri it is used like an album pick; otherwise the
					// photo is read from extra.jpg written through EXTRA_OUTPUT.
					if (uri != null) {
						final String path = "" + getPath(uri);
						final CustomDialog dialog = new CustomDialog(
								DrawActivity.this, R.style.dialog);
						dialog.setMessage("是否需要裁剪？");
						dialog.setOkButton("原图", new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								changeCanvasBgBitmap(path);
								dialog.dismiss();
							}
						});
						dialog.setOk1Button("裁剪", new OnClickListener() {

							@Override
							public void onClick(View v) {
								File file = new File(path);
								startPhotoCrop(file);
								dialog.dismiss();
							}
						});
						dialog.setCancelButton("取消", null);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					} else {
						extraFileStartActivity();
					}
				} else {
					extraFileStartActivity();
				}
			} else if (requestCode == CROP_CODE) {
				// The crop result is read from resultCropUri, set in startPhotoCrop, because the
				// crop intent asks for no returned data.
				if (resultCropUri != null) {
					String path = resultCropUri.getPath();
					System.out.println("crop path:" + path);
					changeCanvasBgBitmap(path);
				} else {
					System.out.println("Uri is Null");
				}
			}
		}
	}

	/**
	 * Replaces the canvas with a new DrawView built for the new background. The old view's drawing
	 * cache is recycled and its strokes are dropped. Background colour, brush and seal state are
	 * then copied onto the new view.
	 */
	private void changeCanvasBgBitmap(String path) {
		drawviewContent.removeAllViews();
		if (drawView.getDrawingCache() != null
				&& !drawView.getDrawingCache().isRecycled()) {
			drawView.getDrawingCache().recycle();
		}
		drawView = null;
		bgPath = path;
		initDrawView();
		drawView.bgColor = currentBgColor;
		// In eraser mode the new view erases too.
		drawView.paint = PAINT_FLAG == 1 ? cleanPaint : paint;
		// Seal mode survives the swap only if the cached seal bitmap is still there.
		if (PAINT_FLAG == 2 && sealCacheBmp != null) {
			drawView.PAINT_FLAG = 1;
			drawView.sealBitmap = sealCacheBmp;
		}
		drawView.setFocusable(true);
		drawView.setFocusableInTouchMode(true);
		drawviewContent.addView(drawView, 0);
	}

	/**
	 * The button tag and icons change to show the eraser as the next choice, and the colour button
	 * is enabled again.
	 */
	private void changeToPaintModel() {
		drawView.paint = paint;
		titleView.setText(paintModelString);
		PAINT_FLAG = 0;
		paintBtn.setTag("橡皮");
		paintBtn.setImageResource(R.drawable.ic_eraser_normal);
		paint_btn_text.setImageResource(R.drawable.eraser_btn_text);
		colorBtn.setEnabled(true);
		colorBtn.setImageResource(R.drawable.ic_paintcolor_normal);
	}

	/**
	 * Eraser mode draws with cleanPaint, and the colour button is disabled because only the brush
	 * colour can be picked.
	 */
	private void changeToEraserModel() {
		drawView.paint = cleanPaint;
		titleView.setText(eraserModelString);
		PAINT_FLAG = 1;
		paintBtn.setTag("画笔");
		paintBtn.setImageResource(R.drawable.ic_paint_normal);
		paint_btn_text.setImageResource(R.drawable.paint_btn_text);
		colorBtn.setEnabled(false);
		colorBtn.setImageResource(R.drawable.ic_close);
	}

	/**
	 * The dialog is kept in a field so the inner listeners can dismiss it. "Yes" saves and then
	 * finishes; "no" finishes without saving. A failed save leaves the screen open.
	 */
	private void saveDialog() {
		dialog = new CustomDialog(this, R.style.dialog);
		dialog.setIcon(R.drawable.dialog_warning);
		dialog.setTitle("提醒");
		dialog.setMessage("尚未保存，是否保存？");
		dialog.setOkButton("是", new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveImage();
				dialog.dismiss();
				// A failed save keeps the screen open, so the drawing is not lost.
				if (isAlreadyDraw)
					return;
				finish();
			}
		});
		dialog.setOk1Button("否", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setCancelButton("取消", null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * bgColor is set before the drawing cache is read, so the saved PNG includes the background
	 * colour. After writing, bgColor is set to transparent so the frame's own background shows
	 * through again. The file is named <stamp>.png under SD_DRAW_SAVE, and a missing card or
	 * failed write only shows a toast. Only a written picture clears isAlreadyDraw.
	 */
	private void saveImage() {
		drawView.bgColor = currentBgColor;
		drawView.invalidate();
		Bitmap bitmap = drawView.getDrawingCache();
		try {
			if (!SDCardUtil.existSDcard()) {
				Toast.makeText(this, "保存失败,SD卡不存在或已拔出", Toast.LENGTH_SHORT)
						.show();
			} else {
				File fPath = new File(BabyPainUtils.SD_DRAW_SAVE);
				if (!fPath.exists()) {
					fPath.mkdirs();
				}
				// 当前系统时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String fName = sdf
						.format(new Date(System.currentTimeMillis()))
						+ ".png";
				String savePath = BabyPainUtils.SD_DRAW_SAVE+fName;
				FileOutputStream fos =
						new FileOutputStream(new File(BabyPainUtils.SD_DRAW_SAVE
								+ fName));
				bitmap.compress(
						Bitmap.CompressFormat.PNG,
						100,
						fos);
				fos.close();
				drawView.bgColor = getResources().getColor(R.color.transparent);
				drawView.invalidate();
				Toast.makeText(this, "保存成功  " + savePath , Toast.LENGTH_LONG).show();
				
				// The leftover file with this activity's timestamped cache name is removed once a
				// real save succeeds.
				File cacheImageFile = new File(BabyPainUtils.SD_DRAW_SAVE+saveImageName);
				if (cacheImageFile.exists()) {
					cacheImageFile.delete();
				}
				isAlreadyDraw = false;
			}
		} catch (IOException e) {
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * The first back-key down while isAlreadyDraw is true opens saveDialog. That event is not
	 * passed to super, so the default back handling does not run. Repeats and other keys go
	 * through normally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if (DrawActivity.isAlreadyDraw) {
				saveDialog();
				flag = false;
			} else {
				flag = super.dispatchKeyEvent(event);
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * With flag true it also deletes the file at MainActivity.pathString. The undo folder is
	 * always deleted recursively. run() is called directly, so all of this happens on the calling
	 * thread before the method returns.
	 */
	private void deleteFloderFile(final Boolean flag) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				if (flag) {
					File extraFile = new File(MainActivity.pathString);
					if (extraFile.exists()) {
						extraFile.delete();
					}
				}
				File file = new File(undoSavePath);
				if (file.exists()) {
					FileUtil.RecursionDeleteFile(file);
				}
			}
		};
		thread.run();
	}

	/**
	 * Asks the system crop activity for a crop with the aspect ratio MainActivity.scW:scH and an
	 * output size of 200 times each. For example, scW 3 and scH 4 give 600.0 x 800.0. The result
	 * goes to crop.jpg in SD_EXTRA_OUTPUT with return-data false, and the CROP_CODE branch reads
	 * it from there.
	 */
	public void startPhotoCrop(File file) {
		cropUri = Uri.fromFile(file);
		resultCropUri = Uri.fromFile(new File(BabyPainUtils.SD_EXTRA_OUTPUT
				+ "crop.jpg"));
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(cropUri, "image/*");
		intent.putExtra("aspectX", MainActivity.scW);
		intent.putExtra("aspectY", MainActivity.scH);
		intent.putExtra("outputX", (double) 200 * MainActivity.scW);
		intent.putExtra("outputY", (double) 200 * MainActivity.scH);
		intent.putExtra("return-data", false);
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, resultCropUri);
		intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
		startActivityForResult(intent, CROP_CODE);
	}

	/**
	 * Used when the camera returns no Uri. It requires extra.jpg to exist. "Original" loads
	 * MainActivity.pathString, while "crop" works on extraFile.
	 */
	private void extraFileStartActivity() {
		final File extraFile = new File(outFileFloder, "extra.jpg");
		if (extraFile.exists()) {
			final CustomDialog dialog = new CustomDialog(DrawActivity.this,
					R.style.dialog);
			dialog.setMessage("是否需要裁剪？");
			dialog.setOkButton("原图", new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					changeCanvasBgBitmap(MainActivity.pathString);
					dialog.dismiss();
				}
			});
			dialog.setOk1Button("裁剪", new OnClickListener() {

				@Override
				public void onClick(View v) {
					startPhotoCrop(extraFile);
					dialog.dismiss();
				}
			});
			dialog.setCancelButton("取消", null);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			Toast.makeText(DrawActivity.this, "选择的照片不存在", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Queries only the DATA column and returns its value from the first row; without a cursor, that
	 * column or a row it returns null. managedQuery leaves the cursor's lifecycle to the
	 * activity.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	/**
	 * super.finish comes first. Then the drawing cache is recycled, drawView is cleared,
	 * isAlreadyDraw is reset, the camera file and undo folder are deleted, and the reverse slide
	 * transition is set.
	 */
	@Override
	public void finish() {
		super.finish();
		if (drawView.getDrawingCache() != null
				&& !drawView.getDrawingCache().isRecycled()) {
			drawView.getDrawingCache().recycle();
		}
		drawView = null;
		isAlreadyDraw = false;
		System.gc();
		deleteFloderFile(true);
		overridePendingTransition(R.anim.activity_left_in_anim,
				R.anim.activity_right_out_anim);
	}
}
