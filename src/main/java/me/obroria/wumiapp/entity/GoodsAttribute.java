/*
 * Holds a goods attribute string, read and written through one getter and setter pair.
 */
package me.obroria.wumiapp.entity;

import java.io.Serializable;

public class GoodsAttribute extends Describertable implements Serializable
{
	private String name;
	private String attribute;
	
	public String getAttribute() {
		return attribute;
	}
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
