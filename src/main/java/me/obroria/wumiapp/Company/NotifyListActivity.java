/*
 * Lists the user's notification messages page by page, with pull-to-refresh and load-more.
 * getMessageList sends a request to "message/list", and its callback parses the reply into
 * mMessageResult. setView then appends that page to mMessageList and rebuilds mListItems, which
 * the SimpleAdapter displays. A load-more request reuses refreshTime and the page size from the
 * last parsed reply, so a successful refresh has to come first. Tapping a row opens
 * NotifyAddActivity with that message's id. The first swipe-menu button deletes the message, and a
 * successful delete reloads everything from page 1.
 */
package me.obroria.wumiapp.Company;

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
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Message;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.swipemenulistview.SwipeMenu;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuListView;

public class NotifyListActivity extends HideKeyActivity implements XListView.IXListViewListener {

    private MessageResult mMessageResult;
    private SwipeMenuListView mListView;
    private SimpleAdapter mSimpleAdapter;
    /**
     * Pages are 1-based. The counter is reset to 1 by a refresh, advanced in onLoadMore and taken
     * back when that load-more fails.
     */
    private int mPage = 1;
    private List<Map<String, Object>> mListItems = new ArrayList<>();
    private List<Message> mMessageList = new ArrayList<>();
    private Result mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_notify_list);
        initTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, for example after returning from the detail
        // screen. Each run builds a new adapter over the same two lists and calls autoRefresh
        // again.
        initView();
    }

    @Override
    public void onRefresh() {
        // A refresh calls getMessageList with isFirst true, which resets the page counter and
        // later clears the accumulated messages.
        getMessageList(true);
    }

    @Override
    public void onLoadMore() {
        // This relies on the page info from the last response. With none to go on from, or on the
        // last page, the counter stays unchanged.
        if (mMessageResult == null || mMessageResult.datas == null)
            mListView.stopLoadMore();
        else if (mMessageResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            // The counter moves forward before the request. For example, with page 2 shown, the
            // request asks for page=3, and a failed reply puts the counter back to 2.
            mPage++;
            getMessageList(false);
        }
    }

    public void initTitle(){
        RelativeLayout include = (RelativeLayout)findViewById(R.id.include);
        TextView textLeft = (TextView)include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvCenter = (TextView)include.findViewById(R.id.center_tag);
        tvCenter.setText("最新动态");
        TextView textRight = (TextView)include.findViewById(R.id.right_tag);
        textRight.setVisibility(View.GONE);
    }

    private void setView() {
        // mMessageList grows across pages and is cleared only by a refresh's reply. mListItems is
        // rebuilt from it every time, so both lists keep the same order and indexes.
        if (mMessageResult.datas != null) {
            mListItems.clear();
            // Example: after two replies of 10 messages each, mMessageList holds 20 messages and
            // all 20 maps are rebuilt.
            int iSize = mMessageResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mMessageList.add(mMessageResult.datas.pages.content.get(i));
            }
            iSize = mMessageList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                // The "Title" column is filled from the message content, not its title.
                listItemTem.put("Title", mMessageList.get(i).getContent());
                listItemTem.put("Date", mMessageList.get(i).getCreateDateStr());
                listItemTem.put("Image", R.mipmap.item_right);
                // Only unread messages get a "Read" entry, so only their rows are given that icon
                // resource.
                if (mMessageList.get(i).getStatus() == Message.STATUS_NOT_READ){
                    listItemTem.put("Read", R.mipmap.timerule_f_type1);
                }
                mListItems.add(listItemTem);
            }
        }
    }

    /**
     * Matches a reply shaped as datas.refreshTime plus datas.pages.content. The paging info used
     * here (getLastPage, getSize) comes from PageResult.
     */
    private class MessageResult extends Result {
        private Datas datas;

        private class Datas {
            /**
             * Copied into every load-more request.
             */
            private long refreshTime;
            private Pages pages;

            private class Pages extends PageResult {
                private List<Message> content = new ArrayList<>();
            }
        }
    }

    private void initView() {
        mListView = (SwipeMenuListView)findViewById(R.id.listView);
        // The adapter keeps a reference to mListItems. setView therefore changes that list in
        // place with clear and add, and notifyDataSetChanged then redraws the rows.
        mSimpleAdapter = new SimpleAdapter(this,mListItems , R.layout.item_notify,
                new String[]{"Title","Date","Image","Read"},new int[]{R.id.title,R.id.date,R.id.image,R.id.read});
        mListView.setAdapter(mSimpleAdapter);
        mListView.setMenuCreator(GlobalVariable.getCreator(NotifyListActivity.this));
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NotifyListActivity.this,NotifyAddActivity.class);
                // position 0 is the list header
                intent.putExtra("ReadId",mMessageList.get(position - 1).getId());
                startActivity(intent);
            }
        });
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only index 0, the first menu button, has an action. Any other index does
                // nothing.
                switch (index) {
                    case 0:
                        DeleteMessage(position, mMessageList.get(position).getId());
                        break;
                }
                return false;
            }
        });
        // Starts the first load when the screen is shown.
        mListView.autoRefresh();
    }

    private void getMessageList(final boolean isFirst) {
        StringBuilder sLParam = new StringBuilder("userId=" + GlobalVariable.getUserId());
        if (!isFirst) {
            // Reads mMessageResult.datas without a null check. onLoadMore only gets here after
            // checking that datas is non-null. Example: "&refreshTime=…&page=3&size=10", where the
            // size is taken from the previous reply.
            sLParam.append("&refreshTime=" + mMessageResult.datas.refreshTime +
                    "&page=" + mPage +
                    "&size=" + mMessageResult.datas.pages.getSize());
        } else {
            // A refresh resets to page 1 before the request. Its reply empties the accumulated
            // messages, so setView starts from an empty list.
            mPage = 1;
        }
        // Prints the full request URL to standard output.
        System.out.println(GlobalVariable.getUrlAddress() + "message/list.json?" + sLParam);
        GetPosUtil.getJsonString(NotifyListActivity.this, "message/list", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // mMessageResult is replaced even when the reply reports failure. The next
                    // onLoadMore check therefore sees that failed reply.
                    mMessageResult = gson.fromJson(sJson, MessageResult.class);
                    if (mMessageResult.isSucceed(NotifyListActivity.this)) {
                        // The old rows are cleared only after a successful refresh reply, so a
                        // failed refresh keeps the rows already shown.
                        if (isFirst)
                            mMessageList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst)
                        mPage--;
                } else {
                    // Undoes the increment made by onLoadMore. A refresh has already set the
                    // counter to 1, so nothing is undone for it.
                    if (!isFirst)
                        mPage--;
                    Result.ShowMessage(NotifyListActivity.this, "请检查网络状态是否连接");
                }
                // Both indicators are stopped after every reply, whichever kind of load started
                // it.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    //删除通知消息
    private void DeleteMessage(int position, long delId) {
        String sLParam = "messageId=" + delId;
        System.out.println("删除通知消息：" + GlobalVariable.getUrlAddress() + "message/del.json?" + sLParam);
        // The blocking dialog is closed at the start of the callback.
        GetPosUtil.buildDialog(NotifyListActivity.this);
        GetPosUtil.getJsonString(NotifyListActivity.this, "message/del", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(NotifyListActivity.this)) {
                        // On success the whole list is reloaded from page 1 instead of removing
                        // the row locally.
                        getMessageList(true);
                    }
                } else {
                    Result.ShowMessage(NotifyListActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }
}
