/*
 * Describes one recharge of a member's balance at a shop: how it was paid, the amount credited,
 * the amount actually paid, and the member and shop names for display. Both money fields start at
 * 0.0, and the money and name getters go through GlobalVariable helpers. The id and type getters
 * hand back the raw field, which may be null.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 充值记录
 */
public class RechargeLog extends Describertable
{
	//现金充值
	public static final Integer TYPE_CASH = 1;
	//支付宝充值
	public static final Integer TYPE_ALIPAY = 2;

	/** 会员ID */
	private Long memberId;

	/** 门店ID */
	private Long shopId;

	/** 充值方式(1现金,2支付宝) */
	private Integer type;

	/** 到账金额（负数为退款） */
	private Double money = 0.0;

	/** 实付金额 */
	private Double actualMoney = 0.0;

	/** 会员名称 */
	private String memberName;

	/** 会员手机号码 */
	private String memberMobile;

	/** 门店名称 */
	private String shopName;

	public Long getMemberId() {
		return memberId;
	}

	public void setMemberId(Long memberId) {
		this.memberId = memberId;
	}

	public Long getShopId() {
		return shopId;
	}

	public void setShopId(Long shopId) {
		this.shopId = shopId;
	}

	/**
	 * Meant to hold TYPE_CASH or TYPE_ALIPAY, but nothing in this class checks the value. Unlike
	 * the money and name getters, a null type comes back unchanged.
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Double getMoney() {
		return GlobalVariable.nullToDouble(money);
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public Double getActualMoney() {
		return GlobalVariable.nullToDouble(actualMoney);
	}

	public void setActualMoney(Double actualMoney) {
		this.actualMoney = actualMoney;
	}

	public String getMemberName() {
		return GlobalVariable.nullToStr(memberName);
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberMobile() {
		return GlobalVariable.nullToStr(memberMobile);
	}

	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}

	public String getShopName() {
		return GlobalVariable.nullToStr(shopName);
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
}
