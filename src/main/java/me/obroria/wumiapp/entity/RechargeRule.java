/*
 * Describes a recharge promotion: paying actualMoney by the given method, at the given shop and
 * between the start and end times, credits money. type takes TYPE_ALL for any method or one
 * specific method. status uses 1 for enabled and 2 for disabled, so a disabled rule is 2, not 0.
 * Both amounts start at 0.0 and are read through nullToDouble, and title, type and status are also
 * read through GlobalVariable helpers.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 充值规则（充多少送多少）
 */
public class RechargeRule extends Describertable
{
	//所有充值方式
	public static final Integer TYPE_ALL = 0;
	//现金充值
	public static final Integer TYPE_CASH = 1;
	//支付宝充值
	public static final Integer TYPE_ALIPAY = 2;
	//启用
	public static final Integer STATUS_VALID = 1;
	//不启用
	public static final Integer STATUS_INVALID = 2;

	/** 规则名称 */
	private String title;

	/** 开始时间 */
	private String startTimeStr;

	/** 结束时间 */
	private String endTimeStr;

	/** 充值方式(0所有,1现金,2支付宝) */
	private Integer type;

	/** 状态(1启用,2不启用) */
	private Integer status;

	/** 适用门店 */
	private Shop shop;

	/** 实付金额 */
	private Double actualMoney = 0.0;

	/** 到账金额 */
	private Double money = 0.0;

	public String getTitle() {
		return GlobalVariable.nullToStr(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Start and end times are kept as text and are never parsed in this class, so their format is
	 * whatever the sender supplied. This getter, like getEndTimeStr and getShop, may return null.
	 */
	public String getStartTimeStr() {
		return startTimeStr;
	}

	public void setStartTimeStr(String startTimeStr) {
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}

	public void setEndTimeStr(String endTimeStr) {
		this.endTimeStr = endTimeStr;
	}

	public Integer getType() {
		return GlobalVariable.nullToInteger(type);
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getStatus() {
		return GlobalVariable.nullToInteger(status);
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Shop getShop() {
		return shop;
	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}

	public Double getActualMoney() {
		return GlobalVariable.nullToDouble(actualMoney);
	}

	public void setActualMoney(Double actualMoney) {
		this.actualMoney = actualMoney;
	}

	public Double getMoney() {
		return GlobalVariable.nullToDouble(money);
	}

	public void setMoney(Double money) {
		this.money = money;
	}
}
