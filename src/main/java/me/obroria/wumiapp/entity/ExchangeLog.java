/*
 * Data class for one score exchange record; every getter passes its field through
 * GlobalVariable.nullToStr before returning it, so callers receive the helper's value rather than
 * the raw field.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 积分兑换记录
 */
public class ExchangeLog extends Describertable
{
	/** 兑换商品名称 */
	private String goodsName;

	/** 会员名称 */
	private String memberName;

	/** 会员手机号码 */
	private String memberMobile;

	/** 门店名称 */
	private String shopName;

	public String getGoodsName() {
		return GlobalVariable.nullToStr(goodsName);
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getMemberName() {
		return GlobalVariable.nullToStr(memberName);
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberMobile() {
		return GlobalVariable.nullToStr(memberMobile);
	}

	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}

	public String getShopName() {
		return GlobalVariable.nullToStr(shopName);
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
}
