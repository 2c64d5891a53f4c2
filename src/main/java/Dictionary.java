/*
 * Loads UI text from the resource /en.txt into a string table indexed by the short constants
 * below, and hands strings out by index. The constructor calls loadStrings, which reads at most
 * 1600 bytes, turns them into characters with decodeUtf8 and splits them on newlines; getString
 * then only reads the finished array. Slot 0 holds the empty string and slot n gets line n of the
 * text, so the order of the constants must match the order of lines in the file.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;

/** String lookup table for the game's UI text.
 *
 *  Reads a UTF-8 text resource from {@code /en.txt} and exposes its lines
 *  as a string array indexed by the public constants. */
public class Dictionary {
    /* Auto-increment key counter, used only while declaring the public constants. */
    private static short nextKey = 0;
    /** Index constants: index 0 is the empty string, index n holds line n of en.txt. */
    public static final short EMPTY = nextKey++;
    /**
     * Each constant takes the current nextKey and then increments it, so values follow declaration
     * order: EMPTY is 0, MENU_PLAY 1, HELP_TEXT 24 and LINE_63 63. Inserting or moving a line here
     * shifts every later index and COUNT.
     */
    public static final short MENU_PLAY = nextKey++;
    public static final short MENU_SETTINGS = nextKey++;
    public static final short MENU_SCORES = nextKey++;
    public static final short MENU_HELP = nextKey++;
    public static final short MENU_EXIT = nextKey++;
    public static final short LEVEL = nextKey++;
    public static final short MUSIC = nextKey++;
    public static final short ON = nextKey++;
    public static final short OFF = nextKey++;
    public static final short BACK = nextKey++;
    public static final short YOUR_TURN = nextKey++;
    public static final short COMPUTER_TURN = nextKey++;
    public static final short FOUL = nextKey++;
    public static final short YOU_WIN = nextKey++;
    public static final short YOU_LOSE = nextKey++;
    public static final short ENTER_NAME = nextKey++;
    public static final short SCORE = nextKey++;
    public static final short SENDING_SCORE = nextKey++;
    public static final short NO_ANSWER = nextKey++;
    public static final short ERROR = nextKey++;
    public static final short YELLOW = nextKey++;
    public static final short RED = nextKey++;
    public static final short THE_BLACK = nextKey++;
    public static final short HELP_TEXT = nextKey++;
    public static final short LINE_25 = nextKey++;
    public static final short LINE_26 = nextKey++;
    public static final short LINE_27 = nextKey++;
    public static final short LINE_28 = nextKey++;
    public static final short LINE_29 = nextKey++;
    public static final short LINE_30 = nextKey++;
    public static final short LINE_31 = nextKey++;
    public static final short LINE_32 = nextKey++;
    public static final short LINE_33 = nextKey++;
    public static final short LINE_34 = nextKey++;
    public static final short LINE_35 = nextKey++;
    public static final short LINE_36 = nextKey++;
    public static final short LINE_37 = nextKey++;
    public static final short LINE_38 = nextKey++;
    public static final short LINE_39 = nextKey++;
    public static final short LINE_40 = nextKey++;
    public static final short LINE_41 = nextKey++;
    public static final short LINE_42 = nextKey++;
    public static final short LINE_43 = nextKey++;
    public static final short LINE_44 = nextKey++;
    public static final short LINE_45 = nextKey++;
    public static final short LINE_46 = nextKey++;
    public static final short LINE_47 = nextKey++;
    public static final short LINE_48 = nextKey++;
    public static final short LINE_49 = nextKey++;
    public static final short LINE_50 = nextKey++;
    public static final short LINE_51 = nextKey++;
    public static final short LINE_52 = nextKey++;
    public static final short LINE_53 = nextKey++;
    public static final short LINE_54 = nextKey++;
    public static final short LINE_55 = nextKey++;
    public static final short LINE_56 = nextKey++;
    public static final short LINE_57 = nextKey++;
    public static final short LINE_58 = nextKey++;
    public static final short LINE_59 = nextKey++;
    public static final short LINE_60 = nextKey++;
    public static final short LINE_61 = nextKey++;
    public static final short LINE_62 = nextKey++;
    public static final short LINE_63 = nextKey++;
    /**
     * COUNT is read after the last increment, which gives 64; it sizes the array and limits how
     * many slots loadStrings can fill.
     */
    public static final short COUNT = nextKey;
    public static String dictName;
    public Canvas canvas;
    private String[] strings;

    /** Build the dictionary from the resource {@code /en.txt}. */
    public Dictionary(Canvas canvas, String dictName, String extra) {
        this.canvas = canvas;
        Dictionary.dictName = dictName;
        strings = loadStrings();
    }

    private String[] loadStrings() {
        // Slots the parse never reaches stay null, so getString can return null for a valid index.
        String[] ss = new String[COUNT];
        String s = null;
        byte[] bs = new byte[1600];
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/en.txt"));
            // Only the first 1600 bytes are read; readFully either fills the whole buffer or
            // throws EOFException, which keeps the bytes already read and leaves the rest of the
            // buffer zero.
            dis.readFully(bs);
        } catch (EOFException eof) {

            /* resource shorter than the buffer */
        } catch (Exception e) {
            // Any other failure returns the table with every slot null, slot 0 included; a missing
            // resource ends up here because the stream is null.
            return ss;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {

                /* swallow */
            }
        }
        // Zero bytes left at the end of a short resource decode to NUL characters; they collect
        // after the last newline and are never stored, and a final line with no closing newline is
        // not stored either.
        s = decodeUtf8(bs);
        if (s != null) {
            ss[EMPTY] = "";
            int idx = 1;
            StringBuffer buf = null;
            for (int i = 0; i < s.length(); i++) {
                if (buf == null) {
                    buf = new StringBuffer("");
                }
                if (s.charAt(i) == '\n') {
                    // Line n of the text lands in slot n; for example "Play\r\nSettings\n" puts
                    // "Play" in slot 1 and "Settings" in slot 2, because carriage returns are
                    // skipped.
                    ss[idx++] = buf.toString();
                    buf = null;
                    // Parsing stops once slot 63 is filled, so further lines are ignored and
                    // cannot overflow the array.
                    if (idx >= COUNT) {
                        break;
                    }
                } else if (s.charAt(i) != '\r') {
                    buf.append(s.charAt(i));
                }
            }
        }
        return ss;
    }

    /** Look up a UI string by index.
     *  @param id One of the public string-id constants.
     *  @return The matching string. */
    public String getString(int id) {
        if (id >= 0 && id < strings.length) {
            return strings[id];
        }
        throw new IllegalArgumentException("From Dictionary.getString() - " + id + " " + strings.length);
    }

    /** Decode a UTF-8 byte buffer (sequences of up to three bytes) into a
     *  freshly-allocated Java String, dropping byte-order marks. */
    public static String decodeUtf8(byte[] raw) {
        int len = raw.length;
        // A decoded string never has more characters than the input has bytes, so the array is
        // sized to the byte count and the result is cut to pos.
        char[] chars = new char[len];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            int u1 = raw[i] & 0xff;
            if (u1 >= 0x80) {
                // Any lead byte from 0x80 to 0xdf is taken as a two-byte sequence: C3 A9 gives
                // (0x03 << 6) | 0x29 = 0xE9.
                if (u1 < 0xe0) {
                    u1 = (u1 & 0x1f) << 6 | raw[++i] & 0x3f;
                } else {
                    // Bytes from 0xe0 up start a three-byte sequence; EF BB BF gives 0xFEFF, the
                    // byte-order mark, which is skipped without advancing pos.
                    u1 = (u1 & 0xf) << 12 | (raw[++i] & 0x3f) << 6 | raw[++i] & 0x3f;
                    if (u1 == 0xfeff) {
                        continue;
                    }
                }
            }
            chars[pos++] = (char) u1;
        }
        return new String(chars, 0, pos);
    }
}
