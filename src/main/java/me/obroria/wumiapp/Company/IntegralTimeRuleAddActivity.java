/*
 * A form for a new time-window score rule with a title, start and end dates, a reward type, an
 * enabled state and a score. Dates come from a DatePickerDialog. Type and state are chosen in
 * ChoiceActivity; both pickers share request code 0, and onActivityResult tells them apart by the
 * returned key. The done tag maps the chosen texts to ScoreRule constants, requires a score, posts
 * everything to score/rule/update for the company and closes on success.
 */
package me.obroria.wumiapp.Company;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Calendar;

import me.obroria.wumiapp.ChoiceActivity;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.HideKeyActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ScoreRule;

public class IntegralTimeRuleAddActivity extends HideKeyActivity {
	
	private EditText mEditRule;
	private EditText mEditEnable;

	private Result mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_integral_timerule_add);
		initTitle();
		initView();
	}

	private void initTitle() {
		RelativeLayout include = (RelativeLayout) findViewById(R.id.include);

		// 左边的箭头图标
		View left = include.findViewById(R.id.left_tag);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView center = (TextView) include.findViewById(R.id.center_tag);
		center.setText("新建时间段规则");

		TextView right = (TextView) include.findViewById(R.id.right_tag);
		right.setText("完成");
		final EditText editScore = (EditText) findViewById(R.id.score);
		// The handler reads mEditRule and mEditEnable, which initView sets right after this in
		// onCreate, before any click can arrive.
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sTitle = ((EditText) findViewById(R.id.title)).getText().toString();
				String sStartTime = ((EditText) findViewById(R.id.begintime)).getText().toString();
				String sEndTime = ((EditText) findViewById(R.id.endtime)).getText().toString();
				// Type and status are matched on the exact picker texts: any text other than the
				// add text means the double type, and any text other than the enable text means
				// invalid.
				int iType = mEditRule.getText().toString().equals("积分增加") ? ScoreRule.TYPE_TIME_ADD : ScoreRule.TYPE_TIME_DOUBLE;
				int iStatus = mEditEnable.getText().toString().equals("启用") ? ScoreRule.STATUS_VALID : ScoreRule.STATUS_INVALID;
				String sScore = editScore.getText().toString();
				if (sScore != null && !sScore.isEmpty()) {
					// The score text must parse as a double.
					Double dScore = Double.parseDouble(sScore);
					updateTimeRule(sTitle, sStartTime, sEndTime, dScore, iStatus, iType);
				} else {
					Result.ShowMessage(IntegralTimeRuleAddActivity.this, "请填写积分规则");
				}
			}
		});
	}

	private void initView() {
		final EditText editStartTime = (EditText) findViewById(R.id.begintime);
		final EditText editEndTime = (EditText) findViewById(R.id.endtime);
		final EditText text = (EditText) findViewById(R.id.title);
		mEditRule = (EditText) findViewById(R.id.rule);
		mEditEnable = (EditText) findViewById(R.id.enable);

		// These defaults make an untouched form send an add-type rule that is valid.
		mEditRule.setText("积分增加");
		mEditEnable.setText("启用");

		editStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowDateView(editStartTime);
			}
		});

		editEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowDateView(editEndTime);
			}
		});

		mEditRule.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowChoiceRule();
			}
		});

		mEditEnable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowChoiceEnable();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both pickers use request code 0. A returned Key equal to the rule picker's title updates
		// the rule field. Any other key updates the enable field, and a null Value changes
		// nothing. Backing out of a picker brings no data and changes nothing either.
		if (requestCode == 0 && resultCode == 0 && intent != null) {
			Bundle data = intent.getExtras();
			// A non-null Value must come with a Key, since the key is compared next.
			String sKey = data.getString("Key");
			String sValue = data.getString("Value");

			if (sValue != null) {
				// This text must equal the Title that ShowChoiceRule sends.
				if (sKey.equals("奖励规则")) {
					mEditRule.setText(sValue);
				} else {
					mEditEnable.setText(sValue);
				}
			}
		}
	}

	private String cutoutDate(String date) {
		// Keeps the text before the first space, e.g. "a b" gives "a"; the input must contain a
		// space.
		int indexOf = date.indexOf(" ");
		return date.substring(0, indexOf);
	}

	/* 新建时间段规则 */
	private void updateTimeRule(String title, String startTime, String endTime, Double score, int status, int type) {

		String sWParam = "score/rule/update/" + GlobalVariable.getCompanyId();
		// Only the title is encoded; each date gets " 0:0:0" appended as its time of day, e.g.
		// "Y-3-5" becomes "Y-3-5 0:0:0".
		StringBuilder sLParam = new StringBuilder("title=" + StringUtil.encode(title) + "&startTimeStr=" + startTime + " 0:0:0"
				+ "&endTimeStr=" + endTime + " 0:0:0" + "&score=" + score + "&status=" + status + "&type=" + type);

		// Prints the request to standard output as the base address, path, ".json?" and query.
		System.out.println(GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam);
		GetPosUtil.buildDialog(this);
		GetPosUtil.getJsonString(this, sWParam, sLParam.toString(), new GetPosUtil.CallBack() {

			@Override
			public void callBack(String sJson) {
				// The dialog is closed whatever the reply turns out to be.
				GetPosUtil.cancelDialog();
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					if (mResult.isSucceed(IntegralTimeRuleAddActivity.this)) {
						finish();
					}
				} else {
					Result.ShowMessage(IntegralTimeRuleAddActivity.this, "请检查网络状态是否连接");
				}
			}
		});
	}

	/*
	 * 弹出选择日期的窗口
	 */
	private void ShowDateView(final EditText editText) {
		// 获取当前的日期
		Calendar c = Calendar.getInstance();

		new DatePickerDialog(IntegralTimeRuleAddActivity.this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker dp, int year, int month, int day) {
				// DatePicker months are zero-based and nothing is zero-padded, so month index 2
				// and day 5 end in "-3-5".
				String sTime = year + "-" + (month + 1) + "-" + day;
				editText.setText(sTime);
			}
		}, c.get(Calendar.YEAR), // 传入年份
				c.get(Calendar.MONTH),// 传入月份
				c.get(Calendar.DATE) // 传入天数
		).show();
	}

	/*
	 * 进入二级页面的选择规则
	 */
	private void ShowChoiceRule() {

		// These texts must match the ones the done handler compares against.
		String[] sLists = { "积分增加", "积分加倍" };
		// The current text is passed on as the preselected choice.
		String sRuleChoice = mEditRule.getText().toString();

		Intent intent = new Intent(IntegralTimeRuleAddActivity.this, ChoiceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Title", "奖励规则");
		bundle.putStringArray("Lists", sLists);
		bundle.putString("Choice", sRuleChoice);
		intent.putExtras(bundle);
		// Request code 0 is shared with ShowChoiceEnable.
		startActivityForResult(intent, 0);
	}

	/*
	 * 进入二级页面选择是否启用
	 */
	private void ShowChoiceEnable() {

		// "启用" maps to STATUS_VALID in the done handler; any other choice gives STATUS_INVALID.
		String[] sLists = { "启用", "不启用" };
		String sRuleChoice = mEditEnable.getText().toString();

		Intent intent = new Intent(IntegralTimeRuleAddActivity.this, ChoiceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("Title", "是否启用");
		bundle.putStringArray("Lists", sLists);
		bundle.putString("Choice", sRuleChoice);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
}
