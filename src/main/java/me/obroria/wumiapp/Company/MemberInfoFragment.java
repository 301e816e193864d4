/*
 * Displays one member's basic profile in seven labelled text fields. newInstance stores the Member
 * in the fragment's arguments, onCreateView reads it back, and initView fills the fields from it.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Member;

/*
 * 会员关于界面1  基本信息
 */
public class MemberInfoFragment extends Fragment {
    private View mView;

    private Member mMember;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.company_member_info, container, false);
        // getArguments is used without a null check, so the fragment has to be made through
        // newInstance. initView reads mMember directly, so the "Member" key has to be present.
        if (getArguments().containsKey("Member")) { // 获取会员信息
            mMember = (Member) getArguments().getSerializable("Member");
        }
        initView();
        return mView;
    }

    public static MemberInfoFragment newInstance(Member member) {
        MemberInfoFragment newFragment = new MemberInfoFragment();
        Bundle args = new Bundle();
        // This is the key that onCreateView reads back.
        args.putSerializable("Member", member);
        newFragment.setArguments(args);
        return newFragment;
    }

    private void initView() {
        TextView mobile = (TextView) mView.findViewById(R.id.mobile);
        TextView name = (TextView) mView.findViewById(R.id.name);
        TextView sex = (TextView) mView.findViewById(R.id.sex);
        TextView balance = (TextView) mView.findViewById(R.id.balance);
        TextView score = (TextView) mView.findViewById(R.id.score);
        TextView level = (TextView) mView.findViewById(R.id.level);
        TextView date = (TextView) mView.findViewById(R.id.date);

        // The mobile and sex fields go through getUser, so a member without a user object cannot
        // be shown.
        mobile.setText("手机号：" + mMember.getUser().getMobile());
        name.setText("会员名：" + mMember.getRealName());
        sex.setText("性别：" + mMember.getUser().getSexStr());
        balance.setText("余额：" + StringUtil.formatMoney(mMember.getBalance()));
        // Math.floor drops the fraction but still gives a double, so a score of 12.7 shows as
        // 12.0.
        score.setText("积分：" + Math.floor(mMember.getScore().doubleValue()));
        level.setText("等级：" + mMember.getLevel());
        date.setText("时间：" + mMember.getCreateDateStr());
    }
}
