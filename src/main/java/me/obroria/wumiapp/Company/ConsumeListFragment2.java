/*
 * Shows a company's consume records in a pull-to-refresh list that loads pages from the server,
 * with a member search box and a popup to filter by shop, consume type and time. Each start
 * rebuilds the list and search box, and a refresh or search asks for page one while load-more asks
 * for the next page using the previous reply's refresh time and page size. Replies are parsed with
 * Gson into mConsumResult, appended to mConsumeList and turned by setView into the row maps that
 * back the SimpleAdapter. The popup's three tabs share one ListView and one click listener, which
 * edits queryParams and then reloads from page one.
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
import me.obroria.wumiapp.Result.ConsumResult;
import me.obroria.wumiapp.Result.ShopResult;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.Result;

/**
 * Consume record list with server-side paging and a popup filter for shop, consume type and time.
 * Filters live as "&key=value" pairs in queryParams, and the last chosen key of each filter is
 * kept in preShopId, preType and preTime.
 */
public class ConsumeListFragment2 extends Fragment implements XListView.IXListViewListener {
    /**
     * Root view from onCreateView; initView and the popup look up their views in it, so
     * onCreateView must run first.
     */
    private View mView;
    /**
     * Inflater and container from onCreateView, kept so the popup can be inflated later from a
     * click handler.
     */
    private LayoutInflater iinflater;
    private ViewGroup ccontainer;
    private EditText mEditSearch;

    private XListView mListView;
    /**
     * Row maps bound by key to the SimpleAdapter; the same list object is cleared and refilled so
     * the adapter sees changes after notifyDataSetChanged.
     */
    private List<Map<String, Object>> mListItems;
    private SimpleAdapter mSimpleAdapter;
    /**
     * Every record gathered across the pages loaded so far.
     */
    private List<Consume> mConsumeList;
    /**
     * Page number last requested; set to 1 by a first-page request, raised by load-more and
     * lowered again when that request fails.
     */
    private int mPage;

    private PopupWindow popupWin;
    private LinearLayout searchShopLayout;
    private LinearLayout searchTypeLayout;
    private LinearLayout searchTimeLayout;
    private ShopResult mShopResult;
    private SearchAdapter searchAdapter;
    /**
     * Which popup tab is active: 0 shop, 1 consume type, 2 time; setSearchAdapter and the item
     * listener switch on it.
     */
    private int searchItem;
    private ListView lv;
    /**
     * Last parsed reply; load-more reads its last-page flag, refresh time and page size.
     */
    private ConsumResult mConsumResult;
    /**
     * Last chosen key per filter; null until a first pick, then "" for the "全部" row, matched
     * against queryParams to replace or remove the old pair.
     */
    private String preShopId;
    private String preType;
    private String preTime;
    private String queryParams;

    /**
     * Both lists are created once per fragment instance, so the adapter built in each initView
     * binds to the same mListItems.
     */
    public ConsumeListFragment2() {
        mConsumeList = new ArrayList<>();
        mListItems = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_consume_list, container, false);
        iinflater = inflater;
        ccontainer = container;
        initTitle();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the member search text so the next request after returning has no memberKey.
        mEditSearch.setText("");
    }

    @Override
    public void onRefresh() {
        getConsume(true);
    }

    @Override
    public void onLoadMore() {
        // This relies on the result of the previous load. With no page loaded yet, or on the last
        // page, it only closes the footer and sends no request.
        if (mConsumResult == null || mConsumResult.datas == null)
            mListView.stopLoadMore();
        else if (mConsumResult.datas.pages.getLastPage())
            mListView.stopLoadMore();
        else {
            // The page moves ahead before the request; getConsume lowers it again if this page
            // fails, so a retry asks for the same page.
            mPage++;
            getConsume(false);
        }
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        View imgView = include.findViewById(R.id.left_tag);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });

        TextView textView = (TextView) include.findViewById(R.id.center_tag);
        textView.setText("消费记录");

        imgView = include.findViewById(R.id.right_tag);
        // The right title icon is hidden, leaving only the menu toggle and title.
        imgView.setVisibility(View.GONE);
    }

    public void initView() {
        // Runs on every onStart, so queryParams is emptied each time while preShopId, preType and
        // preTime keep their last values.
        queryParams = "";
        mListView = (XListView) mView.findViewById(R.id.listView);
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_consume_query,
                new String[]{"Image", "UserName", "Mobile", "Money", "ShopName", "Date"},
                new int[]{R.id.image, R.id.user_name, R.id.mobile, R.id.money, R.id.shop_name, R.id.date});
        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);

        //查询框
        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile_membername);
        View search = searchLayout.findViewById(R.id.btn_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getConsume(true);
            }
        });

        //状态查询框
        View searchAllBtn = mView.findViewById(R.id.search_all_btn);
        searchAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //popupwindos生成
                showPopupWindow(iinflater, ccontainer, mView.findViewById(R.id.include_search));
            }
        });

        //显示等待
        mListView.autoRefresh();
    }

    //获取分店信息列表
    private void getShopList() {
        String sWParam = "shop/list";
        String sLParam = "";

        System.out.println("获取分店:" + GlobalVariable.getUrlAddress() + sWParam + ".json");
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam,
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        // An empty reply is treated as no connection and only shows the offline
                        // warning.
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mShopResult = gson.fromJson(sJson, ShopResult.class);
                            if (mShopResult.isSucceed(getActivity())) {
                                // One row more than the shop count: row 0 has the empty key shown
                                // as "全部". With 2 shops the array has 3 rows, and i = 0 and 1 fill
                                // rows 1 and 2.
                                String[][] items = new String[mShopResult.datas.shops.size() + 1][2];
                                items[0][0] = "";
                                items[0][1] = "全部";
                                for (int i = 0; i < items.length - 1; i++) {
                                    items[i + 1][0] = Long.toString(mShopResult.datas.shops.get(i).getId());
                                    items[i + 1][1] = mShopResult.datas.shops.get(i).getName();
                                }
                                // The reply may come after the user switched to another tab.
                                if (searchItem == 0)
                                    setSearchAdapter(items);
                            }
                        } else {
                            Result.ShowMessage(getActivity(), R.string.warning_offline);
                        }
                    }
                });
    }

    /**
     * Each call inflates a new content view and a new PopupWindow, opens on the shop tab and
     * fetches the shop list again.
     */
    private void showPopupWindow(LayoutInflater inflater, ViewGroup container, View anchor) {
        View contentView = inflater.inflate(R.layout.popup_search_style2, container, false);

        searchShopLayout = (LinearLayout) contentView.findViewById(R.id.type1);
        searchTypeLayout = (LinearLayout) contentView.findViewById(R.id.type2);
        searchTimeLayout = (LinearLayout) contentView.findViewById(R.id.type3);

        TextView type_name2 = (TextView) contentView.findViewById(R.id.type_name2);
        type_name2.setText("消费方式");

        //初始化显示分店名称
        switchBackground(0);
        searchItem = 0;
        getShopList();

        searchShopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBackground(0);
                searchItem = 0;
                getShopList();
            }
        });

        searchTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBackground(1);
                searchItem = 1;
                String[][] items = {{"", "全部"},
                        {"0", "现金"},
                        {"1", "余额"},
                        {"2", "Pos机"},
                        {"3", "退款"}};
                setSearchAdapter(items);
            }
        });

        searchTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBackground(2);
                searchItem = 2;
                String[][] items = {{"", "全部"},
                        {"month", ConsumeListFragment2.this.getString(R.string.MONTH)},
                        {"week", ConsumeListFragment2.this.getString(R.string.WEEK)},
                        {"day", ConsumeListFragment2.this.getString(R.string.DAY)}};
                setSearchAdapter(items);
            }
        });

        //设置监听器
        lv = (ListView) contentView.findViewById(R.id.listview);
        // The adapter built most recently stays shown until the shop reply arrives and
        // setSearchAdapter swaps in the new one.
        if (searchAdapter != null)
            if (searchItem == 0)
                lv.setAdapter(searchAdapter);
        lv.setOnItemClickListener(new SearchListViewItemListener());

        //生成POPUPWIN
        popupWin = new PopupWindow(getActivity());
        popupWin.setFocusable(true);
        // Full screen width and half its height, dropped below the anchor.
        popupWin.setWidth(GlobalVariable.getWidth());
        popupWin.setHeight(GlobalVariable.getHeight() / 2);
        popupWin.setContentView(contentView);
        popupWin.setOutsideTouchable(true);
        // A background drawable is set along with outside touch so a tap outside the popup can
        // close it.
        PaintDrawable dw = new PaintDrawable();
        popupWin.setBackgroundDrawable(dw);

        //让popupwindow显示在指定View
        popupWin.showAsDropDown(anchor);
    }

    /**
     * Finds the row whose key equals the saved choice for the active tab and passes its index to
     * SearchAdapter, or -1 when none matches, as on the first opening when the saved key is still
     * null. With preType "2", the type list gives index 3.
     */
    private void setSearchAdapter(String[][] items) {
        int index = -1;
        switch (searchItem) {
            case 0:
                for (int i = 0; i < items.length; i++)
                    if (items[i][0].equals(preShopId)) {
                        index = i;
                        break;
                    }
                break;
            case 1:
                for (int i = 0; i < items.length; i++)
                    if (items[i][0].equals(preType)) {
                        index = i;
                        break;
                    }
                break;
            case 2:
                for (int i = 0; i < items.length; i++)
                    if (items[i][0].equals(preTime)) {
                        index = i;
                        break;
                    }
                break;
        }
        searchAdapter = new SearchAdapter(getActivity(), items, index);
        if (lv != null)
            lv.setAdapter(searchAdapter);
    }

    /**
     * Highlights one tab with SearchDropBg and resets the other two; an id outside 0 to 2 changes
     * nothing.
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

    //加载数据到界面
    private void setView() {
        // Needs mConsumResult set; when it has no datas, the list stays as it was.
        if (mConsumResult.datas != null) {
            //清空列表项
            mListItems.clear();

            // mConsumeList keeps growing across pages, and only a first-page reply clears it.
            // mListItems is then rebuilt in full from it.
            int iSize = mConsumResult.datas.pages.content.size();
            for (int i = 0; i < iSize; ++i)
                mConsumeList.add(mConsumResult.datas.pages.content.get(i));

            //生成列表项
            for (int i = 0, iCount = mConsumeList.size(); i < iCount; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                // Cash and POS records get their own icon, and every other type, refunds included,
                // shows the balance icon.
                if (Consume.TYPE_CASH == mConsumeList.get(i).getType())
                    listItemTem.put("Image", R.mipmap.cash);
                else if (Consume.TYPE_POS == mConsumeList.get(i).getType())
                    listItemTem.put("Image", R.mipmap.pos);
                else
                    listItemTem.put("Image", R.mipmap.balance);
                listItemTem.put("UserName", mConsumeList.get(i).getMemberName());
                listItemTem.put("Mobile", mConsumeList.get(i).getMemberMobile());
                listItemTem.put("Money", mConsumeList.get(i).getMoney());
                listItemTem.put("ShopName", mConsumeList.get(i).getShopName());
                listItemTem.put("Date", mConsumeList.get(i).getCreateDateStr());
                mListItems.add(listItemTem);
            }
        }
    }

    //发送网络请求获取数据
    private void getConsume(final boolean isFirst) {
        // Read on every request, so the current search text applies to refresh, search and
        // load-more alike.
        String sSearch = mEditSearch.getText().toString();
        String sWParam = "member/consume/query/" + GlobalVariable.getCompanyId();
        //特别处理退款
        if (queryParams.contains("type=3")) {
            queryParams = queryParams.replace("type=3", "maxMoney=0");
        } else if (queryParams.contains("type=0") || queryParams.contains("type=1") || queryParams.contains("type=2")) {
            queryParams = queryParams.replace("maxMoney=0", "");
        }
        // Built as "companyId=<id>" followed by the "&key=value" filter pairs, such as
        // "companyId=9&shopId=5&time=week".
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId() + queryParams);
        if (!isFirst) {//非第一页，带上更新时间和请求页数
            // Needs a reply already held; onLoadMore checks for one first. After page one, a
            // load-more sends "&page=2" with the size from the last reply.
            sLParam.append("&refreshTime=" + mConsumResult.datas.refreshTime +
                    "&page=" + mPage +
                    "&size=" + mConsumResult.datas.pages.getSize());
        } else {
            // A first-page request restarts at page one; its reply clears the gathered records and
            // setView refills the list from page one.
            mPage = 1;
        }
        //添加查询参数
        if (sSearch != null && !sSearch.isEmpty()) {
            // The search text is encoded before it goes into the query string.
            sLParam.append("&memberKey=" + StringUtil.encode(sSearch));
        }
        System.out.println("消费记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(),
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mConsumResult = gson.fromJson(sJson, ConsumResult.class);
                            if (mConsumResult.isSucceed(getActivity())) {
                                if (isFirst)
                                    mConsumeList.clear();
                                setView();
                                mSimpleAdapter.notifyDataSetChanged();
                            } else if (!isFirst)
                                mPage--;
                        } else {
                            Result.ShowMessage(getActivity(), R.string.warning_offline);
                            if (!isFirst)
                                mPage--;
                        }
                        // Refresh and load-more indicators stop whatever the result.
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                    }
                });
    }

    //私有内部类：分店、消费方式和时间共享监听器
    private class SearchListViewItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Column 0 of the picked row is its key; "" means the "全部" row.
            String sItem = ((String[]) searchAdapter.getItem(position))[0];
            //request
            switch (searchItem) {
                case 0://分店名称
                    if (sItem.isEmpty()) {
                        // Starting from "", picking shop 5 appends "&shopId=5"; picking 7 then
                        // rewrites it to "&shopId=7"; picking "全部" removes "shopId=7" and leaves
                        // "&".
                        queryParams = queryParams.replace("shopId=" + preShopId, "");
                        preShopId = "";
                    } else if (queryParams.contains("shopId=" + preShopId)) {
                        queryParams = queryParams.replace("shopId=" + preShopId, "shopId=" + sItem);
                        preShopId = sItem;
                    } else {
                        queryParams += "&shopId=" + sItem;
                        preShopId = sItem;
                    }
                    break;
                case 1://消费方式
                    if (sItem.isEmpty()) {
                        queryParams = queryParams.replace("type=" + preType, "");
                        // Clearing the type also removes maxMoney=0, the form a chosen refund has
                        // taken after getConsume.
                        queryParams = queryParams.replace("maxMoney=0", "");
                        preType = "";
                    } else if (queryParams.contains("type=" + preType)) {
                        queryParams = queryParams.replace("type=" + preType, "type=" + sItem);
                        preType = sItem;
                    } else {
                        queryParams += "&type=" + sItem;
                        preType = sItem;
                    }
                    break;
                case 2://时间
                    if (sItem.isEmpty()) {
                        queryParams = queryParams.replace("time=" + preTime, "");
                        preTime = "";
                    } else if (queryParams.contains("time=" + preTime)) {
                        queryParams = queryParams.replace("time=" + preTime, "time=" + sItem);
                        preTime = sItem;
                    } else {
                        queryParams += "&time=" + sItem;
                        preTime = sItem;
                    }
                    break;
            }
            //refresh
            popupWin.dismiss();
            getConsume(true);
        }
    }
}
