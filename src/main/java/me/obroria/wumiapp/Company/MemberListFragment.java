/*
 * Shows the company's members in a searchable list with pull-down refresh and paged load-more, and
 * opens a member's detail screen on tap. onCreateView sets up the title bar. onStart builds the
 * search box and list each time the fragment starts and calls autoRefresh for the first load.
 * getMemberList sends the company id, an optional search key and the paging values. Only a
 * successful reply is stored in mMemberResult, appended to mMemberList and turned into rows by
 * setView. isClear records whether the user left through the menu button, in which case onPause
 * clears the search.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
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

import java.io.Serializable;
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
import me.obroria.wumiapp.Result.MemberListResult;
import me.obroria.wumiapp.entity.Member;
import me.obroria.wumiapp.entity.Result;

/*
 * 会员列表界面
 */
public class MemberListFragment extends Fragment implements XListView.IXListViewListener {
    private View mView;
    private EditText mEditSearch;
    private XListView mListView;
    private SimpleAdapter mSimpleAdapter;
    private MemberListResult mMemberResult;// 获取会员列表
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();// 存放文字、图片内容
    private List<Member> mMemberList = new ArrayList<Member>(); // 会员列表
    /**
     * Search text. It is set only when the search button is pressed, and while it is null or empty
     * no key parameter is sent.
     */
    private String mSearchStr; // 查找内容
    private int mPage;
    /**
     * The menu button sets this true; the add button and an item tap set it false. onPause reads
     * it to decide whether the search is dropped.
     */
    private boolean isClear;// 是否清除

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_member_list, container, false);

        initTitle();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initView runs on every start, so each return to this screen, for example from the add or
        // detail screen, attaches a new adapter and reloads from page 1.
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only leaving through the menu button clears the search. Returning from the add or detail
        // screen keeps it, so the reload at start uses the same key.
        if (isClear) {
            mSearchStr = "";
            mEditSearch.setText("");
        }
    }

    @Override
    public void onRefresh() {
        getMemberList(true);
    }

    @Override
    public void onLoadMore() {
        if (mMemberResult == null || mMemberResult.datas == null)
            // No reply yet to go on from: the footer is stopped and no request is sent.
            mListView.stopLoadMore();
        else if (mMemberResult.datas.pages.getLastPage()) {
            // On the last page the list is told there is no more data, not just stopped.
            mListView.noMore();
        } else {
            // The page is raised before the request, and a failed reply takes it back.
            mPage++;
            getMemberList(false);
        }
    }

    /**
     * 标题栏
     */
    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
                isClear = true;
            }
        });

        // 设置标题
        ((TextView) include.findViewById(R.id.center_tag)).setText("会员列表");
        include.findViewById(R.id.right_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClear = false;
                Intent intent = new Intent(getActivity(), MemberAddActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 主要界面
     */
    private void initView() {
        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        Button btnSearch = (Button) searchLayout.findViewById(R.id.btn_search);
        mEditSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile_membername);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is read at click time, and the list reloads from page 1 with it.
                mSearchStr = mEditSearch.getText().toString();
                getMemberList(true);
            }
        });

        mListView = (XListView) mView.findViewById(R.id.listView);
        // 数据依赖的适配器
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_memberlist, new String[] { "Name",
                "Mobile" }, new int[] { R.id.name, R.id.mobile });
        mListView.setAdapter(mSimpleAdapter);
        // 开启上拉刷新功能
        mListView.setPullLoadEnable(true);
        // 开启下拉刷新功能
        mListView.setPullRefreshEnable(true);
        // 设置下下拉加载的监听
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isClear = false;
                // Taps do nothing while no member is loaded.
                if (mMemberList.size() != 0) {
                    Intent intent = new Intent(getActivity(), MemberShowActivity.class);
                    // 列表第一项为下拉刷新头部，需减一
                    intent.putExtra("Member", (Serializable) mMemberList.get(position - 1));
                    startActivity(intent);
                }
            }
        });
        // The first load is not sent directly here but left to the list's autoRefresh.
        mListView.autoRefresh();
    }

    /**
     * 视图绑定数据
     */
    private void setView() {
        // With datas present, all rows are rebuilt from every member collected so far, not only
        // the new page.
        if (mMemberResult.datas != null) {
            mListItems.clear();
            int iSize = mMemberResult.datas.pages.content.size();
            for (int i = 0; i < iSize; i++) {
                mMemberList.add(mMemberResult.datas.pages.content.get(i));
            }

            iSize = mMemberList.size();
            for (int i = 0; i < iSize; i++) {
                // 存放文字、图片内容
                Map<String, Object> listItemTem = new HashMap<String, Object>();
                listItemTem.put("Name", mMemberList.get(i).getRealName());
                // getUser is read for each member, so every member in the reply needs a user for
                // its row.
                listItemTem.put("Mobile", mMemberList.get(i).getUser().getMobile());
                mListItems.add(listItemTem);
            }
        }
    }

    /**
     * 获取会员列表
     * 
     * @param isFirst
     *            是否第一次
     */
    private void getMemberList(final boolean isFirst) {
        // companyId is always the first parameter, which is why each later parameter is appended
        // with a leading ampersand.
        StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId());
        if (!isFirst) {// 上拉
            // Load-more takes refreshTime and page size from the last successful reply. For
            // example, with size 20 and mPage 2, the query carries page=2&size=20.
            sLParam.append("&refreshTime=" + mMemberResult.datas.refreshTime + "&page=" + mPage + "&size="
                    + mMemberResult.datas.pages.getSize());
        } else {
            // A first load, pull-down or search starts again from page 1; its reply replaces the
            // collected members, because setView only appends.
            mPage = 1;
        }
        if (mSearchStr != null && !mSearchStr.isEmpty()) {
            // The key is URL-encoded and sent with load-more requests too, so later pages follow
            // the same search.
            sLParam.append("&key=" + StringUtil.encode(mSearchStr));
        }
        System.out.println("店主模块--会员列表:" + GlobalVariable.getUrlAddress() + "member/list/.json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), "member/list/", sLParam.toString(), new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // The reply is parsed into a local, so a failed reply leaves mMemberResult
                    // untouched.
                    MemberListResult result = gson.fromJson(sJson, MemberListResult.class);
                    // Only a successful reply is kept and rebuilds the rows, so a later load-more
                    // goes on from the last good page. A failed load-more takes its page back.
                    if (result.isSucceed(getActivity())) {
                        mMemberResult = result;
                        if (isFirst)
                            mMemberList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst)
                        mPage--;
                } else {
                    if (!isFirst)
                        mPage--;
                    // An empty reply counts as offline; the page rollback happens before the
                    // warning is shown.
                    Result.ShowMessage(getActivity(), R.string.warning_offline);
                }
                // The loading indicators stop whatever the reply.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }
}
