/*
 * Ties a user account to the shop it works in and keeps the clerk's display name apart from the
 * linked User. That name is returned through nullToStr, while user and shop may be null.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 门店店员账号
 */
public class ShopUser extends Describertable
{
	/** 店员用户 */
	private User user;

	/** 所属门店 */
	private Shop shop;

	/** 店员名称 */
	private String userName;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Shop getShop() {
		return shop;
	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}

	public String getUserName() {
		return GlobalVariable.nullToStr(userName);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
