/*
 * Shows a company's consumption records as a paged, pull-to-refresh list, filtered by shop,
 * payment type and time range or searched by member. initView wires the list and search controls
 * and starts a refresh. getConsume builds the query from companyId, the filter fragments in
 * queryParams and the search text, and its callback merges the reply into mViewConsumeList and the
 * row maps behind the SimpleAdapter. The filter popup fills its list per tab through
 * setSearchAdapter, and a pick rewrites queryParams and reloads from page 1; mPage,
 * mViewConsumeResult and queryParams carry state between these steps, so a load-more depends on an
 * earlier successful first load.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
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
import me.obroria.wumiapp.Member.OrderActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.ShopResult;
import me.obroria.wumiapp.Result.ViewConsumeResult;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ViewConsume;

//消费记录
public class ConsumeListFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Every record received since the last first-page load, in arrival order; row positions in the
     * list map onto it, and setView rebuilds the row maps from it.
     */
    private List<ViewConsume> mViewConsumeList = new ArrayList<ViewConsume>();
    /**
     * Row maps keyed by the adapter's from-names; this same list instance is handed to the
     * SimpleAdapter, so it is cleared and refilled in place rather than replaced.
     */
    private List<Map<String, Object>> mViewConsumeItems = new ArrayList<Map<String, Object>>();
    private SimpleAdapter mSimpleAdapter;
    private ShopResult mShopResult;
    private XListView mListView;
    private EditText mEditSearch;
    /**
     * Last parsed page reply, replaced on every response; its refreshTime and page size feed the
     * next load-more request and its lastPage flag stops paging.
     */
    private ViewConsumeResult mViewConsumeResult;
    private LinearLayout searchShopLayout, searchTypeLayout, searchTimeLayout;
    private ListView popupListView;
    private PopupWindow popupWin;
    private SearchAdapter searchAdapter;
    /**
     * Active popup tab: 0 shop, 1 payment type, 2 time; it selects which pre* value
     * setSearchAdapter and the item listener use.
     */
    private int searchItem;
    /**
     * Id last written into queryParams for each filter; null until the first pick and empty after
     * the all row is chosen.
     */
    private String preShopId, preType, preTime;
    /**
     * Page number of the most recent request, set to 1 by a first load.
     */
    private int mPage;
    /**
     * Kept from onCreateView so the filter popup can be inflated later from a click handler.
     */
    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * Filter fragments appended after companyId, each of the form &key=value; initView resets it
     * to empty.
     */
    private String queryParams;
    private View mView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_consume_list, container, false);
        this.inflater = inflater;
        this.container = container;
        // Only the title bar is wired here; the list and search controls are set up in initView on
        // each start.
        initTitle();
        return mView;
    }

    public void onStart() {
        super.onStart();
        // Runs on every start, so the adapter is rebuilt, queryParams is emptied and the list
        // reloads each time the fragment starts again.
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the box cleared, requests made after returning carry no memberKey until the user
        // types again.
        mEditSearch.setText("");
    }

    @Override
    public void onRefresh() {
        // A pull refresh restarts from page 1 and its reply replaces all rows.
        getConsume(true);
    }

    @Override
    public void onLoadMore() {
        // Decides from the last response whether another page exists; with no page loaded yet it
        // only stops the footer. mPage is advanced before the request is sent.
        if (mViewConsumeResult == null || mViewConsumeResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mViewConsumeResult.datas.pages.getLastPage()) {
            mListView.noMore();
        } else {
            mPage++;
            getConsume(false);
        }
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);

        // The left button asks the hosting MainActivity to toggle; the cast requires the fragment
        // to be hosted by that activity.
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });

        ((TextView) include.findViewById(R.id.center_tag)).setText("消费记录");

        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    public void initView() {
        queryParams = "";

        mListView = (XListView) mView.findViewById(R.id.listView);

        // Each record becomes one row of item_consume_query; these key strings must match the keys
        // setView puts into the row maps.
        mSimpleAdapter = new SimpleAdapter(getActivity(), mViewConsumeItems,
                R.layout.item_consume_query, new String[]{"OrderId", "Image", "UserName", "Mobile", "Money", "ShopName", "Status", "Date"},
                new int[]{R.id.order_id, R.id.image, R.id.user_name, R.id.mobile, R.id.money, R.id.shop_name, R.id.status, R.id.date});

        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        // Pull-to-refresh and load-more gestures report to this fragment through onRefresh and
        // onLoadMore.
        mListView.setXListViewListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i counts the list's header row, so i - 1 is the record index; only
                // records whose business type is ORDER open OrderActivity, with the business id
                // passed as OrderId.
                if (mViewConsumeList.get(i - 1).getBusinessType().equals("ORDER")) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    intent.putExtra("OrderId", mViewConsumeList.get(i - 1).getBusinessId());
                    startActivity(intent);
                }
            }
        });

        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile_membername);
        // Searching reloads from page 1 with the current box text sent as memberKey.
        searchLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getConsume(true);
            }
        });

        // Opens the filter popup below the search bar, using the inflater and container saved in
        // onCreateView.
        mView.findViewById(R.id.search_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(inflater, container, mView.findViewById(R.id.include_search));
            }
        });

        // Asks the list to refresh itself as soon as the screen opens.
        mListView.autoRefresh();
    }

    private void getShopList() {
        System.out.println("获取分店:" + GlobalVariable.getUrlAddress() + "shop/list.json");
        // Fetches the company's shops; an empty reply string is treated as no connection.
        GetPosUtil.getJsonString(getActivity(), "shop/list", "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mShopResult = gson.fromJson(sJson, ShopResult.class);
                    if (mShopResult.isSucceed(getActivity())) {
                        int iSize = mShopResult.datas.shops.size();

                        // Row 0 is the all choice with an empty id and each shop follows at i + 1
                        // as {id, name}, so three shops give a 4 x 2 array.
                        String[][] items = new String[iSize + 1][2];

                        items[0][0] = "";
                        items[0][1] = "全部";

                        for (int i = 0; i < iSize; i++) {
                            items[i + 1][0] = Long.toString(mShopResult.datas.shops.get(i).getId());
                            items[i + 1][1] = mShopResult.datas.shops.get(i).getName();
                        }

                        // The reply may come after the user switched to another tab.
                        if (searchItem == 0) {
                            setSearchAdapter(items);
                        }
                    }
                } else {
                    Result.ShowMessage(getActivity(), R.string.warning_offline);
                }
            }
        });
    }

    private void showPopupWindow(LayoutInflater inflater, ViewGroup container,
                                 View anchor) {
        // A fresh content view and fresh tab listeners are built each time the popup opens.
        View contentView = inflater.inflate(R.layout.popup_search_style2, container, false);

        searchShopLayout = (LinearLayout) contentView.findViewById(R.id.type1);
        searchTypeLayout = (LinearLayout) contentView.findViewById(R.id.type2);
        searchTimeLayout = (LinearLayout) contentView.findViewById(R.id.type3);

        ((TextView) contentView.findViewById(R.id.type_name2)).setText("消费方式");

        // The shop tab is the selected one whenever the popup opens, and its items are fetched
        // anew.
        switchBackground(0);
        searchItem = 0;
        getShopList();

        searchShopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchBackground(0);
                searchItem = 0;
                getShopList();
            }
        });

        searchTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchBackground(1);
                searchItem = 1;
                // Fixed payment-type choices; id 4 is not sent as a type but turned into
                // maxMoney=0 by getConsume.
                String[][] items = {{"", "全部"}, {"0", "现金"}, {"1", "余额"}, {"2", "Pos机"}, {"3", "支付宝"}, {"4", "退款"}};
                setSearchAdapter(items);
            }
        });

        searchTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBackground(2);
                searchItem = 2;
                // Time ranges are sent as the words month, week and day.
                String[][] items = {{"", "全部"}, {"month", getString(R.string.MONTH)}, {"week", getString(R.string.WEEK)}, {"day", getString(R.string.DAY)}};
                setSearchAdapter(items);
            }
        });

        popupListView = (ListView) contentView.findViewById(R.id.listview);

        // Shows the adapter left from an earlier opening while the shop reply is awaited;
        // searchItem is 0 here because it was just set.
        if (searchAdapter != null && searchItem == 0) {
            popupListView.setAdapter(searchAdapter);
        }
        // One listener serves all three tabs, branching on searchItem.
        popupListView.setOnItemClickListener(new SearchListViewItemListener());

        popupWin = new PopupWindow(getActivity());
        popupWin.setFocusable(true);
        // Full screen width and half the screen height, as stored in GlobalVariable.
        popupWin.setWidth(GlobalVariable.getWidth());
        popupWin.setHeight(GlobalVariable.getHeight() / 2);
        popupWin.setContentView(contentView);
        // Outside-touchable together with a background drawable, so a touch outside the window
        // closes it.
        popupWin.setOutsideTouchable(true);
        popupWin.setBackgroundDrawable(new PaintDrawable());
        popupWin.showAsDropDown(anchor);
    }

    private void setSearchAdapter(String[][] items) {
        // Index of the row to mark as chosen, -1 when none matches; with preType "2" the type
        // items give index 3, and before any pick pre* is null, so no row is marked, not even the
        // all row.
        int index = -1;
        switch (searchItem) {
            case 0:
                for (int i = 0; i < items.length; i++) {
                    if (items[i][0].equals(preShopId)) {
                        index = i;
                        break;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < items.length; i++) {
                    if (items[i][0].equals(preType)) {
                        index = i;
                        break;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < items.length; i++) {
                    if (items[i][0].equals(preTime)) {
                        index = i;
                        break;
                    }
                }
                break;
        }

        // A new adapter is built on every tab switch; the popup list exists only after a popup has
        // been shown.
        searchAdapter = new SearchAdapter(getActivity(), items, index);
        if (popupListView != null) {
            popupListView.setAdapter(searchAdapter);
        }
    }

    /**
     * The chosen tab gets SearchDropBg and the other two ActionBarTextClr; an id outside 0 to 2
     * changes nothing.
     */
    private void switchBackground(int id) {
        switch (id) {
            case 0:
                searchShopLayout.setBackgroundResource(R.color.SearchDropBg);
                searchTypeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTimeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                break;
            case 1:
                searchShopLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTypeLayout.setBackgroundResource(R.color.SearchDropBg);
                searchTimeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                break;
            case 2:
                searchShopLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTypeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTimeLayout.setBackgroundResource(R.color.SearchDropBg);
                break;
        }
    }

    /**
     * Appends the newly received page to mViewConsumeList, then rebuilds every row map from the
     * whole list. mViewConsumeItems is cleared but mViewConsumeList is not; only the reply of
     * getConsume(true) resets it.
     */
    private void setView() {
        // When the reply has no datas, the record list and row maps are left as they were.
        if (mViewConsumeResult.datas != null) {
            mViewConsumeItems.clear();

            for (int i = 0, iSize = mViewConsumeResult.datas.pages.content.size(); i < iSize; i++) {
                mViewConsumeList.add(mViewConsumeResult.datas.pages.content.get(i));
            }
            for (int i = 0, iSize = mViewConsumeList.size(); i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<String, Object>();
                ViewConsume viewConsume = mViewConsumeList.get(i);

                // The icon follows the payment type; a type matching none of the four Consume
                // constants gets the generic other image.
                if (Consume.TYPE_CASH.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.cash);
                } else if (Consume.TYPE_POS.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.pos);
                } else if (Consume.TYPE_ALIPAY.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.alipay);
                } else if (Consume.TYPE_SAVING.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.balance);
                } else {
                    listItemTem.put("Image", R.mipmap.other);
                }

                // Order number and status are filled only for ORDER records; other rows carry no
                // OrderId or Status keys.
                if (viewConsume.getBusinessType().equals("ORDER")) {
                    listItemTem.put("OrderId", "订单编号：" + viewConsume.getBusinessId());
                    listItemTem.put("Icon", R.mipmap.right_item);
                    listItemTem.put("Status", Order.OrderStatus.getDescByValue(viewConsume.getStatus()));
                }
                listItemTem.put("UserName", mViewConsumeList.get(i).getMemberName());
                listItemTem.put("Mobile", mViewConsumeList.get(i).getMemberMobile());
                listItemTem.put("Money", mViewConsumeList.get(i).getMoney());
                listItemTem.put("ShopName", mViewConsumeList.get(i).getShopName());
                listItemTem.put("Date", GlobalVariable.getDateForamt(mViewConsumeList.get(i).getCreateDateStr()));

                mViewConsumeItems.add(listItemTem);
            }
        }
    }

    private void getConsume(final boolean isFirst) {
        // Read at call time, so a load-more also carries whatever text is in the box at that
        // moment.
        String sSearch = mEditSearch.getText().toString();

        // A type=4 pick is sent as maxMoney=0 instead of a type, and a later pick of types 0 to 3
        // removes maxMoney=0 again. Example: "&type=4" becomes "&maxMoney=0"; picking type 1 then
        // appends "&type=1", giving "&maxMoney=0&type=1", which this step turns into "&&type=1".
        if (queryParams.contains("type=4")) {
            queryParams = queryParams.replace("type=4","maxMoney=0");
        } else if (queryParams.contains("type=0") || queryParams.contains("type=1") ||
                queryParams.contains("type=2") || queryParams.contains("type=3")) {
            queryParams = queryParams.replace("maxMoney=0","");
        }

        // Each fragment in queryParams already starts with &, so queryParams is appended straight
        // after the companyId value.
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId() + queryParams);

        // Later pages reuse refreshTime and page size from the previous response, so
        // mViewConsumeResult must already hold a successful first load. A first load restarts at
        // page 1 without sending paging fields; its reply replaces the rows.
        if (!isFirst) {
            sLParam.append("&refreshTime=" + mViewConsumeResult.datas.refreshTime + "&page=" + mPage +
                    "&size=" + mViewConsumeResult.datas.pages.getSize());
        } else {
            mPage = 1;
        }
        if (!StringUtil.isEmpty(sSearch)) {
            sLParam.append("&memberKey=" + StringUtil.encode(sSearch));
        }

        System.out.println("消费记录123455:" + GlobalVariable.getUrlAddress() + "member/viewConsume/query.json?" +
                sLParam);

        GetPosUtil.getJsonString(getActivity(), "member/viewConsume/query", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // Stored before the success check, so a failed reply also becomes the state
                    // read by onLoadMore and the next page request.
                    mViewConsumeResult = gson.fromJson(sJson, ViewConsumeResult.class);

                    if (mViewConsumeResult.isSucceed(getActivity())) {
                        if (isFirst) {
                            // Only a first load discards older records; a load-more keeps them and
                            // setView appends the new page.
                            mViewConsumeList.clear();
                        }
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // Undoes the mPage++ of onLoadMore, so the same page is requested on the
                        // next attempt.
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(), R.string.warning_offline);
                    if (!isFirst) {
                        // Same rollback when no reply came back at all.
                        mPage--;
                    }
                }
                // The refresh and load-more indicators are stopped whatever the outcome.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    /**
     * Each filter lives in queryParams as an "&key=value" fragment, and preShopId, preType
     * and preTime hold the value currently written there, so it can be found and replaced. For
     * example, "&shopId=12" becomes "&shopId=15" when shop 15 is picked. An empty item id means
     * "all" and removes the key=value text.
     */
    private class SearchListViewItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Column 0 of the picked row is the id; an empty id is the all row.
            String sItem = ((String[]) searchAdapter.getItem(i))[0];
            switch (searchItem) {
                case 0:
                    if (sItem.isEmpty()) {
                        queryParams = queryParams.replace("shopId=" + preShopId, "");
                        preShopId = "";
                    } else if (queryParams.contains("shopId=" + preShopId)) {
                        queryParams = queryParams.replace("shopId=" + preShopId, "shopId=" + sItem);
                        preShopId = sItem;
                    } else {
                        // The assignment inside the expression records the new id and appends it
                        // in one step.
                        queryParams += "&shopId=" + (preShopId = sItem);
                    }
                    break;
                case 1:
                    if (sItem.isEmpty()) {
                        queryParams = queryParams.replace("type=" + preType, "");
                        // Clearing the type also drops a maxMoney=0 produced from type 4, whose
                        // type=4 text getConsume has already replaced.
                        queryParams = queryParams.replace("maxMoney=0", "");
                        preType = "";
                    } else if (queryParams.contains("type=" + preType)) {
                        queryParams = queryParams.replace("type=" + preType, "type=" + sItem);
                        preType = sItem;
                    } else {
                        queryParams += "&type=" + (preType = sItem);
                    }
                    break;
                case 2:
                    if (sItem.isEmpty()) {
                        queryParams = queryParams.replace("time=" + preTime, "");
                        preTime = "";
                    } else if (queryParams.contains("time=" + preTime)) {
                        queryParams = queryParams.replace("time=" + preTime, "time=" + sItem);
                        preTime = sItem;
                    } else {
                        queryParams += "&time=" + (preTime = sItem);
                    }
                    break;
            }

            // After the popup closes, the list reloads from page 1 with the rewritten queryParams.
            popupWin.dismiss();
            getConsume(true);
        }
    }
}
