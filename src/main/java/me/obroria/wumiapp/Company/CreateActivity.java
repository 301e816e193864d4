/*
 * Collects company details, registers them with the server, and on success saves the new company
 * as the user's company. Pressing "完成" reads the five fields and calls registerCompany, whose
 * callback hands a successful reply to setCompanyInfo. setCompanyInfo writes the company id and
 * name to the "UserInfo" preferences and to GlobalVariable, marks the user as a company user, and
 * closes the activity.
 */
package me.obroria.wumiapp.Company;

import android.content.Context;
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
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Company;
import me.obroria.wumiapp.entity.Result;

/**
 * Describe：创建企业。
 */
public class CreateActivity extends HideKeyActivity {

    /**
     * Parsed registration reply; setCompanyInfo reads the new company from it.
     */
    private CompanyResult mCompanyResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_create);
        initTitle();
    }

    public void initTitle(){
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        TextView textLeft = (TextView) include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back closes the screen without sending anything.
                finish();
            }
        });
        ((TextView)include.findViewById(R.id.center_tag)).setText("创建企业");
        TextView textRight = (TextView)include.findViewById(R.id.right_tag);
        textRight.setText("完成");
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five fields are read only when "完成" is tapped.
                String sName = ((EditText)findViewById(R.id.name)).getText().toString();
                String sContacts = ((EditText)findViewById(R.id.contacts)).getText().toString();
                String sTelPhone = ((EditText)findViewById(R.id.telPhone)).getText().toString();
                String sEmail = ((EditText)findViewById(R.id.email)).getText().toString();
                String sAddress = ((EditText)findViewById(R.id.address)).getText().toString();
                if (sName != null) {
                    registerCompany(sName, sContacts, sTelPhone, sEmail, sAddress);
                }
            }
        });
    }

    /**
     * 注册企业
     */
    public void registerCompany(String name, String contacts, String telPhone, String email, String address){
        String sWParam = "company/register";
        // Each value is URL-encoded before being placed in the query string.
        String sLParam = "name=" + StringUtil.encode(name) + "&contacts=" + StringUtil.encode(contacts) + "&telPhone=" + StringUtil.encode(telPhone)
                + "&email=" + StringUtil.encode(email) + "&address=" + StringUtil.encode(address);
        // The progress dialog shown here is cancelled first thing in the callback.
        GetPosUtil.buildDialog(this);
        System.out.println("创建店铺:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.getJsonString(this, sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                // An empty reply is treated as a network failure, and the screen stays open for
                // another try.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mCompanyResult = gson.fromJson(sJson, CompanyResult.class);
                    if (mCompanyResult.isSucceed(CreateActivity.this)) {
                        // Only a reply that isSucceed accepts saves anything and closes the
                        // screen.
                        setCompanyInfo();
                    }
                } else {
                    Result.ShowMessage(CreateActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }

    private void setCompanyInfo() {
        SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each value goes both to preferences, for later launches, and to GlobalVariable, for the
        // running session.
        editor.putLong("company_id", mCompanyResult.datas.company.getId());
        GlobalVariable.setCompanyId(mCompanyResult.datas.company.getId());
        editor.putString("company_name", mCompanyResult.datas.company.getName());
        GlobalVariable.setCompanyName(mCompanyResult.datas.company.getName());
        editor.putBoolean("IsCompanyUser", true);
        // commit writes synchronously, so the values are stored before finish runs.
        editor.commit();
        GlobalVariable.setIsCompanyUser(true);
        finish();
    }

    /**
     * Gson target for the reply: datas.company holds the registered company.
     */
    private class CompanyResult extends Result {
        private class Datas {
            private Company company = new Company();
        }
        private Datas datas;
    }
}
