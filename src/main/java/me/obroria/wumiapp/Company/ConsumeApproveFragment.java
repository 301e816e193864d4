/*
 * Shows a company's consumption records in a paged list with pull-to-refresh, filters them by
 * shop, approval status and a member search key, and approves records one at a time or in bulk.
 * Every query goes through getConsume, which builds the request from companyId, the accumulated
 * queryParams filter text and mSearchStr. A fresh query resets to page 1 and replaces
 * mConsumeList, while load-more appends the next page. The filter popup, the search button,
 * pull-to-refresh and both approval paths all end by calling getConsume(true).
 */
package me.obroria.wumiapp.Company;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;
import me.obroria.wumiapp.Adapter.ConsumeApproveAdapter;
import me.obroria.wumiapp.Adapter.SearchAdapter;
import me.obroria.wumiapp.Custom.GetPosUtil;
import me.obroria.wumiapp.Custom.GlobalVariable;
import me.obroria.wumiapp.Custom.StringUtil;
import me.obroria.wumiapp.MainActivity;
import me.obroria.wumiapp.R;
import me.obroria.wumiapp.Result.ConsumResult;
import me.obroria.wumiapp.Result.ShopResult;
import me.obroria.wumiapp.entity.Consume;
import me.obroria.wumiapp.entity.Result;

/**
 * 消费审核
 */
public class ConsumeApproveFragment extends Fragment implements XListView.IXListViewListener
{
	/**
	 * Inflater and container from onCreateView, kept so the filter popup can inflate its content
	 * later.
	 */
	private LayoutInflater iinflater;
	private ViewGroup ccontainer;
	private View mView;
	private PopupWindow popupWin;
	/**
	 * List inside the most recently built popup; null until the popup is first opened.
	 */
	private ListView lv;
	private SearchAdapter searchAdapter;
	private EditText mEditSearch;
	private ImageView mAllApproveImage;
	/**
	 * 审核状态筛选值
	 */
	private String preType;
	/**
	 * Shop id last written into queryParams; the find-and-replace in SearchListViewItemListener
	 * needs it to match that text. Starts null.
	 */
	private String preShopId;
	/**
	 * Filter text of "&key=value" pairs placed after companyId in every query, e.g.
	 * "&shopId=7&approveStatus=0".
	 */
	private String queryParams;
	/**
	 * Active popup tab: 0 for shop, 1 for approval status; it decides which filter a chosen row
	 * changes.
	 */
	private int searchItem;
	private int mPage;
	/**
	 * Shop table of {id, name} rows, fetched once and reused each time the popup opens.
	 */
	private String[][] mShopItems;
	private ShopResult mShopResult;
	private Result mResult;
	/**
	 * Last parsed query reply; load-more reads refreshTime and page size from it.
	 */
	private ConsumResult mConsumResult;
	private LinearLayout searchShopLayout;
	private LinearLayout searchTypeLayout;
	private XListView mListView;
	private ConsumeApproveAdapter mAdapter;
	private String mSearchStr;
	/**
	 * Rows shown; the adapter holds this same list, so it is cleared and appended in place.
	 */
	private List<Consume> mConsumeList = new ArrayList<Consume>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.company_list_common, container, false);
		iinflater = inflater;
		ccontainer = container;
		initTitle();
		initView();
		initAllApprove();
		return mView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each start drops the member search key, so later queries are not limited by it; rows
		// already shown are not reloaded here.
		mEditSearch.setText("");
		mSearchStr = "";
	}
	
	

	private void initTitle()
	{
		RelativeLayout include = (RelativeLayout) mView.findViewById(R.id.include);
		// The left title button opens or closes MainActivity's menu.
		include.findViewById(R.id.left_tag).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) getActivity()).toggle();
			}
		});

		((TextView) include.findViewById(R.id.center_tag)).setText("消费审核");
		include.findViewById(R.id.right_tag).setVisibility(View.GONE);
	}

	private void initAllApprove()
	{
		
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	private void initView()
	{
		mAllApproveImage = (ImageView) mView.findViewById(R.id.allApprove);
		queryParams = "";
		RelativeLayout searchInclude = (RelativeLayout) mView.findViewById(R.id.include_search);
		Button btnSearch = (Button) searchInclude.findViewById(R.id.btn_search);
		mEditSearch = ((EditText) searchInclude.findViewById(R.id.edit_search));
		mEditSearch.setHint(R.string.hint_mobile_receipt);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The key is stored so that later refreshes and load-more pages keep using it.
				mSearchStr = mEditSearch.getText().toString();
				getConsume(true);
			}
		});

		mListView = (XListView) mView.findViewById(R.id.listView);
		mAdapter = new ConsumeApproveAdapter(getActivity(), mConsumeList);
		mListView.setAdapter(mAdapter);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);

		// Hides the bulk-approve button while the list scrolls down and brings it back when it
		// scrolls up.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				View topChild = view.getChildAt(0);
				int firstViewTop = 0;
				if (topChild != null)
				{
					firstViewTop = topChild.getTop();
				}
				boolean isDown = true;
				boolean changed = true;
				// Within the same first row, direction comes from its top offset, and a move of 1
				// pixel or less is not a change. Example: previous top -10, now -25, delta 15, so
				// isDown and changed are both true.
				if (mPrevPosition == firstVisibleItem)
				{
					final int topDelta = mPrevTop - firstViewTop;
					isDown = firstViewTop < mPrevTop;
					changed = Math.abs(topDelta) > DIRECTION_CHANGE_THRESHOLD;
				} else
				{
					// When the first visible row differs, comparing positions gives the direction
					// and changed stays true.
					isDown = firstVisibleItem > mPrevPosition;
				}
				if (changed)
				{
					if (isDown)
					{
						// 向下滑
						if (isShow)
						{
							// isShow keeps the slide from restarting on every scroll event; the
							// button moves 300 pixels down over 500 ms.
							isShow = false;
							ObjectAnimator.ofFloat(mAllApproveImage, "translationY", 0, 300).setDuration(500).start();
						}
					} else if (!isDown)
					{
						if (!isShow)
						{
							isShow = true;
							ObjectAnimator.ofFloat(mAllApproveImage, "translationY", 300, 0).setDuration(500).start();
						}
					}
				}
				// Saved for comparison on the next scroll event.
				mPrevPosition = firstVisibleItem;
				mPrevTop = firstViewTop;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				TextView textApprove = (TextView) view.findViewById(R.id.status);
				String sStatus = textApprove.getText().toString();
				// Only rows whose status text reads as waiting open the approval dialog; other
				// rows ignore the click.
				if (sStatus.equals(getString(R.string.APPROVE_STATUS_WAITING)))
				{
					new AlertDialog.Builder(getActivity()).setMessage("是否批准?").setPositiveButton("批准", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// position is one more than the index in mConsumeList, because
							// XListView places its header row first.
							approve(mConsumeList.get(position-1).getId());
						}
					}).setNeutralButton("取消", null).create().show();
				}
			}
		});

		mView.findViewById(R.id.search_all_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPopupWindow(iinflater, ccontainer, mView.findViewById(R.id.include_search));
			}
		});
		
		mAllApproveImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final EditText editText = new EditText(getActivity());
				editText.setBackground(null);
				editText.setHint(R.string.hint_approve_money);
				new AlertDialog.Builder(getActivity()).setView(editText).setPositiveButton("批准", new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String sMoney = editText.getText().toString();
						// An empty amount shows a prompt and sends nothing.
						if (StringUtil.isEmpty(sMoney))
							Result.ShowMessage(getActivity(), "请输入对账金额");
						else
							approves(sMoney);
					}
				}).setNegativeButton("取消", null).create().show();
			}
		});

		// First load of page 1 when the view is built.
		getConsume(true);
	}

	private void getShopList()
	{
		if (mShopItems != null)
		{
			setSearchAdapter(mShopItems);
		} else
		{
			System.out.println("获取分店:" + GlobalVariable.getUrlAddress() + "shop/list.json?" + "sessionId=***");
			GetPosUtil.getJsonString(getActivity(), "shop/list", "", new GetPosUtil.CallBack()
			{
				@Override
				public void callBack(String sJson)
				{
					// An empty reply is treated as no connection.
					if (!sJson.isEmpty())
					{
						Gson gson = new Gson();
						mShopResult = gson.fromJson(sJson, ShopResult.class);
						if (mShopResult.isSucceed(getActivity()))
						{
							int iSize = mShopResult.datas.shops.size();
							// Row 0 is the all choice with an empty id, so n shops make n+1 rows;
							// shops 4 and 9 give {"", all}, {"4", name}, {"9", name}.
							mShopItems = new String[iSize + 1][2];
							mShopItems[0][0] = "";
							mShopItems[0][1] = "全部";
							for (int i = 0; i < iSize; i++)
							{
								mShopItems[i + 1][0] = Long.toString(mShopResult.datas.shops.get(i).getId());
								mShopItems[i + 1][1] = mShopResult.datas.shops.get(i).getName();
							}
							setSearchAdapter(mShopItems);
						}
					} else
					{
						Result.ShowMessage(getActivity(), R.string.warning_offline);
					}
				}
			});
		}
	}

	private void showPopupWindow(LayoutInflater inflater, ViewGroup container, View anchor)
	{
		// Content is inflated anew each time the popup opens, and the shop tab is selected by
		// default.
		View contentView = inflater.inflate(R.layout.popup_search_style1, container, false);
		searchShopLayout = (LinearLayout) contentView.findViewById(R.id.type1);
		searchTypeLayout = (LinearLayout) contentView.findViewById(R.id.type2);
		((TextView) contentView.findViewById(R.id.type_name2)).setText("状态");
		switchBackground(0);
		searchItem = 0;
		// With a cached table this sets the adapter at once, while lv still points to the previous
		// popup's list or is null. The adapter is therefore attached to the new list below. When
		// the table must be fetched, the callback runs after lv is assigned.
		getShopList();

		searchShopLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchBackground(0);
				searchItem = 0;
				getShopList();
			}
		});

		searchTypeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchBackground(1);
				searchItem = 1;
				// Status choices are fixed: empty id for all, 0 for waiting, 1 for passed.
				String[][] items = { { "", "全部" }, { "0", getString(R.string.APPROVE_STATUS_WAITING) }, { "1", getString(R.string.APPROVE_STATUS_PASS) } };
				setSearchAdapter(items);
			}
		});

		lv = (ListView) contentView.findViewById(R.id.listview);
		// Only the shop tab's adapter applies here, since searchItem was just set to 0.
		if (searchAdapter != null && searchItem == 0)
			lv.setAdapter(searchAdapter);

		lv.setOnItemClickListener(new SearchListViewItemListener());
		popupWin = new PopupWindow(getActivity());
		popupWin.setFocusable(true);
		popupWin.setWidth(GlobalVariable.getWidth());
		popupWin.setHeight(GlobalVariable.getHeight() / 2);
		popupWin.setContentView(contentView);
		popupWin.setOutsideTouchable(true);
		// With outside-touchable, a background drawable lets a touch outside the popup close it.
		popupWin.setBackgroundDrawable(new PaintDrawable());

		popupWin.showAsDropDown(anchor);
	}

	private class SearchListViewItemListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Column 0 of the chosen row is its id, and an empty id means all.
			String sItem = ((String[]) searchAdapter.getItem(position))[0];
			switch (searchItem)
			{
			case 0:
				if (sItem.isEmpty())
				{
					// Choosing all removes the previous shopId pair from queryParams.
					queryParams = queryParams.replace("shopId=" + preShopId, "");
					preShopId = "";
				} else if (queryParams.contains("shopId=" + preShopId))
				{
					// A value already present is swapped in place; otherwise a new pair is
					// appended. Example: from "", shop 7 gives "&shopId=7", then shop 9 gives
					// "&shopId=9".
					queryParams = queryParams.replace("shopId=" + preShopId, "shopId=" + sItem);
					preShopId = sItem;
				} else
					queryParams += "&shopId=" + (preShopId = sItem);
				break;
			// Same steps for the approval status, tracked by preType.
			case 1:
				if (sItem.isEmpty())
				{
					queryParams = queryParams.replace("approveStatus=" + preType, "");
					preType = "";
				} else if (queryParams.contains("approveStatus=" + preType))
				{
					queryParams = queryParams.replace("approveStatus=" + preType, "approveStatus=" + sItem);
					preType = sItem;
				} else
					queryParams += "&approveStatus=" + (preType = sItem);
				break;

			default:
				break;
			}
			// Every choice closes the popup and reloads from page 1 with the new filters.
			popupWin.dismiss();
			getConsume(true);
		}
	}

	private void setSearchAdapter(String[][] items)
	{
		// index marks the row shown as selected. It is the row whose id is the same String object
		// as the current filter value (== comparison), or -1 if no row is.
		int index = -1;
		switch (searchItem)
		{
		case 0:
			for (int i = 0; i < items.length; i++)
				if (items[i][0] == preShopId)
				{
					index = i;
					break;
				}
			break;

		case 1:
			for (int i = 0; i < items.length; i++)
				if (items[i][0] == preType)
				{
					index = i;
					break;
				}
			break;
		}
		searchAdapter = new SearchAdapter(getActivity(), items, index);
		// lv is null until the popup has been opened once.
		if (lv != null)
			lv.setAdapter(searchAdapter);
	}

	/**
	 * Highlights tab 0 (shop) or 1 (status) with SearchDropBg and gives the other tab
	 * ActionBarTextClr.
	 */
	private void switchBackground(int id)
	{
		switch (id)
		{
		case 0:
			searchShopLayout.setBackgroundResource(R.color.SearchDropBg);
			searchTypeLayout.setBackgroundResource(R.color.ActionBarTextClr);
			break;
		case 1:
			searchShopLayout.setBackgroundResource(R.color.ActionBarTextClr);
			searchTypeLayout.setBackgroundResource(R.color.SearchDropBg);
			break;
		}
	}

	/**
	 * Sends one query. isFirst true means page 1, replacing the list; false means the next page,
	 * appended.
	 */
	private void getConsume(final boolean isFirst)
	{
		String sWParam = "member/consume/query/" + GlobalVariable.getCompanyId();
		// queryParams already starts with "&", so it joins directly after companyId.
		StringBuilder sLParam = new StringBuilder("companyId=" + GlobalVariable.getCompanyId() + queryParams);
		if (!isFirst)
		{
			// Load-more reuses refreshTime and page size from the previous reply, so mConsumResult
			// must already hold one, which onLoadMore checks.
			sLParam.append("&refreshTime=" + mConsumResult.datas.refreshTime + "&page=" + mPage + "&size=" + mConsumResult.datas.pages.getSize());
		} else
		{
			// A fresh query restarts at page 1. Its reply replaces the rows shown; otherwise setView
			// appends to them.
			mPage = 1;
		}
		// The search key is passed through StringUtil.encode before it goes into the query.
		if (mSearchStr != null && !mSearchStr.isEmpty())
			sLParam.append("&memberKey=" + StringUtil.encode(mSearchStr));

		System.out.println("消费记录:" + GlobalVariable.getUrlAddress() + sWParam + ".json?" + sLParam + "sessionId=***");
		GetPosUtil.getJsonString(getActivity(), sWParam, sLParam.toString(), new GetPosUtil.CallBack()
		{
			@Override
			public void callBack(String sJson)
			{
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mConsumResult = gson.fromJson(sJson, ConsumResult.class);
					if (mConsumResult.isSucceed(getActivity()))
					{
						// A fresh query clears the list only after a successful reply, so a
						// failure leaves the old rows on screen.
						if (isFirst)
							mConsumeList.clear();
						setView();
						mAdapter.notifyDataSetChanged();
					} else if (!isFirst)
						mPage--;
				} else
				{
					Result.ShowMessage(getActivity(), R.string.warning_offline);
					// Stepping the page back undoes the increment made in onLoadMore, so the next
					// attempt asks for the same page again.
					if (!isFirst)
						mPage--;
				}
				// The refresh and load-more indicators stop whatever the outcome.
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}
	
	private void approve(Long consumeId)
	{
		// Approves one record by id with the APPROVER_PASSING status.
		String sLParam = "consumeId="+consumeId+"&approveStatus="+Consume.APPROVER_PASSING;
		System.out.println("单条批准:" + GlobalVariable.getUrlAddress() + "approve/consume" + ".json?" + sLParam + "sessionId=***");
		// The progress dialog opened here is closed first thing in the callback, whatever the
		// reply.
		GetPosUtil.buildDialog(getActivity());
		GetPosUtil.getJsonString(getActivity(),"approve/consume", sLParam, new GetPosUtil.CallBack()
		{
			@Override
			public void callBack(String sJson)
			{
				GetPosUtil.cancelDialog();
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					if (mResult.isSucceed(getActivity()))
					{
						// The list reloads from page 1 so the row's new status shows.
						getConsume(true);
					}
				} else
				{
					Result.ShowMessage(getActivity(), R.string.warning_offline);
				}
			}
		});
	}
	
	private void approves(String money)
	{
		// The typed amount is sent as maxMoney exactly as entered, without encoding.
		String sLParam = "companyId="+GlobalVariable.getCompanyId()+"&maxMoney="+money;
		System.out.println("多条批准:" + GlobalVariable.getUrlAddress() + "approve/consumes" + ".json?" + sLParam + "sessionId=***");
		GetPosUtil.buildDialog(getActivity());
		GetPosUtil.getJsonString(getActivity(),"approve/consumes", sLParam, new GetPosUtil.CallBack()
		{
			@Override
			public void callBack(String sJson)
			{
				GetPosUtil.cancelDialog();
				if (!sJson.isEmpty())
				{
					Gson gson = new Gson();
					mResult = gson.fromJson(sJson, Result.class);
					if (mResult.isSucceed(getActivity()))
					{
						// Same reload as after a single approval.
						getConsume(true);
					}
				} else
				{
					Result.ShowMessage(getActivity(), R.string.warning_offline);
				}
			}
		});
	}

	private void setView()
	{
		// A reply with no datas adds nothing.
		if (mConsumResult.datas != null)
		{
			int iSize = mConsumResult.datas.pages.content.size();
			for (int i = 0; i < iSize; i++)
				mConsumeList.add(mConsumResult.datas.pages.content.get(i));
		}
	}

	/**
	 * First visible position and its top offset from the previous scroll event, used to tell the
	 * scroll direction.
	 */
	private int mPrevPosition;
	private int mPrevTop;
	/**
	 * The first row's top must move by more than this many pixels to count as a change.
	 */
	private static final int DIRECTION_CHANGE_THRESHOLD = 1;
	/**
	 * True while the bulk-approve button is in place, false while it is slid away.
	 */
	boolean isShow = true;

	@Override
	public void onRefresh()
	{
		// Pull-to-refresh reloads page 1 with the current filters and search key.
		getConsume(true);
	}

	@Override
	public void onLoadMore()
	{
		// With no page loaded yet, or on the last page, the spinner is stopped without sending a
		// request.
		if (mConsumResult == null || mConsumResult.datas == null)
			mListView.stopLoadMore();
		else if (mConsumResult.datas.pages.getLastPage())
			mListView.stopLoadMore();
		else
		{
			// The page is raised before the request, and getConsume lowers it again if the request
			// fails.
			mPage++;
			getConsume(false);
		}
	}
}
