/*
 * Shows a bottom-anchored dialog with a seek bar for choosing a size, a label that tracks it and a
 * confirm button wired to the caller's listener. The starting progress comes from the constructor
 * and is applied in onCreate; the label changes on every move, but fontSize, read through
 * getFontSize, is updated only when a drag ends. Callers open it with showDialog, which drops the
 * title bar and positions the window before show.
 */
package com.garvefen.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvefen.babypaint.R;

public class CustomSeekBarDialog extends AlertDialog {
	
	private Window window = null;
	
	private TextView seekbarText;
	/** 滑动条的值 */
	private int fontSize;
	private SeekBar seekBar;
	private Button sureBtn;
	
	/** 确定按钮的监听器 */
	private View.OnClickListener sureBtnListener;
	
	@SuppressWarnings("deprecation")
	public CustomSeekBarDialog(Context context, int theme, int progress, View.OnClickListener sureBtnListener) {
		super(context, theme);
		
		this.sureBtnListener = sureBtnListener;
		this.fontSize = progress;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.seekbar_dialog);

		sureBtn = (Button) findViewById(R.id.sure_btn);
		sureBtn.setOnClickListener(sureBtnListener);

		seekbarText = (TextView) findViewById(R.id.font_size_textview);
		seekbarText.setText("大小:" + fontSize);

		seekBar = (SeekBar) findViewById(R.id.font_seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		// Fires onProgressChanged, so the label is rewritten with the same value; fontSize is
		// untouched.
		seekBar.setProgress(fontSize);
	}

	/** 滑动条监听器 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Reading getFontSize mid-drag therefore returns the previous value.
			fontSize = seekBar.getProgress();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// 进度更新的时候，动态的设置文字
			seekbarText.setText("大小:" + progress);
		}
	};
	
	public void showDialog(int x, int y) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		windowDeploy(x, y);
		
		show();
	}
	
	@SuppressWarnings("deprecation")
	public void windowDeploy(int x, int y) {
		window = getWindow(); // 得到对话框窗口．
		window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		
		WindowManager.LayoutParams wl = window.getAttributes();
		//x,y坐标设置
		wl.x = x; // 这两行设置了对话框的位置.０为中间
		wl.y = y;
		wl.gravity = Gravity.BOTTOM;
		
		// 设置显示位置
		window.setAttributes(wl);
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	public void setFontSize(int fontSize) {
		// Takes effect on the seek bar only if called before onCreate; afterwards it changes the
		// stored value alone.
		this.fontSize = fontSize;
	}
}
