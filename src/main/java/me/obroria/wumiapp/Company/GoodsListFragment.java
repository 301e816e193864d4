/*
 * Shows a company's exchange goods in a swipe list with pull-to-refresh, loading them page by page
 * from "company/exchangegoods" and optionally filtering by goods name and by shop. initView wires
 * the controls and calls autoRefresh. onRefresh and onLoadMore call getExchangeList, whose
 * callback clears mExchangeList (for a first page) or appends to it, and then setView rebuilds
 * mListItems, the adapter's rows. The shop popup fetches shops through getShopList into a
 * SearchAdapter. Picking a shop rewrites queryParams and preShopId and reloads from page 1.
 * isClear is set by the title buttons and row clicks, and decides whether onPause wipes the search
 * text.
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
import android.widget.Button;
import android.widget.EditText;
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
import me.obroria.wumiapp.Result.GoodsResult;
import me.obroria.wumiapp.Result.ShopResult;
import me.obroria.wumiapp.entity.ExchangeGoods;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.swipemenulistview.SwipeMenu;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuListView;

public class GoodsListFragment extends Fragment implements XListView.IXListViewListener {

    private View mView;           //加载布局
    private EditText mEditSearch; //搜索输入框
    private String mSearchStr;    //搜索模式字符串
    private PopupWindow popupWin;//弹出窗口
    private boolean isClear;     //是否清理输入
    private ViewGroup ccontainer;
    private LayoutInflater iinflater;
    private SearchAdapter searchAdapter;
    /**
     * Id of the currently chosen shop filter: null before any choice, empty after choosing "all".
     * It is used to find the shopId term in queryParams and to mark the selected row.
     */
    private String preShopId;

    private SwipeMenuListView mListView;
    private SimpleAdapter mSimpleAdapter;
    private ListView lv;//查询列表
    /**
     * Backing rows for mSimpleAdapter, which holds this same list object, so it is changed in
     * place and never reassigned.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<>();

    /**
     * Also supplies the refreshTime and page size that the next-page request sends back.
     */
    private GoodsResult mGoodsResult; // 商品列表Result
    private ShopResult mShopResult;
    private Result mResult;
    private int mPage;// 请求页码
    /**
     * Goods loaded so far, kept in the same order and at the same indexes as mListItems, so one
     * index addresses both.
     */
    private List<ExchangeGoods> mExchangeList = new ArrayList<>();

    /**
     * Extra query text appended after companyId; it holds "&shopId=..." once a shop filter is
     * chosen.
     */
    private String queryParams;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater and container are kept for showPopupWindow, which inflates the popup layout
        // later.
        mView = inflater.inflate(R.layout.company_goods_list, container, false);
        iinflater = inflater;
        ccontainer = container;
        initTitle();
        return mView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from GoodsAddActivity rebuilds the adapter and
        // reloads from page 1.
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isClear is true only after the left title button, so the search text survives a trip to
        // GoodsAddActivity.
        if (isClear) {
            mEditSearch.setText("");
            mSearchStr = "";
        }
    }

    @Override
    public void onRefresh() {
        getExchangeList(true);
    }

    @Override
    public void onLoadMore() {
        // 判断是否为数据的最后一页（还没有可接着翻的页时也停下）
        if (mGoodsResult == null || mGoodsResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mGoodsResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // The page is advanced before the request; the callback steps it back if the request
            // fails.
            ++mPage;
            getExchangeList(false);
        }
    }

    /**
     * 初始化标题 返回和标题固定作法
     */
    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isClear = true;
                ((MainActivity) getActivity()).toggle();
            }
        });
        TextView textCenter = (TextView) include.findViewById(R.id.center_tag);
        textCenter.setText("兑换管理");

        include.findViewById(R.id.right_tag).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isClear = false;
                Intent intent = new Intent(getActivity(), GoodsAddActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Clears any shop filter each time the view is initialised; preShopId is left as it was.
        queryParams="";
        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        Button btnSearch = (Button) searchLayout.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is captured only on a button press, and later page requests reuse this
                // value.
                mSearchStr = mEditSearch.getText().toString();
                getExchangeList(true);
            }
        });

        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_goodsname);

        // The list's click, menu and refresh listeners below all index into mExchangeList.
        mListView = (SwipeMenuListView) mView.findViewById(R.id.listView);
        //创建适配器
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_exchange, new String[]{"Name",
                "ShopName", "Score", "Count", "Conversioncount"}, new int[]{R.id.goodsname,
                R.id.shopname, R.id.score, R.id.count, R.id.conversioncount});
        // set creator
        mListView.setMenuCreator(GlobalVariable.getCreator(getActivity()));
        // 加载数据
        mListView.setAdapter(mSimpleAdapter);
        // 启用上下拉刷新
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                isClear = false;
                Intent intent = new Intent(getActivity(), GoodsAddActivity.class);
                // The first list position belongs to the list's header, so the data index is
                // position minus one.
                intent.putExtra("ExchangeGoods", mExchangeList.get(position-1));
                startActivity(intent);
            }
        });

        // listener menu item click event
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only menu index 0 (delete) is handled; the menu's position is used directly as
                // the index.
                switch (index) {
                    case 0: // 删除兑换商品
                        long goodId = mExchangeList.get(position).getId();
                        deleteExchange(position,goodId);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
        mView.findViewById(R.id.search_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(iinflater, ccontainer, mView.findViewById(R.id.include_search));
            }
        });
        // Triggers onRefresh, so the first page loads as soon as the view is shown.
        mListView.autoRefresh();
    }

    /**
     * 设置Adapter
     */
    private void setView() {
        //初始化基本数据
        if (mGoodsResult.datas != null) {
            Map<String, Object> listItemTem;
            // Rows are rebuilt from all of mExchangeList, which keeps growing across pages until a
            // first-page reply clears it. For example, after page 2 of size 10 arrives, all 20
            // rows are rebuilt.
            mListItems.clear();
            // The new page's goods are appended first; then every row is rebuilt from the whole
            // list.
            int iSize = mGoodsResult.datas.pages.content.size();

            for(int i=0;i<iSize;i++)
            {
                mExchangeList.add(mGoodsResult.datas.pages.content.get(i));
            }
            iSize = mExchangeList.size();

            for (int i = 0; i < iSize; i++) {
                listItemTem = new HashMap<>();
                listItemTem.put("Name", mExchangeList.get(i).getGoodsName());
                // getShop() must be non-null for every goods entry, or row building stops here.
                listItemTem.put("ShopName", mExchangeList.get(i).getShop().getName());
                listItemTem.put("Score", mExchangeList.get(i).getScore());
                listItemTem.put("Count", mExchangeList.get(i).getAmount());
                // A missing or zero exchange count is shown as "∞". For example,
                // getExchangeTimes() of 0 gives "∞", and 3 gives 3.
                if(mExchangeList.get(i).getExchangeTimes()==null||mExchangeList.get(i).getExchangeTimes()==0){
                    listItemTem.put("Conversioncount", "∞");
                }else{
                    listItemTem.put("Conversioncount", mExchangeList.get(i).getExchangeTimes());
                }
                mListItems.add(listItemTem);
            }
        }

    }

    /**
     * 获取兑换商品数据
     *
     * @param isFirst 是否为第一页
     */
    private void getExchangeList(final boolean isFirst) {
        //获取商品请求
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId()+queryParams);
        // A next-page request reuses refreshTime and page size from the previous reply, so
        // mGoodsResult must already exist; onLoadMore checks this before calling.
        if (!isFirst) {
            sLParam.append("&refreshTime=" + mGoodsResult.datas.refreshTime + "&page=" + mPage + "&size="
                    + mGoodsResult.datas.pages.getSize());
        } else {
            // A first-page request restarts at page 1; its reply replaces all loaded goods.
            mPage = 1;
        }
        // The goods name is passed through StringUtil.encode before joining the query.
        if (mSearchStr != null && !mSearchStr.isEmpty()) {
            sLParam.append("&goodsName=" + StringUtil.encode(mSearchStr));
        }
        System.out.println("商品列表:" + GlobalVariable.getUrlAddress() + "company/exchangegoods.json?" + sLParam);
        // The reply arrives later in callBack, so the list is only updated there.
        GetPosUtil.getJsonString(getActivity(), "company/exchangegoods", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mGoodsResult = gson.fromJson(sJson, GoodsResult.class);
                    // A successful first page replaces everything; a later page is appended by
                    // setView.
                    if (mGoodsResult.isSucceed(getActivity())) {
                        if (isFirst)
                            mExchangeList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // A failed later page rolls the counter back so the same page is asked for
                        // again. For example, page 2 moves to 3 in onLoadMore, the request fails,
                        // and the page returns to 2.
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                    if (!isFirst)
                        mPage--;
                }
                // Both indicators are stopped because the same callback serves refresh and
                // load-more.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }
    /**
     * 删除商品
     */
    private void deleteExchange(final int position,long goodId) {
        // The goods id travels in the path, so no query parameters are sent.
        String sWParam = "company/" + GlobalVariable.getCompanyId()+ "/del/"+ goodId;
        System.out.println("删除兑换的商品:" + GlobalVariable.getUrlAddress() + sWParam + ".json");
        // The dialog stays up until the callback cancels it, on success and on empty replies
        // alike.
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), sWParam, "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(getActivity())) {
                        // Both lists drop the same index so the rows stay aligned with the goods.
                        mExchangeList.remove(position);
                        mListItems.remove(position);
                        mSimpleAdapter.notifyDataSetChanged();
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * @param inflater  布局加载器
     * @param container 父容器
     * @param anchor    锚点view
     */
    private void showPopupWindow(LayoutInflater inflater,
                                 ViewGroup container, View anchor) {
        // 利用layoutInflater获得View
        View contentView = inflater.inflate(R.layout.popup_search_style3,
                container, false);
        // The shop list is fetched each time the popup opens. setSearchAdapter attaches the result
        // to lv when it arrives.
        getShopList();
        /**
         * 利用view这个方法,拿到类型按钮,设置类型监听
         */
        contentView.findViewById(R.id.type).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getShopList();
            }
        });
        lv = (ListView) contentView.findViewById(R.id.listView);
        // Reuses the adapter from an earlier fetch so the list is not empty while the new one
        // loads.
        if (searchAdapter != null)
            lv.setAdapter(searchAdapter);
        lv.setOnItemClickListener(new SearchListViewItemListener());
        popupWin = new PopupWindow(getActivity());
        // 需要设置一下此参数，点击外边可消失
        popupWin.setFocusable(true);
        // 设置popupWindow的宽度
        popupWin.setWidth(GlobalVariable.getWidth());
        // The popup spans the full width stored in GlobalVariable and half of its stored height.
        popupWin.setHeight(GlobalVariable.getHeight() / 2);
        // 设置布局
        popupWin.setContentView(contentView);

        popupWin.setOutsideTouchable(true); // 可触摸

        popupWin.setBackgroundDrawable(new PaintDrawable()); // 要为popWindow设置一个背景才有效

        // 设置好参数之后再show
        popupWin.showAsDropDown(anchor);
    }

    /**
     * 获取分店列表
     */
    private void getShopList() {
        System.out.println("获取分店:" + GlobalVariable.getUrlAddress() + "shop/list.json");
        GetPosUtil.getJsonString(getActivity(), "shop/list", "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mShopResult = gson.fromJson(sJson, ShopResult.class);
                    if (mShopResult.isSucceed(getActivity())) {
                        int iSize = mShopResult.datas.shops.size();
                        // Row 0 is "全部" with an empty id, followed by one row per shop; for
                        // example, 3 shops give 4 rows.
                        String[][] items = new String[iSize + 1][2];
                        items[0][0] = "";
                        items[0][1] = "全部";
                        for (int i = 0; i < iSize; i++) {
                            items[i + 1][0] = Long.toString(mShopResult.datas.shops.get(i).getId());
                            items[i + 1][1] = mShopResult.datas.shops.get(i).getName();
                        }
                        setSearchAdapter(items);
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * 设置类型列表
     *
     */
    private void setSearchAdapter(String[][] items) {
        // Stays -1 when no row id equals preShopId, as when preShopId is still null before any
        // choice.
        int iPos=-1;
        for (int i=0;i<items.length;i++){
            if(items[i][0].equals(preShopId)){
                iPos=i;
                break;
            }
        }
        searchAdapter = new SearchAdapter(getActivity(), items,iPos);
        if (lv != null) {
            lv.setAdapter(searchAdapter);
        }
    }

    /**
     * 类型列表监听事件
     */
    private class SearchListViewItemListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Column 0 of the chosen row is the shop id, empty for "all".
            String sItem= ((String[]) searchAdapter.getItem(position))[0];
            // Choosing "all" removes the current term. For example, "&shopId=5" becomes "&".
            if(sItem.isEmpty()){
                queryParams=queryParams.replace("shopId="+preShopId,"");
                preShopId="";
            }else if(queryParams.contains("shopId="+preShopId)){
                queryParams=queryParams.replace("shopId="+preShopId,"shopId="+sItem);
                preShopId=sItem;
            }else{
                // The first shop choice appends a new shopId term.
                queryParams=queryParams+"&shopId="+sItem;
                preShopId=sItem;
            }
            popupWin.dismiss();
            // Any filter change reloads from page 1 so the new filter replaces the loaded goods.
            getExchangeList(true);
        }
    }

}
