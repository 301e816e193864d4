/*
 * Adds an account to the shop identified by the "ShopId" extra. When the name field gains focus,
 * the text in the account field is looked up through shop/find; if the server returns an existing
 * shop user, that user's name is copied into the name field and the hint view is shown. The "完成"
 * title button reads account, name and password and sends them to shop/adduser/{shopId}, closing
 * the screen only when the reply reports success. Both requests open a progress dialog through
 * GetPosUtil and dismiss it first thing in their callbacks.
 */
package me.obroria.wumiapp.Company;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ShopUser;

public class ShopUserAddActivity extends HideKeyActivity {
    /**
     * Filled from the shop/find reply; its datas.shopUser decides whether the name is prefilled.
     */
    private ShopUserResult mShopUserResult;
    private Result mResult;
    private Long mShopId;
    private EditText mEditName;
    private TextView mTextShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_shopuser_add);

        Intent intent = getIntent();
        // Falls back to 0 when the launching intent has no "ShopId" long extra.
        mShopId = intent.getLongExtra("ShopId", 0);

        initTitle();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        mEditName = (EditText) findViewById(R.id.name);
        mTextShow = (TextView) findViewById(R.id.show);
        // Final so the focus listener below can read the account field at the moment focus moves
        // to the name.
        final EditText editMobile = (EditText) findViewById(R.id.account);
        mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is hidden on each focus gain and shown again only if this lookup
                    // finds a user, so a hint from an earlier lookup does not stay visible while
                    // the new one runs.
                    mTextShow.setVisibility(View.INVISIBLE);
                    String sMobile = editMobile.getText().toString();
                    checkShopUser(sMobile);
                }
            }
        });

        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);

        // 销毁当前Activity
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) include.findViewById(R.id.center_tag)).setText("新增账号管理");

        TextView textRight = (TextView) include.findViewById(R.id.right_tag);
        textRight.setText("完成");
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sAccount = ((EditText) findViewById(R.id.account)).getText().toString();
                String sName = mEditName.getText().toString();
                String sPassword = ((EditText) findViewById(R.id.password)).getText().toString();
                addShopUser(sAccount, sName, sPassword);
            }
        });
    }

    private void addShopUser(String account, String name, String password) {
        String sWParam = "shop/adduser/" + mShopId;
        // Password and name pass through StringUtil.encode before being joined into the query,
        // while the account is appended as typed.
        String sLParam = "key=" + account + "&password=" + StringUtil.encode(password) + "&realName=" + StringUtil.encode(name);
        System.out.println("添加分店账号：" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);

        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                // An empty reply is taken as no network connection, and only a message is shown.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    // On any outcome other than success the screen stays open with the entered
                    // values.
                    if (mResult.isSucceed(ShopUserAddActivity.this)) {
                        finish();
                    }
                } else {
                    Result.ShowMessage(ShopUserAddActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }

    private void checkShopUser(String mobile) {
        String sWParam = "shop/find";
        String sLParam = "shopId=" + mShopId + "&userKey=" + mobile;
        System.out.println("检查会员注册:" + GlobalVariable.getUrlAddress() + "shop/find.json?" + sLParam);

        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mShopUserResult = gson.fromJson(sJson, ShopUserResult.class);
                    //查询成功
                    if (Result.STATUS_SUCCESS == mShopUserResult.getStatusCode() && mShopUserResult.datas.shopUser != null) {
                        mEditName.setText(mShopUserResult.datas.shopUser.getUserName());
                        mTextShow.setVisibility(View.VISIBLE);
                    }
                } else {
                    Result.ShowMessage(ShopUserAddActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * Gson target for the reply shape {datas: {shopUser: ...}}, on top of the fields inherited
     * from Result such as the status read through getStatusCode.
     */
    private class ShopUserResult extends Result {
        private Datas datas;

        private class Datas {
            ShopUser shopUser;
        }
    }
}
