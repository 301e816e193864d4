/*
 * Shows a company's score activities in a pull-to-refresh list with paged loading, swipe-to-delete
 * and tap-to-edit. onStart builds the list and asks for page 1. Gson parses each reply into
 * mActivityResult, and setView appends that reply's page content to mActivityList, then rebuilds
 * mListItems, the row maps the SimpleAdapter draws. onLoadMore raises mPage and fetches the next
 * page using the last reply's refresh time and page size. A delete waits for the server's
 * confirmation, then drops the same index from both lists, so the two must stay aligned with the
 * rows on screen.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Activity;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.swipemenulistview.SwipeMenu;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuListView;

public class IntegralActivityListFragment extends Fragment implements XListView.IXListViewListener {

	private View mView;
	private SimpleAdapter mSimpleAdapter;
	private SwipeMenuListView mListView;
	private ActivityResult mActivityResult;
	private Result mResult;

	/**
	 * One-based page number last requested; a failed load-more request lowers it again.
	 */
	private int mPage = 1;
	private int mSize = 20;
	/**
	 * Every activity loaded since the last page-1 reply, in list order; index i matches row i of
	 * mListItems.
	 */
	private List<Activity> mActivityList = new ArrayList<Activity>();
	/**
	 * Row maps the SimpleAdapter reads by reference, so this list is changed in place and never
	 * replaced.
	 */
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.company_integral_activity_list, container, false);

		// initTitle looks up views inside mView, so it must run after the inflate.
		initTitle();
		return mView;
	}

	@Override
	/* 在Activity创建后初始化View */
	public void onStart() {
		super.onStart();
		// Runs on every start, so each return to this screen rebuilds the adapter and listeners
		// and reloads page 1.
		initView();
	}

	@Override
	public void onRefresh() {
		getActivityList(true);
		mListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// Reads the page info of the last response. With no page loaded yet, or none in that
		// response, the footer just stops.
		if (mActivityResult == null || mActivityResult.datas == null) {
			mListView.stopLoadMore();
		} else if (mActivityResult.datas.pages.getLastPage()) {
			mListView.stopLoadMore();
		} else {
			// Example: with page 2 shown, mPage becomes 3; if that request fails, getActivityList
			// sets it back to 2, so the next pull asks for page 3 again.
			mPage++;
			getActivityList(false);
			mListView.stopLoadMore();
		}
	}

	/* 初始化View */
	private void initView() {
		mListView = (SwipeMenuListView) mView.findViewById(R.id.listView);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

        mSimpleAdapter = new SimpleAdapter(getActivity(),
                mListItems,// 数据来源
                R.layout.item_news,// ListItem的XML实现
                // 动态数组与ListItem对应的子项
                new String[] { "Title", "Date", "Image" },
                // ListItem的XML文件里面对应的控件ID
                new int[] { R.id.title, R.id.date, R.id.image });
		mListView.setAdapter(mSimpleAdapter);
        
		mListView.setMenuCreator(GlobalVariable.getCreator(getActivity()));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), IntegralActivityAddActivity.class);
				Bundle bundle = new Bundle();
				// Clicked positions are offset by one here, so position 1 opens mActivityList
				// index 0.
				bundle.putSerializable("Activity", (Serializable) mActivityList.get(position - 1));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// Menu button 0 is the only one handled, and its swipe position is used as an
					// index into mActivityList without any offset.
					long ID = mActivityList.get(position).getId();
					DeleteActivity(ID, new Runnable() {
						public void run() {
							// Both lists lose the same index so rows and activities stay aligned;
							// the adapter is then notified 250 ms later through a Handler on this
							// thread.
							mListItems.remove(position);
							mActivityList.remove(position);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									mSimpleAdapter.notifyDataSetChanged();
								}
							}, 250);
						}
					});
					break;
				}
				return false;
			}
		});

		getActivityList(true);
	}

	/**
	 * isFirst restarts at page 1, and its reply replaces the accumulated activities. Otherwise mPage
	 * is fetched with the previous response's refreshTime in the path and the server-reported page
	 * size, not mSize.
	 */
	private void getActivityList(final boolean isFirst) {
		String sWParam;
		String sLParam;
		if (isFirst) {
			sWParam = "score/activity/" + GlobalVariable.getCompanyId();
			sLParam = "";
			mPage = 1;
		} else {
			// Reached only after a reply that had datas, because onLoadMore checks that first.
			sWParam = "score/activity/" + GlobalVariable.getCompanyId() + "/" + mActivityResult.datas.refreshTime;
			sLParam = "page=" + mPage + "&size=" + mActivityResult.datas.pages.getSize();
		}

		GetPosUtil.getJsonString(getActivity(), sWParam, sLParam, new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson) {
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					mActivityResult = gson.fromJson(sJson, ActivityResult.class);
					if (mActivityResult.isSucceed(getActivity())) {
						if (isFirst)
							mActivityList.clear();
						setView();
						mSimpleAdapter.notifyDataSetChanged();
					} else if (!isFirst) {
						// After a failed load-more, mPage is left on the last page that did load.
						mPage--;
					}
				} else {
					Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
					if (!isFirst)
						mPage--;
				}
			}
		});
	}

	/*
	 * 动态设置ListView的数据
	 */
	private void setView() {

		if (mActivityResult.datas != null) {
			// All rows are rebuilt from the whole accumulated list, e.g. a first page of 20
			// activities followed by a 15-item page gives 35 rows.
			mListItems.clear();
			final int iSize = mActivityResult.datas.pages.content.size();
			for (int i = 0; i < iSize; i++) {
				mActivityList.add(mActivityResult.datas.pages.content.get(i));
			}

			final int iCount = mActivityList.size();

			for (int i = 0; i < iCount; i++) {
				Map<String, Object> listItemTem = new HashMap<String, Object>();
				listItemTem.put("Title", mActivityList.get(i).getTitle());
				listItemTem.put("Date", mActivityList.get(i).getCreateDateStr());
				// Every row shows the same arrow image.
				listItemTem.put("Image", R.mipmap.item_right);
				mListItems.add(listItemTem);
			}
		}
	}

	/* 积分活动页标题 */
	public void initTitle() {
		RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);

		TextView center = (TextView) include.findViewById(R.id.center_tag);
		center.setText("积分活动"); // 标题显示

		// 左边的图标
		View leftTag = include.findViewById(R.id.left_tag);
		// The left tag calls toggle on the host, so this fragment must be attached to
		// MainActivity.
		leftTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).toggle();
			}
		});
		
		View rightTag = include.findViewById(R.id.right_tag);
		rightTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到操作页面
				Intent intent = new Intent(getActivity(), IntegralActivityAddActivity.class);
				Bundle bundle = new Bundle();
				// Passes a null Activity extra, unlike a row tap, which passes the chosen
				// activity.
				bundle.putSerializable("Activity", null);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	/* 删除活动：服务器确认后才执行 onDeleted */
	private void DeleteActivity(final long ActivityId, final Runnable onDeleted) {

		final String sWParam = "score/activity/del/" + GlobalVariable.getCompanyId() + "/" + ActivityId;
		// The reply comes back on the UI thread; an empty one means the request failed.
		GetPosUtil.getJsonString(getActivity(), sWParam, "", new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sResult) {
				if (!sResult.isEmpty()) {
					Gson gson = new Gson();
					mResult = gson.fromJson(sResult, Result.class);
					// onDeleted runs only after a successful reply; a failed or empty reply leaves
					// both lists unchanged.
					if (mResult.isSucceed(getActivity()))
						onDeleted.run();
				} else {
					Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
				}
			}
		});
	}
	
	/**
	 * Gson shape of the list reply: datas holds refreshTime and pages, and pages holds the
	 * PageResult fields plus the content list.
	 */
	class ActivityResult extends Result {

		class Datas {
			long refreshTime;

			Pages pages;

			class Pages extends PageResult {
				private List<Activity> content = new ArrayList<Activity>();
			}
		}

		Datas datas;
	}
}
