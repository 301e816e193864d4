/*
 * Records one consumption by a member at a shop: amount, ticket number, type code, validity status
 * and approval state, with display names kept next to the ID fields. The constants give the codes:
 * TYPE_* for the type field, APPROVER_* for approveStatus and STATUS_* for status. A new instance
 * has status STATUS_VALID and all other fields unset. Money, approver ID and the name strings go
 * through GlobalVariable helpers, while the other IDs, type, status, approveStatus and tickerNo
 * come back as stored.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

public class Consume extends Describertable
{
	/**
	 * When instances are serialized, Java checks this value against the stream, so changing it
	 * makes earlier serialized forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -6632620704389845859L;

	/**
	 * Codes overlap across fields: -1 means STATUS_RETURNED in status but APPROVER_NOT_PASSING in
	 * approveStatus, so a value is read by which field holds it.
	 */
	public static final Integer TYPE_CASH = 0;
	public static final Integer TYPE_SAVING = 1;
	public static final Integer TYPE_POS = 2;
	public static final Integer TYPE_ALIPAY = 3;

	//未审核
	public static final Integer APPROVER_WAITING = 0;
	//审核通过
	public static final Integer APPROVER_PASSING = 1;
	//审核不通过（作废）
	public static final Integer APPROVER_NOT_PASSING = -1;
	//不需要审核
	public static final Integer APPROVER_NO_NEED = 2;
	//有效
	public static final Integer STATUS_VALID = 1;
	//作废
	public static final Integer STATUS_INVALID = 0;
	//退货
	public static final Integer STATUS_RETURNED = -1;

	/**
	 * Only calls super(); the field initializers, such as status = STATUS_VALID, still run right
	 * after it.
	 */
	public Consume()
	{
		super();
	}
	
	/** 所属公司ID */
	private Long companyId;
	
	/** 商家ID */
	private Long userId;
	
	/** 会员ID */
	private Long memberId;

	/** 消费的金额 */
	private Double money;

	/** 门店ID */
	private Long shopId;
	
	/**
	 * 审批人
	 */
	private Long actionUserId;

	/**
	 * 小票号 
	 */
	private String tickerNo;
	
	/** 记录类型 */
	private Integer type;
	
	/**
	 * 状态(0)作废(1)有效
	 */
	private Integer status = STATUS_VALID;
	
	/**
	 * 审批状态(0为未处理，1为同意，-1为不同意,2不需要审批)
	 */
	private Integer approveStatus;
	
	/** 会员名称 */
	private String memberName;
	
	/** 门店名称 */
	private String shopName;
	
	/** 审批操作人 */
	private String actionUserName;
	
	/** 所属公司名称 */
	private String companyName;
	
	/** 会员手机号码 */
	private String memberMobile;
	/**
	 * Public with no accessor and false by default, so callers read and write it directly.
	 */
	public boolean isExpand;

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getMemberId() {
		return memberId;
	}

	public void setMemberId(Long memberId) {
		this.memberId = memberId;
	}

	public Double getMoney() {
		return GlobalVariable.nullToDouble(money);
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public Long getShopId()
	{
		return shopId;
	}

	public void setShopId(Long shopId)
	{
		this.shopId = shopId;
	}

	/**
	 * Unlike the other ID getters, this one passes the field through nullToLong, so an unset
	 * approver is not handed back as the raw field.
	 */
	public Long getActionUserId() {
		return GlobalVariable.nullToLong(actionUserId);
	}

	public void setActionUserId(Long actionUserId) {
		this.actionUserId = actionUserId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getMemberName() {
		return GlobalVariable.nullToStr(memberName);
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getShopName() {
		return GlobalVariable.nullToStr(shopName);
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getActionUserName()
	{
		return GlobalVariable.nullToStr(actionUserName);
	}

	public void setActionUserName(String actionUserName)
	{
		this.actionUserName = actionUserName;
	}

	public String getCompanyName() {
		return GlobalVariable.nullToStr(companyName);
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getMemberMobile() {
		return GlobalVariable.nullToStr(memberMobile);
	}

	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}

	public Integer getApproveStatus() {
		return approveStatus;
	}

	public void setApproveStatus(Integer approveStatus) {
		this.approveStatus = approveStatus;
	}

	public String getTickerNo() {
		return tickerNo;
	}

	public void setTickerNo(String tickerNo) {
		this.tickerNo = tickerNo;
	}

	/**
	 * Starts at STATUS_VALID, which is 1; STATUS_INVALID is 0 and STATUS_RETURNED is -1, so a
	 * voided record and a returned one stay apart.
	 */
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

}
