/*
 * Serves as both a compose screen and a read-only viewer for a company news item, depending on
 * whether a News was passed under "News". With none, the right title button publishes the typed
 * title and content through updateNews, which closes the screen once the server reports success.
 * With a News, the fields are filled from it, locked against typing, and the publish button is
 * hidden.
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
import me.obroria.wumiapp.entity.News;
import me.obroria.wumiapp.entity.Result;

/**
 * 消息添加界面
 */
public class NewsAddActivity extends HideKeyActivity {

    private News mNews;//news对象
    private Result mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_news_add);
        // Null when opened from the list's add button, which puts a null extra; not null when
        // opened by tapping a row in the list.
        mNews = (News) getIntent().getSerializableExtra("News");
        initView();
    }

    public void initView() {
        final TextView editTitle = (TextView) findViewById(R.id.editTitle);
        final TextView editContent = (TextView) findViewById(R.id.editContent);

        RelativeLayout include = (RelativeLayout) findViewById(R.id.include);
        TextView textLeft = (TextView) include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) include.findViewById(R.id.center_tag);
        title.setText("公司消息");

        TextView textRight = (TextView) include.findViewById(R.id.right_tag);
        if (null == mNews) {
            textRight.setText("发布");
            textRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateNews(editTitle.getText().toString(), editContent.getText().toString());
                }
            });
        } else {
            textRight.setVisibility(View.GONE);
            editTitle.setText(mNews.getTitle());
            editContent.setText(mNews.getContent());
            editTitle.setKeyListener(null);//不可编辑
            editContent.setKeyListener(null);
        }
    }

    /**
     * 保存消息
     * @param sTitle 消息标题
     * @param sContent 消息内容
     */
    private void updateNews(String sTitle,String sContent){
        // Both text fields go through StringUtil.encode before they are joined into the query; the
        // company id comes from GlobalVariable.
        String sLParam = "title=" + StringUtil.encode(sTitle) + "&content=" + StringUtil.encode(sContent)
                + "&companyId=" + GlobalVariable.getCompanyId();
        GetPosUtil.buildDialog(this);
        GetPosUtil.getJsonString(this, "news/update", sLParam, new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // The dialog is dismissed first in the callback, so it closes on success, on a
                // failed result and on an empty reply alike.
                GetPosUtil.cancelDialog();
                if (!sJson.isEmpty()) {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    // On a failed result the screen stays open with the typed text kept, so the
                    // user can try to publish again.
                    if (mResult.isSucceed(NewsAddActivity.this)) {
                        finish();
                    }
                } else
                    Result.ShowMessage(NewsAddActivity.this, "请检查网络状态是否连接");
            }
        });
    }
}
