/*
 * A scrolling list screen for MIDP that paints a Vector of Renderable items, each one or more rows
 * tall, over a white background with a logo at the bottom right, and draws a thin scroll bar at
 * the right edge. The cursor and the top of the view are each held as an (item, row) pair.
 * keyPressed moves the cursor, then updateScroll moves the top so the cursor stays visible in
 * scroll mode, then repaint runs paintContent. The item methods are synchronized and reset every
 * position to 0 when the list grows from empty to one item.
 */
package com.obtevio.view;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obtevio.util.CommonUtil;

public class ScrollCanvas extends Canvas implements ScreenLifecycle {
	
	/**
	 * In cursor mode painting starts at the cursor's item and row; in scroll mode it starts at
	 * topItem and topRow.
	 */
	public static int modeCursor = 0;
	public static int modeScroll = 1;
	private static int backgroundColor = 0xFFFFFF;
	private static int thumbColor = 0xFF921B;
	private static int lineColor = 0xE90000;
	
	protected static Image logo;
	
	static {
		try {
			logo = Image.createImage("/logo.png");
		} catch (IOException ex) {
			CommonUtil.logException(ex);
		}
	}
	
	/**
	 * Starts true and only clearPending changes it; nothing here sets it back.
	 */
	private boolean pending = true;
	public final boolean isPending() {
		return this.pending;
	}
	public final void clearPending() {
		this.pending = false;
	}
	
	protected int mode;
	protected int visibleRows;
	/**
	 * A value of -1 marks an empty list; a row is counted within its item, from 0 to that item's
	 * height minus 1.
	 */
	protected int cursorItem = -1;
	protected int cursorRow = -1;
	protected int topItem = -1;
	protected int topRow = -1;
	
	public ScrollCanvas(String text, int mode) {
		super.setTitle(text);
		this.mode = mode;
		// The screen height below the logo, divided by the line height from CommonUtil.getLineHeight.
		// It is recomputed before each use.
		this.visibleRows = (this.getHeight() - logo.getHeight())/ CommonUtil.getLineHeight(Renderable.font); 
	}
	
	protected final void paintBackground(Graphics g) {
		//erase the panel
		g.setColor(backgroundColor);
		g.fillRect(0, 0, super.getWidth(), super.getHeight());
		
		//draw the logo
		g.drawImage(logo, this.getWidth(), this.getHeight() - logo.getHeight(), Graphics.RIGHT | Graphics.TOP);
	}
	
	protected void paint(Graphics g) {
		if (this.isDoubleBuffered()) {
			this.paintContent(g);
		} else {
			if (this.offscreen == null) {
				this.offscreen = Image.createImage(super.getWidth(), super.getHeight());
			}
			this.paintContent(this.offscreen.getGraphics());
			g.drawImage(this.offscreen, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	protected final void paintContent(Graphics g) {
		// Items may have been removed since the cursor was last moved, so both indexes are clamped
		// before painting: with 3 items, cursorItem 4 becomes 2, and an emptied list gives -1 for
		// both.
		if (this.cursorItem >= this.items.size()) {
			this.cursorItem = this.items.size() - 1;
		}
		
		if (this.cursorItem == -1) {
			this.cursorRow = -1;
		} else {
			Renderable r = (Renderable)this.items.elementAt(this.cursorItem);
			if (this.cursorRow >= r.getHeight()) {
				this.cursorRow = r.getHeight() -1;
			}
		}
		
		this.paintBackground(g);
		this.paintItems(g);
		this.paintScrollBar(g);
	}
	
	protected final void paintItems(Graphics g) {
		// Each Renderable.paint returns the y just below what it drew, so items are stacked until
		// ry passes the screen height. u is the first row to draw and applies only to the first
		// painted item.
		int ry = 0;
		int rh = this.getHeight();
		int rw = this.getWidth(); //minus scroll bar
		Enumeration e = this.items.elements();
		int i = 0;
		
		int u = 0;
		if (this.mode == ScrollCanvas.modeCursor) {
			for (; e.hasMoreElements() && i < this.cursorItem; ) {
				i++;
				e.nextElement();
			}
			u = this.cursorRow;
		} else {
			//scroll
			for (; e.hasMoreElements() && i < this.topItem; ) {
				i++;
				e.nextElement();
			}
			u = this.topRow;
		}
		
		for (; ry < rh && e.hasMoreElements(); ) {
			Renderable r = (Renderable)e.nextElement();
			int focusRow = -1;
			if (i == this.cursorItem) {
				focusRow = this.cursorRow;
			}
			ry = r.paint(g, u, focusRow, 0, ry, rw, rh);
			i++;
			u = 0;
		}
	}
	
	protected final void paintScrollBar(Graphics g) {
		// offsetItem counts the rows above the cursor's item, and offsetRow counts that item's
		// rows and all rows below it. For heights 2, 3, 1 with the cursor on item 1 row 2 and a
		// height of 120: total 6, scrollPos 4, thumb from y 80 to 100.
		int offsetItem = 0;
		int offsetRow = 0;
		int totalOffsets = 0;
		
		Enumeration e = this.items.elements();
		
		// Has no hasMoreElements check, so it relies on paintContent having kept cursorItem below
		// the item count.
		for (int i = 0; i < this.cursorItem; i++) {
			Renderable r = (Renderable)e.nextElement();
			offsetItem += r.getHeight();
		}
		
		for (; e.hasMoreElements(); ) {
			Renderable r = (Renderable)e.nextElement();
			offsetRow += r.getHeight();
		}
	
		totalOffsets = offsetItem + offsetRow;
		
		int scrollPos = offsetItem + this.cursorRow;
		// An empty list, or one whose items all have zero height, draws no bar and never divides
		// by zero.
		if (totalOffsets <= 0) {
			return;
		}
		
		//draw a line to the right (between items and the scroll bar)
		int lineX = super.getWidth() - 3;
		g.setColor(lineColor);
		g.drawLine(lineX, 0, lineX, super.getHeight());
		
		//draw the scroll bar
		int thumbX1 = super.getWidth() - 5;
		int thumbY1 = (scrollPos * this.getHeight()) / totalOffsets;
		int thumbX2 = super.getWidth();
		int thumbY2 = ((scrollPos + 1) * this.getHeight()) / totalOffsets;
		
		//make sure it's at least 2 pixels high
		if (thumbY2 - thumbY1 < 2) {
			thumbY2 = thumbY1 + 2;
		}
		
		g.setColor(thumbColor);
		g.fillRect(thumbX1, thumbY1, thumbX2 - thumbX1, thumbY2 - thumbY1);
		g.setColor(lineColor);
		g.drawRect(thumbX1, thumbY1, thumbX2 - thumbX1, thumbY2 - thumbY1);
	}
	
	//make sure top is not below cursor
	public final void updateScroll() {
		// offset is positive when the top lies below the cursor, which pulls the top up to the
		// cursor. When the cursor is visibleRows or more rows below the top, the top moves down
		// just far enough to put the cursor on the last visible row. For example, with 5 visible
		// rows and the cursor 7 rows down, the top moves 3 rows.
		if (this.mode == ScrollCanvas.modeScroll) {
			int offset = this.computeOffset(this.topItem, this.topRow, this.cursorItem, this.cursorRow);
			
			//adjust
			this.visibleRows = (this.getHeight() - logo.getHeight())/ CommonUtil.getLineHeight(Renderable.font);
			
			if (offset > 0) {
				this.topItem = this.cursorItem;
				this.topRow = this.cursorRow;
			} else if (-offset >= this.visibleRows) { //how many rows need to change?
				Enumeration e = this.items.elements();
				int i = 0;
				
				for (i = 0; i < this.topItem; i++) {
					e.nextElement();
				}
				
				int rowsLeft;
				for (rowsLeft = -offset - this.visibleRows + 1; rowsLeft > 0 && e.hasMoreElements(); ) {
					Renderable r = (Renderable)e.nextElement();
					int remRows;
					// The move is taken inside the current top item if it has enough rows left;
					// otherwise the top jumps to row 0 of the next item, and the rows it skipped
					// are subtracted.
					if ((remRows = r.getHeight() - 1 - this.topRow) >= rowsLeft) {
						this.topRow += rowsLeft;
						rowsLeft = 0;
					} else {
						this.topRow = 0;
						this.topItem++;
						rowsLeft-=(remRows + 1);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the signed row distance from (itemTo, rowTo) to (itemFrom, rowFrom), positive when
	 * From comes later. With heights 3 and 2, From (2,1) and To (0,0), the result is 3 + 2 + 1 - 0
	 * = 6.
	 */
	public final int computeOffset(int itemFrom, int rowFrom, int itemTo, int rowTo) {
		//rowFrom = anchor point
		Enumeration e = this.items.elements();
		int rows = 0;
		if (itemFrom > itemTo) {
			int i = 0;
			for (; i < itemTo; i++) {
				e.nextElement();
			}
			for (; i < itemFrom; i++) {
				rows += ((Renderable)e.nextElement()).getHeight();
			}
			
			return rows + rowFrom - rowTo;
		} else if (itemFrom < itemTo) {
			int i = 0;
			for (; i < itemFrom; i++) {
				e.nextElement();
			}
			for (; i < itemTo; i++) {
				rows += ((Renderable)e.nextElement()).getHeight();
			}
			
			return -(rows + rowTo - rowFrom);
		}
		
		return rowFrom - rowTo;
	}
	
	public final void setListener(MenuCommandSink listener) {
		this.listener = listener;
	}
	
	protected MenuCommandSink listener;
	protected Vector items = new Vector();
	
	public void onHide() {
	}
	
	public final void onShow() {
	}
	
	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		// The early return keeps elementAt from ever seeing index -1.
		if (this.items.size() <= 0) {
			return;
		}
		
		int cmd = super.getGameAction(keyCode);
		switch (cmd) {
		// UP steps to the last row of the previous item and stops at (0,0); DOWN steps to row 0 of
		// the next item and stops on the last row of the last item.
		case Canvas.UP:
			this.cursorRow--;
			if (this.cursorRow < 0) {
				this.cursorItem--;
				if (this.cursorItem < 0) {
					this.cursorItem = 0;
					this.cursorRow = 0;
				} else {
					this.cursorRow = ((Renderable)this.items.elementAt(this.cursorItem)).getHeight() - 1;
				}
			}
			break;
		case Canvas.DOWN:
			this.cursorRow++;
			if (this.cursorRow > ((Renderable)this.items.elementAt(this.cursorItem)).getHeight() - 1) {
				this.cursorItem++;
				if (this.cursorItem > this.items.size() - 1) {
					this.cursorItem = this.items.size() - 1;
					this.cursorRow = ((Renderable)this.items.elementAt(this.cursorItem)).getHeight() - 1;
				} else {
					this.cursorRow = 0;
				}
			}
			break;
		case Canvas.FIRE:
			//execute item (select)
			if (this.listener != null) {
				// Each action sends a new Command with the label Select, Close or Open, plus the
				// cursor position, to the listener. Nothing is sent when no listener is set.
				this.listener.itemCommand(new Command("Select", Command.OK, 0), this.cursorItem, this.cursorRow);
			}
			break;
		case Canvas.LEFT:
			if (this.listener != null) {
				this.listener.itemCommand(new Command("Close", Command.OK, 0), this.cursorItem, this.cursorRow);
			}
			break;
		case Canvas.RIGHT:
			if (this.listener != null) {
				this.listener.itemCommand(new Command("Open", Command.OK, 0), this.cursorItem, this.cursorRow);
			}
			break;
		}
		
		String keyName = super.getKeyName(keyCode);
		
		// Key 3 pages up and key 9 pages down by visibleRows single-row steps, using the same
		// wrapping as UP and DOWN. Both stop early at either end of the list.
		if (keyName.equals("3")) {
			this.visibleRows = (this.getHeight() - logo.getHeight())/ CommonUtil.getLineHeight(Renderable.font); 
			for (int row = 0; row < this.visibleRows; row++) {
				this.cursorRow--;
				if (this.cursorRow < 0) {
					this.cursorItem--;
					if (this.cursorItem < 0) {
						this.cursorItem = 0;
						this.cursorRow = 0;
						break;
					} else {
						this.cursorRow = ((Renderable)this.items.elementAt(this.cursorItem)).getHeight() - 1;
					}
				}
			}
		} else if (keyName.equals("9")) {
			this.visibleRows = (this.getHeight() - logo.getHeight())/ CommonUtil.getLineHeight(Renderable.font); 
			for (int row = 0; row < this.visibleRows; row++) {
				this.cursorRow++;
				if (this.cursorRow > ((Renderable)this.items.elementAt(this.cursorItem)).getHeight() - 1) {
					this.cursorItem++;
					if (this.cursorItem > this.items.size() - 1) {
						this.cursorItem = this.items.size() - 1;
						this.cursorRow = ((Renderable)this.items.elementAt(this.cursorItem)).getHeight() - 1;
						break;
					} else {
						this.cursorRow = 0;
					}
				}
			}
		}
		
		this.updateScroll();
		this.repaint();
	}
	
	public int getWidth() {
		// Items are laid out in this narrower width, while the background and the scroll bar use
		// the full super width.
		return super.getWidth() - 5; //minus the scroll bar
	}
	
	public int getHeight() {
		return super.getHeight();
	}
	
	public final synchronized void addItem(Renderable r) {
		this.items.addElement(r);
		// Only the first item sets the positions; later additions leave the cursor where it is.
		if (this.items.size() == 1) {
			this.cursorItem = 0;
			this.cursorRow = 0;
			this.topItem = 0;
			this.topRow = 0;
		}
	}
	
	public final synchronized void insertItem(Renderable r, int position) {
		this.items.insertElementAt(r, position);
		// Shifts the cursor so it stays on the same item. On an empty list position 0 is above -1,
		// and the size check below then sets every position to 0.
		if (position <= this.cursorItem) {
			this.cursorItem++;
		}
		
		if (this.items.size() == 1) {
			this.cursorItem = 0;
			this.cursorRow = 0;
			this.topItem = 0;
			this.topRow = 0;
		}
	}
	
	public final synchronized void removeItem(Renderable r) {
		int pos = this.items.indexOf(r);
		if (pos >= 0) {
			this.removeItemAt(pos);
		}
		// An item not in the list is ignored, but the scroll is still updated.
		this.updateScroll();
	}
	
	public final synchronized void removeItemAt(int position) {
		this.items.removeElementAt(position);
		// Removing the cursor's own item keeps its index, so the cursor moves onto the next item
		// at row 0. If that index is now past the end, paintContent clamps it.
		if (position < this.cursorItem) {
			this.cursorItem--;
		} else if (position == this.cursorItem) {
			this.cursorRow = 0;
		}
		
		this.updateScroll();
	}
	
	public final synchronized void clearItems() {
		this.items.removeAllElements();
		// All four return to -1, the same empty-list marker that paintContent and paintScrollBar
		// check.
		this.cursorItem = -1;
		this.cursorRow = -1;
		this.topItem = -1;
		this.topRow = -1;
	}
	
	//double buffering
	protected Image offscreen = null;
}
