/*
 * Data class for a company news item, with the same shape and getter handling as the Activity
 * entity: nullToStr on title and content, companyId raw.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 商家新闻
 */
public class News extends Describertable
{
	/** 所属公司ID */
	private Long companyId;

	/** 标题 */
	private String title;

	/** 内容 */
	private String content;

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

	public String getContent() {
		return GlobalVariable.nullToStr(content);
	}

	public void setContent(String content) {
		this.content = content;
	}
}
