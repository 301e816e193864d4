/*
 * Describes one member score level for a company: a title and remark, the minimum and maximum
 * score values that bound the level, and creation and update times kept as strings. Unlike the
 * other entities it does not extend Describertable and keeps its own int id.
 */
package me.obroria.wumiapp.entity;

import java.io.Serializable;

public class MemberScoreLevel implements Serializable
{

	private int id;

	private Long companyId;

	/** 积分等级的最小积分值 **/
	private Long minScoreValue;

	/** 积分等级的最大积分值 **/
	private Long maxScoreValue;

	/** 积分等级名称 */
	private String title;

	/** 积分等级描述 */
	private String remark;

	public boolean isExpand;
	
	private String updateDateTime;

	private String createDateTime;

	public void setId(int id)
	{
		this.id = id;
	}

	public void setCompanyId(Long companyId)
	{
		this.companyId = companyId;
	}

	public void setMinScoreValue(Long minScoreValue)
	{
		this.minScoreValue = minScoreValue;
	}

	public void setMaxScoreValue(Long maxScoreValue)
	{
		this.maxScoreValue = maxScoreValue;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public int getId()
	{
		return id;
	}

	public Long getCompanyId()
	{
		return companyId;
	}

	/**
	 * Both bounds are nullable Long values; nothing here compares a score with them, so whether a
	 * score equal to maxScoreValue falls in this level is up to the caller.
	 */
	public Long getMinScoreValue()
	{
		return minScoreValue;
	}

	public Long getMaxScoreValue()
	{
		return maxScoreValue;
	}

	public String getTitle()
	{
		return title;
	}

	public String getRemark()
	{
		return remark;
	}
}
