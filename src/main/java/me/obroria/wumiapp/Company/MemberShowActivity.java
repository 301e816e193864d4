/*
 * Shows one member's details under a title bar and four tab buttons, and swaps the fragment in
 * R.id.content_view when a tab is tapped. onCreate reads the Member passed in the intent under
 * "Member", adds the info fragment as the first content, then wires the title bar and the tabs.
 * The member reaches the fragments in two ways: the info fragment receives it through newInstance,
 * while the recharge fragment asks this activity for the id through getMemberId. Each tab click
 * marks its own button as selected, resets the other three, recolors the line under the tabs and
 * replaces the current fragment.
 */
package me.obroria.wumiapp.Company;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Member;

/**
 * 会员主界面
 */
public class MemberShowActivity extends HideKeyActivity {
    /**
     * Set once in onCreate from the intent extra; getMemberId and the info tab read it afterwards.
     */
    private Member mMember;
    private View mLineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_member_show);

        // Must run before any fragment is created, since the info fragment is built from this
        // object and the recharge fragment later reads its id through getMemberId.
        mMember = (Member) getIntent().getSerializableExtra("Member");
        mLineView = findViewById(R.id.line);
        // Uses add because the container starts empty; the tab handlers use replace, so only one
        // fragment is held in the container at a time.
        getFragmentManager().beginTransaction().add(R.id.content_view, MemberInfoFragment.newInstance(mMember)).commit();
        initTitle();
        initView();
    }

    //获取会员ID
    public Long getMemberId(){
        // MemberRechargeFragment calls this in onCreateView to build its request path, so it
        // depends on mMember having been read from the intent first.
        return mMember.getId();
    }

    private void initTitle(){
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        View left = include.findViewById(R.id.left_tag);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) include.findViewById(R.id.center_tag);
        title.setText("会员管理");
        View right = include.findViewById(R.id.right_tag);
        // The right slot of the shared title bar is hidden because this screen has no action for
        // it.
        right.setVisibility(View.GONE);
    }

    /**
     * Each handler sets its own button to the "2" image and the other three to the "1" image, so
     * exactly one tab looks selected. The buttons are final so that every anonymous listener can
     * reach all four of them.
     */
    private void initView(){
        final ImageButton btnInfo = (ImageButton) findViewById(R.id.btn_info);
        final ImageButton btnConsume = (ImageButton) findViewById(R.id.btn_consume);
        final ImageButton btnRecharge = (ImageButton) findViewById(R.id.btn_recharge);
        final ImageButton btnGoods = (ImageButton) findViewById(R.id.btn_goods);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnInfo.setImageResource(R.mipmap.c_member_info2);
                btnConsume.setImageResource(R.mipmap.c_member_consume1);
                btnRecharge.setImageResource(R.mipmap.c_member_rechargelog1);
                btnGoods.setImageResource(R.mipmap.c_member_exchangelog1);
                mLineView.setBackgroundColor(Color.parseColor("#0FCE82"));
                // A fresh info fragment is made on each tap, built from the same mMember.
                getFragmentManager().beginTransaction().replace(R.id.content_view, MemberInfoFragment.newInstance(mMember)).commit();
            }
        });
        btnConsume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnInfo.setImageResource(R.mipmap.c_member_info1);
                btnConsume.setImageResource(R.mipmap.c_member_consume2);
                btnRecharge.setImageResource(R.mipmap.c_member_rechargelog1);
                btnGoods.setImageResource(R.mipmap.c_member_exchangelog1);
                mLineView.setBackgroundColor(Color.parseColor("#A985E0"));
                getFragmentManager().beginTransaction().replace(R.id.content_view, new MemberConsumFragment()).commit();
            }
        });
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnInfo.setImageResource(R.mipmap.c_member_info1);
                btnConsume.setImageResource(R.mipmap.c_member_consume1);
                btnRecharge.setImageResource(R.mipmap.c_member_rechargelog2);
                btnGoods.setImageResource(R.mipmap.c_member_exchangelog1);
                mLineView.setBackgroundColor(Color.parseColor("#FF335C"));
                // The recharge fragment takes no arguments; it fetches the member id from this
                // activity when its view is created.
                getFragmentManager().beginTransaction().replace(R.id.content_view, new MemberRechargeFragment()).commit();
            }
        });
        btnGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnInfo.setImageResource(R.mipmap.c_member_info1);
                btnConsume.setImageResource(R.mipmap.c_member_consume1);
                btnRecharge.setImageResource(R.mipmap.c_member_rechargelog1);
                btnGoods.setImageResource(R.mipmap.c_member_exchangelog2);
                mLineView.setBackgroundColor(Color.parseColor("#EBCA48"));
                getFragmentManager().beginTransaction().replace(R.id.content_view, new MemberExchangeFragment()).commit();
            }
        });
    }
}
