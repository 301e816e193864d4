/*
 * Loads the shop's stock list from the company/exchangegoods endpoint in pages and shows name,
 * score and amount rows in an XListView, optionally filtered by a goods name. onCreateView
 * inflates mView and onActivityCreated then runs initView, which looks up views in mView, wires
 * the search box and button, and requests the first page. A search, pull-to-refresh or the first
 * load calls getExchangegoods(true), and reaching the bottom calls onLoadMore, which asks for the
 * next page using the refreshTime and page size from the previous response. Each reply is parsed
 * into mGoodsResult, and on success setView rebuilds every row from the goods accumulated so far.
 */
package me.obroria.wumiapp.Shop;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.ExchangeGoods;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;

/**
 * 商家库存查询
 */
public class GoodsQueryFragment extends Fragment implements XListView.IXListViewListener {
    /**
     * Holds the last parsed response. onLoadMore reads its page flags (with none it stops the
     * footer), and load-more requests its refreshTime and page size.
     */
    private XListView mListView;
    private SimpleAdapter mSimpleAdapter;
    /**
     * Backing list shared with mSimpleAdapter: setView clears and refills this same instance, so
     * the adapter only needs notifyDataSetChanged rather than a new list.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<>();
    private GoodsResult mGoodsResult;
    /**
     * Collects the rows of every page loaded since the last refresh. A refresh empties it when its
     * reply arrives.
     */
    private List<ExchangeGoods> mGoodsList = new ArrayList<>();//商品列表
    private View mView;
    /**
     * Page number last requested: a refresh resets it to 1, load-more increments it and a failed
     * load-more decrements it, so after a refresh the next load-more asks for page 2.
     */
    private int mPage;
    private EditText mEditSearch;
    /**
     * Name filter taken from the search box when a search is triggered; it stays in effect for
     * later refreshes and load-more until the next search.
     */
    private String mSearch;
    /**
     * Names of the displayed rows in row order, rebuilt by setView alongside mListItems.
     */
    private List<String> mSearchName = new ArrayList<>();//商品名

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is not attached here; it is kept in mView because initView looks up its
        // children later, in onActivityCreated.
        mView = inflater.inflate(R.layout.shop_goods_query, container, false);
        initTitle();
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs here because the adapter and the first request both need getActivity().
        initView();
    }

    @Override
    public void onRefresh() {
        getExchangegoods(true);
    }

    @Override
    public void onLoadMore() {//加载更多
        // The lastPage flag comes from the most recent response. When it is set, or there is no
        // page yet, the footer stops and no request is sent.
        if (mGoodsResult == null || mGoodsResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mGoodsResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // The page is advanced before the request so that the new value goes out as the page
            // parameter; a failed request steps it back.
            mPage += 1;
            getExchangegoods(false);
        }
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        View left_tag = include.findViewById(R.id.left_tag);
        left_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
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
        // 搜索栏
        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        Button btnSearch = (Button) searchLayout.findViewById(R.id.btn_search);
        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_goodsname);
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {//监听完成键
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a search; returning false leaves the editor's
                // default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mSearch = mEditSearch.getText().toString();
                    getExchangegoods(true);
                }
                return false;
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearch = mEditSearch.getText().toString();
                getExchangegoods(true);
            }
        });
        // Starts from an empty list on page 1 before the first request goes out.
        mGoodsList.clear();
        mPage = 1;
        mListView = (XListView) mView.findViewById(R.id.listView);
        // Keys and view ids pair up by position: Name to R.id.name, Score to R.id.score, Amount to
        // R.id.amount.
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_goodsfind,
                new String[] { "Name", "Score",
                        "Amount" }, new int[] { R.id.name, R.id.score,
                        R.id.amount });
        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);// 可以加载
        mListView.setPullRefreshEnable(true);// 可以刷新
        mListView.setXListViewListener(this);// 设置监听&事件
        getExchangegoods(true);
    }

    /**
     * 为页面控件填充数据,callback方法
     */
    private void setView() {
        // When the reply has no datas, the rows on screen stay as they were and nothing is
        // cleared.
        if (mGoodsResult.datas != null) {
            mSearchName.clear();
            mListItems.clear();
            // With pages of 10, the first reply adds 10 goods and builds 10 rows; the next
            // load-more adds 10 more and rebuilds all 20 rows from scratch.
            int iSize = mGoodsResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mGoodsList.add(mGoodsResult.datas.pages.content.get(i));
            }
            iSize = mGoodsList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItem = new HashMap<>();
                listItem.put("Name", mGoodsList.get(i).getGoodsName());
                listItem.put("Amount", mGoodsList.get(i).getAmount());
                listItem.put("Score", mGoodsList.get(i).getScore());
                mListItems.add(listItem);
                mSearchName.add(mGoodsList.get(i).getGoodsName());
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
        // An empty search string is treated like no search; the name is passed through
        // StringUtil.encode before going into the query.
        if (mSearch != null && !mSearch.equals("")) {
            sLParam.append("&goodsName=" + StringUtil.encode(mSearch));
        }
        if (!isFirst) {
            // Reads mGoodsResult.datas from the previous reply; onLoadMore only reaches this path
            // once datas is non-null, so the next page keeps that reply's size and refreshTime.
            sLParam.append("&refreshTime=" + mGoodsResult.datas.refreshTime + "&page=" + mPage
                    + "&size=" + mGoodsResult.datas.pages.getSize());
        } else {
            // A refresh sends no page parameters, so the server's first page is expected and mPage
            // is set to match.
            mPage = 1;
        }
        System.out.println("获取商品库存:" + GlobalVariable.getUrlAddress()
                + "company/exchangegoods.json?" + sLParam);
        /*-------通过接口获取商品列表-------*/
        GetPosUtil.getJsonString(getActivity(), "company/exchangegoods",
                sLParam.toString(), new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        // The callback does not know which gesture started it, so both
                        // indicators are stopped, whatever the reply.
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        // An empty reply is treated as a network failure. For load-more, mPage
                        // going from 2 to 3 falls back to 2, so the next pull asks for page 3
                        // again.
                        if (sJson.isEmpty()) {
                            Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                            if (!isFirst) mPage--;
                            return;
                        }
                        Gson gson = new Gson();
                        // Replaced before the success check, so onLoadMore and the next load-more
                        // read this reply's fields even when it reports failure.
                        mGoodsResult = gson.fromJson(sJson, GoodsResult.class);
                        if (mGoodsResult.isSucceed(getActivity())) {
                            // Clearing here, once the refreshed page has arrived, keeps it from
                            // being appended to the old rows.
                            if (isFirst) mGoodsList.clear();
                            setView();
                            // Needed because mListItems was refilled in place.
                            mSimpleAdapter.notifyDataSetChanged();
                        } else if (!isFirst) {
                            mPage--;
                        }

                    }
                });
    }
    
    /************************** 数据实体类************************************/
    private class GoodsResult extends Result {
        Datas datas;

        private class Datas {
            Pages pages;
            long refreshTime;
            /**
             * PageResult supplies getLastPage and getSize, which decide whether load-more stops
             * and which page size later requests send.
             */
            class Pages extends PageResult {
                private List<ExchangeGoods> content;//商品列表
            }
        }
    }

}
