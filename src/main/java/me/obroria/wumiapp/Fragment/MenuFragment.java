/*
 * Builds the app's side navigation menu as a two-level expandable list, with a different set of
 * entries for company users, shop users, or both. SetMenuList fills parallel lists of group names,
 * icons and child-label arrays, and records which groups expand. InitMap then maps each clickable
 * label to the Fragment that should open for it. The adapter in onActivityCreated renders those
 * lists. Clicks on leaf groups and on children hand the raw label to the host activity through
 * Callbacks, and clicks on per-shop groups also record the current shop in GlobalVariable.
 */
package me.obroria.wumiapp.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.obroria.wumiapp.Company.ConsumeApproveFragment;
import me.obroria.wumiapp.Company.ConsumeListFragment;
import me.obroria.wumiapp.Company.ConsumeReturnApproveFragment;
import me.obroria.wumiapp.Company.ExchangeListFragment;
import me.obroria.wumiapp.Company.GoodsListFragment;
import me.obroria.wumiapp.Company.IntegralActivityListFragment;
import me.obroria.wumiapp.Company.IntegralFragment;
import me.obroria.wumiapp.Company.MemberListFragment;
import me.obroria.wumiapp.Company.NewsListFragment;
import me.obroria.wumiapp.Company.RechargeListFragment;
import me.obroria.wumiapp.Company.RechargeRuleListFragment;
import me.obroria.wumiapp.Company.RechargeReturnApproveFragment;
import me.obroria.wumiapp.Company.ShopListFragment;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Shop.ConsumeFragment;
import me.obroria.wumiapp.Shop.ConsumeReturnApplyFragment;
import me.obroria.wumiapp.Shop.ExchangeFragment;
import me.obroria.wumiapp.Shop.GoodsQueryFragment;
import me.obroria.wumiapp.Shop.OrderListFragment;
import me.obroria.wumiapp.Shop.PayListFragment;
import me.obroria.wumiapp.Shop.RechargeFragment;
import me.obroria.wumiapp.Shop.RechargeReturnApplyFragment;
import me.obroria.wumiapp.Shop.ShoppingCartListFragment;

public class MenuFragment extends Fragment {

    /**
     * Set from the host activity in onAttach and cleared in onDetach; both click listeners call
     * it, so they rely on the fragment being attached.
     */
    private Callbacks mCallbacks;//interface Callbacks的引用

    /**
     * Receives the label of a clicked leaf group or child entry, exactly as stored in the lists,
     * without the display padding; these are the same strings used as keys in mMap.
     */
    public interface Callbacks {
        void onItemSelected(String ExpandableItemName);
    }

    private View mView;
    /**
     * The i-th entries of mParentItemList, mParentImageList and mChildItemList together describe
     * group i, so SetMenuList must add to all three in the same group order.
     */
    private List<String > mParentItemList = new ArrayList<String>();//ParentView名称
    private List<Integer> mParentImageList = new ArrayList<Integer>();//ParentView图标
    private List<String []> mChildItemList = new ArrayList<String []>();//ChildView名称
    /**
     * Groups whose positions are listed here expand to show children and get an arrow; any other
     * group acts as a single clickable entry and its {""} child array is never shown.
     */
    private List<Integer> mHasChild = new ArrayList<Integer>();//有child的项目序号

    /**
     * Row 8 holds the per-shop menu, shared by every shop group. InitMap reads its 11 labels by
     * position, so reordering them changes which Fragment each label opens. Rows of {""} are
     * placeholders for groups without sub-entries.
     */
    private String mChildItemText[][]={{""},{""},{"充值记录","消费记录","兑换记录"},//[0]首页 [1]分店管理 [2]记录查询
            {""},//兑换管理
            {""},//会员管理
            {"积分规则","积分活动","充值活动"},//积分管理
            {"消费退换审核","充值退换审核"},//退换审核
            {""},//店铺通知
            {"购物结算","余额充值","兑换商品","库存查询","消费退换申请", "消费退换查看", "充值退换申请","充值退换查看","订单管理","现场购物","支付管理"},//分店
            {""}};//退出

    /**
     * For a company user whose company type is not 2, the groups are 0 home, 1 shop management, 2
     * records, 3 exchange, 4 members, 5 points, 6 return approval, 7 notices, then shops, then
     * exit. Type 2 inserts consume approval at 2 and shifts everything after it by one.
     */
    private void SetMenuList(){
        //首页
        mParentItemList.add("首页");
        mParentImageList.add(R.mipmap.menu_home);
        mChildItemList.add(mChildItemText[0]);

        //如果登录用户是企业用户
        if(GlobalVariable.getIsCompanyUser()) {
            //分店管理
            mParentItemList.add("分店管理");
            mParentImageList.add(R.mipmap.menu_shop);
            //公司类型为2时有消费审核
            if (GlobalVariable.getCompanyType()!=null&&2==GlobalVariable.getCompanyType()) {
                //消费审核
                mParentItemList.add("消费审核");
                mParentImageList.add(R.mipmap.menu_consum_approve);
            }
            mParentItemList.add("记录查询");
            mParentItemList.add("兑换管理");
            mParentItemList.add("会员管理");
            mParentItemList.add("积分管理");
            mParentItemList.add("退换审核");
            mParentItemList.add("店铺通知");
            mParentImageList.add(R.mipmap.menu_topup);
            mParentImageList.add(R.mipmap.menu_goods);
            mParentImageList.add(R.mipmap.menu_vip);
            mParentImageList.add(R.mipmap.menu_integral);
            mParentImageList.add(R.mipmap.menu_return);
            mParentImageList.add(R.mipmap.menu_release);

            // Child arrays are added after all names and icons, in the same group order, so that
            // index i still lines up across the three lists.
            mChildItemList.add(mChildItemText[1]);//分店管理
            //公司类型为2时有消费审核
            if (GlobalVariable.getCompanyType() != null && 2 == GlobalVariable.getCompanyType()) {
                // A separate placeholder array for the approval group, since mChildItemText has no
                // row for it.
                mChildItemList.add(new String[]{""});//消费审核
            }
            mChildItemList.add(mChildItemText[2]);
            mChildItemList.add(mChildItemText[3]);
            mChildItemList.add(mChildItemText[4]);
            mChildItemList.add(mChildItemText[5]);
            mChildItemList.add(mChildItemText[6]);
            mChildItemList.add(mChildItemText[7]);


            if (GlobalVariable.getCompanyType() != null && 2 == GlobalVariable.getCompanyType()){
            mHasChild.add(3);
            mHasChild.add(6);
            mHasChild.add(7);}//加了消费审核mParentItemList的序号是2,5,6都加1
            else{
                mHasChild.add(2);
                mHasChild.add(5);
                mHasChild.add(6);
            }
            //如果分店用户
            if(GlobalVariable.getIsShopUser()) {

                // Shop names are read at the same positions as the id list, so getShopNameList
                // must have at least as many entries as getShopIdList.
                int iShopSize = GlobalVariable.getShopIdList().size();
                for (int i = 0; i < iShopSize; i++) {
                    mParentItemList.add(GlobalVariable.getShopNameList().get(i));
                    mParentImageList.add(R.mipmap.menu_subbranch);
                    mChildItemList.add(mChildItemText[8]);
                    if (GlobalVariable.getCompanyType() != null && 2 == GlobalVariable.getCompanyType()){
                        // For example, with two shops and company type 2 the shop groups sit at 9
                        // and 10, and exit follows at 11.
                        mHasChild.add(i+9);//加了消费审核后分店从序号9开始
                    } else{
                        mHasChild.add(i+8);
                    }

                }

            }

        }

        //如果登录用户是分店用户
        else if(GlobalVariable.getIsShopUser()){

            // For a shop-only user the groups are 0 home, 1 records, 2 members, 3 notices, then
            // one group per shop from position 4, then exit.
            mParentItemList.add("记录查询");
            mParentItemList.add("会员管理");
            mParentItemList.add("店铺通知");
            mParentImageList.add(R.mipmap.menu_topup);
            mParentImageList.add(R.mipmap.menu_vip);
            mParentImageList.add(R.mipmap.menu_release);

            mChildItemList.add(mChildItemText[2]);
            mChildItemList.add(mChildItemText[3]);
            mChildItemList.add(mChildItemText[7]);

            int iShopSize =GlobalVariable.getShopIdList().size();
            for(int i=0;i<iShopSize;i++){
                mParentItemList.add(GlobalVariable.getShopNameList().get(i));
                mParentImageList.add(R.mipmap.menu_subbranch);
                mChildItemList.add(mChildItemText[8]);
                mHasChild.add(i+4);
            }
            // Records is the only fixed group with children here; members and notices use
            // placeholder arrays.
            mHasChild.add(1);//记录查询
        }

        //退出
        mParentItemList.add("安全退出");
        mParentImageList.add(R.mipmap.menu_exit);
        mChildItemList.add(mChildItemText[9]);//退出

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must be inflated here because onActivityCreated looks up the list view
        // through mView.
        mView=inflater.inflate(R.layout.fragment_menu, container, false);
        SetMenuList();
        // Must run after SetMenuList, because it reads the group and child lists by position.
        InitMap();


        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter reads the lists directly, and group and child positions are simply list and
        // array indices.
        final ExpandableListAdapter adapter = new BaseExpandableListAdapter(){

            public int getGroupCount() {
                return mParentItemList.size();
            }

            public int getChildrenCount(int groupPosition) {
                // A placeholder {""} array counts as one child.
                return mChildItemList.get(groupPosition).length;
            }

            public Object getGroup(int groupPosition) {
                return mParentItemList.get(groupPosition);
            }

            public Object getChild(int groupPosition, int childPosition) {
                // The leading spaces only indent the label on screen; the click listener reads the
                // array directly, so the callback string has no padding.
                return "       "+mChildItemList.get(groupPosition)[childPosition];
            }

            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            public long getChildId(int groupPosition, int childPosition) {
                // Ids are the positions themselves, which stay stable only while the lists are not
                // changed after the adapter is set.
                return childPosition;
            }

            public boolean hasStableIds() {
                return true;
            }

            // Builds a new row on every call and does not reuse convertView. With a 1080×1920
            // screen, wItem is 864 and hItem is 153, which gives a 43 px left padding, an 86×76
            // icon and a 604×153 label.
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                int wItem = (int) (GlobalVariable.getWidth() * 0.8);
                int hItem = (int) (GlobalVariable.getHeight() * 0.08);
                LinearLayout ll = new LinearLayout(getActivity());
                ll.setGravity(Gravity.CENTER_VERTICAL);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setPadding((int)(wItem*0.05),0,0,0);

                ImageView logo = new ImageView(getActivity());
                logo.setImageResource(mParentImageList.get(groupPosition));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (wItem * 0.1),(int)(hItem*0.5));
                logo.setLayoutParams(params);
                ll.addView(logo);

                TextView textView = getTextView(wItem, hItem);
                textView.setText(getGroup(groupPosition).toString());
                ll.addView(textView);

                // SetMenuList never adds a position twice, so at most one arrow is appended per
                // row.
                for(int i=0;i<mHasChild.size();i++) {
                    if (groupPosition ==mHasChild.get(i)) {
                        ImageView imagedown = new ImageView(getActivity());

                        if (isExpanded) {
                            imagedown.setImageResource(R.mipmap.menu_down);
                            // The expanded arrow swaps width and height compared with the
                            // collapsed one: 45×86 against 86×45 in the 1080×1920 example.
                            ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams((int)(hItem*0.3),(int) (wItem * 0.1));
                            imagedown.setLayoutParams(params1);
                            ll.addView(imagedown);
                        } else {
                            imagedown.setImageResource(R.mipmap.menu_right);
                            ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams((int) (wItem * 0.1),(int)(hItem*0.3));
                            imagedown.setLayoutParams(params1);
                            ll.addView(imagedown);
                        }
                    }
                }



                return ll;
            }

            // Shared by group and child rows so that both use the same 70%-of-wItem label width,
            // text size and grey colour.
            private TextView getTextView(int wItem,int hItem) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (wItem*0.7),hItem);
                TextView textView = new TextView(getActivity());
                textView.setLayoutParams(lp);
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setPadding(20, 0, 0, 0);
                textView.setTextSize(15);
                textView.setTextColor(Color.rgb(200,200,200));
                return textView;
            }

            // Child rows have only the padded label, with no icon or arrow.
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                LinearLayout ll = new LinearLayout(getActivity());
                ll.setGravity(Gravity.CENTER_VERTICAL);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                int wItem = (int)(GlobalVariable.getWidth()*0.8);
                int hItem = (int)(GlobalVariable.getHeight()*0.08);
                TextView textView = getTextView(wItem,hItem);
                textView.setText(getChild(groupPosition, childPosition).toString());
                ll.addView(textView);
                return ll;
            }

            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        };

//运用adapter来对ExpandableListView进行成员的赋值
        final ExpandableListView expandableListView = (ExpandableListView)mView.findViewById(R.id.expandableListView);
        expandableListView.setAdapter(adapter);
        // Removes the list's built-in expand indicator; getGroupView draws its own arrows for the
        // groups in mHasChild.
        expandableListView.setGroupIndicator(null);
        expandableListView.setVerticalScrollBarEnabled(false);
//对ExpandableListView进行展开和点击监听

        //确保展开一个其他自动关闭
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

                // Collapses every group other than the one just expanded, so at most one group is
                // open at a time.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (groupPosition != i)// 关闭其他分组
                        if (expandableListView.isGroupExpanded(groupPosition))
                            expandableListView.collapseGroup(i);
                }
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                //根据点击的分组设置当前分店
                int iShopSize =GlobalVariable.getShopIdList().size();
                if(GlobalVariable.getIsCompanyUser()&&GlobalVariable.getCompanyType()!=null&&2==GlobalVariable.getCompanyType()){
                    if(groupPosition>=9&&groupPosition<iShopSize+9){
                        GlobalVariable.setShopId(GlobalVariable.getShopIdList().get(groupPosition-9));
                        GlobalVariable.setShopName(GlobalVariable.getShopNameList().get(groupPosition-9));
                    }

                }
                if(GlobalVariable.getIsCompanyUser()&&(GlobalVariable.getCompanyType()==null||2!=GlobalVariable.getCompanyType())){
                    if(groupPosition>=8&&groupPosition<iShopSize+8){
                        GlobalVariable.setShopId(GlobalVariable.getShopIdList().get(groupPosition-8));
                        GlobalVariable.setShopName(GlobalVariable.getShopNameList().get(groupPosition-8));
                    }

                }
                // Covers every user who is not a company user, matching the layout in which shops
                // start at 4.
                if(!GlobalVariable.getIsCompanyUser()){
                    if(groupPosition>=4&&groupPosition<iShopSize+4){
                        GlobalVariable.setShopId(GlobalVariable.getShopIdList().get(groupPosition-4));
                        GlobalVariable.setShopName(GlobalVariable.getShopNameList().get(groupPosition-4));
                    }

                }

                // Checks whether the clicked group is one that expands.
                boolean isHasChild=false;
                for(int i=0;i<mHasChild.size();i++)
                {
                    if(groupPosition==mHasChild.get(i)){
                        isHasChild=true;
                        break;
                    }

                }
                // Returning true consumes the click, so leaf groups fire the callback and never
                // expand; returning false lets the list toggle the group. The shop has already
                // been set above, before any of its children are clicked.
                if(!isHasChild){
                        mCallbacks.onItemSelected(mParentItemList.get(groupPosition));

                    return true;
                }
                return false;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {


                // All shop groups share one child array, so the label alone does not identify the
                // shop; the receiver depends on the shop id set when the group was clicked.
                mCallbacks.onItemSelected(mChildItemList.get(groupPosition)[childPosition]);
                return false;
            }
        });

    }
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Fails fast when the host activity cannot receive selections.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity必须实现Callback接口!");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Maps each clickable label to the Fragment to open. Labels are unique within a given layout,
     * so each key maps to a single Fragment.
     */
    public Map<String,Fragment> mMap;

    /**
     * Each entry is looked up by the same positions that SetMenuList produced, so the two methods
     * must change together.
     */
    public void InitMap(){
        mMap=new HashMap<String, Fragment>();
        mMap.put(mParentItemList.get(0),new HomeFragment());

        // Set to 1 when the consume approval group occupies position 2, shifting every later
        // position by one.
        int delta=0;
        if(GlobalVariable.getIsCompanyUser()) {
            mMap.put(mParentItemList.get(1),new ShopListFragment());
            //公司类型为2时有消费审核
            if(GlobalVariable.getCompanyType()!=null&&2==GlobalVariable.getCompanyType()) {
                delta = 1;
                mMap.put(mParentItemList.get(2), new ConsumeApproveFragment());
            }
            //记录查询
            mMap.put(mChildItemList.get(2+delta)[0],new RechargeListFragment());
            mMap.put(mChildItemList.get(2+delta)[1],new ConsumeListFragment());
            mMap.put(mChildItemList.get(2+delta)[2],new ExchangeListFragment());
            mMap.put(mParentItemList.get(3+delta), new GoodsListFragment());
            mMap.put(mParentItemList.get(4+delta), new MemberListFragment());
            mMap.put(mChildItemList.get(5+delta)[0], new IntegralFragment());
            mMap.put(mChildItemList.get(5+delta)[1], new IntegralActivityListFragment());
            mMap.put(mChildItemList.get(5+delta)[2], new RechargeRuleListFragment());
            // Passes true here and false for the shop-menu entries, so the same Fragment classes
            // serve both the company approval view and the shop view.
            mMap.put(mChildItemList.get(6+delta)[0],ConsumeReturnApproveFragment.newInstance(true));
            mMap.put(mChildItemList.get(6+delta)[1],RechargeReturnApproveFragment.newInstance(true));
            mMap.put(mParentItemList.get(7+delta), NewsListFragment.newInstance(true));
            if (GlobalVariable.getIsShopUser()){
                // 8+delta is the first shop group, whose array is shared by all shops, so these 11
                // entries cover every shop.
                mMap.put(mChildItemList.get(8+delta)[0], new ConsumeFragment());
                mMap.put(mChildItemList.get(8+delta)[1], new RechargeFragment());
                mMap.put(mChildItemList.get(8+delta)[2], new ExchangeFragment());
                mMap.put(mChildItemList.get(8+delta)[3], new GoodsQueryFragment());
                mMap.put(mChildItemList.get(8+delta)[4], new ConsumeReturnApplyFragment());
                mMap.put(mChildItemList.get(8+delta)[5], ConsumeReturnApproveFragment.newInstance(false));
                mMap.put(mChildItemList.get(8+delta)[6],new RechargeReturnApplyFragment());
                mMap.put(mChildItemList.get(8+delta)[7],RechargeReturnApproveFragment.newInstance(false));
                mMap.put(mChildItemList.get(8+delta)[8],new OrderListFragment());
                mMap.put(mChildItemList.get(8+delta)[9], new ShoppingCartListFragment());
                mMap.put(mChildItemList.get(8+delta)[10], new PayListFragment());
            }
        }
        else if (GlobalVariable.getIsShopUser()){
            // Delta is always 0 in this branch, because only company users get the approval group.
            mMap.put(mChildItemList.get(1+delta)[0],new RechargeListFragment());
            mMap.put(mChildItemList.get(1+delta)[1],new ConsumeListFragment());
            mMap.put(mChildItemList.get(1+delta)[2],new ExchangeListFragment());
            mMap.put(mParentItemList.get(2+delta), new MemberListFragment());
            mMap.put(mParentItemList.get(3+delta), NewsListFragment.newInstance(false));
            // Position 4 is the first shop group for a shop-only user.
            mMap.put(mChildItemList.get(4+delta)[0], new ConsumeFragment());
            mMap.put(mChildItemList.get(4+delta)[1], new RechargeFragment());
            mMap.put(mChildItemList.get(4+delta)[2], new ExchangeFragment());
            mMap.put(mChildItemList.get(4+delta)[3], new GoodsQueryFragment());
            mMap.put(mChildItemList.get(4+delta)[4], new ConsumeReturnApplyFragment());
            mMap.put(mChildItemList.get(4+delta)[5], ConsumeReturnApproveFragment.newInstance(false));
            mMap.put(mChildItemList.get(4+delta)[6],new RechargeReturnApplyFragment());
            mMap.put(mChildItemList.get(4+delta)[7],RechargeReturnApproveFragment.newInstance(false));
            mMap.put(mChildItemList.get(4+delta)[8],new OrderListFragment());
            mMap.put(mChildItemList.get(4+delta)[9], new ShoppingCartListFragment());
            mMap.put(mChildItemList.get(4+delta)[10], new PayListFragment());

        }

    }
}
