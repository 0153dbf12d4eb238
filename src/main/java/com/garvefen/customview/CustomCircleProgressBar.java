/*
 * Vertical, centred LinearLayout that inflates custom_circle_progressbar into itself, so it can be
 * created from code or declared in XML.
 */
package com.garvefen.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garvefen.babypaint.R;

/**
 * 转圈的进度条，下面显示“加载中”字样。
 */
public class CustomCircleProgressBar extends LinearLayout {

	public CustomCircleProgressBar(Context context) {
		// Passes null attributes so both constructors share one setup.
		this(context, null);
	}

	public CustomCircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Attaching to this makes the inflated views children of this layout, not of a separate
		// root.
		LayoutInflater.from(context).inflate(R.layout.custom_circle_progressbar, this);
	}
}
