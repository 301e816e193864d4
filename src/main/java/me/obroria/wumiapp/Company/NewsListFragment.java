/*
 * Lists a company's news items with pull-to-refresh, paged load-more, tap-to-open and
 * swipe-to-delete. newInstance sets whether the viewer is the company, and that flag decides in
 * initTitle whether the add button is shown. initView runs on every onStart, rebuilding the
 * adapter and reloading the first page, so returning from NewsAddActivity shows the current list.
 * getNewsList fills mNewList from the server, and setView rebuilds the adapter rows from it;
 * mListItems and mNewList are kept index-aligned, which the click and delete handlers rely on.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.News;
import me.obroria.wumiapp.entity.PageResult;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.swipemenulistview.SwipeMenu;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuListView;

/**
 * 公司消息界面
 */
public class NewsListFragment extends Fragment implements XListView.IXListViewListener {
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();//适配器
    private SwipeMenuListView mListView;
    private SimpleAdapter mSimpleAdapter;
    private View mView;
    /**
     * Set only through newInstance; a fragment built any other way keeps the default false and
     * shows no add button.
     */
    private boolean mIsCompany;//是否是公司查看
    private List<News> mNewList = new ArrayList<>();//news集合
    /**
     * Holds the latest parsed reply. Load-more reads its refreshTime, its page size and its
     * last-page flag, so it must hold a successful first load before paging can work.
     */
    private NewsResult mNewsResult;//news返回集合
    private Result mResult;
    /**
     * Page counter: 1 after a first load, raised by onLoadMore before each request, and lowered
     * again when that request fails.
     */
    private int mPage;

    public static NewsListFragment newInstance(boolean isCompany) {
        NewsListFragment newFragment = new NewsListFragment();
        newFragment.mIsCompany = isCompany;
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_news_list, container, false);
        initTitle();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called here rather than in onCreateView, so each time this fragment starts again it
        // reloads page 1 through getNewsList(true).
        initView();
    }

    @Override
    public void onRefresh() {
        getNewsList(true);
        // The spinner is stopped as soon as the request is sent, not when the reply arrives.
        mListView.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        // Depends on the previous response. With none to go on from, or on the last page, no
        // request is sent.
        if (mNewsResult == null || mNewsResult.datas == null)
            mListView.stopLoadMore();
        else if (mNewsResult.datas.pages.getLastPage()) {
            mListView.stopLoadMore();
        } else {
            mPage++;
            getNewsList(false);
            // Stopped right after the request is sent; the reply appends its rows later.
            mListView.stopLoadMore();
        }
    }

    /**
     * 获取服务器消息数据
     * @param isFirst 是否加载首页
     */
    private void getNewsList(final boolean isFirst) {
        String sWParam;
        String sLParam = "";
        // A first load resets the page to 1; its reply clears the accumulated list.
        if (isFirst) {
            sWParam = "news/" + GlobalVariable.getCompanyId();
            mPage = 1;
        } else {
            // Later pages put the last reply's refreshTime in the path and the page and size in
            // the query. For example, with a page size of 10 and mPage raised to 2, the query is
            // page=2&size=10.
            sWParam = "news/" + GlobalVariable.getCompanyId()+"/"+mNewsResult.datas.refreshTime;
            sLParam = "page=" + mPage + "&size=" + mNewsResult.datas.pages.getSize();
        }

        System.out.println(GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(getActivity(), sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // A failed load-more takes its page back, so the next one asks for it again.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    // The reply replaces mNewsResult even when it reports failure, so the next
                    // load-more decides from this reply.
                    mNewsResult = gson.fromJson(sJson, NewsResult.class);
                    if (mNewsResult.isSucceed(getActivity())) {
                        if (isFirst)
                            mNewList.clear();
                        setView();
                        mSimpleAdapter.notifyDataSetChanged();
                    } else if (!isFirst)
                        mPage--;
                }else {
                    if (!isFirst)
                        mPage--;
                    Result.ShowMessage(getActivity(),"请检查网络状态是否连接");
                }
            }
        });
    }

    public void initTitle() {
        RelativeLayout include = (RelativeLayout) this.mView.findViewById(R.id.include);
        // The left icon toggles the host's menu, which requires the host to be MainActivity.
        ImageView textLeft = (ImageView) include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).toggle();
            }
        });
        TextView title = (TextView) include.findViewById(R.id.center_tag);
        title.setText("公司消息");
        ImageView imageRight = (ImageView) include.findViewById(R.id.right_tag);
        //只读取不能更改
        if (mIsCompany)
            imageRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NewsAddActivity.class);
                    Bundle bundle = new Bundle();
                    // A null News opens NewsAddActivity in its compose mode, with the publish
                    // button shown.
                    bundle.putSerializable("News", null);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        else
            imageRight.setVisibility(View.GONE);
    }

    public void initView() {
        mListView = (SwipeMenuListView) this.mView.findViewById(R.id.listView);
        mSimpleAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.item_news, new String[]{"Title", "Date", "Image"},
                new int[]{R.id.title, R.id.date, R.id.image});
        // The swipe menu comes from GlobalVariable.getCreator; the handler below treats menu index
        // 0 as delete.
        mListView.setMenuCreator(GlobalVariable.getCreator(getActivity()));

        mListView.setAdapter(mSimpleAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), NewsAddActivity.class);
                Bundle bundle = new Bundle();
                // The click position is one higher than the matching index into mNewList, so
                // position - 1 picks the tapped row's News. It is passed whole as a Serializable
                // extra, which opens NewsAddActivity read-only.
                bundle.putSerializable("News",(Serializable)mNewList.get(position - 1));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        //item滑动删除响应事件
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:// delete
                        // Menu positions index mNewList directly, with no offset.
                        long newsId = mNewList.get(position).getId();
                        // DeleteNews removes the rows when the server reports success.
                        DeleteNews(newsId, position);
                        break;
                }
                return false;
            }
        });

        getNewsList(true);
    }

    /**
     * Appends the new page's items to mNewList, then clears and rebuilds every row from the whole
     * list, so row i always shows item i of mNewList. With no datas in the reply, nothing changes.
     */
    private void setView(){
        if(mNewsResult.datas!=null){
            mListItems.clear();
            int iSize = mNewsResult.datas.pages.content.size();
            for (int i=0;i<iSize;i++)
                mNewList.add(mNewsResult.datas.pages.content.get(i));

            iSize = mNewList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<>();
                listItemTem.put("Title", mNewList.get(i).getTitle());
                // The date is shown as the string the server sent, without reformatting.
                listItemTem.put("Date", mNewList.get(i).getCreateDateStr());
                listItemTem.put("Image", R.mipmap.item_right);
                mListItems.add(listItemTem);
            }
        }
    }

    /**
     * 删除news
     */
    private void DeleteNews(long delId, final int position) {
        // The path carries both the company id and the news id; the query string is empty.
        String sWParam = "news/del/" + GlobalVariable.getCompanyId() + "/" + delId;
        System.out.println(GlobalVariable.getUrlAddress() + sWParam + ".json?");
        // The dialog keeps the rows from changing until the reply has been handled.
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), sWParam, "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJsonString) {
                GetPosUtil.cancelDialog();
                if (!sJsonString.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJsonString, Result.class);
                    if (mResult.isSucceed(getActivity())) {
                        //延时让滑动条目消失动画做完自动收回
                        mListItems.remove(position);
                        mNewList.remove(position);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSimpleAdapter.notifyDataSetChanged();
                            }
                        }, 250);
                    }
                } else
                    Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
            }
        });
    }

    /**
     * news返回集合
     */
    class NewsResult extends Result {
        /**
         * Gson fills these nested classes by field name, so datas, refreshTime, pages and content
         * must match the keys in the reply.
         */
        Datas datas;

        class Datas {
            private long refreshTime;
            private Pages pages;

            private class Pages extends PageResult {
                private List<News> content;
            }
        }
    }
}
