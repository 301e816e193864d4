/*
 * Shows a company's member score levels and its time-period score rules in two lists, and reloads
 * both from the server each time the fragment starts. onCreateView inflates the layout and wires
 * the title bar, lists and buttons once. onStart then calls getLevelList and getRuleList, whose
 * callbacks parse the JSON with Gson into LevelResult or RuleResult and refill mLevelList and
 * mRuleList in place. The adapters hold those same list objects, so a refill followed by
 * notifyDataSetChanged updates the screen. Tapping a row passes that entity to its edit screen;
 * the add buttons open the level screen with no extra, or a separate rule add screen.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Adapter.RuleLevelAdapter;
import me.obroria.wumiapp.Adapter.TimeRuleAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.MemberScoreLevel;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ScoreRule;

/**
 * 积分规则：上面列出公司的会员积分等级，下面列出时间段积分规则。
 * 点击等级进入修改，点击规则进入逐项修改；两个添加按钮分别新建等级和规则。
 */
public class IntegralFragment extends Fragment {

	/**
	 * Root view inflated in onCreateView; initTitle and initView look up their widgets through it,
	 * so they must run after the inflate.
	 */
	private View mView;
	private RuleLevelAdapter mRuleLevelAdapter;
	private TimeRuleAdapter mTimeRuleAdapter;
	/**
	 * Last parsed responses; each callback overwrites them, and only their datas are copied into
	 * the lists.
	 */
	private LevelResult mLevelResult;
	private RuleResult mRuleResult;

	/**
	 * The adapters built in initView keep this exact list object, so it is changed with clear and
	 * addAll rather than reassigned; a new list would leave the ListView showing old rows.
	 */
	private List<MemberScoreLevel> mLevelList = new ArrayList<MemberScoreLevel>();
	private List<ScoreRule> mRuleList = new ArrayList<ScoreRule>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.company_integral, container, false);

		initTitle();
		initView();
		return mView;
	}

	/**
	 * The callbacks below call notifyDataSetChanged on adapters created in onCreateView, which the
	 * fragment lifecycle runs before onStart.
	 */
	@Override
	/* 每次回到本页（包括从添加、修改页面返回）都重新加载 */
	public void onStart() {
		super.onStart();
		getLevelList();
		getRuleList();
	}

	/* 积分规则页标题 */
	private void initTitle() {
		RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);

		TextView center = (TextView) include.findViewById(R.id.center_tag);
		center.setText("积分规则");

		// 左边的图标
		View leftTag = include.findViewById(R.id.left_tag);
		// The cast means a host activity other than MainActivity would throw ClassCastException on
		// this tap.
		leftTag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).toggle();
			}
		});

		// The right slot of the shared title bar has no action on this page, so it is hidden.
		include.findViewById(R.id.right_tag).setVisibility(View.GONE);
	}

	private void initView() {
		ListView levelList = (ListView) mView.findViewById(R.id.levelList);
		mRuleLevelAdapter = new RuleLevelAdapter(getActivity(), mLevelList);
		levelList.setAdapter(mRuleLevelAdapter);
		levelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 修改积分等级
				Intent intent = new Intent(getActivity(), IntegralRuleLevelAddActivity.class);
				// The position indexes mLevelList directly; this matches the rows because the
				// adapter was built on the same list. The extra key must match what the edit
				// screen reads.
				intent.putExtra("MemberScoreLevel", (Serializable) mLevelList.get(position));
				startActivity(intent);
			}
		});

		ListView ruleList = (ListView) mView.findViewById(R.id.ruleList);
		mTimeRuleAdapter = new TimeRuleAdapter(getActivity(), mRuleList);
		ruleList.setAdapter(mTimeRuleAdapter);
		ruleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 修改时间段规则
				Intent intent = new Intent(getActivity(), IntegralTimeRuleUpdateActivity.class);
				// Same pattern as the level list, with key ScoreRule and the rule update screen.
				intent.putExtra("ScoreRule", (Serializable) mRuleList.get(position));
				startActivity(intent);
			}
		});

		mView.findViewById(R.id.add_level).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 不带 MemberScoreLevel 即为新增
				startActivity(new Intent(getActivity(), IntegralRuleLevelAddActivity.class));
			}
		});

		// New time rules use their own add screen, unlike levels, which share one screen for add
		// and edit.
		mView.findViewById(R.id.add_timerule).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), IntegralTimeRuleAddActivity.class));
			}
		});
	}

	/* 获取积分等级 */
	private void getLevelList() {
		// The company id is sent as a query parameter here, while getRuleList puts it in the path.
		// The printed URL only logs the request; GetPosUtil builds the real one from the path and
		// parameter.
		String sLParam = "companyId=" + GlobalVariable.getCompanyId();
		System.out.println("获取积分等级:" + GlobalVariable.getUrlAddress() + "score/memberlevel/list.json?" + sLParam);
		GetPosUtil.getJsonString(getActivity(), "score/memberlevel/list", sLParam, new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson) {
				// An empty response is treated as a network failure: a message is shown and the
				// list keeps its previous rows.
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					mLevelResult = gson.fromJson(sJson, LevelResult.class);
					// Rows are replaced only when isSucceed passes and datas is present; otherwise
					// the old rows stay on screen.
					if (mLevelResult.isSucceed(getActivity()) && mLevelResult.datas != null) {
						mLevelList.clear();
						mLevelList.addAll(mLevelResult.datas.memberScoreLevels);
						mRuleLevelAdapter.notifyDataSetChanged();
					}
				} else {
					Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
				}
			}
		});
	}

	/* 获取时间段规则 */
	private void getRuleList() {
		// The company id is part of the path, so the parameter string passed below is empty.
		String sWParam = "score/rule/list/" + GlobalVariable.getCompanyId();
		System.out.println("获取时间段规则:" + GlobalVariable.getUrlAddress() + sWParam + ".json");
		GetPosUtil.getJsonString(getActivity(), sWParam, "", new GetPosUtil.CallBack() {
			@Override
			public void callBack(String sJson) {
				if (!sJson.isEmpty()) {
					Gson gson = new Gson();
					mRuleResult = gson.fromJson(sJson, RuleResult.class);
					if (mRuleResult.isSucceed(getActivity()) && mRuleResult.datas != null) {
						mRuleList.clear();
						mRuleList.addAll(mRuleResult.datas.scoreRules);
						mTimeRuleAdapter.notifyDataSetChanged();
					}
				} else {
					Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
				}
			}
		});
	}

	/**
	 * datas.memberScoreLevels
	 */
	class LevelResult extends Result {

		/**
		 * Gson fills this from a response shaped like {"datas": {"memberScoreLevels": [...]}}; the
		 * field names must match the JSON keys.
		 */
		class Datas {
			List<MemberScoreLevel> memberScoreLevels = new ArrayList<MemberScoreLevel>();
		}

		/**
		 * Null when the response has no datas object, which the callback checks before reading it.
		 */
		Datas datas;
	}

	/**
	 * datas.scoreRules
	 */
	class RuleResult extends Result {

		/**
		 * Mirrors LevelResult, reading the rule list from the key scoreRules.
		 */
		class Datas {
			List<ScoreRule> scoreRules = new ArrayList<ScoreRule>();
		}

		Datas datas;
	}
}
