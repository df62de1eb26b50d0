/*
 * Holds one character's profile and fills it from a binary stream in which strings are
 * length-prefixed UTF-8 and numbers are single signed bytes. load reads every field in one fixed
 * sequence through readString, so the stream must follow exactly that order. An exception ends
 * loading and leaves the remaining fields as they were.
 */
import java.io.DataInputStream;

public final class CharacterProfile {
    public String name;
    public int id;
    public String title;
    public String description;
    public int power;
    public int speed;
    public String quote;
    public String[] sayings;
    public String[] unlockHints;
    public static String[] quotes = {"快点啊！", "真急人！", "@", "管上！@", "放你一马！", "真寒碜！", "有两下子！", "这手狠！", "偶像啊！"};

    public final void load(DataInputStream dis) {
        try {
            name = readString(dis, 1);
            id = dis.readByte();
            // A one-byte-length string between id and title is read only to move the stream past
            // it.
            readString(dis, 1);
            title = readString(dis, 1);
            // description and quote carry a two-byte unsigned length, so they may exceed 255
            // bytes.
            description = readString(dis, 2);
            quote = readString(dis, 2);
            power = dis.readByte();
            speed = dis.readByte();
            sayings = new String[9];
            unlockHints = new String[3];
            for (int i = 0; i < 9; i++) {
                sayings[i] = readString(dis, 1);
            }
            for (int i = 0; i < 3; i++) {
                unlockHints[i] = readString(dis, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * lenBytes of 1, 2 or 4 selects an unsigned byte, unsigned short or int length prefix; any
     * other value reads no prefix and no bytes. A negative int length or a stream that ends early
     * throws, and the caught failure returns the text "error".
     */
    private static String readString(DataInputStream dis, int lenBytes) {
        try {
            int len = 0;
            switch (lenBytes) {
                case 1:
                    len = dis.readUnsignedByte();
                    break;
                case 2:
                    len = dis.readUnsignedShort();
                    break;
                case 4:
                    len = dis.readInt();
                    break;
            }
            byte[] raw = new byte[len];
            dis.readFully(raw, 0, len);
            return new String(raw, 0, len, "UTF-8");
        } catch (Exception e) {
        }
        return "error";
    }
}
