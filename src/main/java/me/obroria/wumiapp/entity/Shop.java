/*
 * Holds a shop's company id, name, address, type code and ad. type is a string, so compare it with
 * string values such as "1", not with numbers. getName, getAddress and getType go through
 * nullToStr, while getAd and getCompanyId return the raw field, which may be null.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 门店
 */
public class Shop extends Describertable
{
	/** 所属公司ID */
	private Long companyId;

	/** 门店名称 */
	private String name;

	/** 地址 */
	private String address;

	/** 门店类型("1"直营,"0"微店,"2"加盟) */
	private String type;

	/** 名称拼音（首字母用于分组排序） */
	private String ad;

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getName() {
		return GlobalVariable.nullToStr(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return GlobalVariable.nullToStr(address);
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getType() {
		return GlobalVariable.nullToStr(type);
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAd() {
		return ad;
	}

	public void setAd(String ad) {
		this.ad = ad;
	}
}
