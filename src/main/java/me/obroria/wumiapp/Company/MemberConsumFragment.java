/*
 * Shows one member's consume records as a paged list with pull to refresh and pull to load more;
 * the member id comes from the host MemberShowActivity. A refresh asks for the first page with
 * only the member id, and load more raises mPage and sends the refresh time and page size from the
 * last successful reply. Each good reply's page is appended to mViewConsumeList, which a refresh
 * empties first, and setView then rebuilds every row map from that list. Clicking an order row
 * opens OrderActivity.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Member.OrderActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.ViewConsumeResult;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ViewConsume;

public class MemberConsumFragment extends Fragment implements XListView.IXListViewListener {


    private View mView;


    private XListView mListView;

    private ViewConsumeResult mViewConsumeResult;

    /**
     * Every record loaded since the last refresh, in arrival order. A list position minus one
     * indexes into it.
     */
    private List<ViewConsume> mViewConsumeList = new ArrayList<ViewConsume>();

    /**
     * Row maps bound by the adapter, rebuilt from mViewConsumeList by setView.
     */
    private List<Map<String,Object>> mViewConsumeItems = new ArrayList<Map<String,Object>>();

    private SimpleAdapter mSimpleAdapter;

    private Long mMemberId;

    /**
     * Page last requested. A refresh sets it to 1, load more raises it, and a failed load-more
     * request lowers it again.
     */
    private int mPage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView =inflater.inflate(R.layout.company_member_abount,container, false);

        // The host activity must be a MemberShowActivity. The id is read once, when the view is
        // created.
        mMemberId = ((MemberShowActivity)getActivity()).getMemberId();

        initView();

        return mView;
    }

    @Override
    public void onRefresh() {
        getConsumeList(true);
    }

    @Override
    public void onLoadMore() {

        // Relies on the last successful response; until one has arrived there is no page to go on
        // from.
        if(mViewConsumeResult == null || mViewConsumeResult.datas == null)
            mListView.stopLoadMore();
        else if(mViewConsumeResult.datas.pages.getLastPage())
            mListView.noMore();
        else {
            // For example, after a refresh mPage is 1, so this asks for page 2. A failed reply
            // puts it back to 1, so the next pull retries the same page.
            mPage++;
            getConsumeList(false);
        }
    }

    public void initView(){

        mListView = (XListView)mView.findViewById(R.id.listView);

        // Keys map to the row views in order. OrderId, Status and Icon are filled only for order
        // records.
        mSimpleAdapter = new SimpleAdapter(getActivity(),mViewConsumeItems,R.layout.item_member_order,
                new String[]{"OrderId","Image","Money","ShopName","Date","Status","Icon"},new int[]{R.id.orderId,R.id.image,R.id.money,R.id.shopname,R.id.date,R.id.status,R.id.icon});
        mListView.setAdapter(mSimpleAdapter);

        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);

        mListView.setXListViewListener(this);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // the list's header view takes position 0
                if(mViewConsumeList.get(i -1).getBusinessType().equals("ORDER")){
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    // For an order record, the business id is the order id passed on.
                    intent.putExtra("OrderId",mViewConsumeList.get(i-1).getBusinessId());
                    startActivity(intent);
                }

            }
        });

        // Starts a refresh as soon as the list is set up, so the first page is fetched without the
        // user pulling.
        mListView.autoRefresh();
    }

    /**
     * New page content is appended to mViewConsumeList, and then every row map is rebuilt from the
     * whole list. The row maps are cleared each time, but the record list is cleared only by a
     * refresh's reply.
     */
    private void setView(){

        // A reply with no datas changes neither the records nor the rows.
        if(mViewConsumeResult.datas != null) {

            mViewConsumeItems.clear();

            // Only the new page's records are appended, and the records loaded before it are kept.
            int iSize = mViewConsumeResult.datas.pages.content.size();

            for (int i = 0; i < iSize; i++) {
                mViewConsumeList.add(mViewConsumeResult.datas.pages.content.get(i));
            }

            iSize = mViewConsumeList.size();

            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<String, Object>();

                ViewConsume viewConsume =  mViewConsumeList.get(i);

                // The payment type string is compared with the text of each Consume type constant
                // to pick the icon. An unknown type gets the generic icon.
                if(Consume.TYPE_CASH.toString().equals(viewConsume.getType()))
                    listItemTem.put("Image", R.mipmap.cash);
                else if(Consume.TYPE_POS.toString().equals(viewConsume.getType()))
                    listItemTem.put("Image", R.mipmap.pos);
                else if(Consume.TYPE_SAVING.toString().equals(viewConsume.getType()))
                    listItemTem.put("Image", R.mipmap.balance);
                else if(Consume.TYPE_ALIPAY.toString().equals(viewConsume.getType()))
                    listItemTem.put("Image", R.mipmap.alipay);
                else listItemTem.put("Image", R.mipmap.other);

                // Order rows get an order number label, an arrow and a status description looked
                // up from the record's status.
                if(viewConsume.getBusinessType().equals("ORDER")){

                    listItemTem.put("OrderId","订单编号："+viewConsume.getBusinessId());
                    listItemTem.put("Icon", R.mipmap.right_item);
                    listItemTem.put("Status", Order.OrderStatus.getDescByValue(viewConsume.getStatus()));

                }

                listItemTem.put("Money",mViewConsumeList.get(i).getMoney());
                listItemTem.put("ShopName",mViewConsumeList.get(i).getShopName());
                // The creation date string is reformatted for display by GlobalVariable.
                listItemTem.put("Date", GlobalVariable.getDateForamt(mViewConsumeList.get(i).getCreateDateStr()));
                mViewConsumeItems.add(listItemTem);
            }
        }
    }

    private void getConsumeList(final boolean isFirst){

        StringBuilder sLParam = new StringBuilder("memberId="+mMemberId);

        // Load more reads refreshTime and size from the last good reply, and onLoadMore only calls
        // this once such a reply exists.
        if(!isFirst)
            sLParam.append("&refreshTime="+mViewConsumeResult.datas.refreshTime+"&page="+mPage+"&size="+mViewConsumeResult.datas.pages.getSize());
        else {
            // A refresh restarts from page 1; its reply drops the accumulated records.
            mPage = 1;
        }

        System.out.println("会员界面的消费记录:"+ GlobalVariable.getUrlAddress()+"member/list/ViewConsume.json?"+sLParam);

        GetPosUtil.getJsonString(getActivity(), "member/list/ViewConsume", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // Only a successful reply replaces the last good one that load-more goes on from.
                    ViewConsumeResult result = gson.fromJson(sJson, ViewConsumeResult.class);
                    if(result.isSucceed(getActivity()))
                    {
                        mViewConsumeResult = result;
                        // A refresh's reply empties the old records before setView appends the
                        // first page, so pulling down does not duplicate rows.
                        if(isFirst)
                            mViewConsumeList.clear();
                        // The rows are rebuilt first, then the adapter is notified.
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    }
                    else if(!isFirst)
                        mPage--;
                } else {
                    // Shows the offline warning and rolls back a load-more page number, as a
                    // failed reply does.
                    Result.ShowMessage(getActivity(), R.string.warning_offline);
                    if(!isFirst)
                        mPage--;
                }
                // Both pull indicators are stopped whatever the outcome.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

}
