/*
 * Screen for creating or editing one recharge rule: an incoming RechargeRule extra switches it to
 * edit mode, and showData copies that rule into the form. The date, type and status fields are
 * filled through a date dialog and two bottom popups, while the shop comes back from
 * ShopListActivity through onActivityResult into mShopIdsStr and the shop field. The "完成" button
 * turns the Chinese labels back into RechargeRule constants and calls update, which sends every
 * field to rechargerule/update and closes the screen once the Result reports success. Whether
 * mRechargeRule is null decides the picker's IsRadio flag and whether an id is sent.
 */
package me.obroria.wumiapp.Company;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Calendar;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Popup.SingleSelectionPopup;
import me.obroria.wumiapp.Popup.SingleSelectionPopup.OnItemClickListener;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.ShopListActivity;
import me.obroria.wumiapp.entity.RechargeRule;
import me.obroria.wumiapp.entity.Result;

public class RechargeRuleAddActivity extends Activity {
	/**
	 * Rule being edited, or null when creating; showData, the shop picker and update all branch on
	 * it.
	 */
	private RechargeRule mRechargeRule;
	private Result mResult;
	private EditText mEtTitle, mEtStartTime, mEtEndTime, mEtType, mEtStatus,
			mEtShopName, mEtMoney1, mEtMoney2;
	/**
	 * mShopIdsStr is what update sends as shopIds; it stays null until an edited rule or a shop
	 * pick sets it.
	 */
	private String mShopIdsStr, mShopNamesStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_rechargerule_add);
		// Null when the screen is started without this extra, which leaves every field blank for a
		// new rule.
		mRechargeRule = (RechargeRule) getIntent().getSerializableExtra("RechargeRule");
		initTitle();
		initView();
	}

	private void initTitle() {
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.include);
		relativeLayout.findViewById(R.id.left_tag).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView)relativeLayout.findViewById(R.id.center_tag)).setText("新建充值规则");
		TextView textRight=(TextView)relativeLayout.findViewById(R.id.right_tag);
		textRight.setText("完成");
		EditText mEtScore=(EditText)findViewById(R.id.score);
		textRight.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String sTitle=mEtTitle.getText().toString();
				String sStartTime=mEtStartTime.getText().toString();
				String sEndTime=mEtEndTime.getText().toString();
				String sType=mEtType.getText().toString();
				int iType;
				// Reverse of showData's mapping; any text other than 所有 or 现金, including an empty
				// field, becomes TYPE_ALIPAY.
				if(sType.equals("所有"))iType=RechargeRule.TYPE_ALL;
				else if(sType.equals("现金"))iType=RechargeRule.TYPE_CASH;
				else iType=RechargeRule.TYPE_ALIPAY;
				String sStatus=mEtStatus.getText().toString();
				int iStatus;
				// Only the exact label 启用 gives STATUS_VALID, so an untouched empty status field
				// saves as invalid.
				if(sStatus.equals("启用"))iStatus=RechargeRule.STATUS_VALID;
				else iStatus=RechargeRule.STATUS_INVALID;
				String sMoney1=mEtMoney1.getText().toString();
				String sMoney2=mEtMoney2.getText().toString();
				// Only the two amounts are required; title, dates and shop are sent as they stand,
				// even when empty.
				if(StringUtil.isEmpty(sMoney1)||StringUtil.isEmpty(sMoney2)){
					Result.ShowMessage(RechargeRuleAddActivity.this, "请填写充值金额和到账金额");
				} else {
					// Money1 goes out as actualMoney and Money2 as money, the same pairing
					// showData uses when filling the fields.
					update(sTitle, mShopIdsStr, sStartTime, sEndTime, Double.parseDouble(sMoney1),
							Double.parseDouble(sMoney2), iStatus, iType);
				}
			}
			
		});
	}

	private void initView() {
		mEtTitle = (EditText) findViewById(R.id.title);
		mEtStartTime = (EditText) findViewById(R.id.begintime);
		mEtEndTime = (EditText) findViewById(R.id.endtime);
		mEtType = (EditText) findViewById(R.id.type);
		mEtStatus = (EditText) findViewById(R.id.status);
		mEtShopName = (EditText) findViewById(R.id.shopname);
		mEtMoney1 = (EditText) findViewById(R.id.money1);
		mEtMoney2 = (EditText) findViewById(R.id.money2);
		// In create mode this leaves every field empty; in edit mode it also sets mShopIdsStr from
		// the rule's shop.
		showData();
		mEtShopName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RechargeRuleAddActivity.this,
						ShopListActivity.class);
				Bundle bundle = new Bundle();
				// The picker gets IsRadio=false for a new rule and true for an edited one.
				if (mRechargeRule == null) {
					bundle.putBoolean("IsRadio", false);
				} else {
					bundle.putBoolean("IsRadio", true);
				}
				intent.putExtras(bundle);
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});

		mEtStartTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDateView(mEtStartTime);
			}
		});
		mEtEndTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDateView(mEtEndTime);
			}
		});

		// Popup positions index this array, so position 1 writes 现金; the labels must match the
		// strings compared in the "完成" listener and in showData.
		final String[] sTypes = { "所有", "现金", "支付宝" };
		final SingleSelectionPopup rechargeTypePopup = new SingleSelectionPopup(
				this, sTypes);
		// Full screen width from GlobalVariable, height fitted to the items.
		rechargeTypePopup.setSize(GlobalVariable.getWidth(),
				LayoutParams.WRAP_CONTENT);
		mEtType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rechargeTypePopup.showBottom();
			}
		});
		rechargeTypePopup.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mEtType.setText(sTypes[position]);
			}
		});

		// Position 0 writes 启用 and position 1 writes 不启用, matching the single check in the "完成"
		// listener.
		final String[] sStatuss = { "启用", "不启用" };
		final SingleSelectionPopup rechargeStatusPopup = new SingleSelectionPopup(
				this, sStatuss);
		rechargeStatusPopup.setSize(GlobalVariable.getWidth(),
				LayoutParams.WRAP_CONTENT);
		mEtStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rechargeStatusPopup.showBottom();
			}
		});
		rechargeStatusPopup.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				mEtStatus.setText(sStatuss[position]);
			}
		});

	}

	/**
	 * Any type other than Alipay or cash is shown as 所有, and any status other than STATUS_VALID as
	 * 不启用.
	 */
	private void showData() {
		if (mRechargeRule != null) {
			mEtTitle.setText(mRechargeRule.getTitle());
			mEtStartTime.setText(mRechargeRule.getStartTimeStr());
			mEtEndTime.setText(mRechargeRule.getEndTimeStr());
			int iType = mRechargeRule.getType();
			if (iType == RechargeRule.TYPE_ALIPAY) {
				mEtType.setText("支付宝");
			} else if (iType == RechargeRule.TYPE_CASH) {
				mEtType.setText("现金");
			} else {
				mEtType.setText("所有");
			}
			int iStatus = mRechargeRule.getStatus();
			if (iStatus == RechargeRule.STATUS_VALID) {
				mEtStatus.setText("启用");
			} else {
				mEtStatus.setText("不启用");
			}
			mEtShopName.setText(mRechargeRule.getShop().getName());
			mShopIdsStr = mRechargeRule.getShop().getId().toString();
			mEtMoney1.setText(mRechargeRule.getActualMoney().toString());
			mEtMoney2.setText(mRechargeRule.getMoney().toString());
		}
	}

	/**
	 * Only the title goes through StringUtil.encode; each date gets " 0:0:0" appended, so a picked
	 * "Y-M-D" is sent as midnight of that day, and the id is added only when editing.
	 */
	private void update(String title, String shopIds, String startTime,
			String endTime, Double actualMoney, Double money, int status,
			int type) {

		StringBuilder sLParam = new StringBuilder("title=" + StringUtil.encode(title)
				+ "&startTimeStr=" + startTime + " 0:0:0" + "&endTimeStr="
				+ endTime + " 0:0:0" + "&actualMoney=" + actualMoney
				+ "&money=" + money + "&status=" + status + "&type=" + type
				+ "&shopIds=" + shopIds);
		// An edited rule is saved under its own id.
		if (mRechargeRule != null)
			sLParam.append("&id=" + mRechargeRule.getId());
		System.out.println(GlobalVariable.getUrlAddress()
				+ "rechargerule/update.json?" + sLParam);
		// The dialog is shown before the request and dismissed first thing in the callback, on
		// both outcomes.
		GetPosUtil.buildDialog(this);
		GetPosUtil.getJsonString(this, "rechargerule/update",
				sLParam.toString(), new GetPosUtil.CallBack() {

					@Override
					public void callBack(String sJson) {
						GetPosUtil.cancelDialog();
						// An empty reply is treated as no network; the form stays open with its
						// input.
						if (!sJson.isEmpty()) {
							Gson gson = new Gson();
							mResult = gson.fromJson(sJson, Result.class);
							if (mResult.isSucceed(RechargeRuleAddActivity.this)) {
								finish();
							}
						}else {
							Result.ShowMessage(RechargeRuleAddActivity.this, "请检查网络状态是否连接");
						}
					}
				});
	}

	/**
	 * The dialog opens on today's date; DatePicker months are zero-based, hence the +1, and
	 * nothing is zero-padded, so month index 2 and day 5 give "Y-3-5".
	 */
	private void ShowDateView(final EditText editText) {
		Calendar c;
		c = Calendar.getInstance();

		new DatePickerDialog(RechargeRuleAddActivity.this,
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year,
							int month, int day) {
						String sTime=year+"-"+(month+1)+"-"+day;
						editText.setText(sTime);
					}
				}, c.get(Calendar.YEAR), // 传入年份
				c.get(Calendar.MONTH), // 传入月份
				c.get(Calendar.DATE) // 传入天数
		).show();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode== 0) {
            // Only a result code of 0 with a non-null intent is read; any other result leaves the
            // current shop in place.
            if (resultCode == 0 && intent != null) {
                Bundle data = intent.getExtras();
                // The ids and the visible name change only when shops were picked, so backing
                // out keeps the shop.
                mShopNamesStr = data.getString("ShopNames");
                if (mShopNamesStr != null && !mShopNamesStr.isEmpty()) {
                    mShopIdsStr = data.getString("ShopIds");
                    mEtShopName.setText(mShopNamesStr);
                }
            }
        }
    }
}
