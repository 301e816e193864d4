/*
 * Shows a company's recharge records in a pull-to-refresh, load-more list, filtered by a member
 * keyword and by three popup filters: shop, recharge type and time. The filter choices are kept as
 * a query string, `queryParams`, and the last picked value of each filter is kept in `preShopId`,
 * `preType` and `preTime`. `getRechargeLog` adds the company id, the optional shop id, the page
 * fields and the keyword, then sends the request through `GetPosUtil`. It parses the reply with
 * Gson into `mRechargeResult`, appends the page to `mRechargeLogList`, and rebuilds the adapter
 * rows in `mListItems`. `initView` must run before any load, because loads read `mEditSearch` and
 * `mListView`.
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
import me.obroria.wumiapp.Result.RechargeResult;
import me.obroria.wumiapp.Result.ShopResult;
import me.obroria.wumiapp.entity.RechargeLog;
import me.obroria.wumiapp.entity.Result;

/**
 * 充值记录<br/>
 */
public class RechargeListFragment extends Fragment implements XListView.IXListViewListener {

    private View mView;
    /**
     * Kept together with `ccontainer` so the search popup can be inflated later, outside
     * `onCreateView`.
     */
    private LayoutInflater iinflater;
    private ViewGroup ccontainer;
    /**
     * Last parsed reply, replaced on every answer, including failed ones. Load-more reads its
     * refresh time and page size.
     */
    private RechargeResult mRechargeResult;
    private ShopResult mShopResult;
    /**
     * Page number of the last requested page. A first load resets it to 1, and load-more raises
     * it.
     */
    private int mPage;
    private boolean mIsShop;
    /**
     * Holds every row loaded since the last successful first load, across all pages.
     */
    private List<RechargeLog> mRechargeLogList = new ArrayList<RechargeLog>();
    /**
     * One map per entry of `mRechargeLogList`. It is the same list object given to
     * `mSimpleAdapter`, so it is changed in place and never reassigned.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
    private SimpleAdapter mSimpleAdapter;
    private SearchAdapter searchAdapter;
    /**
     * Filter parameters, each written as "&key=value". They are appended after companyId on every
     * request.
     */
    private String queryParams;
    /**
     * Keyword taken from the search box on a first load. Load-more pages reuse it.
     */
    private String mSearch;
    /**
     * Value last picked in each filter tab, used to find and replace that key in `queryParams` and
     * to choose the row the popup list passes as selected. These start as null until a pick is
     * made.
     */
    private String preShopId;
    private String preType;
    private String preTime;
    private XListView mListView;

    private PopupWindow popupWin;
    private ListView lv;
    /**
     * Popup tab now shown: 0 shop, 1 recharge type, 2 time.
     */
    private int searchItem;
    private LinearLayout searchShopLayout;
    private LinearLayout searchTypeLayout;
    private LinearLayout searchTimeLayout;
    private EditText mEditSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments bundle, the fragment acts as not a shop view.
        mIsShop = getArguments() != null && getArguments().getBoolean("isShop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_recharge_list, container, false);
        iinflater = inflater;
        ccontainer = container;

        // `initTitle` and `initView` both look up views inside `mView`, so they need the inflate
        // above to have run first.
        initTitle();
        initView();

        return mView;
    }

    /**
     * isShop is kept in the arguments, so it outlives a recreation of the fragment, and onCreate
     * reads it back. When true, the current shop id is added to every query.
     */
    public static RechargeListFragment newInstance(boolean isShop) {
        RechargeListFragment newFragment = new RechargeListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShop", isShop);
        newFragment.setArguments(args);

        return newFragment;
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("充值记录");
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Clearing the search text here means the next search or refresh after returning has no
        // memberKey; load-more keeps the keyword of its first page.
        mEditSearch.setText("");
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // A pull-down refresh is a first load: page 1, fresh keyword, and old rows are dropped
        // once the reply succeeds.
        getRechargeLog(true);
    }

    @Override
    public void onLoadMore() {
        // With no response holding a page yet (before the first reply or after a failed one) there
        // is no page to go on from.
        if (mRechargeResult == null || mRechargeResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mRechargeResult.datas.pages.getLastPage()) {//是否为最后一页
            mListView.stopLoadMore();
        } else {
            // The page number advances only when the server says more pages remain; a failed
            // request takes it back.
            ++mPage;
            getRechargeLog(false);
        }
    }

    public void initView() {
        queryParams = "";
        mListView = (XListView) mView.findViewById(R.id.listView);
        // Each key maps one value to one row view. Image1 and Image2 hold drawable resource ids,
        // and the other keys hold record fields.
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_recharge_query,
                new String[]{"Image1", "Money1", "Image2", "Money2", "ShopName", "UserName", "Date", "Mobile"},
                new int[]{R.id.image1, R.id.money1, R.id.image2, R.id.money2, R.id.shop_name, R.id.user_name, R.id.date, R.id.mobile});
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
                getRechargeLog(true);
            }
        });

        mView.findViewById(R.id.search_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(iinflater, ccontainer, mView.findViewById(R.id.include_search));
            }
        });
        mListView.autoRefresh();
    }

    /**
     * Fetches the shop list for the popup's shop tab and shows it as {id, name} pairs.
     */
    private void getShopList() {
    	/*获取分店列表*/
        System.out.println("获取分店:" + GlobalVariable.getUrlAddress() + "shop/list" + ".json?sessionId=" + GlobalVariable.getSessionId());
        GetPosUtil.getJsonString(getActivity(), "shop/list", "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {

                // An empty reply string is treated as a network failure.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mShopResult = gson.fromJson(sJson, ShopResult.class);
                    if (mShopResult.isSucceed(getActivity())) {
                        // The array is one row longer than the shop list, because row 0 is ("",
                        // 全部), meaning no shop filter. For example, 2 shops give 3 rows, and shop
                        // 0 lands in row 1.
                        String[][] shopArray = new String[mShopResult.datas.shops.size() + 1][2];
                        int i = 0;
                        shopArray[i][0] = "";
                        shopArray[i][1] = "全部";
                        for (i = 0; i < mShopResult.datas.shops.size(); ++i) {
                            /*数据错位，全部对应 i+1*/
                            shopArray[i + 1][0] = Long.toString(mShopResult.datas.shops.get(i).getId());
                            shopArray[i + 1][1] = mShopResult.datas.shops.get(i).getName();
                        }
                        // The reply may come after the user switched to another tab.
                        if (searchItem == 0) {
                            setSearchAdapter(shopArray);
                        }
                    }
                } else
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
            }
        });
    }

    /**
     * 分店列表与其它搜索
     *
     * @param inflater
     * @param container
     * @param anchor
     */
    private void showPopupWindow(LayoutInflater inflater, ViewGroup container, View anchor) {
        // The popup is built again on each opening, so the tab layouts and `lv` are replaced each
        // time.
        View contentView = inflater.inflate(R.layout.popup_search_style2, container, false);

        searchShopLayout = (LinearLayout) contentView.findViewById(R.id.type1);
        searchTypeLayout = (LinearLayout) contentView.findViewById(R.id.type2);
        searchTimeLayout = (LinearLayout) contentView.findViewById(R.id.type3);
        // The popup always opens on the shop tab and asks for a fresh shop list.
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

                String[][] rechargeType = {{"", "全部"}, {"1", "现金"}, {"2", "支付宝"}, {"0", "退款"}};
                setSearchAdapter(rechargeType);
            }
        });

        searchTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBackground(2);
                searchItem = 2;

                String[][] time = {{"", "全部"},
                        {"month", getString(R.string.MONTH)},
                        {"week", getString(R.string.WEEK)},
                        {"day", getString(R.string.DAY)},
                };
                setSearchAdapter(time);
            }
        });

        lv = (ListView) contentView.findViewById(R.id.listview);
        // `searchItem` was just set to 0, so this mainly checks whether an adapter from an earlier
        // opening exists. If so, it is shown at once until the shop reply calls
        // `setSearchAdapter`.
        if ((searchAdapter != null) && (searchItem == 0)) {
            lv.setAdapter(searchAdapter);
        } else {
            searchItem = 0;
            getShopList();
        }
        // 添加适配器监听器，有点击时执行该方法
        lv.setOnItemClickListener(new SearchListViewItemListener());

        // 创建弹出菜单，指定宽、高
        popupWin = new PopupWindow(getActivity());
        // A focusable popup takes key and touch input away from the fragment while it is shown.
        popupWin.setFocusable(true);
        // Full screen width and half the screen height, as held by `GlobalVariable`.
        popupWin.setWidth(GlobalVariable.getWidth());
        popupWin.setHeight(GlobalVariable.getHeight() / 2);

        // 设置菜单显示的布局
        popupWin.setContentView(contentView);

        // 设置在弹出菜单以外的区域触摸PopupMenu完全消失
        popupWin.setOutsideTouchable(true);

        popupWin.setBackgroundDrawable(new PaintDrawable());//必须用setBackgroundDrawable才能setOutsideTouchable(true)去除界面时窗体，否则背景将为透明
        popupWin.showAsDropDown(anchor);
    }

    /**
     * Builds the popup list from {value, label} pairs and works out which row to pass as selected,
     * from the last pick for the current tab.
     */
    private void setSearchAdapter(String[][] typeList) {
        // Stays -1 when no row matches, for example before anything was ever picked.
        int selection = -1;
        switch (searchItem) {
            case 0:
                for (int i = 0; i < typeList.length; ++i) {
                    // `equals` on a null `preShopId` returns false, so no shop row is selected
                    // until the first pick. After picking 全部, `preShopId` is "" and row 0 matches.
                    if (typeList[i][0].equals(preShopId)) {
                        selection = i;
                        break;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < typeList.length; ++i) {
                    if (typeList[i][0] == preType) {
                        selection = i;
                        break;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < typeList.length; ++i) {
                    if (typeList[i][0] == preTime) {
                        selection = i;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        searchAdapter = new SearchAdapter(getActivity(), typeList, selection);
        // Uses `lv`, so it needs `showPopupWindow` to have assigned the list view.
        lv.setAdapter(searchAdapter);
    }

    /**
     * Highlights the chosen popup tab with SearchDropBg and resets the other two. It needs the
     * three layouts found in `showPopupWindow`.
     */
    private void switchBackground(int id) {
        switch (id) {
            case 0://分店
                searchShopLayout.setBackgroundResource(R.color.SearchDropBg);
                searchTypeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTimeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                break;
            case 1://充值类型
                searchShopLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTypeLayout.setBackgroundResource(R.color.SearchDropBg);
                searchTimeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                break;
            case 2://时间
                searchShopLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTypeLayout.setBackgroundResource(R.color.ActionBarTextClr);
                searchTimeLayout.setBackgroundResource(R.color.SearchDropBg);
                break;
            default:
                break;
        }
    }

    /**
     * Appends the page in `mRechargeResult` to `mRechargeLogList`, then rebuilds every adapter row
     * from the whole list. For example, two pages of 10 give 20 rows. With no datas, nothing
     * changes.
     */
    private void setView() {
        if (mRechargeResult.datas != null) {
            // The maps are cleared and rebuilt in full, because `mRechargeLogList` keeps all
            // earlier pages. Appending only the new page would need its own bookkeeping.
            mListItems.clear();
            int size = mRechargeResult.datas.pages.content.size();
            int index = 0;
            while (index < size) {
                mRechargeLogList.add(mRechargeResult.datas.pages.content.get(index));
                ++index;
            }

            size = mRechargeLogList.size();
            index = 0;
            while (index < size) {
                Map<String, Object> listItemTem = new HashMap<String, Object>();
                listItemTem.put("Image1", R.mipmap.actual_money);
                // Any type other than TYPE_CASH gets the alipay icon.
                if (RechargeLog.TYPE_CASH == mRechargeLogList.get(index).getType()) {
                    listItemTem.put("Image2", R.mipmap.cash);
                } else {
                    listItemTem.put("Image2", R.mipmap.alipay);
                }
                listItemTem.put("Money1", mRechargeLogList.get(index).getMoney());
                listItemTem.put("Money2", mRechargeLogList.get(index).getActualMoney());
                listItemTem.put("ShopName", mRechargeLogList.get(index).getShopName());

                listItemTem.put("UserName", mRechargeLogList.get(index).getMemberName());
                listItemTem.put("Date", mRechargeLogList.get(index).getCreateDateStr());
                listItemTem.put("Mobile", mRechargeLogList.get(index).getMemberMobile());
                mListItems.add(listItemTem);
                ++index;
            }
        }

    }

    /**
     * `isFirst` true starts again at page 1 with the keyword now in the search box. False asks for
     * page `mPage` with the saved keyword.
     */
    private void getRechargeLog(final boolean isFirst) {
        String sSearch = isFirst ? (mSearch = mEditSearch.getText().toString()) : mSearch;//memberKey
        String sWParam = "member/rechargelog/query/" + GlobalVariable.getCompanyId();
        //查询退款
        if (queryParams.contains("type=0")) {
            // The refund choice is rewritten in `queryParams` itself, so it stays rewritten for
            // later requests. For example, "&shopId=5&type=0" becomes "&shopId=5&maxMoney=0".
            queryParams = queryParams.replace("type=0", "maxMoney=0");//Money为正表充值，为负表退款
        }//其它
        else if (queryParams.contains("type=2") || queryParams.contains("type=1")) {
            queryParams = queryParams.replace("maxMoney=0", "");//需先清除再设置，否则重复
        }

        // companyId comes first, so every following part can start with "&".
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId() + queryParams);
        /*从分店管理进入时加上分店ID*/
        if (mIsShop) {
            sLParam.append("&shopId=" + GlobalVariable.getShopId());
        }

        // Load-more requests send back the refreshTime and page size from the last response, so
        // later pages line up with the first. This needs mRechargeResult from an earlier load. A
        // first load instead starts again at page 1, and its reply drops the gathered rows.
        if (!isFirst) {
            // `onLoadMore` only gets here after it has checked that `mRechargeResult` and its
            // datas are not null.
            sLParam.append("&refreshTime=" + mRechargeResult.datas.refreshTime
                    + "&page=" + mPage + "&size=" + mRechargeResult.datas.pages.getSize());
        } else {
            // A first load sends no page or size, and its reply is counted as page 1.
            mPage = 1;
        }

        /*模糊查询*/
        if ((null != sSearch) && !sSearch.isEmpty()) {
            // The keyword is encoded before it goes into the query string.
            sLParam.append("&memberKey=" + StringUtil.encode(sSearch));
        }
        System.out.println("获取充值记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam + "sessionId=" + GlobalVariable.getSessionId());
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {

                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // Gson fills a new result object, so the reply of the last finished request is
                    // the one later calls see.
                    mRechargeResult = gson.fromJson(sJson, RechargeResult.class);

                    if (mRechargeResult.isSucceed(getActivity())) {
                        // Rows are cleared only after a successful first load, so a failed refresh
                        // leaves the old list on screen.
                        if (isFirst) {
                            mRechargeLogList.clear();
                        }
                        setView();
                        // `setView` changed `mListItems` in place, and the adapter holds that same
                        // list, so this notify is what redraws the rows.
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // Undoes the increment made in `onLoadMore`, so the next load-more asks
                        // for the same page again.
                        --mPage;
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                    if (!isFirst) {
                        --mPage;
                    }
                }
                // Whatever the outcome, the refresh and load-more indicators are stopped.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }


    /**
     * Applies a popup pick to `queryParams` for the current tab, saves the picked value, closes
     * the popup and reloads from page 1.
     */
    private class SearchListViewItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter item is the {value, label} pair given to `setSearchAdapter`, and its
            // value is the parameter to send.
            String sItem = ((String[]) searchAdapter.getItem(position))[0];
            switch (searchItem) {
                case 0:
                    // An empty value is the 全部 row, so the key is removed and the saved value is
                    // reset to "".
                    if (sItem.isEmpty()) {
                        queryParams = queryParams.replace("shopId=" + preShopId, "");
                        preShopId = "";
                    } else {
                        // On a first pick `preShopId` is null, so "shopId=null" is not found and a
                        // new pair is appended. A later pick replaces it, turning "&shopId=3" into
                        // "&shopId=7".
                        if (queryParams.contains("shopId=" + preShopId)) {
                            queryParams = queryParams.replace("shopId=" + preShopId, "shopId=" + sItem);
                            preShopId = sItem;
                        } else {
                            queryParams = queryParams + "&shopId=" + (preShopId = sItem);
                        }
                    }
                    break;
                case 1:
                    if (sItem.isEmpty()) {//全部
                        queryParams = queryParams.replace("type=" + preType, "");
                        // Also drops the maxMoney=0 that the refund rewrite in `getRechargeLog`
                        // may have put in place of type=0.
                        queryParams = queryParams.replace("maxMoney=0", "");

                        preType = "";
                    } else {
                        if (queryParams.contains("type=" + preType)) {
                            queryParams = queryParams.replace("type=" + preType, "type=" + sItem);
                            preType = sItem;
                        } else {
                            queryParams = queryParams + "&type=" + (preType = sItem);
                        }
                    }
                    break;
                case 2:
                    if (sItem.isEmpty()) {
                        queryParams = queryParams.replace("time=" + preTime, "");
                        preTime = "";
                    } else {
                        if (queryParams.contains("time=" + preTime)) {
                            queryParams = queryParams.replace("time=" + preTime, "time=" + sItem);
                            preTime = sItem;
                        } else {
                            queryParams = queryParams + "&time=" + (preTime = sItem);
                        }
                    }
                    break;
                default:
                    break;
            }

            // The popup closes before the reload, and the reload uses the updated `queryParams`.
            popupWin.dismiss();
            getRechargeLog(true);
        }
    }

}
