/*
 * Turns text resources into lines and pieces. The constructor reads a line count, one unsigned
 * byte per line length, an int byte count and that many UTF-8 bytes, then cuts the decoded text at
 * the running sums of the lengths. split cuts a string at a delimiter, and wrapWidths works out
 * how many characters fit on each screen line.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextLayout {
    private String[] lines;
    public int lineCount;

    public TextLayout(DataInputStream dis) throws IOException {
        lineCount = dis.readUnsignedShort();
        short[] offsets = new short[lineCount + 1];
        for (int i = 1; i <= lineCount; i++) {
            // The running sums are shorts and index decoded characters, so each length counts
            // characters and the total must stay below 32768.
            offsets[i] = (short) (offsets[i - 1] + dis.readUnsignedByte());
        }
        int totalLen = dis.readInt();
        byte[] raw = new byte[totalLen];
        dis.readFully(raw, 0, totalLen);
        String fullText = new String(raw, 0, totalLen, "UTF-8");
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = fullText.substring(offsets[i], offsets[i + 1]);
        }
        new StringBuffer().append("Text File End, Lines = ").append(lineCount).toString();
        System.gc();
    }

    public final String getLine(int i) {
        // An index out of range returns an empty string instead of throwing.
        return i >= 0 && i < lineCount ? lines[i] : "";
    }

    /**
     * Counts the delimiters first to size the array, then fills it, so "a||b|" gives a, an empty
     * part, b and an empty part. delim must not be empty.
     */
    public static String[] split(String str, String delim) {
        int delimLen = delim.length();
        int count = 1;
        int idx = 0;
        while ((idx = str.indexOf(delim, idx)) >= 0) {
            idx += delimLen;
            count++;
        }
        String[] result = new String[count];
        int part = 0;
        int prev = 0;
        while ((idx = str.indexOf(delim, prev)) >= 0) {
            result[part] = str.substring(prev, idx);
            new StringBuffer().append("re").append(part).toString();
            prev = idx + delimLen;
            part++;
        }
        result[part] = str.substring(prev);
        new StringBuffer().append("re").append(part).toString();
        return result;
    }

    /**
     * Greedy wrap: each segment starts at approxLen characters and grows while one more character
     * still fits maxWidth in smallFont. widths[0] holds the segment count and the later slots hold
     * the lengths. With 25 characters, approxLen 10, and 11 characters too wide, the result is {3,
     * 10, 10, 5}. Each segment but the last has at least approxLen characters, which bounds the
     * array size; approxLen must be positive.
     */
    public static byte[] wrapWidths(String text, int maxWidth, int approxLen) {
        int textLen = text.length();
        int step = approxLen;
        int start = 0;
        int segIdx = 0;
        byte[] widths = new byte[textLen / approxLen + 2];
        while (true) {
            if (textLen <= start + step) {
                widths[++segIdx] = (byte) (textLen - start);
                widths[0] = (byte) segIdx;
                return widths;
            }
            if (GameCanvas.smallFont.substringWidth(text, start, step + 1) > maxWidth) {
                widths[++segIdx] = (byte) step;
                start += step;
                step = approxLen;
            } else {
                step++;
            }
        }
    }
}
