/*
 * Holds an ordered list of Renderable items and paints and measures them as one Renderable,
 * skipping the items scrolled above the visible top.
 */
package com.obtevio.view;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemGroup implements Renderable {
	protected Vector items;
	protected Object tag;

	public ItemGroup() {
		items = new Vector();
	}

	public final void add(Renderable item) {
		items.addElement(item);
	}

	public final void removeAt(int idx) {
		items.removeElementAt(idx);
	}

	public final void clear() {
		items.removeAllElements();
	}

	/**
	 * top counts pixels to skip. Whole items above it are skipped and top is reduced, the first
	 * partly visible item gets the remainder, and later items get 0. For example, with heights 10
	 * and 20 and top 15, the first item is skipped and the second is painted from its pixel 5.
	 * Painting stops once y reaches bottom.
	 */
	public int paint(Graphics g, int top, int offset, int x, int y, int width, int bottom) {
		Enumeration elements = items.elements();
		while (y < bottom && elements.hasMoreElements()) {
			Renderable item = (Renderable) elements.nextElement();
			int h = item.getHeight();
			if (top < h) {
				y = item.paint(g, top, offset, x, y, width, bottom);
				top = 0;
			} else {
				top -= h;
			}
			offset -= h;
		}
		return y;
	}

	/**
	 * Sum of the item heights, 0 when empty.
	 */
	public int getHeight() {
		int total = 0;
		for (Enumeration elements = items.elements(); elements.hasMoreElements();) {
			total += ((Renderable) elements.nextElement()).getHeight();
		}
		return total;
	}
}
