/*
 * Checks how WrappedTextItem breaks text into lines no wider than three 'a' characters, once
 * Phone.start has set up the font that measures them. Each case builds an item, reads its lines
 * field through Phone.field and compares the bracketed lines with the expected split.
 */
package com.obtevio.view;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obtevio.Phone;

/** WrappedTextItem's wrapping, in a width of three 'a's. */
public class WrappedTextItemTest {
    static int width;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        width = 3 * Renderable.font.charWidth('a');
    }

    static String lines(String text, int maxLines) {
        WrappedTextItem item = new WrappedTextItem(text, 0, -1, -1, width, 0, maxLines);
        Vector lines = (Vector) Phone.field(WrappedTextItem.class, item, "lines");
        assertEquals(lines.size(), item.getHeight());
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            b.append('[').append(lines.elementAt(i)).append(']');
        }
        return b.toString();
    }

    @Test
    public void wraps() {
        assertEquals("[aaa][aaa][a]", lines("aaaaaaa", -1));
        assertEquals("[aaa]", lines("aaa", -1));
        // A blank line between two newlines is kept, while a trailing newline adds none.
        assertEquals("[a][][aa]", lines("a\n\naa", -1));
        assertEquals("[aa]", lines("aa\n", -1));
        assertEquals("[aaa][aaa]", lines("aaaaaaa", 2));
        assertEquals("[a]", lines("a\nb", 1));
        // Empty and null text both still give one line, holding a space.
        assertEquals("[ ]", lines("", -1));
        assertEquals("[ ]", lines(null, -1));
    }

    /**
     * Width 1 is narrower than any character, so the timeout ends the test if wrapping never moves
     * on.
     */
    @Test(timeout = 10000)
    public void givesACharacterWiderThanTheLineALineOfItsOwn() {
        WrappedTextItem item = new WrappedTextItem("ab", 0, -1, -1, 1, 0);
        assertEquals(2, item.getHeight());
        assertEquals("ab", Phone.lines(item));
    }
}
