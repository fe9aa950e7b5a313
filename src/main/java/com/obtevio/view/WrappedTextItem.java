/*
 * Splits a string into display lines no wider than maxWidth in Renderable.font, optionally capped
 * at maxLines, and paints a window of those lines. Painting can add a background fill and a
 * highlighted cursor line. The text is wrapped once, in a constructor or in setText, and paint
 * only draws the stored lines from a given line on. getHeight therefore counts lines, not pixels.
 */
package com.obtevio.view;

import com.obtevio.util.CommonUtil;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text item that wraps its text into lines of a maximum width.
 */

public final class WrappedTextItem extends ItemGroup {

	/**
	 * A negative maxLines means no limit; negative colors switch off the background or highlight
	 * fill.
	 */
	private int maxWidth;
	private int maxLines;
	private Vector lines;
	private int backgroundColor;
	private int highlightColor;
	private int color;

	/**
	 * 0 left, 1 centered, 2 right; other values draw no text.
	 */
	private int alignment;

	public WrappedTextItem(String text, int c, int backgroundColor,
			int highlightColor, int maxWidth, int align) {
		this.lines = new Vector();
		// The first constructor keeps no line limit.
		this.maxLines = -1;
		this.color = c;
		this.alignment = align;
		this.maxWidth = maxWidth;
		this.backgroundColor = backgroundColor;
		this.highlightColor = highlightColor;
		wrapText( defaultIfEmpty( text));
	}

	public WrappedTextItem(String text, int c, int backgroundColor,
			int highlightColor, int maxWidth, int align, int maxLines) {
		this.lines = new Vector();
		this.maxLines = -1;
		this.color = c;
		this.alignment = align;
		this.maxWidth = maxWidth;
		this.backgroundColor = backgroundColor;
		this.highlightColor = highlightColor;
		this.maxLines = maxLines;
		wrapText( defaultIfEmpty( text));
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final void setText(String text) {
		wrapText( defaultIfEmpty( text));
	}

	/**
	 * Null or empty text becomes one space, so there is always at least one line unless maxLines
	 * is 0.
	 */
	private static String defaultIfEmpty(String str) {
		return ((str == null) || (str.equals(""))) ? " " : str;
	}

	/**
	 * line is the first stored line to draw, cursorLine the highlighted one, and lim the y at
	 * which drawing stops. The returned y is just below the last line drawn.
	 */
	public final int paint(Graphics g, int line, int cursorLine, int x, int y,
			int w, int lim) {
		if (backgroundColor >= 0) {
			g.setColor( backgroundColor);
			// The number of lines that fit between y and lim, rounded up: fontHeight 10, y 0 and
			// lim 25 give 3.
			int maxLines = (lim - y) / Renderable.fontHeight;
			if (maxLines * Renderable.fontHeight < (lim - y))
				maxLines++;

			// When fewer lines remain than fit, only their height is filled; otherwise the fill
			// reaches lim.
			if (getHeight() - line < maxLines)
				g.fillRect(x, y, w, (getHeight() - line) * Renderable.fontHeight);
			else
				g.fillRect(x, y, w, lim - y);
		}
		
		if (highlightColor >= 0) {
			// The cursor row is filled only when it lies in the drawn range and starts above lim.
			if (cursorLine >= line && cursorLine < getHeight()) {
				int cy = y + (cursorLine - line) * Renderable.fontHeight;
				if (cy < lim) {
					g.setColor( highlightColor);
					g.fillRect(x, cy, w, Renderable.fontHeight);
				}
			}
		}
		
		g.setFont( Renderable.font);
		g.setColor( color);
		Enumeration e = lines.elements();
		int count = 0;

		// Skips the lines above the window.
		while ((count < line) && e.hasMoreElements()) {
			count++;
			e.nextElement();
		}

		switch (alignment) {
		case 0:
			while (e.hasMoreElements() && y < lim) {
				CommonUtil.drawTextLine( g, (String) e.nextElement(), x, y, Graphics.TOP | Graphics.LEFT);
				y += Renderable.fontHeight;
			}

			break;
		case 1:
			while (e.hasMoreElements() && y < lim) {
				CommonUtil.drawTextLine( g, (String) e.nextElement(), x + w / 2,
						y, Graphics.TOP | Graphics.HCENTER);
				y += Renderable.fontHeight;
			}

			break;
		case 2:
			while (e.hasMoreElements() && y < lim) {
				CommonUtil.drawTextLine( g, (String) e.nextElement(), x + w, y,
						Graphics.TOP | Graphics.RIGHT);
				y += Renderable.fontHeight;
			}
		}

		return y;
	}

	/**
	 * Breaks at '\n', which is dropped, or when the running width exceeds maxWidth; a character
	 * wider than maxWidth gets a line of its own. Stops once addLine refuses a line. With maxWidth
	 * 10 and 4-pixel characters, "abcd" gives "ab" then "cd".
	 */
	private void wrapText(String text) {
		int start = 0;

		lines.removeAllElements();
		int width = 0;

		for (int i = 0; i < text.length(); i++) {
			boolean forceBreak = false;

			if (text.charAt(i) == '\n')
				forceBreak = true;
			else {
				width += Renderable.font.charWidth(text.charAt(i));
				// The check i > start keeps at least one character on each line.
				forceBreak = width > maxWidth && i > start;
			}

			if (forceBreak) {
				if (!addLine(text.substring(start, i))) {
					break;
				}
				start = i;
				// The loop's i++ then revisits the same index, so the character after a newline,
				// or the overflowing character, is measured from width 0.
				if (text.charAt(i) == '\n') {
					start++;
				} else {
					// the overflowing character starts the next line
					--i;
				}

				width = 0;
			}
		}

		// Adds the remainder; nothing is added after a trailing newline.
		if (start < text.length())
			addLine(text.substring(start, text.length()));
	}

	/**
	 * Returns false once maxLines lines are stored, which ends wrapText.
	 */
	private boolean addLine(String line) {
		if ((maxLines < 0) || (lines.size() < maxLines)) {
			lines.addElement(line);
			return true;
		}

		return false;
	}

	public final int getHeight() {
		return lines.size();
	}
}
