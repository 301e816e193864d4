/*
 * Holds process-wide static state for the app: the server address, the session id, the screen
 * size, the signed-in user, shop and company details, and a list of shops. GetPosUtil reads the
 * address and session id for every request. Setters store values as they are, with no checks or
 * locking. There are also small helpers: a cached swipe menu with one delete item, a date trim,
 * null-to-default converters and a pixel-to-dip conversion.
 */
package me.obroria.wumiapp.Custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.swipemenulistview.SwipeMenu;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuCreator;
import me.obroria.wumiapp.swipemenulistview.SwipeMenuItem;

/**
 * App 全局变量类
 */
public class GlobalVariable {

	/**
	 * These are 0 until setWidthAndHeight is called.
	 */
	private static int gWidth;
	private static int gHeight;

	/* 接口访问的 app 地址（系统属性 wumiapp.url 可改指别的服务器） */
	private static final String gUrlAddress = System.getProperty("wumiapp.url", "https://app.shop-api.example/app/");
	/* Session验证 */
	private static String gSessionId;
	/**
	 * This is public and mutable, and stays null until some code assigns it.
	 */
	public static Long  selectCompandId;

	/**
	 * Until their setters run, the ids are 0, the names and type are null and the flags are false.
	 */
	private static long   gUserId;
	private static String gShopName;
	private static long   gShopId;
	private static long   gCompanyId;
	private static String gCompanyName;
	private static Integer gCompanyType;
	private static boolean gIsCompanyUser;
	private static boolean gIsMemberUser;
	private static boolean gIsShopUser;
	private static long   gMemberId;
	/**
	 * These lists run in parallel: entry i of the id list belongs with entry i of the name list.
	 * setShopMap appends to both lists together.
	 */
	private static List<Long> gShopIdList   = new ArrayList<Long>();
	private static List<String> gShopNameList = new ArrayList<String>();

	public static String getUrlAddress() {
		return gUrlAddress;
	}
	
	public static String getSessionId() {
		return gSessionId;
	}
	
	public static void setSessionId(String sessionId) {
		gSessionId = sessionId;
	}
	
	public static void setWidthAndHeight(int width , int height) {
		gWidth = width;
		gHeight = height;
	}
	
	/**
	 * 获取 屏幕的宽度
	 */
	public static int getWidth() {
		return gWidth;
	}
	
	/**
	 * 获取 屏幕的高度
	 */
	public static int getHeight() {
		return gHeight;
	}

	/**
	 * The creator is built once, and it keeps the context from the first getCreator call for every
	 * menu it creates later.
	 */
	private static SwipeMenuCreator mCreator = null;

	public static SwipeMenuCreator getCreator(final Context context) {
		// Later calls get the cached creator, and the context they pass is ignored.
		if(mCreator == null) {
			mCreator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(context);
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
							0x3F, 0x25)));
					deleteItem.setWidth(80);
					deleteItem.setHeight(50);
					deleteItem.setTitle("删除");
					deleteItem.setTitleColor(Color.rgb(255, 255, 255));
					deleteItem.setTitleSize(20);
					menu.addMenuItem(deleteItem);
				}
			};
		}
	return mCreator;
	}
	
	/**
	 * 字符串去掉具体时间，获取yyyy/MM/dd格式
	 */
	public static String getDateForamt(String date) {
		// Keeps the part before the first space and turns dashes into slashes, so "yyyy-MM-dd
		// HH:mm:ss" becomes "yyyy/MM/dd". With no space, the whole string is converted. A null
		// date throws.
		int index = date.indexOf(" ");
		if (index < 0) {
			return date.replace("-", "/");
		}
		return date.substring(0, index).replace("-", "/");
	}

	public static void setUserId(long uId) {
		gUserId = uId;
	}
	public static long getUserId() {
		return gUserId;
	}
	public static void setShopName(String sName) {
		gShopName = sName;
	}
	public static String getShopName() {
		return gShopName;
	}
	public static void setShopId(long sId) {
		gShopId = sId;
	}
	public static long getShopId() {
		return gShopId;
	}
	public static void setCompanyName(String sName) {
		gCompanyName = sName;
	}
	public static String getCompanyName() {
		return gCompanyName;
	}
	public static long getCompanyId() {
		return gCompanyId;
	}
	public static void setCompanyId(long sId) {
		gCompanyId = sId;
	}
	public static Integer getCompanyType() {
		return gCompanyType;
	}
	public static void setCompanyType(Integer sCompanyType) {
		gCompanyType = sCompanyType;
	}
	public static void setIsMemberUser(boolean isUser) {
		gIsMemberUser = isUser;
	}
	public static boolean getIsMemberUser() {
		return gIsMemberUser;
	}
	public static void setMemberId(long memberId) {
		gMemberId = memberId;
	}
	public static long getMemberId() {
		return gMemberId;
	}
	public static void setIsShopUser(boolean isUser) {
		gIsShopUser = isUser;
	}
	public static boolean getIsShopUser() {
		return gIsShopUser;
	}
	public static void setIsCompanyUser(boolean isUser) {
		gIsCompanyUser = isUser;
	}
	public static boolean getIsCompanyUser() {
		return gIsCompanyUser;
	}
	public static List<Long> getShopIdList() {
		// Both getters return the live lists, so a caller that changes a list changes the shared
		// state.
		return gShopIdList;
	}
	public static List<String> getShopNameList() {
		return gShopNameList;
	}
	public static void setShopMap(final long key, final String value) {
	    // Nothing checks for duplicates, so adding the same shop twice gives two entries in both
	    // lists.
	    gShopIdList.add(key);
	    gShopNameList.add(value);
	}

	/**
	 * 将空值  null 转换成 "" 字符串
	 */
	public static String nullToStr(String str) {
        return (str == null) ? "" : str;
    }

	/**
	 * 将空值  null 转换成数字0  Double 类型
	 */
	public static Double nullToDouble(Double d) {
		return (d == null) ? 0.0 : d;
	}

	/**
	 * 将空值  null 转换成数字0  Integer 类型
	 */
	public static Integer nullToInteger(Integer d) {
		return (d == null) ? 0 : d;
	}

	/**
	 * 将空值  null 转换成数字0  Long 类型
	 */
	public static Long nullToLong(Long d) {
		// The int 0 is widened to long and boxed, so a null input gives Long 0.
		return (d == null) ? 0 : d;
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Dividing by the density and adding 0.5 before truncating rounds to the nearest dip: 100
		// px at density 3.0 gives 33.83, which becomes 33.
		return (int) (pxValue / scale + 0.5f);
	}
}
