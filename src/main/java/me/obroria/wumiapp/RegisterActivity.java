/*
 * Runs the sign-up form. The code button sends the phone number to user/regauthcode and starts a
 * 60-second countdown on the button. The register button posts user type 0, the phone as the name,
 * both passwords and the auth code to user/register. A Timer thread counts mTime down and messages
 * mHandler, which relabels mBtnGetCode on the UI thread. A successful registration closes the
 * screen.
 */
package me.obroria.wumiapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.entity.Result;

/**
 * 注册 Activity
 */
public class RegisterActivity extends HideKeyActivity {
    private Result mResult;
    private Handler mHandler;
    /**
     * Seconds left in the countdown, shared between the Timer thread that decrements it and the
     * handler that displays it.
     */
    private int mTime;
    private Button mBtnGetCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        // Created before mBtnGetCode is assigned; this works because the field is read only when a
        // message arrives, after onCreate has set it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    mBtnGetCode.setText("" + mTime);

                } else if (1 == msg.what) {
                    mBtnGetCode.setText("获取验证码");
                }
            }
        };

        final EditText editPhone = (EditText) findViewById(R.id.reg_phone);
        final EditText editPass = (EditText) findViewById(R.id.reg_password);
        final EditText editRePass = (EditText) findViewById(R.id.reg_repassword);
        TextView textBack = (TextView) findViewById(R.id.reg_back);
        final TextView textCode = (TextView) findViewById(R.id.reg_code);
        mBtnGetCode = (Button) findViewById(R.id.reg_getcode);
        Button btnRegistered = (Button) findViewById(R.id.reg_registered);

        textBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label doubles as the countdown state: while the countdown runs it holds a
                // number, so taps are ignored until what 1 restores this exact text.
                if (mBtnGetCode.getText().equals("获取验证码")) {
                    String sPhone = editPhone.getText().toString();
                    registerAuthCode(sPhone);
                    //开始一分钟倒计时
                    mTime = 60;
                    // The countdown starts right after the request is sent, without waiting for
                    // the reply. Ticks run every 1000 ms from time 0 and show 59 down to 0; the
                    // next tick resets mTime to 60, restores the label and cancels the timer.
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

            }
        });

        btnRegistered.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sPhone = editPhone.getText().toString();
                String sPass = editPass.getText().toString();
                String sRePass = editRePass.getText().toString();
                String sCode = textCode.getText().toString();
                registerUser(sPhone, sPass, sRePass, sCode);

            }
        });

    }

    /**
     * desc: 用户注册获取验证码
     */
    private void registerAuthCode(String mobile) {
        // The phone number is appended as typed, without encoding.
        StringBuilder sLParam = new StringBuilder();
        sLParam.append("mobile=");
        sLParam.append(mobile);
        System.out.println(GlobalVariable.getUrlAddress()
                + "user/regauthcode.json?" + sLParam);
        GetPosUtil.buildDialog(RegisterActivity.this);
        GetPosUtil.getJsonString(this, "user/regauthcode",
                sLParam.toString(), new GetPosUtil.CallBack() {

                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson,
                                    Result.class);
                            // The return value is not used here, because the countdown has already
                            // started whatever the outcome.
                            mResult
                                    .isSucceed(RegisterActivity.this);
                        } else {
                            // An empty reply is taken as offline; this screen shows the
                            // R.string.warning_offline resource rather than a literal string.
                            Result
                                    .ShowMessage(RegisterActivity.this,
                                            R.string.warning_offline);
                        }
                    }
                });
    }

    /**
     * desc: 注册用户
     */
    private void registerUser(String phone, String pass, String repass,
                              String sCode) {
        StringBuilder sLParam = new StringBuilder();
        // User type is always "0" and the phone number serves as the account name. Only the two
        // passwords go through StringUtil.encode; the auth code, read from the reg_code field, is
        // sent as typed.
        sLParam.append("userType=");
        sLParam.append("0");
        sLParam.append("&name=");
        sLParam.append(phone);
        sLParam.append("&password=");
        sLParam.append(StringUtil.encode(pass));
        sLParam.append("&rePassword=");
        sLParam.append(StringUtil.encode(repass));
        sLParam.append("&authCode=");
        sLParam.append(sCode);
        // The log line carries only the type and the phone number, never the passwords or the
        // code.
        System.out.println("注册用户:" + GlobalVariable.getUrlAddress()
                + "user/register.json?userType=0&name=" + phone);
        GetPosUtil.buildDialog(RegisterActivity.this);
        GetPosUtil.getJsonString(this, "user/register",
                sLParam.toString(), new GetPosUtil.CallBack() {

                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson,
                                    Result.class);
                            if (mResult
                                    .isSucceed(RegisterActivity.this)) {
                                // Only a successful result closes the form; on failure the typed
                                // values stay in place for another attempt.
                                finish();
                            }
                        } else {
                            Result
                                    .ShowMessage(RegisterActivity.this,
                                            R.string.warning_offline);
                        }
                    }
                });
    }
}
