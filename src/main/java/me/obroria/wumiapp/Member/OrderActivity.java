/*
 * Shows one order's details. The order id comes from the launching intent, and an order/query
 * request fetches that order. Only a response that isSucceed accepts builds the list adapter.
 * Until then the list has no adapter, and the pay area stays hidden throughout.
 */
package me.obroria.wumiapp.Member;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Adapter.OrderInfoMemberAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.OrderResult;
import me.obroria.wumiapp.entity.Result;

public class OrderActivity extends HideKeyActivity {
	private OrderResult mOrderResult;
	private ListView mListView;
	/**
	 * Taken from the OrderId extra; 0 when the intent carries none, and that 0 is still sent in
	 * the query.
	 */
	private Long mOrderId;
	private OrderInfoMemberAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_order);
		// The shared shop_order layout has a pay section that this screen never shows.
		findViewById(R.id.layout_pay).setVisibility(View.GONE);
		initTitle();
		mOrderId = getIntent().getLongExtra("OrderId", 0);
		getOrder();

	}

	private void initTitle() {
		RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
		include.findViewById(R.id.left_tag).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}

				});
		((TextView) include.findViewById(R.id.center_tag)).setText("订单详情");
		((TextView) include.findViewById(R.id.right_tag)).setVisibility(View.GONE);
	}

	/**
	 * 界面初始化
	 */
	private void initView() {

		mListView = (ListView) findViewById(R.id.orderInfo);
		// The adapter is built from the parsed result, so initView must only run after
		// mOrderResult has been set from a successful response.
		mAdapter = new OrderInfoMemberAdapter(this, mOrderResult);
		mListView.setAdapter(mAdapter);

	}

	private void getOrder() {
		// The query string is orderId=<id>, so an order id of 42 gives orderId=42.
		String sLParam = "orderId=" + mOrderId;
		System.out.println("获取订单信息" + ":" + GlobalVariable.getUrlAddress()
				+ "order/query" + ".json?" + sLParam);

		GetPosUtil.buildDialog(OrderActivity.this);
		GetPosUtil.getJsonString(OrderActivity.this,
				"order/query", sLParam, new GetPosUtil.CallBack() {
					@Override
					public void callBack(String sJson) {
						// The dialog is dismissed before parsing, for data and empty responses
						// alike.
						GetPosUtil.cancelDialog();
						// 解析异步返回数据
						if (!sJson.isEmpty()) {
							Gson gson = new Gson();
							mOrderResult = gson.fromJson(sJson,
									OrderResult.class);
							// 校验信息是否正确
							if (mOrderResult.isSucceed(OrderActivity.this)) {
								// The title is set up again on success; it resets the same back
								// listener and text as in onCreate.
								initTitle();
								initView();
							}
						} else {
							// An empty body leaves the list without an adapter and only shows the
							// offline warning.
							Result.ShowMessage(OrderActivity.this,
									R.string.warning_offline);
						}
					}
				});
	}

}
