/*
 * Displays a single message read-only. The id comes from the "ReadId" intent extra and is sent to
 * the "message/read" endpoint. The reply is parsed with Gson into the nested MessageResult
 * classes, and its title and content fill the two disabled text fields. The views must be found in
 * initView before read is called, because the callback writes into them.
 */
package me.obroria.wumiapp.Company;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Message;
import me.obroria.wumiapp.entity.Result;

public class NotifyAddActivity extends HideKeyActivity {

    private TextView mEditTitle;
    private TextView mEditContent;
    private MessageResult mMessageResult;
    private long mReadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_news_add);
        // Falls back to -1 when the extra is absent. The request is still sent, as messageId=-1.
        mReadId = getIntent().getLongExtra("ReadId", -1);
        initTitle();
        initView();
    }

    public void initTitle(){
        RelativeLayout include = (RelativeLayout)findViewById(R.id.include);
        TextView textLeft = (TextView)include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvCenter = (TextView)include.findViewById(R.id.center_tag);
        tvCenter.setText("动态详情");
        TextView textRight = (TextView)include.findViewById(R.id.right_tag);
        textRight.setVisibility(View.GONE);
    }

    public void initView(){
        mEditTitle = (TextView)findViewById(R.id.editTitle);
        mEditContent = (TextView)findViewById(R.id.editContent);
        mEditTitle.setText("动态详情");
        // Both fields are disabled, so this screen only displays text. The title shows the same
        // placeholder as the header until the reply replaces it.
        mEditTitle.setEnabled(false);
        mEditContent.setEnabled(false);
        read(mReadId);
    }

    /**
     * Gson fills these classes by field name, so "datas" and "message" must match the keys in the
     * reply's JSON.
     */
    private class MessageResult extends Result {
        private Datas datas;
        private class Datas {
            private Message message;
        }
    }

    private void read(long messageId) {
        String sLParam = "messageId=" + messageId;
        // The dialog opens before the request, and the callback closes it first on every reply,
        // empty or not.
        GetPosUtil.buildDialog(NotifyAddActivity.this);
        GetPosUtil.getJsonString(NotifyAddActivity.this, "message/read", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                GetPosUtil.cancelDialog();
                // An empty string is treated as no reply. When the reply is not empty but
                // isSucceed is false, the fields keep their placeholder text.
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mMessageResult = gson.fromJson(sJson, MessageResult.class);
                    if (mMessageResult.isSucceed(NotifyAddActivity.this)) {
                        mEditTitle.setText(mMessageResult.datas.message.getTitle());
                        mEditContent.setText(mMessageResult.datas.message.getContent());
                    }
                } else {
                    Result.ShowMessage(NotifyAddActivity.this, "请检查网络状态是否连接");
                }
            }
        });
    }
}
