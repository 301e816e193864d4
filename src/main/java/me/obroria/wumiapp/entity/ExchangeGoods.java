/*
 * Describes a goods item that can be exchanged, tied to a company and to a Shop object, with its
 * score, barcode, counts and a deletion flag. Most getters return fields as stored; goods name and
 * barcode go through GlobalVariable.nullToStr, and the delete flag goes through nullToInteger.
 */
package me.obroria.wumiapp.entity;

import java.io.Serializable;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 兑换商品实体类
 */
public class ExchangeGoods extends Describertable implements Serializable
{
	/**
	 * 删除标志(1已删除,0没删除)
	 */
	public static Integer DEL_FLAG_DELETED = 1;
	public static Integer DEL_FLAG_NOT_DELETED = 0;
	/**
	 * 关联商家ID
	 */
	private Long companyId;
	/**
	 * 商品名称
	 */
	private String goodsName;
		
	/**
	 * 商品分数
	 */
	private Double score;
	
	/**
	 * 助力商品条形码
	 */
	private String barCode;
	
	/**
	 * 所使用门店
	 */
	private Shop shop;
	
	/**
	 * 兑换商品TIME
	 */
	private Integer exchangeTimes;
	
	/**
	 * 数量
	 */
	private Integer amount;
	
	/**
	 * 删除标志(1已删除,0没删除)
	 */
	private Integer delFlag;
	
	public String getGoodsName() {
		return GlobalVariable.nullToStr(goodsName);
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public Long getCompanyId() {
		return companyId;
	}
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
	public Double getScore() {
		return score;
	}
	public void setScore(Double score) {
		this.score = score;
	}
	public Integer getAmount() {
		return amount;
	}
	public void setAmount(Integer amount) {
		this.amount = amount;
	}
	public Integer getExchangeTimes() {
		return exchangeTimes;
	}
	public void setExchangeTimes(Integer exchangeTimes) {
		this.exchangeTimes = exchangeTimes;
	}
	public String getBarCode() {
		return GlobalVariable.nullToStr(barCode);
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	/**
	 * Compare the result with DEL_FLAG_DELETED or DEL_FLAG_NOT_DELETED using equals, since all are
	 * Integer objects.
	 */
	public Integer getDelFlag() {
		return GlobalVariable.nullToInteger(delFlag);
	}
	public void setDelFlag(Integer delFlag) {
		this.delFlag = delFlag;
	}
	/**
	 * Returns the linked Shop itself, so changes made through it show up in this item.
	 */
	public Shop getShop() {
		return shop;
	}
	public void setShop(Shop shop) {
		this.shop = shop;
	}
	
}
