/*
 * Data class for one member card under a company. user and companyId are returned raw, while the
 * name, level and the three amounts go through GlobalVariable helpers. balance, score and
 * totalScore start at 0.0, so an object built in code without setting them reads as zero rather
 * than null. The amounts use Double, so they can hold fractions.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 会员（某商家下的会员卡）
 */
public class Member extends Describertable
{
	/** 会员用户 */
	private User user;

	/** 所属公司ID */
	private Long companyId;

	/** 真实姓名 */
	private String realName;

	/** 余额 */
	private Double balance = 0.0;

	/** 当前积分 */
	private Double score = 0.0;

	/** 累计积分 */
	private Double totalScore = 0.0;

	/** 会员等级 */
	private String level;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getRealName() {
		return GlobalVariable.nullToStr(realName);
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public Double getBalance() {
		return GlobalVariable.nullToDouble(balance);
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public Double getScore() {
		return GlobalVariable.nullToDouble(score);
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Double getTotalScore() {
		return GlobalVariable.nullToDouble(totalScore);
	}

	public void setTotalScore(Double totalScore) {
		this.totalScore = totalScore;
	}

	public String getLevel() {
		return GlobalVariable.nullToStr(level);
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
