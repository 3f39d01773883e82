import javax.microedition.lcdui.Font;

/**
 * Wraps text into rows of a given width in the game's font.
 */
public final class TextLayout {

    public final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public int getLineHeight() {
        return font.getHeight();
    }

    public int getSpacing() {
        return 1;
    }

    /**
     * Breaks the text at line ends and, between words, where a row would pass the width. The
     * result is {rows, start0, end0, start1, end1, ...}; a word wider than the row stands alone.
     */
    public short[] layout(String text, short width, boolean unused) {
        // At most length + 1 rows, since each row but the last uses a character: "\n\n" gives 3
        // rows.
        short[] rows = new short[1 + 2 * (text.length() + 1)];
        int count = 0;
        int start = 0;
        // <= lets an empty text, or one ending in a newline, end with an empty row.
        while (start <= text.length()) {
            int end = start;
            int lastBreak = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                // A row breaks only at a space after its first character. Otherwise it runs past
                // the width, so a long word stands alone.
                if (font.substringWidth(text, start, end + 1 - start) > width && lastBreak > start) {
                    end = lastBreak;
                    break;
                }
                end++;
            }
            rows[1 + count * 2] = (short) start;
            rows[2 + count * 2] = (short) end;
            count++;
            // Skips the space or newline that ended the row.
            start = end + 1;
            if (end == text.length()) {
                break;
            }
        }
        rows[0] = (short) count;
        return rows;
    }
}
