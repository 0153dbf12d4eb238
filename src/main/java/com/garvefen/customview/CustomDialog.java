/*
 * Builds a dialog with an icon, a title, an optional message and up to three buttons, all
 * configured through setters before it is created. The setters only store text, icons, flags and
 * listeners in fields; onCreate inflates the layout and copies them into the views, so a setter
 * called after the dialog's first creation does not change what is shown. Every button starts
 * hidden and is shown only when its setter has been called.
 */
package com.garvefen.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.babypaint.R;

public class CustomDialog extends Dialog {

	private ImageView titleImageView;// title中的图片
	private TextView titleTextView;// title中的文本
	private TextView messageTextView;// 主体内容

	private Button okButton;// 下部的提示信息---确定--一个按钮
	private Button ok1Button;// 下部的提示信息---确定--两个按钮
	private Button cancelButton;// 下部的提示信息---取消

	private CharSequence titleString = "提醒";// title中的文本信息
	private CharSequence messageString = null;// 主体部份文本

	private CharSequence okString = "确定";// 确定字样
	private CharSequence ok1String = "其他";// 其他字样
	private CharSequence cancelString = "取消";// 取消字样

	/**
	 * Default title icon, replaced by setIcon.
	 */
	private int resId = R.drawable.dialog_warning;

	private boolean isShowOkBtn = false;
	private boolean isShowOk1Btn = false;
	private boolean isShowCancelBtn = false;

	private View.OnClickListener okOnClickListener;// 确定按钮点击方法
	private View.OnClickListener ok1OnClickListener;// 两个确定按钮的点击方法
	private View.OnClickListener cancelOnClickListener;// 取消按钮的点击方法

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);

		titleImageView = (ImageView) findViewById(R.id.dialog_title_image);
		titleTextView = (TextView) findViewById(R.id.dialog_title_text);
		messageTextView = (TextView) findViewById(R.id.dialog_message_text);
		okButton = (Button) findViewById(R.id.dialog_ok_btn);
		ok1Button = (Button) findViewById(R.id.dialog_ok1_btn);
		cancelButton = (Button) findViewById(R.id.dialog_cancel_btn);

		// 赋值
		titleImageView.setImageResource(resId);
		titleTextView.setText(titleString);

		okButton.setText(okString);
		ok1Button.setText(ok1String);
		cancelButton.setText(cancelString);

		// A null message hides the message view entirely rather than leaving an empty line.
		if (messageString != null) {
			messageTextView.setText(messageString);
		} else {
			messageTextView.setVisibility(View.GONE);
		}

		// 判断下面是一个按钮还是两个按钮还是三个按钮
		okButton.setVisibility(View.GONE);
		ok1Button.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);

		if (isShowOkBtn) {
			okButton.setVisibility(View.VISIBLE);
			okButton.setOnClickListener(okOnClickListener);
		}

		if (isShowOk1Btn) {
			ok1Button.setVisibility(View.VISIBLE);
			ok1Button.setOnClickListener(ok1OnClickListener);
		}
		if (isShowCancelBtn) {
			cancelButton.setVisibility(View.VISIBLE);
			// Without a listener the cancel button still closes the dialog, while the ok buttons
			// get whatever listener was given, which may be null.
			if (cancelOnClickListener != null) {
				cancelButton.setOnClickListener(cancelOnClickListener);
			} else {
				cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}

		}

	}

	/**
	 * 设置对话框图标，必须在create()之前修改
	 */
	public void setIcon(int resId) {
		this.resId = resId;
	}

	/**
	 * 设置标题，必须在create()之前修改
	 */
	@Override
	public void setTitle(CharSequence title) {
		// Stores the text for the layout's title view only; the superclass title is not set, so
		// this has no effect on a window title.
		this.titleString = title;
	}

	/**
	 * 设置中间显示的message
	 */
	public void setMessage(CharSequence message) {
		this.messageString = message;
	}

	/**
	 * 设置确定按钮
	 * 
	 * @param title
	 *            按钮标题
	 * @param onClick
	 *            按钮监听器
	 */
	public void setOkButton(CharSequence title,
			final android.view.View.OnClickListener onClick) {
		// Marks the button as shown and records its text and listener for onCreate to apply.
		isShowOkBtn = true;
		okString = title;
		okOnClickListener = onClick;
	}

	public void setOk1Button(CharSequence title,
			final android.view.View.OnClickListener onClick) {
		isShowOk1Btn = true;
		ok1String = title;
		ok1OnClickListener = onClick;
	}

	/**
	 * 设置取消按钮
	 * 
	 * @param title
	 *            按钮标题
	 * @param onClick
	 *            按钮监听器
	 */
	public void setCancelButton(CharSequence title,
			final android.view.View.OnClickListener onClick) {
		isShowCancelBtn = true;
		cancelString = title;
		cancelOnClickListener = onClick;
	}

}
