/*
 * Shows a company's consumption return and exchange requests, loaded from the server page by page
 * into an XListView and filtered by a member key typed in the search bar and by an approval status
 * picked from a popup. Every load goes through getConsumelog. A full reload (first display, pull
 * to refresh, search, status choice, or a successful approval) restarts at page 1 and replaces the
 * list in its callback. Load-more increments mPage and reuses paging data from the last response.
 * mGoodsReturnedList is shared with the adapter and changed in place. In approval mode, tapping a
 * waiting row opens a dialog whose choice approve sends, followed by a full reload.
 */
package me.obroria.wumiapp.Company;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Adapter.ConsumeReturnAdapter;
import me.obroria.wumiapp.Adapter.SearchAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.GoodsReturned;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;

/**
 * Describe：消费退换审批
 */
public class ConsumeReturnApproveFragment extends Fragment implements XListView.IXListViewListener {

    private boolean mIsOperation;       //判断是审批功能还是查看功能
    private View mView;
    private XListView mListView;
    /**
     * Last parsed response of an approve call, read only inside that call's callback.
     */
    private Result mResult;
    private EditText mEditSearch;
    /**
     * Set only when the search button is pressed and cleared in onPause; a null or empty value
     * adds no member filter.
     */
    private String mSearchStr;          //搜索请求的参数
    /**
     * Last parsed list response, stored even when it reports failure; onLoadMore and
     * getConsumelog(false) read its refreshTime, page size and last-page flag.
     */
    private GoodsReturnedResult mGoodsReturnedResult;
    /**
     * One-based page number: reset to 1 by a full reload, raised before a load-more and lowered
     * again if that load-more fails, so the same page is asked for next time.
     */
    private int mPage;
    /**
     * Backs the adapter, which is only told to redraw after this list is changed in place.
     */
    private List<GoodsReturned> mGoodsReturnedList = new ArrayList<GoodsReturned>();
    private ConsumeReturnAdapter mAdapter;

    /**
     * Status code of the last popup choice; null until a choice is made and "" after choosing the
     * entry for all statuses.
     */
    private String preType;
    /**
     * Extra query text appended right after companyId, holding "&type=<code>" once a status is
     * chosen; initView empties it.
     */
    private String queryParams;
    private PopupWindow popupWin;
    private SearchAdapter searchAdapter;
    /**
     * Inflater and container are kept so the status popup can be inflated later from a click
     * handler.
     */
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    /**
     * Popup list view; null until the popup is first shown, which is why setSearchAdapter checks
     * it.
     */
    private ListView lv;

    /**
     * The flag selects approval mode (true) or view-only mode (false). It is kept in the fragment's
     * arguments, so a fragment that the system recreates keeps its mode.
     */
    public static ConsumeReturnApproveFragment newInstance(boolean isOperation) {
        ConsumeReturnApproveFragment newFragment = new ConsumeReturnApproveFragment();
        Bundle args = new Bundle();
        args.putBoolean("IsOperation", isOperation);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless arguments were set, so this fragment must be created
        // through newInstance.
        mIsOperation = getArguments().getBoolean("IsOperation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the system attaches the returned view to the container itself.
        mView = inflater.inflate(R.layout.company_goods_list, container, false);
        mInflater = inflater;
        mContainer = container;
        initTitle();
        initView();
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the typed member key on pause means the next request made after returning is no
        // longer filtered by it, even though the shown rows may still be.
        mSearchStr = "";
        mEditSearch.setText("");
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh, the first display and every filter change all come here or call
        // getConsumelog(true) directly.
        getConsumelog(true);
    }

    /**
     * Paging state comes from the last response. With none yet, or with no datas in it, the
     * footer just stops. The page counter only advances when that response does not report the
     * last page.
     */
    @Override
    public void onLoadMore() {
        if (mGoodsReturnedResult == null || mGoodsReturnedResult.datas == null) {
            mListView.stopLoadMore();
        } else if (mGoodsReturnedResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // Raised before the request; getConsumelog's callback lowers it again if the request
            // fails.
            mPage++;
            getConsumelog(false);
        }
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        // The cast assumes the host activity is MainActivity; the left tag toggles its menu.
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });
        if (mIsOperation) {
            ((TextView) include.findViewById(R.id.center_tag)).setText("消费退换审批");
        } else {
            ((TextView) include.findViewById(R.id.center_tag)).setText("消费退换查看");
        }
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    private void initView() {
        queryParams = "";
        RelativeLayout searchInclude = (RelativeLayout) mView.findViewById(R.id.include_search);
        Button btnSearch = (Button) searchInclude.findViewById(R.id.btn_search);
        mEditSearch = (EditText) searchInclude.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile_membername);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is captured only on this press, so typing alone changes no request.
                mSearchStr = mEditSearch.getText().toString();
                getConsumelog(true);
            }
        });
        mListView = (XListView) mView.findViewById(R.id.listView);
        mAdapter = new ConsumeReturnAdapter(getActivity(), mGoodsReturnedList);
        mListView.setAdapter(mAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // In view-only mode rows do nothing when tapped.
                if (!mIsOperation) {
                    return;
                }
                TextView textApprove = (TextView) view.findViewById(R.id.status);
                String sStatus = textApprove.getText().toString();
                // The decision rests on the row's displayed status text, so only rows that read as
                // waiting open the dialog.
                if (sStatus.equals(getString(R.string.APPROVE_STATUS_WAITING))) {
                    final EditText edit = new EditText(getActivity());
                            edit.setHint(R.string.hint1);
                            edit.setHintTextColor(getResources().getColor(R.color.TextHint));
                            edit.setBackground(null);
                    // The typed text is sent as the reason: the positive button approves, the
                    // negative one rejects, and the neutral one just closes.
                    new AlertDialog.Builder(getActivity()).setView(edit).setPositiveButton("批准", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String str = edit.getText().toString();
                            // The list view's header row takes position 0, so tapping position 1
                            // maps to the first record at index 0.
                            approve(mGoodsReturnedList.get(position - 1).getId(), GoodsReturned.APPROVE_STATUS_PASS, str);
                        }
                    }).setNegativeButton("不批准", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String str = edit.getText().toString();
                            approve(mGoodsReturnedList.get(position - 1).getId(), GoodsReturned.APPROVE_STATUS_NOT_PASS, str);
                        }
                    }).setNeutralButton("取消", null).create().show();
                }
            }
        });
        mView.findViewById(R.id.search_all_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(mInflater, mContainer, mView.findViewById(R.id.include_search));
            }
        });
        // Loads the first page as soon as the view is built.
        onRefresh();
    }

    /**
     * Appends the new page to the list. It never replaces it, so the reply to a full reload clears
     * the list first. A response with null datas leaves the list unchanged.
     */
    private void setView() {
        if (mGoodsReturnedResult.datas != null) {
            // Assumes pages is present whenever datas is.
            int iSize = mGoodsReturnedResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mGoodsReturnedList.add(mGoodsReturnedResult.datas.pages.content.get(i));
            }
        }
    }

    /**
     * Passing true restarts at page 1; its reply replaces the list. Passing false fetches the page
     * in mPage and reuses refreshTime and page size from the previous response.
     */
    private void getConsumelog(final boolean isFirst) {
        String sWParam = "approve/query/goodsreturned";
        // The status filter follows companyId directly, e.g. "companyId=5&type=0" once status 0 is
        // chosen.
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId() + queryParams);
        if (isFirst == false) {
            // For a load-more of page 3 this adds "&refreshTime=<value from last
            // response>&page=3&size=<page size from last response>".
            sLParam.append("&refreshTime=" + mGoodsReturnedResult.datas.refreshTime + "&page=" + mPage + "&size=" + mGoodsReturnedResult.datas.pages.getSize());
        } else {
            mPage = 1;
        }
        if (mSearchStr != null && !mSearchStr.isEmpty()) {
            sLParam.append("&memberKey=" + StringUtil.encode(mSearchStr));
        }
        System.out.println("显示消费退换记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty reply is treated as a network failure.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mGoodsReturnedResult = gson.fromJson(sJson, GoodsReturnedResult.class);
                    if (mGoodsReturnedResult.isSucceed(getActivity())) {
                        if (isFirst)
                            mGoodsReturnedList.clear();
                        setView();
                        mAdapter.notifyDataSetChanged();
                    } else if (!isFirst) {
                        mPage--;
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                    if (!isFirst)
                        mPage--;
                }
                // Refresh and load-more indicators are stopped whatever the outcome.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    private void approve(long approveId, int status, String reason) {
        // The record id and status appear both in the path and in the query string.
        String sWParam = "approve/goods/approve/" + approveId  + "/" + status;
        String sLParam = "goodsReturnedId=" + approveId + "&status=" + status + "&reason=" + StringUtil.encode(reason);
        System.out.println("消费退换审批" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        // A progress dialog stays up until the callback, which cancels it before anything else.
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(getActivity())) {
                        // Reloads from page 1 so the approved row shows its new status.
                        getConsumelog(true);
                        Result.ShowMessage(getActivity(), "操作成功");
                    }
                } else {
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                }
            }
        });
    }

    private void showPopupWindow(LayoutInflater inflater, ViewGroup container, View anchor) {
        View contentView = inflater.inflate(R.layout.popup_search_style3, container, false);
        ((TextView) contentView.findViewById(R.id.type_name)).setText("状态");

        // Each row is {code, label}. The empty code means all statuses, and the other codes are
        // sent as the type parameter.
        String[][] items = new String[][]{
                {"", "全部"},
                {"0", getString(R.string.APPROVE_STATUS_WAITING)},
                {"-1", getString(R.string.APPROVE_STATUS_NOT_PASS)},
                {"1", getString(R.string.APPROVE_STATUS_PASS)}
        };
        // Built before lv exists; it is attached to lv a few lines below.
        setSearchAdapter(items);
        contentView.findViewById(R.id.type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the type header rebuilds the adapter so the current choice is marked
                // again.
                setSearchAdapter(items);
            }
        });
        lv = (ListView) contentView.findViewById(R.id.listView);
        if (searchAdapter != null) {
            lv.setAdapter(searchAdapter);
        }
        lv.setOnItemClickListener(new SearchListViewItemListener());
        popupWin = new PopupWindow(getActivity());
        popupWin.setFocusable(true);
        // Full screen width and half the screen height, dropped below the search bar.
        popupWin.setWidth(GlobalVariable.getWidth());
        popupWin.setHeight(GlobalVariable.getHeight() / 2);
        popupWin.setContentView(contentView);
        // Outside touches together with a background drawable let a tap outside the popup dismiss
        // it.
        popupWin.setOutsideTouchable(true);
        popupWin.setBackgroundDrawable(new PaintDrawable());
        popupWin.showAsDropDown(anchor);
    }

    private void setSearchAdapter(String[][] items) {
        // Stays -1 when no row's code matches preType, e.g. before any choice has been made; the
        // index is handed to SearchAdapter.
        int index = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == preType) {
                index = i;
                break;
            }
        }
        searchAdapter = new SearchAdapter(getActivity(), items, index);
        if (lv != null)
            lv.setAdapter(searchAdapter);
    }

    private class SearchListViewItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Column 0 of the tapped row is its status code.
            String sItem = ((String[]) searchAdapter.getItem(position))[0];
            if (sItem.isEmpty()) {
                // Choosing all statuses removes the "type=<previous code>" text from queryParams
                // and clears preType.
                queryParams = queryParams.replace("type=" + preType, "");
                preType = "";
            } else {
                // Example: with queryParams "&type=0" and code "1" chosen, this becomes "&type=1".
                if (queryParams.contains("type=" + preType)) {
                    queryParams = queryParams.replace("type=" + preType, "type=" + sItem);
                    preType = sItem;
                } else {
                    // Adds the type pair and records the code in preType in one step.
                    queryParams += "&type=" + (preType = sItem);
                }
            }
            // The popup closes before the reload so the list is visible while it loads.
            popupWin.dismiss();
            getConsumelog(true);
        }
    }

    /**
     * Gson target for the list reply: datas carries refreshTime and pages, a PageResult whose
     * content holds one page of records.
     */
    private class GoodsReturnedResult extends Result {
        Datas datas;

        private class Datas {
            private long refreshTime;   //刷新时间

            class Pages extends PageResult {
                private List<GoodsReturned> content = new ArrayList<GoodsReturned>();
            }

            private Pages pages;
        }
    }

}
