/*
 * Shows a four-column grid of seals loaded in pages of 28 and hands the chosen seal's path back to
 * the screen that opened it. onCreate starts a background thread that either posts to the server
 * and caches new records in the local FinalDb database, or reads one page from that database when
 * no network type is found. Both loaders send their result string to the main-thread callback,
 * which fills or extends resultList and the adapter, advances currentPage and re-enables refresh.
 * Scrolling to the bottom or pressing refresh starts a new thread, and getSealListThread holds the
 * one whose reply counts.
 */
package com.garvefen.babypaint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.garvefen.adapter.SealGridAdapter;
import com.garvefen.customview.CustomCircleProgressBar;
import com.garvefen.model.Seal;
import com.garvefen.utils.BabyPainUtils;
import com.garvefen.utils.HttpUtil;
import com.garvefen.utils.JsonUtil;
import com.garvefen.utils.NetUtil;
import com.garvefen.utils.SDCardUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SealListActivity extends Activity {

	private Button backBtn;// 返回按钮
	private Button refreshBtn;// 刷新按钮
	private CustomCircleProgressBar progressBar; // 进度条
	private GridView sealGrid;
	private FinalDb finalDb;
	private Handler handler;
	private List<Map<String, Object>> resultList;
	private SealGridAdapter adapter;
	public final static int gridViewNumColumns = 4;
	/**
	 * Used as the request count, as the SQL LIMIT, and in the callback's full-page test: a page
	 * with fewer than 28 items is taken as the last.
	 */
	private final int pageSize = 28;// 每页显示28个贴纸
	/**
	 * 1-based, and raised only after a non-empty page is shown, so it names the next page to
	 * fetch.
	 */
	private int currentPage = 1;// 第一页
	/**
	 * True while a scroll-triggered load is pending, or after a short page was treated as the
	 * last; the scroll listener starts no load while it is true.
	 */
	private boolean isLoadMore = false;
	/**
	 * The thread whose reply the callback accepts; it is replaced each time a load starts.
	 */
	private Thread getSealListThread;
	/**
	 * Tag carried by messages from both loader runnables.
	 */
	private int MESSAGE_FLAG_GET = 272;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must run before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.seal_list_activity);

		// 判断是否存在内存卡
		if (!SDCardUtil.existSDcard()) {
			Toast.makeText(SealListActivity.this, "内存卡不存在或已拔出",
					Toast.LENGTH_SHORT).show();
			// This early finish still plays the exit animation from the overridden finish below.
			finish();
		} else {
			backBtn = (Button) findViewById(R.id.toolbar_back_btn);
			refreshBtn = (Button) findViewById(R.id.toolbar_edit_btn);
			progressBar = (CustomCircleProgressBar) findViewById(R.id.progressBar);
			sealGrid = (GridView) findViewById(R.id.seal_grid);
			sealGrid.setNumColumns(gridViewNumColumns);
			backBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SealListActivity.this.finish();
				}
			});

			// Stays disabled until the first reply arrives, because its click listener is attached
			// only in the callback.
			refreshBtn.setEnabled(false);

			finalDb = FinalDb.create(this, "BabyPaint");
			// Bound to the main looper, so the callback can update views even though messages are
			// sent from loader threads.
			handler = new Handler(getMainLooper(), callback);
			resultList = new ArrayList<Map<String, Object>>();
			if (NetUtil.isNetType(SealListActivity.this) == null)// 如果获取不到网络类型
				getSealListThread = new Thread(getLocalSealListRunnable);
			else
				// 启动线程获取数据
				getSealListThread = new Thread(getOnlineSealListRunnable);
			getSealListThread.start();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private Runnable getOnlineSealListRunnable = new Runnable() {

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("StartId", "1"));
			params.add(new BasicNameValuePair("RequsetCount", "" + pageSize));
			params.add(new BasicNameValuePair("RequestPage", currentPage + ""));
			String result = HttpUtil
					.getResultForHttpPost(
							SealListActivity.this,
							BabyPainUtils.getServer() + "/IOSService/BabyPaint/GetSeals.aspx",
							params);
			// The sentinels "-1", "-2", "" and "error" skip caching, but the raw string is still
			// sent so the callback can show the matching toast.
			if (!result.equals("-1") && !result.equals("-2")
					&& !(result.equals("")) && !result.equals("error")) {
				List<Map<String, Object>> newList = JsonUtil.getList(result);
				for (Map<String, Object> map : newList) {
					// 查询sealId,path是否存在，如果存在则不保存
					int sealId = Integer.valueOf((map.get("Id") + ""));
					List<Seal> seals = finalDb.findAllByWhere(Seal.class,
							"sealId=" + sealId + " and path='"
									+ (map.get("Path") + "").replace("'", "''") + "'");
					if (seals.size() == 0) {// 不存在
						Seal seal = new Seal();
						seal.setSealId(sealId);
						seal.setTitle(map.get("Title") + "");
						seal.setPath(map.get("Path") + "");
						seal.setType(Integer.valueOf(map.get("Type") + ""));
						finalDb.save(seal);
						System.out
								.println("保存--" + map.get("Id") + map.get("Path"));
					} else
						System.out.println("已存在");
				}
			}
			Message msg = new Message();
			msg.obj = result;
			msg.what = MESSAGE_FLAG_GET;
			// The thread id, cut to an int, lets the callback tell whether this reply belongs to
			// the current load.
			msg.arg1 = (int) Thread.currentThread().getId();
			handler.sendMessage(msg);
		}

	};

	private Runnable getLocalSealListRunnable = new Runnable() {

		@Override
		public void run() {
			// Rows skipped before this page: for page 3, (3 - 1) * 28 = 56, so rows 57 to 84 in
			// descending sealId order are read.
			int otherCount = (currentPage - 1) * pageSize;
			String sqlString = "SELECT * FROM com_garvefen_model_Seal ORDER BY sealId DESC Limit "
					+ pageSize + " Offset " + otherCount;
			System.out.println("SQL:" + sqlString);
			List<DbModel> seals = finalDb.findDbModelListBySQL(sqlString);
			String resultJsonStr = "";
			for (DbModel dbModel : seals) {
				// Builds the same JSON array shape the server returns, but with only Id and Path,
				// so JsonUtil parses both sources alike.
				String jsonString = "{\"Id\":\"" + dbModel.getInt("sealId")
						+ "\",\"Path\":\"" + dbModel.getString("path") + "\"}";
				System.out.println(dbModel.getInt("sealId") + ":" + jsonString);
				if (resultJsonStr.equals(""))
					resultJsonStr = jsonString;
				else
					resultJsonStr = resultJsonStr + "," + jsonString;
			}
			resultJsonStr = "[" + resultJsonStr + "]";
			Message msg = new Message();
			msg.obj = resultJsonStr;
			msg.what = MESSAGE_FLAG_GET;
			msg.arg1 = (int) Thread.currentThread().getId();
			handler.sendMessage(msg);
		}
	};

	private Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// A reply from a thread that a newer load has replaced is dropped.
			if (getSealListThread == null || msg.arg1 != (int) getSealListThread.getId())
				return true;
			if (msg.what == MESSAGE_FLAG_GET) {
				String result = msg.obj.toString();// 获取到的数据
				System.out.println("Result:" + result);
				// An empty reply or "error" is shown as a network failure. "-1" and "-2" are shown
				// as a refused request. Both clear isLoadMore so scrolling can try again.
				if (result.equals("") || result.equals("error")) {
					Toast.makeText(SealListActivity.this, "网络错误",
							Toast.LENGTH_SHORT).show();
					isLoadMore = false;
				} else if (result.equals("-1") || result.equals("-2")) {
					Toast.makeText(SealListActivity.this, "请求列表失败",
							Toast.LENGTH_SHORT).show();
					isLoadMore = false;
				} else if (!result.equals("[]")) {
					// 是否为第一页,如果是则填充一次list，否则追加
					if (currentPage == 1) {
						// The first page replaces the list and builds the adapter. The click and
						// scroll listeners are attached only now, so scroll loading cannot begin
						// before a first page exists.
						resultList = JsonUtil.getList(result);
						adapter = new SealGridAdapter(sealGrid, resultList,
								SealListActivity.this);
						sealGrid.setAdapter(adapter);
						sealGrid.setOnItemClickListener(sealGridOnItemClickListener);
						sealGrid.setOnScrollListener(sealListOnScrollListener);
					} else {
						List<Map<String, Object>> moreResultList = JsonUtil
								.getList(result);
						if (moreResultList != null)
							resultList.addAll(moreResultList);
						adapter.notifyDataSetChanged();
						// A full page of 28 means more may follow. A shorter page leaves
						// isLoadMore true, so the scroll listener stops asking for more.
						if (moreResultList.size() == pageSize)
							isLoadMore = false;
						else
							Toast.makeText(SealListActivity.this, "已到达最后一页",
									Toast.LENGTH_SHORT).show();
						moreResultList.clear();
					}
					// An "[]" reply skips this step, so currentPage stays the same and the same
					// page is requested next time.
					currentPage++;
				}
			}
			// Runs for every accepted reply, success or failure, so the button and progress bar
			// are always released.
			refreshBtn.setOnClickListener(refreshBtnOnClickListener);
			refreshBtn.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			return true;
		}
	};

	/**
	 * 贴纸网格视图点击事件监听器
	 */
	private OnItemClickListener sealGridOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String path = "";
			// Reads Path from the same map the adapter shows at that position. Only the path is
			// handed back to the caller.
			if (resultList.get(position) != null)
				path = resultList.get(position).get("Path").toString();
			Intent intent = new Intent();
			intent.putExtra("Path", path);
			SealListActivity.this.setResult(RESULT_OK, intent);
			SealListActivity.this.finish();
		}
	};

	/***
	 * 刷新按钮点击事件监听器
	 */
	private OnClickListener refreshBtnOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Refresh always fetches online from page 1, whatever the network type.
			currentPage = 1;
			isLoadMore = false;
			if (getSealListThread != null) {
				// Replacing the thread is what matters: a late reply from the old one fails the id
				// check in the callback and is dropped.
				getSealListThread.interrupt();
				getSealListThread = null;
			}
			getSealListThread = new Thread(getOnlineSealListRunnable);
			getSealListThread.start();
			progressBar.setVisibility(View.VISIBLE);
			refreshBtn.setEnabled(false);
			if (resultList != null) {
				// Clearing the list and notifying the adapter empties the grid while the new first
				// page loads.
				resultList.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				resultList = null;
			}
		}
	};

	private OnScrollListener sealListOnScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 判断是否滚动到底部
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& isLoadMore == false) {
				// Fires only when scrolling has stopped and the last item is visible; with 28
				// items, position 27 must be on screen.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// Set before the thread starts so that further idle events do not start a
					// second load.
					isLoadMore = true;
					if (getSealListThread != null) {
						getSealListThread.interrupt();
						getSealListThread = null;
					}
					if (NetUtil.isNetType(SealListActivity.this) == null)// 如果获取不到网络类型
						getSealListThread = new Thread(getLocalSealListRunnable);
					else
						// 启动线程获取数据
						getSealListThread = new Thread(getOnlineSealListRunnable);
					getSealListThread.start();
					progressBar.setVisibility(View.VISIBLE);
					refreshBtn.setEnabled(false);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.activity_left_in_anim, R.anim.activity_right_out_anim);
	}
}
