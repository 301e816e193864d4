/*
 * Shows a member's consumption records and orders as two paged lists in one layout, switched by
 * the btn1 and btn2 buttons. Both XListViews share this activity as their listener, so onRefresh
 * and onLoadMore use isConsum to pick the list to serve. Each list keeps its own page counter,
 * last response, record list and row maps. Consumption loads go getViewConsume to setView, and
 * order loads go getOrderList to setOrderListView. A load-more reads the paging data of that
 * list's last successful response, and a failed load-more rolls its page counter back.
 */
package me.obroria.wumiapp.Member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import me.obroria.wumiapp.Custom.PayInfo;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.ConsumResult;
import me.obroria.wumiapp.Result.OrderListResult;
import me.obroria.wumiapp.Result.ViewConsumeResult;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ViewConsume;

/**
 * Loading starts from initView's autoRefresh of the consumption list. The order list loads only
 * once btn2 is pressed.
 */
public class ConsumeActivity2 extends Activity implements XListView.IXListViewListener {
    //	定义消费对象集合
    private List<Consume> mConsumeList = new ArrayList<>();
    //	定义订单对象集合
    private List<Order> mOrderList = new ArrayList<>();

    //	定义消费对象集合
    private List<ViewConsume> mViewConsumeList = new ArrayList<>();
    //	定义消费Map集合
    private List<Map<String, Object>> mConsumeItems = new ArrayList<>();
    /**
     * Row maps backing mOrderAdapter, rebuilt in full by setOrderListView on each successful order
     * page.
     */
    private List<Map<String, Object>> mOrderItems = new ArrayList<>();
    private List<Map<String, Object>> mViewConsumeItems = new ArrayList<>();
    //	定义消费列表
    private XListView mLvConsume;
    /**
     * Second list, found by the id orderList. It is hidden or shown in turn with mLvConsume.
     */
    private XListView mLvOrder;
    //	定义消费适配器
    private SimpleAdapter mConsumeAdapter;
    private SimpleAdapter mOrderAdapter;
    //消费记录标签
    private boolean isConsum = true;
    //获取消费列表结果
    private ConsumResult mConsumResult;
    //获取订单列表结果
    private OrderListResult mOrderListResult;
    //获取消费列表结果
    private ViewConsumeResult mViewConsumeResult;

    /**
     * Page counters kept per list, so switching tabs leaves the other list's paging as it was
     * until that list is refreshed.
     */
    private int mPageConsume;
    private int mPageOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.member_consume);

        initTitle();
        initView();
    }

    @Override
    public void onRefresh() {
        // One listener serves both lists, so the flag, which matches the visible list, decides
        // which request runs.
        if (isConsum) {
            getViewConsume(true);
        } else {
            getOrderList(true);
        }
    }

    @Override
    public void onLoadMore() {
        if (isConsum) {
            // Needs a completed consumption load, since the last-page flag comes from
            // mViewConsumeResult. Without one (or without its data) the footer just stops.
            if (mViewConsumeResult == null || mViewConsumeResult.datas == null) {
                mLvConsume.stopLoadMore();
            } else if (mViewConsumeResult.datas.pages.getLastPage()) {
                mLvConsume.noMore();
            } else {
                mPageConsume++;
                getViewConsume(false);
            }
        } else {
            // Needs a completed order load. mOrderListResult is set only in getOrderList's
            // callback; without it (or without its data) the footer just stops.
            if (mOrderListResult == null || mOrderListResult.datas == null) {
                mLvOrder.stopLoadMore();
            } else if (mOrderListResult.datas.pages.getLastPage()) {
                mLvOrder.noMore();
            } else {
                mPageOrder++;
                getOrderList(false);
            }
        }
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);

        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("消费记录");
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    public void initView() {
        //查找列表
        mLvConsume = (XListView) findViewById(R.id.listView);
        // Both lists come from the same member_consume layout, which must also hold btn1 and btn2.
        mLvOrder = (XListView) findViewById(R.id.orderList);
//        为列表设置适配器
        mConsumeAdapter = new SimpleAdapter(
                ConsumeActivity2.this,
                mConsumeItems,
                R.layout.item_member_consume,
                new String[]{"Image", "Money", "ShopName", "Date"},
                new int[]{R.id.image, R.id.money, R.id.shopname, R.id.date}
        );

        mLvConsume.setAdapter(mConsumeAdapter);
        mLvConsume.setPullLoadEnable(true);
        mLvConsume.setPullRefreshEnable(true);
        mLvConsume.setXListViewListener(this);

//        为列表设置适配器
        mOrderAdapter = new SimpleAdapter(
                ConsumeActivity2.this,
                mOrderItems,
                R.layout.item_member_order,
                new String[]{"OrderId", "Image", "Money", "ShopName", "Date"},
                new int[]{R.id.orderId, R.id.image, R.id.money, R.id.shopname, R.id.date}
        );
        mLvOrder.setAdapter(mOrderAdapter);
        mLvOrder.setPullLoadEnable(true);
        mLvOrder.setPullRefreshEnable(true);
        mLvOrder.setXListViewListener(this);
//        为每一项添加点击事件
        mLvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳到详细的订单页面
                Intent intent = new Intent(ConsumeActivity2.this, OrderActivity.class);
                // Position 0 is the XListView header, so the order at index i sits at position i +
                // 1.
                intent.putExtra("OrderId", mOrderList.get(position - 1)
                        .getId());
                startActivity(intent);
            }
        });

        // Only the consumption list loads at start, matching isConsum being true.
        mLvConsume.autoRefresh();

        // Each tap on a tab reloads its list from page 1 through autoRefresh, even if that list
        // was already showing.
        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isConsum = true;
                mLvOrder.setVisibility(View.GONE);
                mLvConsume.setVisibility(View.VISIBLE);
                mLvConsume.autoRefresh();
            }
        });
        findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before autoRefresh so that the resulting onRefresh is sent to
                // getOrderList.
                isConsum = false;
                mLvOrder.setVisibility(View.VISIBLE);
                mLvConsume.setVisibility(View.GONE);
                mLvOrder.autoRefresh();
            }
        });
    }

    /**
     * Called after a successful consumption response. It appends the new page to mViewConsumeList
     * and rebuilds every row in mConsumeItems. Only cash and POS get their own icons; any other
     * type, null included, shows the balance icon.
     */
    private void setView() {
        if (mViewConsumeResult.datas != null) {
            mConsumeItems.clear();

            int iSize = mViewConsumeResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mViewConsumeList.add(mViewConsumeResult.datas.pages.content.get(i));
            }

            iSize = mViewConsumeList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                if (Consume.TYPE_CASH.toString().equals(mViewConsumeList.get(i).getType())) {
                    listItemTem.put("Image", R.mipmap.cash);
                } else if (Consume.TYPE_POS.toString().equals(mViewConsumeList.get(i).getType())) {
                    listItemTem.put("Image", R.mipmap.pos);
                } else {
                    listItemTem.put("Image", R.mipmap.balance);
                }
                listItemTem.put("Money", mViewConsumeList.get(i).getMoney());
                listItemTem.put("ShopName", mViewConsumeList.get(i).getShopName());
                listItemTem.put("Date", GlobalVariable.getDateForamt(mViewConsumeList.get(i).getCreateDateStr()));

                mConsumeItems.add(listItemTem);
            }
        }
    }

    /**
     * 服务器获取消费列表
     */
    private void getConsume(boolean isFirst) {
        // The member id goes into the request path rather than the query. On a refresh the query
        // is empty, and a load-more query starts with "&". The callback stops the indicators only
        // inside its success branch.
        String sWParam = "member/consume/" + GlobalVariable.getMemberId();
        StringBuilder sLParam = new StringBuilder("");
        if (!isFirst) {//加载更多
            sLParam.append("&refreshTime=" + mConsumResult.datas.refreshTime
                    + "&page=" + mPageConsume + "&size=" + mConsumResult.datas.pages.getSize()
            );
        } else {
            mConsumeList.clear();
            mPageConsume = 1;
        }
        System.out.println("会员界面的消费记录:" +
                GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(ConsumeActivity2.this, sWParam, sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mConsumResult = gson.fromJson(sJson, ConsumResult.class);
                    if (mConsumResult.isSucceed(ConsumeActivity2.this)) {
                        setView();
                        mConsumeAdapter.notifyDataSetChanged();
                        mLvConsume.stopRefresh();
                        mLvConsume.stopLoadMore();
                    }
                } else {
                    Result.ShowMessage(ConsumeActivity2.this, R.string.warning_offline);
                }
            }
        });
    }

    /**
     * 服务器获取消费列表
     */
    private void getViewConsume(final boolean isFirst) {
        // Same request as the single-list screen but without the total. A load-more needs
        // mViewConsumeResult for refreshTime and the page size, which onLoadMore ensures.
        StringBuilder sLParam = new StringBuilder(
                "memberId=" + GlobalVariable.getMemberId());

        if (!isFirst) {//加载更多
            sLParam.append("&refreshTime=" + mViewConsumeResult.datas.refreshTime
                    + "&page=" + mPageConsume + "&size=" + mViewConsumeResult.datas.pages.getSize()
            );
        } else {
            // A refresh restarts paging before the request. The appended consumption list is
            // cleared when the new first page comes.
            mPageConsume = 1;
        }
        System.out.println("会员界面的消费记录:" +
                GlobalVariable.getUrlAddress() + "member/list/ViewConsume.json?" + sLParam);
        GetPosUtil.getJsonString(ConsumeActivity2.this, "member/list/ViewConsume", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mViewConsumeResult = gson.fromJson(sJson, ViewConsumeResult.class);
                    if (mViewConsumeResult.isSucceed(ConsumeActivity2.this)) {
                        // A refresh's first page replaces the old records, so setView starts
                        // appending from an empty list.
                        if (isFirst) {
                            mViewConsumeList.clear();
                        }
                        setView();
                        mConsumeAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // A failed load-more gives back the page that onLoadMore added, so the
                        // next attempt asks for it again.
                        mPageConsume--;
                    }
                } else {
                    Result.ShowMessage(ConsumeActivity2.this, R.string.warning_offline);
                    if (!isFirst) {
                        mPageConsume--;
                    }
                }
                // Both indicators stop on every outcome, since this one callback ends refresh and
                // load-more alike.
                mLvConsume.stopRefresh();
                mLvConsume.stopLoadMore();
            }
        });
    }

    /**
     * Appends the latest order page to mOrderList and rebuilds all order rows. The amount shown is
     * the actual payment, and each row gets an order-number label.
     */
    private void setOrderListView() {
        if (mOrderListResult.datas != null) {
            mOrderItems.clear();

            int iSize = mOrderListResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mOrderList.add(mOrderListResult.datas.pages.content.get(i));
            }

            iSize = mOrderList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                // Cash is matched by its pay-type value and Alipay by its description text. Every
                // other pay type shows the balance icon.
                if (PayInfo.PayType.CASH.getValue().equals(mOrderList.get(i).getPayType())) {
                    listItemTem.put("Image", R.mipmap.cash);
                } else if (PayInfo.PayType.getDescByValue(mOrderList.get(i).getPayType()).equals("支付宝")) {
                    listItemTem.put("Image", R.mipmap.alipay);
                } else {
                    listItemTem.put("Image", R.mipmap.balance);
                }
                listItemTem.put("OrderId", "订单编号：" + mOrderList.get(i).getId());
                listItemTem.put("Money", mOrderList.get(i).getActualPay());
                listItemTem.put("ShopName", mOrderList.get(i).getShopName());
                listItemTem.put("Date", GlobalVariable.getDateForamt(mOrderList.get(i).getCreateDateStr()));

                mOrderItems.add(listItemTem);
            }
        }
    }

    //	获取订单列表
    private void getOrderList(final boolean isFirst) {
        // Same paging scheme as the consumption list, but it uses the order response's refreshTime
        // and page size and counts with mPageOrder.
        StringBuffer sLParam = new StringBuffer(
                "memberId=" + GlobalVariable.getMemberId());

        if (!isFirst) {//加载更多
            sLParam.append("&refreshTime=" + mOrderListResult.datas.refreshTime
                    + "&page=" + mPageOrder + "&size=" + mOrderListResult.datas.pages.getSize()
            );
        } else {
            // A refresh restarts at page 1 before the request. mOrderList is cleared when the new
            // first page comes, so the order rows shown until then stay tappable.
            mPageOrder = 1;
        }
        System.out.println("获取会员订单列表:" +
                GlobalVariable.getUrlAddress() + "member/list/order.json?" + sLParam);
        GetPosUtil.getJsonString(ConsumeActivity2.this, "member/list/order", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mOrderListResult = gson.fromJson(sJson, OrderListResult.class);
                    // On success a refresh drops the old orders first, so mOrderList, and with it
                    // the click handler's indexing, matches the rows just built.
                    if (mOrderListResult.isSucceed(ConsumeActivity2.this)) {
                        if (isFirst) {
                            mOrderList.clear();
                        }
                        setOrderListView();
                        mOrderAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // A failed or offline load-more gives back the page it took, so mPageOrder
                        // keeps pointing at the last page shown.
                        mPageOrder--;
                    }
                } else {
                    Result.ShowMessage(ConsumeActivity2.this, R.string.warning_offline);
                    if (!isFirst) {
                        mPageOrder--;
                    }
                }
                // Only the order list's indicators are stopped here, because the consumption list
                // has its own callback.
                mLvOrder.stopRefresh();
                mLvOrder.stopLoadMore();
            }
        });
    }
}
