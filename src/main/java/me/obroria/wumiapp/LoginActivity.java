/*
 * Signs a user in through the server's user/login endpoint and caches the returned profile in the
 * private "UserInfo" preferences before opening HomeActivity. onCreate skips the form when a
 * session id is already stored; otherwise the login button calls login. Its callback commits the
 * user fields and session id, then calls getUserType to record company, shop and member roles.
 * When the user has shops but no company id yet, getUserType also starts getCompanyByShopId, whose
 * later reply overwrites the company entries.
 */
package me.obroria.wumiapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;

import java.math.BigDecimal;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Result.LoginResult;
import me.obroria.wumiapp.entity.Company;
import me.obroria.wumiapp.entity.Result;

public class LoginActivity extends HideKeyActivity{
    /**
     * Opened in onCreate; the methods that read or write "UserInfo" go through this pair, so none
     * of them can run before onCreate.
     */
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Parsed reply of the last login; getUserType reads it, so it must be set before that call.
     */
    private LoginResult mLoginResult;
    private CompanyResult mCompanyResult;
    /**
     * Gson target for the shop/find/company reply; only datas.company is read from it.
     */
    public class CompanyResult extends Result{
        public class Datas{
            private Company company;
        }
        private Datas datas;
    }
    //设置usertype
    private void getUserType(){
        // Reads the session id back from preferences, so it sees the new login's id only because
        // login commits before calling this method.
        GlobalVariable.setSessionId(mPreferences.getString("sessionId",null));
        if(mLoginResult.datas.company != null){
            // Each put is committed on its own, so the file is written once per key.
            mEditor.putBoolean("IsCompanyUser",true).commit();
            mEditor.putLong("company_id",mLoginResult.datas.company.getId()).commit();
            mEditor.putString("company_name", mLoginResult.datas.company.getName()).commit();
            mEditor.putString("company_contacts", mLoginResult.datas.company.getContacts()).commit();
            mEditor.putString("company_telPhone",mLoginResult.datas.company.getTelPhone()).commit();
            mEditor.putString("company_email",mLoginResult.datas.company.getEmail()).commit();
            mEditor.putString("company_address",mLoginResult.datas.company.getAddress()).commit();
            mEditor.putInt("company_type",mLoginResult.datas.company.getType()).commit();
            mEditor.putString("company_create",mLoginResult.datas.company.getCreateDateStr()).commit();
            GlobalVariable.setCompanyName(mLoginResult.datas.company.getName());
        }else{
            mEditor.putBoolean("IsCompanyUser",false).commit();
        }
        //shopuser
        if(mLoginResult.datas.shopUsers != null && mLoginResult.datas.shopUsers.size() !=0){
            mEditor.putBoolean("IsShopUser", true).commit();
            // company_id was written just above whenever a company came back, so this branch runs
            // only for users without a company and with no company_id left from an earlier login.
            if(!mPreferences.contains("company_id")){//不是公司员工情况下
                Long shopId = mLoginResult.datas.shopUsers.get(0).getShop().getId();
                // The request is asynchronous: the next line stores the first shop's company id at
                // once, and the callback later replaces company_id and fills the other company_
                // entries when the reply arrives.
                getCompanyByShopId(shopId);
                //默认为第一个店家的公司id
                mEditor.putLong("company_id", mLoginResult.datas.shopUsers.get(0).getShop().getCompanyId()).commit();
            }
            int iShopSize = mLoginResult.datas.shopUsers.size();
            //保存店家数
            mEditor.putInt("shop_count", iShopSize).commit();
            // Keys are indexed from zero; for two shops this writes shop_count 2, then shop_id0,
            // shop_name0, shop_id1 and shop_name1.
            for(int i=0;i<iShopSize;i++){
                //保存店家id 和 店家名称
                mEditor.putLong("shop_id"+i,mLoginResult.datas.shopUsers.get(i).getShop().getId()).commit();
                mEditor.putString("shop_name"+i,mLoginResult.datas.shopUsers.get(i).getShop().getName()).commit();
            }
        }else{
            mEditor.putBoolean("IsShopUser",false).commit();
        }
        //会员
        if(mLoginResult.datas.members != null && mLoginResult.datas.members.size() !=0){
            mEditor.putBoolean("IsMemberUser", true).commit();
            // Only the first membership is recorded, even when several come back.
            mEditor.putLong("member_id", mLoginResult.datas.members.get(0).getId()).commit();//获取会员id
            //累积积分,消费积分
            BigDecimal totalScore = new BigDecimal(mLoginResult.datas.members.get(0).getTotalScore().doubleValue());
            mEditor.putFloat("member_totalscore",totalScore.floatValue()).commit();
            BigDecimal score = new BigDecimal(mLoginResult.datas.members.get(0).getScore().doubleValue());
            mEditor.putFloat("member_score",score.floatValue()).commit();
        }else{
            mEditor.putBoolean("IsMemberUser", false).commit();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        mEditor = mPreferences.edit();
        //已登陆则直接进入主页
        if(checkLogin()){
            // Only the presence of a stored session id is checked, not whether the server still
            // accepts it.
            Intent it = new Intent(this, HomeActivity.class);
            startActivity(it);
            finish();
        }
        setContentView(R.layout.activity_login);  //先设置内容
        final Button btn=(Button)findViewById(R.id.land);
        final EditText account = (EditText)findViewById(R.id.account);
        final EditText password = (EditText)findViewById(R.id.password);
        TextView NewAccount = (TextView)findViewById(R.id.newaccount);
        TextView ForgetPwd = (TextView)findViewById(R.id.forgetpwd);
        //      登陆
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is passed on as typed, with no trimming or empty check; login encodes both
                // values.
                String sAccount = account.getText().toString();
                String sPassword = password.getText().toString();
                login(sAccount, sPassword);
            }
        });
    //    注册
        NewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(it);
            }
        });
    //    忘记密码
        ForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,ForgetPassWordActivity.class);
                startActivity(intent);
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * Back on this screen ends the whole app process rather than returning to an earlier screen.
     */
    @Override
    public void onBackPressed(){
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Returns true for any stored session id; MainActivity.exit and backLoginActivity clear the
     * file, which makes this false again.
     */
    public boolean checkLogin(){
        String sSessionId = mPreferences.getString("sessionId", null);
        if(sSessionId == null){
            return false;
        }else{
            return true;
        }
    }
    public void login(String sAccount, String sPassword){
        // The form-encoded values are joined as sent to GetPosUtil, e.g. "name=alice&password=123".
        final String sLParam = "name="+StringUtil.encode(sAccount)+"&password="+StringUtil.encode(sPassword);
        // Logs the request URL with the account name only.
        System.out.println("登陆:"+GlobalVariable.getUrlAddress()+"user/login.json?name="+sAccount);
        // Paired with cancelDialog at the top of the callback, which runs on both the reply path
        // and the empty-reply path.
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(LoginActivity.this, "user/login", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                // An empty reply is taken as a network failure and shown as a message; the form
                // stays open.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mLoginResult = gson.fromJson(sJson, LoginResult.class);

                    // When isSucceed fails, nothing is stored and the form stays open.
                    if (mLoginResult.isSucceed(LoginActivity.this)) {
                        // These puts are batched and written by the single commit below.
                        mEditor.putLong("user_id", mLoginResult.datas.user.getId());
                        mEditor.putString("user_createDateTime", mLoginResult.datas.user.getCreateDateStr());
                        mEditor.putString("user_updateDateTime", mLoginResult.datas.user.getUpdateDateStr());
                        mEditor.putString("user_email",mLoginResult.datas.user.getEmail());
                        mEditor.putString("user_nickName",mLoginResult.datas.user.getNickName());
                        mEditor.putString("user_mobile",mLoginResult.datas.user.getMobile());
                        mEditor.putString("user_name", mLoginResult.datas.user.getName());
                        mEditor.putInt("user_sex",mLoginResult.datas.user.getSex());
                        mEditor.putString("user_address",mLoginResult.datas.user.getAddress());
                        mEditor.putString("user_sex_str",mLoginResult.datas.user.getSexStr());
                        mEditor.putString("sessionId", mLoginResult.datas.sessionId);
                        // Must commit before getUserType, which reads sessionId back from the
                        // file.
                        mEditor.commit();
                        //保存用户信息
                        getUserType();//设置usertype

                        // HomeActivity starts only after all role keys are committed, so it sees
                        // the finished profile.
                        Intent it = new Intent(LoginActivity.this, HomeActivity.class);
                        startActivity(it);
                        finish();
                    }
                }else{
                    Result.ShowMessage(LoginActivity.this,"请检查网络状态是否连接");
                }
            }
        });
    }
    private void getCompanyByShopId(Long shopId){
        // Sends the shop id as the only form field, e.g. "shopId=12".
        final String sLParam = "shopId=" + shopId;
            // No progress dialog: this screen finishes before the reply, and dismissing a dialog of
            // a destroyed activity crashes.
            GetPosUtil.getJsonString(LoginActivity.this, "shop/find/company", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty reply is ignored here, leaving in place the first shop's company id
                // written by getUserType.
                if(!sJson.isEmpty()){
                    Gson gson = new Gson();
                    mCompanyResult = gson.fromJson(sJson,CompanyResult.class);
                    if (mCompanyResult.isSucceed(LoginActivity.this)) {
                        // Overwrites the company_id written by getUserType with the id the server
                        // returns for the shop.
                        mEditor.putLong("company_id",mCompanyResult.datas.company.getId()).commit();
                        System.out.println("qqq"+mCompanyResult.datas.company.getId());
                        mEditor.putString("company_name",mCompanyResult.datas.company.getName()).commit();
                        mEditor.putString("company_contacts", mCompanyResult.datas.company.getContacts()).commit();
                        mEditor.putString("company_telPhone",mCompanyResult.datas.company.getTelPhone()).commit();
                        mEditor.putString("company_email",mCompanyResult.datas.company.getEmail()).commit();
                        mEditor.putString("company_address",mCompanyResult.datas.company.getAddress()).commit();
                        mEditor.putInt("company_type",mCompanyResult.datas.company.getType()).commit();
                        mEditor.putString("company_create",mCompanyResult.datas.company.getCreateDateStr()).commit();
                        GlobalVariable.setCompanyName(mCompanyResult.datas.company.getName());
                    }
                }
            }
        });
    }
}
