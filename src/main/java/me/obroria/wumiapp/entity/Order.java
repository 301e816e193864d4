/*
 * Data class for an order with its detail rows, plus enums that turn stored status and
 * receive-type strings into labels. status, payType and recieveType hold the enum value strings,
 * not enum constants. getOrderStatus and the static lookup methods search the enum values
 * linearly. They return null or "" for strings they do not know. Text and amount getters go
 * through GlobalVariable helpers, but the id fields, payType and recieveType are returned as
 * stored.
 */
package me.obroria.wumiapp.entity;

import java.util.ArrayList;
import java.util.List;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 订单
 */
public class Order extends Describertable
{
	/**
	 * 订单状态，value 为服务端的状态值（订单列表按它筛选）
	 */
	public enum OrderStatus
	{
		PAYING("PAYING", "等待付款"),
		DELIVERING("DELIVERING", "等待发货"),
		/**
		 * The value uses a hyphen while the constant name uses an underscore, so name() does not
		 * equal the value for this status.
		 */
		APPLY_RETURN("APPLY-RETURN", "申请退货"),
		SUCCESS("SUCCESS", "交易完成"),
		RETURN("RETURN", "退货完成"),
		CLOSE("CLOSE", "已关闭");

		private String value;
		private String desc;

		OrderStatus(String value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		public String getValue() {
			return value;
		}

		public String getDesc() {
			return desc;
		}

		/** 按状态值取描述，未知的值返回 "" */
		public static String getDescByValue(String value) {
			for (OrderStatus status : values()) {
				// The constant's value is the receiver, so a null argument falls through to ""
				// instead of throwing.
				if (status.value.equals(value))
					return status.desc;
			}
			return "";
		}
	}

	/**
	 * 收货方式
	 */
	public enum OrderRecieveType
	{
		SELF("SELF", "到店自提");

		private String value;
		/**
		 * A separate field from the one Enum.name() reads; name() still returns the constant name
		 * "SELF", while getNameByValue returns this label.
		 */
		private String name;

		OrderRecieveType(String value, String name) {
			this.value = value;
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		/** 按收货方式值取名称，未知的值返回 "" */
		public static String getNameByValue(String value) {
			for (OrderRecieveType type : values()) {
				if (type.value.equals(value))
					return type.name;
			}
			return "";
		}
	}

	/** 所属公司ID */
	private Long companyId;

	/** 门店ID */
	private Long shopId;

	/** 门店名称 */
	private String shopName;

	/** 会员ID */
	private Long memberId;

	/** 会员名称 */
	private String memberName;

	/** 会员手机号码 */
	private String memberMobile;

	/** 订单状态(OrderStatus 的 value) */
	private String status;

	/** 支付方式(PayInfo.PayType 的 value)，未付款为空 */
	private String payType;

	/** 收货方式(OrderRecieveType 的 value) */
	private String recieveType;

	/** 应付金额 */
	private Double shouldPay = 0.0;

	/** 实付金额 */
	private Double actualPay = 0.0;

	/** 买家留言 */
	private String leaveMessage;

	/** 订单明细 */
	private List<OrderDetail> orderDetails = new ArrayList<OrderDetail>();

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Long getShopId() {
		return shopId;
	}

	public void setShopId(Long shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return GlobalVariable.nullToStr(shopName);
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public Long getMemberId() {
		return memberId;
	}

	public void setMemberId(Long memberId) {
		this.memberId = memberId;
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

	public String getStatus() {
		return GlobalVariable.nullToStr(status);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** 由 status 得到的订单状态，未知的状态为 null */
	public OrderStatus getOrderStatus() {
		// Compares against the raw field, not getStatus, so a null or unknown status gives null.
		for (OrderStatus orderStatus : OrderStatus.values()) {
			if (orderStatus.getValue().equals(status))
				return orderStatus;
		}
		return null;
	}

	/**
	 * Returned raw, so it is null for an unpaid order; PayInfo.PayType.getDescByValue turns that
	 * into "".
	 */
	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getRecieveType() {
		return recieveType;
	}

	public void setRecieveType(String recieveType) {
		this.recieveType = recieveType;
	}

	public Double getShouldPay() {
		return GlobalVariable.nullToDouble(shouldPay);
	}

	public void setShouldPay(Double shouldPay) {
		this.shouldPay = shouldPay;
	}

	/**
	 * shouldPay and actualPay are separate amounts; neither is computed from the detail rows here.
	 */
	public Double getActualPay() {
		return GlobalVariable.nullToDouble(actualPay);
	}

	public void setActualPay(Double actualPay) {
		this.actualPay = actualPay;
	}

	public String getLeaveMessage() {
		return GlobalVariable.nullToStr(leaveMessage);
	}

	public void setLeaveMessage(String leaveMessage) {
		this.leaveMessage = leaveMessage;
	}

	/**
	 * Returns the stored list itself, so adding or removing rows through it changes this order.
	 */
	public List<OrderDetail> getOrderDetails() {
		return orderDetails;
	}

	/**
	 * Replaces the list reference without copying; a null argument makes getOrderDetails return
	 * null.
	 */
	public void setOrderDetails(List<OrderDetail> orderDetails) {
		this.orderDetails = orderDetails;
	}
}
