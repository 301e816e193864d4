/*
 * Runs the screen for changing the account's mobile number: it shows the old number passed in the
 * "Mobile" extra, requests an auth code for the new number and then submits the new number with
 * that code. A successful code request starts a one-second Timer that counts mTime down on a
 * background thread and posts each step to mHandler, which updates the code button on the UI
 * thread. Every exit goes through backView, which finishes with result code 1. Only a successful
 * change writes the new number to the "UserInfo" preferences and returns it in the result intent.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.entity.Result;

/**
 * 更改手机号码界面
 */
public class MobileActivity extends Activity {
    /**
     * Seconds left in the auth-code countdown; written by the Timer thread and read by mHandler
     * when it relabels the button.
     */
    private int mTime;
    private Result mResult;
    /**
     * Built in initView on the UI thread, so Timer callbacks reach the button only through
     * messages to it: what 0 shows mTime, what 1 restores the label.
     */
    private Handler mHandler; //发送信息
    private String mOldMobile;
    /**
     * Set from the new-number field each time either button is tapped; the changeMobile callback
     * uses its own final copy.
     */
    private String mNewMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_mobile);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves mOldMobile null, so the old-number field is shown empty.
            mOldMobile = intent.getStringExtra("Mobile");
        }
        initView();
    }

    private void initView() {
        final EditText editMobileOld = (EditText) findViewById(R.id.mobile_old);
        final EditText editMobileNew = (EditText) findViewById(R.id.mobile_new);
        final Button btnCode = (Button) findViewById(R.id.btn_code);
        final EditText editCode = (EditText) findViewById(R.id.edit_code);
        editMobileOld.setText(mOldMobile);
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {//一分钟倒计时
                    btnCode.setText("" + mTime);

                } else if (1 == msg.what) {
                    btnCode.setText("获取验证码");//可以再次获取验证码
                }
            }
        };


        // The left title button and the back key both call backView with "", which closes the
        // screen without touching stored preferences.
        TextView textLeft = (TextView) include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backView("");
            }
        });

        TextView textCenter = (TextView) include.findViewById(R.id.center_tag);
        textCenter.setText("更改手机号码");
        TextView textRight = (TextView) include.findViewById(R.id.right_tag);
        textRight.setText("完成");
        textRight.setCompoundDrawables(null, null, null, null);

        // The right title button submits whatever the two fields hold; nothing is checked on the
        // client before the request.
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewMobile = editMobileNew.getText().toString();
                String sCode = editCode.getText().toString();
                changeMobile(mNewMobile, sCode);
            }
        });

        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewMobile = editMobileNew.getText().toString();
                registerAuthCode(mNewMobile);
            }
        });


    }

    /**
     * 用户注册获取验证码
     */
    private void registerAuthCode(String mobile) {
        StringBuilder sLParam = new StringBuilder();
        sLParam.append("mobile=");
        sLParam.append(mobile);
        // Logs the request URL; only the mobile parameter is included.
        System.out.println(GlobalVariable.getUrlAddress()
                + "user/regauthcode.json?" + sLParam);
        GetPosUtil.buildDialog(MobileActivity.this);
        // The callback closes the progress dialog first, so the dialog goes away on both the
        // success and failure paths.
        GetPosUtil.getJsonString(this, "user/regauthcode",
                sLParam.toString(), new GetPosUtil.CallBack() {

                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        // An empty reply is treated as no network; otherwise the JSON is parsed
                        // into a Result, and only a successful result starts the countdown.
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson,
                                    Result.class);
                            if (mResult
                                    .isSucceed(MobileActivity.this)) {
                                //成功获取验证码，倒计时时间重置为1分钟
                                mTime = 60;
                                // Fires at once and then every 1000 ms: the first tick shows 59
                                // and the 60th shows 0. The 61st tick finds mTime at 0, resets it
                                // to 60, restores the label and cancels the timer.
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (mTime != 0) {
                                            mTime--;
                                            mHandler.sendEmptyMessage(0);
                                        } else {
                                            mTime = 60;
                                            mHandler.sendEmptyMessage(1);
                                            timer.cancel();
                                        }
                                    }
                                }, 0, 1000);
                            }
                        } else {
                            Result
                                    .ShowMessage(MobileActivity.this,
                                            "请检查网络状态是否连接");
                        }
                    }
                });
    }

    /**
     * 更改手机号码
     *
     * @param mobile 新手机号码
     * @param code    验证码
     */
    private void changeMobile(final String mobile, String code) {
        // The mobile and auth code are appended as typed, with no encoding.
        StringBuilder sLParam = new StringBuilder();
        sLParam.append("mobile=");
        sLParam.append(mobile);
        sLParam.append("&authCode=");
        sLParam.append(code);
        System.out.println(GlobalVariable.getUrlAddress()
                + "user/update/mobile.json?" + sLParam);
        GetPosUtil.buildDialog(MobileActivity.this);
        GetPosUtil.getJsonString(this, "user/update/mobile",
                sLParam.toString(), new GetPosUtil.CallBack() {

                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson,
                                    Result.class);
                            if (mResult
                                    .isSucceed(MobileActivity.this)) {
                                Result
                                        .ShowMessage(MobileActivity.this,
                                                "更改成功");
                                // Passing the non-empty number makes backView save it and return
                                // it to the caller.
                                backView(mobile);
                            }
                        } else {
                            Result
                                    .ShowMessage(MobileActivity.this,
                                            "请检查网络状态是否连接");
                        }
                    }
                });

    }
    /**
     * 保存新手机号码并返回上一界面
     */
    public void backView(String newMobile) {
        // An empty or null number skips the preferences write, which is how cancel exits leave the
        // stored mobile unchanged; commit writes synchronously.
        if (newMobile != null && !newMobile.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo",
                    Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("user_mobile",
                    newMobile).commit();
        }
        // Reuses the launching intent as the result, so the "Mobile" extra is overwritten with the
        // new number, or with "" on cancel. Result code 1 is set on both paths.
        Intent intent = getIntent();
        intent.putExtra("Mobile", newMobile);
        MobileActivity.this.setResult(1, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        backView("");
    }
}
