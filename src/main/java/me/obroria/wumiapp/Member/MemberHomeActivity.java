/*
 * Runs the member home screen. At creation it reads the saved mobile number, shows the member or
 * non-member panel based on a global flag, and requests the company list. When that list arrives
 * non-empty, the first company becomes the title and the global selection. A member lookup for
 * that company and mobile then stores the member id globally on success. Tapping the title opens a
 * popup of company names, and picking one repeats the title, selection and lookup for that
 * company.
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

public class MemberHomeActivity extends Activity {
	
	/**
	 * Replaced by every member response that is not empty; its id is copied to GlobalVariable only
	 * when isSucceed accepts it.
	 */
	private MemberResult mMemberResult;
	/**
	 * Null until the company request returns with a body; the popup and the item listener both
	 * index into its companies list.
	 */
	private CompanyResult mCompanyResult;

	/**
	 * Read from the UserInfo preferences key user_mobile; if it was never saved this is null, and
	 * string concatenation then puts the text null in the member path.
	 */
	private String mMobileStr;

	private TextView mTextTitle;

	/**
	 * Built by showPopSelect and hidden by the item listener, so an item click can only happen
	 * after a popup exists.
	 */
	private SelectPopup mPopSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_home);

		mMobileStr = this
				.getSharedPreferences("UserInfo",
						MODE_PRIVATE).getString(
						"user_mobile", null);

		// Runs after mMobileStr is read, because the company callback can start a member lookup
		// whose path needs the mobile.
		initView();
	}
	
	/**
	 * 界面初始化
	 */
	private void initView() {
		
		// Exactly one of the two panels ends up visible, chosen once at creation from the global
		// member flag.
		if(GlobalVariable.getIsMemberUser()){
			findViewById(R.id.no_member).setVisibility(View.GONE);			
			findViewById(R.id.member).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.member).setVisibility(View.GONE);
			findViewById(R.id.no_member).setVisibility(View.VISIBLE);
		}
		
		mTextTitle = (TextView) findViewById(R.id.shop_name);
		// mTextTitle is assigned first because the asynchronous callback writes the first
		// company's name into it.
		searchCompanyById();

		findViewById(R.id.user_info).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity.this, UserInfoActivity.class);		    	    	
		    	Bundle bundle = new Bundle(); 
		    	// The flag goes into the extras as a Serializable Boolean under IsMemberView.
		    	bundle.putSerializable("IsMemberView",true);
		    	intent.putExtras(bundle); 
				startActivity(intent);				
			}
		});

		findViewById(R.id.user_integral).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity.this, ScoreActivity.class);
				startActivity(intent);				
			}
		});
		
		findViewById(R.id.member_consume).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity.this, ConsumeActivity.class);
				startActivity(intent);				
			}
		});
		
		findViewById(R.id.member_recharge).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberHomeActivity.this, RechargeActivity.class);
				startActivity(intent);				
			}
		});
		
		findViewById(R.id.vshop).setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View view) {
			    Intent intent = new Intent(MemberHomeActivity.this, StoreActivity.class);
			    startActivity(intent);  	
			}
		});
		
		findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View view) {
			    MemberHomeActivity.this.finish();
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
	 * The clicked position is used directly as an index into the companies list. This is valid
	 * because showPopSelect built the name array in the same order, so position 1 is the second
	 * company.
	 */
	public AdapterView.OnItemClickListener itemsOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mTextTitle.setText(mCompanyResult.datas.companies.get(position).getName());
			// Records the picked company globally before its member lookup starts, as the first
			// load does for company 0.
			GlobalVariable.selectCompandId=mCompanyResult.datas.companies.get(position).getId();
			getMemberIdforCompany(mCompanyResult.datas.companies.get(position).getId());
			mPopSelect.HidePopSelect(MemberHomeActivity.this);
		}

	};	
	
    /**
     * 弹出公司选择的popupwindow
     */
    public void showPopSelect() {
		// Needs mCompanyResult from a finished company request; until one has come with data the
		// tap does nothing. Each name's index equals its company's index, so a click maps back by
		// position.
		if (mCompanyResult == null || mCompanyResult.datas == null)
			return;
		int iSize = mCompanyResult.datas.companies.size();
		String key[] = new String[iSize];
			
		for (int i=0;i<iSize;i++)
			key[i] = mCompanyResult.datas.companies.get(i).getName();	    	
        // Each title tap builds a new popup in place of the last one; the listener hides whichever
        // was built most recently.
        mPopSelect = new SelectPopup(MemberHomeActivity.this, itemsOnClick, key);
    }	
	
	/**
	 * 获取会员信息
	 * 
	 * @param companyId
	 */
	private void getMemberIdforCompany(Long companyId) {
		// The path is member/find/<companyId>/<mobile>, so company 7 gives member/find/7/ followed
		// by the saved mobile. The println adds the base address and .json only in the logged
		// text.
		String sWParam = "member/find/" + companyId + "/"
				+ mMobileStr;

		System.out.println("获取公司对应的会员" + ":" + GlobalVariable.getUrlAddress()
				+ sWParam + ".json");

		GetPosUtil.buildDialog(MemberHomeActivity.this);
		GetPosUtil.getJsonString(MemberHomeActivity.this,
				sWParam, "", new GetPosUtil.CallBack() {
					@Override
					public void callBack(String sJson) {
						// The dialog is dismissed before any parsing, so it closes for a data
						// response, a failed one or an empty one alike.
						GetPosUtil.cancelDialog();
						// 解析异步返回数据
						if (!sJson.isEmpty()) {
							Gson gson = new Gson();
							mMemberResult = gson.fromJson(sJson,
									MemberResult.class);
							if (mMemberResult
									.isSucceed(MemberHomeActivity.this)) {
								GlobalVariable
										.setMemberId(mMemberResult.datas.member
												.getId());
							}
						} else {
							// An empty body only shows the offline warning; the global member id
							// and mMemberResult keep their earlier values.
							Result.ShowMessage(MemberHomeActivity.this,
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

		GetPosUtil.buildDialog(MemberHomeActivity.this);
		GetPosUtil.getJsonString(MemberHomeActivity.this,
				"member/companies", "", new GetPosUtil.CallBack() {
					@Override
					public void callBack(String sJson) {
						GetPosUtil.cancelDialog();
						// 解析异步返回数据
						if (!sJson.isEmpty()) {
							Gson gson = new Gson();
							mCompanyResult = gson.fromJson(sJson,
									CompanyResult.class);

							// isSucceed is checked first, so the list size is read only for a
							// successful response. An empty list leaves the title unchanged and
							// skips the lookup. For example, companies [A, B] give title A and a
							// lookup for A's id.
							if (mCompanyResult.isSucceed(MemberHomeActivity.this) && mCompanyResult.datas.companies
									.size() != 0){
								mTextTitle.setText(
										mCompanyResult.datas.companies.get(0)
										.getName());
								// Chained from this callback, so the member request always starts
								// after the company list has arrived.
								getMemberIdforCompany(mCompanyResult.datas.companies.get(0)
										.getId());	
								GlobalVariable.selectCompandId=mCompanyResult.datas.companies.get(0)
										.getId();
							}
						} else {
							// On a first load with an empty body mCompanyResult stays null, so
							// title taps do nothing until a list arrives.
							Result.ShowMessage(MemberHomeActivity.this,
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
		 * Shape Gson fills from the member/companies response: a datas object holding a companies
		 * array, alongside the fields of Result.
		 */
		private Datas datas;

		private class Datas {
			private List<Company> companies = new ArrayList<Company>();
		}
	}
	
}
