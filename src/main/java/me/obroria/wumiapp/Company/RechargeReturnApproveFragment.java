/*
 * Shows one company's recharge-return records in a pull-to-refresh, page-by-page list, and in
 * operation mode lets a user approve or reject the waiting ones. Each load goes through
 * getRechargelog: it builds a query from the company id, the status filter in queryParams, the
 * member search text and paging values, then parses the JSON reply into RechargeReturnResult.
 * setView appends that reply's rows to mRechargeReturnList, which the adapter shows. Paging values
 * for later pages come from the last parsed reply. A status filter chosen in the popup, a search,
 * a refresh and a finished approval each reload from page one.
 */
package me.obroria.wumiapp.Company;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Adapter.RechargeReturnAdapter;
import me.obroria.wumiapp.Adapter.SearchAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.RechargeReturned;
import me.obroria.wumiapp.entity.Result;

public class RechargeReturnApproveFragment extends Fragment implements XListView.IXListViewListener{
	private List<RechargeReturned> mRechargeReturnList = new ArrayList<>();
	private XListView mListView;
	private RechargeReturnAdapter mAdapter;
	/**
	 * True lets a tap on a waiting row open the approve dialog; false leaves the list read-only.
	 */
	private boolean mIsOperation;
	private List<Map<String,Object>> mListItems = new ArrayList<>();
	private View mView;
	private Result mResult;
	private RechargeReturnResult mRechargeReturnResult;
	private EditText mEditSearch;
	private String mSearchStr;
	/**
	 * One-based page number; onLoadMore raises it before requesting, and the callback lowers it
	 * again when that request fails, so the next attempt asks for the same page.
	 */
	private int mPage;
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private ListView lv;
	private SearchAdapter searchAdapter;
	private String preType;
	/**
	 * Extra filter text put right after the company id, such as "&type=0"; it starts empty and
	 * only the status popup changes it.
	 */
	private String queryParams;
	private PopupWindow popupWin;

	public static RechargeReturnApproveFragment newInstance(boolean isOperation)
	{
		RechargeReturnApproveFragment newFragment = new RechargeReturnApproveFragment();
		// Kept in the arguments, so a fragment that the system recreates keeps its mode.
		Bundle args = new Bundle();
		args.putBoolean("IsOperation", isOperation);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reads arguments without a null check, so the fragment must be made through newInstance.
		mIsOperation = getArguments().getBoolean("IsOperation");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.company_goods_list, container, false);
		mInflater = inflater;
		mContainer = container;
		initTitle();
		initView();
		return mView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Only the stored search text and the box are cleared, so later refreshes and page loads
		// stop filtering by member while the rows already shown stay.
		mSearchStr = "";
		mEditSearch.setText("");
	}

	@Override
	public void onRefresh() {
		getRechargelog(true);
	}

	@Override
	public void onLoadMore() {
		// With no parsed page to go on from, or when the server marks the last page, paging stops
		// without a request.
		if (mRechargeReturnResult == null || mRechargeReturnResult.datas == null) {
			mListView.stopLoadMore();
		} else if (mRechargeReturnResult.datas.pages.getLastPage()) {
			mListView.stopLoadMore();
		} else {
			mPage++;
			getRechargelog(false);
		}
	}

	private void initTitle()
	{
		RelativeLayout include = (RelativeLayout)mView.findViewById(R.id.include);
		// The cast needs the host activity to be MainActivity.
		include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity)getActivity()).toggle();
			}
		});
		// The title names the mode: approval when operating, viewing otherwise.
		if (mIsOperation) {
			((TextView)include.findViewById(R.id.center_tag)).setText("充值退换审批");
		} else {
			((TextView)include.findViewById(R.id.center_tag)).setText("充值退换查看");
		}

		include.findViewById(R.id.right_tag).setVisibility(View.GONE);
	}

	private void initView()
	{
		queryParams="";
		final RelativeLayout searchInclude = (RelativeLayout)mView.findViewById(R.id.include_search);
		Button btnSearch = (Button)searchInclude.findViewById(R.id.btn_search);
		mEditSearch = (EditText)searchInclude.findViewById(R.id.edit_search);
		mEditSearch.setHint(R.string.hint_mobile_membername);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSearchStr = mEditSearch.getText().toString();
				getRechargelog(true);
			}
		});
		mListView = (XListView)mView.findViewById(R.id.listView);
		mAdapter = new RechargeReturnAdapter(getActivity(), mRechargeReturnList);
		mListView.setAdapter(mAdapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Only rows whose shown status text matches the waiting string open the dialog;
				// rows in any other status ignore the tap.
				if (mIsOperation) {
					TextView textApprove = (TextView) view.findViewById(R.id.status);
					String sStatus = textApprove.getText().toString();
					if (sStatus.equals(getString(R.string.APPROVE_STATUS_WAITING))) {
						final EditText edit = new EditText(getActivity());
						edit.setHint(R.string.hint1);
						edit.setHintTextColor(getResources().getColor(R.color.TextHint));
						edit.setBackground(null);
						new AlertDialog.Builder(getActivity())
								.setView(edit)
								.setPositiveButton("批准", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String str = edit.getText().toString();
										// List positions here are one higher than indexes in
										// mRechargeReturnList, hence position - 1; the typed text
										// goes along as the reason.
										approve(mRechargeReturnList.get(position - 1).getId(), RechargeReturned.APPROVE_STATUS_PASS, str);
									}
								})
								.setNegativeButton("不批准", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String str = edit.getText().toString();
										approve(mRechargeReturnList.get(position - 1).getId(), RechargeReturned.APPROVE_STATUS_NOT_PASS, str);
									}
								})
								.setNeutralButton("取消", null)
								.create().show();
					}
				}
			}
		});

		mView.findViewById(R.id.search_all_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPopupWindow(mInflater, mContainer, mView.findViewById(R.id.include_search));
			}
		});

		// First load as soon as the view is built, with no search text and no filter.
		getRechargelog(true);
	}

	private void setView()
	{
		// A failed or empty reply may carry no datas, in which case the list stays as it is.
		if (mRechargeReturnResult.datas != null) {
			mListItems.clear();
			int iSize = mRechargeReturnResult.datas.pages.content.size();
			for (int i = 0; i < iSize; i++) {
				mRechargeReturnList.add(mRechargeReturnResult.datas.pages.content.get(i));
			}
		}
	}

	private void getRechargelog(final boolean isFirst)
	{
		// For example, a first load with filter "&type=0" and search text gives
		// "companyId=<id>&type=0&memberKey=<encoded text>"; a later page also adds the refreshTime
		// and page size taken from the previous reply.
		StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId()+queryParams);
		if (!isFirst) {
			sLParam.append("&refreshTime=" + mRechargeReturnResult.datas.refreshTime + "&page=" + mPage
					+ "&size=" + mRechargeReturnResult.datas.pages.getSize());
		} else {
			// A fresh query resets paging. setView only appends, so its reply empties the list
			// first, or the rows would repeat.
			mPage = 1;
		}
		if (mSearchStr != null && !mSearchStr.isEmpty()) {
			sLParam.append("&memberKey=" + StringUtil.encode(mSearchStr));
		}
		System.out.println("显示充值退换记录:" + GlobalVariable.getUrlAddress() + "approve/query/rechargereturned.json?" + sLParam);
		GetPosUtil.getJsonString(getActivity(), "approve/query/rechargereturned", sLParam.toString(), new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson)
			{
				// An empty reply string is treated as a network failure.
				if ( !sJson.isEmpty() ) {
					Gson gson = new Gson();
					// The parsed reply replaces the stored one even when it reports failure;
					// onLoadMore then finds no datas and stops paging.
					mRechargeReturnResult = gson.fromJson(sJson, RechargeReturnResult.class);
					if (mRechargeReturnResult.isSucceed(getActivity())) {
						if (isFirst)
							mRechargeReturnList.clear();
						setView();
						mAdapter.notifyDataSetChanged();
					} else if (!isFirst) {
						mPage--;
					}
				} else {
					Result.ShowMessage(getActivity(),"请检查网络状态是否连接");
					if (!isFirst)
						mPage--;
				}
				// Both spinners are stopped on every path, so whichever gesture started the load
				// ends its indicator.
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}

	private void approve(long approveId, int status, String reason)
	{
		// The reason is URL-encoded because it is free text typed into the dialog.
		String sLParam = "rechargeReturnedId=" + approveId + "&status="+status +"&reason="+StringUtil.encode(reason);

		System.out.println("充值退换审批" + GlobalVariable.getUrlAddress() + "approve/recharge/approve.json?"
				+sLParam);
		// The blocking progress dialog is closed first thing in the callback, whatever the reply.
		GetPosUtil.buildDialog(getActivity());
		GetPosUtil.getJsonString(getActivity(), "approve/recharge/approve", sLParam, new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson)
			{
				GetPosUtil.cancelDialog();
				if ( !sJson.isEmpty() ) {
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					if (mResult.isSucceed(getActivity())) {
						// A successful decision reloads from page one, so the row shows its new
						// status.
						getRechargelog(true);
						Result.ShowMessage(getActivity(), "操作成功");
					}
				} else {
					Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
				}
			}
		});
	}

	private void showPopupWindow(LayoutInflater inflater,ViewGroup container,View anchor) {
		View contentView = inflater.inflate(R.layout.popup_search_style3,container,false);

		((TextView)contentView.findViewById(R.id.type_name)).setText("状态");

		// Each row pairs the type value sent to the server with its label; the empty value means
		// all statuses.
		final String[][] items = {
				{"","全部"},
				{"0",getString(R.string.APPROVE_STATUS_WAITING)},
				{"-1",getString(R.string.APPROVE_STATUS_NOT_PASS)},
				{"1",getString(R.string.APPROVE_STATUS_PASS)}
		};

		// lv is still unset on the first call, so the adapter made here is attached to the list a
		// few lines below.
		setSearchAdapter(items);

		contentView.findViewById(R.id.type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchAdapter(items);
			}
		});

		lv = (ListView) contentView.findViewById(R.id.listView);
		if (searchAdapter != null) {
			lv.setAdapter(searchAdapter);
		}
		lv.setOnItemClickListener(new SearchListViewItemListener());

		popupWin = new PopupWindow(getActivity());
		popupWin.setFocusable(true);
		popupWin.setWidth(GlobalVariable.getWidth());
		popupWin.setHeight(GlobalVariable.getHeight() / 2);
		popupWin.setContentView(contentView);
		popupWin.setOutsideTouchable(true);
		// A background drawable together with outside touch lets a tap outside the window close
		// it.
		popupWin.setBackgroundDrawable(new PaintDrawable());
		popupWin.showAsDropDown(anchor);

	}

	private class SearchListViewItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Trace: with no filter yet, picking "0" appends "&type=0"; picking "1" next swaps
			// that for "type=1"; picking all then removes "type=1" and stores an empty preType.
			String sItem = ((String[])searchAdapter.getItem(position))[0];
			if(sItem.isEmpty()) {
				queryParams = queryParams.replace("type="+preType, "");
				preType = "";
			}
			else if(queryParams.contains("type="+preType)) {
				queryParams = queryParams.replace("type="+preType,"type="+sItem);
				preType = sItem;
			}
			else {
				queryParams = queryParams + "&type=" + sItem;
				preType = sItem;
			}
			popupWin.dismiss();
			getRechargelog(true);
		}
	}

	/**
	 * Gson target for the query reply: the base Result fields plus datas, which holds pages
	 * (paging info and the content rows) and the refreshTime sent back on later page requests.
	 */
	private class RechargeReturnResult extends Result {
		Datas datas;

		private class Datas {
			private Pages pages;
			private long refreshTime;

			class Pages extends PageResult {
				private List<RechargeReturned> content = new ArrayList<>();

			}
		}
	}

	/**
	 * Finds the row whose value matches preType so the adapter can mark it as selected; the index
	 * stays -1 when none matches.
	 */
	private void setSearchAdapter(String[][] items) {
		int index = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == preType) {
				index = i;
				break;
			}
		}
		searchAdapter = new SearchAdapter(getActivity(), items, index);
		// Also swaps the adapter of a popup list that is already built, so the marked row updates
		// at once.
		if (lv != null)
			lv.setAdapter(searchAdapter);
	}
}
