/*
 * Requests an Alipay QR code to recharge a member account and displays it. onCreate reads the
 * member id and the amount from the intent and calls alipayQrcode, which sends them with the shop
 * id to the "alipay/payqrcode" endpoint. The JSON reply is parsed into the nested AlipayResult
 * type. On success a background thread downloads the image from the returned URL and hands it to
 * the UI thread, where the progress bar gives way to the image.
 */
package me.obroria.wumiapp.Shop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;

public class AlipayImageActivity extends Activity {

	private ImageView mImageView;
	/**
	 * Written in the network callback, then read by the download thread for the QR code URL.
	 */
	private AlipayResult mAlipayResult;
	/**
	 * Set on the download thread and read in the runnable that the same thread posts afterwards.
	 */
	private Bitmap mBitmap;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_alipay);
		initTitle();
		mImageView = (ImageView) findViewById(R.id.alipayImage);
		mProgressBar = (ProgressBar) findViewById(R.id.prog);
		// Falls back to 0 when the "MemberId" extra is missing.
		Long memberId = getIntent().getLongExtra("MemberId", 0);
		// The amount arrives as a string and goes into the request unchanged.
		String money = getIntent().getStringExtra("Money");
		alipayQrcode(memberId, money);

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
		
		tv.setText("支付宝充值");
		right_tag.setVisibility(View.GONE);

	}

	private void alipayQrcode(Long memberId, String money) {
		// Example: amount "50", shop 7 and member 42 give amount=50&shopId=7&memberId=42.
		String sLParam = "amount=" + money + "&shopId=" + GlobalVariable.getShopId() + "&memberId=" + memberId;
		System.out.println("获取支付宝图片链接:" + GlobalVariable.getUrlAddress() + "alipay/payqrcode.json?" + sLParam);
		GetPosUtil.getJsonString(this, "alipay/payqrcode", sLParam, new GetPosUtil.CallBack() {
					@Override
					public void callBack(String sJson) {
						if (!sJson.isEmpty()) {
							Gson gson = new Gson();
							mAlipayResult = gson.fromJson(sJson,
									AlipayResult.class);
							if (mAlipayResult.isSucceed(AlipayImageActivity.this)) {
								// 在子线程下载二维码图片，下载完成后回到UI线程显示
								Thread td = new Thread(){  
									@Override
									public void run() {
										mBitmap = GetPosUtil.getBitmap(mAlipayResult.datas.getQrcodeUrl());
										// The view changes must happen on the UI thread, so they
										// are posted back from the worker thread.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Runs once the download is over, so mBitmap holds
												// whatever getBitmap produced for the QR code URL.
												mImageView.setImageBitmap(mBitmap);
												// The progress bar is swapped for the image only after
												// a successful reply. On failure the bar stays.
												mProgressBar.setVisibility(View.GONE);
												mImageView.setVisibility(View.VISIBLE);
											}
										});
									}
								};
								td.start();
							}
						} else {
							// An empty reply only shows a network message, and the progress bar
							// stays visible.
							Result.ShowMessage(AlipayImageActivity.this, "请检查网络状态是否连接");
						}
					}

				});
	}

	/**
	 * Extends Result so that isSucceed comes from the shared type and only datas is added. Gson
	 * fills the private fields by name from a reply shaped like {"datas":{"qrcodeUrl":...}}.
	 */
	private class AlipayResult extends Result {

		private class Datas {

			private String qrcodeUrl;

			public String getQrcodeUrl() {
				return qrcodeUrl;
			}
		}

		private Datas datas;
	}

}
