package com.obtevio.view;

import com.obtevio.database.UserProfile;
import com.obtevio.util.AppConstants;
import com.obtevio.util.CommonUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Row contract for scrolling lists; the font size is picked by the profile's font size once, at first use of
 * this interface.
 */
public interface Renderable
{
    /** Font used for rendering rows */
    public static final Font font=Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppConstants.fontSizes[UserProfile.getInstance().getFontSize()]);
    /** Font height */
    public static final int fontHeight = CommonUtil.getLineHeight(font);

    public int getHeight();

    /**
     * Returns the y below the last painted line; implementations read the second argument as the
     * starting row.
     */
    public int paint(Graphics g, int width, int cursorRow, int x, int y, int maxWidth, int maxY);
}
