/*
 * Shows one shop user's details as a four-row list and lets only the name be edited. The ShopUser
 * arrives as a Serializable extra, and its mobile, name, shop name and creation date are copied
 * into mValue at creation. Tapping the name row opens EditorActivity with that row's title and
 * value. A non-empty value sent back is posted to shop/updateuser/{id}, and on success mValue[1]
 * takes the new name and the list is rebuilt from the arrays.
 */
package me.obroria.wumiapp.Company;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.EditorActivity;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ShopUser;

public class ShopUserInfoActivity extends HideKeyActivity {
    private ShopUser mShopUser;
    /**
     * mKey, mValue and mImage are parallel arrays of four entries; index 1 is the name, the only
     * editable row.
     */
    private final String[] mKey = new String[]{"账号", "姓名", "所属店铺", "创建时间"};
    private String[] mValue = new String[4];
    private List<Map<String, Object>> mListItems;
    private final int[] mImage = new int[]{R.mipmap.shopinfo_f_name,
            R.mipmap.shopinfo_f_type,
            R.mipmap.shopinfo_f_address,
            R.mipmap.shopinfo_f_createtime};
    private Result mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_shopuser_info);

        Intent intent = getIntent();
        // The caller must put a ShopUser under "ShopUser"; without it the cast yields null and the
        // getters below throw NullPointerException.
        mShopUser = (ShopUser) intent.getSerializableExtra("ShopUser");
        mValue[0] = mShopUser.getUser().getMobile();
        mValue[1] = mShopUser.getUserName();
        mValue[2] = mShopUser.getShop().getName();
        mValue[3] = mShopUser.getCreateDateStr();

        // 销毁当前Activity
        findViewById(R.id.shopaccountinfo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShopUserInfoActivity.this.finish();
            }
        });

        initView();
    }

    public void initView() {
        // Builds a fresh list and adapter on every call, so calling it again after mValue changes
        // redraws the rows with the current values.
        mListItems = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < mKey.length; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("Head", mImage[i]);
            listItem.put("Key", mKey[i]);
            listItem.put("Value", mValue[i]);
            // Only the name row gets the right-arrow image; the other rows carry null for "Image".
            if (i != 1) {
                listItem.put("Image", null);
            } else {
                listItem.put("Image", R.mipmap.item_right);
            }
            mListItems.add(listItem);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, mListItems,
                R.layout.item_shopinfo,
                new String[]{"Head", "Key", "Value", "Image"},
                new int[]{R.id.head, R.id.key, R.id.value, R.id.image});

        ListView listView = (ListView) findViewById(R.id.shopaccountinfo_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only position 1, the name row, opens the editor, and request code 0 is the one
                // onActivityResult checks.
                if (1 == i) {
                    Intent intent = new Intent(ShopUserInfoActivity.this, EditorActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Title", mKey[i]);
                    bundle.putString("Value", mValue[i]);

                    intent.putExtras(bundle);
                    ShopUserInfoActivity.this.startActivityForResult(intent, 0); //自定义一个请求码
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 equals Activity.RESULT_CANCELED. The editor has to return that code
        // together with a "Value" extra; a cancel without a data intent is ignored.
        if (requestCode == 0 && resultCode == 0 && data != null) {
            Bundle bundle = data.getExtras();
            String sKey = bundle.getString("Key");
            String sValue = bundle.getString("Value");

            // A null or empty value leaves the name unchanged and sends no request.
            if (null != sValue && !sValue.isEmpty()) {
                updateData(sValue);
                // Redraws at once from mValue, which still holds the old name until updateData's
                // callback succeeds.
                initView();
            }
        }
    }

    /**
     * Sends the new user name for mShopUser's id; sValue is final so the callback can store it in
     * mValue[1] once the server confirms.
     */
    public void updateData(final String sValue) {
        //构造请求参数
        String sWParam = "shop/updateuser/" + mShopUser.getId();
        String sLParam = "userName=" + StringUtil.encode(sValue);
        System.out.println("修改分店用户：" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);

        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                // An empty reply is reported as a network problem and mValue is left as it was.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(ShopUserInfoActivity.this)) {
                        mValue[1] = sValue;
                        initView();
                    }
                } else {
                    Result.ShowMessage(ShopUserInfoActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }
}
