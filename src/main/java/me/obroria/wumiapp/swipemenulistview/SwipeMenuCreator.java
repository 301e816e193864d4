/*
 * Declares a single callback, create, that is given a SwipeMenu.
 */
package me.obroria.wumiapp.swipemenulistview;

public interface SwipeMenuCreator {

	public void create(SwipeMenu menu);
	
}
