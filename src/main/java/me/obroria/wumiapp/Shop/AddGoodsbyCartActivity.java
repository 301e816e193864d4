/*
 * Lets the user enter a goods code and a quantity, checks them, and sends them to the "cart/add"
 * endpoint through GetPosUtil with the company id and the mobile number passed in by the caller.
 * onCreate reads the "Mobile" extra before initView wires the button, so the value is already in
 * place when addGoods builds its request. A loading dialog opens before the request and closes in
 * the callback. After a successful reply both fields are cleared for the next entry.
 */
package me.obroria.wumiapp.Shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;

/**
 * 
 * 添加商品到购物车
 *
 */
public class AddGoodsbyCartActivity extends Activity {

	private EditText mEditCode;
	private EditText mEditCount;
	/**
	 * Taken from the "Mobile" intent extra and sent as the lable parameter with every add request.
	 */
	private String mStrMobile;
	/**
	 * Holds the last parsed reply and is only read inside the request callback.
	 */
	private Result mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_addgoods_cart);
		mStrMobile = getIntent().getStringExtra("Mobile");
		initTitle();
		initView();
	}
	
	/**
	 * Sets up the shared title bar: the left tag closes this screen and the right tag is hidden.
	 */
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

		tv.setText("添加商品");
		right_tag.setVisibility(View.GONE);
	}
	
	private void initView() {
		mEditCode = (EditText) findViewById(R.id.editCode);
		mEditCount = (EditText) findViewById(R.id.editCount);
		findViewById(R.id.btnAdd).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sCode = mEditCode.getText().toString();
				String sCount = mEditCount.getText().toString();
				// Both fields must hold text, and the count a whole number in the int range, before
				// any request is made; otherwise only a message is shown.
				if(StringUtil.isEmpty(sCode) || StringUtil.isEmpty(sCount)){
					Result.ShowMessage(AddGoodsbyCartActivity.this, "商品编号或商品数量不能为空");
				}else{
					try {
						// Examples: "3" is sent as 3, while "3.0", "abc" or "99999999999" throw
						// and reach the catch below.
						addGoods(sCode,Integer.parseInt(sCount));
					} catch (NumberFormatException e) {
						Result.ShowMessage(AddGoodsbyCartActivity.this, "商品数量不规范");
					}
				}
			}
		});
	}
	
	private void addGoods(String goodsNo,Integer quantity){
		// Example: code A1, company 5, quantity 3 and mobile M give
		// goodsNo=A1&companyId=5&quantity=3&lable=M.
		String sLParam = "goodsNo=" + goodsNo + "&companyId="
				+ GlobalVariable.getCompanyId() + "&quantity=" + quantity + "&lable=" + mStrMobile;
		// Logs the full request URL to stdout, built from the same path and parameters that
		// GetPosUtil receives.
		System.out.println("添加商品到购物车:" + GlobalVariable.getUrlAddress() + "cart/add.json?" + sLParam);
		// The dialog opened here is dismissed first in the callback, whatever the reply.
		GetPosUtil.buildDialog(this);
		GetPosUtil.getJsonString(this, "cart/add", sLParam, new GetPosUtil.CallBack() {
			
			@Override
			public void callBack(String sJson) {
				GetPosUtil.cancelDialog();
				// An empty reply string is taken as no connection and shows the offline warning
				// instead of parsing.
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					// The fields are cleared only when isSucceed reports success. Otherwise the
					// typed values stay in place.
					if(mResult.isSucceed(AddGoodsbyCartActivity.this)){
						Result.ShowMessage(AddGoodsbyCartActivity.this, "添加成功!");
						mEditCode.setText("");
						mEditCount.setText("");
					}
				} else {
					Result.ShowMessage(AddGoodsbyCartActivity.this,
							R.string.warning_offline);
				}
				
			}
		});
	}

}
