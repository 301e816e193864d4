/*
 * Lets the user pick one or more branch shops from a list fetched from the server and hands the
 * choice back to the screen that opened it. onCreate reads the IsRadio extra, sets up the title
 * bar, then starts the shop/list request. The reply is parsed into ShopResult and, if its
 * isSucceed check passes, initView builds one checkable row per shop. The Done button joins the
 * checked rows' names and ids into fields that sendValue puts on the result. Back and the left
 * title button finish without a selection.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.pojo.SimpleShop;

public class ShopListActivity extends Activity {
    /**
     * Parsed server reply. initView and the Done handler both index datas.shops by row position,
     * so rows only exist once this is set.
     */
    private ShopResult mShopResult;
    /**
     * True makes the list single-choice, false multiple-choice. It comes from the IsRadio extra,
     * which defaults to false.
     */
    private boolean mIsRadio;
    private ListView mListView;
    /**
     * Names and ids of the checked shops, joined by semicolons in the same order. The Done handler
     * builds them and sendValue reads them.
     */
    private String mShopNamesStr;
    private String mShopIdsStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_shoplist);
        Intent intent=getIntent();
        mIsRadio=intent.getBooleanExtra("IsRadio",false);
        initTitle();
        getShopList();
    }

    private void initTitle(){
        RelativeLayout include= (RelativeLayout) findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the launching intent without ShopIds or ShopNames.
                sendValue("");
            }
        });
        ((TextView)include.findViewById(R.id.center_tag)).setText("分店列表");
        TextView textRight=(TextView)include.findViewById(R.id.right_tag);
        textRight.setText("完成");
        textRight.setCompoundDrawables(null,null,null,null);
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset on every press so that a second press does not append to the first
                // selection.
                mShopNamesStr="";
                mShopIdsStr= "";
                // Row i is shop i, because initView builds the rows in the same order as
                // datas.shops. Before a successful reply there are no rows.
                int iSize= mListView==null?0:mListView.getCount();
                for(int i=0;i<iSize;i++){
                    if(mListView.isItemChecked(i)){
                        mShopNamesStr +=mShopResult.datas.shops.get(i).getName()+";";
                        mShopIdsStr +=mShopResult.datas.shops.get(i).getId()+";";
                    }
                }
                // If shops A (id 3) and B (id 7) are checked, the loop builds "A;B;" and "3;7;",
                // and dropping the last character gives "A;B" and "3;7". With nothing checked,
                // nothing is sent and the screen stays open.
                if(!mShopNamesStr.isEmpty() && !mShopIdsStr.isEmpty()){
                    mShopIdsStr = mShopIdsStr.substring(0, mShopIdsStr.length() - 1);
                    mShopNamesStr = mShopNamesStr.substring(0, mShopNamesStr.length() - 1);
                    sendValue("1");
                }
            }
        });
    }

    private void initView(){
        mListView =(ListView)findViewById(R.id.listView);
        String[] items=new String[mShopResult.datas.shops.size()];
        for(int i=0;i<items.length;i++){
            items[i]= mShopResult.datas.shops.get(i).getName();
        }
        // One checked-text row per shop name, in list order. This order is what lets the Done
        // handler map row i back to shop i.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, items);
        mListView.setAdapter(adapter);
        if(mIsRadio){
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }else{
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE );
        }
    }

    private void getShopList(){
        System.out.println("添加兑换的商品:"+ GlobalVariable.getUrlAddress()+"shop/list.json");
        // The request is asynchronous. An empty reply only shows a network message, and the list
        // is built only when the reply parses and isSucceed passes.
        GetPosUtil.getJsonString(this,"shop/list", "",new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if(!sJson.isEmpty()){
                    Gson gson=new Gson();
                    mShopResult=gson.fromJson(sJson,ShopResult.class);
                    if(mShopResult.isSucceed(ShopListActivity.this)){
                        initView();
                    }
                }else{
                    Result.ShowMessage(ShopListActivity.this,"请检查网络状态是否连接");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        sendValue("");
    }

    /**
     * Any non-empty value attaches the selection. The launching intent is reused as the result,
     * with result code 0 either way, and then the screen closes.
     */
    public void sendValue(String value){
        Intent intent=getIntent();
        if(!value.isEmpty()) {
            intent.putExtra("ShopIds", mShopIdsStr);
            intent.putExtra("ShopNames", mShopNamesStr);
        }
        setResult(0,intent);
        finish();
    }

    /**
     * Gson target for the shop list reply: the fields Result already handles for isSucceed, plus
     * datas.shops.
     */
    private class ShopResult extends Result {
        private Datas datas;
        private class Datas{
            private List<SimpleShop> shops=new ArrayList<SimpleShop>();
        }
    }
}
