/*
 * Records a request to refund a recharge. It points at the RechargeLog being refunded and holds
 * the applicant's reason, the approver's reason and an approval status taken from the three
 * APPROVE_STATUS constants. isExpand is a public field with no getter, set apart from the server
 * fields. The text and status getters go through GlobalVariable helpers, while getRechargeLog
 * returns the reference as stored.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 充值退款申请记录
 */
public class RechargeReturned extends Describertable
{
	// 申请状态为待审批
	public static final Integer APPROVE_STATUS_WAITING = 0;
	// 申请状态为审核已通过
	public static final Integer APPROVE_STATUS_PASS = 1;
	// 申请状态为审核未通过
	public static final Integer APPROVE_STATUS_NOT_PASS = -1;

	/** 所属充值记录 */
	private RechargeLog rechargeLog;

	/** 退款理由 */
	private String applicationReason;

	/** 审批人理由 */
	private String approveReason;

	/** 申请状态(0:待审批 1:审核已通过 -1:审核未通过) */
	private Integer approveStatus;

	/** 门店名称 */
	private String shopName;

	/** 列表中是否展开（仅客户端使用） */
	public boolean isExpand;

	public RechargeLog getRechargeLog() {
		return rechargeLog;
	}

	public void setRechargeLog(RechargeLog rechargeLog) {
		this.rechargeLog = rechargeLog;
	}

	public String getApplicationReason() {
		return GlobalVariable.nullToStr(applicationReason);
	}

	public void setApplicationReason(String applicationReason) {
		this.applicationReason = applicationReason;
	}

	public String getApproveReason() {
		return GlobalVariable.nullToStr(approveReason);
	}

	public void setApproveReason(String approveReason) {
		this.approveReason = approveReason;
	}

	/**
	 * The APPROVE_STATUS constants are boxed Integer values, so compare them with equals. Using ==
	 * on two Integer objects compares references, not numbers.
	 */
	public Integer getApproveStatus() {
		return GlobalVariable.nullToInteger(approveStatus);
	}

	public void setApproveStatus(Integer approveStatus) {
		this.approveStatus = approveStatus;
	}

	public String getShopName() {
		return GlobalVariable.nullToStr(shopName);
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
}
