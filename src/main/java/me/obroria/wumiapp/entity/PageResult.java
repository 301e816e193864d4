/*
 * Exposes only getters for the last-page flag and the size, and declares no way to set either
 * field.
 */
package me.obroria.wumiapp.entity;

/**
 * 分页数据：子类加上 List content
 */
public class PageResult
{
	private Boolean lastPage;
	private Integer size;

	public Boolean getLastPage() {
		return lastPage;
	}
	public Integer getSize() {
		return size;
	}
}
