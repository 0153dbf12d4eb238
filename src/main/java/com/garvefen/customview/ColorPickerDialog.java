/*
 * Dialog that edits one colour. onCreate builds the layout in code: a title, a swatch, three 0–255
 * sliders seeded from the starting colour, and a confirm button. Each slider change rebuilds the
 * color field from all three sliders and repaints the swatch. Confirm hands that field to the
 * listener and closes. Until a slider moves, the starting colour is passed back unchanged, alpha
 * included. After a move, Color.rgb always yields an opaque colour.
 */
package com.garvefen.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvefen.babypaint.R;

/**
 * 颜色选择框：红、绿、蓝三个滑动条从给定颜色开始，色块显示当前颜色，确定后交给监听器。
 */
public class ColorPickerDialog extends AlertDialog {

	private String title;
	/**
	 * Current colour, shared by the slider handler and the confirm button.
	 */
	private int color;
	private OnColorChangedListener listener;

	private View colorView;
	/**
	 * Slots in order red, green, blue; the change handler reads them by index.
	 */
	private SeekBar[] seekBars = new SeekBar[3];

	public ColorPickerDialog(Context context, int theme, int color, String title,
			OnColorChangedListener listener) {
		super(context, theme);
		this.color = color;
		this.title = title;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		layout.addView(titleView);

		colorView = new View(context);
		colorView.setBackgroundColor(color);
		// The swatch is 120 pixels high, in raw pixels, and as wide as the dialog.
		layout.addView(colorView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 120));

		// For example, 0xff3366cc seeds the sliders with 51, 102 and 204.
		int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < seekBars.length; i++) {
			seekBars[i] = new SeekBar(context);
			seekBars[i].setMax(255);
			seekBars[i].setProgress(values[i]);
			layout.addView(seekBars[i]);
		}
		// Listeners go on only after every slot is filled and seeded. Inside the first loop, a
		// listener fired by setProgress would read a slot that is still null.
		for (SeekBar seekBar : seekBars) {
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		}

		Button sureBtn = new Button(context);
		sureBtn.setText(R.string.sure);
		sureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener passed to the constructor must not be null; it is called here
				// without a check.
				listener.colorChanged(color);
				dismiss();
			}
		});
		layout.addView(sureBtn);
		setContentView(layout);
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// All three sliders are read, not just the one that moved, so one handler serves every
			// slider.
			color = Color.rgb(seekBars[0].getProgress(), seekBars[1].getProgress(),
					seekBars[2].getProgress());
			colorView.setBackgroundColor(color);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	/**
	 * 与 CustomChoiceDialog 相同：必须是第一次显示。
	 */
	public void showDialog(int x, int y) {
		// requestWindowFeature fails once content exists. onCreate sets content during the first
		// show(), which is why this must run before it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = x;
		wl.y = y;
		// With Gravity.BOTTOM, y is an offset up from the bottom edge and x an offset from the
		// centre.
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);
		show();
	}

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
