/*
 * Lists a shop's member recharge records page by page and lets staff file a refund request, with a
 * reason, for a record that has none yet. getRechargelog fetches a page from approve/list/recharge
 * and parses it into RechargeResult. setView then turns the gathered Content entries into the row
 * maps the SimpleAdapter shows. Pull-to-refresh and the search button restart at page 1, while
 * load-more raises mPage and sends back the previous reply's refreshTime and page size. A tapped
 * row's dialog posts the reason to approve/recharge/apply and, on success, reloads the first page.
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
import android.widget.Button;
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
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.RechargeLog;
import me.obroria.wumiapp.entity.RechargeReturned;
import me.obroria.wumiapp.entity.Result;

public class RechargeReturnApplyFragment extends Fragment implements XListView.IXListViewListener{

    /**
     * Every record loaded since the last successful first-page load, in row order. mListItems is
     * rebuilt from it, so an entry's index matches its row's map.
     */
    private List<Content> mRechargeList = new ArrayList<>();
    private List<Map<String, Object>> mListItems = new ArrayList<>();
    private View mView;
    /**
     * Number of the page last requested, set to 1 by a first load. A failed load-more undoes its
     * increment: 2 becomes 3 in onLoadMore and goes back to 2 on failure, so the next pull asks
     * for page 3 again.
     */
    private int mPage;
    private XListView mListView;
    private EditText mEditSearch;
    /**
     * Search key sent as the key parameter. It is set only when the search button is tapped, so
     * text typed but not submitted does not filter.
     */
    private String mSearchStr;
    private Result mResult;
    /**
     * Last parsed list reply, replaced by every non-empty reply, failed ones included. onLoadMore
     * and later-page requests read its page data.
     */
    private RechargeResult mRechargeResult;
    private SimpleAdapter mSimpleAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shop_apply, container, false);
        initTitle();
        initView();
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the key dropped, refreshes and further pages after the fragment returns run
        // unfiltered until the user searches again. Rows already shown stay as they are.
        mSearchStr = "";
        mEditSearch.setText(mSearchStr);
    }

    @Override
    public void onRefresh() {
        getRechargelog(true);
    }

    @Override
    public void onLoadMore() {
        // With no parsed page to go on from, or on the last page, paging stops instead of
        // requesting more.
        if (mRechargeResult == null || mRechargeResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mRechargeResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            mPage++;
            getRechargelog(false);
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        View left = include.findViewById(R.id.left_tag);
        // The cast assumes the fragment is hosted by MainActivity.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });
        TextView CenterTag = (TextView) include.findViewById(R.id.center_tag);
        CenterTag.setText("充值退换申请");
        View right = include.findViewById(R.id.right_tag);
        right.setVisibility(View.GONE);
    }

    /**
     * 初始化view
     */
    private void initView() {
        RelativeLayout searchInclude = (RelativeLayout) mView.findViewById(R.id.include_search);
        Button btnSearch = (Button) searchInclude.findViewById(R.id.btn_search);
        mEditSearch = (EditText) searchInclude.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchStr = mEditSearch.getText().toString();
                getRechargelog(true);
            }
        });

        mListView = (XListView) mView.findViewById(R.id.listView);
        // Each row map's Name, Mobile, Money and Approve values fill the name, mobile, money and
        // status views of item_apply. mListItems has to stay the same list object, because the
        // adapter holds it.
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_apply, new String[] {
                "Name", "Mobile", "Money", "Approve" }, new int[] {
                R.id.name, R.id.mobile, R.id.money, R.id.status });
        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                TextView textApprove = (TextView) view.findViewById(R.id.status);
                final String sStatus = textApprove.getText().toString();
                // A tap on the row opens the refund dialog at once. Only rows with no refund record
                // show this text; rows showing "已申请" open nothing.
                if (sStatus.equals("申请退款")) {
                    final EditText edit = new EditText(getActivity());
                    edit.setHint(R.string.hint2);
                    edit.setHintTextColor(getResources().getColor(R.color.TextHint));
                    edit.setBackground(null);
                    new AlertDialog.Builder(getActivity()).setView(edit).
                            setPositiveButton("提交", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String str = edit.getText().toString();
                                    // Subtracting one maps the list position to mRechargeList's
                                    // index, so the row at position 1 is the first record.
                                    apply(mRechargeList.get(position - 1).rechargeLog.getId(), str);
                                }
                            }).
                            setNegativeButton("取消", null).create().show();
                }
            }
        });
        getRechargelog(true);
    }

    /**
     * 设置mRechargeList和mListItems
     */
    private void setView() {
        if (mRechargeResult.datas != null) {
            // Only the row maps are cleared. The new page's records are appended to mRechargeList
            // and every row is rebuilt, so with 10 records loaded and a 10-record second page,
            // mListItems ends with 20 maps.
            mListItems.clear();
            int iSize = mRechargeResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mRechargeList.add(mRechargeResult.datas.pages.content.get(i));
            }
            iSize = mRechargeList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                listItemTem.put("Name", mRechargeList.get(i).rechargeLog.getMemberName());
                listItemTem.put("Mobile", mRechargeList.get(i).rechargeLog.getMemberMobile());
                listItemTem.put("Money", mRechargeList.get(i).rechargeLog.getMoney());
                // A record with no returned entry can still be applied for, and the item click
                // listener checks for this exact text.
                if (mRechargeList.get(i).rechargeReturned == null) {
                    listItemTem.put("Approve", "申请退款");
                }else {
                    listItemTem.put("Approve", "已申请");
                }
                mListItems.add(listItemTem);
            }
        }
    }

    /**
     * 获取会员充值请求
     */
    private void getRechargelog(final boolean isFirst) {
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId() + "&shopId=" + GlobalVariable.getShopId());
        if (!isFirst) {
            // Later pages reuse refreshTime and size from the previous reply, so this branch needs
            // mRechargeResult.datas to be set, which onLoadMore checks before calling.
            sLParam.append("&refreshTime=" + mRechargeResult.datas.refreshTime + "&page=" + mPage + "&size=" + mRechargeResult.datas.pages.getSize());
        } else {
            // Only a first load restarts at page 1. The rows gathered so far stay, on screen and
            // in mRechargeList, until its response replaces them.
            mPage = 1;
        }
        if (mSearchStr != null && !mSearchStr.isEmpty()) {
            sLParam.append("&key=" + StringUtil.encode(mSearchStr));
        }
        System.out.println("充值记录:" + GlobalVariable.getUrlAddress() + "approve/list/recharge.json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), "approve/list/recharge", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty reply is reported as a network problem.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mRechargeResult = gson.fromJson(sJson, RechargeResult.class);
                    if (mRechargeResult.isSucceed(getActivity())) {
                        // Old rows are cleared only after a successful first load, so a failed
                        // refresh keeps them. Load-more replies are appended by setView instead.
                        if (isFirst) mRechargeList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                    if (!isFirst) mPage--;
                }
                // Both indicators are stopped on every reply, because this one callback serves
                // refresh, search and load-more.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    /**
     * 充值退换申请
     */
    private void apply(long applyId,String reason) {
        String sLParam = "rechargeLogId=" + applyId + "&reason=" + StringUtil.encode(reason);
        System.out.println("充值退换申请" + GlobalVariable.getUrlAddress() + "approve/recharge/apply.json?" + sLParam);
        // The progress dialog opened here is cancelled first thing in the callback, whatever the
        // reply.
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), "approve/recharge/apply", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(getActivity())) {
                        Result.ShowMessage(getActivity(), "操作成功");
                        // Reloading from page 1 redraws the record as 已申请, so tapping it no longer
                        // opens the dialog. Rows from later pages are dropped until they are
                        // loaded again.
                        getRechargelog(true);
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * Json格式解析
     */
    private class RechargeResult extends Result{
        /**
         * Mirrors the list reply's JSON: datas carries refreshTime and pages, and the content
         * array of pages fills Content entries. Gson sets these private fields by reflection.
         */
        Datas datas;
        private class Datas {
            private Pages pages;
            private long refreshTime;
            class Pages extends PageResult {
                private List<Content> content = new ArrayList<>();
            }
        }
    }

    /**
     * One list record: the recharge log and, once a refund has been requested, its returned entry.
     * A null rechargeReturned marks a record still open for a request.
     */
    private class Content {
        RechargeLog rechargeLog;
        RechargeReturned rechargeReturned;
    }
}
