/*
 * Runs an item purchase screen paid by text message, and an information page with a link. paint
 * draws either one according to the shared static state: 17409 is the purchase screen, 17413 the
 * information page, and any other value draws nothing. load must run before start, because it
 * supplies the item texts and message counts that paint and sendRequest index by slot. paint
 * reacts to ProgressFlags.status and key codes. report adds one to the stored per-item counter
 * that paint and sendRequest read modulo the item's count.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Overlay {
    private GameScreen screen;
    private short[] ids;
    private byte[] counts;
    private byte[] flags;
    private TextLayout text;
    /**
     * slot and startTime are static so that the static report can reach the current item; slot
     * starts at 0.
     */
    private static int slot;
    private int textY;
    private int blinkTick;
    private static int startTime;
    static int state = 0;
    private boolean sending;
    private String channelId = "100";
    private String subId = "000000";
    public int pageType;
    private String baseUrl = "http://wap.game.example/";
    private String featureText = "免费下载更多|精品游戏请访问|示例游戏专区";
    private String downloadUrl = "http://down2.ucweb.com/download.asp?f=partner@pho&amp;url=wap.game.example&amp;title=SampleGame";
    private String downloadText = "全球首创集成视频|播放,WAP,WEB双网|浏览,极速下载等|功能的手机浏览器";

    public Overlay(GameScreen screen) throws IOException {
        this.screen = screen;
        channelId = Gamelet.getProperty("CH-ID", "000");
        String zeros = "000";
        // Left-pads with zeros to three digits, so "7" becomes "007"; an id longer than three
        // characters makes substring throw.
        channelId = zeros.substring(channelId.length()) + channelId;
        subId = Gamelet.getProperty("SUB-ID", "000000");
        zeros = "000000";
        subId = zeros.substring(subId.length()) + subId;
        // When no channel id is configured, the first three bytes of /chid.txt replace it.
        if (channelId.equals("000")) {
            DataInputStream dis = new DataInputStream(("").getClass().getResourceAsStream("/chid.txt"));
            byte[] buf = new byte[3];
            dis.readFully(buf);
            channelId = new String(buf);
            dis.close();
        }
        // Only while the stored value is zero, the current time is written in tenths of a second,
        // masked to a non-negative int, so later runs keep the first value.
        if (GameCanvas.readPacked(4532, 0) == 0) {
            long now = System.currentTimeMillis();
            GameCanvas.writePacked((int) (now / 100L & 0x7FFFFFFFL), 4532, 0);
        }
    }

    public final boolean paint(Graphics g) {
        switch (state) {
            case 17413:
                drawInfoPage(g);
                break;
            case 17409:
                GameCanvas.clearScreen(0);
                g.setColor(0x444547);
                g.fillRect(0, 298, 240, 22);
                g.setColor(0x18191b);
                g.fillRect(0, 309, 240, 11);
                String line = text.getLine(slot);
                int len = line.length();
                // Text wraps at 10 characters per 18-pixel row inside a 244-pixel clip; 130
                // characters give 14 rows or 252 pixels, so the text scrolls.
                int lines = len / 10 + 1;
                boolean scroll = lines * 18 >= 244;
                int lineY;
                if (scroll) {
                    lineY = textY + 9;
                } else {
                    lineY = 9;
                }
                g.setClip(0, 9, 240, 244);
                g.setColor(0xf2f2f2);
                for (int i = 0; i < len; i += 10) {
                    g.drawSubstring(line, i, Math.min(10, len - i), 120, lineY, 17);
                    lineY += 18;
                }
                g.setClip(0, 0, 240, 320);
                // Scrolling moves the text up 2 pixels per paint. Once the row after the last
                // drawn one is above -9, the text restarts from the bottom at 244.
                if (scroll) {
                    textY -= 2;
                    if (lineY < -9) {
                        textY = 244;
                    }
                }
                g.setColor(9286626);
                if (ProgressFlags.status == 1) {
                    blinkTick++;
                    // Shows the sending text on 10 of every 16 frames, so it blinks.
                    if ((blinkTick & 0xf) < 10) {
                        g.drawString("发送中...", 120, 280, 17);
                    }
                }
                switch (ProgressFlags.status) {
                    case 0:
                        if (sending) {
                            sendRequest();
                            break;
                        }
                        g.setColor(61520);
                        byte count = counts[slot];
                        // Drawn only for multi-message items part way through. With count 3, a
                        // stored counter of 1 shows 2 left, while a counter of 0 or 3 gives 3 and
                        // shows nothing.
                        if (counts[slot] > 1) {
                            int rem = count - GameCanvas.readPacked(4289, slot) % count;
                            if (rem != counts[slot]) {
                                g.drawString("还剩 " + rem + " 条", 120, 262, 17);
                            }
                        }
                        GameScreen.drawBottomLeft("购买", 0xeeeff1);
                        GameScreen.drawBottomRight("取消", 0xeeeff1);
                        break;
                    case 2:
                        // Moving to status 5 first makes finishGame run once; the case then falls
                        // through to draw the success message.
                        ProgressFlags.status = 5;
                        screen.finishGame(slot);
                    case 5:
                        g.setColor(61520);
                        g.drawString("订购信息发送成功", 120, 280, 17);
                        GameScreen.drawBottomLeft("确定", 0xeeeff1);
                        break;
                    case 3:
                    case 4:
                        g.setColor(61520);
                        byte count2 = counts[slot];
                        if (counts[slot] > 1) {
                            int rem = count2 - GameCanvas.readPacked(4289, slot) % count2;
                            if (rem != counts[slot]) {
                                g.drawString("还剩 " + rem + " 条", 120, 262, 17);
                            }
                        }
                        g.setColor(0xf00000);
                        // Status 3 draws a failed-send message and status 4 a message that the
                        // device cannot send texts.
                        g.drawString(ProgressFlags.status == 3 ? "订购信息发送失败" : "设备不支持发短信", 120, 280, 17);
                        GameScreen.drawBottomLeft("确定", 0xeeeff1);
                }
                // Key code -7 calls enterMenu at status 0, 3 or 4 and closes the screen at status
                // 5. Codes -6, -5 and 53 call enterMenu at 3 or 4, close at 5, start sending at 0
                // and do nothing at 1 or 2.
                switch (GameCanvas.prevKey) {
                    case -7:
                        switch (ProgressFlags.status) {
                            case 3:
                            case 4:
                            case 0:
                                screen.enterMenu(slot);
                                break;
                            case 5:
                                state = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (ProgressFlags.status) {
                            case 3:
                            case 4:
                                screen.enterMenu(slot);
                                break;
                            case 5:
                                state = 0;
                            case 1:
                            case 2: // '\002'
                                break;
                            case 0:
                                if (!sending) {
                                    sendRequest();
                                }
                        }
                    default:
                        break;
                }
                break;
        }
        return true;
    }

    final void load(ImageLoader loader) throws IOException {
        // Order matters: the item texts come from the loader's next entry, then seven shorts,
        // seven counts and seven flags from the entry after it, so slot must stay below 7.
        text = new TextLayout(loader.nextStream());
        DataInputStream dis = loader.nextStream();
        ids = new short[7];
        counts = new byte[7];
        flags = new byte[7];
        for (int i = 0; i < 7; i++) {
            ids[i] = dis.readShort();
        }
        dis.readFully(counts);
        dis.readFully(flags);
    }

    public static void setState(int newState) {
        state = newState;
    }

    /**
     * Resets scrolling, blinking and status, records the item and the stored start value, switches
     * paint to the purchase screen and always returns true.
     */
    final boolean start(int itemId, boolean withBg, boolean immediate) {
        blinkTick = 0;
        textY = 244;
        ProgressFlags.status = 0;
        slot = itemId;
        startTime = GameCanvas.readPacked(3204, 0);
        state = 17409;
        sending = false;
        return true;
    }

    private void sendRequest() {
        byte count = counts[slot];
        int needed = 1;
        if (count > 1) {
            int sent = GameCanvas.readPacked(4289, slot);
            // Writes the counter back reduced modulo count, then asks for the rest of the batch;
            // count 3 with a counter of 4 stores 1 and needs 2.
            GameCanvas.writePacked(sent % count, 4289, slot);
            needed = count - sent % count;
        }
        long startSec = startTime;
        // Evaluates to 10: 0*5 is 0, 10 >> 0 is 10 and 10 & 0x1f is 10.
        int op = 10 >> 0 * 5 & 0x1f;
        String itemStr = slot + "";
        // The item number is padded to two digits, so slot 5 appears as 05 after the channel id,
        // 173 and the op code, with the sub id last.
        String padded = ("00".substring(itemStr.length())) + itemStr;
        switch (op) {
            case 10:
                ProgressFlags.sendSms(Long.toString(106651071L), "SERVICE_CODE_1" + channelId + 173 + 10 + padded + subId, needed);
                break;
            case 11:
                ProgressFlags.sendSms(Long.toString(10661250262L), "SERVICE_CODE_2" + channelId + 173 + 11 + padded + subId, needed);
                break;
            case 12:
                ProgressFlags.sendSms(Long.toString(10664321L), "SERVICE_CODE_3" + channelId + 173 + 12 + padded + subId, needed);
                break;
        }
    }

    public static void report(int success, int fail) {
        int id = slot;
        // Adds one to the stored counter for the current slot and saves the records straight away.
        if (id >= 0) {
            new StringBuffer().append(success).append(" / ").append(fail).toString();
            int total = GameCanvas.readPacked(4289, id) + 1;
            GameCanvas.writePacked(total, 4289, id);
            GameCanvas.saveRecords();
        }
    }

    private void drawInfoPage(Graphics g) {
        GameCanvas.clearScreen(0);
        g.setColor(0x444547);
        g.fillRect(0, 298, 240, 22);
        g.setColor(0x18191b);
        g.fillRect(0, 309, 240, 11);
        g.setColor(0xf2f2f2);
        String line = "";
        String url = "";
        // Only the low byte picks the page. A value of 6 shows the feature text with a link built
        // from the channel and sub ids, and -1 (low byte 0xFF) shows the download text. The full
        // value decides whether the right label means return or exit.
        byte type = (byte) pageType;
        if (type == 6) {
            line = featureText;
            url = baseUrl + channelId + ".aspx?sid=" + subId;
        }
        if (type == -1) {
            line = downloadText;
            url = downloadUrl;
        }
        // Segments between | characters are drawn horizontally centred at x 120, 18 pixels apart
        // from y 9, since anchor 17 is HCENTER|TOP.
        String[] parts = TextLayout.split(line, "|");
        for (int i = 0; i < parts.length; i++) {
            g.drawString(parts[i], 120, 9 + i * 18, 17);
        }
        GameScreen.drawBottomLeft("访问(免费)", 0xeeeff1);
        GameScreen.drawBottomRight(pageType < 256 ? "返回" : "退出", 0xeeeff1);
        // Keys act only at status 0: -7 closes the page, or calls GameCanvas.stop when pageType is
        // 256 or more, while -6, -5 and 53 open the link. Status 3 closes the page, and status 2
        // calls GameCanvas.stop.
        switch (ProgressFlags.status) {
            case 0:
                switch (GameCanvas.prevKey) {
                    case -7:
                        if (pageType < 256) {
                            state = 0;
                        } else {
                            GameCanvas.stop();
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        ProgressFlags.openUrl(url);
                }
                break;
            case 1:
                break;
            case 3:
                state = 0;
                break;
            case 2:
                GameCanvas.stop();
                break;
        }
    }
}
