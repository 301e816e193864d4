/*
 * Shows a shop's consumption records in a paged, pull-to-refresh list and lets staff file a return
 * or exchange request for one record. getConsume fetches a page from approve/list/consume. setView
 * then appends that page's records to mConsumeList and rebuilds the adapter's map rows from the
 * whole list. onRefresh, onLoadMore and the search button all drive that one method. Tapping a row
 * still labelled 申请退换 asks for a reason, posts it to approve/goods/apply and, on success, reloads
 * from page 1 so the row's label changes. Paging depends on mPage and on the refreshTime and page
 * size of the latest response, mConsumeResult.
 */
package me.obroria.wumiapp.Shop;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.GoodsReturned;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;

public class ConsumeReturnApplyFragment extends Fragment implements XListView.IXListViewListener{

    private View mView;
    private EditText mEditSearch;
    private XListView mListView;
    private SimpleAdapter mSimpleAdapter;

    /**
     * Latest parsed list response, replaced on every reply including failed ones; onLoadMore and
     * the later-page branch of getConsume read its datas to build the next request.
     */
    private ConsumeResult mConsumeResult;
    /**
     * Accumulates every loaded page. It is cleared only when the reply to a page-1 request arrives.
     */
    private List<Content> mConsumeList = new ArrayList<>();

    /**
     * Row maps bound to mSimpleAdapter; setView clears and refills this same instance, because the
     * adapter keeps the list it was built with and a reassigned list would never be shown.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<>();
    /**
     * Number of the page last requested: set to 1 by a page-1 request, raised before each later
     * page and lowered again if that page fails.
     */
    private int mPage;

    /**
     * Search key taken from the box when the search button is tapped; an empty value sends no key
     * parameter.
     */
    private String mSearchStr;
    private Result mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shop_apply, container, false);
        initTitle();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initView runs on every start, so each return to this fragment builds a new adapter and
        // list and sends a fresh page-1 request.
        initView();
    }

    @Override
    public void onRefresh() {
        getConsume(true);
    }

    @Override
    public void onLoadMore() {
        // Uses the paging info of the latest response. With no page to go on from, or past the last
        // page, it just closes the footer and sends no request.
        if (mConsumeResult == null || mConsumeResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mConsumeResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // Example: after pages 1 and 2, mPage goes from 2 to 3 and page 3 is requested;
            // getConsume sets it back to 2 if that request fails.
            mPage ++;
            getConsume(false);
        }
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("消费退换申请");
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    /**
     * 绑定listview
     */
    private void setView(){
        // A response without datas leaves both lists as they are.
        if (mConsumeResult.datas != null){
            mListItems.clear();
            int listSize = mConsumeResult.datas.pages.content.size();
            for (int i = 0; i < listSize; i++) {
                mConsumeList.add(mConsumeResult.datas.pages.content.get(i));
            }
            // The rows are rebuilt from every accumulated record rather than appended, so after
            // page 2 they hold page 1's rows followed by page 2's.
            listSize = mConsumeList.size();
            for (int i = 0; i < listSize; i++) {
                Map<String,Object> listItemTem = new HashMap<>();
                listItemTem.put("Name", mConsumeList.get(i).consume.getMemberName());
                listItemTem.put("Mobile", mConsumeList.get(i).consume.getMemberMobile());
                listItemTem.put("Money", mConsumeList.get(i).consume.getMoney());
                // A record with no goodsReturned has no request yet and gets the label the click
                // handler looks for; any other record shows 已申请 and ignores taps.
                if (mConsumeList.get(i).goodsReturned == null){
                    listItemTem.put("Approve", "申请退换");
                } else {
                    listItemTem.put("Approve", "已申请");
                }
                mListItems.add(listItemTem);
            }
        }
    }

    private void initView() {
        mListView = (XListView) mView.findViewById(R.id.listView);

        // The adapter below is bound to this new list, which setView then fills in place.
        mListItems = new ArrayList<>();
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_apply,
            new String[] {"Name","Mobile","Money","Approve"},
            new int[] {R.id.name,R.id.mobile,R.id.money,R.id.status});
        mListView.setAdapter(mSimpleAdapter);

		// Both pull gestures reach onRefresh and onLoadMore through the listener set next.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);

		//第一次请求
		getConsume(true);

        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile);
        searchLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search always restarts from page 1 with the new key.
                mSearchStr = mEditSearch.getText().toString();
                getConsume(true);
            }
        });
        mEditSearch.setText("");
        mSearchStr = "";

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The decision rests on the row's shown status text, which setView derived from
                // goodsReturned.
                TextView textStatus = (TextView) view.findViewById(R.id.status);
                if (textStatus.getText().toString().equals("申请退换")){
                    final EditText edit = new EditText(getActivity());
                    edit.setHint(R.string.hint2);
                    edit.setHintTextColor(getResources().getColor(R.color.TextHint));
                    new AlertDialog.Builder(getActivity())
                            .setView(edit)
                            .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String str = edit.getText().toString();
                                    // An empty reason only shows a message; the dialog closes
                                    // anyway, so the user has to tap the row again.
                                    if (str == null || str.isEmpty()){
                                        Result.ShowMessage(getActivity(),"请填写申请原因");
                                    } else {
                                        // Positions here are one past mConsumeList indexes because
                                        // the XListView's header row takes position 0, so a tap at
                                        // position 3 maps to record 2.
                                        applyGoodsReturned(position - 1, mConsumeList.get(position - 1).consume.getId(), str);
                                    }
                                }
                            }).setNegativeButton("取消", null).create().show();
                }
            }
        });
    }

    private void getConsume(final boolean isFirst){
        // companyId and shopId go with every request.
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId()
                + "&shopId=" + GlobalVariable.getShopId());
        // Only later pages send refreshTime, page and size, all but page taken from the latest
        // response; a page-1 request sends none of them.
        if (!isFirst){
            sLParam.append("&refreshTime=" + mConsumeResult.datas.refreshTime
                    + "&page=" + mPage
                    + "&size=" + mConsumeResult.datas.pages.getSize());
        } else {
            mPage = 1;
        }
        if (mSearchStr != null && !mSearchStr.isEmpty()){
            sLParam.append("&key=" + StringUtil.encode(mSearchStr));
        }
        // Logs the full request URL to standard output.
        System.out.println("消费记录:" + GlobalVariable.getUrlAddress()
                    + "approve/list/consume.json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(),"approve/list/consume",sLParam.toString(),new GetPosUtil.CallBack(){
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()){
                    Gson gson = new Gson();
                    // The result is stored even when it reports failure, so onLoadMore stops there
                    // if its datas is missing.
                    mConsumeResult = gson.fromJson(sJson, ConsumeResult.class);
                    if (mConsumeResult.isSucceed(getActivity())){
                        // The old rows stay until the first page has arrived. setView must run
                        // before notifyDataSetChanged so the adapter sees the new rows.
                        if (isFirst) mConsumeList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        // Undoes the increment made by onLoadMore so the next load-more asks for
                        // the same page again.
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(),"请检查网络状态是否连接");
                    if (!isFirst) mPage--;
                }
                // Both indicators are closed whatever the outcome, so a failed request never
                // leaves the header or footer spinning.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    private void applyGoodsReturned(final int position, long consumeId, String reason){
        final String sLParam = "consumeId=" + consumeId
                + "&reason=" + StringUtil.encode(reason);
        System.out.println("退货申请:" + GlobalVariable.getUrlAddress()
                 + "approve/goods/apply.json?" + sLParam);
        // Shows a progress dialog that the callback dismisses first, before handling any reply.
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(),"approve/goods/apply",sLParam,new GetPosUtil.CallBack(){
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()){
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(getActivity())) {
                        // Reloads from page 1 so the updated record now shows 已申请.
                        getConsume(true);
                    }
                } else {
                    Result.ShowMessage(getActivity(),"请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * Shape of the list response as Gson fills it: datas holds the page of records and the
     * refreshTime sent back with later page requests.
     */
    private class ConsumeResult extends Result{
        Datas datas;

        private class Datas{
            private Pages pages;
            private long refreshTime;

            /**
             * Adds the record list to the paging fields of PageResult that onLoadMore and
             * getConsume read through getLastPage and getSize.
             */
            class Pages extends PageResult{
                private List<Content> content = new ArrayList<>();
            }
        }
    }

    /**
     * One record row: the consumption plus its GoodsReturned entry, which stays null until a
     * return has been requested.
     */
    private class Content{
        Consume consume;
        GoodsReturned goodsReturned;
    }
}
