/*
 * Describes a company-wide points rule that applies between two time strings. TYPE_TIME_ADD adds
 * score points, and TYPE_TIME_DOUBLE uses score as a multiplier. The only type values named here
 * are 2 and 3, and status uses 1 for enabled and 2 for disabled. Title, score, type and status are
 * read through GlobalVariable helpers, while companyId and the time strings come back as stored.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 积分时间规则（时段内积分增加或加倍）
 */
public class ScoreRule extends Describertable
{
	//积分增加
	public static final Integer TYPE_TIME_ADD = 2;
	//积分加倍
	public static final Integer TYPE_TIME_DOUBLE = 3;
	//启用
	public static final Integer STATUS_VALID = 1;
	//不启用
	public static final Integer STATUS_INVALID = 2;

	/** 所属公司ID */
	private Long companyId;

	/** 规则名称 */
	private String title;

	/** 开始时间 */
	private String startTimeStr;

	/** 结束时间 */
	private String endTimeStr;

	/** 增加的积分或倍数 */
	private Double score = 0.0;

	/** 规则类型(2积分增加,3积分加倍) */
	private Integer type;

	/** 状态(1启用,2不启用) */
	private Integer status;

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getTitle() {
		return GlobalVariable.nullToStr(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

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

	/**
	 * The unit of this value depends on getType. Under TYPE_TIME_DOUBLE a score of 2.0 means twice
	 * the points, while under TYPE_TIME_ADD it means two extra points.
	 */
	public Double getScore() {
		return GlobalVariable.nullToDouble(score);
	}

	public void setScore(Double score) {
		this.score = score;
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
}
