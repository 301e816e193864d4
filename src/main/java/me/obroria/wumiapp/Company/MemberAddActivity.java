/*
 * Adds a member to the current company from a mobile number and a name. When the name field gains
 * focus, the entered mobile is looked up. A match fills the name with the existing user's
 * nickname, shows a notice and sets mIsHas, which makes the done tag refuse to add. Otherwise the
 * done tag checks that both fields are non-empty, posts the add request, and closes the screen
 * once the server accepts it.
 */
package me.obroria.wumiapp.Company;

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
import me.obroria.wumiapp.entity.Member;
import me.obroria.wumiapp.entity.Result;

public class MemberAddActivity extends HideKeyActivity {

    /**
     * Last parsed reply, from either the lookup or the add request.
     */
    private MemberResult mMemberResult;

    private EditText mEditName;

    private TextView mTextShow;

    /**
     * Set true after a lookup finds the mobile. Only a lookup that succeeds with no member clears
     * it, so editing the mobile afterwards keeps it true until the name field is focused again and
     * that lookup finds nothing.
     */
    private boolean mIsHas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_member_add);

        initTitle();
    }

    private void initTitle(){

        mIsHas = false;
        RelativeLayout include = (RelativeLayout)findViewById(R.id.include);
        View textLeft = include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textCenter = (TextView)include.findViewById(R.id.center_tag);
        textCenter.setText("添加会员");

        TextView textRight = (TextView)include.findViewById(R.id.right_tag);
        // Removes the tag's drawables so it shows only the text.
        textRight.setCompoundDrawables(null, null, null, null);
        textRight.setText("完成");

        final EditText editMobile = (EditText)findViewById(R.id.editMobile);
        mEditName =(EditText)findViewById(R.id.editName) ;
        mTextShow = (TextView)findViewById(R.id.show);
        textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sMobile = editMobile.getText().toString();
                String sRealName = mEditName.getText().toString();
                // The already-a-member check comes before the empty-field check, so a matched
                // mobile is refused even with both fields filled.
                if(mIsHas){
                    Result.ShowMessage(MemberAddActivity.this,"该会员已存在");
                    return;
                }
                if(StringUtil.isEmpty(sMobile)||StringUtil.isEmpty(sRealName))
                    Result.ShowMessage(MemberAddActivity.this,"请输入正确的手机号或会员名");
                else addMember(sMobile,sRealName);
            }
        });

        // when the name field gains focus, look up whether the entered mobile is already a member
        mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus triggers the lookup. The notice is hidden until a new
                // matching reply shows it again.
                if(b)
                {
                    mTextShow.setVisibility(View.INVISIBLE);
                    String sMobile = editMobile.getText().toString();
                    if(sMobile!=null && !sMobile.isEmpty())
                        checkMember(sMobile);
                }
            }
        });
    }

    private void checkMember(String mobile){

        // The mobile goes into the path exactly as typed, without encoding.
        String sWParam = "member/find/"+GlobalVariable.getCompanyId()+"/"+mobile;
        System.out.println("检查会员注册:"+GlobalVariable.getUrlAddress()+sWParam+".json");

        GetPosUtil.buildDialog(MemberAddActivity.this);
        GetPosUtil.getJsonString(this, sWParam,"", new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // The progress dialog built before the request is cancelled first, whatever the
                // reply.
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mMemberResult = gson.fromJson(sJson, MemberResult.class);
                    // Success with a member means the mobile is already registered, and success
                    // with no member clears the flag. Any other status leaves mIsHas as it was.
                    if(Result.STATUS_SUCCESS == mMemberResult.getStatusCode() && mMemberResult.datas.member !=null){

                        mEditName.setText(mMemberResult.datas.member.getUser().getNickName());
                        mTextShow.setVisibility(View.VISIBLE);
                        mIsHas = true;
                    }
                    else if(Result.STATUS_SUCCESS == mMemberResult.getStatusCode() && mMemberResult.datas.member ==null){
                        mIsHas = false;
                    }
                } else {
                    Result.ShowMessage(MemberAddActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }

    private void addMember(String mobile,String realname){

        String sWParam = "member/"+ GlobalVariable.getCompanyId()+"/add";
        // The mobile is sent as key without encoding, while the name is encoded.
        String sLParam = "key="+mobile+"&realName="+StringUtil.encode(realname);

        System.out.println("添加会员:"+GlobalVariable.getUrlAddress()+sWParam+".json?"+sLParam);

        GetPosUtil.buildDialog(MemberAddActivity.this);
        GetPosUtil.getJsonString(this, sWParam,sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mMemberResult = gson.fromJson(sJson, MemberResult.class);
                    // The screen closes only on success. Otherwise it stays open with the fields
                    // as entered.
                    if(mMemberResult.isSucceed(MemberAddActivity.this))
                    {
                        finish();
                    }

                } else {
                    Result.ShowMessage(MemberAddActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }

    /**
     * Result extended with the reply's datas.member object, which Gson fills by field name.
     */
    private class MemberResult extends Result {

        private Datas datas;

        private class Datas{

            Member member;
        }
    }
}
