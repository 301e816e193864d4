/*
 * Shows a shop's cash-paid orders as a paged, pull-to-refresh list that can be searched by member
 * mobile; tapping a row opens PayInfoActivity for that order. onCreateView inflates the layout and
 * wires the list, and initView sends the first-page request straight away. getOrderList builds the
 * query, always filtered by the cash pay type, posts it to order/list and parses the reply into
 * mOrderListResult, which onLoadMore reads for the last-page flag and getOrderList reads for
 * paging. setView appends each successful page to mOrderList and rebuilds the adapter's rows,
 * while mPage tracks the page being requested.
 */
package me.obroria.wumiapp.Shop;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.PayInfo;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.OrderListResult;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;

/**
 * 
 * @ClassName: PayListFragment
 * @Description: 支付列表
 */
public class PayListFragment extends Fragment implements XListView.IXListViewListener {

	private View mView;

	private XListView mListView;
	/**
	 * Latest parsed reply; null until the first reply arrives. onLoadMore and the next page
	 * request both read it.
	 */
	private OrderListResult mOrderListResult;
	private List<Order> mOrderList = new ArrayList<Order>();
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mSimpleAdapter;
	private EditText mEditSearch;

	/**
	 * Page number sent with load-more requests: 1 after a first-page load, raised by onLoadMore
	 * and lowered again on failure.
	 */
	private int mPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.shop_pay_list, container, false);
		initTitle();
		// initView runs on each view creation, so the first page is requested whenever the view is
		// rebuilt.
		initView();
		return mView;
	}

	@Override
	public void onRefresh() {
		getOrderList(true);
	}

	@Override
	public void onLoadMore() {
		if (mOrderListResult == null || mOrderListResult.datas == null || mOrderListResult.datas.pages.getLastPage()) {
			// With no page to go on from (no reply yet, or a failed one) or on the last page the
			// load-more indicator is only stopped, and no further request is sent.
			mListView.stopLoadMore();
		} else {
			// A failed request takes the raised page number back.
			mPage++;
			getOrderList(false);
		}
	}

	/**
	 * 标题
	 */
	private void initTitle() {

		RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);

		include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainActivity) getActivity()).toggle();
			}
		});

		((TextView) include.findViewById(R.id.center_tag)).setText("支付管理");
		include.findViewById(R.id.right_tag).setVisibility(View.GONE);
	}

	/**
	 * 初始化View
	 */
	public void initView() {

		mListView = (XListView) mView.findViewById(R.id.listView);
		// Same row layout and keys as the order list, so setView must fill these six keys.
		mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_order, new String[] { "Date",
				"Status", "OrderNum", "Name", "Money", "Mobile" }, new int[] { R.id.date, R.id.status, R.id.orderNum,
				R.id.name, R.id.money, R.id.mobile });
		mListView.setAdapter(mSimpleAdapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), PayInfoActivity.class);
				// Row positions are one past the order index: position 1 opens mOrderList.get(0).
				// PayInfoActivity reads the id back under the same OrderId key.
				intent.putExtra("OrderId", mOrderList.get(position - 1).getId());
				startActivity(intent);

			}
		});

		RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
		mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
		mEditSearch.setHint(R.string.hint_mobile);
		searchLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOrderList(true);
			}
		});

		// The first page is fetched directly here rather than through autoRefresh.
		getOrderList(true);
	}

	/**
	 * 设置控件数据
	 */
	private void setView() {
		// A successful reply without datas leaves the rows as they are.
		if (mOrderListResult.datas != null) {
			// mOrderList keeps every loaded page until the next first-page reply. The rows are
			// rebuilt from all of it, so later pages appear below earlier ones.
			mListItems.clear();
			int iSize = mOrderListResult.datas.pages.content.size();
			for (int i = 0; i < iSize; i++) {
				mOrderList.add(mOrderListResult.datas.pages.content.get(i));
			}
			iSize = mOrderList.size();
			for (int i = 0; i < iSize; i++) {
				Map<String, Object> listItemTem = new HashMap<String, Object>();
				listItemTem.put("Date", mOrderList.get(i).getCreateDateStr());
				listItemTem.put("Status", Order.OrderStatus.getDescByValue(mOrderList.get(i).getStatus()));
				listItemTem.put("OrderNum", "订单编号:" + mOrderList.get(i).getId());
				listItemTem.put("Name", mOrderList.get(i).getMemberName());
				// Amounts here come from actualPay.
				listItemTem.put("Money", "\u00A5" + mOrderList.get(i).getActualPay());
				listItemTem.put("Mobile", mOrderList.get(i).getMemberMobile());
				mListItems.add(listItemTem);
			}
		}
	}

	/**
	 * 获取订单, 下拉刷新后的处理
	 */
	private void getOrderList(final boolean isFirst) {
		// The search text is read on every request, so load-more pages use the box's current text.
		String sSearch = mEditSearch.getText().toString();
		// Every request filters by the cash pay type value.
		StringBuffer sLParam = new StringBuffer("companyId=" + GlobalVariable.getCompanyId() + "&shopId="
				+ GlobalVariable.getShopId() + "&payType=" + PayInfo.PayType.CASH.getValue());
		if (!isFirst) {
			// Later pages reuse refreshTime and page size from the previous response. A first-page
			// load resets the page to 1, and its successful reply replaces the orders.
			sLParam.append("&refreshTime=" + mOrderListResult.datas.refreshTime + "&page=" + mPage + "&size="
					+ mOrderListResult.datas.pages.getSize());
		} else {
			mPage = 1;
		}
		// Any non-empty search is sent as memberMobile, whatever its length.
		if (sSearch != null && !sSearch.isEmpty()) {
			sLParam.append("&memberMobile=" + sSearch);
		}
		System.out.println("获取订单列表:" + GlobalVariable.getUrlAddress() + "order/list.json?" + sLParam);
		GetPosUtil.getJsonString(getActivity(), "order/list", sLParam.toString(), new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson) {
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					// The reply is kept even when it reports failure, so the next onLoadMore
					// checks this reply's datas.
					mOrderListResult = gson.fromJson(sJson, OrderListResult.class);
					if (mOrderListResult.isSucceed(getActivity())) {
						if (isFirst) {
							// The kept orders are cleared only on success, so a failed refresh
							// keeps the previous rows.
							mOrderList.clear();
						}
						setView();
						mSimpleAdapter.notifyDataSetChanged();
					} else if (!isFirst) {
						mPage--;
					}
				} else {
					if (!isFirst) {
						mPage--;
					}
					Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
				}
				// The indicators stop whatever the outcome.
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}

}
