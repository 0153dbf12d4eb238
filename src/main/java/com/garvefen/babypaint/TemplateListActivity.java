/*
 * Shows two swipeable grids of painting templates: the first lists template directories already on
 * storage, and the second pages through a server list and downloads a chosen template's images.
 * Each scan, request or download runs on a new Thread whose Runnable posts a Message to the shared
 * handler, and the handler then updates the lists, adapters, progress dialog and refresh button on
 * the UI thread. A downloaded template lives in a directory named by HashUtil.mixHashStr of server
 * plus template Path, and that name is also what links online entries to local ones through the
 * IsDownload flag. A download runs in order: item click sets onlineMap and download_template_id,
 * the item list is fetched, then each image is saved and counted back to the handler.
 */
package com.garvefen.babypaint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.adapter.TemplateGridLocalAdapter;
import com.garvefen.adapter.TemplateGridOnlineAdapter;
import com.garvefen.customview.CustomCircleProgressBar;
import com.garvefen.customview.CustomDialog;
import com.garvefen.utils.BabyPainUtils;
import com.garvefen.utils.FileUtil;
import com.garvefen.utils.HashUtil;
import com.garvefen.utils.HttpUtil;
import com.garvefen.utils.ImageUtil;
import com.garvefen.utils.JsonUtil;
import com.garvefen.utils.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的模板类
 * @className TemplateListActivity
 */
public class TemplateListActivity extends Activity {
	
	/**
	 * Column count applied to both grids in onCreate.
	 */
	public static final int gridViewNumColumns = 3;
	
	/**
	 * One horizontal dialog is reused for every download; its max is the item count and its
	 * progress is the number of items saved.
	 */
	private ProgressDialog progressDialog;
	
	private Button backBtn,
				   refreshBtn;
	
	private TextView title1,
					 title2;
	
	private List<FrameLayout> views;
	
	private ViewPager viewPager;
	
	private GridView localTemplateGrid,
					 onlineTemplateGrid;
	
	private CustomCircleProgressBar localBar,
							  onlineBar;
	
	/**
	 * Keys for the handler's switch; the download runnable sends DOWNLOAD once per saved item and
	 * DOWNLOAD_ERROR at most once, since it breaks out of its loop after sending it.
	 */
	private final int MESSAGE_FLAG_GET_LOCAL = 0x110,
					  MESSAGE_FLAG_GET_ONLINE = 0x111,
					  MESSAGE_FLAG_GET_TEMPLATE_ITEM = 0x112,
					  MESSAGE_FLAG_DOWNLOAD = 0x113,
					  MESSAGE_FLAG_DOWNLOAD_ERROR = 0x114,
					  MESSAGE_FLAG_SD_ERROR = 0x115;
	
	/**
	 * The entry last tapped in each grid; onlineMap is read by the download runnable and again
	 * when the last item is saved, so it must keep its Path until the download ends.
	 */
	private Map<String,Object> localMap,
							   onlineMap;
	
	/**
	 * localResultList backs the local grid and is replaced by each scan, onlineResultList grows
	 * page by page, and templateItemsList holds the items of the template being downloaded.
	 */
	private List<Map<String,Object>> localResultList,
									 onlineResultList,
									 templateItemsList;
	
	/**
	 * Each field holds the latest worker of its kind; the online reply check compares against this
	 * field to drop older replies.
	 */
	private Thread getLocalTemplateListThread,
				   getOnlineTemplateListThread,
				   getTemplateItemsThread,
				   downloadTemplateThread;
	
	/**
	 * Sent as the request count; a later page of exactly 28 items lets scrolling ask for another
	 * page.
	 */
	private final int pageSize = 28;
	
	/**
	 * Starts at 1 and grows only after a reply with data; page 1 replaces the online list and
	 * later pages append to it.
	 */
	private int currentPage = 1;
	
	/**
	 * Set on the UI thread before getTemplateItemsThread starts, then read by that thread's
	 * runnable.
	 */
	private String download_template_id = "";
	
	/**
	 * Makes the first online load happen only on the first visit to page 1; refresh and scrolling
	 * make later requests.
	 */
	private boolean ONLINE_LOADED = false;
	
	private TemplateGridLocalAdapter templateLocalAdapter;
	
	private TemplateGridOnlineAdapter templateOnlineAdapter;
	
	/**
	 * 加载本地模版表
	 */
	private Runnable getLocalTemplateListRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Templates are read from the SD template directory when a card exists, else from the
			// app's files directory.
			File rootFiles;
			
			if(SDCardUtil.existSDcard()){
				rootFiles = new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD);
			}else{
				rootFiles = new File(TemplateListActivity.this.getFilesDir()+File.separator);
			}
			
			// Creating the directory first means listFiles lists an existing directory; an empty
			// one gives an empty list, which is still posted.
			if(!rootFiles.exists()){
				rootFiles.mkdirs();
			}
			
			File[] files = rootFiles.listFiles();
			List<Map<String,Object>> scannedList = new ArrayList<Map<String,Object>>();
			
			// Only subdirectories count as templates; plain files are skipped, and each
			// directory's name is stored as Path.
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()){
					Map<String,Object> itemMap = new HashMap<String,Object>();
					itemMap.put("Path", files[i].getName());
					// This worker thread fills its own list. It becomes localResultList, with
					// a new adapter, once the GET_LOCAL message reaches the UI thread.
					scannedList.add(itemMap);
				}
			}
			
			// The list goes to the handler in msg.obj and becomes localResultList there.
			Message msg = new Message();
			msg.what = MESSAGE_FLAG_GET_LOCAL;
			msg.obj = scannedList;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * 加载在线模版表
	 */
	private Runnable getOnlineTemplateListRunnable = new Runnable() {
		
		@Override
		public void run() {
			// currentPage is read when the thread runs, so after two full pages have loaded this
			// asks for page 3 of 28 items.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("StartId","1"));
			params.add(new BasicNameValuePair("RequsetCount", ""+pageSize));
			params.add(new BasicNameValuePair("RequestPage", ""+currentPage));
			
			// The reply is a raw string: the handler treats "" or "error" as a network failure,
			// "-1" or "-2" as a refused request, "[]" as no more data, and anything else as a JSON
			// list.
			String resultString = HttpUtil.getResultForHttpPost(TemplateListActivity.this, 
					BabyPainUtils.getServer() + "/IOSService/BabyPaint/GetTemplates.aspx", params);
			
			Message msg = new Message();
			msg.what = MESSAGE_FLAG_GET_ONLINE;
			// The thread id rides in arg1 so the handler can ignore replies from threads that are
			// no longer the stored one.
			msg.arg1 = (int) Thread.currentThread().getId();
			msg.obj = resultString;
			handler.sendMessage(msg);
			
		}
	};
	
	/**
	 * 获取相关的模版项
	 */
	private Runnable getTemplateItemsRunnable = new Runnable(){

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id was set by the download button before this thread started.
			params.add(new BasicNameValuePair("TemplateId", download_template_id));
			
			String resultString = HttpUtil.getResultForHttpPost(TemplateListActivity.this, 
					BabyPainUtils.getServer() + "/IOSService/BabyPaint/GetTempateItems.aspx", params);
			
			// The handler parses this reply into templateItemsList and then starts the download
			// thread.
			Message msg = new Message();
			msg.what = MESSAGE_FLAG_GET_TEMPLATE_ITEM;
			msg.obj = resultString;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * 下载模版图片
	 */
	private Runnable downloadTemplateRunnable = new Runnable() {
		
		@Override
		public void run() {
			// 本地目录名为模版地址的哈希值
			String templateDirName = BabyPainUtils.getServer()+onlineMap.get("Path").toString();
			// The directory name is the same hash of server plus Path that the handler and the
			// delete action compute, so all of these must match for a template to show as
			// downloaded.
			String filename = HashUtil.mixHashStr(templateDirName);
			
			// Items are saved in list order. The first item that is not an image or that fails
			// stops the loop, and the partly written template directory is deleted.
			for (int i = 0; i < templateItemsList.size(); i++) {
				Map<String,Object> itemMap = templateItemsList.get(i);
				
				// Only these four spellings of png and jpg pass; an item ending in ".Png", for
				// instance, ends the download as a failure.
				if(itemMap.get("Path").toString().endsWith(".PNG") || 
				   itemMap.get("Path").toString().endsWith(".png") ||
				   itemMap.get("Path").toString().endsWith(".JPG") ||
				   itemMap.get("Path").toString().endsWith(".jpg")) {
					String imageUrlString = BabyPainUtils.getServer()+itemMap.get("Path");
					try {
						// The image bytes are fetched before anything is written, so a network
						// failure throws before the file is saved.
						byte[] imageData = ImageUtil.getBytesFromUrl(imageUrlString);
						// The static FileUtil.path is set to the template directory, and
						// saveNameFile below is given only the item name.
						FileUtil.path = BabyPainUtils.SD_TEMPLATE_DOWNLOAD +
								filename +
								"/" ;
						
						// IndexOrder becomes the file name; a name like "3" resolves to
						// ".../hash/3" and passes, while "../x" resolves outside the directory and
						// throws into the catch below.
						String indexOrder = itemMap.get("IndexOrder").toString();
						File templateDir = new File(FileUtil.path);
						String templateDirPath = templateDir.getCanonicalPath() + File.separator;
						if(!new File(templateDir, indexOrder).getCanonicalPath().startsWith(templateDirPath)){
							throw new IOException("Invalid template item name: " + indexOrder);
						}
						
						FileUtil.saveNameFile(indexOrder, imageData);
						Message msg = new Message();
						msg.what = MESSAGE_FLAG_DOWNLOAD;
						// obj is the number of items saved so far; with 5 items the handler gets 1
						// through 5 and treats "5" as done.
						msg.obj = i+1;
						handler.sendMessage(msg);
					} catch (Exception e) {
						// Any failure (network, file or a bad name) deletes the whole template
						// directory, reports one error and stops the loop.
						e.printStackTrace();
						
						// 出现异常，表示下载失败！
						FileUtil.RecursionDeleteFile(new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + filename));
						Message msg = handler.obtainMessage();
						msg.what = MESSAGE_FLAG_DOWNLOAD_ERROR;
						msg.sendToTarget();
						break;
					} 
				}else{
					// 不是图片资源，表示下载失败！
					FileUtil.RecursionDeleteFile(new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + filename));
					Message msg = handler.obtainMessage();
					msg.what = MESSAGE_FLAG_DOWNLOAD_ERROR;
					msg.sendToTarget();
					break;
				}
			}
		}
	};
	
	/**
	 * Created in a field initializer as the activity is built, so it uses the main looper and
	 * handleMessage runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj may be a list, a reply string or an Integer; for a download count of 3,
			// resultString becomes "3".
			String resultString = "";
			
			if(msg.obj != null){
				resultString = msg.obj.toString();
			}
			
			switch (msg.what) {
			case MESSAGE_FLAG_GET_LOCAL:
				// Each scan replaces both the list and the adapter; clicks and long presses read
				// entries from this list by position.
				localResultList = (List<Map<String,Object>>) msg.obj;
				templateLocalAdapter = new TemplateGridLocalAdapter(TemplateListActivity.this, localResultList, localTemplateGrid);
				localTemplateGrid.setAdapter(templateLocalAdapter);
				// The listeners and the refresh button are set only once a worker reports, so
				// refresh stays disabled from onCreate until then.
				localTemplateGrid.setOnItemClickListener(templateListOnItemClickListener);
				localTemplateGrid.setOnItemLongClickListener(templateListLongClickListener);
				refreshBtn.setEnabled(true);
				refreshBtn.setOnClickListener(refreshBtnListener);
				localBar.setVisibility(View.GONE);
				break;
			case MESSAGE_FLAG_GET_ONLINE:
				// The reply of a request that a refresh or a newer page has replaced is dropped.
				if(getOnlineTemplateListThread == null || msg.arg1 != (int) getOnlineTemplateListThread.getId()){
					break;
				}
				
				// The failure branches leave currentPage as it was, so the next request asks for
				// the same page again.
				if(resultString.equals("") || resultString.equals("error")){
					Toast.makeText(TemplateListActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
				}else if(resultString.equals("-1") || resultString.equals("-2")){
					Toast.makeText(TemplateListActivity.this, "请求列表失败", Toast.LENGTH_SHORT).show();
				}else if(resultString.equals("[]")){
					// Clearing isLoadMore lets a later scroll to the bottom ask for the same page
					// again.
					isLoadMore = false;
					Toast.makeText(TemplateListActivity.this, "已无更多模版" , Toast.LENGTH_SHORT).show();
				}else{
					
					// Page 1 builds a new list and adapter and attaches the scroll listener that
					// loads more pages.
					if(currentPage == 1){
						onlineResultList = JsonUtil.getList(resultString);
						
						for (Map<String,Object> onlineItemMap : onlineResultList) {
							
							// IsDownload is the string "false" or "true", and becomes "true" when
							// a local directory name equals the hash of server plus this entry's
							// Path.
							onlineItemMap.put("IsDownload", "false");
							File localFiles = null;
							if(SDCardUtil.existSDcard()){
								localFiles = new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD);	
							}else{
								localFiles = new File(TemplateListActivity.this.getFilesDir().toString()+File.separator);
							}
							
							if(!localFiles.exists()){
								localFiles.mkdirs();
							}

							// Without a card this lists the app's files directory instead.
							String[] localFileNames = localFiles.list();

							for (int i = 0; i < localFileNames.length; i++) {

								String pathString = HashUtil.mixHashStr(BabyPainUtils.getServer()+onlineItemMap.get("Path").toString());

								if(pathString.equals(localFileNames[i])){
									onlineItemMap.put("IsDownload", "true");
									break;
								}
							}
						}
						
						templateOnlineAdapter = new TemplateGridOnlineAdapter(TemplateListActivity.this, onlineResultList, onlineTemplateGrid);
						onlineTemplateGrid.setAdapter(templateOnlineAdapter);
						onlineTemplateGrid.setOnItemClickListener(templateListOnItemClickListener);
						onlineTemplateGrid.setOnScrollListener(new GridViewOnScrollListener());
						isLoadMore = false;
					}else{
						// Later pages are marked the same way, appended to onlineResultList, and
						// shown with one notify.
						List<Map<String,Object>> moreResultList = JsonUtil.getList(resultString);
						
						for (Map<String,Object> onlineItemMap : moreResultList) {
							
							onlineItemMap.put("IsDownload", "false");
							
							File localFiles = null;
							if(SDCardUtil.existSDcard()){
								localFiles = new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD);	
							}else{
								localFiles = new File(TemplateListActivity.this.getFilesDir().toString()+File.separator);
							}
							
							if(!localFiles.exists()){
								localFiles.mkdirs();
							}
							
							String[] localFileNames = localFiles.list();
							
							for (int i = 0; i < localFileNames.length; i++) {
								
								String pathString = HashUtil.mixHashStr(BabyPainUtils.getServer()+onlineItemMap.get("Path").toString());
								
								if(pathString.equals(localFileNames[i])){
									onlineItemMap.put("IsDownload", "true");
									break;
								}
							}
							
							onlineResultList.add(onlineItemMap);
						}
						templateOnlineAdapter.notifyDataSetChanged();
						
						// A page of exactly 28 items clears isLoadMore so scrolling can load more;
						// a short page, such as 10 items, leaves it set, which stops further
						// loads.
						if(moreResultList.size() == pageSize){
							isLoadMore = false;
						}else{
							Toast.makeText(TemplateListActivity.this, "已到达最后一页", Toast.LENGTH_SHORT).show();
						}

						// Only this temporary list is cleared; its maps are already in
						// onlineResultList.
						moreResultList.clear();
					}
					
					// After a first page of 28 items, currentPage becomes 2.
					currentPage++;
				}
				
				// Refresh is re-enabled after every reply that passed the id check, whether it
				// succeeded or failed.
				refreshBtn.setEnabled(true);
				refreshBtn.setOnClickListener(refreshBtnListener);
				onlineBar.setVisibility(View.GONE);
				break;
			case MESSAGE_FLAG_GET_TEMPLATE_ITEM:
				// On each failure the dialog is closed and no download thread is started.
				if(resultString.equals("") || resultString.equals("error")){
					progressDialog.cancel();
					Toast.makeText(TemplateListActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
				}else if(resultString.equals("-1") || resultString.equals("-2")){
					progressDialog.cancel();
					Toast.makeText(TemplateListActivity.this, "获取资源失败", Toast.LENGTH_SHORT).show();
				}else if(resultString.equals("[]")){
					progressDialog.cancel();
					Toast.makeText(TemplateListActivity.this, "该模版暂时没有资源提供下载", Toast.LENGTH_SHORT).show();					
				}else{
					// The dialog starts at "0/N" with its max set to N items.
					templateItemsList = JsonUtil.getList(resultString);
					progressDialog.setMessage("0/"+templateItemsList.size());
					progressDialog.setMax(templateItemsList.size());
					progressDialog.setProgress(0);
					
					// A previous download thread reference is interrupted and dropped before the
					// new thread starts.
					if(downloadTemplateThread != null){
						downloadTemplateThread.interrupt();
						downloadTemplateThread = null;
					}
					
					downloadTemplateThread = new Thread(downloadTemplateRunnable);
					downloadTemplateThread.start();
				}
				onlineBar.setVisibility(View.GONE);
				break;
			case MESSAGE_FLAG_DOWNLOAD:
				
				// Shows progress as "k/N" from the count sent by the download runnable.
				progressDialog.setMessage(resultString+"/"+templateItemsList.size());
				progressDialog.setProgress(Integer.parseInt(resultString));
				
				// When k equals N, the template is marked as downloaded and its hashed directory
				// name is added to the local list, so the local grid shows it without a rescan.
				if(resultString.equals(""+templateItemsList.size())){
					onlineMap.put("IsDownload", "true");
					templateOnlineAdapter.notifyDataSetChanged();
					
					Map<String,Object> newLocalMap = new HashMap<String,Object>();
					newLocalMap.put("Path", HashUtil.mixHashStr(BabyPainUtils.getServer()+onlineMap.get("Path")));
					localResultList.add(newLocalMap);
					// Without a card at the start the local grid has no adapter yet.
					if(templateLocalAdapter != null)
						templateLocalAdapter.notifyDataSetChanged();
					
					progressDialog.setMessage("下载完成");
					progressDialog.cancel();
					Toast.makeText(TemplateListActivity.this, "下载完成", Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGE_FLAG_DOWNLOAD_ERROR:
				// The dialog closes and the download thread reference is dropped; the runnable has
				// already deleted the partly written directory.
				progressDialog.cancel();
				
				if(downloadTemplateThread != null){
					downloadTemplateThread.interrupt();
					downloadTemplateThread = null;
				}
				
				Toast.makeText(TemplateListActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_FLAG_SD_ERROR:
				// Re-enables refresh so the user can try again.
				refreshBtn.setEnabled(true);
				Toast.makeText(TemplateListActivity.this, "SD卡不存在或已拔出", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_list_activity);
		
		title1 = (TextView) findViewById(R.id.title01);
		title2 = (TextView) findViewById(R.id.title02);
		backBtn = (Button) findViewById(R.id.toolbar_back_btn);
		refreshBtn = (Button) findViewById(R.id.toolbar_edit_btn);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		title1.setOnClickListener(titleOnClickListener);
		title2.setOnClickListener(titleOnClickListener);
		refreshBtn.setEnabled(false);

		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// One layout animation controller is shared by both grids.
		Animation animation = AnimationUtils.loadAnimation(TemplateListActivity.this, R.anim.grid_anim);
		LayoutAnimationController lac = new LayoutAnimationController(animation); 
		
		// Each page is a FrameLayout that stacks its grid with a centred progress bar.
		FrameLayout localFrameLayout = new FrameLayout(this);
		localFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		localTemplateGrid = new GridView(this);
		localTemplateGrid.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		localTemplateGrid.setCacheColorHint(Color.TRANSPARENT);
		localTemplateGrid.setNumColumns(gridViewNumColumns);
		localTemplateGrid.setGravity(Gravity.CENTER);
		localTemplateGrid.setHorizontalSpacing((int)getResources().getDimension(R.dimen.gridview_HorizontalSpacing));
		localTemplateGrid.setVerticalSpacing((int)getResources().getDimension(R.dimen.gridview_VerticalSpacing));
		localTemplateGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		localTemplateGrid.setLayoutAnimation(lac);
		
		localBar = new CustomCircleProgressBar(this);
		localBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		
		localFrameLayout.addView(localTemplateGrid);
		localFrameLayout.addView(localBar);
		
		FrameLayout onlineFrameLayout = new FrameLayout(this);
		onlineFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		onlineTemplateGrid = new GridView(this);
		onlineTemplateGrid.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		onlineTemplateGrid.setCacheColorHint(Color.TRANSPARENT);
		onlineTemplateGrid.setNumColumns(gridViewNumColumns);
		onlineTemplateGrid.setGravity(Gravity.CENTER);
		onlineTemplateGrid.setHorizontalSpacing((int)getResources().getDimension(R.dimen.gridview_HorizontalSpacing));
		onlineTemplateGrid.setVerticalSpacing((int)getResources().getDimension(R.dimen.gridview_VerticalSpacing));
		onlineTemplateGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		onlineTemplateGrid.setLayoutAnimation(lac);
		
		onlineBar = new CustomCircleProgressBar(this);
		onlineBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		
		onlineFrameLayout.addView(onlineTemplateGrid);
		onlineFrameLayout.addView(onlineBar);
		
		// List order fixes the pager positions (0 local, 1 online), and the page listener, title
		// clicks, item clicks and refresh all switch on these positions.
		views = new ArrayList<FrameLayout>();
		views.add(localFrameLayout);
		views.add(onlineFrameLayout);
		
		viewPager.setAdapter(new MyViewPageAdapter());
		viewPager.setOnPageChangeListener(viewPageChangeListener);
		
		// The lists are created before any worker thread is started.
		localResultList = new ArrayList<Map<String,Object>>();
		getLocalTemplateListThread = new Thread(getLocalTemplateListRunnable);
		
		// Without a card the local scan is skipped, so the local adapter stays unset and the
		// refresh button stays disabled until an online reply arrives.
		if(SDCardUtil.existSDcard()){
			getLocalTemplateListThread.start();
			localBar.setVisibility(View.VISIBLE);
		}else{
			Toast.makeText(TemplateListActivity.this, "无法加载，SD卡不存在或已拔出", Toast.LENGTH_SHORT).show();
			localBar.setVisibility(View.GONE);
		}
		
		onlineResultList = new ArrayList<Map<String,Object>>();
		templateItemsList = new ArrayList<Map<String,Object>>();
		
		// Created once here and configured again for each download.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	/**
	 * Overriding finish adds the exit animation to every close of the activity, including the
	 * toolbar back button.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in_anim, R.anim.activity_right_out_anim);
	}
	
	/**
	 * Serves the two prebuilt frames from views; pages are added to and removed from the pager but
	 * not rebuilt.
	 */
	private class MyViewPageAdapter extends PagerAdapter{
		
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself, so matching by identity is enough.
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
	};
	
	/**
	 * Highlights the title of the selected page; the first visit to page 1 starts the online load.
	 */
	private OnPageChangeListener viewPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				title1.setBackgroundResource(R.drawable.title_btn_bg_select);
				title2.setBackgroundResource(R.drawable.title_btn_bg_normal);
				break;
			case 1:
				title1.setBackgroundResource(R.drawable.title_btn_bg_normal);
				title2.setBackgroundResource(R.drawable.title_btn_bg_select);
				
				if(!ONLINE_LOADED){
					getOnlineTemplateListThread = new Thread(getOnlineTemplateListRunnable);
					getOnlineTemplateListThread.start();
					onlineBar.setVisibility(View.VISIBLE);
					ONLINE_LOADED = true;
				}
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
	
	/**
	 * Shared by both grids; the pager's current page tells which grid was tapped.
	 */
	private OnItemClickListener templateListOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2,
				long arg3) {
			
			final CustomDialog dialog = new CustomDialog(TemplateListActivity.this, R.style.dialog);
			
			switch (viewPager.getCurrentItem()) {
			case 0:
				// The tapped entry is kept in localMap for the OK button, which passes its
				// directory name to TemplateDrawActivity as the Path extra.
				localMap = localResultList.get(arg2);
				dialog.setMessage("确定选择该模版？");
				dialog.setOkButton("确定", 
						new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(TemplateListActivity.this, TemplateDrawActivity.class);
								intent.putExtra("Path", localMap.get("Path").toString());
								startActivity(intent);
								overridePendingTransition(R.anim.activity_right_in_anim, R.anim.activity_left_out_anim);
								dialog.dismiss();
							}
						});
				dialog.setCancelButton("取消", null);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				break;
			case 1:
				// Only entries with IsDownload "false" open a dialog; taps on downloaded entries
				// do nothing.
				onlineMap = onlineResultList.get(arg2);
				
				String downloadStateString = ""+onlineMap.get("IsDownload");
				
				if(downloadStateString.equals("false")){
					dialog.setMessage("确定下载该模版？");
					dialog.setOkButton("下载", 
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									Map<String,Object> itemMap = onlineResultList.get(arg2);
									// A missing Id becomes "", and both "" and "0" count as
									// invalid below.
									download_template_id = itemMap.get("Id")!=null?
											itemMap.get("Id").toString():"";
									
									if(!SDCardUtil.existSDcard()){
										Toast.makeText(TemplateListActivity.this, "无法下载，SD卡不存在或已拔出", Toast.LENGTH_SHORT).show();
									}else{
										if(download_template_id.equals("") || download_template_id.equals("0"))
											Toast.makeText(TemplateListActivity.this, "获取资源失败", Toast.LENGTH_SHORT).show();
										else{
											
											if(getTemplateItemsThread != null){
												getTemplateItemsThread.interrupt();
												getTemplateItemsThread = null;
											}
											
											// The dialog cannot be cancelled by the user; the
											// handler closes it on an error or when the download
											// finishes.
											progressDialog.setTitle("正在下载");
											progressDialog.setMessage("连接中...");
											progressDialog.setMax(0);
											progressDialog.setIndeterminate(false);
											progressDialog.setCancelable(false);
											progressDialog.show();
											
											getTemplateItemsThread = new Thread(getTemplateItemsRunnable);
											getTemplateItemsThread.start();
										}
										// The confirm dialog is dismissed only when a card exists;
										// the no-card toast leaves it open.
										dialog.dismiss();
									}
								}
							});
					dialog.setCancelButton("取消", null);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				break;
			}
		}
	};
	
	/**
	 * Attached only to the local grid: deletes a template's directory and clears IsDownload on the
	 * online entries that match it.
	 */
	private OnItemLongClickListener templateListLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int arg2, long arg3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TemplateListActivity.this);
			builder.setTitle("操作");
			
			String[] menu = {
					"删除"
			};
			
			builder.setItems(menu, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!SDCardUtil.existSDcard()){
						Toast.makeText(TemplateListActivity.this, "无法删除，SD卡不存在或已拔出", Toast.LENGTH_SHORT).show();
					}else{
						AlertDialog.Builder b = new AlertDialog.Builder(TemplateListActivity.this);
						b.setTitle("提示");
						b.setMessage("确定要删除？");
						b.setPositiveButton("删除", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// arg2 is the position captured at the time of the long press.
								Map<String,Object> itemMap = localResultList.get(arg2);
								if(itemMap != null){
									localResultList.remove(arg2);
									templateLocalAdapter.notifyDataSetChanged();
									
									// The directory is looked up under the SD template directory
									// by its hashed name.
									File file = new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + itemMap.get("Path").toString());
									
									if(file.exists()){
										FileUtil.RecursionDeleteFile(file);
									}
									// The online entry of this template can be downloaded again.
									for (Map<String,Object> onlineItemMap : onlineResultList) {
										if(itemMap.get("Path").equals(HashUtil.mixHashStr(BabyPainUtils.getServer()+onlineItemMap.get("Path"))))
											onlineItemMap.put("IsDownload", "false");
									}
									if(templateOnlineAdapter != null)
										templateOnlineAdapter.notifyDataSetChanged();
								}
							}
						});

						b.setNegativeButton("取消", null);
						b.create().show();
					}
				}
			});
			
			builder.create().show();
			return true;
		}
	};
	
	/**
	 * Reloads only the list on the current page.
	 */
	private OnClickListener refreshBtnListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (viewPager.getCurrentItem()) {
			case 0:
				if(getLocalTemplateListThread != null){
					getLocalTemplateListThread.interrupt();
					getLocalTemplateListThread = null;
				}
				
				if(localResultList != null){
					localResultList.clear();
					if(templateLocalAdapter != null)
						templateLocalAdapter.notifyDataSetChanged();
				}
				
				if(localMap != null){
					localMap.clear();
				}
				
				getLocalTemplateListThread = new Thread(getLocalTemplateListRunnable);
				getLocalTemplateListThread.start();
				
				localBar.setVisibility(View.VISIBLE);
				break;
			case 1:
				if(getOnlineTemplateListThread != null){
					getOnlineTemplateListThread.interrupt();
					getOnlineTemplateListThread = null;
				}
				
				if(onlineResultList != null){
					onlineResultList.clear();
					if(templateOnlineAdapter != null)
						templateOnlineAdapter.notifyDataSetChanged();
				}
				
				if(onlineMap != null){
					onlineMap.clear();
				}
				
				// Resetting to page 1 makes the reply replace the list, and clearing isLoadMore
				// lets scrolling load more again.
				currentPage = 1;
				isLoadMore = false;
				getOnlineTemplateListThread = new Thread(getOnlineTemplateListRunnable);
				getOnlineTemplateListThread.start();
				
				onlineBar.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	/**
	 * Title taps switch pages; onPageSelected then updates the highlight.
	 */
	private OnClickListener titleOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title01:
				if(viewPager.getCurrentItem() != 0)
					viewPager.setCurrentItem(0);
				break;
			case R.id.title02:
				if(viewPager.getCurrentItem() != 1)
					viewPager.setCurrentItem(1);
				break;
			}
		}
	};
	
	/**
	 * True while a next-page request is pending or after a short last page; it is cleared by a
	 * full page, by "[]", by a page 1 load and by refresh.
	 */
	private boolean isLoadMore = false;
	class GridViewOnScrollListener implements OnScrollListener{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
				// Fires when scrolling stops with the last item visible and no load is pending or
				// finished.
				if(!isLoadMore && (view.getLastVisiblePosition() == (view.getCount()-1))){
					Toast.makeText(TemplateListActivity.this, "加载更多...", Toast.LENGTH_SHORT).show();
					isLoadMore = true;
					if(getOnlineTemplateListThread != null){
						getOnlineTemplateListThread.interrupt();
						getOnlineTemplateListThread = null;
					}
					
					getOnlineTemplateListThread = new Thread(getOnlineTemplateListRunnable);
					getOnlineTemplateListThread.start();
					onlineBar.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	}
}
