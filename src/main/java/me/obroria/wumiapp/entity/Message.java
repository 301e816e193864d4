/*
 * Data class for a user notification; text getters go through nullToStr and status through
 * nullToInteger. STATUS_NOT_READ is the status value for an unread message.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 用户通知消息
 */
public class Message extends Describertable
{
	//未读
	public static final Integer STATUS_NOT_READ = 0;

	/** 接收用户ID */
	private Long userId;

	/** 标题 */
	private String title;

	/** 内容 */
	private String content;

	/** 状态(0未读,1已读) */
	private Integer status;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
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

	public Integer getStatus() {
		return GlobalVariable.nullToInteger(status);
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
