/*
 * Records one change to a member's points at a shop. score defaults to 0.0 and, like shopName, is
 * read through a GlobalVariable helper. memberId is returned as stored and may be null.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 积分记录
 */
public class ScoreLog extends Describertable
{
	/** 会员ID */
	private Long memberId;

	/** 积分（正为增加，负为扣减） */
	private Double score = 0.0;

	/** 门店名称 */
	private String shopName;

	public Long getMemberId() {
		return memberId;
	}

	public void setMemberId(Long memberId) {
		this.memberId = memberId;
	}

	public Double getScore() {
		return GlobalVariable.nullToDouble(score);
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public String getShopName() {
		return GlobalVariable.nullToStr(shopName);
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
}
