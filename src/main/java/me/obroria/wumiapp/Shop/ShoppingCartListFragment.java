/*
 * Runs an in-store shopping cart for one member, found by an 11-digit mobile number that then keys
 * every cart request. A successful member lookup locks the search field, loads the cart, and shows
 * the bottom bar and the scan icon. Scanning, count buttons, swipe-delete and checkboxes each send
 * a request and then refresh the rows or the totals from the reply. All requests go through
 * GetPosUtil.getJsonString with a callback, so every result arrives asynchronously. The rows, the
 * member number and the last parsed reply are fields shared by all the callbacks.
 */
package me.obroria.wumiapp.Shop;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Adapter.ShoppingCartAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.MemberResult;
import me.obroria.wumiapp.Result.OrdersResult;
import me.obroria.wumiapp.Result.ShoppingCartListResult;
import me.obroria.wumiapp.Result.TotalMoneyResult;
import me.obroria.wumiapp.ZXing.CaptureActivity;
import me.obroria.wumiapp.entity.Order;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ShoppingCart;
import me.obroria.wumiapp.swipemenulistview.SwipeMenu;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuCreator;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuItem;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuListView;

public class ShoppingCartListFragment extends Fragment implements XListView.IXListViewListener {
    private View mView;
    private TextView mTvTotalMoney, mTvMoney;
    private SwipeMenuListView mListView;
    private Button mBtnSearch;
    private EditText mEtSearch;
    /**
     * Last parsed cart reply; the list, update, delete and add callbacks all overwrite it, and
     * setView reads whichever reply was stored last.
     */
    private ShoppingCartListResult mShoppingCartListResult;
    private ShoppingCartAdapter mAdapter;
    /**
     * Rows shown by the list; every change to them is followed by mAdapter.notifyDataSetChanged,
     * since the adapter was built with this same list.
     */
    private List<ShoppingCart> mShoppingCartList = new ArrayList<>();
    private MemberResult mMemberResult;
    private OrdersResult mOrdersResult;
    private TotalMoneyResult mTotalMoneyResult;
    /**
     * Mobile number of the current member, or empty when none is selected; it is sent as lable or
     * key in cart and order requests, and the add-goods, reload and toggle paths test it for
     * emptiness.
     */
    private String mSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shop_shoppingcart, container, false);
        // A new view starts with no member (the menu reuses this fragment).
        mSearch = "";
        mShoppingCartList.clear();
        initTitle();
        mTvTotalMoney= (TextView) mView.findViewById(R.id.sumMoney);
        mTvMoney = (TextView) mView.findViewById(R.id.discount);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not just the first, so returning from another activity rebuilds the
        // adapter and listeners and reloads the cart for the current member.
        initView();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the cart, which does nothing but end the refresh when no member
        // is set.
        getShoppingCartList();
    }

    /**
     * Left empty because initView turns load-more off.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Wires the title bar: the left tag toggles the host menu and the right tag opens the barcode
     * scanner.
     */
    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        // The cast means this fragment must be hosted by MainActivity, or the click fails.
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggle();
            }
        });

        TextView tvTitle = (TextView) include.findViewById(R.id.center_tag);
        tvTitle.setText("现场购物");

        ImageView ivRight = (ImageView) include.findViewById(R.id.right_tag);
        ivRight.setImageResource(R.mipmap.capture);
        // The scan icon stays hidden until a member is found, since scanned goods are added under
        // mSearch.
        ivRight.setVisibility(View.GONE);
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // Request code 0 is the value onActivityResult checks before reading a scanned
                // code.
                startActivityForResult(intent,0);
            }
        });
    }

    /**
     * Builds the list, swipe menu and all button handlers, then starts loading; it runs from
     * onStart after onCreateView has inflated mView.
     */
    public void initView() {
        mListView = (SwipeMenuListView) mView.findViewById(R.id.listView);
        // A new adapter is made on every call, so the listeners below are attached to this
        // instance only.
        mAdapter = new ShoppingCartAdapter(getActivity(), mShoppingCartList);
        mListView.setAdapter(mAdapter);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        // Final because the checkbox and adapter listeners below read and set it.
        final CheckBox allSelectCb = (CheckBox) mView.findViewById(R.id.allSelect);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(90);
                // set item height
                deleteItem.setHeight(170);
                // set a icon
                deleteItem.setIcon(R.mipmap.delete);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
        // set creator
        mListView.setMenuCreator(creator);

        // step 2. listener item click event
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Index 0 is the only item the creator adds, the delete button.
                if(index == 0) {
                    Long shoppingCartId = mShoppingCartList.get(position).getId();
                    delete(shoppingCartId);
                    // delete only sends the request; on success its callback reloads the list, and
                    // this delayed redraw just repaints the rows after 250 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    }, 250);
                }
                return false;
            }
        });

        //监听checkBox
        mAdapter.setOnClickListener(new ShoppingCartAdapter.OnClickListener() {
            @Override
            public void onclick(View view) {
                // Any row checkbox change re-derives the select-all box from the rows and asks the
                // server for new totals.
                allSelectCb.setChecked(isAllSelect());
                calculate();
            }
        });

        mAdapter.setOnCountingClickListener(new ShoppingCartAdapter.OnCountingClickListener() {
            @Override
            public void onCountingclick(View view, boolean isAdd) {
                // The row position comes from the clicked view's tag, so the adapter must tag its
                // count buttons with the row index.
                Integer pos = (Integer) view.getTag();
                Long shoppingCartId = mShoppingCartList.get(pos).getId();
                Integer count = 0;
                // The change is sent as +1 or -1 in the quantity parameter; the update callback
                // recalculates totals but does not reload the rows.
                if(isAdd) count = 1;
                else count = -1;
                update(shoppingCartId,count);
            }
        });

        /**
         * 添加商品
         */
        ImageView imageView = (ImageView) mView.findViewById(R.id.addGoods);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding goods only opens when a member number is set, and passes it on as the
                // Mobile extra.
                if(!StringUtil.isEmpty(mSearch)) {
                    Intent intent = new Intent(getActivity(), AddGoodsbyCartActivity.class);
                    intent.putExtra("Mobile", mSearch);
                    startActivity(intent);
                }
            }
        });

        allSelectCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the select-all state to every row, then redraws and recalculates; with no
                // rows the total drops to zero.
                for (int i=0;i<mShoppingCartList.size();i++) {
                    mShoppingCartList.get(i).setChecked(allSelectCb.isChecked());
                }
                mAdapter.notifyDataSetChanged();
                calculate();
            }
        });

        mView.findViewById(R.id.calculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrder();
            }
        });

        // Loads the cart for a member kept from before this start; with no member it only stops
        // the refresh.
        getShoppingCartList();

        RelativeLayout searchLayout = (RelativeLayout) mView.findViewById(R.id.include_search);
        mBtnSearch = (Button) searchLayout.findViewById(R.id.btn_search);
        mEtSearch = (EditText) searchLayout.findViewById(R.id.edit_search);
        mEtSearch.setHint(R.string.hint_mobile);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text acts as the mode flag: searching while it reads 搜索, cancelling
                // once a member was found and it was changed to 取消.
                if (mBtnSearch.getText().toString().equals("搜索")) {
                    mSearch = mEtSearch.getText().toString();
                    // An empty field does nothing, and a number of any length other than 11 is
                    // rejected before any request and not kept as the member.
                    if (!StringUtil.isEmpty(mSearch)) {
                        if (mSearch.length() != 11) {
                            mSearch = "";
                            Result.ShowMessage(getActivity(), "请输入11位的手机号码");
                            return;
                        } else {
                            getMemberInfo(mSearch);
                        }
                    }
                } else {
                    // Cancel unlocks the field, hides the bottom bar and scan icon, forgets the
                    // member and empties the rows without a request.
                    mEtSearch.setEnabled(true);
                    mEtSearch.setText("");
                    mBtnSearch.setText("搜索");
                    mView.findViewById(R.id.layout_bottom).setVisibility(View.GONE);
                    mView.findViewById(R.id.right_tag).setVisibility(View.GONE);
                    mSearch = "";
                    mShoppingCartList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // Starts the list's pull-to-refresh state on open.
        mListView.autoRefresh();
    }
    /**
     * 设置数据
     */
    private void setView() {
        // Replaces the rows with the stored reply's list, leaving them empty when the reply has no
        // datas.
        mShoppingCartList.clear();
        if(mShoppingCartListResult.datas != null) {
            int iSize = mShoppingCartListResult.datas.list.size();
            for (int i=0;i < iSize; i++) {
                // Each loaded row starts checked, so the totals computed after a load cover the
                // whole cart.
                mShoppingCartListResult.datas.list.get(i).setChecked(true);
                mShoppingCartList.add(mShoppingCartListResult.datas.list.get(i));
            }
        }
    }

    /**
     * 取得会员信息
     *
     * @param mobile
     *            手机号
     */
    private void getMemberInfo(String mobile) {
        // Looks the member up by company id and the typed number sent as userKey.
        String sLParam = "companyId=" + GlobalVariable.getCompanyId() + "&userKey=" + mobile;

        System.out.println("通过手机号获取会员信息:"
                + GlobalVariable.getUrlAddress() + "member/find.json?"
                + sLParam);

        // A progress dialog blocks the screen until the callback cancels it.
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), "member/find", sLParam,
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        // An empty reply is treated as no connection, and the member number is
                        // cleared so the number is not kept as the member.
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mMemberResult = gson.fromJson(sJson, MemberResult.class);
                            if (mMemberResult.isSucceed(getActivity())) {
                                // A successful reply with no member means the number is
                                // unregistered; only a found member switches the screen into cart
                                // mode.
                                if(mMemberResult.datas.member != null) {
                                    mBtnSearch.setText("取消");
                                    mEtSearch.setEnabled(false);
                                    // The cart is loaded with mSearch, which still holds the
                                    // number typed before the lookup.
                                    getShoppingCartList();
                                    mView.findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
                                    mView.findViewById(R.id.right_tag).setVisibility(View.VISIBLE);
                                } else {
                                    mSearch = "";
                                    Result.ShowMessage(getActivity(), "该用户未注册");
                                }
                            }
                        } else {
                            mSearch = "";
                            Result.ShowMessage(getActivity(), R.string.warning_offline);
                        }
                    }
                });
    }

    /**
     * 获取购物车列表
     *
     */
    private void getShoppingCartList() {
        // The member number is sent as the lable parameter to pick whose cart to load.
        String sLParam = "lable=" + mSearch;

        // With no member there is nothing to request, but the pull-to-refresh must still be ended.
        if (StringUtil.isEmpty(mSearch)) {
            mListView.stopRefresh();
        } else {
            // The old rows stay until a successful reply replaces them (setView), and the
            // pull-to-refresh ends whatever the outcome.
            System.out.println("获取购物车列表:"
                    + GlobalVariable.getUrlAddress() + "cart/list.json?"
                    + sLParam);

            GetPosUtil.getJsonString(getActivity(), "cart/list", sLParam,
                    new GetPosUtil.CallBack() {
                        public void callBack(String sJson) {
                            if (!sJson.isEmpty()) {
                                Gson gson = new Gson();
                                mShoppingCartListResult = gson.fromJson(sJson,ShoppingCartListResult.class);
                                // On success the rows are refilled, the image base URL handed to
                                // the adapter, the list redrawn and the totals recomputed for the
                                // now all-checked rows.
                                if (mShoppingCartListResult.isSucceed(getActivity())) {
                                    setView();
                                    if (mShoppingCartListResult.datas != null)
                                        mAdapter.setUrl(mShoppingCartListResult.datas.fileBaseUrl);
                                    mAdapter.notifyDataSetChanged();
                                    calculate();
                                }
                            } else {
                                Result.ShowMessage(getActivity(), R.string.warning_offline);
                            }
                            mListView.stopRefresh();
                        }
                    });
        }
    }

    /**
     * 生成订单
     */
    private void createOrder() {
        String shoppingCartIds = new String();
        // Joins the ids of checked rows with a trailing comma after each.
        for(int i=0;i<mShoppingCartList.size();i++) {
            if(mShoppingCartList.get(i).isChecked())
                shoppingCartIds += mShoppingCartList.get(i).getId().toString() + ",";
        }
        // With nothing checked no order is sent.
        if(StringUtil.isEmpty(shoppingCartIds)) {
            Result.ShowMessage(getActivity(), "请选择要结算的商品");
        } else {
            // Drops the last comma, e.g. rows 12 and 15 checked give "12,15," then "12,15".
            shoppingCartIds = shoppingCartIds.substring(0, shoppingCartIds.length() - 1);
            // The order is keyed by the member number, placed for the current shop, and uses the
            // self pickup receive type.
            String sLParam = "key=" + mSearch
                    + "&shopId=" + GlobalVariable.getShopId()
                    + "&shoppingCartIds=" + shoppingCartIds
                    + "&recieveType=" + Order.OrderRecieveType.SELF.getValue();
            System.out.println("生成订单:"
                    + GlobalVariable.getUrlAddress() + "order/createbykey.json?"
                    + sLParam);

            GetPosUtil.buildDialog(getActivity());
            GetPosUtil.getJsonString(getActivity(), "order/createbykey", sLParam,
                    new GetPosUtil.CallBack() {
                        public void callBack(String sJson) {
                            GetPosUtil.cancelDialog();
                            if (!sJson.isEmpty()) {
                                System.out.println(sJson);
                                Gson gson = new Gson();
                                mOrdersResult = gson.fromJson(sJson, OrdersResult.class);
                                if (mOrdersResult.isSucceed(getActivity())) {
                                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                                    // Opens the order screen with the id of the first order in the
                                    // reply.
                                    intent.putExtra("OrderId", mOrdersResult.datas.orders.get(0).getId());
                                    startActivity(intent);
                                }
                            } else {
                                Result.ShowMessage(getActivity(), R.string.warning_offline);
                            }
                        }
                    });
        }
    }
    /**
     * 计算价格
     */
    private void calculate(){
        // Asks the server for the price of the checked rows; both labels are set only from its
        // reply.
        String shoppingCartIds = new String();
        for(int i=0;i<mShoppingCartList.size();i++) {
            if(mShoppingCartList.get(i).isChecked())
                shoppingCartIds += mShoppingCartList.get(i).getId().toString() + ",";
        }
        // With no row checked, both labels show zero and no request is made.
        if(StringUtil.isEmpty(shoppingCartIds)) {
            mTvTotalMoney.setText("合计：¥0.00");
            mTvMoney.setText("实付款：¥0.00");
        } else {
            shoppingCartIds = shoppingCartIds.substring(0, shoppingCartIds.length() - 1);
            String sLParam = "shoppingCartIds=" + shoppingCartIds;
            System.out.println("计算购物车商品价格:"
                    + GlobalVariable.getUrlAddress() + "cart/calculate.json?"
                    + sLParam);

            // Each recalculation shows the blocking dialog, including the one after every checkbox
            // click.
            GetPosUtil.buildDialog(getActivity());
            GetPosUtil.getJsonString(getActivity(), "cart/calculate", sLParam,
                    new GetPosUtil.CallBack() {
                        public void callBack(String sJson) {
                            GetPosUtil.cancelDialog();
                            if (!sJson.isEmpty()) {
                                Gson gson = new Gson();
                                mTotalMoneyResult = gson.fromJson(sJson,TotalMoneyResult.class);
                                if (mTotalMoneyResult.isSucceed(getActivity())) {
                                    // totalMoney fills the sum label and money the amount-to-pay
                                    // label, both through StringUtil.formatMoney.
                                    mTvTotalMoney.setText("合计：¥" + StringUtil.formatMoney(mTotalMoneyResult.datas.totalMoney));
                                    mTvMoney.setText("实付款：¥"+ StringUtil.formatMoney(mTotalMoneyResult.datas.money));
                                }
                            } else {
                                Result.ShowMessage(getActivity(), R.string.warning_offline);
                            }
                        }
                    });
        }
    }
    /**
     * 更改购物车商品数目
     */
    private void update(Long shoppingCartId, Integer count){
        // Sends the row id, the +1 or -1 change and the member number.
        String sLParam = "shoppingCartId=" + shoppingCartId
                    + "&quantity=" + count
                    +"&lable="+mSearch;
            System.out.println("更改购物车商品数目:"
                    + GlobalVariable.getUrlAddress() + "cart/update.json?"
                    + sLParam);

            GetPosUtil.buildDialog(getActivity());
            GetPosUtil.getJsonString(getActivity(), "cart/update", sLParam,
                    new GetPosUtil.CallBack() {
                        public void callBack(String sJson) {
                            GetPosUtil.cancelDialog();
                            if (!sJson.isEmpty()) {
                                Gson gson = new Gson();
                                mShoppingCartListResult = gson.fromJson(sJson,ShoppingCartListResult.class);
                                if (mShoppingCartListResult.isSucceed(getActivity())) {
                                   // Only the totals are refreshed here; the reply is stored but
                                   // the rows are not replaced.
                                   calculate();
                                }
                            } else {
                                Result.ShowMessage(getActivity(), R.string.warning_offline);
                            }
                        }
                    });
    }

    /**
     * 删除购物车商品
     */
    private void delete(Long shoppingCartId){
        // Unlike the other cart calls, the lable here is the fixed value shopAssistant rather than
        // the member number.
        String sLParam = "shoppingCartId=" + shoppingCartId
                +"&lable=shopAssistant";
        System.out.println("删除购物车商品:"
                + GlobalVariable.getUrlAddress() + "cart/delete.json?"
                + sLParam);

        GetPosUtil.getJsonString(getActivity(), "cart/delete", sLParam,
                new GetPosUtil.CallBack() {
                    public void callBack(String sJson) {
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mShoppingCartListResult = gson.fromJson(sJson,ShoppingCartListResult.class);
                            if (mShoppingCartListResult.isSucceed(getActivity())) {
                                // After a delete the whole cart is fetched again so the rows match
                                // the server.
                                getShoppingCartList();
                            }
                        } else {
                            Result.ShowMessage(getActivity(), R.string.warning_offline);
                        }
                    }
                });
    }

    /**
     * 添加商品到购物车
     * @param goodsNo 商品编号
     * @param quantity 商品数目
     */
    private void addGoods(String goodsNo, Integer quantity) {
        // Adds goods by number under the member's cart; the scan path always passes a quantity of
        // 1.
        String sLParam = "goodsNo=" + goodsNo
                        + "&companyId=" + GlobalVariable.getCompanyId()
                        + "&quantity=" + quantity
                        + "&lable=" + mSearch;
        System.out.println("添加商品到购物车:"
                + GlobalVariable.getUrlAddress() + "cart/add.json?"
                + sLParam);

        GetPosUtil.getJsonString(getActivity(), "cart/add", sLParam,
                new GetPosUtil.CallBack() {
                    public void callBack(String sJson) {
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            // The reply is parsed as a full cart list and replaces the rows
                            // directly, without a separate reload.
                            mShoppingCartListResult = gson.fromJson(sJson,ShoppingCartListResult.class);
                            if (mShoppingCartListResult.isSucceed(getActivity())) {
                                setView();
                                if (mShoppingCartListResult.datas != null)
                                    mAdapter.setUrl(mShoppingCartListResult.datas.fileBaseUrl);
                                mAdapter.notifyDataSetChanged();
                                // The pull-to-refresh is stopped only on a successful add.
                                mListView.stopRefresh();
                                calculate();
                            }
                        } else {
                            Result.ShowMessage(getActivity(),R.string.warning_offline);
                        }
                    }
                });
    }

    /**
     * Reports true for an empty list, because no row is unchecked.
     */
    private boolean isAllSelect() {
        for (int i = 0;i < mShoppingCartList.size(); i++) {
            if(!mShoppingCartList.get(i).isChecked()) return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the scan started from the title bar, request code 0, is handled.
        if(requestCode == 0) {
            // Only a result code of 0 with extras is read; other results are ignored silently.
            if(resultCode == 0) {
                Bundle bd = intent != null ? intent.getExtras() : null;
                if(bd != null) {
                    String sCode = bd.getString("Code");
                    String sFlag = "goodsId";
                    // A code without the text goodsId is rejected as an unknown product.
                    int index = sCode.indexOf(sFlag);
                    if (-1 != index) {
                        // The goods number is everything after the last '=', e.g. a code ending in
                        // goodsId=123 gives "123".
                        int startIndex = sCode.lastIndexOf('=');
                        String sId = sCode.substring(startIndex + 1,sCode.length());
                        addGoods(sId,1);
                    } else {
                        Result.ShowMessage(getActivity(), "商品不存在");
                    }
                }
            }
        }
    }
}
