package com.garvefen.babypaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stacks the bitmaps of bitmapMap at the top-left corner and recolours a region on touch. The map
 * is shared with the caller, never copied, so edits to a bitmap show up in both places.
 */
public class TemplateDrawView extends View {
	
	private Paint paint;
	private Map<String, Bitmap> bitmapMap;
	private int viewWidth;
	private int viewHeight;
	private int paintColor = Color.RED;
	
	public TemplateDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawingCacheEnabled(true);
		
		bitmapMap = new HashMap<String, Bitmap>();
	}
	
	/**
	 * The size given here also becomes the FrameLayout params, so each bitmap should be at least
	 * viewWidth by viewHeight or a touch can land outside it.
	 */
	public TemplateDrawView(Context context, Map<String, Bitmap> bitmapMap, int viewWidth, int viewHeight) {
		super(context);
		setDrawingCacheEnabled(true);
		paintColor = getResources().getColor(R.color.color1);
		
		this.bitmapMap = bitmapMap;
		
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		//设置TemplateDrawView在父View中的layout位置
		this.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER));
		
		// Only this constructor creates paint, so draw() passes a null paint when the view is
		// inflated from XML.
		paint = new Paint(Paint.DITHER_FLAG);
		
		//每条线条之间的连接点处理
		paint.setPathEffect(new CornerPathEffect(10));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		
		//打开抗锯齿标志和防抖动标志
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		//alpha0：透明  alpha1:不透明
		Iterator<Map.Entry<String, Bitmap>> iter = bitmapMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			String key = entry.getKey();
			canvas.drawBitmap(bitmapMap.get(key), 0, 0, paint);
		}
		canvas.save();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		final float pressX = event.getX();
		final float pressY = event.getY();
		
		Iterator<Map.Entry<String, Bitmap>> iter = bitmapMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			String key = entry.getKey();
			Bitmap bmp = bitmapMap.get(key);
			
			// getPixel throws if the touch is outside the bitmap, for example a drag past the
			// edge. A negative coordinate also throws after the int cast.
			// Such a touch fills nothing in this layer.
			if (pressX < 0 || pressY < 0 || pressX >= bmp.getWidth() || pressY >= bmp.getHeight())
				continue;
			int pressColor = bmp.getPixel((int)pressX, (int)pressY);
			// Only a non-transparent pixel in a layer other than key "1" triggers a fill, so layer
			// "1" is never recoloured.
			if (pressColor != Color.TRANSPARENT && !key.equals("1")) {
				
				// Every opaque pixel of the layer gets paintColor, not just a connected area. The
				// bitmap must be mutable, or setPixel throws.
				for (int y = 0; y < bmp.getHeight(); y++) {
					for (int x = 0; x < bmp.getWidth(); x++) {
						int pixel = bmp.getPixel(x, y);
						if (pixel != Color.TRANSPARENT) {
							bmp.setPixel(x, y, paintColor);
						}
					}
				}
				
			}
		}
		
		// This runs on every touch event, including a move or an up and a touch that filled
		// nothing.
		TemplateDrawActivity.isAlreadyDraw = true;
		invalidate();
		return super.onTouchEvent(event);
	}

	public int getPaintColor() {
		return paintColor;
	}

	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
	}

}
