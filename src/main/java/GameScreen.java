/*
 * Runs the menu side of a card game on a 240x320 MIDP canvas: a title prompt, a main menu, a
 * toggle list, paged text tabs, an on/off intro, a per-character profile screen and a sliding
 * pause menu, and hands the match itself to BattleScene. Screen changes happen in two steps:
 * handlers call setPendingState, and applyPendingState later swaps the state and runs the new
 * screen's entry setup. Each paintScreen call reads GameCanvas.prevKey, acts on it for the current
 * screen, draws that screen, then runs the shared dialog layer and the toast. Per-character
 * statistics live in eight-slot arrays that startSession fills from the packed record store and
 * that saveSlotData and saveProgress write back through GameCanvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Current screen id, or -1 before the first transition. Ids handled here: 0 title prompt, 1
     * main menu, 2 toggle list, 3 paged text, 4 on/off intro, 5 profile, 6 full-screen image, 7
     * pause menu, 16 match.
     */
    private int state = -1;
    /**
     * Set by setPendingState and cleared to -1 by applyPendingState, so if several requests arrive
     * in one frame only the last one takes effect.
     */
    private int nextState = -1;
    /**
     * Screen left at the last transition. It is only checked to dispose the sheets after leaving
     * screen 5.
     */
    private int prevState = -1;
    private boolean paused = false;
    private int pendingAction = -1;
    /**
     * When false, the next applyPendingState skips the new screen's entry setup once and then sets
     * this back to true.
     */
    private boolean transitionAllowed = true;
    /**
     * Main-menu selection, 0..6, wrapping over mainMenuItems. It is also passed to startSession as
     * the mode.
     */
    private int menuIndex = 0;
    /**
     * Shared selection index that screen entries reset to 0. Its range depends on the screen: tabs
     * 0..3, toggles 0..3, intro 0..1, profile sections 0..5.
     */
    private int cursor;
    /**
     * Animation counter zeroed on every transition. Screens use it differently: a 0..7 blink on
     * the title, a -1..3 bounce on the text pages, 0..15 in the intro.
     */
    private static int frame;
    static int animTick;
    /**
     * Wing animation step for the pause card. At -1 it is idle; otherwise steps 0..3 select image
     * 32 or 33, and after step 3 it returns to -1.
     */
    private int highlightStep = -1;
    /**
     * Direction of the frame bounce on the text pages.
     */
    private int scrollDir = 1;
    private String[] mainMenuItems = {"斗坛争霸", "练习赛 ", "游戏设置", "游戏帮助", "天地游专区", "UCWEB", "退出游戏"};
    /**
     * Pause card phase: 0 slides in, 1 rests at x 120 and accepts keys, 2 slides out until the
     * card is past x 320.
     */
    private int slidePhase = 0;
    /**
     * Centre x of the pause card, advanced by 40 each frame.
     */
    private int slideX = 0;
    /**
     * Height of the bottom panel on the title and main menu. With 38 the panel starts at y 272.
     */
    private int panelHeight = 38;
    /**
     * Pause-menu selection, wrapping over the four saveMenuItems.
     */
    private int saveMenuIndex = 0;
    /**
     * Set when the pause card is dismissed with the back code. The finished slide then returns to
     * the profile or the match instead of acting on saveMenuIndex.
     */
    private boolean exitRequested = false;
    /**
     * Entries 0 and 3 are rewritten on every pause frame according to playState.
     */
    private String[] saveMenuItems = {"继续游戏", "游戏设置", "游戏帮助", "回主菜单"};
    private String soundOptionTitle = "音效选项";
    public int[] labelOffsets = {131075, 131076, 0, 65538};
    /**
     * Title blink counter, cycling 0..7.
     */
    private int blinkTick = 0;
    /**
     * Ticks drawn beside the four toggle rows, rebuilt from the live settings each frame.
     */
    private boolean[] optionChecked = {false, false, false, false};
    /**
     * Frames shown so far of the twelve-frame portrait reveal. A portrait slide resets it to 0.
     */
    private int revealCount = 0;
    /**
     * Output of TextLayout.wrapWidths as paintStats reads it: element 0 is the row count and
     * elements 1.. are the character counts of the rows.
     */
    private byte[] lineBreaks;
    public boolean showDialog = false;
    /**
     * 0 for the side-by-side choice toggled with left/right codes, 1 for the stacked choice
     * toggled with up/down codes.
     */
    private int dialogMode = 0;
    /**
     * 0 picks the first (left or upper) option, 1 the second.
     */
    public int dialogChoice = 0;
    private String dialogText = "";
    private String dialogText2 = "";
    /**
     * 0 hides the toast; otherwise it counts frames up from 1 toward toastDuration.
     */
    private int toastTimer = 0;
    private String toastText = "";
    private byte[] toastLines;
    /**
     * Frames a toast lasts, or -1 to keep it until clearToast.
     */
    private int toastDuration = 10;
    public boolean toastForever = false;
    private CardSprite numberFont;
    /**
     * Per-slot counters for the eight characters. startSession loads them from packed tables 0x200
     * apart and saveSlotData writes them back.
     */
    private int[] asLandlordGames = new int[8];
    private int[] asLandlordWins = new int[8];
    private int[] peasantGames = new int[8];
    private int[] peasantWins = new int[8];
    /**
     * Per-slot value that starts at 100. adjustStakes changes it, getStake reads it, and
     * computeScore turns the part above 100 into points.
     */
    private int[] affinity = new int[8];
    private int[] totalGames = new int[8];
    private int[] totalWins = new int[8];
    private int[] trophies = new int[8];
    /**
     * True when the slot's bit in the packed word at 0xC44 is clear. pickOpponents and
     * computeScore use only slots where this is false.
     */
    public boolean[] unlocked = new boolean[8];
    public CharacterProfile[] profiles = new CharacterProfile[8];
    /**
     * Seat 0 holds the chosen character; seats 1 and 2 hold random distinct slots whose unlocked
     * flag is false.
     */
    public int[] opponentIds = new int[3];
    /**
     * 0 or 1, taken from menuIndex in startSession. With 1, saveProgress and computeScore return
     * without writing anything.
     */
    public int mode = 0;
    /**
     * 0 when a shared screen is opened from the main menu, 1 on the profile side, 2 in a match.
     * applyPendingState sets it, and shared screens use it to pick their background and their back
     * target.
     */
    public int playState = 0;
    public boolean hintPending = true;
    /**
     * Character slot 0..7 shown on the profile screen.
     */
    private int selectedSlot = 0;
    /**
     * Lower slot of the pair in a portrait slide, or -1 when no slide is running. slideStep counts
     * its four frames and slideDir gives its direction.
     */
    private int slideFrom = -1;
    private int slideStep = 0;
    private int slideDir = 0;
    /**
     * Current page of each of the four text tabs.
     */
    private int[] sceneCursor;
    /**
     * Page count of each tab at 12 lines a page, computed in initAssets.
     */
    private int[] pageCounts;
    private int[] helpLineCounts;
    private TextLayout[] helpPages;
    private TextLayout unlockTexts;
    /**
     * Marquee step shared by paintScrollingText and paintWrappedText; each step moves the text 4
     * pixels. Changing slot resets it.
     */
    public int textScrollX = 0;
    ImageLoader mainSheet;
    ImageLoader menuSheet;
    ImageLoader digitSheet;
    ImageLoader fontSheet;
    private ImageLoader iconSheet;
    private BattleScene cardTable;
    private static Random random;
    public boolean speechEnabled = true;
    public boolean previewEnabled = true;
    public boolean hintsEnabled = true;
    /**
     * Zeroed when the speech toggle flips and when a match is paused.
     */
    public int previewTimer = 0;
    Command cmdLoad;
    Command winSound;
    Command loseSound;
    Command cmdPlay;
    Command cmdMove;
    Command cmdConfirm;
    Command cmdSelect;
    Command cmdBlock;
    Command cmdSwap;
    Command cmdRecord;
    Command cmdEnd;
    Command effectSound;
    /**
     * While Overlay.state is above zero, the overlay paints in place of every screen here.
     */
    public Overlay overlay;

    /**
     * The result lies in min..max inclusive. For 0..7 the modulus is 8, so a draw of 13 gives 5.
     */
    public static int randomInRange(int min, int max) {
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    /**
     * The shared generator is reseeded from the clock each time a GameScreen is built.
     */
    public GameScreen(GameCanvas canvas) {
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Reads the main sheet's streams in a fixed order: the overlay's data, the unlock texts, one
     * skipped block, then the four text tabs. Reordering these calls shifts every later read.
     */
    public final void initAssets() throws IOException {
    	cardTable = new BattleScene(this);
        GameCanvas.loadRecords();
        overlay = new Overlay(this);
        sceneCursor = new int[4];
        helpLineCounts = new int[4];
        pageCounts = new int[4];
        helpPages = new TextLayout[4];
        mainSheet = new ImageLoader('r', 13, 5);
        overlay.load(mainSheet);
        unlockTexts = new TextLayout(mainSheet.nextStream());
        // This block is read and dropped only to advance the stream to the help pages.
        new TextLayout(mainSheet.nextStream());
        // Each of the four help tabs shows 12 lines per page, so the page count rounds up: 25
        // lines gives 3 pages, 24 gives 2.
        for (int slot = 0; slot < 4; slot++) {
            helpPages[slot] = new TextLayout(mainSheet.nextStream());
            helpLineCounts[slot] = helpPages[slot].lineCount;
            pageCounts[slot] = helpPages[slot].lineCount / 12;
            if (helpLineCounts[slot] % 12 != 0) {
                pageCounts[slot]++;
            }
        }
        mainSheet.close();
    }

    /**
     * Builds the four menu sheets and the command objects, then reads three settings from bits
     * 1..3 of the packed word at 3076, where a clear bit means on. On first launch it runs the
     * same setup as startSession.
     */
    public final void loadScreens() throws IOException {
        menuSheet = new ImageLoader('s', 50, 20);
        menuSheet.close();
        digitSheet = new ImageLoader('p', 81, 20);
        digitSheet.close();
        fontSheet = new ImageLoader('e', 42, 20);
        fontSheet.close();
        iconSheet = new ImageLoader('f', 8, 20);
        iconSheet.close();
        // Commands are later passed to GameCanvas.setState or resumeState. cmdMove goes with
        // cursor moves and cmdConfirm with confirms. cmdSelect and cmdBlock share id 103.
        cmdLoad = new Command(0);
        cmdMove = new Command(101);
        cmdConfirm = new Command(102);
        cmdSelect = new Command(103);
        cmdBlock = new Command(103);
        cmdSwap = new Command(105);
        cmdRecord = new Command(106);
        cmdPlay = new Command(107);
        effectSound = new Command(108);
        cmdEnd = new Command(109);
        winSound = new Command(1);
        loseSound = new Command(2);
        // Example: the word 0x14 has bit 2 set and bits 1 and 3 clear, so speech and hints are on
        // and preview is off.
        speechEnabled = (GameCanvas.readPacked(3076, 0) >> 1 & 1) == 0;
        previewEnabled = (GameCanvas.readPacked(3076, 0) >> 2 & 1) == 0;
        hintsEnabled = (GameCanvas.readPacked(3076, 0) >> 3 & 1) == 0;
        saveMenuIndex = 0;
        selectedSlot = 0;
        menuIndex = 0;
        // first launch: mark settings as initialised and reset all records
        if (((GameCanvas.readPacked(3076, 0) >> 4) & 1) == 0) {
            GameCanvas.writePacked(0x10 | GameCanvas.readPacked(3076, 0) & 0xf, 3076, 0);
            for (int slot = 0; slot < 8; slot++) {
                affinity[slot] = 100;
            }
            saveProgress();
            // Writing 7 sets bits 0..2, so startSession later gives slots 0, 1 and 2 an unlocked
            // flag of false and the other five true.
            GameCanvas.writePacked(7, 0xC44, 0);
            GameCanvas.saveRecords();
        }
    }

    /**
     * Draws only a clipW by clipH window of img, starting at srcX,srcY, at destX,destY: the clip
     * bounds the window and the image is shifted back by the source offset. Example: destX 80,
     * srcX 34 and clipW 34 show image columns 34..67 at screen x 80..113. The clip is then reset
     * to the full 240x320 screen, so no earlier clip survives this call.
     */
    public static void drawImageClipped(Graphics g, Image img,
            int destX, int destY, int srcX, int srcY, int clipW, int clipH) {
        g.setClip(destX, destY, clipW, clipH);
        g.drawImage(img, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Steps up by one. At the limit it either wraps to 0 or clamps at limit-1: with limit 7, value
     * 6 becomes 0 when wrapping and stays 6 when clamping.
     */
    private static int wrapIncrement(int value, int limit, boolean zeroOnOverflow) {
        value++;
        if (value >= limit) {
            value = zeroOnOverflow ? 0 : limit - 1;
        }
        return value;
    }

    /**
     * Mirror of wrapIncrement: below 0 the value either wraps to limit-1 or clamps at 0.
     */
    private static int wrapDecrement(int value, int limit, boolean limitOnUnderflow) {
        value--;
        if (value < 0) {
            value = limitOnUnderflow ? limit - 1 : 0;
        }
        return value;
    }

    /**
     * Runs between frames and acts only when a request is pending. It resets the shared frame
     * counters, disposes the sheets after leaving the profile, and always drops any toast and
     * dialog. Entry setup then runs unless the request was made with transitionAllowed false,
     * which the pause menu uses when it goes back to state 16.
     */
    public final void applyPendingState() {
        if (nextState < 0) {
            return;
        }
        prevState = state;
        state = nextState;
        exitRequested = false;
        nextState = -1;
        frame = 0;
        animTick = 0;
        switch (prevState) {
        case 5:
            disposeSheets();
            break;
        }
        clearToast();
        hideDialog();
        if (!transitionAllowed) {
            transitionAllowed = true;
            return;
        }
        switch (state) {
        case 0:
            disposeSheets();
            // The title prompt starts by passing cmdLoad to GameCanvas.setState.
            GameCanvas.setState(cmdLoad);
            break;
        case 1:
            // Coming back to the main menu marks playState 0, so shared screens opened from here
            // use the title background.
            playState = 0;
            disposeSheets();
            cursor = 0;
            highlightStep = -1;
            resetSlide();
            break;
        case 2:
            disposeSheets();
            cursor = 0;
            break;
        case 3:
            for (int slot = 0; slot < 4; slot++) {
                sceneCursor[slot] = 0;
            }
            disposeSheets();
            cursor = 0;
            break;
        case 4:
            cursor = 0;
            break;
        case 5:
            // The profile screen marks playState 1. It also clears any slide and the marquee step.
            playState = 1;
            cursor = 0;
            slideFrom = -1;
            slideStep = 0;
            textScrollX = 0;
            disposeSheets();
            // cursor was just set to 0, so the selected character's description is wrapped here,
            // giving paintStats section 0 its row data.
            if (cursor == 0) {
                lineBreaks = TextLayout.wrapWidths(profiles[selectedSlot].description, 200, 6);
            }
            break;
        case 7:
            // The preview timer is zeroed only on entering the pause menu from a live match.
            if (playState == 2) {
                previewTimer = 0;
            }
            resetSlide();
            break;
        case 16:
            // Entering a match calls GameCanvas.clearState and marks playState 2.
            GameCanvas.clearState();
            playState = 2;
            disposeSheets();
            break;
        }
    }

    /**
     * Clears the cached images of the four main sheets; iconSheet is left as it is.
     */
    public final void disposeSheets() {
        mainSheet.clearCache();
        menuSheet.clearCache();
        digitSheet.clearCache();
        fontSheet.clearCache();
    }

    /**
     * Only records the request; nothing changes until applyPendingState runs.
     */
    private void setPendingState(int target, boolean allowTransition) {
        transitionAllowed = allowTransition;
        nextState = target;
    }

    public final void requestState(int target) {
        setPendingState(target, true);
    }

    /**
     * Per-frame entry point. GameCanvas.prevKey holds 0xFFFFFFF when no key is present. Key
     * handling comes before drawing, so a state requested here is applied later by
     * applyPendingState and this frame still paints the current screen. The dialog layer and the
     * toast are drawn after every screen.
     */
    public final void paintScreen(Graphics g) {
        if (Overlay.state > 0) {
            overlay.paint(g);
            return;
        }
        g.setFont(GameCanvas.smallFont);
        switch (state) {
        case 0:
            // Any key requests the main menu; the prompt is still drawn this frame.
            if (GameCanvas.prevKey != 0xFFFFFFF) {
                setPendingState(1, true);
            }
            paintTitle(g);
            // With panelHeight 38, promptY is 272 and the text top lands at 282, which centres an
            // 18-pixel line in the panel.
            int promptY = 310 - panelHeight;
            int textY = promptY + (panelHeight - 18) / 2;
            // frame counts 0..7, so the prompt shows on frames 0..3 and blinks. Four black copies,
            // each offset by one pixel, outline the white one.
            if (frame < 4) {
                g.setColor(0);
                g.drawString("按任意键开始", 0x77, textY, 17);
                g.drawString("按任意键开始", 0x79, textY, 17);
                g.drawString("按任意键开始", 0x78, textY + 1, 17);
                g.drawString("按任意键开始", 0x78, textY - 1, 17);
                g.setColor(0xFFFFFF);
                g.drawString("按任意键开始", 0x78, textY, 17);
            }
            frame = ++frame & 7;
            break;
        case 1:
            if (GameCanvas.prevKey != 0xFFFFFFF) {
                GameCanvas.clearState();
            }
            switch (GameCanvas.prevKey) {
            case -6:
            case -5:
            case 53:
                // Items 0 and 1 need a positive count at (3332, 1), which finishGame(1) raises.
                // Item 1 also accepts a non-negative byte at 4913, which practice sessions count
                // down. If neither holds, overlay page 1 opens.
                switch (menuIndex) {
                case 0:
                	if(GameCanvas.readPacked(3332, 1)>0){
                		startSession(menuIndex);
                	}else{
                		overlay.start(1, false, false);
                	}
                    break;
                case 1:
                	if(GameCanvas.readPacked(3332, 1)>0){
                		startSession(menuIndex);
                	}else{
                		if(GameCanvas.getFlagByte(4913)>=0){
                			startSession(menuIndex);
                		}else{
                			overlay.start(1, false, false);
                		}
                	}
                    break;
                case 2:
                    setPendingState(2, true);
                    break;
                case 3:
                    setPendingState(3, true);
                    break;
                // Items 4..6 zero ProgressFlags.status, set the overlay's page type and switch
                // Overlay to state 17413.
                case 4:
                    ProgressFlags.status = 0;
                    overlay.pageType = 6;
                    Overlay.setState(17413);
                    break;
                case 5:
                    ProgressFlags.status = 0;
                    overlay.pageType = 255;
                    Overlay.setState(17413);
                    break;
                case 6:
                    ProgressFlags.status = 0;
                    overlay.pageType = 262;
                    Overlay.setState(17413);
                    break;
                }
                break;
            case -2:
            case 56:
                // Key codes 56 and 50 (the digits 8 and 2) and the two other codes step through
                // the seven items, wrapping at both ends.
                menuIndex = wrapIncrement(menuIndex, 7, true);
                break;
            case -1:
            case 50:
                menuIndex = wrapDecrement(menuIndex, 7, true);
                break;
            }
            paintTitle(g);
            promptY = 310 - panelHeight;
            // Blue strip holding the current item, with arrows above and below it.
            g.setColor(0x184880);
            g.fillRect(0, promptY, 240, panelHeight);
            paintArrow(g, 0x73, promptY, 2);
            paintArrow(g, 0x73, (promptY + panelHeight) - 7, 3);
            drawShadowText(g, mainMenuItems[menuIndex], 0x78,
                    promptY + (panelHeight - 18) / 2, 17, 0xFFFF00, 0);
            break;
        case 6:
            // Shows image 0 of the main sheet full screen. This state handles no keys here.
            mainSheet.select(0);
            g.drawImage(mainSheet.image, 0, 0, 20);
            break;
        case 2:
            paintOptions(g);
            // Anchors 36 and 40 mean bottom-left and bottom-right, so these labels sit on y 316.
            drawShadowText(g, "切换", 8, 0x13c, 36, 0xFFFC00, 0x8A4700);
            drawShadowText(g, "返回", 0xE8, 0x13c, 40, 0xFFFC00, 0x8A4700);
            break;
        case 3:
            switch (GameCanvas.prevKey) {
            // The back code returns to whoever opened the pages: the main menu from playState 0,
            // the pause menu otherwise.
            case -7:
                switch (playState) {
                case 0:
                    setPendingState(1, true);
                    break;
                case 1:
                    setPendingState(7, true);
                    break;
                case 2:
                    setPendingState(7, true);
                    break;
                }
                break;
            case -4:
            case 54:
                int previous = cursor;
                // The help tabs clamp rather than wrap at both ends. A tab's page resets to 0
                // only when the tab actually changes.
                cursor = wrapIncrement(cursor, 4, false);
                if (cursor != previous) {
                    sceneCursor[cursor] = 0;
                }
                break;

            case -3:
            case 52:
                previous = cursor;
                cursor = wrapDecrement(cursor, 4, false);
                if (cursor != previous) {
                    sceneCursor[cursor] = 0;
                }
                break;

            case -2:
            case 56:
                // Pages clamp at 0 and at pageCounts-1 rather than wrapping.
                sceneCursor[cursor] = wrapIncrement(sceneCursor[cursor], pageCounts[cursor], 
                        false);
                break;

            case -1:
            case 50:
                sceneCursor[cursor] = wrapDecrement(sceneCursor[cursor], pageCounts[cursor], 
                        false);
                break;

            // Codes 4097..4100 pick a tab directly as the code minus 4097. 4101 goes back a page
            // and 4102 forward.
            case 4097: 
            case 4098:
            case 4099:
            case 4100:
                previous = cursor;
                cursor = GameCanvas.prevKey - 4097;
                if (cursor != previous) {
                    sceneCursor[cursor] = 0;
                }
                break;

            case 4101: 
                sceneCursor[cursor] = wrapDecrement(sceneCursor[cursor], pageCounts[cursor], 
                        false);
                break;

            case 4102:
                sceneCursor[cursor] = wrapIncrement(sceneCursor[cursor], pageCounts[cursor], 
                        false);
                break;
            }
            // Fills the background, then draws separator lines at y 28/29 and 270/271 around the
            // text area that starts at y 30.
            g.setColor(0x45DAE);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0x93D6B);
            g.fillRect(0, 30, 240, 240);
            g.setColor(0x1D91BF);
            g.drawLine(0, 28, 240, 28);
            g.setColor(14671);
            g.drawLine(0, 29, 240, 29);
            g.setColor(14671);
            g.drawLine(0, 270, 240, 270);
            g.setColor(0x1D91BF);
            g.drawLine(0, 271, 240, 271);
            g.setColor(0xFFFF00);
            // Tab backgrounds come from two 34-pixel frames of image 13, the first one for the
            // active tab. Image 14 supplies the 29-pixel tab labels, inset by 3.
            menuSheet.select(13);
            for (int slot = 0; slot < 4; slot++) {
                drawImageClipped(g, menuSheet.image, 40 + slot * 40,
                        3, slot == cursor ? 0 : 34, 0, 34, 24);
            }

            menuSheet.select(14);
            for (int slot = 0; slot < 4; slot++) {
                drawImageClipped(g, menuSheet.image, 40 + slot * 40 + 3,
                        7, slot * 29, 0, 29, 15);
            }
            // An arrow appears only when there is a page before or after; its y follows the
            // bouncing frame.
            if (sceneCursor[cursor] > 0) {
                paintArrow(g, 226, 30 + frame, 2);
            }
            if (sceneCursor[cursor] < pageCounts[cursor] - 1) {
                paintArrow(g, 226, 270 - frame - 11, 3);
            }
            int drawY = 35;
            // Each page starts 12 lines further on. The loop also stops at the last help line,
            // so the final page may be short.
            int lineIndex = sceneCursor[cursor] * 12;
            for (int i = 0; i < 12 && lineIndex < helpLineCounts[cursor]; i++, 
                    lineIndex++) {
                g.drawString(helpPages[cursor].getLine(lineIndex), 12, drawY, 20);
                drawY += 18;
            }
            // Page indicator such as "- 2/3 -", centred at x 120.
            g.drawString(new StringBuffer().append("- ").append(sceneCursor[cursor] + 1)
                    .append("/").append(pageCounts[cursor]).append(" -").toString(), 120, 275, 17);
            // frame climbs to 3, falls to -1 and climbs again, moving the arrows one pixel per
            // step.
            if (frame > 2) scrollDir = -1;
            if (frame < 0)  scrollDir = 1;
            frame += scrollDir;
            drawBottomRight("返回", 0xFFFF00);
            break;

        case 4:
            paintIntro(g);
            break;
        case 5:
            paintProfile(g);
            break;
        case 7:
            // While the dialog is open, only the dialog's keys are handled. The break leaves this
            // screen unpainted for the frame, and the shared dialog layer below still draws.
            if(showDialog){
            	switch(GameCanvas.prevKey) {
                case -7:
                    hideDialog();
                    switch (playState) {
                    case 1:
                        setPendingState(7, true);
                        break;
                    case 2:
                        setPendingState(7, true);
                        break;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    hideDialog();
                    // Choice 0 saves and scores. In a match the table is released and driven to
                    // its state 10, then play returns to the profile in mode 0 or to the main menu
                    // otherwise. Outside a match it goes to the main menu.
                    if (dialogChoice == 0) {
                        saveProgress();
                        computeScore();
                        if (playState == 2) {
                            cardTable.releaseResources();
                            cardTable.pendingState = 10;
                            cardTable.updateState();
                            if (mode == 0) {
                            	selectSlot(selectedSlot);
                            } else {
                                setPendingState(1, true);
                            }
                        }else{
	                        setPendingState(1, true);
                        }
                    } else {
                       // Choice 1 goes back to the pause menu from a match; from the profile side
                       // it goes to the main menu.
                       switch (playState) {
                        case 1:
                            setPendingState(1, true);
                            break;
                        case 2:
                            setPendingState(7, true);
                            break;
                        }
                    }
                    GameCanvas.resumeState(cmdConfirm);
                    break;
                }
            	break;
            }
            saveMenuItems[0] = playState == 2 ? "继续游戏" : "存储游戏";
            saveMenuItems[3] = playState == 1 ? "回主菜单" : "退出游戏";
            switch (slidePhase) {
            // Keys are read only while the card rests in phase 1. Back and confirm both start the
            // slide out; back also sets exitRequested.
            case 1:
                switch (GameCanvas.prevKey) {
                case -7:
                    GameCanvas.resumeState(cmdConfirm);
                    slidePhase = 2;
                    exitRequested = true;
                    break;
                case -6:
                case -5:
                case 53:
                    GameCanvas.resumeState(cmdConfirm);
                    slidePhase = 2;
                    // Entry 0 in mode 0 on the profile side saves in place. A toast is shown and
                    // the phase returns to 1, so the card stays put and no transition follows.
                    if (saveMenuIndex == 0 && playState != 2 && mode == 0) {
                        saveProgress();
                        showToast("保存成功！", 10);
                        slidePhase = 1;
                    }
                    break;
                case -4:
                case 54:
                    saveMenuIndex = wrapIncrement(saveMenuIndex, 4, true);
                    GameCanvas.resumeState(cmdMove);
                    break;
                case -3:
                case 52:
                    saveMenuIndex = wrapDecrement(saveMenuIndex, 4, true);
                    GameCanvas.resumeState(cmdMove);
                    break;
                }
                break;
            }
            int cardY = 100;
            // Background under the card: the character card with the card at y 157 on the profile
            // side, the match table with the card at y 114 in a match. Otherwise cardY stays 100.
            switch (playState) {
            case 1:
                cardY = 157;
                paintCharacterCard(g);
                break;
            case 2:
                cardY = 114;
                cardTable.paintTable(g);
                cardTable.paintHand(g);
                break;
            }
            // On the profile side, the bottom bar label is redrawn with the 26..51 cell of image
            // 38, replacing the one paintCharacterCard drew.
            if (playState == 1) {
                menuSheet.select(3);
                int halfWidth = menuSheet.image.getWidth() / 2;
                int height = menuSheet.image.getHeight();
                int barY = 320 - height - 6;
                drawImageClipped(g, menuSheet.image, 6, barY, 0, 0, halfWidth, height);
                drawImageClipped(g, menuSheet.image, 234 - halfWidth, barY, halfWidth, 0, 
                        halfWidth, height);
                menuSheet.select(38);
                drawImageClipped(g, menuSheet.image, 17, barY + 8, 26, 0, 26, 13);
            }

            // Starting from 0, slideX reads 40, 80, 120 and then 160, which is clamped to 120 as
            // phase 1 begins. From 120, phase 2 passes 320 on the sixth frame (160, 200, 240, 280,
            // 320, 360).
            slideX += 40;
            boolean slideDone = false;
            switch (slidePhase) {
            case 0:
                if (slideX > 120) {
                    slideX = 120;
                    slidePhase = 1;
                }
                break;

            case 1:
                slideX = 120;
                break;

            case 2:
                if (slideX > 320) {
                    slideDone = true;
                }
                break;
            }
            // Once the card is off screen, a back exit returns to the profile (playState 1) or the
            // match (playState 2). The break inside that branch leaves case 7 without drawing the
            // card.
            if (slideDone) {
                if (exitRequested) {
                    switch (playState) {
                    case 1:
                        setPendingState(5, true);
                        break;
                    case 2:
                        setPendingState(16, true);
                        break;
                    }
                    break;
                }
                // Entry 0 goes to state 16 without rerunning entry setup, in a match or in a
                // non-zero mode. Entries 1 and 2 open the toggle list and the text pages. Entry 3
                // asks a yes/no question, preselecting the second option in a match and the first
                // otherwise.
                switch (saveMenuIndex) {
                case 0:
                    if (playState == 2) {
                        setPendingState(16, false);
                    } else if (mode != 0) {
                        setPendingState(16, false);
                    }
                    break;

                case 1:
                    setPendingState(2, true);
                    break;

                case 2:
                    setPendingState(3, true);
                    break;

                case 3:
                    if (playState == 2) {
                        showDialog("确定退出？", false);
                    } else {
                        showDialog("保存记录？", true);
                    }
                    break;
                }
                
            }
            // The card is centred on slideX. Its wings sit 47 pixels to either side and are the
            // two halves of image 32, or of 32 + highlightStep/2 while the wings animate.
            Graphics gfx = g;
            GameScreen self = this;
            int baseX = slideX;
            self.menuSheet.select(34);
            gfx.drawImage(self.menuSheet.image, baseX, cardY, 17);
            if (self.highlightStep > -1) {
                self.menuSheet.select(32 + self.highlightStep / 2);
                int wing = self.menuSheet.image.getWidth() / 2;
                drawImageClipped(gfx, self.menuSheet.image, baseX - 47 - wing, cardY + 22, 0, 0, wing, 13);
                drawImageClipped(gfx, self.menuSheet.image, baseX + 47, cardY + 22, wing, 0, wing, 13);
                self.highlightStep++;
                if (self.highlightStep > 3) {
                    self.highlightStep = -1;
                }
            } else {
                self.menuSheet.select(32);
                int wing = self.menuSheet.image.getWidth() / 2;
                drawImageClipped(gfx, self.menuSheet.image, baseX - 47 - wing, cardY + 22, 0, 0, wing, 13);
                drawImageClipped(gfx, self.menuSheet.image, baseX + 47, cardY + 22, wing, 0, wing, 13);
            }
            // Current entry label, drawn just below the card's top edge.
            drawShadowText(g, saveMenuItems[saveMenuIndex], slideX, cardY + 19, 17, 0xffff00, 0);
            break;
        case 16:
        	// The match runs in this order every frame: state update, tick, key handling, paint.
        	cardTable.updateState();
        	cardTable.tick();
        	cardTable.handleKey(GameCanvas.prevKey);
        	cardTable.paint(g);
            break;
        default:
            break;
        }
        Graphics gfx = g;
        GameScreen self = this;
        // Shared dialog layer for every screen. Confirm and back codes only pass cmdConfirm to
        // GameCanvas.resumeState here; the screen's own handler acts on them. Mode 0 toggles with
        // codes -4, -3, 52 and 54, mode 1 with -2, -1, 50 and 56.
        if (showDialog) {
            switch (GameCanvas.prevKey) {
            case -7:
            case -6:
            case -5:
                GameCanvas.resumeState(cmdConfirm);
                break;

            case -4:
            case -3:
            case 52:
            case 54:
                if (self.dialogMode == 0) {
                    GameCanvas.resumeState(cmdMove);
                    self.dialogChoice = self.dialogChoice == 0 ? 1 : 0;
                }
                break;

            case -2:
            case -1:
            case 50:
            case 56:
                if (self.dialogMode == 1) {
                    GameCanvas.resumeState(cmdMove);
                    self.dialogChoice = self.dialogChoice == 0 ? 1 : 0;
                }
                break;
            }

            paintLogo(gfx, 88);

            // Mode 0 shows the question with two options and places the marker from image 48 under
            // the chosen one, at x 105 or 133.
            if (self.dialogMode == 0) {
                drawOutlinedText(gfx, self.dialogText, 120, 113, 17, 0xffffff, 0x3B2600);
                self.menuSheet.select(48);
                gfx.drawImage(self.menuSheet.image,
                        self.dialogChoice == 0 ? 105 : 133, 133, 17);
                gfx.setColor(0xFBFD00);
                gfx.drawString("是", 105, 135, 17);
                gfx.drawString("否", 133, 135, 17);
            }
            // Mode 1 moves the highlight box 24 pixels down for choice 1, over two lines of text.
            if (self.dialogMode == 1) {
                gfx.setColor(0x2381FF);
                gfx.fillRect(80, 111 + (self.dialogChoice == 0 ? 0 : 24), 80, 22);
                gfx.setColor(0xE4BC59);
                gfx.drawRect(80, 111 + (self.dialogChoice == 0 ? 0 : 24), 80, 22);
                gfx.setColor(0x2381FF);
                gfx.drawRect(81, 112 + (self.dialogChoice == 0 ? 0 : 24), 78, 20);
                drawOutlinedText(gfx, self.dialogText, 120, 113, 17, 0xffffff, 0x3B2600);
                drawOutlinedText(gfx, self.dialogText2, 120, 137, 17, 0xffffff, 0x3B2600);
            }
        }
        // The toast is painted last, so it lies over any dialog.
        paintToast(g);
    }

    private void resetSlide() {
        slideX = 0;
        slidePhase = 0;
    }

    /**
     * On/off intro. Four chips animate in over frames 0..11, then two options appear with an
     * animated marker. Confirm is ignored before frame 12; after that it writes 80 to
     * GameCanvas.stateEnabled for the first option or 0 for the second, and goes to the title
     * prompt. Codes 4097 and 4098 pick an option, and picking the one already chosen confirms it.
     */
    private void paintIntro(Graphics g) {
        int previous = cursor;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (GameCanvas.prevKey) {
        case -6:
        case -5:
        case 53:
            if (frame >= 12) {
                GameCanvas.stateEnabled = cursor == 0 ? 80 : 0;
                setPendingState(0, true);
            }
            break;

        case -2:
        case 56:
            cursor++;
            if (cursor > 1) {
                cursor = 1;
            }
            break;

        case -1:
        case 50:
            cursor--;
            if (cursor < 0) {
                cursor = 0;
            }
            break;

        case 4097: 
        case 4098:
            cursor = GameCanvas.prevKey - 4097;
            if (previous == cursor && frame >= 12) {
                GameCanvas.stateEnabled = cursor == 0 ? 80 : 0;
                setPendingState(0, true);
            }
            break;
        }
        // A chip slot is drawn whole once frame/3 passes it and animates while frame/3 equals it.
        // At frame 4, slot 0 is whole and slot 1 shows piece (2+1)%4 = 3. Each whole chip carries
        // one character of soundOptionTitle.
        for (int slot = 0; slot < 4; slot++) {
            if (frame / 3 > slot) {
                paintChip(g, 50 + slot * 35, 120, 0);
                drawShadowText(g, soundOptionTitle.substring(slot, slot + 1),
                        50 + slot * 35 + 17, 0x80, 17, 0x77FD00, 0x59D3);
            }
            if (frame / 3 == slot) {
                paintChip(g, 50 + slot * 35, 120,
                        (2 + (frame % 3)) % 4);
            }
        }

        // frame rises on every call and then cycles 12..15. Those four values drive the 17-pixel
        // marker frames of image 12 beside the row at y 173 or 199.
        if (++frame < 12) {
            return;
        }
        if (frame > 15) {
            frame = 12;
        }
        int rowY = 173 + 26 * cursor;
        int frameIndex = frame - 12;
        Graphics gfx = g;
        GameScreen self = this;
        int rowYCopy = rowY;
        int x = 83;
        int srcX = frameIndex * 17;
        self.menuSheet.select(12);
        drawImageClipped(gfx, self.menuSheet.image, x, rowYCopy, 
                srcX, 0, 17, 15);
        g.setColor(0xFFFF00);
        g.drawString("打开", 109, 172, 20);
        g.drawString("关闭", 109, 198, 20);
    }

    /**
     * Cuts one of five cells from image 6, with widths 35, 25, 3, 25 and 35, and always draws it
     * at y 120. Any other index gives width 0 and draws nothing.
     */
    private void paintChip(Graphics g, int destX, int destY, int index) {
        menuSheet.select(6);
        int srcX = 0;
        int width = 0;
        switch (index) {
        case 0:
            srcX = 0;
            width = 35;
            break;

        case 1:
            srcX = 35;
            width = 25;
            break;

        case 2:
            srcX = 60;
            width = 3;
            break;

        case 3:
            srcX = 63;
            width = 25;
            break;

        case 4:
            srcX = 88;
            width = 35;
            break;
        }
        drawImageClipped(g, menuSheet.image, destX, 120, srcX, 0, width, 35);
    }

    /**
     * Draws the title backdrop with a four-phase light. blinkTick 0..7 gives lightIndex 0..3;
     * image 4 appears unless lightIndex is 0, and icon frames 0..2 appear unless it is 3. Example:
     * blinkTick 5 gives lightIndex 2, so both are drawn.
     */
    private void paintTitle(Graphics g) {
        mainSheet.select(3);
        g.drawImage(mainSheet.image, 0, 0, 20);
        blinkTick++;
        blinkTick %= 8;
        int lightIndex  = blinkTick / 2;
        if (lightIndex  != 0) {
            g.drawImage(mainSheet.select(4), 66, 57, 20);
        }
        if (lightIndex  < 3) {
            g.drawImage(iconSheet.select(lightIndex  + 0), 95, 39, 20);
        }
    }

    /**
     * Toggle list. Confirm flips the row under the cursor; touch codes 4097.. move the cursor, and
     * a second tap on the same row flips it. Row 0 swaps GameCanvas.stateEnabled between 80 and 0;
     * rows 1..3 flip speech, preview and hints. The labelled break skips the confirm command when
     * the cursor is outside 0..3. Back returns the same way as from the text pages.
     */
    private void paintOptions(Graphics g) {
        int previous = cursor;
        keys:
        switch (GameCanvas.prevKey) {
        case -7:
            GameCanvas.resumeState(cmdConfirm);
            switch (playState) {
            case 0:
                setPendingState(1, true);
                break;
            case 1:
                setPendingState(7, true);
                break;
            case 2:
                setPendingState(7, true);
                break;
            }
            break;

        case -6:
        case -5:
        case 53:
            switch (cursor) {
            case 0:
                GameCanvas.stateEnabled = GameCanvas.stateEnabled == 0 ? 80 
                        : 0;
                break;
            case 1:
                speechEnabled = !speechEnabled;
                previewTimer = 0;
                break;
            case 2:
                previewEnabled = !previewEnabled;
                break;
            case 3:
                hintsEnabled = !hintsEnabled;
                // Turning hints back on during a match calls computeHint on the table.
                if (hintsEnabled && playState == 2) {
                    cardTable.computeHint();
                }
                break;
            default:
                break keys;
            }
            GameCanvas.resumeState(cmdConfirm);
            break;

        case -2:
        case 56:
            GameCanvas.resumeState(cmdMove);
            cursor = wrapIncrement(cursor, 4, true);
            break;

        case -1:
        case 50:
            GameCanvas.resumeState(cmdMove);
            cursor = wrapDecrement(cursor, 4, true);
            break;

        case 4097: 
        case 4098:
        case 4099:
        case 4100:
        case 4102:
            cursor = GameCanvas.prevKey - 4097;
            if (previous != cursor) {
                GameCanvas.resumeState(cmdMove);
                break;
            }
            switch (cursor) {
            case 0:
                GameCanvas.stateEnabled = GameCanvas.stateEnabled == 0 ? 80 
                        : 0;
                break;
            case 1:
                speechEnabled = !speechEnabled;
                previewTimer = 0;
                break;
            case 2:
                previewEnabled = !previewEnabled;
                break;
            case 3:
                hintsEnabled = !hintsEnabled;
                if (hintsEnabled && playState == 2) {
                    cardTable.computeHint();
                }
                break;
            default:
                break keys;
            }
            GameCanvas.resumeState(cmdConfirm);
            break;
        }
        // Ticks are rebuilt from the live values each frame, so a change made anywhere shows at
        // once.
        optionChecked[0] = GameCanvas.stateEnabled == 80;
        optionChecked[1] = speechEnabled;
        optionChecked[2] = previewEnabled;
        optionChecked[3] = hintsEnabled;
        int contentY = 0;
        int contentX = 38;
        // Layout follows the background: centred over the title or the character card, or shifted
        // right over the match table.
        switch (playState) {
        case 0:
            contentX = 70;
            contentY = 170;
            paintTitle(g);
            break;
        case 1:
            contentX = 70;
            contentY = 132;
            paintCharacterCard(g);
            break;
        case 2:
            contentY = 110;
            contentX = 100;
            cardTable.paintTable(g);
            cardTable.paintHand(g);
            break;
        }

        // Rows are 25 pixels apart. Image 37 holds two 18-pixel states, the upper one for the
        // selected row. Image 35 stacks the 13-pixel labels and holds the tick and the empty box
        // side by side at y 52.
        menuSheet.select(37);
        for (int slot = 0; slot < 4; slot++) {
            drawImageClipped(g, menuSheet.image, contentX,
                    contentY + slot * 25, 0, 
                    slot == cursor ? 0 : 18, 93, 18);
        }

        menuSheet.select(35);
        for (int slot = 0; slot < 4; slot++) {
            drawImageClipped(g, menuSheet.image, contentX + 20,
                    contentY + slot * 25 + 2, 0,
                    slot * 13, 27, 13);
            drawImageClipped(g, menuSheet.image, contentX + 58,
                    contentY + slot * 25 + 2, optionChecked[slot] ? 0 : 14, 
                    52, 13, 13);
        }
    }

    /**
     * Character card. The portrait area is clipped to 44x59 at 25,16 and shows one of three
     * things: a four-frame slide between neighbours, the twelve-frame reveal, or a still portrait.
     * After it come the frame, the side arrows, stats or placeholders, the bottom bar and a row of
     * speed icons.
     */
    private void paintCharacterCard(Graphics g) {
        mainSheet.select(11);
        g.drawImage(mainSheet.image, 0, 0, 20);
        g.setClip(25, 16, 44, 59);
        // slideFrom names the lower slot of the pair in both directions, since paintProfile sets
        // selectedSlot-1 when moving down. The bounds keep slideFrom+1 within 0..7, so a press at
        // either end starts no slide.
        if (slideFrom > -1 && slideFrom < 7) {
            if (slideDir == 1) {
                if (slideStep <= 2) {
                    digitSheet.select(unlocked[slideFrom] ? 80 : 0 + slideFrom * 10);
                    g.drawImage(digitSheet.image, 28 - 20 * slideStep, 19, 20);
                }
                if (slideStep > 2) {
                    digitSheet.select(unlocked[slideFrom + 1] ? 80 : 0 + (slideFrom + 1) * 10);
                    g.drawImage(digitSheet.image, 48 - (slideStep - 3), 19, 20);
                }
            } else {
                if (slideStep <= 2) {
                    digitSheet.select(unlocked[slideFrom + 1] ? 80 : 0 + (slideFrom + 1) * 10);
                    g.drawImage(digitSheet.image, 28 + 20 * slideStep, 19, 20);
                }
                if (slideStep > 2) {
                    digitSheet.select(unlocked[slideFrom] ? 80 : 0 + slideFrom * 10);
                    g.drawImage(digitSheet.image, 0 + (slideStep - 3), 19, 20);
                }
            }
            // After four steps the slide ends and the reveal starts over.
            slideStep++;
            if (slideStep > 3) {
                slideFrom = -1;
                slideStep = 0;
                revealCount = 0;
            }
        } else {
            // Reveal for slots whose unlocked flag is false. Image 10*slot+7 holds four 40-pixel
            // frames stacked vertically, shown in turn by revealCount%4 for twelve frames, three
            // cycles in all.
            if (revealCount <= 11 && !unlocked[selectedSlot]) {
                digitSheet.select(0 + 10 * selectedSlot + 7);
                drawImageClipped(g, digitSheet.image, 28, 19, 0, 
                        revealCount % 4 * 40, 40, 40);
                revealCount++;
            } else {
                digitSheet.select(unlocked[selectedSlot] ? 80 : 0 + selectedSlot * 10);
                g.drawImage(digitSheet.image, 28, 19, 20);
            }
        }
        g.setClip(0, 0, 240, 320);
        mainSheet.select(9);
        g.drawImage(mainSheet.image, 25, 16, 20);
        // An arrow appears only on a side where another slot exists.
        if (selectedSlot > 0) { 
            paintArrow(g, 12, 33, 0);
        }
        if (selectedSlot < 7) {
            paintArrow(g, 74, 33, 1);
        }
        // Slots whose unlocked flag is false show power, affinity, a portrait image and a badge.
        // The other slots show placeholder image 47 in those places.
        if (!unlocked[selectedSlot]) {
        	menuSheet.select(31);
        	drawImageClipped(g, menuSheet.image, 118, 14, 
        			profiles[selectedSlot].id == 0 ? 0 : 13, 0, 13, 13);
            menuSheet.select(0);
            g.drawImage(menuSheet.image, 136, 14, 20);
            paintNumber(g, profiles[selectedSlot].power, 180, 15, 8, false);
            paintNumber(g, affinity[selectedSlot], 147, 43, 8, false);
            menuSheet.select(15 + selectedSlot);
            g.drawImage(menuSheet.image, 139, 73, 20);
            paintPortraitBadge(g, selectedSlot, 28, 60);
        } else {
            menuSheet.select(0);
            g.drawImage(menuSheet.image, 136, 14, 20);
            menuSheet.select(47);
            for (int slot = 0; slot < 3; slot++) {
                g.drawImage(menuSheet.image, 146 + slot * 12, 44, 20);
                g.drawImage(menuSheet.image, 146 + slot * 12, 74, 20);
            }
            g.drawImage(menuSheet.image, 120, 14, 20);
            g.drawImage(menuSheet.image, 180, 14, 20);
        }
        // Bottom bar: the halves of image 3 are pinned 6 pixels from each side and from the
        // bottom, with a label cell from image 38 at 52 or 78 depending on unlocked.
        menuSheet.select(3);
        int halfWidth = menuSheet.image.getWidth() / 2;
        int topHeight = menuSheet.image.getHeight();
        int topY = 320 - topHeight - 6;
        drawImageClipped(g, menuSheet.image, 6, topY, 0, 0, halfWidth, topHeight);
        drawImageClipped(g, menuSheet.image, 234 - halfWidth, topY, halfWidth, 0, halfWidth, topHeight);
        menuSheet.select(38);
        if (unlocked[selectedSlot]) {
            drawImageClipped(g, menuSheet.image, 17, topY + 8, 78, 0, 26, 13);
        } else {
            drawImageClipped(g, menuSheet.image, 17, topY + 8, 52, 0, 26, 13);
        }
        menuSheet.select(30);
        // Speed icons are drawn 19 pixels apart from x 76. Above 10 the count is reduced by 10 and
        // a half icon is added, so 12 shows two full icons and a half, and 7 shows seven.
        int cardCount = profiles[selectedSlot].speed;
        int iconX = 76;
        for (int slot = 0; slot < (cardCount > 10 ? cardCount - 10 : cardCount); slot++) {
            drawImageClipped(g, menuSheet.image, iconX, 293, 0, 0, 13, 12);
            iconX += 19;
        }
        if (cardCount > 10) {
            drawImageClipped(g, menuSheet.image, iconX, 293, 13, 0, 7, 12);
        }
    }

    /**
     * Profile screen. Left/right codes change slot with a slide and clamp at 0 and 7. Up/down
     * choose one of six sections for slots whose unlocked flag is false; the other slots stay on
     * section 0. Confirm starts a match for the former or opens an overlay for the latter. Key 48
     * (the digit 0) asks to clear the slot's records, and the back code saves and returns to the
     * main menu.
     */
    private void paintProfile(Graphics g) {
        // With the dialog open, a yes zeroes every counter of the slot, puts its value back to 100
        // and writes only that slot. The return leaves the screen unpainted, so only the dialog
        // layer shows this frame.
        if (showDialog) {
            switch (GameCanvas.prevKey) {
            case -7:
                hideDialog();
                break;
            case -6:
            case -5:
            case 53:
                hideDialog();
                if (dialogChoice == 0) {
                    affinity[selectedSlot] = 100;
                    asLandlordGames[selectedSlot] = 0;
                    asLandlordWins[selectedSlot] = 0;
                    peasantGames[selectedSlot] = 0;
                    peasantWins[selectedSlot] = 0;
                    totalGames[selectedSlot] = 0;
                    totalWins[selectedSlot] = 0;
                    trophies[selectedSlot] = 0;
                    saveSlotData(selectedSlot);
                    showToast("记录已清除！", 10);
                    GameCanvas.resumeState(cmdConfirm);
                }
                break;
            }
            return;
        } 
        switch (GameCanvas.prevKey) {
        case -6: 
        case -5:
        case 53:
            new StringBuffer().append("iSelPortrait").append(selectedSlot).toString(); 
            // For slots whose unlocked flag is true and whose bit in the word at 4882 is still
            // clear, overlay page selectedSlot-1 opens; for slot 3 that is page 2. finishGame
            // later sets that bit.
            if(unlocked[selectedSlot]){
            	if((GameCanvas.readPacked(4882, 0) & (1 << selectedSlot)) == 0){
            		overlay.start(2 + selectedSlot - 3, false, false);
            	}
            }else{
            	GameCanvas.resumeState(cmdConfirm);
            	pickOpponents(selectedSlot);
            }
            break;
        case -4:
        case 54:
            int previous = selectedSlot;
            slideFrom = selectedSlot;
            slideStep = 0;
            slideDir = 1;
            selectedSlot = wrapIncrement(selectedSlot, 8, false);
            if (selectedSlot != previous) {
                GameCanvas.resumeState(cmdMove);
                textScrollX = 0;
            }
            // lineBreaks is rewrapped whenever the next section reads it: section 0 wraps the
            // profile description, and section 5 wraps the GameData text.
            if(cursor == 0 || 
            		(cursor == 5 && unlocked[selectedSlot] == false)){
            	showInfoText(cursor);
            }
            if(unlocked[selectedSlot] == true){
            	cursor = 0;
            }
            break;
        case -3:
        case 52:
            previous = selectedSlot;
            slideFrom = selectedSlot - 1;
            slideStep = 0;
            slideDir = -1;
            selectedSlot = wrapDecrement(selectedSlot, 8, false);
            if (selectedSlot != previous) {
                GameCanvas.resumeState(cmdMove);
                textScrollX = 0;
            }
            if(cursor == 0 || 
            		(cursor == 5 && unlocked[selectedSlot] == false)){
            	showInfoText(cursor);
            }
            if(unlocked[selectedSlot] == true){
            	cursor = 0;
            }
            break;
        case -2: 
        case 56:
            previous = cursor;
            cursor = wrapIncrement(cursor, 6, false);
            if(unlocked[selectedSlot] == true){
            	cursor = 0;
            }
            if(cursor == 0 || 
            		(cursor == 5 && unlocked[selectedSlot] == false)){
            	showInfoText(cursor);
            }
            if (previous != cursor) {
                GameCanvas.resumeState(cmdMove);
            }
            break;
        case -1:
        case 50:
            previous = cursor;
            cursor = wrapDecrement(cursor, 6, false);
            if(unlocked[selectedSlot] == true){
            	cursor = 0;
            }
            if(cursor == 0 || 
            		(cursor == 5 && unlocked[selectedSlot] == false)){
            	showInfoText(cursor);
            }
            if (previous != cursor) {
                GameCanvas.resumeState(cmdMove);
            }
            break;
        case 48:
            GameCanvas.resumeState(cmdConfirm);
            // The clear-records question preselects the second option.
            showDialog("清除记录？", false);
            break;
        case -7:
            saveProgress();
            setPendingState(1, true);
            break;
        }
        paintCharacterCard(g);
        menuSheet.select(43);
        // The section marker moves 14 pixels down per section.
        g.drawImage(menuSheet.image, 221, 142 + 14 * cursor, 20);
        // Slots whose unlocked flag is true show three hint lines and a marquee instead of stats.
        if(unlocked[selectedSlot]){
        	drawShadowText(g, "解锁条件", 25, 103, 20, 
        			0xFBFD00, 0x324709);
        	g.setColor(0xFFFF00);
        	for(int slot=0; slot<3; slot++){
        		g.drawString(profiles[selectedSlot].unlockHints[slot], 20, 140 + 16 * 2 * slot, 20);
        	}
        	// unlockTexts line selectedSlot-3 is read, so this path expects slots 3 and up.
        	paintScrollingText(g, unlockTexts.getLine(selectedSlot - 3), 10, 245, 220, 32, 0xFFFF00, 0x203400);
        	return;
        }
        drawShadowText(g, cursor > 0 ? GameData.tabTitles[cursor] : profiles[selectedSlot]
        		.title, 25, 103, 20, 0xFBFD00, 0x324709);
        paintStats(g, selectedSlot, cursor);
        paintScrollingText(g, profiles[selectedSlot].quote, 10, 245, 220, 32, 0xFFFF00, 0x203400);
    }

    /**
     * Wraps the slot's profile description (type 0) or its GameData text (any other type) into
     * lineBreaks.
     */
    private void showInfoText(int type){
    	lineBreaks = TextLayout.wrapWidths(type == 0 ? profiles[selectedSlot].description
        		 : GameData.descriptions[selectedSlot], 200, 6);
    }
    
    /**
     * Badge rows in image 41 are 13 pixels high, one per index.
     */
    public final void paintPortraitBadge(Graphics g, int index, int x, int y) {
        menuSheet.select(41);
        drawImageClipped(g, menuSheet.image, x, y, 0, index * 13, 37, 13);
    }

    /**
     * Draws one of six sections for a slot: 0 the wrapped description, at most four rows; 1 games
     * on each side; 2 combined wins, losses and rate; 3 and 4 the same for each side alone; 5 the
     * GameData text with all its rows. Rows are 32 pixels apart from y 140.
     */
    private void paintStats(Graphics g, int slot, int section) {
        String stats;
        String rate;
        int total;
        int wins;
        stats = profiles[slot].description;
        rate = "";
        switch (section) {
        case 0:
            int offset = 0;
            int width = 0;
            for (int slotRow = 0; slotRow < 4; slotRow++) {
                // Rows start at running sums of the row lengths. With lineBreaks {3,5,6,4}, the
                // rows cover characters 0..5, 5..11 and 11 to the end. The last row always ends at
                // the text length.
                if (slotRow < lineBreaks[0]) {
                    if (slotRow == 0) {
                        offset = 0;
                    } else {
                        offset += lineBreaks[slotRow];
                    }
                    width = slotRow + 1 >= (int) lineBreaks[0] ? stats.length() 
                            : offset + lineBreaks[slotRow + 1];
                    if (width >= stats.length()) {
                        width = stats.length();
                    }
                    g.setColor(0xFFFF00);
                    g.drawString(stats.substring(offset, width), 20, 
                            140 + slotRow * 16 * 2, 20);
                }
            }

            if (GameData.cleared[slot]) {
                g.drawString(rate, 20, 140 + 16 * 2 * lineBreaks[0], 20);
                return;
            }
            break;

        case 1:
            g.setColor(0xFFFF00);
            g.drawString(new StringBuffer().append("地主：").append(asLandlordGames[slot])
                    .append("场").toString(), 20, 140, 20);
            g.drawString(new StringBuffer().append("农民：").append(peasantGames[slot])
                    .append("场").toString(), 20, 172, 20);
            return;

        case 2:
            g.setColor(0xFFFF00);
            g.drawString(new StringBuffer().append("赢：")
                    .append(asLandlordWins[slot] + peasantWins[slot])
                    .append("场").toString(), 20, 140, 20);
            // Losses are games minus wins, counting both sides together.
            int losses = asLandlordGames[slot] + peasantGames[slot] - (asLandlordWins[slot] + peasantWins[slot]);
            g.drawString(new StringBuffer().append("输：").append(losses).append("场")
                    .toString(), 20, 172, 20);
            rate = "0.00%";
            if (asLandlordGames[slot] + peasantGames[slot] != 0 && 
                    asLandlordWins[slot] + peasantWins[slot] != 0) {
                // Two-decimal rate in integer math: 7 wins of 9 games gives 700/9 = 77 and 70000/9
                // % 100 = 77, so "77.77%". The fraction part is zero-padded, so 1/33 prints
                // "3.03".
                rate = new StringBuffer()
                        .append((asLandlordWins[slot] + peasantWins[slot]) * 100 / (asLandlordGames[slot] + peasantGames[slot]))
                        .append(".").append(String.valueOf(((asLandlordWins[slot] + peasantWins[slot]) * 100 * 100 / (asLandlordGames[slot] + peasantGames[slot])) % 100 + 100).substring(1)).append("%").toString();
            }
            g.drawString(new StringBuffer().append("胜率：").append(rate).toString(), 20, 204,
                    20);
            return;
        case 3:
            total = asLandlordGames[slot];
            wins = asLandlordWins[slot];
            g.setColor(0xFFFF00);
            g.drawString(new StringBuffer().append("赢：").append(wins).append("场").toString(), 20, 140, 20);
            g.drawString(new StringBuffer().append("输：").append(total-wins).append("场").toString(), 20, 172, 20);
            rate = "0.00%";
            // Same formula for one side: 3 wins in 8 asLandlord games gives 37, and 3750 % 100 =
            // 50, so "37.50%".
            if (total != 0 && wins != 0) {
                rate = new StringBuffer().append(wins * 100 / total).append(".").append(String.valueOf((wins * 100 * 100 / total) % 100 + 100).substring(1)).append("%").toString();
            }
            g.drawString(new StringBuffer().append("胜率：").append(rate).toString(), 20, 204, 20);
        	return;
        case 4:
        	 total = peasantGames[slot];
             wins = peasantWins[slot];
             g.setColor(0xFFFF00);
             g.drawString(new StringBuffer().append("赢：").append(wins).append("场").toString(), 20, 140, 20);
             g.drawString(new StringBuffer().append("输：").append(total-wins).append("场").toString(), 20, 172, 20);
             rate = "0.00%";
             if (total != 0 && wins != 0) {
                 rate = new StringBuffer().append(wins * 100 / total).append(".").append(String.valueOf((wins * 100 * 100 / total) % 100 + 100).substring(1)).append("%").toString();
             }
             g.drawString(new StringBuffer().append("胜率：").append(rate).toString(), 20, 204, 20);
           	return;
        case 5:
        	 offset = 0;
        	 width = 0;
             // Unlike section 0, this loop has no four-row cap.
             for (int i = 0; i < lineBreaks[0]; i++) {
                 if (i == 0) {
                     offset = 0;
                 } else {
                     offset += lineBreaks[i];
                 }
                 width = i + 1 >= lineBreaks[0] ? GameData.descriptions[slot]
                         .length() : offset + lineBreaks[i + 1];
                 if (width >= GameData.descriptions[slot].length()) {
                     width = GameData.descriptions[slot].length();
                 }
                 g.setColor(0xFFFF00);
                 g.drawString(GameData.descriptions[slot].substring(offset,
                         width), 20, 140 + i * 16 * 2, 20);
             }
        	return;
        }
    }


    /**
     * Marquee: the text enters at the right edge of the box and moves 4 pixels left per call,
     * centred vertically for an 18-pixel line. textScrollX resets once the offset passes the text
     * width plus the box width. With a 220-pixel box and 100-pixel text, the reset comes at step
     * 81 (324 > 320).
     */
    public final void paintScrollingText(Graphics g, String text, int x, int y,
            int clipW, int clipH, int textColor, int shadowColor) {
        g.setClip(x, y, clipW, clipH);
        drawOutlinedText(g, text,
                x + clipW - (textScrollX << 2),
                y + (clipH - 18) / 2, 20, textColor, shadowColor);
        textScrollX++;
        if (textScrollX << 2 > 
                GameCanvas.smallFont.stringWidth(text) + clipW) {
            textScrollX = 0;
        }
        g.setClip(0, 0, 240, 320);
    }

    // draws a marquee in a fixed box; each delimiter switches between the two colours
    public final int paintWrappedText(Graphics g, String text, String delimiter,
            int x, int y, int clipW, int clipH, int color1, int color2) {
        // The box is fixed at 73,197 and is 153 wide, whatever the position arguments say, and the
        // text starts at x 226 minus the scroll. With "a|b|c", a is drawn in color1, b in color2
        // and c in color1. A delimiter at the very start toggles the colour without drawing
        // anything. Returns the x where the text ends this frame.
        g.setClip(73, 197, 153, 36);
        int scrollX = 226 - (textScrollX << 2);
        int currentColor = color1;
        int alternateColor = color2;
        int drawX = scrollX;
        int drawY = 206;
        String remaining = text;
        String fullText = "";
        boolean useFirst = true;
        int delimIndex = remaining.indexOf(delimiter);
        while (delimIndex >= 0) {
            g.setColor(useFirst ? currentColor : alternateColor);
            useFirst = !useFirst;
            if (delimIndex > 0) {
                String segment = 
                    remaining.substring(0, delimIndex);
                g.drawString(segment, drawX, 
                        drawY, 20);
                fullText = new StringBuffer().append(fullText).append(segment).toString();
                drawX += GameCanvas.smallFont
                        .stringWidth(segment);
            }
            // Each match skips a single character past its index.
            remaining = remaining.substring(delimIndex + 1, 
                    remaining.length());
            delimIndex = remaining.indexOf(delimiter);
        }
        g.setColor(useFirst ? currentColor : alternateColor);
        g.drawString(remaining, drawX, drawY, 20);
        fullText = new StringBuffer().append(fullText).append(remaining).toString();
        textScrollX++;
        if (textScrollX << 2 > 
                GameCanvas.smallFont.stringWidth(fullText)
                        + 153) {
            textScrollX = 0;
        }
        g.setClip(0, 0, 240, 320);
        return scrollX + GameCanvas.smallFont.stringWidth(fullText);
    }

    public static int measureText(String text) {
        return GameCanvas.smallFont.stringWidth(text);
    }

    /**
     * Five 11-pixel-high cells in image 2: indices 0 and 1 are 7 wide, and 2..4 are 11 wide.
     * Screens draw 0 and 1 to the left and right of the portrait, and 2 and 3 above and below
     * lists. Any other index gives width 0.
     */
    public final void paintArrow(Graphics g, int x, int y, int index) {
        menuSheet.select(2);
        int srcX = 0;
        int width = 0;
        switch (index) {
        case 0:
            srcX = 0;
            width = 7;
            break;
        case 1:
            srcX = 7;
            width = 7;
            break;
        case 2:
            srcX = 14;
            width = 11;
            break;
        case 3:
            srcX = 25;
            width = 11;
            break;
        case 4:
            srcX = 36;
            width = 11;
            break;
        }
        drawImageClipped(g, menuSheet.image, x, y, srcX, 0, width, 11);
    }

    /**
     * Loads every slot's counters from the packed tables, runs first-launch setup, derives
     * unlocked from the word at 0xC44 and reloads the profiles. Mode 1 spends one use of the byte
     * at 4913 when it is non-negative, zeroes the counters in memory only and starts a match
     * against a random slot whose unlocked flag is false. Any other mode opens the profile screen.
     */
    public final void startSession(int gameMode) {
        mode = gameMode;
        for (int slot = 0; slot < 8; slot++) {
            affinity[slot] = GameCanvas.readPacked(4, slot);
            asLandlordGames[slot] = GameCanvas.readPacked(0x204, slot);
            asLandlordWins[slot] = GameCanvas.readPacked(0x404, slot);
            peasantGames[slot] = GameCanvas.readPacked(0x604, slot);
            peasantWins[slot] = GameCanvas.readPacked(0x804, slot);
            totalGames[slot] = asLandlordGames[slot] + peasantGames[slot];

            totalWins[slot] = asLandlordWins[slot] + peasantWins[slot];
            trophies[slot] = GameCanvas.readPacked(0xa04, slot);
        }
        if (((GameCanvas.readPacked(3076, 0) >> 4) & 1) == 0) {
            GameCanvas.writePacked(0x10 | GameCanvas.readPacked(
                    3076, 0) & 0xf, 3076, 0);
            for (int slot = 0; slot < 8; slot++) {
                affinity[slot] = 100;
            }
            saveProgress();
            GameCanvas.writePacked(7, 0xC44, 0);
            GameCanvas.saveRecords();
        }
        int lockBits = GameCanvas.readPacked(0xC44, 0);
        for (int slot = 0; slot < 8; slot++) {
            unlocked[slot] = (lockBits >> slot & 1) == 0;
        }
        loadProfiles();
        if (gameMode == 1) {
            int remaining;
			// A byte of 0 becomes -1 here. After that, the main menu's second item needs the count
			// at 3332.
			if ((remaining = GameCanvas.getFlagByte(4913)) >= 0) {
                remaining--;
            }
            GameCanvas.writeByte((byte) remaining, 4913);
            GameCanvas.saveRecords();
            for (int slot = 0; slot < 8; slot++) {
                affinity[slot] = 100;
                asLandlordGames[slot] = 0;
                asLandlordWins[slot] = 0;
                peasantGames[slot] = 0;
                peasantWins[slot] = 0;
                totalGames[slot] = 0;
                totalWins[slot] = 0;
                trophies[slot] = 0;
            }
            int pick;
            // The draw repeats until it finds a slot whose unlocked flag is false, so at least one
            // such slot must exist. First-launch setup leaves slots 0..2 that way.
            do {
                pick = randomInRange(0, 7); 
            } while (unlocked[pick]);
            pickOpponents(pick);
        } else {
            setPendingState(5, true);
        }
    }

    /**
     * Only seat 0's slot changes: it gains the whole pool when seat 0 wins and loses half the pool
     * otherwise. With a pool of 20 that is +20 or -10; with a pool of 15 the loss is 7.
     */
    public final void adjustStakes(int basePool, int winner) {
        for (int seat = 0; seat < 3; seat++) {
            if (seat == 0) {
                if (seat != winner) {
                    affinity[opponentIds[seat]] -= basePool / 2;
                } else {
                    affinity[opponentIds[seat]] += basePool;
                }
            }
        }
    }

    /**
     * Counts a game for the seat-0 character; a score above 0 is a win. Games played as landlord
     * go to the asLandlord counters, all others to the peasant counters.
     */
    public final void recordResult(boolean landlord, int score) {
        int challengerId = opponentIds[0];
        totalGames[challengerId]++;
        if (landlord) {
            asLandlordGames[challengerId]++;
            if (score > 0) {
                asLandlordWins[challengerId]++;
                return;
            }
        } else {
            peasantGames[challengerId]++;
            if (score > 0) {
                peasantWins[challengerId]++;
            }
        }
    }

    public final int getStake(int seat) {
        return affinity[opponentIds[seat]];
    }

    /**
     * Tests the condition tied to seat 0's slot. Slots 0..2 share one condition: each of them has
     * at least 5 wins. Slots 3 and 4 need 15 games on one side and a 60% rate there; the percent
     * is an integer, so 9 of 15 passes and 8 of 15 (53) does not. Slot 5 needs 30 wins and 70%
     * overall, and slot 6 needs 15 wins on each side and 60% overall. Any other slot returns
     * false.
     */
    public final boolean checkUnlock() {
        int opponentId = opponentIds[0];
        switch (opponentIds[0]) {
        case 0:
        case 1:
        case 2:
        	if ((asLandlordWins[0] + peasantWins[0]) >= 5 && 
                    (asLandlordWins[1] + peasantWins[1]) >= 5 && (asLandlordWins[2] + peasantWins[2]) >= 5) {
                return true;
            }
            return false;

        case 3:
        	int asLandlordGame = asLandlordGames[opponentId];
        	int asLandlordWin = asLandlordWins[opponentId];
        	if(asLandlordGame >= 15 && asLandlordWin * 100 / asLandlordGame >= 60){
        		return true;
        	}
        	return false;
        case 4: 
        	int peasantGame = peasantGames[opponentId];
        	int peasantWin = peasantWins[opponentId];
        	if(peasantGame >= 15 && peasantWin * 100 / peasantGame >= 60){
        		return true;
        	}
        	return false;

        case 5: {
        	if((peasantWins[opponentId] + asLandlordWins[opponentId]) >= 30 && (peasantWins[opponentId]+asLandlordWins[opponentId])
        			* 100 / (asLandlordGames[opponentId] + peasantGames[opponentId]) >= 70){
        		return true;
        	}
        	return false;
        }

        case 6: { 
        	if(peasantWins[opponentId] >= 15 && asLandlordWins[opponentId] >= 15 && (peasantWins[opponentId]+asLandlordWins[opponentId])
        			* 100 / (asLandlordGames[opponentId] + peasantGames[opponentId]) >= 60){
        		return true;
        	}
        	return false;
        }
        }
		return false;
    }

    /**
     * The whole percent is followed by the two-digit remainder appended as is: 7 of 9 gives
     * "77.77%". Zero games or zero wins give "0.0%".
     */
    private static String formatRate(int wins, int games) {
        if (games == 0 || wins == 0) {
            return "0.0%";
        }
        return new StringBuffer().append("").append(wins * 100 / games)
                .append(".").append((wins * 100 * 100 / games) % 100)
                .append("%")
                .toString();
    }

    /**
     * Progress line for seat 0's slot. Slots 0..2 report wins; slots 3..7 report games or wins
     * plus a rate from formatRate. Any other value returns an empty string.
     */
    public final String getResultText() {
        String rate = "";
        int slot = opponentIds[0];
        switch (opponentIds[0]) {
        case 0:
            rate = new StringBuffer().append("周星星已赢").append(asLandlordWins[0] + peasantWins[0])
                    .append("次。").toString();
            break;
        case 1:
            rate = new StringBuffer().append("如花已赢").append(asLandlordWins[1] + peasantWins[1])
                    .append("次。").toString();
            break;
        case 2:
            rate = new StringBuffer().append("老千已赢").append(asLandlordWins[2] + peasantWins[2])
                    .append("次。").toString();
            break;
        case 3:
            rate = new StringBuffer().append("已做地主").append(asLandlordGames[slot])
                    .append("次。").append("地主胜率：")
                    .append(formatRate(asLandlordWins[slot], asLandlordGames[slot])).append("。").toString();
            break;
        case 4: 
            rate = new StringBuffer().append("已做农民").append(peasantGames[slot])
                    .append("次。").append("农民胜率：")
                    .append(formatRate(peasantWins[slot], peasantGames[slot])).append("。").toString();
            break;
        case 5: 
            rate = new StringBuffer().append("已赢").append(peasantWins[slot] + asLandlordWins[slot])
                    .append("次。").append("胜率：")
                    .append(formatRate(peasantWins[slot] + asLandlordWins[slot], peasantGames[slot] + asLandlordGames[slot])).append("。").toString();
            break;
        case 6: 
            rate = new StringBuffer().append("地主赢").append(asLandlordWins[slot])
                    .append("次。").append("农民赢").append(peasantWins[slot])
                    .append("次。").append("总胜率：")
                    .append(formatRate(peasantWins[slot] + asLandlordWins[slot], peasantGames[slot] + asLandlordGames[slot])).append("。").toString();
            break;
        case 7: 
            rate = new StringBuffer().append("胜").append(peasantWins[slot] + asLandlordWins[slot])
                    .append("次。胜率：")
                    .append(formatRate(peasantWins[slot] + asLandlordWins[slot], peasantGames[slot] + asLandlordGames[slot])).toString();
            break;
        }
        return rate;
    }

    /**
     * Reloads the profiles and then opens the profile screen on the given slot. The pause dialog
     * uses it to leave a mode-0 match.
     */
    public final void selectSlot(int slot) {
        selectedSlot = slot;
        loadProfiles();
        setPendingState(5, true);
    }

    public final int getTrophies(int slot) {
        return trophies[slot];
    }

    /**
     * A failure zeroes the slot's trophy count; a success adds one.
     */
    public final void resetStreak(boolean failed, int slot) {
        if (failed) {
            trophies[slot] = 0;
            return;
        }
        trophies[slot]++;
    }

    /**
     * Draws on GameCanvas.graphics at the fixed row y 300, anchor 20 (top-left) from x 6.
     * drawBottomRight uses anchor 24 (top-right) at x 234.
     */
    public static void drawBottomLeft(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 6, 300, 20);
    }

    public static void drawBottomRight(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 234, 300, 24);
    }

    /**
     * Increments the counter at 3204 and the per-index counter at 3332, which the main menu tests
     * for index 1. Index 1 starts a session for the current menu item. Indices 2..6 set the
     * selected slot's bit at 4882, make its unlocked flag false, score, save and reopen the
     * profile. Records are saved for every index.
     */
    public final void finishGame(int index) {
        GameCanvas.writePacked(GameCanvas.readPacked(
                3204, 0) + 1, 3204, 0);
        GameCanvas.writePacked(GameCanvas.readPacked(
                3332, index) + 1, 3332, index);
        switch (index) {
        case 1:
            startSession(menuIndex);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6: 
        	GameCanvas.writePacked(GameCanvas.readPacked(
                    4882, 0) | (1 << selectedSlot), 4882, 0);
            unlocked[selectedSlot] = false;
            computeScore();
            saveProgress();
            cursor = 0;
            setPendingState(5, true);
            break;
        }
        GameCanvas.saveRecords();
    }

    /**
     * Increments the counter at 3268 and closes the overlay; index 1 also returns to the main
     * menu.
     */
    public final void enterMenu(int index) {
        GameCanvas.writePacked(GameCanvas.readPacked(
                3268, 0) + 1, 3268, 0);
        Overlay.setState(0);
        switch (index) {
        case 1:
            setPendingState(1, true);
            break;
        }
        GameCanvas.saveRecords();
    }

    /**
     * Points per slot whose unlocked flag is false: 0 up to 100, (value-100)/10 up to 200, and 10
     * above 200, so 157 gives 5 and 250 gives 10. Eight slots give at most 80. A new best is
     * stored with its percentage of 80, so a total of 20 stores 25. Mode 1 skips all of this.
     */
    public final void computeScore() {
        if (mode == 1) {
            return;
        }
        int total = 0;
        for (int slot = 0; slot < 8; slot++) {
            if (!unlocked[slot]) {
                total += affinity[slot] <= 100 ? 0 : 
                        (affinity[slot] > 200 ? 10 : (affinity[slot] - 100) / 10);
            }
        }
        if (total > GameCanvas.readPacked(0x12d4, 0)) {
            GameCanvas.writePacked(total, 0x12d4, 0);
            int percent = total * 100 / 80;
            if (percent > 100) {
                percent = 100;
            }
            GameCanvas.writeByte((byte) percent, 0x12c1);
        }
        GameCanvas.saveRecords();
    }

    /**
     * Writes the slot's six counters, then rebuilds the whole mask at 0xC44 from all eight flags,
     * setting a bit wherever unlocked is false, and saves.
     */
    private void saveSlotData(int slot) {
        GameCanvas.writePacked(affinity[slot], 0x4, slot);
        GameCanvas.writePacked(asLandlordGames[slot], 0x204, slot);
        GameCanvas.writePacked(asLandlordWins[slot], 0x404, slot);
        GameCanvas.writePacked(peasantGames[slot], 0x604, slot);
        GameCanvas.writePacked(peasantWins[slot], 0x804, slot);
        GameCanvas.writePacked(trophies[slot], 0xa04, slot);
        int mask = 0;
        for (int slotBit = 0; slotBit < 8; slotBit++) {
            mask = mask & ~(1 << slotBit) | ((unlocked[slotBit] ? 0 : 1) << slotBit);
        }
        GameCanvas.writePacked(mask, 0xC44, 0);
        GameCanvas.saveRecords();
    }

    /**
     * Seat 0 gets the given slot. Seats 1 and 2 keep drawing random slots until one is not yet
     * seated and has an unlocked flag of false. The draw has no limit, so two such slots other
     * than seat 0's must exist. The table is then reset and the match requested.
     */
    private void pickOpponents(int slot) {
        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            opponentIds[slotIndex] = -1;
        }
        opponentIds[0] = slot;
        for (int fill = 1; fill < 3; fill++) {
            do {
                slot = randomInRange(0, 7);
                boolean ok = true;
                for (int scan = 0; scan < fill; scan++) {
                    if (opponentIds[scan] == slot) {
                        ok = false;
                        break;
                    }
                }
                if (ok && !unlocked[slot]) {
                    opponentIds[fill] = slot;
                    break;
                }
            } while (true);
        }

        cardTable.reset();
        setPendingState(16, true);
    }

    /**
     * Practice mode never writes stats. The settings bits replace bits 1..3 of the stored word;
     * its other bits are kept.
     */
    public final void saveProgress() {
        if (mode == 1) {
            return;
        }
        // Modes other than 0 and 1 skip the slot writes and store only the settings.
        if (mode == 0) {
            for (int slot = 0; slot < 8; slot++) {
                saveSlotData(slot);
            }
        }
        // Example: speech off with preview and hints on gives 0x2, and a stored 0x1C becomes 0x12.
        int settingBits = ((speechEnabled ? 0 : 1) << 1) | 
                ((previewEnabled ? 0 : 1) << 2) | 
                ((hintsEnabled ? 0 : 1) << 3);
        GameCanvas.writePacked(settingBits | GameCanvas.readPacked(3076, 0) & ~0xe, 
                3076, 0);
        GameCanvas.saveRecords();
    }

    /**
     * Profiles come from stream 12 of the main sheet, after one leading byte, eight of them in
     * slot order. Any exception stops loading silently and leaves the profiles already read in
     * place.
     */
    public final void loadProfiles() {
        try {
            DataInputStream in = mainSheet.openStream(12);
            in.readByte();
            for (int slot = 0; slot < 8; slot++) {
                profiles[slot] = new CharacterProfile();
                profiles[slot].load(in);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Side-by-side yes/no dialog; defaultYes preselects choice 0.
     */
    public final void showDialog(String text, boolean defaultYes) {
        dialogMode = 0;
        showDialog = true;
        dialogChoice = defaultYes ? 0 : 1;
        dialogText = text;
    }

    /**
     * Stacked two-line dialog that starts on the first option.
     */
    public final void showChoiceDialog(String text, String text2, boolean flag) {
        dialogMode = 1;
        dialogText = text;
        dialogText2 = text2;
        showDialog = true;
        dialogChoice = 0;
    }

    /**
     * dialogText2 is left as it was.
     */
    public final void hideDialog() {
        dialogMode = 0;
        showDialog = false;
        dialogText = "";
    }

    /**
     * Starts a toast at frame 1 with its text wrapped for the toast box. A duration of -1 also
     * sets toastForever, and paintToast then never advances the timer, so the toast stays until
     * clearToast. Every transition calls clearToast.
     */
    public final void showToast(String text, int duration) {
        toastTimer = 1;
        toastText = text;
        toastDuration = duration;
        toastLines = TextLayout.wrapWidths(toastText, 120, 6);
        if (duration == -1) {
            toastForever = true;
        }
    }

    public final void clearToast() {
        toastTimer = 0;
        toastLines = null;
        toastDuration = 10;
        toastForever = false;
    }

    /**
     * Text that fits one row is centred at y 123; longer text shows its first two wrapped rows at
     * y 113 and 133. With duration 10 the timer runs 1..9 while the toast is drawn and resets when
     * it reaches 10, so the toast lasts nine frames.
     */
    private void paintToast(Graphics g) {
        if (toastTimer <= 0) {
            return;
        }
        paintLogo(g, 88);
        if (toastLines[0] == 1) {
            drawOutlinedText(g, toastText, 120, 123, 17, 0xffffff, 0x3B2600);
        } else {
            int offset = 0;
            int width = 0;
            for (int slotRow = 0; slotRow < 2; slotRow++) {
                if (slotRow < toastLines[0]) {
                    if (slotRow == 0) {
                        offset = 0;
                    } else {
                        offset += toastLines[slotRow];
                    }
                    width = slotRow + 1 >= toastLines[0] ? toastText
                            .length() : offset + toastLines[slotRow + 1];
                    if (width >= toastText.length()) {
                        width = toastText.length();
                    }
                    g.setColor(0xFFFF00);
                    drawOutlinedText(g, toastText.substring(offset, width),
                            120, 113 + slotRow * 20, 17, 0xffffff, 0x3B2600);
                }
            }
        }
        if (toastDuration == -1) {
            return;
        }
        toastTimer++;
        if (toastTimer >= toastDuration) {
            toastTimer = 0;
        }
    }

    /**
     * Frame image 10 when active or 9 otherwise, filled with a 38-pixel square of colour inset by
     * 3. An active frame also gets image 11 to its left when x is past 120 and to its right
     * otherwise.
     */
    public final void paintFrame(Graphics g, boolean active, int x, int y, int color) {
        mainSheet.select(active ? 10 : 9);
        g.drawImage(mainSheet.image, x, y, 20);
        g.setColor(color);
        g.fillRect(x + 3, y + 3, 38, 38);
        if (active) {
            int iconX = x > 120 ? x - 14 : x + 43;
            g.drawImage(menuSheet.select(11), iconX, y + 5, 20);
        }
    }

    /**
     * Four diagonal one-pixel copies in the shadow colour, then the fill, give an outline.
     * drawShadowText uses the four straight offsets instead.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y,
            int anchor, int fill, int shadow) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(shadow);
        g.drawString(text, x - 1, y + 1, anchor);
        g.setColor(shadow);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(shadow);
        g.drawString(text, x - 1, y - 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    private static void drawShadowText(Graphics g, String text, int x, int y,
            int anchor, int fill, int shadow) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(shadow);
        g.drawString(text, x - 1, y, anchor);
        g.setColor(shadow);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(shadow);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Digit cells 0..9 come from image 8 of the main sheet, wrapped in a sprite built on first
     * use. Cell 10 goes before positive values only when signed is true; cell 11 goes before every
     * negative value. Each sign takes 11 pixels.
     */
    public final void paintNumber(Graphics g, int value, int x, int y, int gap,
            boolean signed) {
        if (numberFont == null) {
            numberFont = new CardSprite(mainSheet
                    .select(8), 7, 10);
        }
        int sign = 0;
        if (value > 0) {
            sign = 1;
        }
        if (value < 0) {
            sign = -1;
        }

        int magnitude = Math.abs(value);
        int digitCount = 1;
        for (int rest = Math.abs(magnitude) / 10; rest > 0; 
                rest /= 10) {
            digitCount++;
        }
        int digits = digitCount;
        if (sign == 1 && signed) {
            numberFont.draw(g, x, y, 0, 10);
            x += 11;
            
        }
        if (sign == -1) {
            numberFont.draw(g, x, y, 0, 11);
            x += 11;
        }
        // Digits are drawn right to left: 123 at x 180 with gap 8 puts 3 at 196, 2 at 188 and 1 at
        // 180. Zero still draws one digit.
        int digitX = x + (digits - 1) * gap;
        for (int slot = 0; slot < digits; slot++) {
            numberFont.draw(g, digitX, y, 0, magnitude % 10);
            digitX -= gap;
            magnitude /= 10;
        }
    }

    /**
     * Draws at the fixed positions 120,88 and 62,92, whatever the second argument.
     */
    public final void paintLogo(Graphics g, int unused) {
        mainSheet.select(7);
        g.drawImage(mainSheet.image, 120, 88, 17);
        menuSheet.select(40);
        g.drawImage(menuSheet.image, 62, 92, 20);
    }

	static {
        // Runs when the class is initialised, so GameCanvas.smallFont must already exist before
        // GameScreen is first used.
        GameCanvas.smallFont.stringWidth("菜");
	}
}
