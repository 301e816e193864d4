/*
 * Shows the payment confirmation screen: it reads the amount from the "Money" double extra, titles
 * the bar and prints the amount in a text view. The back tag closes the screen, and no request is
 * sent from here.
 */
package me.obroria.wumiapp.Shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.obroria.wumiapp.R;

/**
 * 
 * 支付宝支付页面
 * 
 *
 */
public class AlipayActivity extends Activity {

	/**
	 * Set to 0.00 when the extra is absent, so the text then reads ¥0.0.
	 */
	private Double money;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);
		money = getIntent().getDoubleExtra("Money", 0.00);
		initTitle();
		initView();
	}
	
	private void initTitle() {
		RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
		View left_tag = include.findViewById(R.id.left_tag);
		TextView tv = (TextView) include.findViewById(R.id.center_tag);
		View right_tag = include.findViewById(R.id.right_tag);
		
		left_tag.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv.setText("确认支付");
		right_tag.setVisibility(View.GONE);

	}
	
	private void initView() {
		TextView moneyResult = (TextView) findViewById(R.id.money);
		// Double.toString gives no fixed decimals, so 12.5 shows as "12.5" and 10 as "10.0".
		moneyResult.setText("支付金额：" + "¥" + money.toString()); //设置金额文本
		
	}

}
