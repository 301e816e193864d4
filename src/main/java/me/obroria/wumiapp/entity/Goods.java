/*
 * Data class for a goods item. title goes through nullToStr and price through nullToDouble, but
 * goodsTemplateId and picUrl are returned as stored. price starts at 0.0, and Gson replaces it
 * only when the JSON has that key.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 商品
 */
public class Goods extends Describertable
{
	/** 商品模板ID */
	private Long goodsTemplateId;

	/** 商品名称 */
	private String title;

	/** 单价 */
	private Double price = 0.0;

	/** 图片地址 */
	private String picUrl;

	public Long getGoodsTemplateId() {
		return goodsTemplateId;
	}

	public void setGoodsTemplateId(Long goodsTemplateId) {
		this.goodsTemplateId = goodsTemplateId;
	}

	public String getTitle() {
		return GlobalVariable.nullToStr(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Double getPrice() {
		return GlobalVariable.nullToDouble(price);
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
