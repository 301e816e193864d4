/*
 * Holds a user account's profile fields. name, email and address come back as stored, while
 * nickname, mobile and sex go through GlobalVariable helpers.
 */
package me.obroria.wumiapp.entity;

import me.obroria.wumiapp.Custom.GlobalVariable;

/**
 * 用户账号
 */
public class User extends Describertable
{
	/** 用户名 */
	private String name;

	/** 昵称 */
	private String nickName;

	/** 手机号码 */
	private String mobile;

	/** 电子邮箱 */
	private String email;

	/** 性别(1男,0女) */
	private Integer sex;

	/** 地址 */
	private String address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return GlobalVariable.nullToStr(nickName);
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getMobile() {
		return GlobalVariable.nullToStr(mobile);
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getSex() {
		return GlobalVariable.nullToInteger(sex);
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	/** 性别文字：1为男，0为女，未填为空 */
	public String getSexStr() {
		// Reads the raw field rather than getSex, so a missing sex gives an empty string instead
		// of passing through nullToInteger. Any value other than 1, not only 0, shows as female.
		if (sex == null)
			return "";
		return sex == 1 ? "男" : "女";
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
