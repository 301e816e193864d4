/*
 * Runs the password-reset screen by reusing and relabelling the registration layout. It requests a
 * verification code for a phone number, then submits the number, the code and the new password
 * twice to the server. Both requests go through GetPosUtil with a progress dialog that the
 * callback dismisses, and each reply is parsed into the shared mResult field. A tap on the code
 * button also starts a one-second Timer, which counts mTime down on a background thread and posts
 * messages to mHandler so the button label is updated on the UI thread.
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

public class ForgetPassWordActivity extends HideKeyActivity {
    private Result mResult;
    private Button mBtnGetCode;
    /**
     * Seconds left in the code countdown. The Timer thread writes it and the handler reads it when
     * it redraws the button.
     */
    private int mTime;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registration layout is reused, and the title, the hidden more link and the button
        // text set below turn it into the reset form.
        setContentView(R.layout.activity_register);

        // The handler is created on the UI thread in onCreate, so handleMessage runs there and may
        // touch views. Message 0 shows the remaining seconds and message 1 restores the idle
        // label.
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

        final EditText editPhone = findViewById(R.id.reg_phone);
        final EditText editPass = findViewById(R.id.reg_password);
        final EditText editRePass = findViewById(R.id.reg_repassword);
        TextView textBack = findViewById(R.id.reg_back);
        final TextView textCode = findViewById(R.id.reg_code);
        TextView title = findViewById(R.id.title);
        title.setText("找回密码");
        TextView more = findViewById(R.id.more);
        more.setVisibility(View.GONE);
        mBtnGetCode = findViewById(R.id.reg_getcode);

        Button btnRegistered = findViewById(R.id.reg_registered);

        btnRegistered.setText("确认更改");

        textBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPassWordActivity.this.finish();
            }
        });

        mBtnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label doubles as the countdown state. While it shows a number, taps are
                // ignored, so only one code request and one Timer run at a time.
                if (mBtnGetCode.getText().equals("获取验证码")) {

                    String sPhone = editPhone.getText().toString();
                    registerAuthCode(sPhone);

                    // The countdown starts as soon as the request is sent, whatever the reply
                    // turns out to be.
                    mTime = 60;
                    final Timer timer = new Timer();
                    // With delay 0 and period 1000, the first tick lowers 60 to 59 at once. The
                    // tick that finds 0 comes about 60 seconds after the tap; it resets mTime to
                    // 60, restores the label and cancels the timer.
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

    private void registerAuthCode(String mobile) {
        String sLParam;
        sLParam = "mobile=" + mobile;
        //获得完整URL地址
        System.out.println(GlobalVariable.getUrlAddress() + "member/forgetpwd/authcode.json?" + sLParam);
        GetPosUtil.buildDialog(ForgetPassWordActivity.this);
        //传递URL地址和参数，获得返回的json
        GetPosUtil.getJsonString(ForgetPassWordActivity.this,
                "member/forgetpwd/authcode",
                sLParam,
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        //解析json字符串
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson, Result.class);
                            mResult.isSucceed(ForgetPassWordActivity.this);
                        } else {
                            Result.ShowMessage(ForgetPassWordActivity.this, "请检查网络状态是否连接");
                        }
                    }
                });
    }

    private void registerUser(String mobile, String pass, String repass, String sCode) {
        String sLParam;
        // Both password fields are sent as typed, form-encoded. This method does not compare them.
        sLParam = "mobile=" + mobile + "&newPwd=" + StringUtil.encode(pass) + "&reNewPwd=" + StringUtil.encode(repass) + "&authCode=" + sCode;
        //获得完整URL地址
        System.out.println("注册用户:" + GlobalVariable.getUrlAddress() + "member/forgetpwd/reset.json?mobile=" + mobile);
        GetPosUtil.buildDialog(ForgetPassWordActivity.this);
        //传递URL地址和参数，获得返回的json
        GetPosUtil.getJsonString(ForgetPassWordActivity.this,
                "member/forgetpwd/reset",
                sLParam,
                new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        GetPosUtil.cancelDialog();
                        //解析json字符串
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson, Result.class);
                            // The screen closes only when isSucceed returns true; otherwise it
                            // stays open with the form still filled in.
                            if (mResult.isSucceed(ForgetPassWordActivity.this))
                                finish();
                        } else {
                            Result.ShowMessage(ForgetPassWordActivity.this, "请检查网络状态是否连接");
                        }
                    }
                });
    }
}
