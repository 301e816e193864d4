/*
 * Shows a paged, pull-to-refresh list of exchange records from the server, filtered by a member
 * keyword and by a shop or time chosen in a drop-down popup. A refresh or search calls
 * getExchange(true), which restarts paging. Load-more calls getExchange(false), which reuses
 * refreshTime and the page size from the last reply held in mExchangeResult. Each reply is parsed
 * with Gson, merged into mExchangeLogList by setView, turned into the row maps of mListItems and
 * shown through mSimpleAdapter. Filter choices are kept as "&key=value" pieces in queryParams, and
 * the current value of each is kept in preShopId, preType or preTime so the popup can mark the
 * chosen row and swap the old value out.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Adapter.SearchAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.ExchangeResult;
import me.obroria.wumiapp.Result.ShopResult;
import me.obroria.wumiapp.entity.ExchangeLog;
import me.obroria.wumiapp.entity.Result;

/**
 * 兑换记录列表
 *
 */
public class ExchangeListFragment extends Fragment implements XListView.IXListViewListener{
    private View mView;
    private XListView mListView;
    /**
     * Row maps keyed by the names given to mSimpleAdapter. The adapter holds this same list
     * object, so it is cleared and refilled in place and never replaced.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
    /**
     * Every record loaded since the last successful first-page load, across all pages fetched
     * after it.
     */
    private List<ExchangeLog> mExchangeLogList = new ArrayList<ExchangeLog>();
    private SearchAdapter searchAdapter;
    private EditText mEditSearch;
    private PopupWindow popupWin;
    private ListView lv;
    private ShopResult mShopResult;
    private ExchangeResult mExchangeResult;
    private SimpleAdapter mSimpleAdapter;
    /**
     * The inflater and container are kept so the popup can be inflated later from a click
     * listener.
     */
    private LayoutInflater iinflater;
    private ViewGroup ccontainer;
    /**
     * Number of the last page requested. It is reset to 1 by a first load, raised before a
     * load-more, and lowered again when that request fails, so it matches the last page shown.
     */
    private int mPage;
    /**
     * Filter value now applied for each filter. An empty string or null means none, and no item
     * key matches null.
     */
    private String preShopId;
    private String preType;
    private String preTime;
    /**
     * Filter pieces sent right after companyId, each starting with "&", for example
     * "&shopId=7&time=week".
     */
    private String queryParams;
    private String mSearch;
    private LinearLayout searchShopLayout, searchTimeLayout;
    /**
     * Active popup tab: 0 is the shop tab and 2 the time tab. It picks which filter
     * setSearchAdapter and the item listener work on.
     */
    private int searchItem;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.company_exchange_list, container, false);
        iinflater = inflater;
        ccontainer = container;
        // Both calls look views up in mView, so they must run after the inflate above.
        initTitle();
        initView();
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the keyword on pause means the next search or refresh sent after returning
        // carries no memberKey; load-more keeps the keyword of its first page.
        mEditSearch.setText("");
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts again from page 1 and takes the keyword now in the search box.
        getExchange(true);
    }

    @Override
    public void onLoadMore() {
        // This relies on mExchangeResult from an earlier load. With none yet, or on the last page,
        // it only stops the spinner and sends no request.
        if(mExchangeResult == null || mExchangeResult.datas == null) {
            mListView.stopLoadMore();
        } else if(mExchangeResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // The page number is raised before the request is sent, and getExchange lowers it
            // again if the request fails.
            mPage ++;
            getExchange(false);
        }
    }

    private void initTitle(){
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        // The cast assumes the fragment is attached to a MainActivity.
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("兑换记录");
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    public void initView() {
        // Each new view starts with no filter pieces, although the pre* values are kept.
        queryParams = "";
        mListView = (XListView) mView.findViewById(R.id.listView);
        mSimpleAdapter = new SimpleAdapter(
                getActivity(),
                mListItems,
                R.layout.item_conversionlog,
                new String[] { "GoodsName", "Name", "Date", "ShopName", "Mobile"},
                new int[] { R.id.goods_name, R.id.user_name, R.id.date, R.id.shop_name, R.id.mobile});
        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);

        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile_membername);
        searchLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searching is a first-page load, so the box text becomes the keyword that later
                // load-more requests reuse.
                getExchange(true);
            }
        });

        mView.findViewById(R.id.search_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The popup drops down below the search bar.
                showPopupWindow(iinflater, ccontainer, mView.findViewById(R.id.include_search));
            }
        });

        mListView.autoRefresh();
    }

    /**
     * Merges the newly fetched page into mExchangeLogList, then rebuilds every row of mListItems
     * from the merged list. For example, two pages of 10 give 20 rows. The merged list is cleared
     * only by the reply of getExchange(true). If datas is null, the rows are left as they were.
     */
    private void setView () {
        if (mExchangeResult.datas != null) {
            mListItems.clear();
            int iSize = mExchangeResult.datas.pages.content.size();
            for(int i = 0; i < iSize; i++) {
                // The new page is appended, so rows from earlier pages stay in order ahead of it.
                mExchangeLogList.add(mExchangeResult.datas.pages.content.get(i));
            }

            iSize = mExchangeLogList.size();
            for (int i = 0; i < iSize; i++) {
                // Each key must match a name in the from array given to SimpleAdapter in initView,
                // or that row view is left unfilled.
                Map<String, Object> listItemTem = new HashMap<String, Object>();
                listItemTem.put("GoodsName", mExchangeLogList.get(i).getGoodsName());
                listItemTem.put("Name", mExchangeLogList.get(i).getMemberName());
                listItemTem.put("Date", mExchangeLogList.get(i).getCreateDateStr());
                listItemTem.put("ShopName", mExchangeLogList.get(i).getShopName());
                listItemTem.put("Mobile", mExchangeLogList.get(i).getMemberMobile());
                mListItems.add(listItemTem);
            }
        }
    }

    private void getShopList() {
        System.out.println("获取分店:" + GlobalVariable.getUrlAddress() + "shop/list.json?sessionId=" + "***");
        // An empty parameter string means the shop list is asked for with no filter.
        GetPosUtil.getJsonString(getActivity(), "shop/list", "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if(!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mShopResult = gson.fromJson(sJson, ShopResult.class);
                    if(mShopResult.isSucceed(getActivity())) {
                        // The extra row 0 has an empty key and the label "全部", so picking it
                        // clears the shop filter. For example, 3 shops give a 4-by-2 array with
                        // the shops in rows 1 to 3.
                        String[][] items = new String[mShopResult.datas.shops.size() + 1][2];
                        int iSize = mShopResult.datas.shops.size();
                        items[0][0] = "";
                        items[0][1] = "全部";
                        for (int i = 0; i < iSize; i++) {
                            // The id is kept as a string so it can be compared with preShopId and
                            // put into queryParams.
                            items[i + 1][0] = Long.toString(mShopResult.datas.shops.get(i).getId());
                            items[i + 1][1] = mShopResult.datas.shops.get(i).getName();
                        }
                        // This answer can arrive after the user switched to the time tab, whose
                        // list it must not replace.
                        if(searchItem == 0)
                            setSearchAdapter(items);
                    }
                } else {
                    // An empty reply is treated as no network, and the list is left as it was.
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * With isFirst, paging restarts at 1 and the reply replaces the merged list. Otherwise the
     * request reuses refreshTime, the page size and the keyword of the previous load, so the next
     * page continues the same listing.
     */
    private void getExchange(final boolean isFirst) {
        // Only a first load reads the box. Load-more takes the saved mSearch.
        String sSearch = isFirst ? (mSearch = mEditSearch.getText().toString()) : mSearch;
        String sWParam = "member/exchangelog/query/" + GlobalVariable.getCompanyId();
        // queryParams follows companyId directly, which is why its pieces begin with "&".
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId() + queryParams);
        if (!isFirst) {
            // mExchangeResult must still hold an earlier reply here. onLoadMore checks that before
            // it calls this method.
            sLParam.append("&refreshTime=" + mExchangeResult.datas.refreshTime)
                    .append("&page=" + mPage)
                    .append("&size=" + mExchangeResult.datas.pages.getSize());
        } else {
            mPage = 1;
        }
        // The keyword of the first page is sent on every request, including load-more, so paging
        // stays within the same keyword.
        if (sSearch != null && !sSearch.isEmpty()) {
            sLParam.append("&memberKey=" + StringUtil.encode(sSearch));
        }
        System.out.println("兑换记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam + "sessionId=" + "***");
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // Each reply replaces mExchangeResult, even a failed one, and onLoadMore reads
                    // it on its next call.
                    mExchangeResult = gson.fromJson(sJson, ExchangeResult.class);
                    if(mExchangeResult.isSucceed(getActivity())) {
                        // The merged list is cleared only after a successful first load, so a
                        // failed refresh keeps the old rows.
                        if(isFirst)
                            mExchangeLogList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if(!isFirst) {
                        // This undoes the increment made in onLoadMore, so a retry asks for the
                        // same page.
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                    if(!isFirst)
                        mPage--;
                }
                // Both stop calls are made because either a refresh or a load-more may be the
                // pending request. They run whatever the outcome.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    private void showPopupWindow(LayoutInflater inflater, ViewGroup container, View anchor) {
        View contentView = inflater.inflate(R.layout.popup_search_style1,
                container, false);
        searchShopLayout = (LinearLayout) contentView.findViewById(R.id.type1);
        searchTimeLayout = (LinearLayout) contentView.findViewById(R.id.type2);
        // Every opening builds a new popup on the shop tab and fetches the shop list again.
        switchBackground(0);
        searchItem = 0;
        getShopList();
        searchShopLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switchBackground(0);
                searchItem = 0;
                getShopList();
            }
        });
        searchTimeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switchBackground(2);
                searchItem = 2;
                // The time options are fixed. The empty key "全部" clears the time filter, and the
                // other keys are what is sent as time.
                String[][] items = new String[][]{{"", "全部"}, {"month", getString(R.string.MONTH)}, {"week", getString(R.string.WEEK)}, {"day", getString(R.string.DAY)}};
                setSearchAdapter(items);
            }
        });
        lv = (ListView) contentView.findViewById(R.id.listview);
        // Until the shop reply arrives, the adapter from the previous opening is shown. lv is set
        // only here, which is why setSearchAdapter checks it for null.
        if(searchAdapter != null && searchItem == 0)
            lv.setAdapter(searchAdapter);
        lv.setOnItemClickListener(new SearchListViewItemListener());
        popupWin = new PopupWindow(getActivity());
        popupWin.setFocusable(true);
        // Full screen width and half the screen height, taken from GlobalVariable.
        popupWin.setWidth(GlobalVariable.getWidth());
        popupWin.setHeight(GlobalVariable.getHeight() / 2);
        popupWin.setContentView(contentView);
        popupWin.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so a touch outside the
        // popup closes it.
        popupWin.setBackgroundDrawable(new PaintDrawable());
        popupWin.showAsDropDown(anchor);
    }

    private void setSearchAdapter(String[][] items) {
        // The index is the row whose key equals the current filter value, or -1 when none matches,
        // and SearchAdapter marks that row. For example, preTime "week" with the time items gives
        // 2, and preShopId "" gives 0, the "全部" row.
        int index = -1;
        switch(searchItem) {
            case 0:
                for(int i = 0; i < items.length; i++) {
                    if(items[i][0].equals(preShopId)) {
                        index = i;
                        break;
                    }
                }
                break;
            case 1:
                for(int i = 0; i < items.length; i++) {
                    if(items[i][0].equals(preType)) {
                        index = i;
                        break;
                    }
                }
                break;
            case 2:
                for(int i = 0; i < items.length; i++) {
                    if(items[i][0].equals(preTime)) {
                        index = i;
                        break;
                    }
                }
                break;
        }
        searchAdapter = new SearchAdapter(getActivity(), items, index);
        // lv is null before the popup is first opened. The adapter is then only stored.
        if(lv != null)
            lv.setAdapter(searchAdapter);
    }

    private void switchBackground(int id) {
        // The active tab gets SearchDropBg and the other gets ActionBarTextClr. Case 1 gives both
        // the plain colour.
        switch(id) {
            case 0:
                searchShopLayout.setBackgroundResource(R.color.SearchDropBg);
                searchTimeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                break;
            case 1:
                searchShopLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTimeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                break;
            case 2:
                searchShopLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTimeLayout.setBackgroundResource(R.color.SearchDropBg);
                break;
        }
    }

    //搜索条件选择监听器
    private class SearchListViewItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The item comes from the adapter now shown. Its key is in [0] and its label in [1].
            String[] item = (String[]) searchAdapter.getItem(position);
            String sItem = item[0];
            switch(searchItem) {
                case 0:
                    if(sItem.isEmpty()) {
                        queryParams = queryParams.replace("shopId=" + preShopId, "");
                        preShopId = "";
                        break;
                    }
                    // A shop already applied is swapped in place. For example, "&shopId=7" becomes
                    // "&shopId=9" when shop 9 is picked. With no shop applied, a new piece is
                    // appended.
                    if(queryParams.contains("shopId=" + preShopId)) {
                        queryParams = queryParams.replace("shopId=" + preShopId, "shopId=" + sItem);
                        preShopId = sItem;
                    } else {
                        preShopId = sItem;
                        queryParams += "&shopId=" + preShopId;
                    }
                    break;
                case 1:
                    // The type filter is handled the same way as the shop filter.
                    if(sItem.isEmpty()) {
                        queryParams = queryParams.replace("type=" + preType, "");
                        preType = "";
                        break;
                    }
                    if(queryParams.contains("type=" + preType)) {
                        queryParams = queryParams.replace("type=" + preType, "type=" + sItem);
                        preType = sItem;
                    } else {
                        preType = sItem;
                        queryParams += "&type=" + preType;
                    }
                    break;
                case 2:
                    if(sItem.isEmpty()) {
                        queryParams = queryParams.replace("time=" + preTime, "");
                        preTime = "";
                        break;
                    }
                    if(queryParams.contains("time=" + preTime)) {
                        queryParams = queryParams.replace("time=" + preTime, "time=" + sItem);
                        preTime = sItem;
                    } else {
                        preTime = sItem;
                        queryParams += "&time=" + preTime;
                    }
                    break;
            }

            // The popup is closed and the list reloads from page 1 with the new filters.
            popupWin.dismiss();
            getExchange(true);
        }
    }
}
