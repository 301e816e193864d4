/*
 * One cart line: a product, its amount read through nullToInteger, and a checked flag. The flag is
 * a primitive boolean, so it starts false and can never be null.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 购物车条目
 */
public class ShoppingCart extends Describertable
{
	/** 商品 */
	private Goods goods;

	/** 数量 */
	private Integer amount;

	/** 是否选中（客户端勾选状态） */
	private boolean checked;

	public Goods getGoods() {
		return goods;
	}

	public void setGoods(Goods goods) {
		this.goods = goods;
	}

	public Integer getAmount() {
		return GlobalVariable.nullToInteger(amount);
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
