/*
 * Shows payment details for one order as six label-value rows. onCreate reads the order id from
 * the OrderId intent extra (0 when absent) and requests order/query. The callback copies the
 * reply's order and member fields into values, then initView builds the rows, so the list stays
 * empty until a successful reply arrives. A failed reply leaves it empty, and an empty response
 * also shows a network warning.
 */
package me.obroria.wumiapp.Shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.OrderResult;
import me.obroria.wumiapp.entity.Result;

/**
 * 
 * @ClassName: PayInfoActivity
 * @Description: 支付详情页面
 */
public class PayInfoActivity extends Activity {

	private OrderResult mOrderResult;
	private ListView listView;
	private View mHeaderView;
	private Long mOrderId;

	/**
	 * keys and values are parallel, so row i shows keys[i] beside values[i]; all are filled from the
	 * response.
	 */
	private String[] keys = { "订单编号", "合计", "买家昵称", "会员等级", "会员积分", "确认金额" };
	private String[] values = new String[6];
	private RelativeLayout[] mInclude = new RelativeLayout[6];
	private Map<String, String> data = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		initTitle();
		mOrderId = getIntent().getLongExtra("OrderId", 0L);
		listView = (ListView) findViewById(R.id.listView);
		getOrder();// 获取订单信息
	}

	/**
	 * 标题
	 */
	private void initTitle() {

		RelativeLayout include = (RelativeLayout) findViewById(R.id.include);

		include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PayInfoActivity.this.finish();
			}
		});

		((TextView) include.findViewById(R.id.center_tag)).setText("支付详情");
		include.findViewById(R.id.right_tag).setVisibility(View.GONE);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Each call makes a fresh row list and adapter.
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

		// The loop runs over keys, so values must be at least as long as keys.
		for (int i = 0; i < keys.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("KEY", keys[i]);
			listItem.put("ITEM", values[i]);
			listItems.add(listItem);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, listItems, R.layout.item_order_infot, new String[] { "KEY",
				"ITEM" }, new int[] { R.id.key, R.id.value });
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
	}

	/**
	 * 获取订单
	 */
	private void getOrder() {
		StringBuffer sLParam = new StringBuffer("orderId=" + mOrderId);

		System.out.println("获取订单信息:" + GlobalVariable.getUrlAddress() + "order/query.json?" + sLParam);
		GetPosUtil.getJsonString(PayInfoActivity.this, "order/query", sLParam.toString(), new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson) {
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					mOrderResult = gson.fromJson(sJson, OrderResult.class);
					if (mOrderResult.isSucceed(PayInfoActivity.this)) {
						// values[1] and values[5] both take actualPay, so 合计 and 确认金额 show the
						// same amount.
						values[0] = mOrderResult.datas.order.getId().toString();
						values[1] = mOrderResult.datas.order.getActualPay().toString();
						values[2] = mOrderResult.datas.order.getMemberName();
						values[3] = mOrderResult.datas.member.getLevel();
						// The score is formatted with no decimals; 12.6 shows as 13.
						values[4] = String.format("%.0f", mOrderResult.datas.member.getScore());
						values[5] = mOrderResult.datas.order.getActualPay().toString();
						// Rows are built only after every value is filled.
						initView();
					}
				} else {
					Result.ShowMessage(PayInfoActivity.this, "请检查网络状态是否连接");
				}
			}
		});
	}

}
