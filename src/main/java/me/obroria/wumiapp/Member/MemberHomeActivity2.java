/*
 * Runs a member home screen that loads the company list at creation and shows the member or
 * non-member panel from a global flag. A non-empty list puts the first company's name in the title
 * and starts a member lookup for that company and the saved mobile. A successful lookup stores the
 * member id globally. Tapping the title offers the companies in a popup, and a pick renames the
 * title and looks up the member for that company. The remaining buttons open other screens.
 */
package me.obroria.wumiapp.Member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.SelectPopup;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.MemberResult;
import me.obroria.wumiapp.Store.StoreActivity;
import me.obroria.wumiapp.UserInfoActivity;
import me.obroria.wumiapp.entity.Company;
import me.obroria.wumiapp.entity.Result;

public class MemberHomeActivity2 extends Activity {
	
	/**
	 * Overwritten by each member response that has a body; only a successful one passes its id to
	 * GlobalVariable.
	 */
	private MemberResult mMemberResult;
	/**
	 * Stays null until a company response with a body arrives; showPopSelect and itemsOnClick read
	 * its companies list by index.
	 */
	private CompanyResult mCompanyResult;

	/**
	 * Null when the UserInfo preferences hold no user_mobile; the member path then contains the
	 * text null.
	 */
	private String mMobileStr;

	private TextView mTextTitle;

	/**
	 * Exists only after showPopSelect has run, which is the only way an item click can reach
	 * itemsOnClick.
	 */
	private SelectPopup mPopSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_home2);

		mMobileStr = this
				.getSharedPreferences("UserInfo",
						MODE_PRIVATE).getString(
						"user_mobile", null);

		// Placed after the mobile is read because the company callback may at once request the
		// member by mobile.
		initView();
	}
	
	/**
	 * 界面初始化
	 */
	private void initView() {
		
		// Chooses one of the two panels from the global member flag at creation; the other is set
		// to GONE.
		if(GlobalVariable.getIsMemberUser()){
			findViewById(R.id.no_member).setVisibility(View.GONE);			
			findViewById(R.id.member).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.member).setVisibility(View.GONE);
			findViewById(R.id.no_member).setVisibility(View.VISIBLE);
		}
		
		mTextTitle = (TextView) findViewById(R.id.shop_name);
		// The title view is looked up before the request so the callback can set the first
		// company's name on it.
		searchCompanyById();

		findViewById(R.id.user_info).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity2.this, UserInfoActivity.class);		    	    	
		    	Bundle bundle = new Bundle(); 
		    	// UserInfoActivity receives IsMemberView as a Serializable Boolean set to true.
		    	bundle.putSerializable("IsMemberView",true);
		    	intent.putExtras(bundle); 
				startActivity(intent);				
			}
		});

		findViewById(R.id.user_integral).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity2.this, ScoreActivity.class);
				startActivity(intent);				
			}
		});
		
		findViewById(R.id.member_consume).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity2.this, ConsumeActivity.class);
				startActivity(intent);				
			}
		});
		
		findViewById(R.id.member_recharge).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity2.this, RechargeActivity.class);
				startActivity(intent);				
			}
		});
		
		findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View view) {
			    Intent intent = new Intent(MemberHomeActivity2.this, StoreActivity.class);
			    startActivity(intent);  	
			}
		});		
				
        mTextTitle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showPopSelect();				
			}
		});
        
	}
	
	/**
	 * position matches the index in mCompanyResult.datas.companies because the popup's names were
	 * copied in list order; for example, tapping the third name looks up the third company.
	 */
	public AdapterView.OnItemClickListener itemsOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mTextTitle.setText(mCompanyResult.datas.companies.get(position).getName());
			// Only the member lookup follows a pick; the global selected company id is not written
			// here.
			getMemberIdforCompany(mCompanyResult.datas.companies.get(position).getId());
			mPopSelect.HidePopSelect(MemberHomeActivity2.this);
		}

	};	
	
    /**
     * 弹出公司选择的popupwindow
     */
    public void showPopSelect() {
		// Needs mCompanyResult from a finished company request; until one has come with data the
		// tap does nothing. Index i of the names matches index i of the companies.
		if (mCompanyResult == null || mCompanyResult.datas == null)
			return;
		int iSize = mCompanyResult.datas.companies.size();
		String key[] = new String[iSize];
			
		for (int i=0;i<iSize;i++)
			key[i] = mCompanyResult.datas.companies.get(i).getName();	    	
        // A fresh popup replaces any earlier one on every title tap, so the listener hides the
        // latest.
        mPopSelect = new SelectPopup(MemberHomeActivity2.this, itemsOnClick, key);
    }	
	
	/**
	 * 获取会员信息
	 * 
	 * @param companyId
	 */
	private void getMemberIdforCompany(Long companyId) {
		// Forms member/find/<companyId>/<mobile>, for instance member/find/12/ plus the mobile for
		// company 12. The printed URL wraps it with the base address and .json only for the log.
		String sWParam = "member/find/" + companyId + "/"
				+ mMobileStr;

		System.out.println("获取公司对应的会员" + ":" + GlobalVariable.getUrlAddress()
				+ sWParam + ".json");

		GetPosUtil.buildDialog(MemberHomeActivity2.this);
		GetPosUtil.getJsonString(MemberHomeActivity2.this,
				sWParam, "", new GetPosUtil.CallBack() {
					@Override
					public void callBack(String sJson) {
						// The dialog is closed first, so it never stays open whatever the response
						// holds.
						GetPosUtil.cancelDialog();
						// 解析异步返回数据
						if (!sJson.isEmpty()) {
							Gson gson = new Gson();
							mMemberResult = gson.fromJson(sJson,
									MemberResult.class);
							// Only a response accepted by isSucceed updates the global member id.
							if (mMemberResult
									.isSucceed(MemberHomeActivity2.this)) {
								GlobalVariable
										.setMemberId(mMemberResult.datas.member
												.getId());
							}
						} else {
							// An empty body is reported as offline, and the member id stays as it
							// was.
							Result.ShowMessage(MemberHomeActivity2.this,
									R.string.warning_offline);
						}
					}
				});
	}
	
	/**
	 * 获取公司信息
	 */
	private void searchCompanyById() {

		System.out.println("获取公司信息" + ":" + GlobalVariable.getUrlAddress()
					+ "member/companies" + ".json");	

		GetPosUtil.buildDialog(MemberHomeActivity2.this);
		GetPosUtil.getJsonString(MemberHomeActivity2.this,
				"member/companies", "", new GetPosUtil.CallBack() {
					@Override
					public void callBack(String sJson) {
						GetPosUtil.cancelDialog();
						// 解析异步返回数据
						if (!sJson.isEmpty()) {
							Gson gson = new Gson();
							mCompanyResult = gson.fromJson(sJson,
									CompanyResult.class);

							// The size is read only after isSucceed passes. An empty company list
							// leaves the title as laid out and starts no lookup.
							if (mCompanyResult.isSucceed(MemberHomeActivity2.this) && mCompanyResult.datas.companies
									.size() != 0){
								mTextTitle.setText(
										mCompanyResult.datas.companies.get(0)
										.getName());
								// The member request is issued from inside the company callback,
								// so it always follows a successful non-empty list.
								getMemberIdforCompany(mCompanyResult.datas.companies.get(0)
										.getId());								
							}
						} else {
							// With no body on the first load, mCompanyResult remains null and the
							// title popup stays unavailable.
							Result.ShowMessage(MemberHomeActivity2.this,
									R.string.warning_offline);
						}
					}
				});
	}

	/**
	 * 定义公司返回
	 */
	private class CompanyResult extends Result {
		/**
		 * Gson maps the datas object of the response, with its companies array, into this holder.
		 */
		private Datas datas;

		private class Datas {
			private List<Company> companies = new ArrayList<Company>();
		}
	}
	
}
