/*
 * Publishes a new points activity, or shows an existing one read-only when an Activity arrives in
 * the intent. In publish mode, the right title button sends the title, content and company id to
 * "score/activity/update" and closes the screen on success. In view mode, the fields are filled,
 * key input is removed and the button is hidden.
 */
package me.obroria.wumiapp.Company;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Activity;
import me.obroria.wumiapp.entity.Result;

/**
 * 添加积分活动
 */
public class IntegralActivityAddActivity extends HideKeyActivity {

    private Activity mActivity; //活动
    private Result mResult;    //请求Result

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_integral_activity_add);
        // Null when the intent has no "Activity" extra, which selects publish mode in initView.
        mActivity = (Activity) getIntent().getSerializableExtra("Activity");
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        final TextView editTitle = (TextView) findViewById(R.id.editTitle);
        final TextView editContent = (TextView) findViewById(R.id.editContent);
        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        TextView textLeft = (TextView) include.findViewById(R.id.left_tag);
        TextView textRight = (TextView) include.findViewById(R.id.right_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textCenter = (TextView) include.findViewById(R.id.center_tag);
        textCenter.setText("积分活动");
        if (mActivity == null) {
            textRight.setText("发布");
            textRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateActivity(editTitle.getText().toString(), editContent.getText().toString());
                }
            });
        } else {
            textRight.setVisibility(View.GONE);
            editTitle.setText(mActivity.getTitle());
            editContent.setText(mActivity.getContent());
            // Removing the key listeners stops keyboard editing, so the shown activity cannot be
            // changed.
            editTitle.setKeyListener(null);
            editContent.setKeyListener(null);
        }
    }

    /**
     * 更新活动
     * @param title 标题
     * @param content 内容
     */
    private void updateActivity(String title,String content){
        // Title and content are URL-encoded with StringUtil.encode; the company id is appended as
        // is.
        String sLParam = "title=" + StringUtil.encode(title) + "&content=" + StringUtil.encode(content)+"&companyId="+GlobalVariable.getCompanyId();
        // The dialog is cancelled at the start of the callback, whatever the reply.
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(IntegralActivityAddActivity.this, "score/activity/update", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    // The screen closes only on success; otherwise it stays open with the entered
                    // text, so publishing can be tried again.
                    if (mResult.isSucceed(IntegralActivityAddActivity.this)) {
                        finish();
                    }
                } else {
                    Result.ShowMessage(IntegralActivityAddActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }
}
