/*
 * Fragment listing the company's recharge rules, fetched from rechargerule/list with the company
 * id every time it starts. The parsed reply lands in mRechargeRuleListResult, and setListData
 * rebuilds two parallel lists: the rules themselves and the display maps the SimpleAdapter binds.
 * Tapping a row opens RechargeRuleAddActivity with that rule to edit it, the right header button
 * opens it empty to create one, and the left button toggles the MainActivity menu.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.RechargeRuleListResult;
import me.obroria.wumiapp.entity.RechargeRule;
import me.obroria.wumiapp.entity.Result;

public class RechargeRuleListFragment extends Fragment {
    private View mView;
    private SimpleAdapter mSimpleAdapter;
    private ListView mListView;
    /**
     * The adapter keeps this exact list, so setListData clears and refills it rather than
     * assigning a new one.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
    /**
     * Kept index-aligned with mListItems so a tapped row position picks the matching rule.
     */
    private List<RechargeRule> mRechargeRuleList = new ArrayList<RechargeRule>();
    /**
     * Latest parsed reply; setListData reads it after a successful request.
     */
    private RechargeRuleListResult mRechargeRuleListResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_rechargerule_list, container,
                false);
        initTitle();
        initView();
        return mView;
    }

    private void initTitle() {
        RelativeLayout relativeLayout = (RelativeLayout) mView
                .findViewById(R.id.include);
        TextView center_tag = (TextView) relativeLayout
                .findViewById(R.id.center_tag);
        center_tag.setText("充值活动");
        relativeLayout.findViewById(R.id.left_tag).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).toggle();
                    }
                });
        ImageView ivRight = (ImageView) relativeLayout
                .findViewById(R.id.right_tag);
        ivRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        RechargeRuleAddActivity.class);
                // No RechargeRule extra is added, so the add screen opens in create mode.
                startActivity(intent);
            }
        });
    }

    private void initView() {
        mListView = (ListView) mView.findViewById(R.id.listView);
        // Keys bind to view ids by array position; the "Status" key is filled with the payment
        // type label in setListData, not the rule's status.
        mSimpleAdapter = new SimpleAdapter(
                getActivity(),
                mListItems,
                R.layout.item_recharge_rule,
                new String[] { "ShopName", "Status", "Title", "Date",
                        "Money1", "Money2" },
                new int[] { R.id.shopname, R.id.status, R.id.title, R.id.date, R.id.money1, R.id.money2 });
        mListView.setAdapter(mSimpleAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent(getActivity(),
                        RechargeRuleAddActivity.class);
                // Works because setListData adds rules and row maps in the same order.
                intent.putExtra("RechargeRule", (Serializable)(mRechargeRuleList.get(position)));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the list shows, also on returning from the add screen.
        getRechargeRuleList();
    }

    /**
     * When datas is null both lists are left as they were, so the previous rows stay on screen.
     */
    private void setListData() {
        if (mRechargeRuleListResult.datas != null) {
            mListItems.clear();
            mRechargeRuleList.clear();
            int iSize = mRechargeRuleListResult.datas.rechargeRules.size();
            for (int i = 0; i < iSize; i++) {
                mRechargeRuleList.add(mRechargeRuleListResult.datas.rechargeRules.get(i));
            }
            iSize = mRechargeRuleList.size();
            for (int i = 0; i < iSize; i++) {
                Map<String, Object> listItemTem = new HashMap<String, Object>();
                listItemTem.put("ShopName", mRechargeRuleList.get(i).getShop().getName());
                listItemTem.put("Title", mRechargeRuleList.get(i).getTitle());
                // Each row's date is the formatted start and end joined with "-".
                listItemTem.put("Date", GlobalVariable.getDateForamt(mRechargeRuleList.get(i).getStartTimeStr())
                        + "-"+GlobalVariable.getDateForamt(mRechargeRuleList.get(i).getEndTimeStr()));
                // Any type other than cash or Alipay shows as 所有, the same fallback the add screen
                // uses.
                if(RechargeRule.TYPE_CASH == mRechargeRuleList.get(i).getType()){
                    listItemTem.put("Status", "现金");
                }
                else if(RechargeRule.TYPE_ALIPAY == mRechargeRuleList.get(i).getType()){
                    listItemTem.put("Status", "支付宝");
                }
                else listItemTem.put("Status", "所有");
                // Both amounts get a ¥ prefix on their default string form; Money1 is actualMoney
                // and Money2 is money, as on the add screen.
                listItemTem.put("Money1", "¥"+mRechargeRuleList.get(i).getActualMoney());
                listItemTem.put("Money2", "¥"+mRechargeRuleList.get(i).getMoney());
                mListItems.add(listItemTem);
            }
        }
    }

    private void getRechargeRuleList() {
        // companyId is the only parameter, so the list covers the company's rules across its
        // shops.
        StringBuilder sLParam = new StringBuilder("companyId="
                + GlobalVariable.getCompanyId());
        System.out.println("获取充值记录:" + GlobalVariable.getUrlAddress()
                + "rechargerule/list.json?" + sLParam);
        // The dialog stays up until the callback dismisses it, whether or not the reply is empty.
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), "rechargerule/list",
                sLParam.toString(), new GetPosUtil.CallBack() {

                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mRechargeRuleListResult = gson.fromJson(sJson,
                                    RechargeRuleListResult.class);
                            if (mRechargeRuleListResult
                                    .isSucceed(getActivity())) {
                                // The adapter shares mListItems, so it must be notified after the
                                // refill to redraw.
                                setListData();
                                mSimpleAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // An empty reply is treated as no network, and the old rows stay.
                            Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                        }
                    }
                });
    }
}
