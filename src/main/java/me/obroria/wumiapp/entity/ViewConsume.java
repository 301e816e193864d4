/*
 * One row of a combined consumption list. businessType marks the row as an order, in which case
 * businessId is the order id, or as a plain consumption. type holds the payment code and status
 * the order state, both as strings. Only money, businessType and the member and shop names go
 * through GlobalVariable helpers, so businessId, type and status may come back null.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 消费视图：普通消费与订单支付合在一起的一行
 */
public class ViewConsume extends Describertable
{
	/** 业务类型("ORDER"为订单，其他为普通消费) */
	private String businessType;

	/** 业务ID（订单时为订单ID） */
	private Long businessId;

	/** 支付类型("0"现金,"1"余额,"2"POS,"3"支付宝，同 Consume.TYPE_*) */
	private String type;

	/** 订单状态(Order.OrderStatus 的 value) */
	private String status;

	/** 金额 */
	private Double money = 0.0;

	/** 会员名称 */
	private String memberName;

	/** 会员手机号码 */
	private String memberMobile;

	/** 门店名称 */
	private String shopName;

	public String getBusinessType() {
		return GlobalVariable.nullToStr(businessType);
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public Long getBusinessId() {
		return businessId;
	}

	public void setBusinessId(Long businessId) {
		this.businessId = businessId;
	}

	/**
	 * The payment codes are strings such as "0", so compare them with String.equals. An Integer or
	 * int value will never match.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Double getMoney() {
		return GlobalVariable.nullToDouble(money);
	}

	public void setMoney(Double money) {
		this.money = money;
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
