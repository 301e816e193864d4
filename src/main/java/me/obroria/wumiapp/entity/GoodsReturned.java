/*
 * Records a return application: who applied, the type and reason, the company and shop, the
 * approver and their decision, plus the linked Consume and ScoreLog objects and display names.
 * approveStatus uses the APPROVE_STATUS_* codes: 0 waiting, 1 passed, -1 not passed. Approval
 * reason and status, company name, applicant mobile and name, and approver name pass through
 * GlobalVariable helpers. IDs, application type and reason, shop name and the linked objects come
 * back as stored. isExpand is a public flag with no accessors.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 退货申请记录
 */
public class GoodsReturned extends Describertable {

	// 申请状态为待审批
	public static final Integer APPROVE_STATUS_WAITING = 0;
	// 申请状态为审核已通过
	public static final Integer APPROVE_STATUS_PASS = 1;
	// 申请状态为审核未通过
	public static final Integer APPROVE_STATUS_NOT_PASS = -1;

	/**
	 * 申请人
	 */
	private Long applicationUserId;
	/**
	 * 申请类型
	 */
	private String applicationType;
	/**
	 * 退货/退分的理由
	 */
	private String applicationReason;
	/**
	 * 商家id
	 */
	private Long companyId;
	/**
	 * 审批人理由
	 */
	private String approveReason;
	/**
	 * 申请状态(0:待审批 1:审核已通过 -1:审核未通过)
	 */
	private Integer approveStatus;
	/**
	 * 审核人
	 */
	private Long approveUserId;
	/**
	 * 门店id
	 */
	private Long shopId;
	/**
	 * 所属消费记录
	 */
	private Consume consume;

	/** 所属积分 */
	private ScoreLog scoreLog;

	/**
	 * 所属公司
	 */
	private String companyName;

	/**
	 * 门店名称
	 */
	private String shopName;

	/**
	 * 申请人手机
	 */
	private String applicationUserMoible;

	/**
	 * 申请人
	 */
	private String applicationUserName;

	/**
	 * 审核人
	 */
	private String approveUserName;

	/**
	 * False by default, and read and written directly since it has no getter or setter.
	 */
	public boolean isExpand;

	public Long getApplicationUserId() {
		return applicationUserId;
	}

	public void setApplicationUserId(Long applicationUserId) {
		this.applicationUserId = applicationUserId;
	}

	/**
	 * A String code rather than an Integer, and no constants here list its values.
	 */
	public String getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public String getApplicationReason() {
		return applicationReason;
	}

	public void setApplicationReason(String applicationReason) {
		this.applicationReason = applicationReason;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getApproveReason() {
		return GlobalVariable.nullToStr(approveReason);
	}

	public void setApproveReason(String approveReason) {
		this.approveReason = approveReason;
	}

	/**
	 * Goes through nullToInteger, unlike Consume.getApproveStatus, and its codes have no
	 * counterpart to Consume's "no approval needed" value 2.
	 */
	public Integer getApproveStatus() {
		return GlobalVariable.nullToInteger(approveStatus);
	}

	public void setApproveStatus(Integer approveStatus) {
		this.approveStatus = approveStatus;
	}

	public Long getApproveUserId() {
		return approveUserId;
	}

	public void setApproveUserId(Long approveUserId) {
		this.approveUserId = approveUserId;
	}

	public Long getShopId() {
		return shopId;
	}

	public void setShopId(Long shopId) {
		this.shopId = shopId;
	}

	/**
	 * Returns the linked object itself, so changes made through it change this record's Consume.
	 */
	public Consume getConsume() {
		return consume;
	}

	public void setConsume(Consume consume) {
		this.consume = consume;
	}

	public ScoreLog getScoreLog() {
		return scoreLog;
	}

	public void setScoreLog(ScoreLog scoreLog) {
		this.scoreLog = scoreLog;
	}

	public String getCompanyName() {
		return GlobalVariable.nullToStr(companyName);
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * Returned as stored, unlike the other name getters in this class, so it can be null when
	 * getCompanyName would not hand back a raw null.
	 */
	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getApplicationUserMoible() {
		return GlobalVariable.nullToStr(applicationUserMoible);
	}

	public void setApplicationUserMoible(String applicationUserMoible) {
		this.applicationUserMoible = applicationUserMoible;
	}

	public String getApplicationUserName() {
		return GlobalVariable.nullToStr(applicationUserName);
	}

	public void setApplicationUserName(String applicationUserName) {
		this.applicationUserName = applicationUserName;
	}

	public String getApproveUserName() {
		return GlobalVariable.nullToStr(approveUserName);
	}

	public void setApproveUserName(String approveUserName) {
		this.approveUserName = approveUserName;
	}
}
