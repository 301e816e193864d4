/*
 * Form screen that either adds a new exchange item or edits the one passed in the "ExchangeGoods"
 * intent extra. initView fills the fields from that item when there is one and makes the shop
 * field open ShopListActivity. The pick comes back through onActivityResult, which sets
 * mShopIdsStr and the shown shop name. The done button checks the required fields, then sends the
 * add or the update request, and either one closes the screen on success.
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
import me.obroria.wumiapp.ShopListActivity;
import me.obroria.wumiapp.entity.ExchangeGoods;
import me.obroria.wumiapp.entity.Result;

/**
 * 添加兑换商品
 *
 */
public class GoodsAddActivity extends HideKeyActivity{
    /**
     * Shop id or ids sent with the request. They come from the edited item or from the shop
     * picker, and stay null if neither set them.
     */
    private String mShopIdsStr;
    private String mShopNamesStr;
    /**
     * Null means add mode. Otherwise it is edit mode, and this choice sets the title, the picker
     * mode and which request is sent.
     */
    private ExchangeGoods mExchangeGoods;
    private Result mResult;
    private EditText mShopNameEdit;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_goods_add);
        // getSerializableExtra returns null when the extra is absent, which selects add mode.
        mExchangeGoods = (ExchangeGoods) getIntent().getSerializableExtra("ExchangeGoods");
        initView();
    }

    private void initView() {
        final EditText goodsnameEdit = (EditText) findViewById(R.id.goodsname);
        mShopNameEdit = (EditText) findViewById(R.id.shopname);
        final EditText scoreEdit = (EditText) findViewById(R.id.score);
        final EditText goodscountEdit = (EditText) findViewById(R.id.goodscount);
        final EditText exchangecountEdit = (EditText) findViewById(R.id.exchangecount);
        if(mExchangeGoods != null) {
            goodsnameEdit.setText(mExchangeGoods.getGoodsName());
            mShopNameEdit.setText(mExchangeGoods.getShop().getName());
            // Edit mode starts from the single shop of the item being edited.
            mShopIdsStr = mExchangeGoods.getShop().getId().toString();
            scoreEdit.setText(mExchangeGoods.getScore().toString());
            goodscountEdit.setText(mExchangeGoods.getAmount().toString());
            exchangecountEdit.setText(mExchangeGoods.getExchangeTimes().toString());
        }
        mShopNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoodsAddActivity.this, ShopListActivity.class);
                Bundle bundle = new Bundle();
                // Edit mode passes IsRadio true and add mode passes false. To match, the update
                // request sends one shop.id and the add request sends shopIds.
                if(mExchangeGoods == null)
                    bundle.putBoolean("IsRadio", false);
                else
                    bundle.putBoolean("IsRadio", true);
                intent.putExtras(bundle);
                // Request code 0 is what onActivityResult checks for.
                startActivityForResult(intent, 0);
            }
        });

        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        if(mExchangeGoods != null)
            ((TextView) include.findViewById(R.id.center_tag)).setText("更改商品信息");
        else
            ((TextView) include.findViewById(R.id.center_tag)).setText("添加兑换商品");
        TextView textRight = (TextView) include.findViewById(R.id.right_tag);
        textRight.setText("完成");
        // Clearing the drawables leaves the right tag as plain "完成" text.
        textRight.setCompoundDrawables(null, null, null, null);
        textRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String sGoodsName = goodsnameEdit.getText().toString();
                String sScore = scoreEdit.getText().toString();
                String sShopName = mShopNameEdit.getText().toString();
                String sGoodsCount = goodscountEdit.getText().toString();
                String sExchangeCount = exchangecountEdit.getText().toString();
                // Only score, amount and exchange times are required here. The goods name and shop
                // id are sent unchecked.
                if(!StringUtil.isEmpty(sGoodsCount) && !StringUtil.isEmpty(sScore) && !StringUtil.isEmpty(sExchangeCount)) {
                    // Add or update is decided by whether an item was passed in, not by the form
                    // contents.
                    if(mExchangeGoods == null)
                        addExchangeGoods(sGoodsName, mShopIdsStr, sScore, sGoodsCount, sExchangeCount);
                    else
                        updateExchangeGoods(sGoodsName, mShopIdsStr, sScore, sGoodsCount, sExchangeCount);
                } else {
                    Result.ShowMessage(GoodsAddActivity.this, "兑换积分、商品数量和兑换次数为必填");
                }
            }
        });
    }

    private void addExchangeGoods(String goodsname, String shopIds, String score, String goodscount, String exchangecount) {
        String sWParam = "company/" + GlobalVariable.getCompanyId() + "/add/exchangegoods";
        // Only the goods name is URL-encoded. The shop ids and the numbers are sent as typed.
        String sLParam = "goodsName=" + StringUtil.encode(goodsname) + "&shopIds=" + shopIds + "&score=" + score + "&amount=" + goodscount + "&exchangeTimes=" + exchangecount;

        System.out.println("添加兑换的商品:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam + "sessionId=" + "***");
        // The dialog stays up until the callback closes it, which it does first, whether or not a
        // reply came back.
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if(mResult.isSucceed(GoodsAddActivity.this)) {
                        // The screen closes only on success. On failure the form stays filled so
                        // it can be sent again.
                        finish();
                    }
                } else {
                    // An empty reply is treated as being offline.
                    Result.ShowMessage(GoodsAddActivity.this, R.string.warning_offline);
                }
            }
        });
    }

    private void updateExchangeGoods(String goodsname, String shopIds, String score, String goodscount, String exchangecount) {
        String sWParam = "company/" + GlobalVariable.getCompanyId() + "/update/exchangegoods";
        // The id of the item being edited tells the server which record to change, and the shop is
        // sent as a single shop.id.
        String sLParam = "id=" + mExchangeGoods.getId() + "&goodsName=" + StringUtil.encode(goodsname) + "&shop.id=" + shopIds + "&score=" + score + "&amount=" + goodscount + "&exchangeTimes=" + exchangecount;
        System.out.println("更改兑换的商品:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam + "sessionId=" + "***");
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if(mResult.isSucceed(GoodsAddActivity.this)) {
                        finish();
                    }
                } else {
                    Result.ShowMessage(GoodsAddActivity.this, R.string.warning_offline);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // a cancelled pick also reports result code 0 but brings no data
        if(requestCode == 0 && resultCode == 0 && intent != null){
            Bundle data = intent.getExtras();
            // The shop ids and the shown name change only when shops were picked, so backing out
            // keeps the shop.
            mShopNamesStr = data.getString("ShopNames");
            if(mShopNamesStr != null && !mShopNamesStr.isEmpty()) {
                // The ids are read only together with a non-empty name, so the ids and the shown
                // name stay in step.
                mShopIdsStr = data.getString("ShopIds");
                mShopNameEdit.setText(mShopNamesStr);
            }
        }
    }
}
