/*
 * Shows a member's recharge history as a paged pull-to-refresh list, with header lines for total
 * recharged and remaining balance. Each load takes two requests in sequence: the log page is
 * fetched first, and only if it succeeds is the totals request sent. Only a successful totals
 * response rebuilds the rows and refreshes the header. Refresh restarts at page 1 and empties the
 * accumulated entries. Load more asks for the next page, and any failure undoes that page step.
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
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.RechargeResult;
import me.obroria.wumiapp.entity.RechargeLog;
import me.obroria.wumiapp.entity.Result;

public class RechargeActivity extends Activity implements XListView.IXListViewListener
{		
	/**
	 * Latest parsed log response; its refreshTime and page size are sent again with the next
	 * load-more request, and its last-page flag stops further loading.
	 */
	private RechargeResult mRechargeResult;
	/**
	 * Entries from every loaded page in load order; emptied only when a refresh completes both
	 * requests.
	 */
	private List<RechargeLog> mRechargeLogList = new ArrayList<RechargeLog>();
	private SimpleAdapter mSimpleAdapter;
	/**
	 * Row maps rebuilt from the whole accumulated list on each successful load; keys match the
	 * adapter's from-array.
	 */
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();//ListView
	private XListView mListView;
	/**
	 * Page number of the newest load: set to 1 on refresh, raised before a load-more request and
	 * lowered again if that request fails, so a retry asks for the same page.
	 */
	private int mPage;
	private RechargeMoneyResult mRechargeMoneyResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_recharge);
		initTitle();
		initView();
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
	    ((TextView)layout.findViewById(R.id.center_tag)).setText("充值记录");
	    layout.findViewById(R.id.right_tag).setVisibility(View.GONE);
	}
	
	@Override
	public void onRefresh() 
	{
		getRechargeLog(true);
	}

	@Override
	public void onLoadMore() 
	{
		// Without an earlier response there is no refreshTime or size to send, so the footer is
		// only reset.
		if (mRechargeResult == null || mRechargeResult.datas == null)
		{
			mListView.stopLoadMore();
		}
		else if (mRechargeResult.datas.pages.getLastPage())
		{
			mListView.noMore();
		}
		else
		{
			mPage++;
			getRechargeLog(false);
		}
	}
	
	public void initView()
	{
		mListView = (XListView)findViewById(R.id.listView);
		// Keys map in order to views: payment-type icon, amount, actual amount, shop name and
		// formatted date.
		mSimpleAdapter = new SimpleAdapter(this, mListItems,
                R.layout.item_member_recharge,
             new String[] {"Image2","Money1","Money2","ShopName","Date"},
             new int[] {R.id.image2,R.id.money1,R.id.money2,R.id.shopname,R.id.date});
		mListView.setAdapter(mSimpleAdapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListView.autoRefresh();
	}
	
	/**
	 * Appends the newest page to the accumulated list, then rebuilds every row, so after loading
	 * page 2 the rows hold pages 1 and 2 in order; does nothing when datas is null.
	 */
	private void setView()
	{
		if (mRechargeResult.datas != null)
		{
			mListItems.clear();
			int len = mRechargeResult.datas.pages.content.size();
			for (int i=0;i<len;i++)
			{
				mRechargeLogList.add(mRechargeResult.datas.pages.content.get(i));
			}
			len = mRechargeLogList.size();
			for (int i=0;i<len;i++)
			{
				Map<String,Object> listItemTem = new HashMap<String,Object>();
				// Cash and Alipay types get their own icons; any other type falls back to a
				// generic one.
				if (RechargeLog.TYPE_CASH == mRechargeLogList.get(i).getType())
				{
					listItemTem.put("Image2", R.mipmap.cash);
				}
				else if (RechargeLog.TYPE_ALIPAY == mRechargeLogList.get(i).getType())
				{
					listItemTem.put("Image2", R.mipmap.alipay);
				}
				else
				{
					listItemTem.put("Image2", R.mipmap.other);
				}
		        listItemTem.put("Money1", mRechargeLogList.get(i).getMoney());
		        listItemTem.put("Money2", mRechargeLogList.get(i).getActualMoney());
		        listItemTem.put("ShopName", mRechargeLogList.get(i).getShopName());
		        listItemTem.put("Date", GlobalVariable.getDateForamt(mRechargeLogList.get(i).getCreateDateStr()));
		        mListItems.add(listItemTem);
			}
			// Header text changes only when both sum and balance are present; otherwise the
			// previous text stays.
			if (mRechargeMoneyResult.datas != null && mRechargeMoneyResult.datas.rechargeSum != null
					&& mRechargeMoneyResult.datas.balance != null)
			{
				((TextView)findViewById(R.id.total_money)).setText("充值总额："+StringUtil.formatMoney(mRechargeMoneyResult.datas.rechargeSum));
				((TextView)findViewById(R.id.balance_money)).setText("充值余额："+StringUtil.formatMoney(mRechargeMoneyResult.datas.balance));
			}
		}
	}
	
	/**
	 * A refresh sends no paging parameters. Load more appends refreshTime, page and size from the
	 * previous response, so it needs mRechargeResult.datas, which onLoadMore checks first.
	 */
	private void getRechargeLog(final boolean isFirst)
	{
		String sWParam = "member/rechargelog/"+GlobalVariable.getMemberId();
		StringBuilder sLParam = new StringBuilder("");
		if (!isFirst)
		{
			sLParam.append("&refreshTime="+mRechargeResult.datas.refreshTime
					+"&page="+mPage+"&size="+mRechargeResult.datas.pages.getSize());
		}
		else
		{
			mPage = 1;
		}
		System.out.println("获取充值记录:"
    			+GlobalVariable.getUrlAddress()+sWParam+".json?"+sLParam);
		GetPosUtil.getJsonString(this, sWParam,
				sLParam.toString(), new GetPosUtil.CallBack() {
			
			@Override
			public void callBack(String sJson) 
			{
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mRechargeResult = gson.fromJson(sJson,RechargeResult.class);
					// On success control passes to the totals request, which stops the list
					// indicators itself; the return skips the stop calls below.
					if (mRechargeResult.isSucceed(RechargeActivity.this))
					{
						getRechargeMoney(isFirst);
						return;
					}
				}
				else
				{
					Result.ShowMessage(RechargeActivity.this, R.string.warning_offline);
				}
				// A failed load-more undoes the page increment from onLoadMore.
				if (!isFirst)
				{
					mPage--;
				}
				// Both indicators are stopped because the callback does not record which gesture
				// started the request.
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}
	
	/**
	 * Second step of a successful log load. The list is rebuilt only when this request also
	 * succeeds, so if it fails the new log page stays unshown.
	 */
	private void getRechargeMoney(final boolean isFirst)
	{
		String sLParam = "memberId="+GlobalVariable.getMemberId();
		GetPosUtil.getJsonString(RechargeActivity.this, "member/rechargeMoney", 
				sLParam, new GetPosUtil.CallBack()
		{
			@Override
			public void callBack(String sJson) 
			{
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mRechargeMoneyResult = gson.fromJson(sJson,RechargeMoneyResult.class);
					if (mRechargeMoneyResult.isSucceed(RechargeActivity.this))
					{
						if (isFirst)
						{
							// Clearing here, not before the requests, keeps the old rows visible
							// until new data is ready.
							mRechargeLogList.clear();
						}
						setView();
						mSimpleAdapter.notifyDataSetChanged();
					}
					else if (!isFirst)
					{
						mPage--;
					}
				}
				else
				{
					Result.ShowMessage(RechargeActivity.this, R.string.warning_offline);
					if (!isFirst)
					{
						mPage--;
					}
				}
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}
	
	/**
	 * Gson target for the totals response; a field absent from the JSON stays null, which setView
	 * checks.
	 */
	public class RechargeMoneyResult extends Result
	{
		public Datas datas;
		public class Datas
		{
			Double balance;
			Double rechargeSum;
		}
	}
}
