/*
 * Holds one product and how many of it an order line carries; getCount passes the stored count
 * through GlobalVariable.nullToInteger rather than returning the field as is.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 订单明细（一种商品一行）
 */
public class OrderDetail extends Describertable
{
	/** 商品 */
	private Goods goods;

	/** 数量 */
	private Integer count;

	public Goods getGoods() {
		return goods;
	}

	public void setGoods(Goods goods) {
		this.goods = goods;
	}

	public Integer getCount() {
		return GlobalVariable.nullToInteger(count);
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
