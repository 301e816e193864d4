/*
 * Shows one branch shop, passed in by the caller, as four rows: name, type, address and creation
 * time. It lets the user edit the shop, change its type or delete it on the server. onCreate fills
 * mValue from the Shop extra, and initView builds the list from mKey, mValue and mImage by shared
 * index. Name and address edits come back through onActivityResult, and type choices come through
 * itemsOnClick; both end in updateData, which sends the change and, on success, updates mValue and
 * rebuilds the list. Deleting asks for confirmation, sends a request and closes the screen on
 * success.
 */
package me.obroria.wumiapp.Company;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import me.obroria.wumiapp.Custom.SelectPopup;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.EditorActivity;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.Shop;

/**
 * 公司分店信息界面
 */
public class ShopInfoActivity extends HideKeyActivity
{
	/**
	 * A new popup is created each time the type row is tapped; itemsOnClick hides it through this
	 * field.
	 */
	private SelectPopup mPopSelect;		//门店选择类型

	private Result mResult;
	private Shop mShopSelect;			//选择的门店

	/**
	 * These are the labels offered by the type popup, and itemsOnClick reads the label at the
	 * tapped position, so this order decides the code sent: position 1 is 加盟, which sends "2".
	 */
	private String[] sTypes = new String[] { "直营", "加盟", "微店" };

	/**
	 * The row titles share their index with mImage (icon) and mValue (shown value), and in
	 * updateData with mField (request field); updateData finds a row by matching this title text.
	 */
	private final String[] mKey = new String[] { "店铺名称", "店铺类型", "店铺地址", "创建时间" };	//界面显示的内容
	/**
	 * Server field names exist for the first three rows only; the creation time row has no field
	 * to update.
	 */
	private final String[] mField = new String[] { "name", "type", "address" };

	private final int[] mImage = new int[]{R.mipmap.shopinfo_f_name, R.mipmap.shopinfo_f_type, R.mipmap.shopinfo_f_address,
			R.mipmap.shopinfo_f_createtime };

	/**
	 * Holds the shown values by row index, filled in onCreate and overwritten by updateData after
	 * a successful save.
	 */
	private String[] mValue = new String[4];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_shop_info);

		/**在onCreate时读取传入的Shop数据
		 * 显示
		 */
		mShopSelect = (Shop)getIntent().getSerializableExtra("SelectShop");
		mValue[0] = mShopSelect.getName();
		// Type code from the server: "1" shows 直营, "0" shows 微店, and any other code, including
		// "2", shows 加盟.
		if (mShopSelect.getType().equals("1"))
		{
			mValue[1] = "直营";
		}
		else if (mShopSelect.getType().equals("0"))
		{
			mValue[1] = "微店";
		}
		else
		{
			mValue[1] = "加盟";
		}
		mValue[2] = mShopSelect.getAddress();
		mValue[3] = mShopSelect.getCreateDateStr();

		initTitle();
		initView();
	}

	/**
	 * 初始化头部信息
	 */
	public void initTitle()
	{
		RelativeLayout include = (RelativeLayout)findViewById(R.id.include);
		TextView textLeft = (TextView)include.findViewById(R.id.left_tag);
		textLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		TextView textCenter = (TextView)include.findViewById(R.id.center_tag);
		textCenter.setText("分店详情");

		TextView textRight = (TextView)include.findViewById(R.id.right_tag);
		textRight.setText("账号管理");
		textRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ShopInfoActivity.this, ShopUserListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("ShopId", mShopSelect.getId());
				intent.putExtras(bundle);
				ShopInfoActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * 初始化查看显示内容
	 */
	public void initView()
	{
		// initView runs again after every successful update, so each call sets these listeners and
		// a new adapter over the current mValue.
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				new AlertDialog.Builder(ShopInfoActivity.this).setMessage("确定删除?")
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								deleteShop();
							}
						}).setNegativeButton("否", null).create().show();
			}
		});

		List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
		/**
		 * 设置每个Item的内容
		 */
		for (int i = 0; i < mKey.length; i++)
		{
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("Head", mImage[i]);
			listItem.put("Key", mKey[i]);
			listItem.put("Value", mValue[i]);

			//最后一项不显示右箭头
			if (i == 3)
			{
				listItem.put("Image", null);
			}
			else
			{
				listItem.put("Image", R.mipmap.item_right);
			}
			mListItems.add(listItem);
		}
		// The from-keys and to-ids pair up by position, so Head feeds R.id.head, Key feeds
		// R.id.key, and so on.
		SimpleAdapter adapter = new SimpleAdapter(this, mListItems, R.layout.item_shopinfo, new String[] { "Head", "Key",
				"Value", "Image" }, new int[] { R.id.head, R.id.key, R.id.value, R.id.image });
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only name (0) and address (2) open the text editor, with request code 0, which
				// onActivityResult checks. Type (1) opens the choice popup, and the creation time
				// row (3) does nothing.
				if ((0 == position) || (2 == position))
				{
					Intent intent = new Intent(ShopInfoActivity.this, EditorActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("Title", mKey[position]);
					bundle.putString("Value", mValue[position]);
					intent.putExtras(bundle);
					ShopInfoActivity.this.startActivityForResult(intent, 0);
				}
				else if (1 == position)
				{
					mPopSelect = new SelectPopup(ShopInfoActivity.this, itemsOnClick, sTypes);
				}
			}
		});
	}

	/**
	 * 点击后返回值
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only request code 0 from the row editor is handled, and only with result code 0 and a
		// data intent. Null or empty values are dropped, so this path can never set a field to empty.
		if ((0 == requestCode) && (0 == resultCode) && (intent != null))
		{
			Bundle data = intent.getExtras();
			String sKey = data.getString("Key");
			String sValue = data.getString("Value");

			if ((sValue != null) && !sValue.isEmpty())
			{
				// The editor returns the row title as Key, and updateData maps that title to a
				// field name.
				updateData(sKey, sValue);
			}
		}
	}

	/**
	 * 更改分店信息
	 */
	public boolean updateData(String sKey, String sValue)
	{
		// This stays empty if sKey matches no row title; otherwise it takes the mField entry at
		// the matching index, so 店铺地址 at index 2 gives address.
		String sField = "";
		for (int i = 0; i < mKey.length; i++)
		{
			if (mKey[i].equals(sKey))
			{
				sField = mField[i];
				break;
			}
		}

		String sWParam = "shop/update/" + GlobalVariable.getCompanyId();
		// Sends the shop id and one changed field, with the value passed through
		// StringUtil.encode, e.g. id=7&address=<encoded text>.
		String sLParam = "id=" + mShopSelect.getId() + "&" + sField + "=" + StringUtil.encode(sValue);
		System.out.println("更改分店信息:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
		GetPosUtil.buildDialog(ShopInfoActivity.this);
		// The answer arrives in the callback below; this method returns true right away without
		// waiting for it.
		GetPosUtil.getJsonString(ShopInfoActivity.this, sWParam, sLParam, new GetPosUtil.CallBack()
		{
			@Override
			public void callBack(String sJson)
			{
				GetPosUtil.cancelDialog();
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					if (mResult.isSucceed(ShopInfoActivity.this))
					{
						for (int i = 0; i < mKey.length; i++)
						{
							// For the type row, the saved code is turned back into its label, the
							// reverse of itemsOnClick; other rows store the sent text as it is.
							if ((1 == i) && mKey[i].equals(sKey))
							{
								if (sValue.equals("1"))
								{
									mValue[i] = "直营";
								}
								else if (sValue.equals("0"))
								{
									mValue[i] = "微店";
								}
								else if (sValue.equals("2"))
								{
									mValue[i] = "加盟";
								}
							}
							else
							{
								if (mKey[i].equals(sKey))
								{
									mValue[i] = sValue;
									break;
								}
							}
						}
						// The new value reaches the screen only by rebuilding the list.
						initView();
						return;
					}
				}
				else
				{
					Result.ShowMessage(ShopInfoActivity.this, "请检查网络状态是否连接");
				}
			}
		});
		return true;
	}

	/**
	 * 删除店铺
	 */
	public void deleteShop()
	{
		// Deleting uses its own endpoint and needs only the shop id; success closes this screen.
		String sLParam = "shopId=" + mShopSelect.getId();
		GetPosUtil.buildDialog(ShopInfoActivity.this);
		GetPosUtil.getJsonString(ShopInfoActivity.this, "shop/delshop", sLParam, new GetPosUtil.CallBack()
		{
			@Override
			public void callBack(String sJson)
			{
				GetPosUtil.cancelDialog();
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					if (mResult.isSucceed(ShopInfoActivity.this))
					{
						finish();
					}
				}
				else
				{
					Result.ShowMessage(ShopInfoActivity.this, "请检查网络状态是否连接");
				}
			}
		});
	}

	/**
	 * 选择类型时使用
	 */
	public AdapterView.OnItemClickListener itemsOnClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Maps the picked label to the server type code before saving, so 微店 becomes "0".
			mPopSelect.HidePopSelect(ShopInfoActivity.this);
			String sValue = sTypes[position];
			if (sValue.equals("直营"))
			{
				sValue = "1";
			}
			else if (sValue.equals("微店"))
			{
				sValue = "0";
			}
			else if (sValue.equals("加盟"))
			{
				sValue = "2";
			}
			updateData("店铺类型", sValue);
		}
	};
}
