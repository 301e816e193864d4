/*
 * Shows a member's score history as a paged pull-to-refresh list, with header lines for available
 * and total score. Log pages and member totals come from separate requests. The member request is
 * sent when the screen opens and again after each successful log load. Only a successful log
 * response is stored and used for paging. Only entries above one point become rows, and scores are
 * shown rounded down.
 */
package me.obroria.wumiapp.Member;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.MemberResult;
import me.obroria.wumiapp.Result.ScoreLogResult;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.ScoreLog;

public class ScoreActivity extends Activity implements XListView.IXListViewListener
{
	/**
	 * Set only from a successful response, so a failed request never replaces the refreshTime and
	 * size used for later load-more requests.
	 */
	private ScoreLogResult mScoreLogResult;
	private XListView mListView;
	/**
	 * Set to 1 on refresh and raised before load more; lowered again when that request fails.
	 */
	private int mPage;
	private List<ScoreLog> mScoreLogList = new ArrayList<ScoreLog>();
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();//ListView
	private SimpleAdapter mSimpleAdapter;
	/**
	 * Filled from the member response; may be null if the response omits it, which the display
	 * code checks.
	 */
	private Double mScore;
	private Double mTotalScore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_score);
		initTitle();
		initView();
	}
	
	@Override
	public void onRefresh()
	{
		getScoreList(true);
	}

	@Override
	public void onLoadMore()
	{
		// Without an earlier successful page there is nothing to continue from, so the footer is
		// only reset.
		if (mScoreLogResult == null || mScoreLogResult.datas == null)
		{
			mListView.stopLoadMore();
		}
		else if (mScoreLogResult.datas.pages.getLastPage())
		{
			mListView.noMore();
		}
		else
		{
			mPage++;
			getScoreList(false);
		}
	}
	
	private void initTitle()
	{
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.include);
	    layout.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	    ((TextView)layout.findViewById(R.id.center_tag)).setText("积分记录");
	    layout.findViewById(R.id.right_tag).setVisibility(View.GONE);
	    mScore = 0.0;
	    mTotalScore = 0.0;
	}
	
	private void initView()
	{
		// Header totals load on their own request and fill their text views whenever the response
		// arrives.
		getMember();
		mListView = (XListView)findViewById(R.id.listView);
		mSimpleAdapter = new SimpleAdapter(this, mListItems,
                R.layout.item_member_score,
             new String[] {"Score","ShopName","Date"},
             new int[] {R.id.score,R.id.shopname,R.id.date});
		
		mListView.setAdapter(mSimpleAdapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.autoRefresh();
	}
	
	private void setView()
	{
		// Re-requests member totals on each successful log load so the header follows the new
		// entries.
		getMember();
		if (mScoreLogResult.datas != null)
		{
			mListItems.clear();
			int len = mScoreLogResult.datas.pages.content.size();
			for (int i=0;i<len;i++)
			{
				// Keeps only scores strictly above 1, e.g. 0.5 and 1.0 are dropped and 1.5 is
				// kept.
				if (mScoreLogResult.datas.pages.content.get(i).getScore() > 1)
				{
					mScoreLogList.add(mScoreLogResult.datas.pages.content.get(i));
				}
			}
			// Rows are rebuilt from every accumulated entry, not just the new page.
			len = mScoreLogList.size();
			for (int i=0;i<len;i++)
			{
				Map<String,Object> listItemTem = new HashMap<String,Object>();
				
		        // Rounded down for display, e.g. 1.5 becomes 1.0.
		        listItemTem.put("Score", Math.floor(mScoreLogList.get(i).getScore()));
		        listItemTem.put("ShopName", mScoreLogList.get(i).getShopName());
		        listItemTem.put("Date", GlobalVariable.getDateForamt(mScoreLogList.get(i).getCreateDateStr()));
		        mListItems.add(listItemTem);
			}
		}		
	}
	
	private void getScoreList(final boolean isFirst)
	{
		// A refresh sends only memberId and resets the page to 1. Load more also sends
		// refreshTime, page and size from the last successful response.
		StringBuilder sLParam = new StringBuilder("memberId="+GlobalVariable.getMemberId());
		if (!isFirst)
		{
			sLParam.append("&refreshTime="+mScoreLogResult.datas.refreshTime
					+"&page="+mPage+"&size="+mScoreLogResult.datas.pages.getSize());
		}
		else
		{
			mPage = 1;
		}
		System.out.println("显示积分记录:"
    			+GlobalVariable.getUrlAddress()+"member/scorelog/list.json?"+sLParam);
		GetPosUtil.getJsonString(this, "member/scorelog/list",
				sLParam.toString(), new GetPosUtil.CallBack() {
			
			@Override
			public void callBack(String sJson) 
			{
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					// Parsed into a local first so that a failed response leaves the stored result
					// untouched.
					ScoreLogResult scoreLogResult = gson.fromJson(sJson,ScoreLogResult.class);
					if (scoreLogResult.isSucceed(ScoreActivity.this))
					{
						mScoreLogResult = scoreLogResult;
						if (isFirst)
						{
							mScoreLogList.clear();
						}
						setView();
						mSimpleAdapter.notifyDataSetChanged();
					}
					else if (!isFirst)
					{
						// Undo the load-more page increment so a retry asks for the same page.
						mPage--;
					}
				}else
				{
					Result.ShowMessage(ScoreActivity.this, R.string.warning_offline);
					if (!isFirst)
					{
						mPage--;
					}
				}
				// Both indicators are stopped because either gesture may have started this
				// request.
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}
	
	/**
	 * Fetches the member record and writes available and total score into the header. Failures and
	 * empty responses leave the header as it was.
	 */
	private void getMember()
	{
		String sWParam = "member/"+GlobalVariable.getMemberId();
		StringBuilder sLParam = new StringBuilder("memberId="+GlobalVariable.getMemberId());
		
		System.out.println("获取会员信息:"
    			+GlobalVariable.getUrlAddress()+sWParam+".json?"+sLParam);
		GetPosUtil.getJsonString(this, sWParam,
				sLParam.toString(), new GetPosUtil.CallBack() {
			
			@Override
			public void callBack(String sJson) 
			{
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					MemberResult memberResult = gson.fromJson(sJson,MemberResult.class);
					if (memberResult.isSucceed(ScoreActivity.this))
					{
		    			mScore = memberResult.datas.member.getScore();
		    			mTotalScore = memberResult.datas.member.getTotalScore();
		    			// Each value is written only when present and rounded down, e.g. 12.8
		    			// shows as 12.0.
		    			if (mScore != null)
		    			{
		    				TextView scoreTv = (TextView)findViewById(R.id.balance_score);
		    				scoreTv.setText("可用积分："+Math.floor(mScore));
		    			}
		    			if (mTotalScore != null)
		    			{
		    				TextView scoreTv = (TextView)findViewById(R.id.total_score);
		    				scoreTv.setText("总积分："+Math.floor(mTotalScore));
		    			}
					}
				}
			}
		});
	}
}
