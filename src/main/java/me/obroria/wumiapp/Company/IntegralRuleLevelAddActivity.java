/*
 * A form for creating or editing a member score level with a title, a maximum score and a remark.
 * When the intent carries a MemberScoreLevel, its values fill the fields, the header switches to
 * the edit text and its id is added to the request. The done tag sends all fields to
 * score/memberlevel/update behind a progress dialog and closes the screen once the server reports
 * success.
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
import me.obroria.wumiapp.entity.MemberScoreLevel;
import me.obroria.wumiapp.entity.Result;

public class IntegralRuleLevelAddActivity extends HideKeyActivity {

	private MemberScoreLevel mMemberScoreLevel;
	private Result mResult;
	private TextView mTextTitle;
	private TextView mTextMax;
	private TextView mTextRemark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_integral_rulelevel_add);
		// Null when the screen is opened to add a new level.
		mMemberScoreLevel = (MemberScoreLevel) getIntent().getSerializableExtra("MemberScoreLevel");
		initView();
	}

	private void initView() {
		mTextTitle = (TextView) findViewById(R.id.integral_name);
		mTextMax = (TextView) findViewById(R.id.integral_maxnum);
		mTextRemark = (TextView) findViewById(R.id.integral_remark);

		if (mMemberScoreLevel != null) {
			mTextTitle.setText(mMemberScoreLevel.getTitle());
			// A level being edited must carry a max value, since toString is called on it.
			mTextMax.setText(mMemberScoreLevel.getMaxScoreValue().toString());
			mTextRemark.setText(mMemberScoreLevel.getRemark());
		}

		RelativeLayout include = (RelativeLayout) findViewById(R.id.include);

		if (mMemberScoreLevel != null) {
			TextView center = (TextView) include.findViewById(R.id.center_tag);
			center.setText("更改积分规则");
		} else {
			TextView center = (TextView) include.findViewById(R.id.center_tag);
			center.setText("新增积分规则");
		}

		// 左边的图标
		View leftTag = include.findViewById(R.id.left_tag);
		leftTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 右边的图标
		TextView textRight = (TextView) findViewById(R.id.right_tag);
		textRight.setText("完成");
		textRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sTitle = mTextTitle.getText().toString();
				String sMax = mTextMax.getText().toString();
				// An empty max field is sent as -1; any other text must parse as a long.
				long lMax = sMax.isEmpty() ? -1 : Long.parseLong(sMax);
				String sRemark = mTextRemark.getText().toString();
				updateScoreLevel(sTitle, lMax, sRemark);
			}
		});
	}

	private void updateScoreLevel(String title, long max, String remark) {

		StringBuilder sLParam = new StringBuilder();
		// Parameters are concatenated into one query string, the typed texts encoded.
		sLParam.append("&companyId=" + GlobalVariable.getCompanyId() + "&title=" + StringUtil.encode(title) + "&remark=" + StringUtil.encode(remark)
				+ "&maxScoreValue=" + max);

		if (mMemberScoreLevel != null) {
			// New levels are sent without an id.
			sLParam.append("&id=" + mMemberScoreLevel.getId());
		}

		GetPosUtil.buildDialog(this);
		GetPosUtil.getJsonString(this, "score/memberlevel/update", sLParam.toString(), new GetPosUtil.CallBack() {

			@Override
			public void callBack(String sJson) {
				// The dialog closes before the reply is checked, so it also closes on failure.
				GetPosUtil.cancelDialog();
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					// On a failed reply the screen stays open, so the typed values can be sent
					// again.
					if (mResult.isSucceed(IntegralRuleLevelAddActivity.this)) {
						finish();
					}
				} else {
					Result.ShowMessage(IntegralRuleLevelAddActivity.this, "请检查网络状态是否连接");
				}
			}
		});
	}
}
