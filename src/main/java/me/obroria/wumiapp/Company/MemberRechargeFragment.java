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
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.RechargeLog;
import me.obroria.wumiapp.entity.Result;

/**
 * 用户充值记录
 */
public class MemberRechargeFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Rows backing mSimpleAdapter. They are rebuilt from mRechargeList on every successful
     * response.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<>();//适配器
    private SimpleAdapter mSimpleAdapter;
    /**
     * Holds every page loaded since the last first-page load. Only the reply of getRechargeLog(true)
     * clears it.
     */
    private List<RechargeLog> mRechargeList = new ArrayList<>();
    private View mView;
    private Long mMemberId;
    private RechargeResult mRechargeResult;
    private XListView mListView;
    /**
     * Page counter starting at 1. A first load resets it to 1, and onLoadMore increments it before
     * requesting, so the request asks for the next page; a failed request takes it back.
     */
    private int mPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_member_abount, container, false);
        // The host must be MemberShowActivity, or this cast throws ClassCastException.
        mMemberId = ((MemberShowActivity)getActivity()).getMemberId();
        initView();
        return mView;
    }

    @Override
    public void onRefresh() {
        getRechargeLog(true);
    }

    @Override
    public void onLoadMore() {
        // Reads the previous response. With none holding a page yet, or on the last page, it only
        // stops the footer spinner and sends no request.
        if (mRechargeResult == null || mRechargeResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mRechargeResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            mPage++;
            getRechargeLog(false);
        }
    }

    public void initView() {
        this.mListView = (XListView) this.mView.findViewById(R.id.listView);
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_member_about, new String[]{"Type", "Money", "ShopName", "Date"},
                new int[]{R.id.type, R.id.money, R.id.shopname, R.id.date});
        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        getRechargeLog(true);
    }

    /**
     * Appends the newest page to mRechargeList, then rebuilds every adapter row from it. For
     * example, two pages of 10 give 20 rows. A null datas leaves the rows unchanged.
     */
    private void setView() {
        if (mRechargeResult.datas != null) {
            mListItems.clear();
            int iSize = mRechargeResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++)
                mRechargeList.add(mRechargeResult.datas.pages.content.get(i));

            iSize = mRechargeList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                // Any type other than TYPE_CASH gets the alipay icon.
                if(RechargeLog.TYPE_CASH== mRechargeList.get(i).getType())
                    listItemTem.put("Type", R.mipmap.c_member_money);
                else
                    listItemTem.put("Type", R.mipmap.c_member_alipay);
                listItemTem.put("Money", mRechargeList.get(i).getMoney());
                listItemTem.put("ShopName", mRechargeList.get(i).getShopName());
                listItemTem.put("Date", GlobalVariable.getDateForamt(mRechargeList.get(i).getCreateDateStr()));
                mListItems.add(listItemTem);
            }
        }
    }

    /**
     * A first load resets the page to 1, and its reply clears the accumulated list. Later loads
     * send back refreshTime and the page size from the last response, together with the new page
     * number.
     */
    private void getRechargeLog(final boolean isFirst){
        String sWParam = "member/rechargelog/" + mMemberId;
        StringBuilder sLParam = new StringBuilder("");
        if (!isFirst)
            sLParam.append("&refreshTime=" + mRechargeResult.datas.refreshTime
                    + "&page=" + mPage + "&size=" + mRechargeResult.datas.pages.getSize());
        else {
            mPage = 1;
        }

        System.out.println("获取充值记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty reply is treated as a network failure.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mRechargeResult = gson.fromJson(sJson, RechargeResult.class);
                    if(mRechargeResult.isSucceed(getActivity())) {
                        if (isFirst)
                            mRechargeList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst)
                        mPage--;
                }else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                    if (!isFirst)
                        mPage--;
                }
                // The refresh and load-more spinners are stopped whatever the outcome.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    /**
     * Gson maps the JSON onto this shape: datas.refreshTime and datas.pages.content. Field names
     * must match the JSON keys.
     */
    private class RechargeResult extends Result{
        private Datas datas;

        private class Datas{
            private long refreshTime;
            private Pages pages;

            private class Pages extends PageResult{
                private List<RechargeLog> content = new ArrayList<>();
            }
        }
    }
}
