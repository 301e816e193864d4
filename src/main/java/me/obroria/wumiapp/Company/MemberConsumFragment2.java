/*
 * Shows one member's consumption records in a pull-to-refresh list that loads further pages on
 * demand. The member id comes from the hosting MemberShowActivity. initView wires up the list and
 * sends the first request, and the XListView callbacks onRefresh and onLoadMore both go through
 * getConsumeList. Each reply is parsed with Gson into mConsumResult, and its page content is
 * appended to mConsumeList. setView then rebuilds mListItems, the rows the SimpleAdapter draws,
 * from that whole list. A load-more request depends on a stored reply for its refreshTime and page
 * size.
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
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;

/*
 * 会员关于界面2  消费记录
 */
public class MemberConsumFragment2 extends Fragment implements XListView.IXListViewListener {
    private View mView;
    private XListView mListView;
    private SimpleAdapter mSimpleAdapter;
    /**
     * Latest parsed reply. Every non-empty response replaces it, whether or not it succeeded, and
     * onLoadMore and load-more requests read its page flag, refreshTime and size.
     */
    private ConsumResult mConsumResult;
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();// 存放文字、图片内容
    private List<Consume> mConsumeList = new ArrayList<Consume>(); // 消费记录列表
    /**
     * Page last requested. A fresh load sets it to 1 and a load-more raises it before sending; a
     * failed load-more lowers it again, so it follows the last page that loaded.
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
        // The cast means this fragment has to be hosted by MemberShowActivity. The id is read once
        // here and used by every later request.
        mMemberId = ((MemberShowActivity) getActivity()).getMemberId();
        initView();
        return mView;
    }

    @Override
    public void onRefresh() {
        getConsumeList(true);
    }

    @Override
    public void onLoadMore() {
        // This decision uses the page info of the latest reply; with none stored in mConsumResult
        // yet, it only stops the footer.
        if (mConsumResult == null || mConsumResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mConsumResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // The page is raised before the call so getConsumeList sends the next page number; the
            // callback takes it back if the request fails.
            mPage++;
            getConsumeList(false);
        }
    }

    public void initView() {
        mListView = (XListView) mView.findViewById(R.id.listView);
        // 数据依赖的适配器
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_member_about, new String[] { "Type",
                "Money", "ShopName", "Date" }, new int[] { R.id.type, R.id.money, R.id.shopname, R.id.date });
        // The adapter holds the mListItems list itself, so setView refills that same list and
        // notifyDataSetChanged redraws it. Each key in the from array binds to the view id at the
        // same index.
        mListView.setAdapter(mSimpleAdapter);
        // 开启上拉刷新功能
        mListView.setPullLoadEnable(true);
        // 开启下拉刷新功能
        mListView.setPullRefreshEnable(true);
        // 设置下下拉加载的监听
        mListView.setXListViewListener(this);
        getConsumeList(true);
    }

    /**
     * 视图绑定数据
     */
    private void setView() {
        // When datas is absent, the rows stay as they were. Otherwise every row is rebuilt from
        // the full record list, not only the new page: after two pages of 10 records, mConsumeList
        // holds 20 and 20 maps are created again.
        if (mConsumResult.datas != null) {
            mListItems.clear();
            int iSize = mConsumResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                // New records are only appended here; for a fresh load, the callback clears the
                // list before this runs.
                mConsumeList.add(mConsumResult.datas.pages.content.get(i));
            }

            iSize = mConsumeList.size();
            for (int i = 0; i < iSize; i++) {
                // 存放文字、图片内容
                Map<String, Object> listItemTem = new HashMap<String, Object>();
                // 查找消费类型
                if (Consume.TYPE_CASH == mConsumeList.get(i).getType()) {
                    // Cash records get this icon and saving-balance records get the next one. Any
                    // other type falls through to the third icon.
                    listItemTem.put("Type", R.mipmap.c_member_money);
                } else if (Consume.TYPE_SAVING == mConsumeList.get(i).getType()) {
                    listItemTem.put("Type", R.mipmap.consume_balance);
                } else {
                    listItemTem.put("Type", R.mipmap.consume_return);
                }
                listItemTem.put("Money", mConsumeList.get(i).getMoney());
                listItemTem.put("ShopName", mConsumeList.get(i).getShopName());
                String date = GlobalVariable.getDateForamt(mConsumeList.get(i).getCreateDateStr());
                listItemTem.put("Date", date);
                mListItems.add(listItemTem);
            }
        }
    }

    /**
     * 消费记录
     * 
     * @param isFirst
     *            是否第一次
     */
    private void getConsumeList(final boolean isFirst) {
        // The member id is part of the request path, so each member's records come from their own
        // address.
        String sWParam = "member/consume/" + mMemberId;
        StringBuilder sLParam = new StringBuilder("");
        if (!isFirst) {// 上拉
            // Load-more parameters take refreshTime and page size from the previous reply, which
            // onLoadMore has confirmed exists. For example, with a stored size of 10 and mPage
            // raised to 2, the query carries page=2&size=10.
            sLParam.append("&refreshTime=" + mConsumResult.datas.refreshTime + "&page=" + mPage + "&size="
                    + mConsumResult.datas.pages.getSize());
        } else {
            // A fresh load restarts at page 1, and its reply drops the collected records, because
            // setView only ever appends.
            mPage = 1;
        }
        System.out.println("会员界面的消费记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty reply counts as no network. A message is shown, and a pending load-more
                // gives its page back.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // The reply is stored before success is checked, so the next onLoadMore reads
                    // this reply's page flag even if it failed.
                    mConsumResult = gson.fromJson(sJson, ConsumResult.class);
                    // The rows are rebuilt only when the reply reports success.
                    if (mConsumResult.isSucceed(getActivity())) {
                        if (isFirst)
                            mConsumeList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // A failed load-more steps the page back, so the next pull asks for the
                        // same page again.
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                    if (!isFirst)
                        mPage--;
                }
                // The loading indicators are stopped whatever the outcome.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    private class ConsumResult extends Result {
        private Datas datas;

        private class Datas {
            private Pages pages;
            private long refreshTime;

            private class Pages extends PageResult {
                private List<Consume> content = new ArrayList<Consume>();
            }
        }
    }
}
