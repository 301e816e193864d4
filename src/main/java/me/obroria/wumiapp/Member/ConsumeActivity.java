/*
 * Shows a member's consumption records in a paged list with pull-to-refresh and load-more, plus a
 * total amount. A refresh or load-more calls getViewConsume, which queries
 * member/list/ViewConsume. When that succeeds it chains into getConsumeMoney, and only after the
 * total also succeeds does setView append the page and rebuild every row. mPage and the last list
 * response in mViewConsumeResult are shared across these calls, and load-more relies on that
 * response for the page size, refreshTime and last-page flag. Tapping a row whose business type is
 * ORDER opens OrderActivity with that order's id.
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
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.ViewConsumeResult;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ViewConsume;

/**
 * Serves as its own XListView listener, so pull gestures come back as onRefresh and onLoadMore.
 */
public class ConsumeActivity extends Activity implements XListView.IXListViewListener {
    //	定义消费对象集合
    private List<ViewConsume> mViewConsumeList = new ArrayList<>();
    //	定义消费Map集合
    private List<Map<String, Object>> mViewConsumeItems = new ArrayList<>();
    //	定义消费列表
    private XListView mLvConsume;
    //	定义消费适配器
    private SimpleAdapter mConsumeAdapter;
    //获取消费列表结果
    private ViewConsumeResult mViewConsumeResult;
    //获取消费总额结果
    private ConsumeMoneyResult mConsumeMoneyResult;
    /**
     * Number of the page most recently requested. It is 1 after a refresh, raised before each
     * load-more and lowered again when that load-more fails, so it tracks the last page actually
     * shown.
     */
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initTitle and initView, because both look up views in this layout, and
        // setView later finds total_money here too.
        setContentView(R.layout.member_consume);

        initTitle();
        initView();
    }

    @Override
    public void onRefresh() {
        getViewConsume(true);
    }

    @Override
    public void onLoadMore() {
        // This reads the last response. mViewConsumeResult is set only in getViewConsume's
        // callback, so before a load has completed (or after one without data) the footer just
        // stops.
        if (mViewConsumeResult == null || mViewConsumeResult.datas == null) {
            mLvConsume.stopLoadMore();
        } else if (mViewConsumeResult.datas.pages.getLastPage()) {
            mLvConsume.noMore();
        } else {
            // The page is raised before the request so it carries the next page. After a refresh
            // at 1, the first load-more asks for 2. A failed load-more takes it back.
            mPage++;
            getViewConsume(false);
        }
    }

    private void initTitle() {
        // The title bar is an included layout, so its tags are found inside it rather than on the
        // activity.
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
//        为列表设置适配器
        mConsumeAdapter = new SimpleAdapter(
                ConsumeActivity.this,
                mViewConsumeItems,
                R.layout.item_member_order,
                new String[]{"OrderId", "Image", "Money", "ShopName", "Status", "Date", "Icon"},
                new int[]{R.id.orderId, R.id.image, R.id.money, R.id.shopname, R.id.status, R.id.date, R.id.icon}
        );
        // Rows for non-order records carry no OrderId, Status or Icon entries, so those views get
        // no value of their own from the map.
        mLvConsume.setAdapter(mConsumeAdapter);
        mLvConsume.setPullLoadEnable(true);
        mLvConsume.setPullRefreshEnable(true);
        mLvConsume.setXListViewListener(this);
//        为每一项添加点击事件
        mLvConsume.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击有订单的项，跳到详细的订单页面
                if (mViewConsumeList.get(position - 1).getBusinessType().equals("ORDER")) {
                    Intent intent = new Intent(ConsumeActivity.this, OrderActivity.class);
                    intent.putExtra("OrderId", mViewConsumeList.get(position - 1)
                            .getBusinessId());
                    startActivity(intent);
                }
            }
        });
        // This is the only place the first load starts. It goes through the listener's onRefresh,
        // which calls getViewConsume(true).
        mLvConsume.autoRefresh();
    }

    /**
     * Called only from getConsumeMoney's success path, so mViewConsumeResult and
     * mConsumeMoneyResult are both set. It appends the new page to mViewConsumeList and rebuilds
     * every row map from the whole list: a 10-row refresh followed by a 10-row load-more gives 20
     * records and 20 freshly built maps.
     */
    private void setView() {
        if (mViewConsumeResult.datas != null) {
            mViewConsumeItems.clear();

            int iSize = mViewConsumeResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mViewConsumeList.add(mViewConsumeResult.datas.pages.content.get(i));
            }

            iSize = mViewConsumeList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                ViewConsume viewConsume = mViewConsumeList.get(i);
                // Putting the constant first means a null type falls through to the "other" icon
                // instead of failing.
                if (Consume.TYPE_CASH.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.cash);
                } else if (Consume.TYPE_POS.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.pos);
                } else if (Consume.TYPE_SAVING.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.balance);
                } else if (Consume.TYPE_ALIPAY.toString().equals(viewConsume.getType())) {
                    listItemTem.put("Image", R.mipmap.alipay);
                } else {
                    listItemTem.put("Image", R.mipmap.other);
                }
                // Only records tied to an order get the order number, the arrow icon and a status
                // text, which matches the click handler's ORDER check.
                if (viewConsume.getBusinessType().equals("ORDER")) {
                    listItemTem.put("OrderId", "订单编号：" + viewConsume.getBusinessId());
                    listItemTem.put("Icon", R.mipmap.right_item);
                    listItemTem.put("Status", Order.OrderStatus.getDescByValue(viewConsume.getStatus()));
                }
                listItemTem.put("Money", mViewConsumeList.get(i).getMoney());
                listItemTem.put("ShopName", mViewConsumeList.get(i).getShopName());
                // Money and shop name are passed as they are. The date text comes from
                // GlobalVariable.getDateForamt.
                listItemTem.put("Date", GlobalVariable.getDateForamt(mViewConsumeList.get(i).getCreateDateStr()));

                mViewConsumeItems.add(listItemTem);
            }

            // The total label is updated only when a sum came back, so otherwise the previous text
            // stays on screen.
            if (!(mConsumeMoneyResult.datas == null || mConsumeMoneyResult.datas.consumeSum == null)) {
                ((TextView) findViewById(R.id.total_money)).setText("消费总额：" + StringUtil.formatMoney(mConsumeMoneyResult.datas.consumeSum));
            }
        }
    }

    /**
     * 服务器获取消费列表
     */
    private void getViewConsume(final boolean isFirst) {
        // Every request names the member. A load-more also adds refreshTime and the page size
        // echoed from the previous list response, so it needs one to exist; onLoadMore checks this
        // before calling.
        StringBuilder sLParam = new StringBuilder(
                "memberId=" + GlobalVariable.getMemberId());

        if (!isFirst) {//加载更多
            sLParam.append("&refreshTime=" + mViewConsumeResult.datas.refreshTime
                    + "&page=" + mPage + "&size=" + mViewConsumeResult.datas.pages.getSize()
            );
        } else {
            // A refresh restarts at page 1 before sending. The list is emptied only when the new
            // first page has come, so the rows shown until then stay tappable.
            mPage = 1;
        }
        // Logs the full request URL to standard output.
        System.out.println("会员界面的消费记录:" +
                GlobalVariable.getUrlAddress() + "member/list/ViewConsume.json?" + sLParam);
        GetPosUtil.getJsonString(ConsumeActivity.this, "member/list/ViewConsume", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty response is treated as being offline.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mViewConsumeResult = gson.fromJson(sJson, ViewConsumeResult.class);
                    // On success the total is fetched next. The return skips stopping the
                    // indicators here, because getConsumeMoney stops them when it finishes.
                    if (mViewConsumeResult.isSucceed(ConsumeActivity.this)) {
                        getConsumeMoney(isFirst);
                        return;
                    }
                } else {
                    Result.ShowMessage(ConsumeActivity.this, R.string.warning_offline);
                }
                // Reached on an offline result or a failed list response. The load-more increment
                // is undone so that a retry asks for the same page again.
                if (!isFirst) {
                    mPage--;
                }
                mLvConsume.stopRefresh();
                mLvConsume.stopLoadMore();
            }
        });
    }

    /**
     * 服务器获取消费总额
     */
    private void getConsumeMoney(final boolean isFirst) {
        // The total takes no paging parameters and is fetched again with every list page, so it
        // always reflects the newest server value.
        String sLParam = "memberId=" + GlobalVariable.getMemberId();
        GetPosUtil.getJsonString(ConsumeActivity.this, "member/consumeMoney", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mConsumeMoneyResult = gson.fromJson(sJson, ConsumeMoneyResult.class);
                    if (mConsumeMoneyResult.isSucceed(ConsumeActivity.this)) {
                        // A refresh's first page replaces the rows, so setView's append starts from
                        // nothing. setView changes the adapter's backing list in place, so the
                        // adapter must be notified.
                        if (isFirst) {
                            mViewConsumeList.clear();
                        }
                        setView();
                        mConsumeAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(ConsumeActivity.this, R.string.warning_offline);
                    if (!isFirst) {
                        mPage--;
                    }
                }
                // Both indicators stop whatever the outcome, because this one path ends refresh
                // and load-more alike.
                mLvConsume.stopRefresh();
                mLvConsume.stopLoadMore();
            }
        });
    }

    /**
     * Gson target for the total response. The field names datas and consumeSum must match the JSON
     * keys, and a missing sum stays null, which setView checks for.
     */
    public class ConsumeMoneyResult extends Result {
        public Datas datas;

        public class Datas {
            Double consumeSum;
        }
    }
}
