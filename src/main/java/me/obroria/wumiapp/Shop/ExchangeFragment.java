/*
 * Lets staff look up a shop member by mobile number and exchange points for one goods item. A
 * search calls getMemberInfo, whose reply fills the member panel through setView. The more button
 * opens GoodsSelectActivity, and onActivityResult stores the picked goods in mSelectGoods. The
 * exchange button posts shopId, the looked-up member's id and the goods id to shop/exchange; on
 * success it reloads the member to refresh the score and clears the selection. isClear decides
 * whether onPause wipes the selection and search box, so leaving for the goods screen keeps them
 * while leaving through the menu does not.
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
import me.obroria.wumiapp.entity.ExchangeGoods;
import me.obroria.wumiapp.entity.Result;

public class ExchangeFragment extends Fragment {

    private View mView;
    private EditText mEditSearch;
    private TextView mTextGoods;
    private TextView mTextNeedScore;
    private TextView mTextBalanceScore;
    /**
     * Set true when the menu button is used to leave and false while the goods screen is opened;
     * it starts false, so a pause before either keeps the entries.
     */
    private boolean isClear;

    /**
     * Goods chosen on the goods screen; null means nothing is chosen, and the exchange button then
     * only shows a message.
     */
    private ExchangeGoods mSelectGoods;
    /**
     * Latest member lookup; exchange reads the member id from it, so it must hold a found member
     * first.
     */
    private MemberResult mMemberResult;
    private Result mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shop_exchange, container, false);

        initTitle();
        initView();

        // initView must run first, since clearView writes to the text views it looks up.
        clearView();
        mEditSearch.setText("");

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Opening GoodsSelectActivity also pauses this fragment; isClear is false then, so the
        // selection made there survives the round trip.
        if (isClear){
            clearView();
            mEditSearch.setText("");
        }
    }

    private void initTitle() {
        RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClear = true;
                ((MainActivity) getActivity()).toggle();
            }
        });
        ((TextView) include.findViewById(R.id.center_tag)).setText("兑换商品");
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);
    }

    private void initView() {
        RelativeLayout searchInclude = (RelativeLayout) mView.findViewById(R.id.include_search);
        Button btnSearch = (Button) searchInclude.findViewById(R.id.btn_search);
        mEditSearch = (EditText) searchInclude.findViewById(R.id.edit_search);
        mEditSearch.setHint(R.string.hint_mobile);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sSearch = mEditSearch.getText().toString();
                // An empty box sends no lookup.
                if (sSearch != null & !sSearch.isEmpty()){
                    getMemberInfo(sSearch);
                }
            }
        });

        mView.findViewById(R.id.btn_exchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button shows only with a member's panel, since exchange reads memberId from
                // mMemberResult.
                if (mSelectGoods == null){
                    Result.ShowMessage(getActivity(),"请先选择要兑换的商品");
                } else {
                    exchange(mSelectGoods.getId(),mSelectGoods.getScore(),mEditSearch.getText().toString());
                }
            }
        });
        mView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClear = false;
                Intent intent = new Intent(getActivity(), GoodsSelectActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        mTextGoods = (TextView) mView.findViewById(R.id.goods);
        mTextNeedScore = (TextView) mView.findViewById(R.id.exchange_scroe);
    }

    private void getMemberInfo(String mobile){
        // The company id and mobile go into the path rather than the query, which is why the
        // parameter string passed below is empty.
        String sWParam = "member/find/" + GlobalVariable.getCompanyId()
                + "/" + mobile;
        System.out.println("通过手机号获取会员信息:" + GlobalVariable.getUrlAddress()
                + sWParam + ".json");
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(),sWParam,"",new GetPosUtil.CallBack(){
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()){
                    Gson gson = new Gson();
                    mMemberResult = gson.fromJson(sJson, MemberResult.class);
                    if (mMemberResult.isSucceed(getActivity())) {
                        setView();
                    }
                } else {
                    Result.ShowMessage(getActivity(),"请检查网络状态是否连接");
                }
            }
        });
    }

    private void setView(){
        // A successful lookup with no member means the number does not belong to a member of this
        // shop. The panel of an earlier member is hidden then, with its exchange button.
        if (mMemberResult.datas.member == null) {
            Result.ShowMessage(getActivity(),"搜索的用户不是本店会员");
            mView.findViewById(R.id.include_no_search).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.info).setVisibility(View.GONE);
        } else {
            ((TextView) mView.findViewById(R.id.mobile)).setText("手 机 号：" + mMemberResult.datas.member.getUser().getMobile());
            ((TextView) mView.findViewById(R.id.name)).setText("姓      名：" + mMemberResult.datas.member.getRealName());
            ((TextView) mView.findViewById(R.id.sex)).setText("性      别：" + mMemberResult.datas.member.getUser().getSexStr());
            ((TextView) mView.findViewById(R.id.createdate)).setText("创建时间：" + mMemberResult.datas.member.getCreateDateStr());

            mTextBalanceScore = (TextView) mView.findViewById(R.id.score);
            // The score is shown with no decimals, rounded half up: 120.6 shows as 121.
            mTextBalanceScore.setText(String.format("%.0f", mMemberResult.datas.member.getScore()));
            ((TextView) mView.findViewById(R.id.level)).setText("会员等级：" + mMemberResult.datas.member.getLevel());
            ((TextView) mView.findViewById(R.id.balance)).setText("会员余额：" + StringUtil.formatMoney(mMemberResult.datas.member.getBalance()));

            // A newly shown member starts with the goods labels showing nothing chosen.
            mTextGoods.setText("兑换产品：未选择");
            mTextNeedScore.setText("需要积分：0");

            mView.findViewById(R.id.include_no_search).setVisibility(View.GONE);
            mView.findViewById(R.id.info).setVisibility(View.VISIBLE);
        }
    }

    private void exchange(long goodsId, double amount, final String mobile){
        // Requests one unit of the goods for the member found by the last lookup.
        StringBuilder sLParam = new StringBuilder("shopId=" + GlobalVariable.getShopId()
                + "&memberId=" + mMemberResult.datas.member.getId() + "&amount=1"
                + "&goodsId=" + goodsId);
        System.out.println("兑换商品:" + GlobalVariable.getUrlAddress()
                + "shop/exchange.json?" + sLParam);
        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(),"shop/exchange",sLParam.toString(),new GetPosUtil.CallBack(){
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()){
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(getActivity())) {
                        Result.ShowMessage(getActivity(),"兑换成功");
                        // Looks the member up again by the mobile that was in the search box at
                        // click time, so the panel shows the refreshed score.
                        getMemberInfo(mobile);
                        // Runs at once while that lookup is still pending, so the selection is
                        // gone before the panel refreshes.
                        clearView();
                    }
                } else {
                    Result.ShowMessage(getActivity(),"请检查网络状态是否连接");
                }
            }
        });
    }

    private void clearView(){
        // Resets both labels and drops the selection, which blocks exchange until new goods are
        // picked.
        mTextGoods.setText("兑换产品：未选择");
        mTextNeedScore.setText("需要积分：0");
        mSelectGoods = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Bundle bundle;
        // Accepts only request 0 from the more button, with result code 0 and a "SelectGoods"
        // extra; any other reply leaves the current selection unchanged.
        if (intent != null) {
            if (requestCode == 0){
                if (resultCode == 0) {
                    bundle = intent.getExtras();
                    if (bundle != null) {
                        mSelectGoods = (ExchangeGoods) bundle.getSerializable("SelectGoods");
                        if (mSelectGoods != null){
                            mTextGoods.setText("兑换产品：" + mSelectGoods.getGoodsName());
                            // The second label shows the points the chosen goods needs.
                            mTextNeedScore.setText("需要积分：" + mSelectGoods.getScore());
                        }
                    }
                }
            }
        }
    }
}
