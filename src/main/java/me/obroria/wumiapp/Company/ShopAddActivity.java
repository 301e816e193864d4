/*
 * Form for adding a shop: name and address are typed, the type is picked from a SelectPopup over
 * mKey, and "完成" hands all three to addShop. addShop turns the type label into a numeric code,
 * sends the fields to shop/update/<companyId>, and closes the screen only when the Result reports
 * success.
 */
package me.obroria.wumiapp.Company;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.SelectPopup;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;

public class ShopAddActivity extends HideKeyActivity {
	private EditText mEditType;
	private SelectPopup mPopSelect;
	/**
	 * Popup positions index this array, and addShop compares these same labels when mapping them
	 * to codes.
	 */
	private String[] mKey = { "直营", "加盟", "微店" };
	private Result mResult;
	/**
	 * Writes the chosen label into the type field and hides the popup held in mPopSelect.
	 */
	public OnItemClickListener itemsOnClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mEditType.setText(mKey[position]);
			mPopSelect.HidePopSelect(ShopAddActivity.this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_shop_add);
		initTitle();
	}

	public void initTitle() {
		mEditType = (EditText) findViewById(R.id.type);
		mEditType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopSelect();
			}
		});
		// The picker also opens when the field gains focus, so one tap can reach showPopSelect
		// through both listeners.
		mEditType.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showPopSelect();
				}
			}
		});

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.include);
		TextView tvLeft = (TextView) relativeLayout.findViewById(R.id.left_tag);
		tvLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvCenter = (TextView) relativeLayout
				.findViewById(R.id.center_tag);
		tvCenter.setText("新增分店");
		TextView tvRight = (TextView) relativeLayout
				.findViewById(R.id.right_tag);
		tvRight.setText("完成");
		tvRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText editName = (EditText) findViewById(R.id.shopadd_name);
				EditText editAddress = (EditText) findViewById(R.id.shopadd_address);
				String sName = editName.getText().toString();
				String sAddress = editAddress.getText().toString();
				String sType = mEditType.getText().toString();
				// addShop closes the screen when the server reports success; otherwise it stays
				// open with the input kept.
				addShop(sName, sAddress, sType);
			}
		});

	}

	/**
	 * Each call builds a new SelectPopup and replaces mPopSelect, which itemsOnClick later hides.
	 */
	public void showPopSelect() {
		mPopSelect = new SelectPopup(ShopAddActivity.this, itemsOnClick, mKey);
	}

	private void addShop(String name, String address, String type) {
		// 直营 maps to 1, 微店 to 0 and 加盟 to 2; any other text, including an empty field, is sent as
		// typed.
		if (type.equals("直营")) {
			type = "1";
		} else if (type.equals("微店")) {
			type = "0";
		} else if (type.equals("加盟")) {
			type = "2";
		}
		// The company id travels in the path, not in the parameters.
		String sWParam = "shop/update/" + GlobalVariable.getCompanyId();
		// Name and address go through StringUtil.encode; the type is added as it is.
		String sLParam = "name=" + StringUtil.encode(name) + "&address=" + StringUtil.encode(address) + "&type="
				+ type;
		// The reply arrives on the main thread; an empty reply means no network. The dialog keeps
		// the form from being sent twice meanwhile.
		GetPosUtil.buildDialog(ShopAddActivity.this);
		GetPosUtil.getJsonString(ShopAddActivity.this, sWParam, sLParam, new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sStatus) {
				GetPosUtil.cancelDialog();
				if (!sStatus.isEmpty()) {
					Gson gson = new Gson();
					mResult = gson.fromJson(sStatus, Result.class);
					if (mResult.isSucceed(ShopAddActivity.this)) {
						finish();
					}
				} else {
					Result.ShowMessage(ShopAddActivity.this, "请检查网络状态是否连接");
				}
			}
		});
	}
}
