/*
 * Shows the home screen: a title bar, five value tiles, three animated action buttons and today's
 * date, filled from a company info request. onCreateView inflates the layout into mView, and
 * onActivityCreated then looks up every child through it, so the two must run in that order.
 * onActivityCreated sets up the title, binds each tile's value view into mTextView, wires the
 * buttons and only then calls getHomeInfo. getHomeInfo's callback writes the parsed figures into
 * those bound views.
 */
package me.obroria.wumiapp.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.obroria.wumiapp.Company.MemberAddActivity;
import me.obroria.wumiapp.Company.MemberListFragment;
import me.obroria.wumiapp.Company.NotifyListActivity;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.HomeInfoResult;
import me.obroria.wumiapp.UserInfoActivity;
import me.obroria.wumiapp.entity.Result;

public class HomeFragment extends Fragment {
    private View mView;
    private TextView mTextMessCount;
    /**
     * Value views of the tiles in binding order: index 0 is the first tile bound in
     * onActivityCreated, index 4 the last; getHomeInfo writes them by the same index.
     */
    private TextView[] mTextView=new TextView[5];
    /**
     * Replaced by each parsed response in getHomeInfo's callback.
     */
    private HomeInfoResult mHomeInfoResult;

    public HomeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept because initTitle, onActivityCreated and getHomeInfo find every view through mView;
        // all of them need this to have run first.
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        return mView;
    }
    /**
     * The left icon calls toggle() on the host activity, which must be a MainActivity or the cast
     * throws ClassCastException; the right icon opens UserInfoActivity.
     */
    public void initTitle()
    {
        RelativeLayout include=(RelativeLayout)mView.findViewById(R.id.include);

        include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).toggle();
            }
        });
        TextView title=  (TextView) include.findViewById(R.id.center_tag);
        // With a null or empty name the title keeps the text from the layout.
        if (GlobalVariable.getCompanyName()!=null&&!GlobalVariable.getCompanyName().isEmpty())
        {
            title.setText(GlobalVariable.getCompanyName());
            TextPaint mTextPaint = title.getPaint();
            // The first width is measured at the layout's own size; if it is already within the
            // limit the loop body never runs and no size is set.
            float textWidth = mTextPaint.measureText(title.getText().toString());
            // shrink the title until it fits in three quarters of the screen width
            for (int iTextSize=20;textWidth>GlobalVariable.getWidth()*0.75;) {
                // Sizes 19, 18, 17… are tried in sp, stopping at the first that fits; e.g. with a
                // 1080 px wide screen the limit is 810 px, and the loop ends at 2 even if the text
                // is still wider.
                iTextSize--;
                title.setTextSize(iTextSize);
                textWidth = mTextPaint.measureText(title.getText().toString());
                if(iTextSize<=2)
                    break;
            }
        }

        ImageView imageView=(ImageView) include.findViewById(R.id.right_tag);
        imageView.setImageResource(R.mipmap.home_system);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }
    /**
     * Requests "info/company" for the current company id, with a dialog shown until the callback
     * runs; the date label is set right after the call, whatever the response.
     */
    private void getHomeInfo()
    {
        String sLParam="companyId="+GlobalVariable.getCompanyId();
        System.out.println(GlobalVariable.getUrlAddress()+"info/company.json?"+sLParam);

        GetPosUtil.buildDialog(getActivity());
        GetPosUtil.getJsonString(getActivity(), "info/company", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                // An empty string is treated as offline and only shows a warning; the tiles keep
                // their previous text.
                if(!sJson.isEmpty()) {
                    Gson gson=new Gson();
                    mHomeInfoResult=gson.fromJson(sJson,HomeInfoResult.class);
                    // When this returns false nothing is written, so the tiles keep their previous
                    // text.
                    if(mHomeInfoResult.isSucceed(getActivity()))
                    {
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma on some devices.
                        mTextView[0].setText(String.format("%.2f",mHomeInfoResult.datas.smsBalance));
                        mTextView[1].setText(String.format("%.2f",GlobalVariable.nullToDouble(mHomeInfoResult.datas.accountBalance)));
                        // Stored back into the result so parseDouble gets a number: a null value
                        // shows as 0.00.
                        if(mHomeInfoResult.datas.todayRecharge==null)
                            mHomeInfoResult.datas.todayRecharge="0";
                        mTextView[2].setText(String.format("%.2f",Double.parseDouble(mHomeInfoResult.datas.todayRecharge)));
                        // %.0f rounds to a whole number, e.g. 12.6 shows as 13 after the prefix.
                        mTextView[3].setText("笔数："+String.format("%.0f",mHomeInfoResult.datas.todayTrade));
                        mTextView[4].setText("余额："+String.format("%.2f", mHomeInfoResult.datas.todayIncome));
                        mTextMessCount.setText(""+mHomeInfoResult.datas.messages);
                    }
                }else{
                    Result.ShowMessage(getActivity(), R.string.warning_offline);
                }
            }
        });
        // Today's date as zero-padded year-month-day in the device's time zone.
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(currentTime);
        Calendar.getInstance();
        ((TextView) mView.findViewById(R.id.date)).setText(dateString);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mView is already set here because onCreateView ran first; the tiles are bound before
        // getHomeInfo so its callback has views to write to.
        super.onActivityCreated(savedInstanceState);
        initTitle();
        mTextMessCount=(TextView)mView.findViewById(R.id.messagecount);
        // Each tile is a FrameLayout with image, name and value children; all five are set up the
        // same way.
        FrameLayout include_sms=(FrameLayout)mView.findViewById(R.id.sms);
        ((ImageView)include_sms.findViewById(R.id.image)).setImageResource(R.mipmap.home_f_sms);
        ((TextView)include_sms.findViewById(R.id.name)).setText("短信余额");
        mTextView[0] =((TextView)include_sms.findViewById(R.id.value)) ;
        final FrameLayout include_yimi=(FrameLayout)mView.findViewById(R.id.yimi);
        ((ImageView)include_yimi.findViewById(R.id.image)).setImageResource(R.mipmap.home_f_yimi);
        ((TextView)include_yimi.findViewById(R.id.name)).setText("账户余额");
        mTextView[1] =((TextView)include_yimi.findViewById(R.id.value)) ;
        FrameLayout include_nimi=(FrameLayout)mView.findViewById(R.id.nimi);
        ((ImageView)include_nimi.findViewById(R.id.image)).setImageResource(R.mipmap.home_f_nimi);
        ((TextView)include_nimi.findViewById(R.id.name)).setText("今日充值");
        mTextView[2] =((TextView)include_nimi.findViewById(R.id.value)) ;
        FrameLayout include_shopcart=(FrameLayout)mView.findViewById(R.id.shopcart);
        ((ImageView)include_shopcart.findViewById(R.id.image)).setImageResource(R.mipmap.home_f_shopcart);
        ((TextView)include_shopcart.findViewById(R.id.name)).setText("今日交易");
        mTextView[3] =((TextView)include_shopcart.findViewById(R.id.value)) ;
        FrameLayout include_money=(FrameLayout)mView.findViewById(R.id.money);
        ((ImageView)include_money.findViewById(R.id.image)).setImageResource(R.mipmap.home_f_money);
        ((TextView)include_money.findViewById(R.id.name)).setText("今日收入");
        mTextView[4] =((TextView)include_money.findViewById(R.id.value)) ;

        // Each of the three action views spins once about its own centre for 500 ms, then acts
        // after 600 ms, so the action follows 100 ms after the spin ends.
        final TextView ImageNotice=(TextView)mView.findViewById(R.id.notice);
        ImageNotice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(500);
                ImageNotice.startAnimation(rotate);
                // Created during the click on the main thread, so the delayed runnable runs there
                // too.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The page may have been left within the delay.
                        if (!isAdded())
                            return;
                        Intent intent = new Intent(getActivity(), NotifyListActivity.class);
                        startActivity(intent);
                    }

                }, 600);
            }
        });
        final TextView ImageAdd=(TextView)mView.findViewById(R.id.add);
        ImageAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(500);
                ImageAdd.startAnimation(rotate);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Same guard as for the notice view: nothing is started once the fragment
                        // is detached.
                        if (!isAdded())
                            return;
                        Intent intent = new Intent(getActivity(), MemberAddActivity.class);
                        startActivity(intent);
                    }

                }, 600);
            }
        });
        final TextView ImageQuery=(TextView)mView.findViewById(R.id.query);
        ImageQuery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(500);
                ImageQuery.startAnimation(rotate);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        // Added to the back stack, so Back returns to this screen. The fragment is
                        // tagged "Company". The app may have gone to the background within the
                        // delay, after its state was saved.
                        getFragmentManager().beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.fragment_content,new MemberListFragment(),"Company")
                                .commitAllowingStateLoss();
                    }

                }, 600);
            }
        });
        // Called last, after every value view is bound.
        getHomeInfo();
    }
}
