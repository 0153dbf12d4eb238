/*
 * A fixed-size finger-painting view with a bounded, file-backed undo history. A touch either
 * traces a smoothed path or stamps a bitmap. When the finger lifts, the result is drawn into an
 * off-screen cache bitmap, and the next onDraw copies the whole view as a snapshot.
 * SaveCacheBitmapTask writes each snapshot to a numbered PNG in the background and records its
 * path in a list of at most six. undo drops the newest snapshot and redraws the previous one into
 * a fresh cache, but only while taskCount shows no pending save.
 */
package com.garvefen.babypaint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garvefen.utils.BabyPainUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

public class DrawView extends View {

	private Context context;
	/**
	 * This is the stroke in progress: it is drawn live over the cache, then moved into cacheCanvas
	 * and reset when the finger lifts.
	 */
	private Path path = null;
	private int canvasW;
	private int canvasH;
	private float preX;
	private float preY;
	private Canvas cacheCanvas = null;
	/**
	 * Holds every committed stroke and stamp. cacheCanvas draws into it, and undo and clean
	 * replace the two together.
	 */
	private Bitmap cacheBitmap = null;
	/**
	 * When set, this is painted under the cache instead of bgColor.
	 */
	private Bitmap bgBitmap = null;
	/**
	 * Set when the finger lifts, so the following onDraw saves a snapshot once the committed
	 * stroke is visible.
	 */
	private boolean isTouchUp = false;
	private boolean isFirstSave = true;
	/**
	 * Numbers the snapshot files and is raised before each save, so the first snapshot after
	 * creation or clean is number 1.
	 */
	private int saveCount = 0;
	/**
	 * Paths of saved snapshots, oldest first. Both the UI thread and the save tasks change this
	 * list.
	 */
	private List<String> saveBmpPathList;
	public String saveImageName = "cache.png";
	public int bgColor = Color.TRANSPARENT;// 设置默认背景色
	public Paint paint = null;
	/**
	 * A value of 0 selects freehand drawing; any other value stamps sealBitmap, which must then be
	 * non-null.
	 */
	public int PAINT_FLAG = 0;
	public Bitmap sealBitmap = null;
	/**
	 * Counts save tasks that have started but not yet finished.
	 */
	private AtomicInteger taskCount = new AtomicInteger(0);

	public DrawView(Context context) {
		super(context);
	}

	/**
	 * Width and height fix both the view's layout size and the cache bitmap, so snapshots line up
	 * with the cache at (0, 0).
	 */
	public DrawView(Context context, int canvasW, int canvasH) {
		super(context);
		this.context = context;
		this.canvasW = canvasW;
		this.canvasH = canvasH;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.canvasW, this.canvasH,Gravity.CENTER);
		setLayoutParams(layoutParams);
		// saveCacheBitmap captures snapshots from this drawing cache.
		this.setDrawingCacheEnabled(true);// 开启绘制缓存
		saveBmpPathList = new ArrayList<String>();
		path = new Path();// 当前的绘制区path
		paint = new Paint(Paint.DITHER_FLAG);
		cacheBitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);// 缓存的图片
		cacheCanvas = new Canvas(cacheBitmap);// 缓存区
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Layers are painted bottom to top: background, committed cache, then the live path. A
		// snapshot taken from the drawing cache therefore includes the background too.
		Paint bmpPaint = new Paint();
		if (bgBitmap != null) {
			canvas.drawBitmap(bgBitmap, 0, 0, bmpPaint);
		} else {
			canvas.drawColor(bgColor);
		}
		canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
		canvas.drawPath(path, paint);

		// The first draw after creation or after clean saves a snapshot of the blank canvas, which
		// gives undo something to go back to.
		if (isFirstSave) {
			isFirstSave = false;
			System.out.println("第一次保存图片saveCount:" + saveCount);
			// For example, after clean saveCount is 0, so the blank canvas becomes snapshot 1 and
			// the first stroke becomes snapshot 2.
			saveCount++;
			saveCacheBitmap(saveCount);
		}
		// 在UP的时候执行保存图片、保证每绘制一步都会有一张图片保存
		if (isTouchUp) {
			isTouchUp = false;
			System.out.println("saveCount:" + saveCount + ",isTouchUp:"
					+ isTouchUp);
			saveCount++;
			saveCacheBitmap(saveCount);
		}
	}

	// 撤销
	public void undo() {
		System.out.println("Undo--------Size:" + saveBmpPathList.size()
				+ ",TaskCount:" + taskCount);
		// At least two snapshots are needed, because the newest is discarded and the one before it
		// becomes the canvas. While any save task is pending, nothing happens.
		if (saveBmpPathList.size() >= 2) {
			if (taskCount.get() == 0) {
				// 删除文件
				deleteBmp(saveBmpPathList.get(saveBmpPathList.size() - 1));
				saveBmpPathList.remove(saveBmpPathList.size() - 1);
				// Appending "" turns a null entry into the string "null", which the next check
				// rejects.
				String bmpPath = saveBmpPathList
						.get(saveBmpPathList.size() - 1) + "";
				if (!bmpPath.equals("null") && !bmpPath.equals("")) {
					// 先回收原缓存图片、再重新创建
					if (cacheBitmap != null) {
						cacheBitmap.recycle();
						cacheBitmap = null;
					}
					// The cache is rebuilt empty and the earlier snapshot is drawn onto it at (0,
					// 0), removing every stroke made since then.
					cacheBitmap = Bitmap.createBitmap(canvasW, canvasH,
							Bitmap.Config.ARGB_8888);
					cacheCanvas = new Canvas(cacheBitmap);// 缓存区
					Bitmap returnBmp = readBitmap(saveBmpPathList.get(saveBmpPathList.size() - 1));
					System.out.println(saveBmpPathList.get(saveBmpPathList.size() - 1));
					if (returnBmp != null) {
						Paint bmPaint = new Paint(Paint.DITHER_FLAG);
						initPaint(bmPaint);
						cacheCanvas.drawBitmap(returnBmp.copy(Bitmap.Config.ARGB_8888,true), 0,0, bmPaint);
						invalidate();
						returnBmp.recycle();
						System.out.println("undo success....");
					} else {
						System.out.println("读取的图片为空");
						Toast.makeText(context, "读取的图片为空",500).show();
					}
				}
			}
		} else {
			Toast.makeText(context, "已无法撤销",500).show();
		}
	}

	/**
	 * Empties the committed drawing and forgets the undo history. The list is cleared under the
	 * same lock the save task uses.
	 */
	public void clean() {
		// 先回收原缓存图片、再重新创建
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		cacheBitmap = Bitmap.createBitmap(canvasW, canvasH,Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cacheBitmap);// 缓存区
		// Setting isFirstSave again makes the next onDraw save a new blank base snapshot.
		isFirstSave = true;
		saveCount = 0;
		synchronized (saveBmpPathList) {
			saveBmpPathList.clear();
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (PAINT_FLAG == 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// In freehand mode, each move adds a quadratic curve whose control point is the
				// previous touch point, which rounds the path between samples.
				path.moveTo(x, y);// 隐藏点的移动
				preX = x;
				preY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Bezier、贝塞尔曲线
				/**
				 * 参数1： x轴控制点 参数2：y轴控制点 参数3：目标点的x轴坐标 参数4：目标点的y轴坐标
				 */
				path.quadTo(preX, preY, x, y);
				preX = x;
				preY = y;
				break;
			case MotionEvent.ACTION_UP:
				// Once committed to the cache the path is reset, so onDraw no longer draws it
				// separately.
				cacheCanvas.drawPath(path, paint);
				path.reset();
				isTouchUp = true;
				break;
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// 让图片边心移动到手指的位置
				float sealBmpX = x - sealBitmap.getWidth() / 2;
				float sealBmpY = y - sealBitmap.getHeight() / 2;
				cacheCanvas.drawBitmap(sealBitmap, sealBmpX, sealBmpY, paint);
				isTouchUp = true;
				break;
			default:
				break;
			}
		}
		// Every handled event, including down and move, marks the activity as drawn and repaints
		// the view.
		DrawActivity.isAlreadyDraw = true;
		invalidate();
		return true;
	}

	// 初始化画笔
	public void initPaint(Paint targetPaint) {
		if (targetPaint == null) {
			targetPaint = new Paint(Paint.DITHER_FLAG);
		}
		// Round caps and joins, plus a corner effect of radius 10, soften the 10-pixel black
		// stroke.
		targetPaint.setPathEffect(new CornerPathEffect(10));
		targetPaint.setColor(Color.BLACK);
		targetPaint.setStyle(Paint.Style.STROKE);// 绘出的图形为空心
		targetPaint.setStrokeWidth(10);
		targetPaint.setStrokeCap(Paint.Cap.ROUND);
		targetPaint.setStrokeJoin(Paint.Join.ROUND);
		targetPaint.setAntiAlias(true);// 消除画笔锯齿
		targetPaint.setDither(true);// 开启抖动
	}

	// 浮雕
	public void setPaintRelief(Paint targetPaint) {
		float[] direction = new float[] { 1, 1, 1 };
		float light = 0.4f;// 光源的强度 （0~1）
		float specular = 6;// 反射系数
		float blur = 3.5f;// 模糊系数
		// Light comes from direction (1, 1, 1), with ambient 0.4, specular 6 and blur radius 3.5.
		EmbossMaskFilter emboss = new EmbossMaskFilter(direction, light,
				specular, blur);
		targetPaint.setMaskFilter(emboss);
	}

	// 实心加外发光
	public void setPaintSolid(Paint targetPaint) {
		// Each glow variant uses a blur radius of 20 and differs only in the blur style.
		BlurMaskFilter maskFilter = new BlurMaskFilter(20, BlurMaskFilter.Blur.SOLID);
		targetPaint.setMaskFilter(maskFilter);
	}

	// 外发光
	public void setPaintOuter(Paint targetPaint) {
		BlurMaskFilter maskFilter = new BlurMaskFilter(20, BlurMaskFilter.Blur.OUTER);
		targetPaint.setMaskFilter(maskFilter);
	}

	// 正常
	public void setPaintNormal(Paint targetPaint) {
		BlurMaskFilter maskFilter = new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL);
		targetPaint.setMaskFilter(maskFilter);
	}

	// 内发光
	public void setPaintInner(Paint targetPaint) {
		BlurMaskFilter maskFilter = new BlurMaskFilter(20, BlurMaskFilter.Blur.INNER);
		targetPaint.setMaskFilter(maskFilter);
	}

	// 橡皮擦--被定义为一种像素运算
	public void setPaintClean(Paint targetPaint) {
		initPaint(targetPaint);
		targetPaint.setColor(Color.GRAY);
		// CLEAR sets the cache pixels it touches to transparent, so the background shows through
		// where the user erases. The paint also becomes the view's current paint.
		Xfermode xFermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		targetPaint.setXfermode(xFermode);
		paint = targetPaint;
	}

	public Bitmap getBgBitmap() {
		return bgBitmap;
	}

	public void setBgBitmap(Bitmap bgBitmap) {
		this.bgBitmap = bgBitmap;
	}

	public void setSaveImageName(String saveImageName) {
		this.saveImageName = saveImageName;
	}

	// 保存缓存图片
	public void saveCacheBitmap(int saveCount) {
		this.buildDrawingCache();
		// 获取当前图片-克隆
		Bitmap bmp = this.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
		Map<String, Bitmap> paramsMap = new HashMap<String, Bitmap>();
		// The map carries a single entry: the snapshot number as the key and its bitmap as the
		// value.
		paramsMap.put(saveCount + "", bmp);
		// The task is counted before it starts, so undo waits for it from now on.
		taskCount.incrementAndGet();
		new SaveCacheBitmapTask().execute(paramsMap);
		this.destroyDrawingCache();
	}

	// 保存图片
	public void saveBmp(Bitmap bitmap, String pathName) {
		try (FileOutputStream fos = new FileOutputStream(new File(pathName))) {
			// PNG is lossless, so the quality value of 100 is ignored. Failures are only printed.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 读取图片
	public Bitmap readBitmap(String pathName) {
		Bitmap bmp = null;
		try {
			File file = new File(pathName);
			// A missing file, a read error or bytes that cannot be decoded all yield null.
			if (file.exists()) {
				InputStream inputstream = new FileInputStream(file);
				// The buffer grows as 1 KB chunks are appended, collecting the whole file before
				// decoding.
				ByteArrayBuffer baf = new ByteArrayBuffer(1024);
				byte[] bt = new byte[1024];
				int len = 0;
				try (inputstream) {
					while ((len = inputstream.read(bt)) != -1) {
						baf.append(bt, 0, len);
					}
				}
				bmp = BitmapFactory.decodeByteArray(baf.toByteArray(), 0,baf.toByteArray().length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	// 删除撤销保存的图片
	public void deleteBmp(final String pathName) {
		// Deletion runs on its own thread, so undo does not wait on file I/O.
		new Thread() {
			@Override
			public void run() {
				super.run();
				File deleteFile = new File(pathName);
				if (deleteFile.exists()) {
					deleteFile.delete();
				}
			}
		}.start();
	}

	public class SaveCacheBitmapTask extends
			AsyncTask<Map<String, Bitmap>, Void, Integer> {

		// 参数：1.执行参数、2.后台任务执行进度、3.后台执行任务完毕后的返回值
		@Override
		protected Integer doInBackground(Map<String, Bitmap>... params) {
			// taskCount is raised on the UI thread before the task starts and lowered at its end;
			// undo only runs when it reads zero, so a file still being written is never restored.
			// 如果任务数是0、就可以进行撤销
			String key = params[0].keySet().iterator().next();
			// Only the single entry of the first map is used.
			Bitmap saveBitmap = params[0].get(key);
			// 保存图片的路径
			String savePathName = BabyPainUtils.SD_DRAW_SAVE + saveImageName;
			System.out.println("SDFilesDir:" + savePathName);
			// The snapshot file name is the save counter, so after a clean resets the counter the
			// old numbered files are overwritten.
			String saveLocalPathName = DrawActivity.undoSavePath + key + ".png";
			System.out.println("DataFilesDir:" + saveLocalPathName);
			// The file is written before its path is listed. Clean clears the list on the UI
			// thread, so it is changed under its lock here.
			saveBmp(saveBitmap, saveLocalPathName);
			if (params[0] != null) synchronized (saveBmpPathList) {
				// When six snapshots are already listed, the oldest is dropped and its file
				// deleted before the new path is added. For example, after the blank canvas and
				// seven strokes, saves 3 to 8 remain.
				if (saveBmpPathList.size() == 6) {
					String deletePath = saveBmpPathList.get(0);
					saveBmpPathList.remove(0);
					saveBmpPathList.add(saveLocalPathName);
					File deleteFile = new File(deletePath);
					if (deleteFile.exists()) {
						deleteFile.delete();
					}
					System.out.println("删除第一个图片:" + deletePath + ",Size:"+ saveBmpPathList.size());
				} else {
					saveBmpPathList.add(saveLocalPathName);
				}
				System.out.println("内部保存---------" + saveLocalPathName + ","+ saveBmpPathList.size());
				// The copy made in saveCacheBitmap is no longer needed once it is written.
				saveBitmap.recycle();
				System.out.println("保存要撤销的图片到内存中Size:" + saveBmpPathList.size());
			}
			// The count is lowered last, so undo can proceed only after both the file and the list
			// are updated.
			return taskCount.decrementAndGet();
		}
	}

}
