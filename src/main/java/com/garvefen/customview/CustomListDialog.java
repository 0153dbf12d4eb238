/*
 * Shows a bottom-anchored dialog holding a two-page ViewPager: page 0 is a list of the given
 * strings and page 1 is a size picker with a seek bar, a label and a confirm button. Clicking
 * either title switches pages, and each page change recolors the two titles and their indicator
 * strips to mark the current one. The seek bar updates its label live, while the stored font size,
 * which callers read through getFontSize, only changes when a drag ends. Item clicks and the
 * confirm button go straight to the listeners passed to the constructor.
 */
package com.garvefen.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvefen.babypaint.R;

import java.util.ArrayList;
import java.util.List;

public class CustomListDialog extends AlertDialog {

	private Context context;

	private String[] items;
	private AdapterView.OnItemClickListener listener;

	private LayoutInflater mInflater;
	
	private Window window = null;
	private View seekbarView;

	private TextView seekbarText;
	/** 滑动条的值 */
	private int fontSize;
	private SeekBar seekBar;
	private Button sureBtn;
	
	/** 确定按钮的监听器 */
	private View.OnClickListener sureBtnListener;
	
	private ListView dialogList;
	
	private ViewPager dialogViewPager;
	private List<View> views;
	
	private TextView titleView1;
	private TextView titleView2;
	private TextView titleIndex1;
	private TextView titleIndex2;
	
	@SuppressWarnings("deprecation")
	public CustomListDialog(Context context, String[] items, int theme,
			AdapterView.OnItemClickListener listener, int progress, View.OnClickListener sureBtnListener) {
		super(context, theme);

		this.context = context;
		this.items = items;
		this.listener = listener;
		this.sureBtnListener = sureBtnListener;
		// The progress seeds both the label text and the seek bar's starting position in onCreate.
		this.fontSize = progress;

		mInflater = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_dialog_list);
		views = new ArrayList<View>();
		
		titleView1 = (TextView)findViewById(R.id.title_view_01);
		titleView2 = (TextView)findViewById(R.id.title_view_02);
		titleIndex1 = (TextView)findViewById(R.id.title_index_01);
		titleIndex2 = (TextView)findViewById(R.id.title_index_02);
		
		titleView1.setOnClickListener(titleOnClickListener);
		titleView2.setOnClickListener(titleOnClickListener);
		
		dialogViewPager = (ViewPager) findViewById(R.id.dialog_viewpage);
		// Built in code rather than taken from the layout so it can be handed to the pager as a
		// page; views holds the pages in page order, list first.
		dialogList = new ListView(context);
		dialogList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialogList.setCacheColorHint(Color.TRANSPARENT);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.custom_dialog_list_item, R.id.item_text, items);
		dialogList.setAdapter(adapter);
		dialogList.setOnItemClickListener(listener);
		views.add(dialogList);
		
		// 自定义seekbar对话框
		seekbarView = mInflater.inflate(R.layout.seekbar_dialog, null);

		sureBtn = (Button) seekbarView.findViewById(R.id.sure_btn);
		sureBtn.setOnClickListener(sureBtnListener);

		seekbarText = (TextView) seekbarView
				.findViewById(R.id.font_size_textview);
		seekbarText.setText("大小:" + fontSize);

		seekBar = (SeekBar) seekbarView.findViewById(R.id.font_seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		// Setting the progress here fires onProgressChanged, which rewrites the label with the
		// same value, but does not change fontSize.
		seekBar.setProgress(fontSize);
		
		views.add(seekbarView);
		
		dialogViewPager.setAdapter(new DialogViewPageAdapter());
		dialogViewPager.setOnPageChangeListener(viewPageChangeListener);
	}
	
	private View.OnClickListener titleOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_view_01:
				dialogViewPager.setCurrentItem(0);
				break;
			case R.id.title_view_02:
				dialogViewPager.setCurrentItem(1);
				break;
			default:
				break;
			}
		}
	};
	
	/** viewpager监听器 */
	private ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int arg0) {
			// The selected title uses color3 for both its text and its indicator strip; the other
			// title turns black and its strip transparent.
			int selectedBgColor = context.getResources().getColor(R.color.color3);
			int unSelectedBgColor = context.getResources().getColor(R.color.transparent);
			int unSelectedTextColor = Color.BLACK;
			
			switch (arg0) {
			case 0:
				titleIndex1.setBackgroundColor(selectedBgColor);
				titleView1.setTextColor(selectedBgColor);
				
				titleIndex2.setBackgroundColor(unSelectedBgColor);
				titleView2.setTextColor(unSelectedTextColor);
				break;
			case 1:
				titleIndex1.setBackgroundColor(unSelectedBgColor);
				titleView1.setTextColor(unSelectedTextColor);
				
				titleIndex2.setBackgroundColor(selectedBgColor);
				titleView2.setTextColor(selectedBgColor);
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	
	/** 滑动条监听器 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only the released position is stored, so getFontSize returns the old value while a
			// drag is still in progress.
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
	
	/**
	 * 
	 *功能描述：获取当前选择的字体大小
	 */
	public int getFontSize() {
		return fontSize;
	}
	
	/**
	 * 
	 *功能描述：设置当前字体大小
	 */
	public void setFontSize(int fontSize) {
		// Before onCreate this sets the seek bar's starting position; afterwards it changes only
		// the stored value, not the seek bar or the label.
		this.fontSize = fontSize;
	}
	
	public void showDialog(int x, int y) {
	    // Must run before show, since show triggers onCreate and setContentView.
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
	
	private class DialogViewPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so a page matches its key
			// only by identity.
			return arg0 == arg1;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), position);
			return views.get(position);
		}
	}

}
