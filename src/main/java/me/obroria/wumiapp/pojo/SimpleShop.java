/*
 * A light shop record that adds only a name to Describertable. getName returns the field as
 * stored, possibly null.
 */
package me.obroria.wumiapp.pojo;

import me.obroria.wumiapp.entity.Describertable;

/**
 * 门店简要信息（门店选择列表用）
 */
public class SimpleShop extends Describertable
{
	/** 门店名称 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
