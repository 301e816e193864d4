/*
 * Lists the company's branch shops grouped under index letters, with a letter side bar, a pinned
 * section header and a name search. getShopInfo, run on each start, flattens the server's
 * letter-to-shops map into mShopList and mLetters. initView then builds SourceDateList from
 * mShopList by index and binds the adapter, side bar, scroll and search listeners. The
 * SectionIndexer methods read SourceDateList to place the pinned header. Tapping a row opens
 * ShopInfoActivity for the shop at that position.
 */
package me.obroria.wumiapp.Company;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.obroria.wumiapp.Custom.ClearEditText;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.GroupMemberBean;
import me.obroria.wumiapp.Custom.SideBar;
import me.obroria.wumiapp.Custom.SortGroupMemberAdapter;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.entity.Result;
import me.obroria.wumiapp.entity.Shop;

/**
 * 我的公司界面，显示分店界面
 */
public class ShopListFragment extends Fragment implements SectionIndexer
{
	/**
	 * Holds the last parsed list response; its datas.shops map is the source for mShopList and
	 * mLetters.
	 */
	private ResultShop mResultShop;
	/**
	 * Holds one bean per shop, at the same index as in mShopList, with the name and sort letter;
	 * filterData and the SectionIndexer methods read it.
	 */
	private List<GroupMemberBean> SourceDateList;						//绑定适配
	private List<String> mLetters = new ArrayList<String>();			//map集合的key放到list集合里,侧边栏使用
	private SortGroupMemberAdapter adapter;								//适配器

	private TextView mNoSearch;
	private View mView;
	private LinearLayout titleLayout;

	private TextView title;
	private SideBar mSideBar;											//字母侧边栏
	private ListView mListView;
	private TextView mDialogPrompt;										//提示框

	private ClearEditText mClearEditText;								//过滤掉不匹配的数据的关键字
	/**
	 * Starts at -1 so the first onScroll with rows always sets the header text.
	 */
	private int lastFirstVisibleItem = -1;
	public List<Shop> mShopList = new ArrayList<Shop>();				//从服务器获取的原始数据
	/**
	 * Holds the shops whose name contains the search text; while it is empty, row clicks index
	 * into mShopList instead.
	 */
	private List<Shop> mShopListSearch = new ArrayList<Shop>();			//搜索后的数据

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.company_shop_list, container, false);
		titleLayout = (LinearLayout)mView.findViewById(R.id.title_layout);
		titleLayout.setVisibility(View.INVISIBLE);
		title = (TextView)mView.findViewById(R.id.title_layout_catalog);
		mNoSearch = (TextView)mView.findViewById(R.id.shop_no_serach);
		mSideBar = (SideBar)mView.findViewById(R.id.sidrbar);
		mDialogPrompt = (TextView)mView.findViewById(R.id.dialog);
		initTitle();
		return mView;
	}

	/**
	 * 从服务器获取分店信息
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Because this runs on every start, coming back from the add or detail screens reloads the
		// list from the server.
		getShopInfo();
	}

	/**
	 * 获取分店列表
	 */
	public void getShopInfo()
	{
		String sWParam = "shop/list/" + GlobalVariable.getCompanyId();
		System.out.println(GlobalVariable.getUrlAddress() + sWParam + ".json");
		GetPosUtil.buildDialog(getActivity());
		GetPosUtil.getJsonString(getActivity(), sWParam, "", new GetPosUtil.CallBack()
		{
			@Override
			public void callBack(String sJson)
			{
				GetPosUtil.cancelDialog();
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mResultShop = gson.fromJson(sJson, ResultShop.class);
					if (mResultShop.isSucceed(getActivity()))
					{
						mShopList.clear();
						mShopListSearch.clear();
						mLetters.clear();
						// shops is a TreeMap, so keys come in sorted order, and appending each
						// key's shops keeps mShopList grouped in that order: keys A then B give
						// all A shops before all B shops.
						Iterator<Map.Entry<String, List<Shop>>> iter = mResultShop.datas.shops.entrySet().iterator();
						// When the map is empty, the lists stay empty and initView shows no rows.
						if (0 != mResultShop.datas.shops.size())
						{
							while (iter.hasNext())
							{
								Map.Entry<String, List<Shop>> entry = iter.next();
								List<Shop> shopTem = entry.getValue();
								mLetters.add(entry.getKey());
								for (int i = 0; i < shopTem.size(); i++)
								{
									mShopList.add(shopTem.get(i));
								}
							}
						}
						initView();
					}
				}
				else
				{
					Result.ShowMessage(getActivity(), "请检查网络状态是否连接");
				}
			}
		});
	}

	/**
	 * 设置标题头布局按钮响应函数
	 */
	private void initTitle()
	{
		RelativeLayout include = (RelativeLayout)mView.findViewById(R.id.include);
		include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity)getActivity()).toggle();
			}
		});

		TextView textCenter = (TextView)include.findViewById(R.id.center_tag);
		textCenter.setText("分店列表");

		include.findViewById(R.id.right_tag).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), ShopAddActivity.class);
				ShopListFragment.this.startActivity(intent);
			}
		});
	}

	/**
	 * 初始化界面信息
	 */
	private void initView()
	{
		// initView runs after each successful load, so the side bar gets the fresh letters and the
		// list gets a new adapter and listeners.
		mSideBar.setTextView(mDialogPrompt);
		mSideBar.setLetter(mLetters);
		mSideBar.invalidate();	//绘制

		mListView = (ListView)mView.findViewById(R.id.shop_list);
		mListView.setVerticalScrollBarEnabled(false);//不显示侧边滚动条
		/**
		 * 字母侧边栏监听
		 */
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// A result of -1 from the adapter means no row has that letter, so the list stays
				// where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (-1 != position)
				{
					mListView.setSelection(position);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(), ShopInfoActivity.class);
				Bundle bundle = new Bundle();
				// An empty search list stands for no active filter or no hits, so the position
				// refers to the full list.
				if ((mShopListSearch.size() == 0))
				{
					bundle.putSerializable("SelectShop", mShopList.get(position));
				}
				else
				{
					bundle.putSerializable("SelectShop", mShopListSearch.get(position));
				}
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// This is built after mShopList is filled, so bean i describes shop i.
		SourceDateList = filledData();
		adapter = new SortGroupMemberAdapter(getActivity(), SourceDateList);
		mListView.setAdapter(adapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				titleLayout.setVisibility(View.VISIBLE);
				// Shows the letter of the section holding the first visible row, read from that
				// section's first row.
				title.setText(SourceDateList.get(getPositionForSection(getSectionForPosition(mListView.getFirstVisiblePosition()))).getSortLetters());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// This is skipped for an empty list, because every lookup below indexes
				// SourceDateList.
				if (totalItemCount != 0)
				{
					int section = getSectionForPosition(firstVisibleItem);
					int nextSection;
					int nextSecPosition;
					// With a single row there is no following row to inspect, so the current
					// section is used as the next one.
					if (totalItemCount == 1)
					{
						nextSection = getSectionForPosition(firstVisibleItem);
						nextSecPosition = getPositionForSection(nextSection);
					}
					else
					{
						nextSection = getSectionForPosition(firstVisibleItem + 1);
						nextSecPosition = getPositionForSection(nextSection);
					}
					// Header text and margin are reset only when the first visible row changes.
					if (firstVisibleItem != lastFirstVisibleItem)
					{
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)titleLayout.getLayoutParams();
						params.topMargin = 0;
						titleLayout.setLayoutParams(params);
						title.setText(SourceDateList.get(getPositionForSection(section)).getSortLetters());
					}
					// When the next section starts right below the first visible row, the header
					// is pushed up as that row's bottom edge passes it: with a 40 px header and
					// the row bottom at 25, topMargin becomes -15.
					if (nextSecPosition == firstVisibleItem + 1)
					{
						View childView = view.getChildAt(0);
						if (childView != null)
						{
							int titleHeight = titleLayout.getHeight();
							int bottom = childView.getBottom();
							ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)titleLayout.getLayoutParams();
							if (bottom < titleHeight)
							{
								float pushedDistance = bottom - titleHeight;
								params.topMargin = (int)pushedDistance;
								titleLayout.setLayoutParams(params);
							}
							else
							{
								// Once the row bottom is at or below the header height, the header
								// goes back to its normal place.
								if (params.topMargin != 0)
								{
									params.topMargin = 0;
									titleLayout.setLayoutParams(params);
								}
							}
						}
					}
					lastFirstVisibleItem = firstVisibleItem;
				}
			}
		});

		mClearEditText = (ClearEditText)mView.findViewById(R.id.shop_search);
		mClearEditText.setText("");
		mClearEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				titleLayout.setVisibility(View.INVISIBLE);
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});
	}

	/**
	 * 根据输入框中的值来过滤数据并更新Listview
	 * @param filterStr
	 */
	private void filterData(String filterStr)
	{
		List<GroupMemberBean> filterDateList = new ArrayList<GroupMemberBean>();

		// Empty text restores the full list and clears mShopListSearch, so row clicks use
		// mShopList again.
		if (TextUtils.isEmpty(filterStr))
		{
			filterDateList = SourceDateList;
			mNoSearch.setVisibility(View.GONE);
			mShopListSearch.clear();
		}
		else
		{
			filterDateList.clear();
			mShopListSearch.clear();
			// Matching is a case-sensitive substring test on the name. For each matching bean,
			// mShopList is scanned, and the shops whose names contain the text are appended to
			// mShopListSearch.
			for (GroupMemberBean sortModel : SourceDateList)
			{

				String name = sortModel.getName();
				if (name.indexOf(filterStr) != -1 )
				{
					filterDateList.add(sortModel);
					for (int i = 0; i < mShopList.size(); i++)
					{
						if (mShopList.get(i).getName().indexOf(filterStr) != -1)
						{
							mShopListSearch.add(mShopList.get(i));
						}
					}
				}
			}
		}

		// With no hits, the empty-search text is shown and the pinned header hidden, and clearing
		// the search list sends clicks back to mShopList.
		if (filterDateList.size() == 0)
		{
			titleLayout.setVisibility(View.INVISIBLE);
			mNoSearch.setVisibility(View.VISIBLE);
			mShopListSearch.clear();
		}
		else
			mNoSearch.setVisibility(View.INVISIBLE);

		adapter.updateListView(filterDateList);
	}

	/**
	 * 为ListView填充数据
	 * @return
	 */
	private List<GroupMemberBean> filledData()
	{
		List<GroupMemberBean> mSortList = new ArrayList<GroupMemberBean>();

		for (int i = 0; i < mShopList.size(); i++)
		{
			GroupMemberBean sortModel = new GroupMemberBean();
			Shop shopTem = mShopList.get(i);
			sortModel.setName(shopTem.getName());
			// The sort letter is the first character of the shop's ad value, so an ad of "Mall"
			// gives "M".
			String pinyin = shopTem.getAd().substring(0, 1);
			sortModel.setSortLetters(pinyin);
			mSortList.add(sortModel);
		}
		return mSortList;
	}

	@Override
	public Object[] getSections()
	{
		// No section labels are supplied; sections are char codes worked out when needed.
		return null;
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Returns the first index whose uppercased sort letter equals the section char, or -1 if
		// none does; section 66 finds the first row with letter "b" or "B".
		for (int i = 0; i < SourceDateList.size(); i++)
		{
			String sortStr = SourceDateList.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// The section is the char code of the uppercased sort letter, as getPositionForSection
		// compares it.
		return SourceDateList.get(position).getSortLetters().toUpperCase().charAt(0);
	}

	/**
	 * Gson target for the list response: the Result fields plus datas.shops, a letter-keyed map of
	 * shop lists.
	 */
	public class ResultShop extends Result
	{
		private Datas datas;

		private class Datas
		{
			TreeMap<String, List<Shop>> shops = new TreeMap<String, List<Shop>>();
		}
	}
}
