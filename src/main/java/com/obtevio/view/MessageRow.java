/*
 * Renders one message as a list row: a one-line caption with the sender's name on the left and a
 * time string on the right, above the message text wrapped by WrappedTextItem and indented by two
 * characters. Rows built from a Message re-read its type on each paint so own messages are
 * captioned "Me"; rows built from plain strings keep type 0.
 */
package com.obtevio.view;

import com.obtevio.database.Message;
import com.obtevio.util.CommonUtil;

import javax.microedition.lcdui.Graphics;

public final class MessageRow implements Renderable
{
    private Message message;
    private int status;
    private String name;
    private String text;
    private WrappedTextItem body;
    private int width;
    private int lineHeight;
    private int color;

    public MessageRow(Message message, int bgColor, int width)
    {
        this(message.getContactName(), CommonUtil.formatTime(message.getTimestamp()), message.getText(), bgColor, width);
        this.message = message;
        this.status = this.message.getMessageType();
    }

    public MessageRow(String name, String time, String text, int bgColor, int width)
    {
        this.width = width;
        this.color = bgColor;
        lineHeight = CommonUtil.getLineHeight(font);
        status = 0;

        setContent(name, time, text);
    }

    public final void setContent(String name, String time, String text)
    {
        this.name = name;
        // The time string is kept in text and drawn right-aligned in the caption.
        this.text = time;
        // The wrap width is the row width less two characters, matching the indent used when the
        // body is painted.
        this.body = new WrappedTextItem(text, 0, -1, -1, width - CommonUtil.getDoubleCharWidth(font), 0);

    }

    public final int paint(Graphics g, int row, int cursorRow, int x, int y, int width, int maxY)
    {
        // Row 0 is the caption; a start row past it means the caption has scrolled off and only
        // the body is drawn.
        boolean isCursorRow = (row < 1);

        if (isCursorRow)
        {
            int nl = width - font.stringWidth(text);
            if (message != null)
            {
                status = message.getMessageType();
            }
            // Own messages are captioned "Me"
            String nameBuf = (status == 2 || status == 3) ? "Me" : CommonUtil.abbreviateText(name, font, nl);
            // Paint row background
            if (this.color >= 0)
            {
                g.setColor(cursorRow >= 0 && cursorRow <= body.getHeight()
                ? 0xFF921B : this.color);

                g.fillRect(x, y, width, lineHeight);
            }

            // Output row caption
            g.setColor(0);
            g.setFont(font);
            CommonUtil.drawTextLine(g, nameBuf, x, y, Graphics.TOP | Graphics.LEFT);
            CommonUtil.drawTextLine(g, text, x + width, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
            row++;
        }

        // Moves both rows into body coordinates: starting at row 0 the caption bumps row to 1 and
        // this returns it to 0, while starting at row 2 gives body row 1.
        row--;
        cursorRow--;

        if (y < maxY)
        {
            // Paint the message body
            body.setColor(cursorRow >= -1 && cursorRow < body.getHeight()
            ? 0x9F5400 : 0);
            int iconWidth = CommonUtil.getDoubleCharWidth(font);
            y = body.paint(g, row, cursorRow, x + iconWidth, y, width - iconWidth, maxY);
        }

        return y;
    }

    public final int getHeight()
    {
        return body.getHeight() + 1;
    }


}
