/*
 * Looks up a member by mobile number and tops up that member's balance, either directly on the
 * server or through an Alipay screen. A search requests the member/find endpoint, parses the reply
 * into mMemberResult and fills the member panel; both payment buttons then read that member's id.
 * A direct top-up sends shopId, memberId, amount and type to shop/recharege. On success it repeats
 * the search so the shown balance is refreshed. isClear decides whether leaving the screen also
 * wipes the search box.
 */
package me.obroria.wumiapp.Shop;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.MemberResult;
import me.obroria.wumiapp.entity.Result;

public class RechargeFragment extends Fragment {
    private View mView;
    /**
     * The last parsed member lookup, read by setView, topup and the Alipay button.
     */
    private MemberResult mMemberResult;
    private Result mResult;
    private TextView mTextBalance;
    private EditText mEditSearch;
    private EditText mEditTopUp;
    /**
     * Set to true when the menu is opened from the title bar and to false when the Alipay screen
     * starts. Returning from Alipay therefore keeps the searched number, while leaving through the
     * menu clears it in onPause.
     */
    private boolean isClear = false;
    /**
     * Sent as the type parameter of every direct top-up.
     */
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shop_recharge, container, false);
        initTitle();
        initView();
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The amount is wiped on every pause; the search text is wiped only when isClear is true.
        if (isClear) {
            mEditSearch.setText("");
        }
        mEditTopUp.setText("");
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the side menu marks the search text for clearing in onPause.
                isClear = true;
                ((MainActivity) getActivity()).toggle();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("会员充值");
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    private void initView() {
        RelativeLayout searchInclude = (RelativeLayout) mView.findViewById(R.id.include_search);
        Button btnSearch = (Button) searchInclude.findViewById(R.id.btn_search);
        mEditSearch = (EditText) searchInclude.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile);
        mEditTopUp = (EditText) mView.findViewById(R.id.topup_num);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sSearch = mEditSearch.getText().toString();
                // A blank search does nothing. A new search clears any amount already typed before
                // the lookup starts.
                if (sSearch != null & !sSearch.isEmpty()) {
                    mEditTopUp.setText("");
                    getMemberInfo(sSearch);
                }
            }
        });
        mView.findViewById(R.id.btn_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sTopUpMoney = mEditTopUp.getText().toString();
                // Both payment buttons validate with StringUtil.isMoney. They read mMemberResult,
                // so they show only while a member found by a search is shown.
                if (!StringUtil.isMoney(sTopUpMoney)) {
                    Result.ShowMessage(getActivity(), "充值金额不规范");
                } else {
                    // Keeps the searched number so it is still shown when the user comes back from
                    // the Alipay screen.
                    isClear = false;
                    Intent intent = new Intent(getActivity(), AlipayImageActivity.class);
                    // Money is passed on as the validated string, not converted to a number.
                    intent.putExtra("MemberId", mMemberResult.datas.member.getId());
                    intent.putExtra("Money", sTopUpMoney);
                    startActivity(intent);
                }
            }
        });
        mView.findViewById(R.id.btn_topup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sTopUpMoney = mEditTopUp.getText().toString();
                if (!StringUtil.isMoney(sTopUpMoney)) {
                    Result.ShowMessage(getActivity(), "充值金额不规范");
                } else {
                    topup(sTopUpMoney);
                }
            }
        });
    }

    /**
     * Fills or hides the member panel from mMemberResult. It is called only after isSucceed
     * accepted a lookup reply.
     */
    private void setView() {
        // A successful reply with no member means the number is not a member of this shop. The
        // detail views and buttons are then hidden, also those of an earlier member.
        if (mMemberResult.datas.member == null) {
            Result.ShowMessage(getActivity(), "搜索的用户不是本店会员");
            mView.findViewById(R.id.include_no_search).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.info_show).setVisibility(View.GONE);
            mView.findViewById(R.id.info_btn).setVisibility(View.GONE);
        } else {
            ((TextView) mView.findViewById(R.id.mobile))
                    .setText("手 机 号：" + mMemberResult.datas.member.getUser().getMobile());
            ((TextView) mView.findViewById(R.id.name))
                    .setText("姓      名：" + mMemberResult.datas.member.getRealName());
            ((TextView) mView.findViewById(R.id.sex))
                    .setText("性      别：" + mMemberResult.datas.member.getUser().getSexStr());
            ((TextView) mView.findViewById(R.id.createdate))
                    .setText("创建时间：" + GlobalVariable.getDateForamt(mMemberResult.datas.member.getCreateDateStr()));
            ((TextView) mView.findViewById(R.id.score))
                    .setText("会员积分：" + String.format("%.0f", mMemberResult.datas.member.getScore()));
            ((TextView) mView.findViewById(R.id.level))
                    .setText("会员等级：" + mMemberResult.datas.member.getLevel());
            mTextBalance = ((TextView) mView.findViewById(R.id.balance));
            // The balance is shown with two decimals, so 5 shows as "5.00". The score line above
            // rounds to a whole number, so 12.6 shows as "13".
            mTextBalance.setText(String.format("会员余额：%.2f", mMemberResult.datas.member.getBalance()));

            mView.findViewById(R.id.include_no_search).setVisibility(View.GONE);
            mView.findViewById(R.id.info_show).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.info_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests member/find/<companyId>/<mobile>. A progress dialog opens before the call and is
     * dismissed first in the callback, whatever the reply.
     */
    private void getMemberInfo(final String mobile) {
        String sWParam = "member/find/" + GlobalVariable.getCompanyId() + "/" + mobile;
        System.out.println("通过手机号获取会员信息:" + GlobalVariable.getUrlAddress() +
                sWParam + ".json");
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), sWParam, "",
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        // An empty reply is reported as a network problem. Otherwise isSucceed
                        // decides whether the panel is redrawn; a rejected reply leaves the panel
                        // as it was.
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mMemberResult = gson.fromJson(sJson, MemberResult.class);
                            if (mMemberResult.isSucceed(getActivity())) {
                                setView();
                            }
                        } else {
                            Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                        }
                    }
                });
    }

    /**
     * Builds a query such as shopId=3&memberId=12&amount=50.00&type=1 and sends it to
     * shop/recharege with a progress dialog.
     */
    private void topup(final String money) {
        StringBuilder sLParam = new StringBuilder();
        sLParam.append("shopId=").append(GlobalVariable.getShopId())
                .append("&memberId=").append(mMemberResult.datas.member.getId())
                .append("&amount=").append(money)
                .append("&type=").append(mType);
        System.out.println("会员充值:" + GlobalVariable.getUrlAddress() + "shop/recharege.json?" + sLParam);
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), "shop/recharege", sLParam.toString(),
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson, Result.class);
                            if (mResult.isSucceed(getActivity())) {
                                Result.ShowMessage(getActivity(), "充值成功");
                                // Repeats the lookup with the current search text to reload the
                                // balance, then clears the amount field.
                                getMemberInfo(mEditSearch.getText().toString());
                                mEditTopUp.setText("");
                            }
                        } else {
                            Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
                        }
                    }
                });
    }
}
