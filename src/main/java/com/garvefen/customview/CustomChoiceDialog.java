/*
 * Shows a bottom-anchored dialog with three buttons for opening the album, opening the camera and
 * cancelling, each wired to a click listener passed in through a constructor. The listeners are
 * stored at construction and attached in onCreate, once the layout is inflated. Callers use
 * showDialog, which drops the title bar and positions the window before calling show, so these
 * steps run before onCreate sets the content view.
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

import com.garvefen.babypaint.R;

/**
 * 自定义选择框
 *
 */
public class CustomChoiceDialog extends AlertDialog{
	
	
	private View.OnClickListener openAlbumListener;
	private View.OnClickListener openCaptureListener;
	private View.OnClickListener cancelListener;
	
	private Button openAlbumBtn;
	private Button openCaptureBtn;
	private Button cancelBtn;
	
	private Window window=null;
	
	@SuppressWarnings("deprecation")
	public CustomChoiceDialog(Context context, int theme) {
		// Leaves all three listeners null, so the buttons get no click handler.
		super(context, theme);
	}
	
	public CustomChoiceDialog(Context context, int theme,
			android.view.View.OnClickListener dialogItemOnClickListener) {
		super(context, theme);
		
		// One listener serves all three buttons, so it must tell them apart, for example by the
		// clicked view's id.
		this.openAlbumListener = dialogItemOnClickListener;
		this.openCaptureListener = dialogItemOnClickListener;
		this.cancelListener = dialogItemOnClickListener;
	}

	public CustomChoiceDialog(Context context, int theme,
			android.view.View.OnClickListener openAlbumListener,
			android.view.View.OnClickListener openCaptureListener,
			android.view.View.OnClickListener cancelListener) {
		super(context, theme);
		
		this.openAlbumListener = openAlbumListener;
		this.openCaptureListener = openCaptureListener;
		this.cancelListener = cancelListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设置Dialog显示的内容为open_album_dialog
		setContentView(R.layout.open_album_dialog);
		
		//三个按钮：开启相册，开启照相机，取消
		openAlbumBtn = (Button)findViewById(R.id.open_album_btn);
		openCaptureBtn = (Button)findViewById(R.id.open_capture_btn);
		cancelBtn = (Button)findViewById(R.id.cancel_btn);
		
		openAlbumBtn.setOnClickListener(openAlbumListener);
		openCaptureBtn.setOnClickListener(openCaptureListener);
		cancelBtn.setOnClickListener(cancelListener);
	}
	
	public void showDialog(int x, int y) {
	    // Must come before show, because show triggers onCreate and setContentView, after which a
	    // window feature can no longer be requested.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		windowDeploy(x, y);
		
		// 设置可取消  
		setCanceledOnTouchOutside(true);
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
		// With bottom gravity, wl.y is the distance up from the bottom edge of the screen, so y =
		// 0 places the dialog flush against the bottom.
		wl.gravity = Gravity.BOTTOM;
		
		// 设置显示位置
		window.setAttributes(wl);
	}

}
