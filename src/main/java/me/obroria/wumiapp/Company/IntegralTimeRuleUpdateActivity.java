/*
 * Shows the six editable fields of one time-period score rule passed in the intent, and saves each
 * change to the server one field at a time. Row clicks are routed by position: the name and score
 * go to a text editor, the two dates to a date picker, and the reward type and status to a choice
 * list. Editor and choice answers come back through onActivityResult, and dates come back through
 * the picker listener. Both paths call updateTimeRule, and mValue is changed and the list rebuilt
 * only after the server accepts the change.
 */
package me.obroria.wumiapp.Company;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.obroria.wumiapp.ChoiceActivity;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.EditorActivity;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ScoreRule;

public class IntegralTimeRuleUpdateActivity extends HideKeyActivity {

    private Result mResult;
    private ScoreRule mScoreRule;

    /**
     * Row labels in display order. Each index also picks the server field name at the same index
     * in mFieldEnglish and the shown text in mValue, so the three arrays must stay aligned.
     */
    private String[] mFieldChina = {"活动名称","开始时间","结束时间","积分操作","奖励规则","是否启用"};
    /**
     * Server field names used by updateTimeRule. Indexes 4 and 5 also mark the two fields whose
     * values are turned into numeric codes before sending.
     */
    private String[] mFieldEnglish = {"title","startTimeStr","endTimeStr","score","type","status"};
    /**
     * Shown text for each row. Type and status hold display words, not server codes, both when
     * first loaded and after an update.
     */
    private String[] mValue = new String[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_integral_timerule_update);

        // The intent must carry a ScoreRule under this key, because every row value below is read
        // from it.
        mScoreRule =(ScoreRule)getIntent().getSerializableExtra("ScoreRule");

        mValue[0] = mScoreRule.getTitle();
        mValue[1] = mScoreRule.getStartTimeStr();
        mValue[2] = mScoreRule.getEndTimeStr();
        mValue[3] = mScoreRule.getScore().toString();
        // Any type other than TYPE_TIME_ADD is shown as doubling, and any status other than
        // STATUS_INVALID is shown as enabled.
        mValue[4] = mScoreRule.getType().equals(ScoreRule.TYPE_TIME_ADD)?"积分增加":"积分加倍";
        mValue[5] = mScoreRule.getStatus().equals(ScoreRule.STATUS_INVALID)?"不启用":"启用";

        initTitle();

        initView();
    }

    /**
     * The left tag closes the screen and the right tag is hidden. There is no separate save step,
     * because each row change is sent on its own.
     */
    public void initTitle(){
        RelativeLayout include = (RelativeLayout)findViewById(R.id.include);
        TextView textLeft = (TextView)include.findViewById(R.id.left_tag);
        textLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textCenter = (TextView)include.findViewById(R.id.center_tag);
        textCenter.setText("时间段规则");

        include.findViewById(R.id.right_tag).setVisibility(View.GONE);

    }

    /**
     * Builds a fresh adapter from mValue each time it is called, which is how a saved change
     * reaches the screen. Each row maps its label, value and arrow icon into item_style3.
     */
    public void initView(){
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

        for(int i = 0; i < mFieldChina.length; i++)
        {
            Map<String,Object> listItem = new HashMap<String,Object>();

            listItem.put("Name",mFieldChina[i]);
            listItem.put("Value",mValue[i]);
            listItem.put("Image",R.mipmap.item_right);

            listItems.add(listItem);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, listItems, R.layout.item_style3,
                new String[]{"Name","Value","Image"}, new int[]{R.id.name,R.id.value,R.id.image});

        ListView listView = (ListView)findViewById(R.id.listView);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow mFieldChina: 0 is the name and 3 is the score, and both use the
                // text editor, with IsNum set only for the score.
                if(0== position || 3 ==position)
                {
                    Intent intent = new Intent(IntegralTimeRuleUpdateActivity.this,EditorActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IsNum",3==position?true:false);
                    bundle.putString("Title",mFieldChina[position]);
                    bundle.putString("Value",mValue[position]);

                    intent.putExtras(bundle);
                    // Request code 0 is shared with the choice screen, so onActivityResult relies
                    // on the returned Key extra to tell which field changed.
                    startActivityForResult(intent,0);
                }
                else if(1 == position|| 2 == position)
                {
                    // Start and end dates go through the picker. The label is passed so the
                    // listener can find the same row again.
                    updateDate(mFieldChina[position]);
                }
                else
                    ShowSelectRule(mFieldChina[position],mValue[position]);
            }
        });
    }

    /**
     * This always returns true once the dialog is shown. The server update runs later, from the
     * listener. The picker opens on today's date, not on the rule's current date.
     */
    private boolean updateDate(final String key){
        //取出系统当前时间
        final Calendar c = Calendar.getInstance();
        //直接创建一个DatePickerDialog对话框实例，并将它显示出来
        new DatePickerDialog(IntegralTimeRuleUpdateActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker dp,
                                          final int year,final int month,final int day) {
                        // The date is sent as year-month-day at midnight. The picker's month is
                        // zero-based, so one is added, and neither month nor day is zero-padded:
                        // month index 2 and day 5 give "-3-5 00:00:00".
                        updateTimeRule(key,year+"-"+(month+1)+"-"+day+" 00:00:00",new Runnable() {
                            public void run() {
                                // The row is found again by its label and takes exactly the text
                                // that was sent.
                                for(int i = 0; i < mFieldChina.length; i++)
                                    if(mFieldChina[i].equals(key))
                                    {
                                        mValue[i] = year+"-"+(month+1)+"-"+day+" 00:00:00";
                                        break;
                                    }
                                initView();
                            }
                        });
                    }
                },
                c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE))
                .show();

        return true;
    }

    /**
     * Sends one field per request. The label is translated to its server field name by index.
     * Sends nothing for a null key or a null or empty value. onUpdated runs on the UI thread once
     * the server has accepted the change.
     */
    private void updateTimeRule(String key,String value,final Runnable onUpdated){

        if(key == null || value == null || value.equals(""))
            return;
        // A label with no match is left as it is and sent as the field name. For the type field,
        // any text but 积分增加 becomes 3; for the status field, any text but 启用 becomes 2.
        for(int i = 0; i < mFieldChina.length; i++)
            if(key.equals(mFieldChina[i]))
            {
                key = mFieldEnglish[i];
                break;
            }
        // map the displayed choice text to the server's numeric code
        if(key.equals(mFieldEnglish[4]))
            if(value.equals("积分增加"))
                value= "2";
            else
                value = "3";
        else if(key.equals(mFieldEnglish[5]))
            if(value.equals("启用"))
                value = "1";
            else
                value = "2";

        // The company id goes in the path. The query holds the rule id and one field, for example
        // &id=<rule id>&score=<value> for the score row, and only the value is encoded.
        String sWParam = "score/rule/update/"+GlobalVariable.getCompanyId();
        String sLParam = "&id="+mScoreRule.getId()+"&"+key+"="+StringUtil.encode(value);

        System.out.println(GlobalVariable.getUrlAddress()+sWParam+".json?"+sLParam);
        // The reply comes back through the callback, on the UI thread.
        GetPosUtil.getJsonString(this,sWParam,sLParam,new GetPosUtil.CallBack() {
            @Override
            public void callBack(String sJson) {
                // An empty reply is reported as a network problem. A rejected reply never runs
                // onUpdated, so mValue and the list stay as they were.
                if(!sJson.isEmpty())
                {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(sJson, Result.class);
                    if(mResult.isSucceed(IntegralTimeRuleUpdateActivity.this))
                        onUpdated.run();
                }
                else
                    Result.ShowMessage(IntegralTimeRuleUpdateActivity.this, "请检查网络状态是否连接");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        final String sKey;
        final String sValue;

        // 0 is RESULT_CANCELED, so the editor and choice screens must finish with that code for
        // the change to be applied. Backing out of them also gives 0, with no data, and changes
        // nothing.
        if(requestCode == 0 && resultCode == 0 && intent != null){
            Bundle data = intent.getExtras();
            // The returned Key must equal one of the row labels for both the server field name and
            // the row update to match.
            sKey = data.getString("Key");
            sValue = data.getString("Value");
            // sValue is captured before updateTimeRule turns a choice into its code, so the row
            // keeps the display text rather than the number.
            updateTimeRule(sKey,sValue,new Runnable() {
                public void run() {
                    for(int i = 0; i < mFieldChina.length; i++)
                        if(mFieldChina[i].equals(sKey))
                        {
                            mValue[i] = sValue;
                            break;
                        }
                    initView();
                }
            });
        }
    }

    private void ShowSelectRule(String key, String value) {
        // A key equal to the reward label gets the two reward options. Any other key, which here
        // can only be the status row, gets enable and disable.
        String[] sLists = key == "奖励规则" ? new String[] { "积分增加", "积分加倍" }: new String[] { "启用", "不启用" };
        Intent intent = new Intent(this, ChoiceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Title", key);
        bundle.putStringArray("Lists", sLists);
        bundle.putString("Choice", value);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }
}
