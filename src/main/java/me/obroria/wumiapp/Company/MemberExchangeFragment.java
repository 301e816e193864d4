/*
 * Lists one member's goods exchange records with pull-down refresh and paged load-more, using the
 * exchange log path. initView sets up the list and sends the first request, and onRefresh and
 * onLoadMore both call getExchangeLog. Its callback stores the Gson-parsed reply in
 * mExchangeResult and appends the page content to mExchangeList. setView then rebuilds mListItems
 * for the SimpleAdapter. mPage and the stored reply carry state from one call to the next: a
 * load-more takes refreshTime and page size from the previous reply.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.ExchangeLog;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;

/*
 * 会员关于界面3  兑换记录
 */
public class MemberExchangeFragment extends Fragment implements XListView.IXListViewListener {
    private View mView;
    private XListView mListView;
    private SimpleAdapter mSimpleAdapter;
    /**
     * Every non-empty reply replaces this, success or not. onLoadMore and load-more requests read
     * it.
     */
    private ExchangeResult mExchangeResult;// 兑换记录
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();// 存放文字、图片内容
    private List<ExchangeLog> mExchangeList = new ArrayList<ExchangeLog>(); // 兑换记录列表
    /**
     * Set to 1 on a fresh load and raised before each load-more. A failed load-more lowers it
     * again.
     */
    private int mPage;
    private Long mMemberId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_member_abount, container, false);
        // The host has to be MemberShowActivity, because the member id is read from it by cast.
        mMemberId = ((MemberShowActivity) getActivity()).getMemberId();
        initView();
        return mView;
    }

    @Override
    public void onRefresh() {
        getExchangeLog(true);
    }

    @Override
    public void onLoadMore() {
        // The last-page flag comes from the most recent reply; with no reply holding a page yet,
        // it only stops the footer.
        if (mExchangeResult == null || mExchangeResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mExchangeResult.datas.pages.getLastPage()) {
            // On the last page the footer is stopped without a request.
            mListView.stopLoadMore();
        } else {
            // The page is raised before the request is built, so the next page number is sent.
            mPage++;
            getExchangeLog(false);
        }
    }

    public void initView() {
        mListView = (XListView) mView.findViewById(R.id.listView);
        // 数据依赖的适配器
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_member_about, new String[] { "Type",
                "Money", "ShopName", "Date" }, new int[] { R.id.type, R.id.money, R.id.shopname, R.id.date });
        // The adapter keeps the mListItems list, so setView refills that list and
        // notifyDataSetChanged redraws it. Keys and view ids pair up by index.
        mListView.setAdapter(mSimpleAdapter);
        // 开启上拉刷新功能
        mListView.setPullLoadEnable(true);
        // 开启下拉刷新功能
        mListView.setPullRefreshEnable(true);
        // 设置下下拉加载的监听
        mListView.setXListViewListener(this);
        getExchangeLog(true);
    }

    /**
     * 视图绑定数据
     */
    private void setView() {
        // With datas present, all rows are rebuilt from the full collected list, so earlier pages
        // are mapped again each time.
        if (mExchangeResult.datas != null) {
            mListItems.clear();
            int iSize = mExchangeResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mExchangeList.add(mExchangeResult.datas.pages.content.get(i));
            }

            iSize = mExchangeList.size();
            for (int i = 0; i < iSize; i++) {
                // 存放文字、图片内容
                Map<String, Object> listItemTem = new HashMap<String, Object>();
                // 兑换记录统一使用商品图标
                listItemTem.put("Type", R.mipmap.c_member_goods);
                // The goods name goes under the "Money" key, so it appears in the R.id.money view
                // of the shared row layout.
                listItemTem.put("Money", mExchangeList.get(i).getGoodsName());
                listItemTem.put("ShopName", mExchangeList.get(i).getShopName());
                String date = GlobalVariable.getDateForamt(mExchangeList.get(i).getCreateDateStr());
                listItemTem.put("Date", date);
                mListItems.add(listItemTem);
            }
        }
    }

    /**
     * 兑换记录
     * 
     * @param isFirst
     *            是否第一次
     */
    private void getExchangeLog(final boolean isFirst) {
        // The request path carries the member id.
        String sWParam = "member/exchangelog/" + mMemberId;
        StringBuilder sLParam = new StringBuilder("");
        if (!isFirst) {// 上拉
            // Load-more reuses the previous reply's refreshTime and page size. For example, with
            // size 10 and mPage 3, the query carries page=3&size=10.
            sLParam.append("&refreshTime=" + mExchangeResult.datas.refreshTime + "&page=" + mPage + "&size="
                    + mExchangeResult.datas.pages.getSize());
        } else {
            // A first load or pull-down starts over, and its reply drops what is already
            // collected, because setView appends to it.
            mPage = 1;
        }
        System.out.println("获取兑换记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty reply is treated as a network problem: a message is shown and a pending
                // load-more page is given back.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // The reply is stored before success is checked, so onLoadMore later reads
                    // this reply's page flag.
                    mExchangeResult = gson.fromJson(sJson, ExchangeResult.class);
                    // The rows update only when the reply reports success.
                    if (mExchangeResult.isSucceed(getActivity())) {
                        if (isFirst)
                            mExchangeList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // A failed load-more takes back its page so the same page is asked for
                        // next time.
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(),"请检查网络状态是否连接");
                    if (!isFirst)
                        mPage--;
                }
                // The indicators stop whatever the outcome.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    /**
     * Gson fills this shape from the reply JSON. datas.pages.content holds one page of records,
     * the page flags and size come from PageResult, and refreshTime is sent back on load-more.
     */
    private class ExchangeResult extends Result {
        private Datas datas;

        private class Datas {
            private Pages pages;
            private long refreshTime;

            private class Pages extends PageResult {
                private List<ExchangeLog> content = new ArrayList<ExchangeLog>();
            }
        }
    }
}
