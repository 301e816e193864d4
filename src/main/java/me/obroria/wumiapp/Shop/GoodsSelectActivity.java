/*
 * Lets the user pick one of the shop's exchange goods from a paged XListView and hands the choice
 * back to the activity that started it. onCreate sets the layout and runs initView, which resets
 * the state and requests the first page; refresh and load-more go through getExchangegoods just as
 * a stock query does, with a loading dialog open while each request runs. Tapping a row puts that
 * ExchangeGoods into the launching intent under SelectGoods and finishes; Back finishes with the
 * same intent and an empty bundle. initView sets the name filter to null, and requests add
 * goodsName only when it is non-empty.
 */
package me.obroria.wumiapp.Shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.GoodsResult;
import me.obroria.wumiapp.entity.ExchangeGoods;
import me.obroria.wumiapp.entity.Result;

/**
 * 
 * 选择商品
 */
public class GoodsSelectActivity extends Activity implements XListView.IXListViewListener {
    private XListView mListView;
    private SimpleAdapter mSimpleAdapter;
    private List<Map<String, Object>> mListItems = new ArrayList<>();
    /**
     * Latest parsed reply; onLoadMore reads its lastPage flag and load-more requests reuse its
     * refreshTime and page size.
     */
    private GoodsResult mGoodsResult;
    /**
     * Holds every good loaded since the last refresh, in the same order as the list rows, which
     * onItemClick relies on to map a tap back to a good.
     */
    private List<ExchangeGoods> mExchangeGoodsList = new ArrayList<>();//商品列表
    private String mSearchField;//搜索域
    private int mPage;
    private List<String> mSearchName = new ArrayList<>();//商品名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_goods_select);
        initTitle();
        initView();
    }

    @Override
    public void onBackPressed() {//Back键
        // Returns the launching intent with an empty bundle added, so it carries no SelectGoods
        // extra.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onRefresh() {
        getExchangegoods(true);
    }

    @Override
    public void onLoadMore() {//加载更多
        if (mGoodsResult == null || mGoodsResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mGoodsResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // Advanced before the request so the new value is sent; the callback steps it back if
            // the request fails.
            mPage += 1;
            getExchangegoods(false);
        }
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        View left_tag = include.findViewById(R.id.left_tag);
        left_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here without setResult leaves the default RESULT_CANCELED with no
                // data.
                finish();
            }
        });
        View ivRight = include.findViewById(R.id.right_tag);
        TextView center_tag = (TextView) include.findViewById(R.id.center_tag);
        center_tag.setText("库存查询");
        ivRight.setVisibility(View.GONE);
    }

    /**
     * 初始化
     */
    private void initView() {
        // Clears any filter, loaded goods and page before the first request.
        mSearchField = null;
        mExchangeGoodsList.clear();
        mPage = 1;
        mListView = (XListView) findViewById(R.id.listView);
        mSimpleAdapter = new SimpleAdapter(this, mListItems, R.layout.item_goodsfind, new String[] {
                "Name", "Score", "Amount" },
                new int[] { R.id.name, R.id.score, R.id.amount });
        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);// 可以加载
        mListView.setPullRefreshEnable(true);// 可以刷新
        mListView.setXListViewListener(this);// 设置监听&事件
        // 按下后返回所选商品
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                // Subtracts one from the list position, so a tap at position 1 returns item 0;
                // this assumes the list holds one row ahead of the goods.
                bundle.putSerializable("SelectGoods", (Serializable) mExchangeGoodsList.get(position - 1));
                intent.putExtras(bundle);
                // Back and selection both finish with RESULT_CANCELED, so only the presence of the
                // SelectGoods extra marks a choice.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        getExchangegoods(true);
    }

    /**
     * 为页面控件填充数据,callback方法
     */
    private void setView() {
        // On a reply without datas, the rows and goods stay unchanged.
        if (mGoodsResult.datas != null) {
            mSearchName.clear();
            mListItems.clear();
            int iSize = mGoodsResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                // Each page is appended to the items already loaded. A refresh empties the list
                // first, once its reply has arrived in getExchangegoods.
                mExchangeGoodsList.add(mGoodsResult.datas.pages.content.get(i));
            }
            // Rebuilds every row from the whole accumulated list, not just the new page.
            iSize = mExchangeGoodsList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItem = new HashMap<>();
                listItem.put("Name", mExchangeGoodsList.get(i).getGoodsName());
                listItem.put("Amount", mExchangeGoodsList.get(i).getAmount());
                listItem.put("Score", mExchangeGoodsList.get(i).getScore());
                mListItems.add(listItem);
                mSearchName.add(mExchangeGoodsList.get(i).getGoodsName());
            }
        }
    }

    /**
     * 
     * @param isFirst
     * true 刷新
     * false 加载更多
     */
    private void getExchangegoods(final boolean isFirst) {
        /*----拼接url----*/
        StringBuilder sLParam = new StringBuilder("companyId="
                + GlobalVariable.getCompanyId() + "&shopId=" + GlobalVariable.getShopId());
        if (mSearchField != null && !mSearchField.equals("")) {
            sLParam.append("&goodsName=" + mSearchField);
        }
        if (!isFirst) {
            // Only reached from onLoadMore after a reply with datas, so these reads have a
            // previous page to draw on.
            sLParam.append("&refreshTime=" + mGoodsResult.datas.refreshTime + "&page=" + mPage
                    + "&size=" + mGoodsResult.datas.pages.getSize());
        } else {
            mPage = 1;
        }
        System.out.println("获取商品库存:" + GlobalVariable.getUrlAddress()
                + "company/exchangegoods.json?" + sLParam);
        /*-------通过接口获取商品列表-------*/
        GetPosUtil.buildDialog(this);//启动加载框
        GetPosUtil.getJsonString(this, "company/exchangegoods", sLParam.toString(),
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();//取消加载框
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        // An empty reply counts as no network; load-more rolls mPage back so the
                        // same page is asked for on the next pull.
                        if (sJson.isEmpty()) {
                            Result.ShowMessage(GoodsSelectActivity.this, "请检查网络状态是否连接");
                            if (!isFirst) mPage--;
                            return;
                        }
                        Gson gson = new Gson();
                        // This GoodsResult is the shared type in me.obroria.wumiapp.Result.
                        // onLoadMore and load-more requests depend on its datas.pages and
                        // refreshTime fields.
                        mGoodsResult = gson.fromJson(sJson, GoodsResult.class);
                        if (mGoodsResult.isSucceed(GoodsSelectActivity.this)) {
                            // Cleared only once the refreshed page has arrived, so the old rows
                            // stay visible until it does.
                            if (isFirst) mExchangeGoodsList.clear();
                            setView();
                            mSimpleAdapter.notifyDataSetChanged();
                        } else if (!isFirst) {
                            mPage--;
                        }

                    }
                });
    }
}
