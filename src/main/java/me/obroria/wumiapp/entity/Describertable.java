/*
 * Base for the entities, holding the id and the create and update date strings formatted by the
 * server; being Serializable lets subclass objects travel as Intent extras.
 */
package me.obroria.wumiapp.entity;

import java.io.Serializable;

/**
 * 实体基类：编号与创建、更新时间（服务端已格式化的字符串）
 */
public class Describertable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String createDateStr;
	private String updateDateStr;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getCreateDateStr() {
		return createDateStr;
	}
	public void setCreateDateStr(String createDateStr) {
		this.createDateStr = createDateStr;
	}
	public String getUpdateDateStr() {
		return updateDateStr;
	}
	public void setUpdateDateStr(String updateDateStr) {
		this.updateDateStr = updateDateStr;
	}
}
