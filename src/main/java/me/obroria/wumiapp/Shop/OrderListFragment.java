/*
 * Shows a shop's orders as a paged, pull-to-refresh list that can be filtered by order status and
 * searched by member mobile or order id, and opens an order's detail screen when a row is tapped.
 * Every load goes through getOrderList, which builds the query from the shop ids, mStatus and the
 * search text and posts it to order/list. Its callback parses the reply into mOrderListResult,
 * which onLoadMore and the next page request then read. setView appends the reply's orders to
 * mOrderList and rebuilds mListItems, the adapter's rows, from it. mPage is reset by a first-page
 * load and raised by onLoadMore before it requests a page.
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
import android.widget.ImageView;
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
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.Popup.SingleSelectionPopup;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.OrderListResult;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;

/**
 * 
 * @ClassName: OrderListFragment
 * @Description: 订单列表
 */
public class OrderListFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Root view inflated in onCreateView; initTitle and initView find their widgets through it, so
	 * neither may run before inflation.
	 */
	private View mView;

	private XListView mListView;
	/**
	 * Latest parsed reply, whether or not it succeeded; null until the first reply arrives. Its
	 * datas supply refreshTime, page size and the last-page flag for the next load.
	 */
	private OrderListResult mOrderListResult;
	private List<Order> mOrderList = new ArrayList<Order>();
	/**
	 * Row maps the adapter reads directly; setView rebuilds them, and the list only redraws after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mSimpleAdapter;

	private SingleSelectionPopup mOrderStatusPopup;
	private EditText mEditSearch;

	/**
	 * Page number sent with load-more requests: 1 after a first-page load, 2 for the first
	 * load-more, and back to 1 if that request fails.
	 */
	private int mPage;
	/**
	 * Status code sent with each request; an empty value adds no status parameter, which is what
	 * the first popup entry selects.
	 */
	private String mStatus = "";// 订单状态

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.shop_order_list, container, false);
		initTitle();
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// initView runs on every start, so each start builds a new popup and adapter and asks for
		// the first page again.
		initView();
	}

	@Override
	public void onRefresh() {
		getOrderList(true);
	}

	@Override
	public void onLoadMore() {
		// Reads the last-page flag from the most recent response. With no page to go on from (no
		// reply yet, or a failed one) the footer only stops; on the last page it switches to its
		// no-more state. Neither sends a request.
		if (mOrderListResult == null || mOrderListResult.datas == null) {
			mListView.stopLoadMore();
		} else if (mOrderListResult.datas.pages.getLastPage()) {
			mListView.noMore();
		} else {
			// The page number is raised before the request, and getOrderList(false) sends it as
			// the page parameter; a failed request takes it back.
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

		((TextView) include.findViewById(R.id.center_tag)).setText("订单管理");

		ImageView right = ((ImageView) include.findViewById(R.id.right_tag));
		right.setImageResource(R.mipmap.home_system);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PrinterSettingActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化View
	 */
	public void initView() {
		// sItem and sStatus are parallel: popup position i shows sItem[i] and filters by
		// sStatus[i], so position 0 (all orders) sets an empty status.
		String[] sItem = { "所有订单", "等待付款", "等待发货", "申请退货", "交易完成", "退货完成", "已关闭" };
		final String[] sStatus = { "", "PAYING", "DELIVERING", "APPLY-RETURN", "SUCCESS", "RETURN", "CLOSE" };
		mOrderStatusPopup = new SingleSelectionPopup(getActivity(), sItem);
		mOrderStatusPopup.setOnItemClickListener(new SingleSelectionPopup.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// A new status reloads from the first page, so pages kept under the old filter are
				// dropped once the reply succeeds.
				mStatus = sStatus[position];
				getOrderList(true);
			}
		});
		mView.findViewById(R.id.search_status_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOrderStatusPopup.show(mView.findViewById(R.id.search_status_btn), -10, 0);
			}
		});

		mListView = (XListView) mView.findViewById(R.id.listView);
		// Keys in the from-array map in order to the view ids in the to-array, so every row map
		// must use these six keys.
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
				// Row positions are one past the order index: tapping position 3 opens
				// mOrderList.get(2). Taps while no orders are kept do nothing.
				if (mOrderList.size() != 0) {
					Intent intent = new Intent(getActivity(), OrderActivity.class);
					intent.putExtra("OrderId", mOrderList.get(position - 1).getId());
					startActivity(intent);
				}
			}
		});

		RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
		mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
		mEditSearch.setHint(R.string.hint_mobile_order);
		searchLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOrderList(true);
			}
		});

		// The first load is requested through the list's autoRefresh rather than by calling
		// getOrderList directly.
		mListView.autoRefresh();
	}

	/**
	 * 设置控件数据
	 */
	private void setView() {
		// A successful reply without datas leaves the rows as they are.
		if (mOrderListResult.datas != null) {
			// mOrderList keeps every page loaded since the last first-page reply. The rows are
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
				// The amount shown here is shouldPay; the pay list shows actualPay instead.
				listItemTem.put("Money", "\u00A5" + mOrderList.get(i).getShouldPay());
				listItemTem.put("Mobile", mOrderList.get(i).getMemberMobile());
				mListItems.add(listItemTem);
			}
		}
	}

	/**
	 * 获取订单, 下拉刷新后的处理
	 */
	private void getOrderList(final boolean isFirst) {
		// The search text is read at request time, so load-more pages use whatever is in the box
		// then, not what the first page used.
		String sSearch = mEditSearch.getText().toString();
		// shopId always appears here; the status and mobile filters add it again.
		String sLParam = "companyId=" + GlobalVariable.getCompanyId() + "&shopId=" + GlobalVariable.getShopId();
		// A first-page load sends no paging parameters; its successful reply replaces the kept
		// orders. Later pages reuse refreshTime and page size from the previous response.
		if (!isFirst) {
			sLParam += "&refreshTime=" + mOrderListResult.datas.refreshTime + "&page=" + mPage + "&size="
					+ mOrderListResult.datas.pages.getSize();
		} else {
			mPage = 1;
		}
		if (!StringUtil.isEmpty(mStatus)) {
			sLParam += "&status=" + mStatus + "&shopId=" + GlobalVariable.getShopId();// 状态
		}
		if (!StringUtil.isEmpty(sSearch)) {
			// Exactly 11 characters is treated as a member mobile. Any other non-empty text is an
			// order id, and then every "&shopId=..." piece is removed, including one added with
			// the status. For a search of 5678 and no status, the query becomes
			// companyId=...&orderId=5678.
			if (sSearch.length() == 11) {
				sLParam += "&memberMobile=" + sSearch + "&shopId=" + GlobalVariable.getShopId();// 会员手机号码
			} else {
				sLParam = sLParam.replace("&shopId=" + GlobalVariable.getShopId(), "");
				sLParam += "&orderId=" + sSearch;// 订单号
			}

		}
		System.out.println("获取订单列表:" + GlobalVariable.getUrlAddress() + "order/list.json?" + sLParam);
		GetPosUtil.getJsonString(getActivity(), "order/list", sLParam, new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson) {
				// An empty string is the failure result and shows the offline warning. The
				// indicators stop whatever the outcome.
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					// The parsed reply replaces mOrderListResult even when it reports failure, so
					// the next load-more reads that reply's datas.
					mOrderListResult = gson.fromJson(sJson, OrderListResult.class);
					if (mOrderListResult.isSucceed(getActivity())) {
						if (isFirst) {
							// Clearing only on success keeps the old rows visible if a refresh
							// fails.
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
					Result.ShowMessage(getActivity(), R.string.warning_offline);
				}
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}

}
