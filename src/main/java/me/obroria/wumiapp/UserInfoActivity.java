/*
 * Shows the signed-in user's profile as sixteen labelled rows, with company details for company
 * users, and lets some rows be edited. getInfo loads saved values from the UserInfo preferences
 * into mValueStr by index. initView binds index i to row item(i+1) with its label and value.
 * Tapping an editable row stores its index in mSelectItem and opens the sex popup, MobileActivity
 * or EditorActivity. Edits from EditorActivity return through onActivityResult to updateInfo,
 * which posts the change and, on success, saves it and refreshes the row at mSelectItem.
 */
package me.obroria.wumiapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.Popup.SingleSelectionPopup;
import me.obroria.wumiapp.entity.Result;

public class UserInfoActivity extends Activity implements View.OnClickListener {
    /**
     * Editor on the UserInfo preferences, used by updateInfo to store confirmed edits.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * mCompanyId is only loaded for company users and stays 0 otherwise.
     */
    private long mUserId,mCompanyId;
    /**
     * Per-row arrays sharing one index: index i is row item(i+1), with label mNameStr[i] and value
     * mValueStr[i].
     */
    private RelativeLayout[] mInclude=new RelativeLayout[16];
    private TextView[] mNameView=new TextView[16];
    private TextView[] mValueView=new TextView[16];
    private String[] mNameStr = {"用户名", "性别", "昵称", "手机号","邮箱","收货地址","创建时间","企业名称","企业负责人","企业联系电话","企业邮箱","企业地址","企业创建时间","更改支付密码","更改登录密码","安全退出"};
    /**
     * Server field names, index-aligned with mNameStr. The first letter, u or c, chooses a user or
     * company update and is stripped before sending. Empty entries mark rows that are not edited
     * through EditorActivity.
     */
    private String[] mFieldStr={"uname","usex","unickName","","uemail","uaddress","","cname","ccontacts","ctelPhone","cemail","caddress",""};
    private String[] mValueStr=new String[16];
    private String[] mSexs = {"男", "女"};
    private SingleSelectionPopup mSexSelectPopup;
    private SharedPreferences mPreferences;
    private Result mResult;
    /**
     * Index of the last tapped editable row. updateInfo and the mobile result write the new value
     * back to this index, so it must still point at the tapped row when they run.
     */
    private int mSelectItem;
    /**
     * Set from the IsMemberView extra. It hides the company section even for company users.
     */
    private boolean mIsMemberView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        Intent intent=getIntent();
        if(intent!=null)
        {
            mIsMemberView=intent.getBooleanExtra("IsMemberView",false);
        }
        getInfo();
        initView();
    }

    private void getInfo(){
        mPreferences= getSharedPreferences("UserInfo", MODE_PRIVATE);
        mEditor = mPreferences.edit();
        mUserId=mPreferences.getLong("user_id",0);
        mValueStr[0]=mPreferences.getString("user_name",null);
        // Sex is saved as an int: 1 shows 男, the default -1 (nothing saved) shows blank, and any
        // other value shows 女.
        int iSex=mPreferences.getInt("user_sex",-1);
        if(iSex==1)
            mValueStr[1]="男";
        else if(iSex==-1)
            mValueStr[1]="";
        else
            mValueStr[1]="女";

        mValueStr[2]=mPreferences.getString("user_nickName",null);
        mValueStr[3]=mPreferences.getString("user_mobile",null);
        mValueStr[4]=mPreferences.getString("user_email",null);
        mValueStr[5]=mPreferences.getString("user_address",null);
        mValueStr[6]=mPreferences.getString("user_createDateTime",null);
        // Company values are read only for company users. Otherwise indices 7 to 12 stay null and
        // the company section is hidden.
        if (GlobalVariable.getIsCompanyUser()) {
            mCompanyId=mPreferences.getLong("company_id",0);
            mValueStr[7]=mPreferences.getString("company_name",null);
            mValueStr[8]=mPreferences.getString("company_contacts",null);
            mValueStr[9]=mPreferences.getString("company_telPhone",null);
            mValueStr[10]=mPreferences.getString("company_email", null);
            mValueStr[11]=mPreferences.getString("company_address", null);
            mValueStr[12]=mPreferences.getString("company_create",null);
        }
        else {
            findViewById(R.id.company).setVisibility(View.GONE);
        }
        if(mIsMemberView)
            findViewById(R.id.company).setVisibility(View.GONE);
    }

    private void initView(){
        mInclude[0]= (RelativeLayout) findViewById(R.id.item1);
        (mInclude[0].findViewById(R.id.image)).setVisibility(View.INVISIBLE);

        mInclude[1]= (RelativeLayout) findViewById(R.id.item2);
        mInclude[2]= (RelativeLayout) findViewById(R.id.item3);
        mInclude[3]= (RelativeLayout) findViewById(R.id.item4);
        mInclude[4]= (RelativeLayout) findViewById(R.id.item5);
        mInclude[5]= (RelativeLayout) findViewById(R.id.item6);

        mInclude[6]= (RelativeLayout) findViewById(R.id.item7);
        (mInclude[6].findViewById(R.id.image)).setVisibility(View.INVISIBLE);

        mInclude[7]= (RelativeLayout) findViewById(R.id.item8);
        mInclude[8]= (RelativeLayout) findViewById(R.id.item9);
        mInclude[9]= (RelativeLayout) findViewById(R.id.item10);
        mInclude[10]= (RelativeLayout) findViewById(R.id.item11);
        mInclude[11]= (RelativeLayout) findViewById(R.id.item12);
        mInclude[12]= (RelativeLayout) findViewById(R.id.item13);
        (mInclude[12].findViewById(R.id.image)).setVisibility(View.INVISIBLE);

        mInclude[13]= (RelativeLayout) findViewById(R.id.item14);
        mInclude[14]= (RelativeLayout) findViewById(R.id.item15);
        mInclude[15]= (RelativeLayout) findViewById(R.id.item16);

        // Every row first gets this activity as its listener. The three anonymous listeners below
        // replace it for rows 14 to 16, so onClick never receives those rows.
        for(int i=0;i<16;i++){
            mNameView[i]= (TextView) mInclude[i].findViewById(R.id.name);
            mNameView[i].setText(mNameStr[i]);

            mValueView[i]= (TextView) mInclude[i].findViewById(R.id.value);
            mValueView[i].setText(mValueStr[i]);

            mInclude[i].setOnClickListener(this);
        }

        RelativeLayout include= (RelativeLayout) findViewById(R.id.include);
        ((TextView)include.findViewById(R.id.center_tag)).setText("用户信息");
        TextView textLeft=(TextView)include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        include.findViewById(R.id.right_tag).setVisibility(View.GONE);

        // TYPE 1 here and TYPE 0 below tell PassWordActivity which password to change, matching
        // the labels at indices 13 and 14.
        mInclude[13].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserInfoActivity.this, PassWordActivity.class);
                Bundle bundle=new Bundle();
                bundle.putInt("TYPE",1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mInclude[14].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserInfoActivity.this, PassWordActivity.class);
                Bundle bundle=new Bundle();
                bundle.putInt("TYPE",0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mInclude[15].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(UserInfoActivity.this).setMessage("确定退出?").setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences preferences= getSharedPreferences("UserInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor=preferences.edit();
                        // Clears every saved UserInfo entry, user_id included, before going back
                        // to HomeActivity.
                        editor.clear().commit();
                        Intent intent=new Intent(UserInfoActivity.this,HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//回到首页并关闭其上的页面
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton("取消", null).create().show();


            }
        });

        // Sex picker shared by row item2. Picking the value already shown returns early; 男 sends 1
        // and the other option sends 0.
        mSexSelectPopup = new SingleSelectionPopup(UserInfoActivity.this, mSexs);
        mSexSelectPopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSexSelectPopup.setOnItemClickListener(new SingleSelectionPopup.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(mSexs[position]==mValueStr[1])
                    return;
                else if(mSexs[position].equals("男")){
                    updateInfo("user",mUserId,"sex","1");}
                else{
                    updateInfo("user",mUserId,"sex","0");
                }
            }
        });

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item2:
                // Each case records the row index before opening an editor, because the
                // asynchronous result handlers use mSelectItem to find the row to refresh.
                mSelectItem=1;
                mSexSelectPopup.showBottom();
                break;
            case R.id.item3:
                mSelectItem=2;
                changeCommonInfo(mNameStr[2], mFieldStr[2], mValueStr[2]);
                break;
            case R.id.item4:
                mSelectItem=3;
                // The mobile number is edited on its own screen with request code 1 instead of the
                // generic editor.
                changeMobile(mValueStr[3]);
                break;
            case R.id.item5:
                mSelectItem=4;
                changeCommonInfo(mNameStr[4], mFieldStr[4], mValueStr[4]);
                break;
            case R.id.item6:
                mSelectItem=5;
                changeCommonInfo(mNameStr[5], mFieldStr[5], mValueStr[5]);
                break;
            case R.id.item8:
                mSelectItem=7;
                changeCommonInfo(mNameStr[7], mFieldStr[7], mValueStr[7]);
                break;
            case R.id.item9:
                mSelectItem=8;
                changeCommonInfo(mNameStr[8], mFieldStr[8], mValueStr[8]);
                break;
            case R.id.item10:
                mSelectItem=9;
                changeCommonInfo(mNameStr[9], mFieldStr[9], mValueStr[9]);
                break;
            case R.id.item11:
                mSelectItem=10;
                changeCommonInfo(mNameStr[10], mFieldStr[10], mValueStr[10]);
                break;
            case R.id.item12:
                mSelectItem=11;
                changeCommonInfo(mNameStr[11], mFieldStr[11], mValueStr[11]);
                break;
        }
    }

    public void changeMobile(String mobile) {
        Intent intent=new Intent(UserInfoActivity.this,MobileActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("Mobile",mobile);
        intent.putExtras(bundle);
        startActivityForResult(intent,1);
    }

    /**
     * Request code 0 routes the reply to the generic branch of onActivityResult, which expects
     * Field and Value extras back.
     */
    public void changeCommonInfo(String title,String field,String value){
        Intent intent=new Intent(UserInfoActivity.this,EditorActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("Title",title);
        bundle.putString("Field",field);
        bundle.putString("Value",value);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent intent){
        // Handles generic edits only for result code 0 and a non-null intent. An empty or missing
        // field or value is ignored.
        if(requestCode==0&&resultCode==0&&intent!=null){
            Bundle data=intent.getExtras();
            String sField=data.getString("Field");
            String sValue=data.getString("Value");
            if(sField==null||sField.isEmpty()||sValue==null||sValue.isEmpty())
                return;
            // Skips the request when the returned value equals what the row with that field
            // already shows.
            for(int i=0;i<mFieldStr.length;i++){
                if(sField.equals(mFieldStr[i])){
                    if(sValue.equals(mValueStr[i]))
                        return;
                }
            }
            // For example, Field "unickName" with Value "Bob" becomes updateInfo("user", mUserId,
            // "nickName", "Bob"). A field starting with neither u nor c is dropped.
            if(sField.charAt(0)=='u'){
                sField=sField.substring(1,sField.length());
                updateInfo("user", mUserId, sField, sValue);
            }
            else if(sField.charAt(0)=='c'){
                sField=sField.substring(1,sField.length());
                updateInfo("company",mCompanyId,sField,sValue);
            }
        }
        // The mobile screen's reply only updates the cached value and the row text here. This
        // method makes no server call and writes no preference for it.
        if(requestCode==1&&intent!=null){
           String sMobile=intent.getExtras().getString("Mobile");
            if(sMobile==null||sMobile.isEmpty())
                return;
            mValueStr[mSelectItem]=sMobile;
            mValueView[mSelectItem].setText(sMobile);
        }
    }

    /**
     * Sends the change to type/update with id and field as parameters, passing the value through
     * StringUtil.encode while a progress dialog shows. Nothing is saved locally unless the reply
     * is non-empty and isSucceed passes.
     */
    public void updateInfo(final String type, long id, final String field,final String value){
        String sWParam= type + "/update";
        String sLParam="id=" + id + "&" + field + "=" + StringUtil.encode(value) ;
        System.out.println("用户、公司信息修改:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(UserInfoActivity.this, sWParam, sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // Dismissed first, so the dialog closes on success, failure and an empty reply
                // alike.
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if (mResult.isSucceed(UserInfoActivity.this))
                    {
                        if (field.equals("sex")) {
                            // The key type_field matches what getInfo reads: user and sex give
                            // user_sex. Sex is stored as an int, so the value must parse as a
                            // number; the popup only sends 1 or 0.
                            mEditor.putInt(type+"_"+field, Integer.parseInt(value)).commit();
                            mValueStr[mSelectItem]=(value.equals("1")?"男":"女");
                            mValueView[mSelectItem].setText(mValueStr[mSelectItem]);
                        }
                        else {
                            // For example, company and telPhone give company_telPhone, the key
                            // getInfo loads into index 9.
                            mEditor.putString(type + "_" + field, value).commit();
                            mValueStr[mSelectItem]=value;
                            mValueView[mSelectItem].setText(value);
                        }
                    }
                }
                else {
                    Result.ShowMessage(UserInfoActivity.this,"请检查网络状态是否连接");
                }
            }
        });
    }

}
