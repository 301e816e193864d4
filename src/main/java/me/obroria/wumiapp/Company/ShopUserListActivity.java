/*
 * Lists the accounts of the shop given by the "ShopId" extra and lets the user add, open or delete
 * them. Each onStart rewires the title bar and reloads the list from shop/listuser/{shopId}, so
 * returning from ShopUserAddActivity shows the new account. The reply's shop users are reduced to
 * their mobile numbers in mListItemText, which initView turns into the rows of a swipe-menu list.
 * A row tap finds the shop user whose mobile matches the tapped text and opens
 * ShopUserInfoActivity with it. Swipe-menu item 0 deletes the account through shop/deluser and
 * then trims all three parallel lists.
 */
package me.obroria.wumiapp.Company;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.ShopUserResult;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.swipemenulistview.SwipeMenu;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuListView;

public class ShopUserListActivity extends HideKeyActivity {
    /**
     * Row maps handed to the SimpleAdapter; the adapter reads this same list, so removing from it
     * changes what the list shows after notifyDataSetChanged.
     */
    private List<Map<String, Object>> mListItems;
    /**
     * mListItemText, mListItems and mShopUserResult.datas.shopUsers share one order. A delete
     * removes the same index from all three in deleteData's callback.
     */
    public List<String> mListItemText = new ArrayList<>();
    public ShopUserResult mShopUserResult;
    private Long mShopId;
    private Result mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.company_shopuser_list);

        Intent intent = this.getIntent();
        // Defaults to 0 when no "ShopId" extra is present; it is forwarded to ShopUserAddActivity
        // and used in the list URL.
        mShopId = intent.getLongExtra("ShopId", 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running both here rather than in onCreate reloads the accounts each time the screen
        // becomes visible again.
        initTitle();
        getAccountList();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        // 设置标题
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);

        // 销毁当前Activity
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) include.findViewById(R.id.center_tag)).setText("账号管理");

        View textRight = include.findViewById(R.id.right_tag);
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShopUserListActivity.this, ShopUserAddActivity.class);

                Bundle bundle = new Bundle();
                bundle.putLong("ShopId", mShopId);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    private void initView() {
        mListItems = new ArrayList<Map<String, Object>>();
        // One row per mobile number, all with the same right-arrow image.
        for (int i = 0; i < mListItemText.size(); i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("Value", mListItemText.get(i));
            listItem.put("Image", R.mipmap.item_right);

            mListItems.add(listItem);
        }

        final SimpleAdapter adapter = new SimpleAdapter(this, mListItems,
                R.layout.item_shopuser,
                new String[]{"Value", "Image"},
                new int[]{R.id.value, R.id.image});

        SwipeMenuListView listView = (SwipeMenuListView) findViewById(R.id.listView);
        // Pull refresh and load-more are both turned off; reloading happens in onStart instead.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        listView.setMenuCreator(GlobalVariable.getCreator(this));
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only menu item 0 is acted on, as delete, and position is used as the index into
                // the three lists without any shift.
                switch (index) {
                    case 0:
                        deleteData(position, adapter);
                        break;
                }

                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position is shifted down by one before indexing mListItemText, so
                // tapping position 2 reads mListItemText.get(1), while j walks the shop users and
                // each one whose mobile equals that text starts an info screen.
                for (int j = 0; j < mListItemText.size(); j++) {
                    String sItemText = mShopUserResult.datas.shopUsers.get(j).getUser().getMobile();
                    String choiceItemText = mListItemText.get(i - 1).toString();
                    if (sItemText.equals(choiceItemText)) {
                        Intent intent = new Intent(ShopUserListActivity.this, ShopUserInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ShopUser", mShopUserResult.datas.shopUsers.get(j));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    public void getAccountList() {
        // Cleared before the request so a reload does not append to the previous entries; if the
        // reply is empty or unsuccessful the list text stays empty and the rows are not rebuilt.
        mListItemText.clear();

        //构造请求参数
        String sWParam = "shop/listuser/" + mShopId;
        System.out.println("分店账号列表：" + GlobalVariable.getUrlAddress() + sWParam + ".json");

        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, sWParam, "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String ret) {
                GetPosUtil.cancelDialog();
                if (!ret.isEmpty()) {
                    Gson gson = new Gson();
                    mShopUserResult = gson.fromJson(ret, ShopUserResult.class);
                    //查询成功
                    if (mShopUserResult.isSucceed(ShopUserListActivity.this)) {
                        int iSize = mShopUserResult.datas.shopUsers.size();
                        for (int i = 0; i < iSize; i++) {
                            mListItemText.add(mShopUserResult.datas.shopUsers.get(i).getUser().getMobile());
                        }

                        initView();
                    }
                } else {
                    Result.ShowMessage(ShopUserListActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * Deletes the account at index through shop/deluser/{shopId}/{userId}. The reply comes back
     * on the main thread, and only when the server reports success the entry is dropped from the
     * lists and the adapter redraws.
     */
    public void deleteData(final int index, final SimpleAdapter adapter) {
        // Both ids come from the entry at index, so the shop id in the URL is that user's shop,
        // not mShopId.
        final long iUserId = mShopUserResult.datas.shopUsers.get(index).getUser().getId();
        final long iShopId = mShopUserResult.datas.shopUsers.get(index).getShop().getId();

        final String sWParam = "shop/deluser/" + iShopId + "/" + iUserId;
        // The dialog keeps the rows from changing until the reply has been handled.
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, sWParam, "", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJsonString) {
                GetPosUtil.cancelDialog();
                if (!sJsonString.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJsonString, Result.class);
                    if (mResult.isSucceed(ShopUserListActivity.this)) {
                        // The same index is removed from all three lists to keep them aligned, and
                        // the removal from mListItems is what the adapter sees.
                        mListItemText.remove(index);
                        mListItems.remove(index);
                        mShopUserResult.datas.shopUsers.remove(index);

                        // The redraw runs 250 ms later through a Handler bound to the looper of
                        // the thread running this callback.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        }, 250);
                    }
                } else {
                    Result.ShowMessage(ShopUserListActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }
}
