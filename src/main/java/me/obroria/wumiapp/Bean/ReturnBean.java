/*
 * Read-only record of a name, mobile, money amount, integer status and two reason texts; it has
 * getters only, so no shown code sets its fields.
 */
package me.obroria.wumiapp.Bean;

public class ReturnBean
{
	private String name;
	private String Mobile;
	private String Money;
	private Integer status;
	private String applyReason;
	private String approveReason;

	public String getName()
	{
		return name;
	}

	public String getMobile()
	{
		return Mobile;
	}

	public String getMoney()
	{
		return Money;
	}

	public Integer getStatus()
	{
		return status;
	}

	public String getApplyReason()
	{
		return applyReason;
	}

	public String getApproveReason()
	{
		return approveReason;
	}
}
