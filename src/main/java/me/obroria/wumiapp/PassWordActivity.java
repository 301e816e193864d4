/*
 * Runs the change-password form. The "TYPE" extra picks the mode, and the three typed passwords
 * are posted to user/editpwd along with that type. In mode 0 the remark view is hidden, and a
 * successful change wipes every "UserInfo" preference and opens LoginActivity. In any other mode
 * it just closes the screen.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.entity.Result;

/**
 * 修改密码activity
 */
public class PassWordActivity extends Activity {

    private Result mResult;
    /**
     * Defaults to -1 when the extra is missing; if there is no intent at all it keeps the field
     * default 0 and takes the re-login path.
     */
    private int mType; //为0时修改成功后需重新登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        Intent intent = getIntent();
        if (intent != null) {
            mType = intent.getIntExtra("TYPE", -1);
        }
        initTitle();
    }

    private void initTitle() {
        // INVISIBLE, not GONE, so the remark still takes up its space in the layout.
        if (mType == 0) {
            findViewById(R.id.remark).setVisibility(View.INVISIBLE);
        }
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        final TextView textLeft = (TextView) include.findViewById(R.id.left_tag);
        // Closes the form without sending anything and without setting a result.
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textCenter = (TextView) include.findViewById(R.id.center_tag);
        textCenter.setText("更改密码");
        final TextView textRight = (TextView) include.findViewById(R.id.right_tag);
        textRight.setText("完成");
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up again on every tap rather than cached, and are read
                // exactly as typed.
                String oldPassword = ((EditText) findViewById(R.id.oldpassword)).getText().toString();
                String newPassword = ((EditText) findViewById(R.id.newpassword)).getText().toString();
                String rePassword = ((EditText) findViewById(R.id.repassword)).getText().toString();
                changePassWord(oldPassword, newPassword, rePassword);
            }
        });

    }

    /**
     * 更改密码
     */
    public void changePassWord(String oldPass, String newPass, String rePass) {
        // All three fields are sent as typed, form-encoded. Whether the new and repeated passwords
        // match is left to the server.
        StringBuilder sLParam = new StringBuilder();
        // The type goes in as its plain int value; the three passwords pass through
        // StringUtil.encode before they are appended.
        sLParam.append("type=");
        sLParam.append(mType);
        sLParam.append("&oldPassword=");
        sLParam.append(StringUtil.encode(oldPass));
        sLParam.append("&password=");
        sLParam.append(StringUtil.encode(newPass));
        sLParam.append("&rePassword=");
        sLParam.append(StringUtil.encode(rePass));
        // Only the type is logged, so the password parameters stay out of the output.
        System.out.println(GlobalVariable.getUrlAddress()
                + "user/editpwd.json?type=" + mType);
        GetPosUtil.buildDialog(PassWordActivity.this);
        GetPosUtil.getJsonString(this, "user/editpwd",sLParam.toString(), new GetPosUtil.CallBack() {
                    @Override
                    public void callBack(String sJson) {
                        // Closes the progress dialog before anything else so that it never
                        // outlives the request, whether or not the request succeeds.
                        GetPosUtil.cancelDialog();
                        if (!sJson.isEmpty()) {
                            Gson gson = new Gson();
                            mResult = gson.fromJson(sJson,
                                    Result.class);
                            if (mResult
                                    .isSucceed(PassWordActivity.this)) {
                                Result.ShowMessage(PassWordActivity.this, "修改成功");
                                // Nothing happens on a failed result beyond what isSucceed does,
                                // and the form stays open for another try.
                                if (mType == 0) {  //修改成功后需要重新登录
                                    backLoginActivity();
                                } else { //关闭此页面
                                    finish();
                                }

                            }
                        } else {
                            Result
                                    .ShowMessage(PassWordActivity.this,
                                            "请检查网络状态是否连接");
                        }
                    }
                });
    }

    public void backLoginActivity() {
        // clear() removes every key in "UserInfo", not only the password, so the login screen
        // starts from empty stored user data.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear().commit();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
