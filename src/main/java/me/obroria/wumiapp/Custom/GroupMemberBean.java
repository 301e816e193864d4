/*
 * Holder for one row of the letter-grouped list; SortGroupMemberAdapter shows name and uses the
 * first character of sortLetters to place group headers.
 */
package me.obroria.wumiapp.Custom;

/**
 * 按首字母分组的列表项：名称与所属字母
 */
public class GroupMemberBean {

	/** 显示的名称 */
	private String name;

	/** 所属分组字母 */
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
