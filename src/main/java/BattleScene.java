/*
 * Runs one round of a three-seat bidding card game on a 240x320 MIDP screen as a numbered state
 * machine. A state change is only queued, by setPendingState or by writing pendingState, and takes
 * effect on the next updateState call. That call also runs the entry work for the new state, such
 * as loading sprites, setting portrait styles or scoring. paint draws the current state and
 * advances its animation counters, often queuing the next state when an animation ends; handleKey
 * reacts to keys and also drives computer turns and delay countdowns; tick ages portrait
 * animations and speech bubbles. The Table in hand holds cards, bids and plays, while activeSeat,
 * actionTimer and animFrame carry turn and timing state between these entry points, and seat 0 is
 * the only seat driven by keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses its GameScreen's sheets, sounds and profile data throughout. The integer state picks the
 * branch taken in updateState, paint, handleKey and tick, and a state without a case in one of
 * these methods does nothing there.
 */
public final class BattleScene {
    /**
     * State whose entry work has run or was skipped; paint, handleKey and tick switch on it.
     */
    private int state;
    /**
     * Next state to enter, or -1 when nothing is queued; updateState consumes it and sets it back
     * to -1.
     */
    protected int pendingState = -1;
    private int previousState = -1;
    /**
     * Per-state animation counter. Most state entries reset it to 0, and its range differs by
     * state: 0..3 in state 2, 0..200 on the results screen.
     */
    private int animFrame = 0;
    /**
     * In bidding (state 5) the bid currently offered to the player, 0..3; in effect 9 of state 15
     * it toggles between 0 and 1 to pace the speed increase.
     */
    private int turnIndex = 0;
    /**
     * Speed added to animFrame on each paint of effect 9; it grows by 5 every second paint.
     */
    private int phaseCounter = 0;
    /**
     * Seat whose turn it is: 0 is the player, whose moves come from keys, and 1 and 2 are computer
     * seats. State 2 also uses 3 as a final pause step.
     */
    private int activeSeat = 0;
    /**
     * 0 means the active seat is due to act. After an action it counts handleKey calls: the value
     * 1 triggers the move to the next seat, and it wraps to 0 at 10 in bidding or at 9 in play.
     */
    private int actionTimer = 0;
    /**
     * Cards drawn by drawHandRange since paintHand last zeroed it.
     */
    private int drawnCount = 0;
    /**
     * Position of the cursor among the player's nonzero cards; drawCursor wraps it into
     * 0..handSizes[0]-1.
     */
    private int cursorIndex = 0;
    private GameScreen game;
    private Image tableImage;
    private CardSprite faceSprites;
    private CardSprite selectSprites;
    private Table hand;
    /**
     * One bit per seat whose frame blinks; advanceTurn sets only the active seat's bit, and
     * several paths clear it.
     */
    private int flashMask = 0;
    /**
     * 0..9 counter advanced by each paintTable call; odd values draw blinking frames in the
     * highlight colour.
     */
    private int flashTick = 0;
    /**
     * 1 marks a seat whose new play is drawn once halfway between its stack start and its pile;
     * drawSeatPlay clears it after that draw.
     */
    private int[] seatRedraw = new int[3];
    // Low 16 bits: portrait animation id (frame count in the high byte), bits 16-23: badge style.
    private int[] slotStyle = new int[3];
    /**
     * Paint count within the current portrait animation; paintTable shows each frame for two steps
     * and wraps the count.
     */
    private int[] slotAnimStep = new int[3];
    /**
     * -1 for style 257, which stays until animateSlots randomly switches it. Otherwise it counts
     * ticks spent in a temporary style, which animateSlots reverts to 257 once the count passes
     * 20.
     */
    private int[] slotDelay = new int[3];
    /**
     * Speech code shown by each seat's bubble, -1 for none; showSpeech keeps at most one seat set.
     */
    private int[] speechCodes = new int[3];
    /**
     * Ticks since the bubble appeared: 1 draws it at half size, above 1 draws its text, and tick
     * clears it once it passes 20.
     */
    private int[] bubbleAge = new int[3];
    /**
     * Winning bidder, kept here while hand.leadSeat is hidden during the wait before state 6.
     */
    private int lastSeat = -1;
    /**
     * Indices 0..5 hold the final delta and stake per seat as pairs (2*seat and 2*seat+1). Indices
     * 6..11 hold the displayed copies that paint rolls towards them.
     */
    private int[] scoreValues = new int[12];
    /**
     * 54-bit suggestion from hand.playLead, one bit per card: rank index times 4 plus suit, with
     * 52 and 53 for the two jokers. 0 means the suggestion is to pass.
     */
    private long hintMask = 0L;
    /**
     * handleKey calls in state 7 while the player is due to act, since the turn began or a bubble
     * appeared. It drives idle chatter and wraps from 161 back to 40.
     */
    private int idleTicks = 0;
    /**
     * Number of handleKey calls state 13 waits before entering pendingAction.
     */
    private int timeoutLimit = 10;
    /**
     * Passed to setPendingState as the active flag when the wait in state 13 ends.
     */
    private boolean actionPending = false;
    /**
     * Target state entered when state 13's wait ends.
     */
    private int pendingAction = -1;
    /**
     * handleKey calls counted so far in state 13.
     */
    private int delayTicks = 0;
    /**
     * 0 or 1, toggled by paintTable while an effect plays in state 15. The table, the piles and
     * some effect sprites shift by three times it, which makes them jitter.
     */
    private int shakeOffset = 0;
    /**
     * 0..11 counter for the trophy animations on the results screen.
     */
    private int segmentFrame = 0;
    /**
     * Result of hand.rankOf for each seat's latest play, 0 for a pass or at the start of the
     * seat's turn. The low nibble is the hand type; bits 4-7 and 8-11 are tested against
     * thresholds.
     */
    private int[] handKinds = new int[3];
    private boolean active = true;
    /**
     * Effect animation 1..9 played by state 15, or -1 for none; handleKey picks it from the played
     * hand.
     */
    private int selectedAction = -1;
    /**
     * Result text scrolled on the results screen; empty in mode 1.
     */
    private String message = "";
    private boolean[] passedFlags = new boolean[3];
    /**
     * Delays portraitIndex so that it advances every second paint in state 16.
     */
    private int pauseCounter = 0;
    /**
     * 0..3 frame index for the three portrait effects of state 16.
     */
    private int portraitIndex = 0;
    /**
     * Step added to coverSize in state 2; it is -1, so the covers shrink.
     */
    private int direction = 1;
    /**
     * Side length of the covering squares in state 2, counting down from 8 to 0.
     */
    private int coverSize = 0;
    /**
     * Positions in the stripped bubble text where the colour switches, from extractBreakPoints.
     */
    private int[] breakPoints;
    /**
     * Wrap result for text: element 0 is the line count, and element k+1 is the character count of
     * line k.
     */
    private byte[] lineLengths;
    /**
     * Colours of the segments between break points; segments alternate, starting with plainColor.
     */
    private int plainColor = 0;
    private int markedColor = 255;
    /**
     * Current bubble line after the "@" substitution and separator removal, shared by whichever
     * seat is speaking.
     */
    private String text = "";
    /**
     * Break marker removed by extractBreakPoints. It must be one character long, since removal
     * skips one character per marker.
     */
    private String separator = "";
    /**
     * Pixel distance between bubble text lines.
     */
    private int lineHeight = 20;

    /**
     * Keeps the owning screen and a fresh Table; images and sprites stay null until state 1's
     * entry loads them.
     */
    public BattleScene(GameScreen g)
    {
      this.game = g;
      this.hand = new Table();
    }

    /**
     * Restarts per-round bookkeeping and queues state 1 with entry work enabled. It changes
     * neither state nor the Table's cards, so the old state keeps painting until the caller runs
     * updateState.
     */
    public final void reset() {
        animFrame = 0;
        turnIndex = 0;
        phaseCounter = 0;
        activeSeat = 0;
        hintMask = 0L;
        actionTimer = 0;
        drawnCount = 0;
        cursorIndex = 0;
        flashMask = 0;
        flashTick = 0;
        seatRedraw = new int[3];
        slotStyle = new int[3];
        slotAnimStep = new int[3];
        slotDelay = new int[3];
        lastSeat = -1;
        active = true;
        timeoutLimit = 10;
        actionPending = false;
        pendingAction = -1;
        delayTicks = 0;
        direction = 1;
        coverSize = 0;
        shakeOffset = 0;
        segmentFrame = 0;
        idleTicks = 0;
        for (int i = 0; i < 12; i++) {
            scoreValues[i] = 0;
        }
        // clearSpeech hides each bubble and zeroes its age.
        for (int i = 0; i < 3; i++) {
            this.clearSpeech(i);
        }
        for (int i = 0; i < 3; i++) {
            this.passedFlags[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            this.handKinds[i] = 0;
            this.speechCodes[i] = -1;
            this.bubbleAge[i] = 0;
        }
        for (int i = 0; i < 12; i++) {
            this.scoreValues[i] = 0;
        }
        this.setPendingState(1,true,false);
    }

    /**
     * Drops this scene's image and sprite references and lets the screen dispose its sheets; state
     * 1's entry reloads them from mainSheet.
     */
    public final void releaseResources()
    {
        this.tableImage = null;
        this.faceSprites = null;
        this.selectSprites = null;
        this.game.disposeSheets();
    }

    /**
     * Only records the next state. With active false, updateState still switches to it but skips
     * that state's entry work, as state 15 does when it returns to play.
     */
    private void setPendingState(int pendingState, boolean active,boolean reserved)
    {
      this.active = active;
      this.pendingState = pendingState;
    }

    /**
     * Queues state 13, which counts timeoutLimit handleKey calls and then queues pendingAction
     * with entry work enabled. This spaces out the round end (state 9 after 20 calls) and the
     * leader blink (state 6 after 10 calls).
     */
    private void startTimedState(int pendingAction,int timeoutLimit,boolean actionPending)
    {
      this.actionPending = true;
      this.timeoutLimit = timeoutLimit;
      this.pendingAction = pendingAction;
      this.setPendingState(13,true,false);
    }

    /**
     * Enters the queued state, if any, once per queued value. It must run after each
     * setPendingState for the change to take effect. A case may queue a further state (1 queues
     * 2), which waits for the next call, while state 12 can recurse to enter state 7 at once.
     */
    public final void updateState() {
        if (this.pendingState < 0) {
            return;
        }
        // pendingState is cleared before the entry work, so any state that the work queues
        // survives.
        this.previousState = this.state;
        this.state = this.pendingState;
        this.pendingState = -1;
        // An inactive switch changes the state without running the entry work below.
        if (!this.active) {
            return;
        }
        switch (this.state) {
            case 1: {
                // -1 for both arguments zeroes every slot style, so no portraits or badges show
                // until the cover animation uncovers them.
                this.dealSlots(-1, -1);
                this.tableImage = this.game.mainSheet.select(0);
                // faceSprites draws hand, table and bottom cards; selectSprites draws only the
                // enlarged cursor preview.
                this.faceSprites = new CardSprite(this.game.mainSheet.select(2), 17, 24);
                this.selectSprites = new CardSprite(this.game.mainSheet.select(1), 21, 28);
                // The player's count starts at 0 so that the state-3 deal can count it up to 17.
                this.hand.handSizes[0] = 0;
                this.hand.newRound();
                this.actionTimer = 0;
                this.activeSeat = 0;
                this.hand.dealCards(this.game.opponentIds[0]);
                this.hand.encodeHand();
                // Keep the dealt hand aside; cards are revealed one by one while dealing.
                for (int i = 0; i < 20; i++) {
                    this.hand.savedCards[i] = this.hand.cards[i];
                    this.hand.cards[i] = 0;
                }
                // State 2 starts on the next updateState call, after this one returns.
                this.setPendingState(2,true,false);
                return;
            }
            case 2: {
                this.dealSlots(-1, -1);
                // Covers start at size 8 and shrink once animFrame reaches 3; seat 0 is uncovered
                // first.
                this.direction = -1;
                this.coverSize = 8;
                this.activeSeat = 0;
                // Seat 0 gets style 257 with badge 1 right away, while paint draws the cover over
                // it.
                this.setSlotFlags(this.activeSeat, 257, 1);
                this.animFrame = 0;
                return;
            }
            case 3: {
                // Every portrait takes style 257 with badge style 2, which shows each seat's card
                // count as dealing raises it.
                this.dealSlots(257, 2);
                this.activeSeat = 0;
                this.animFrame = 0;
                this.turnIndex = 1;
                return;
            }
            case 4: {
                // Badge style 1 replaces the card counts while the bottom cards spread out.
                this.dealSlots(257, 1);
                this.animFrame = 0;
                return;
            }
            case 5: {
                this.dealSlots(257, 1);
                this.animFrame = 0;
                // The dealer bids first. forceTurn sets actionTimer to 2, so a computer dealer
                // waits until the counter climbs to 10 and wraps before bidding, while a player
                // dealer gets actionTimer 0 at once.
                this.forceTurn(this.hand.dealer);
                return;
            }
            case 6: {
                this.dealSlots(257, 1);
                this.animFrame = 0;
                return;
            }
            case 7: {
                // Play starts with every slot reset to style 257 with card-count badges; startPlay
                // has already set up the players and the first turn.
                this.dealSlots(257, 2);
                return;
            }
            // Round scoring: stakes move by the leader's delta, the player's result is recorded,
            // and the portraits show which side won.
            case 9: {
                this.faceSprites = null;
                this.selectSprites = null;
                this.animFrame = 0;
                this.turnIndex = 0;
                this.phaseCounter = 0;
                // The leader's own delta drives adjustStakes; the result record uses the player's
                // delta, where a positive value counts as a win.
                int n = this.hand.deltas[this.hand.leadSeat];
                this.game.adjustStakes(n, this.hand.leadSeat);
                this.game.recordResult(this.hand.leadSeat == 0, this.hand.deltas[0]);
                for (int i = 0; i < 3; ++i) {
                    // Final values go to indices 0..5, and the displayed copies at 6..11 start at
                    // 0, so paint rolls each number up digit by digit.
                    this.scoreValues[i << 1] = this.hand.deltas[i];
                    this.scoreValues[(i << 1) + 1] = this.game.getStake(i);
                    this.scoreValues[6 + (i << 1)] = 0;
                    this.scoreValues[6 + (i << 1) + 1] = 0;
                }
                // Style 515 goes to every seat on the winning side and 519 to the losing side; the
                // player and the leader share a side only when the player is the leader. For
                // example, if the player wins without leading, the two non-leaders get 515 and the
                // leader gets 519.
                if (this.hand.deltas[0] > 0) {
                    GameCanvas.resumeState(this.game.winSound);
                    if (this.hand.leadSeat == 0) {
                        this.setSlotFlags(0, 515, 2);
                        this.setSlotFlags(1, 519, 2);
                        this.setSlotFlags(2, 519, 2);
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            if (i != this.hand.leadSeat) {
                                this.setSlotFlags(i, 515, 2);
                            } else {
                                this.setSlotFlags(i, 519, 2);
                            }
                        }
                    }
                } else {
                    GameCanvas.resumeState(this.game.loseSound);
                    if (this.hand.leadSeat == 0) {
                        this.setSlotFlags(0, 519, 2);
                        this.setSlotFlags(1, 515, 2);
                        this.setSlotFlags(2, 515, 2);
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            if (i != this.hand.leadSeat) {
                                this.setSlotFlags(i, 519, 2);
                            } else {
                                this.setSlotFlags(i, 515, 2);
                            }
                        }
                    }
                }
                this.game.resetStreak(this.hand.deltas[0] > 0, this.game.opponentIds[0]);
                // -1 removes the leader highlight from paintTable on the results screen.
                this.hand.leadSeat = -1;
                this.message = this.game.getResultText();
                if (this.game.mode == 1) {
                    this.message = "";
                }
                // Restarts the scrolling text at its first position.
                this.game.textScrollX = 0;
                return;
            }
            case 11: {
                // The toast is shown with -1 as its duration. handleKey leaves this state for a
                // fresh deal once game.toastForever is set and a key other than 268435455 arrives.
                this.game.showToast("\u6d41\u5c40\uff01\u63095\u91cd\u65b0\u53d1\u724c\u3002", -1);
                return;
            }
            case 12: {
                this.dealSlots(257, 2);
                this.flashMask = 0;
                this.flashTick = 0;
                // When the player leads, the bottom-card screen is skipped: startPlay queues state
                // 7, and the nested updateState enters it before this call returns.
                if (this.hand.leadSeat == 0) {
                    this.startPlay();
                    this.updateState();
                    return;
                }
                // Otherwise every seat shows 17 cards while the bottom cards are revealed, and a
                // key starts play.
                for (int i = 0; i < 3; ++i) {
                    this.hand.handSizes[i] = 17;
                }
                break;
            }
            case 13: {
                // Restarts the countdown that handleKey runs in this state.
                this.delayTicks = 0;
                return;
            }
            case 14: {
                // The dialog answer is read in handleKey's state 14 case.
                this.game.showDialog("\u786e\u5b9a\u8981PASS?", true);
                return;
            }
            case 15: {
                // Frees the screen's sheets and resets the effect counters before state 15's
                // animation. Effect 3 gets its sound from paint instead of here.
                this.game.disposeSheets();
                this.animFrame = 0;
                this.turnIndex = 0;
                this.phaseCounter = 0;
                if (this.selectedAction != 3) {
                    GameCanvas.resumeState(this.game.effectSound);
                    return;
                }
                break;
            }
            case 16: {
                // Unlock screen: the card sprites are dropped, all portraits return to style 257
                // with card-count badges, and the slide-in starts from animFrame 0.
                this.game.disposeSheets();
                this.faceSprites = null;
                this.selectSprites = null;
                this.flashTick = 0;
                GameCanvas.setState(this.game.cmdLoad);
                for (int i = 0; i < 3; ++i) {
                    this.setSlotFlags(i, 257, 2);
                }
                this.game.textScrollX = 0;
                this.animFrame = 0;
                break;
            }
        }
    }

    /**
     * Applies the same portrait and badge settings to all three seats.
     */
    private void dealSlots(int a1, int a2) {
        for (int i = 0; i < 3; ++i) {
            this.setSlotFlags(i, a1, a2);
        }
    }

    /**
     * Packs a portrait style into the low 16 bits and a badge style into bits 16-23 of slotStyle;
     * a negative argument leaves its field zero. For example, 257 and 2 give 0x00020101:
     * paintTable reads low byte 1 (digitSheet frame id*10+0), 1 animation frame from bits 8-15,
     * and badge style 2.
     */
    private void setSlotFlags(int i, int a1, int a2) {
        // Seats outside 0..2, such as activeSeat 3 in state 2, are ignored.
        if (i < 0 || i > 2) {
            return;
        }
        this.slotStyle[i] = 0;
        if (a1 > -1) {
            this.slotStyle[i] |= a1 & 65535;
        }
        if (a2 > -1) {
            this.slotStyle[i] |= (a2 & 255) << 16;
        }
        // Any new setting restarts the animation. Style 257 gets delay -1 so it persists; every
        // other style starts at 0, and animateSlots reverts it to 257 once the delay passes 20.
        // Passing -1 for both arguments leaves the step and the delay untouched.
        if (a1 > -1 || a2 > -1) {
            this.slotAnimStep[i] = 0;
            if (a1 == 257) {
                this.slotDelay[i] = -1;
            } else {
                this.slotDelay[i] = 0;
            }
        }
    }

    /**
     * Draws the current state and advances its animation counters, so animations run at the paint
     * rate. Several cases queue the next state when their animation ends.
     */
    public final void paint(Graphics graphics)
    {
        switch (this.state) {
            // Cover animation: a 5x5 grid of squares over the active seat's portrait shrinks to
            // nothing, and then the next seat's cover starts.
            case 2: {
                this.paintTable(graphics);
                if (this.activeSeat <= 2) {
                    // seatPositions packs x in the low 16 bits and y in the high bits; the bubble,
                    // header and score position tables use the opposite order.
                    int x = (GameData.seatPositions[this.activeSeat] & 65535) + 2;
                    int y = (GameData.seatPositions[this.activeSeat] >> 16) + 2;
                    graphics.setColor(10272894);
                    for (int row = 0; row < 5; ++row) {
                        int cellX = x + 4;
                        int cellY = y + (row << 3) + 4;
                        for (int col = 0; col < 5; ++col) {
                            // Each square is centred on its 8-pixel cell with side coverSize/2*2,
                            // so odd sizes round down: size 7 draws 6-pixel squares.
                            graphics.fillRect(cellX - this.coverSize / 2, cellY - this.coverSize / 2, this.coverSize / 2 << 1, this.coverSize / 2 << 1);
                            cellX += 8;
                        }
                    }
                    // The confirm sound plays once per seat, when the shrinking cover reaches size
                    // 2.
                    if (this.coverSize == 2) {
                        GameCanvas.resumeState(this.game.cmdConfirm);
                    }
                    // Seats not yet reached stay fully covered by a 38-pixel block.
                    for (int i = this.activeSeat + 1; i < 3; ++i) {
                        graphics.setColor(10272894);
                        graphics.fillRect((GameData.seatPositions[i] & 65535) + 3, (GameData.seatPositions[i] >> 16) + 3, 38, 38);
                    }
                }
                // When a cover has vanished, its seat keeps style 257 with badge 1 and the next
                // seat is set up. activeSeat 3 draws no cover but runs one more full countdown as
                // a pause, and the step after it queues state 3.
                if (this.coverSize == 0) {
                    this.direction = -1;
                    this.coverSize = 8;
                    this.animFrame = 0;
                    this.setSlotFlags(this.activeSeat, 257, 1);
                    ++this.activeSeat;
                    if (this.activeSeat > 3) {
                        this.activeSeat = 0;
                        this.setPendingState(3,true,false);
                        break;
                    }
                    if (this.activeSeat <= 2) {
                        // The next seat shows its portrait without a badge until its own cover is
                        // gone.
                        this.setSlotFlags(this.activeSeat, 257, -1);
                    }
                    break;
                }
                // The first two paints hold the cover at size 8. From the third paint on,
                // coverSize drops by one per paint, and the paint after it reaches 0 moves on,
                // about 11 paints per seat.
                ++this.animFrame;
                if (this.animFrame >= 3) {
                    this.animFrame = 3;
                    this.coverSize += this.direction;
                }
                return;
            }
            // Dealing: every three paints one card goes to the active seat, with seats taking
            // turns 0, 1, 2, until seat 2 has 17 cards and state 4 is queued.
            case 3: {
                this.paintTable(graphics);
                if (this.animFrame == 2) {
                    // Each card dealt to the player reveals one saved card in a random empty slot
                    // among the first 17. The hand-size check keeps such a slot available, so the
                    // search ends.
                    if (this.activeSeat == 0 && this.hand.handSizes[0] < 17) {
                        int slot;
                        do {
                            slot = GameScreen.randomInRange(0, 16);
                        } while (this.hand.cards[slot] != 0);
                        this.hand.cards[slot] = this.hand.savedCards[slot];
                    }
                    ++this.hand.handSizes[this.activeSeat];
                    if (this.hand.handSizes[2] >= 17) {
                        this.setPendingState(4,true,false);
                        for (int i = 0; i < 3; ++i) {
                            this.hand.handSizes[i] = 17;
                        }
                    }
                }
                this.game.menuSheet.select(4);
                // The deck pile is drawn three or two images deep on alternate paints.
                for (int i = 0; i < ((this.animFrame & 1) == 0 ? 3 : 2); ++i) {
                    graphics.drawImage(this.game.menuSheet.image, 120, 124 - i * 3, 17);
                }
                if (this.animFrame > 0 && this.animFrame <= 2 && this.hand.handSizes[this.activeSeat] < 17) {
                    // The flying card's position comes from slotPositions[seat*2 + step]; for
                    // example, seat 1 at animFrame 2 uses index 3.
                    int slotIndex = (this.activeSeat << 1) + (this.animFrame - 1);
                    graphics.drawImage(this.game.menuSheet.image, GameData.slotPositions[slotIndex] & 65535, GameData.slotPositions[slotIndex] >> 16, 20);
                }
                ++this.animFrame;
                if (this.animFrame > 2) {
                    this.animFrame = 0;
                    ++this.activeSeat;
                    this.activeSeat %= 3;
                }
                this.paintHand(graphics);
                return;
            }
            case 4: {
                this.paintTable(graphics);
                // The three bottom cards spread from spacing 0 to 16 in steps of 2 over nine
                // paints, and then bidding is queued.
                this.drawBottomCards(graphics, 120, this.animFrame << 1, false);
                ++this.animFrame;
                if (this.animFrame > 8) {
                    this.setPendingState(5,true,false);
                }
                this.paintHand(graphics);
                return;
            }
            case 5: {
                this.paintTable(graphics);
                this.paintHand(graphics);
                this.drawBottomCards(graphics, 120, 15, false);
                // The bid picker shows only on the player's turn. turnIndex is the offered bid,
                // and the two arrow halves step outwards by animFrame/2 in a four-paint pulse.
                if (this.activeSeat == 0) {
                    this.game.paintLogo(graphics, 88);
                    this.game.menuSheet.select(27);
                    graphics.drawImage(this.game.menuSheet.image, 120, 120, 17);
                    this.game.menuSheet.select(28);
                    GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, 81 - this.animFrame / 2, 126, 0, 0, 11, 19);
                    GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, 148 + this.animFrame / 2, 126, 11, 0, 11, 19);
                    this.drawBid(graphics, 118, 126, this.turnIndex);
                    ++this.animFrame;
                    if (this.animFrame > 3) {
                        this.animFrame = 0;
                    }
                }
                return;
            }
            case 6: {
                this.paintTable(graphics);
                // The chosen leader's frame blinks by toggling hand.leadSeat on even frames, and is
                // restored at the end.
                this.hand.leadSeat = this.animFrame % 2 == 0 ? this.lastSeat : -1;
                ++this.animFrame;
                // After 11 paints state 12 is queued, which shows the bottom cards.
                if (this.animFrame > 10) {
                    this.hand.leadSeat = this.lastSeat;
                    this.setPendingState(12,true,false);
                }
                return;
            }
            case 7: {
                this.paintTable(graphics);
                this.paintHand(graphics);
                this.drawPlayedCards(graphics);
                this.drawCursor(graphics);
                // Each visible bubble is drawn from the shared text, wrap and break points set by
                // showSpeech, which allows one bubble at a time.
                if (this.game.speechEnabled) {
                    for (int seat = 0; seat < 3; ++seat) {
                        if (this.speechCodes[seat] <= -1) {
                            continue;
                        }
                        int hold = this.bubbleAge[seat];
                        // Multi-line bubbles are 170 pixels wide, and a single line is sized to
                        // its measured text plus 8. The height allows 22 pixels per line plus 4.
                        int width = 170;
                        int x = GameData.bubblePositions[seat] >> 16;
                        int y = GameData.bubblePositions[seat] & 65535;
                        int height = this.lineLengths[0] * 22 + 4;
                        if (this.lineLengths[0] == 1) {
                            width = GameScreen.measureText(this.text) + 8;
                        }
                        // Seat 0's bubble extends upwards from its anchor and seat 2's extends
                        // leftwards.
                        if (seat == 0) {
                            y -= height;
                        }
                        if (seat == 2) {
                            x -= width;
                        }
                        // The bubble opens at half size first.
                        if (hold == 1) {
                            width /= 2;
                            height /= 2;
                            x += width;
                            y += height;
                        }
                        if (hold > 0) {
                            // Two overlapping white rectangles form a box with notched corners.
                            // The border lines stop 8 pixels short of each corner, where the 9x9
                            // quadrants of menuSheet frame 7 are drawn.
                            graphics.setColor(16777215);
                            graphics.fillRect(x, y + 9, width, height - 18);
                            graphics.fillRect(x + 9, y, width - 18, height);
                            graphics.setColor(0);
                            graphics.drawLine(x, y + 8, x, y + height - 8);
                            graphics.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);
                            graphics.drawLine(x + 8, y, x + width - 8, y);
                            graphics.drawLine(x + 8, y + height - 1, x + width - 8, y + height - 1);
                            graphics.setColor(9226751);
                            graphics.drawLine(x + 1, y + 8, x + 1, y + height - 8);
                            graphics.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
                            graphics.drawLine(x + 8, y + 1, x + width - 8, y + 1);
                            graphics.drawLine(x + 8, y + height - 2, x + width - 8, y + height - 2);
                            this.game.menuSheet.select(7);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x, y, 0, 0, 9, 9);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x, y + height - 9, 0, 9, 9, 9);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x + width - 9, y, 9, 0, 9, 9);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x + width - 9, y + height - 9, 9, 9, 9, 9);
                        }
                        // A pointer piece is drawn at the seat's header position: frame 9 for seat
                        // 0, and the left or right 19x12 half of frame 8 for seats 1 and 2.
                        switch (seat) {
                            case 0: {
                                this.game.menuSheet.select(9);
                                graphics.drawImage(this.game.menuSheet.image, GameData.headerPositions[0] >> 16, GameData.headerPositions[0] & 65535, 20);
                                break;
                            }
                            case 1: {
                                this.game.menuSheet.select(8);
                                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, GameData.headerPositions[1] >> 16, GameData.headerPositions[1] & 65535, 0, 0, 19, 12);
                                break;
                            }
                            case 2: {
                                this.game.menuSheet.select(8);
                                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, GameData.headerPositions[2] >> 16, GameData.headerPositions[2] & 65535, 19, 0, 19, 12);
                                break;
                            }
                        }
                        if (this.bubbleAge[seat] > 1) {
                            int textX = x + 4;
                            int textY = y + 4;
                            // Segments between break points alternate between the two colours.
                            boolean plain = true;
                            // breakIndex and plain carry over between lines, so a coloured span
                            // broken by a line end keeps its colour on the next line.
                            int breakIndex = 0;
                            int lineStart = 0;
                            // Line k starts at the sum of the lengths of the lines before it, and
                            // the last line runs to the end of the text. Each break point before
                            // lineEnd ends a segment. Example: "ab|cd|e" becomes "abcde" with
                            // break points 2 and 4, drawing "ab" plain, "cd" marked and "e" plain.
                            for (int line = 0; line < this.lineLengths[0]; ++line) {
                                int drawX = textX;
                                if (line == 0) {
                                    lineStart = 0;
                                } else {
                                    lineStart += this.lineLengths[line];
                                }
                                int lineEnd;
                                if (line + 1 >= this.lineLengths[0]) {
                                    lineEnd = this.text.length();
                                } else {
                                    lineEnd = lineStart + this.lineLengths[line + 1];
                                }
                                if (lineEnd >= this.text.length()) {
                                    lineEnd = this.text.length();
                                }
                                int segmentStart = lineStart;
                                for (; this.breakPoints.length > breakIndex && lineEnd > this.breakPoints[breakIndex]; ++breakIndex) {
                                    graphics.setColor(plain ? this.plainColor : this.markedColor);
                                    plain = !plain;
                                    String segment = this.text.substring(segmentStart, this.breakPoints[breakIndex]);
                                    graphics.drawString(segment, drawX, textY + this.lineHeight * line, 20);
                                    segmentStart = this.breakPoints[breakIndex];
                                    // The next segment starts where this one's measured width
                                    // ends.
                                    drawX += GameScreen.measureText(segment);
                                }
                                if (segmentStart < lineEnd) {
                                    graphics.setColor(plain ? this.plainColor : this.markedColor);
                                    graphics.drawString(this.text.substring(segmentStart, lineEnd), drawX, textY + this.lineHeight * line, 20);
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                this.paintTable(graphics);
                this.game.menuSheet.select(10);
                for (int i = 0; i < 3; ++i) {
                    // Three summary rows show a label slice of frame 10 and the seat's summary
                    // number.
                    GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, GameData.scorePositions[i] >> 16, GameData.scorePositions[i] & 65535, 0, i * 17, 36, 17);
                    this.game.paintNumber(graphics, this.hand.summary[i], (GameData.scorePositions[i] >> 16) + 38, (GameData.scorePositions[i] & 65535) + 4, 7, false);
                }
                // An extra label row is drawn when labels[3] is not the empty literal, and the
                // literal it equals picks slice 3 or 4.
                if (this.hand.labels[3] != "") {
                    GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, GameData.scorePositions[3] >> 16, GameData.scorePositions[3] & 65535, 0, (this.hand.labels[3] == "\u6625\u5929" ? 3 : 4) * 17, 36, 17);
                }
                // A curtain 90 pixels high shrinks from the left by 10 pixels per paint. After 20
                // paints it is gone, and the trophies and rolling numbers appear.
                graphics.setColor(3502600);
                graphics.fillRect(22 + this.animFrame, 90, 200 - this.animFrame, 90);
                this.animFrame += 10;
                if (this.animFrame >= 200) {
                    this.animFrame = 200;
                    int seatX = GameData.seatPositions[0] & 65535;
                    int seatY = GameData.seatPositions[0] >> 16;
                    // Higher trophy levels fall through to also draw the lower ones.
                    switch (this.game.getTrophies(this.game.opponentIds[0])) {
                        case 0:
                        case 1:
                            break;
                        case 4: {
                            // Each trophy sprite steps through three frames, one per 4 paints of
                            // segmentFrame's 12-paint cycle.
                            this.game.menuSheet.select(29);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, seatX + 31, seatY + 4, this.segmentFrame / 4 * 19, 0, 19, 35);
                        }
                        case 3: {
                            this.game.menuSheet.select(44);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, seatX + 45, seatY + 37, this.segmentFrame / 4 * 30, 0, 30, 40);
                        }
                        case 2: {
                            this.game.menuSheet.select(46);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, seatX - 3, seatY + 3, this.segmentFrame / 4 * 22, 0, 22, 21);
                            break;
                        }
                        // Values not listed (5 and up, or negative) draw a frame with a two-frame
                        // animation that steps every 6 paints.
                        default: {
                            this.game.paintFrame(graphics, false, GameData.seatPositions[0] & 65535, GameData.seatPositions[0] >> 16, 3562778);
                            this.game.menuSheet.select(45);
                            GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, seatX + 11, seatY + 8, this.segmentFrame / 6 * 21, 0, 21, 32);
                            break;
                        }
                    }
                    ++this.segmentFrame;
                    if (this.segmentFrame >= 12) {
                        this.segmentFrame = 0;
                    }
                    for (int i = 0; i < 3; ++i) {
                        // Seats 0 and 1 show their displayed delta at the label offset, with seat
                        // 0's raised 5 pixels, and seat 2's sits at fixed x 147. Seat 0 also shows
                        // its displayed stake below.
                        int labelX = (GameData.seatPositions[i] & 65535) + GameData.labelOffsetX;
                        if (i == 2) {
                            this.game.paintNumber(graphics, this.scoreValues[10], 147, (GameData.seatPositions[2] >> 16) + GameData.labelOffsetY, 7, true);
                        } else {
                            this.game.paintNumber(graphics, this.scoreValues[(i << 1) + 6], labelX, (GameData.seatPositions[i] >> 16) + GameData.labelOffsetY - (i == 0 ? 5 : 0), 7, true);
                        }
                        if (i == 0) {
                            this.game.paintNumber(graphics, this.scoreValues[7], labelX, (GameData.seatPositions[0] >> 16) + GameData.labelOffsetY + 9, 7, false);
                        }
                    }
                    // Roll the displayed values towards the final ones one digit at a time.
                    for (int i = 0; i < 6; ++i) {
                        if (this.scoreValues[i + 6] != this.scoreValues[i]) {
                            // The digit count comes from the target. Each paint raises the lowest
                            // displayed digit that is still below the target's digit, by that
                            // digit's unit and with the target's sign. Example: target 123 from 0
                            // shows 1, 2, 3, 13, 23, 123, six paints.
                            int digits = 1;
                            for (int rest = Math.abs(this.scoreValues[i]) / 10; rest > 0; rest /= 10) {
                                ++digits;
                            }
                            for (int digit = 0; digit < digits; ++digit) {
                                // unit is 1 for digit 0 and 10 to the power of digit otherwise,
                                // built by multiplying place; digit 2 gives 100.
                                int place = 10;
                                int unit;
                                if (digit == 0) {
                                    unit = 1;
                                } else {
                                    for (int k = 0; k < digit - 1; ++k) {
                                        place *= 10;
                                    }
                                    unit = place;
                                }
                                if (Math.abs(this.scoreValues[i + 6]) / unit % 10 < Math.abs(this.scoreValues[i]) / unit % 10) {
                                    this.scoreValues[i + 6] += this.scoreValues[i] > 0 ? unit : -unit;
                                    break;
                                }
                            }
                        }
                    }
                    if (this.game.getTrophies(this.game.opponentIds[0]) != 3 && this.game.getTrophies(this.game.opponentIds[0]) != 4) {
                        this.game.paintScrollingText(graphics, this.message, 69, 243, 160, 25, 16777215, 3876352);
                        break;
                    }
                    this.game.paintScrollingText(graphics, this.message, 99, 243, 130, 25, 16777215, 3876352);
                    return;
                }
                // While the curtain is still moving, the scroll stays at its start.
                this.game.textScrollX = 0;
                break;
            }
            case 12: {
                this.paintTable(graphics);
                this.paintHand(graphics);
                this.drawBottomCards(graphics, 120, 15, true);
                return;
            }
            case 13: {
                this.paintTable(graphics);
                this.paintHand(graphics);
                this.drawPlayedCards(graphics);
                return;
            }
            case 14: {
                this.paintTable(graphics);
                this.paintHand(graphics);
                this.drawPlayedCards(graphics);
                this.drawCursor(graphics);
                break;
            }
            case 15: {
                this.paintTable(graphics);
                this.paintHand(graphics);
                this.drawPlayedCards(graphics);
                // done becomes true when the chosen effect finishes. Companion sprites are drawn
                // with advance false, so animFrame moves once per paint.
                boolean done = false;
                switch (this.selectedAction) {
                    case 1: {
                        done = this.animateDrop(graphics, true, 0, 0);
                        break;
                    }
                    case 2: {
                        this.animateDrop(graphics, false, -20, 0);
                        done = this.animateDrop(graphics, true, 20, 0);
                        break;
                    }
                    case 3: {
                        // The three sweeps start 0, 2 and 4 frames apart at different x offsets.
                        // The sound plays when the advanced frame is 2, 4 or 6, and the effect
                        // ends after 25 frames.
                        this.animateSweep(graphics, false, -20, 0, 2);
                        this.animateSweep(graphics, false, -40, 0, 4);
                        done = this.animateSweep(graphics, true, 0, 0, 0);
                        if (this.animFrame != 2 && this.animFrame != 4 && this.animFrame != 6) {
                            break;
                        }
                        GameCanvas.resumeState(this.game.cmdEnd);
                        break;
                    }
                    case 4: {
                        this.animateShake(graphics, false, -30, -10);
                        this.animateShake(graphics, false, 30, -10);
                        done = this.animateShake(graphics, true, 0, 0);
                        break;
                    }
                    // Effects 5 and 6 share the same flash animation.
                    case 5: {
                        done = this.animateFlash(graphics, true, 0, 0);
                        break;
                    }
                    case 6: {
                        done = this.animateFlash(graphics, true, 0, 0);
                        break;
                    }
                    case 7: {
                        // Effect 7 drops a sprite over six frames, then from frame 6 alternates
                        // two sprites at the landing point, adding a third from frame 10; it lasts
                        // 16 frames.
                        if (this.animFrame < 6) {
                            this.game.fontSheet.select(4 + this.animFrame % 3);
                            graphics.drawImage(this.game.fontSheet.image, 120, 4 + 35 * this.animFrame, 3);
                        }
                        int x = 120 + this.shakeOffset * 3;
                        int y = 170 + this.shakeOffset * 3;
                        if (this.animFrame < 16 && this.animFrame >= 6) {
                            this.game.fontSheet.select(7 + this.animFrame % 2);
                            graphics.drawImage(this.game.fontSheet.image, x, y, 3);
                            if (this.animFrame > 9) {
                                this.game.fontSheet.select(9 + (this.animFrame - 10) % 3);
                                graphics.drawImage(this.game.fontSheet.image, x + 3, y, 3);
                            }
                        }
                        ++this.animFrame;
                        done = this.animFrame >= 16;
                        break;
                    }
                    case 8: {
                        // Effect 8 shows fontSheet frames 0..3, each for two paints, over 8
                        // paints.
                        this.game.fontSheet.select(this.animFrame / 2);
                        graphics.drawImage(this.game.fontSheet.image, 120, 160, 3);
                        ++this.animFrame;
                        done = this.animFrame > 7;
                        break;
                    }
                    case 9: {
                        // Effect 9 rises with growing speed: animFrame gains phaseCounter on each
                        // paint, and phaseCounter grows by 5 every second paint (0, 5, 5, 10, 10,
                        // ...), until y falls below -155.
                        int y = 160 - this.animFrame;
                        this.game.fontSheet.select(39);
                        graphics.drawImage(this.game.fontSheet.image, 107, y, 20);
                        this.game.fontSheet.select(40);
                        graphics.drawImage(this.game.fontSheet.image, 105, y + 44, 20);
                        if (this.turnIndex > 0) {
                            this.game.fontSheet.select(41);
                            graphics.drawImage(this.game.fontSheet.image, 109, y + 44, 20);
                        }
                        ++this.turnIndex;
                        if (this.turnIndex > 1) {
                            this.turnIndex = 0;
                            this.phaseCounter += 5;
                        }
                        if (y < -155) {
                            done = true;
                            break;
                        }
                        this.animFrame += this.phaseCounter;
                        done = false;
                        break;
                    }
                }
                if (done) {
                    // Play resumes in state 7 without its entry work, which would reset the
                    // portraits. finishTurn then moves to the next seat or ends the round, in
                    // which case it queues state 13 in place of 7.
                    this.setPendingState(7,false,false);
                    this.finishTurn();
                    this.game.disposeSheets();
                }
                return;
            }
            case 16: {
                this.paintTable(graphics);
                int x;
                // The new character's frame slides in from x 240 by 15 pixels per paint and stops
                // at 96, after which three portrait effects play around it.
                if ((x = 240 - this.animFrame) <= 96) {
                    x = 96;
                    this.drawPortraitEffect(graphics, 2, this.portraitIndex, 73, 97);
                    this.drawPortraitEffect(graphics, 1, this.portraitIndex + 3, 163, 97);
                    this.drawPortraitEffect(graphics, 0, this.portraitIndex + 1, 113, 67);
                }
                this.animFrame += 15;
                this.game.paintFrame(graphics, false, x, 107, 3562778);
                // The unlocked profile index is opponentIds[0]+1 when that id is above 2 and 3
                // otherwise; id 4 gives 5. The same expression appears in handleKey.
                this.game.paintPortraitBadge(graphics, this.game.opponentIds[0] > 2 ? this.game.opponentIds[0] + 1 : 3, x + 3, 151);
                this.game.digitSheet.select((this.game.opponentIds[0] > 2 ? this.game.opponentIds[0] + 1 : 3) * 10);
                graphics.drawImage(this.game.digitSheet.image, x + 2, 109, 20);
                this.game.fontSheet.select(35 + this.portraitIndex);
                graphics.drawImage(this.game.fontSheet.image, x + 1 + (this.game.labelOffsets[this.portraitIndex] >> 16), 122 + (this.game.labelOffsets[this.portraitIndex] & 65535), 20);
                graphics.setColor(16711680);
                this.game.paintWrappedText(graphics, new StringBuffer().append("\u60a8\u6709\u65b0\u7684\u89d2\u8272|").append(this.game.profiles[this.game.opponentIds[0] > 2 ? this.game.opponentIds[0] + 1 : 3].name).append("|\u53ef\u4ee5\u4f7f\u7528\u4e86\uff01").toString(), "|", 73, 197, 153, 36, 16773120, 16711680);
                // portraitIndex advances on every second paint and wraps after 3.
                if (this.pauseCounter < 1) {
                    ++this.pauseCounter;
                    break;
                }
                this.pauseCounter = 0;
                ++this.portraitIndex;
                if (this.portraitIndex >= 4) {
                    this.portraitIndex = 0;
                }
                return;
            }
        }
    }

    /**
     * Reacts to a key for the current state. It also runs computer bids and plays, the delays
     * after actions and state 13's countdown, so it must be called regularly even without a press.
     * States 7 and 11 skip their key-only steps for 268435455.
     */
    public final void handleKey(int key)
    {
        switch (this.state) {
            // Any of these keys, among them the 5 key (53), skips the dealing animation: all hands
            // count as full and the bottom-card spread is queued.
            case 3: {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: {
                        this.hand.encodeHand();
                        for (int i = 0; i < 3; ++i) {
                            this.hand.handSizes[i] = 17;
                        }
                        this.setPendingState(4,true,false);
                        break;
                    }
                }
                return;
            }
            case 5: {
                // actionTimer 0 means the active seat must bid now; otherwise this call only
                // counts the delay after the last bid.
                if (this.actionTimer == 0) {
                    // Other seats bid through chooseBid, then the bids are checked.
                    if (this.activeSeat != 0) {
                        this.hand.chooseBid(this.activeSeat);
                        this.resolveBids();
                        break;
                    }
                    switch (key) {
                        case -7:
                            // Passing records a bid of 0.
                            this.hand.bids[0] = 0;
                            this.resolveBids();
                            break;
                        case -6:
                        case -5:
                        case 53:
                            this.hand.bids[0] = this.turnIndex;
                            this.resolveBids();
                            break;
                        case -4:
                        case 54: {
                            // Moves the offered bid up, wrapping 3 to 0, and skips values not
                            // above both other bids. 0 is always allowed, so the loop ends.
                            // Example: with bids[1] 1, bids[2] -1 and an offer of 3, a press gives
                            // 0, and the next press skips 1 and stops at 2.
                            int previous = this.turnIndex;
                            // A bid must be higher than both other bids; 0 means no bid.
                            do {
                                ++this.turnIndex;
                                this.turnIndex %= 4;
                            } while ((this.turnIndex <= this.hand.bids[2] || this.turnIndex <= this.hand.bids[1]) && this.turnIndex != 0);
                            if (previous != this.turnIndex) {
                                GameCanvas.resumeState(this.game.cmdSelect);
                            }
                            break;
                        }
                        case -3:
                        case 52: {
                            // The same search downwards; adding 4 before the modulo keeps the
                            // value in 0..3 when it drops below 0.
                            int previous = this.turnIndex;
                            do {
                                --this.turnIndex;
                                this.turnIndex += 4;
                                this.turnIndex %= 4;
                            } while ((this.turnIndex <= this.hand.bids[2] || this.turnIndex <= this.hand.bids[1]) && this.turnIndex != 0);
                            if (previous != this.turnIndex) {
                                GameCanvas.resumeState(this.game.cmdSelect);
                            }
                            break;
                        }
                        // 4097 and 4098 repeat the downward and upward searches, and 4099 repeats
                        // the confirm.
                        case 4097: {
                            int previous = this.turnIndex;
                            do {
                                --this.turnIndex;
                                this.turnIndex += 4;
                                this.turnIndex %= 4;
                            } while ((this.turnIndex <= this.hand.bids[2] || this.turnIndex <= this.hand.bids[1]) && this.turnIndex != 0);
                            if (previous != this.turnIndex) {
                                GameCanvas.resumeState(this.game.cmdSelect);
                            }
                            break;
                        }
                        case 4098: {
                            int previous = this.turnIndex;
                            do {
                                ++this.turnIndex;
                                this.turnIndex %= 4;
                            } while ((this.turnIndex <= this.hand.bids[2] || this.turnIndex <= this.hand.bids[1]) && this.turnIndex != 0);
                            if (previous != this.turnIndex) {
                                GameCanvas.resumeState(this.game.cmdSelect);
                            }
                            break;
                        }
                        case 4099:
                            this.hand.bids[0] = this.turnIndex;
                            this.resolveBids();
                            break;
                    }
                } else {
                    // After a bid, resolveBids leaves actionTimer at 1, and this call moves to the
                    // next seat. If that is the player, advanceTurn zeroes the timer; otherwise
                    // the timer climbs to 10 and wraps to 0 before the computer seat bids.
                    if (this.actionTimer == 1) {
                        this.advanceTurn(1);
                        if (this.actionTimer == 0) {
                            return;
                        }
                    }
                    ++this.actionTimer;
                    if (this.actionTimer >= 10) {
                        this.actionTimer = 0;
                    }
                }
                return;
            }
            case 7: {
                if (this.actionTimer == 0) {
                    // A computer seat starts its play with playSeat(seat, 1) and completes it with
                    // playSeat(seat, 2) on the next call, when actionTimer is 1.
                    if (this.activeSeat != 0) {
                        // Opponents use their own strategy about 60 percent of the time;
                        // otherwise strategy 1.
                        this.hand.players[this.activeSeat].m_nStrategy = GameScreen.randomInRange(1, 10) > 4 ? GameData.strategyIds[this.game.opponentIds[this.activeSeat]] : 1;
                        this.hand.playSeat((byte) this.activeSeat, 1);
                        this.flashMask = 0;
                        ++this.actionTimer;
                        break;
                    }
                    if (key != 268435455) {
                        this.game.clearToast();
                    }
                    // The player's table slot is cleared on every waiting call, so nothing shows
                    // there until a play is committed.
                    this.hand.playedCards[0] = 0L;
                    this.hand.lastCards[0] = -1;
                    ++this.idleTicks;
                    if (this.idleTicks > 160) {
                        this.idleTicks = 40;
                    }
                    // Opponents occasionally chatter while the player is idle.
                    if (this.idleTicks >= 40 && this.speechCodes[1] == -1 && this.speechCodes[2] == -1 && (this.idleTicks < 70 && this.idleTicks >= 60 || this.idleTicks > 150 && this.idleTicks <= 160)) {
                        // A random opponent seat speaks a category-0 code, built from two
                        // randomInRange(0, 1) calls.
                        this.showSpeech(GameScreen.randomInRange(1, 2), BattleScene.randomSpeechCode(0));
                    }
                    switch (key) {
                        case -7: {
                            this.clearSelection();
                            break;
                        }
                        case -6: {
                            this.game.requestState(7);
                            break;
                        }
                        case -5:
                        case 53: {
                            // collectPlay gathers the selected cards into playedCards[0]. The play
                            // is accepted only if beatsTable says it beats what is on the table.
                            this.hand.collectPlay();
                            if (this.hand.playedCards[0] != 0L) {
                                if (this.hand.beatsTable()) {
                                    // Selected cards, whose sign bit is set, leave the hand: they
                                    // are zeroed and the hand is compacted, and actionTimer 1
                                    // makes the next call resolve the play.
                                    for (int i = 0; i < 20; ++i) {
                                        if (this.hand.cards[i] < 0) {
                                            this.hand.cards[i] = 0;
                                        }
                                    }
                                    this.hand.compactCards();
                                    ++this.actionTimer;
                                    this.hand.players[0].Store();
                                    this.seatRedraw[0] = 1;
                                    this.flashMask = 0;
                                    ++this.hand.playCounts[0];
                                    this.showSpeech(0, BattleScene.randomSpeechCode(5));
                                    break;
                                }
                                // A rejected play shows a toast, plays the record sound and
                                // empties the player's table slot again.
                                this.game.showToast("\u4e0d\u80fd\u51fa\u6b64\u724c\uff01", 10);
                                GameCanvas.resumeState(this.game.cmdRecord);
                                this.hand.playedCards[0] = 0L;
                                break;
                            }
                            // With nothing selected, a pass is refused while both other seats'
                            // table slots are empty; otherwise the pass confirmation dialog
                            // follows.
                            if (this.hand.playedCards[1] == 0L && this.hand.playedCards[2] == 0L) {
                                this.game.showToast("\u4e0d\u80fd\u8fc7\u724c\uff01", 10);
                                GameCanvas.resumeState(this.game.cmdRecord);
                                this.hand.playedCards[0] = 0L;
                                break;
                            }
                            this.setPendingState(14,true,false);
                            GameCanvas.resumeState(this.game.cmdConfirm);
                            break;
                        }
                        case -4:
                        case 54: {
                            // Cursor moves are wrapped by drawCursor, and a move also restarts the
                            // enlarged preview when previews are on.
                            ++this.cursorIndex;
                            this.startCursorPreview();
                            GameCanvas.resumeState(this.game.cmdSwap);
                            break;
                        }
                        case -3:
                        case 52: {
                            --this.cursorIndex;
                            this.startCursorPreview();
                            GameCanvas.resumeState(this.game.cmdSwap);
                            break;
                        }
                        case -2:
                        case 56: {
                            // The 8 key (56) deselects the card under the cursor and the 2 key
                            // (50) selects it, by clearing or setting the sign bit.
                            if (this.hand.cards[this.cursorIndex] < 0) {
                                this.hand.cards[this.cursorIndex] = (byte) (this.hand.cards[this.cursorIndex] & ~0x80);
                            }
                            GameCanvas.resumeState(this.game.cmdBlock);
                            break;
                        }
                        case -1:
                        case 50: {
                            if (this.hand.cards[this.cursorIndex] >= 0) {
                                this.hand.cards[this.cursorIndex] = (byte) (this.hand.cards[this.cursorIndex] | 0x80);
                            }
                            GameCanvas.resumeState(this.game.cmdBlock);
                            break;
                        }
                        // The 0 key (48) applies the hint, or clears the selection first if any
                        // card is selected.
                        case 48: {
                            this.applyHint(false);
                            break;
                        }
                        case 4177:
                        case 4180: {
                            // Works like the confirm keys, but first hides the cursor preview.
                            this.game.previewTimer = 0;
                            this.hand.collectPlay();
                            if (this.hand.playedCards[0] != 0L) {
                                if (this.hand.beatsTable()) {
                                    for (int i = 0; i < 20; ++i) {
                                        if (this.hand.cards[i] < 0) {
                                            this.hand.cards[i] = 0;
                                        }
                                    }
                                    this.hand.compactCards();
                                    ++this.actionTimer;
                                    this.hand.players[0].Store();
                                    this.seatRedraw[0] = 1;
                                    this.flashMask = 0;
                                    ++this.hand.playCounts[0];
                                    this.showSpeech(0, BattleScene.randomSpeechCode(5));
                                    break;
                                }
                                this.game.showToast("\u4e0d\u80fd\u51fa\uff01", 10);
                                GameCanvas.resumeState(this.game.cmdRecord);
                                this.hand.playedCards[0] = 0L;
                                break;
                            }
                            if (this.hand.playedCards[1] == 0L && this.hand.playedCards[2] == 0L) {
                                this.game.showToast("\u4e0d\u80fd\u8fc7\u724c\uff01", 10);
                                GameCanvas.resumeState(this.game.cmdRecord);
                                this.hand.playedCards[0] = 0L;
                                break;
                            }
                            this.setPendingState(14,true,false);
                            GameCanvas.resumeState(this.game.cmdRecord);
                            break;
                        }
                        case 4178: {
                            this.applyHint(false);
                            break;
                        }
                        case 4179: {
                            this.game.requestState(7);
                            break;
                        }
                    }
                } else {
                    // actionTimer 1: resolve the active seat's play, pick an effect from its hand
                    // type, and decide whether to animate it before moving on.
                    if (this.actionTimer == 1) {
                        this.game.clearToast();
                        this.handKinds[this.activeSeat] = 0;
                        if (this.activeSeat != 0) {
                            // A computer seat finishes the play it started on the previous call.
                            this.hand.playSeat((byte) this.activeSeat, 2);
                        }
                        if (this.hand.playedCards[this.activeSeat] > 0L) {
                            if (this.activeSeat != 0) {
                                ++this.hand.playCounts[this.activeSeat];
                                this.seatRedraw[this.activeSeat] = 1;
                            }
                            GameCanvas.resumeState(this.game.cmdPlay);
                            // rankOf packs the hand type into the low nibble, and bits 4-7 and
                            // 8-11 are compared against thresholds below; for example, type 1 with
                            // bits 4-7 above 13 plays effect 1.
                            this.handKinds[this.activeSeat] = this.hand.rankOf(this.hand.playedCards[this.activeSeat]);
                            this.selectedAction = -1;
                            // Low nibble: hand type; higher nibbles: rank and length.
                            switch (this.handKinds[this.activeSeat] & 15) {
                                case 1: {
                                    if ((this.handKinds[this.activeSeat] >> 4 & 15) > 13) {
                                        this.selectedAction = 1;
                                    }
                                    break;
                                }
                                case 2: {
                                    if ((this.handKinds[this.activeSeat] >> 4 & 15) == 13) {
                                        this.selectedAction = 2;
                                    }
                                    break;
                                }
                                case 3:
                                case 4:
                                case 5: {
                                    if ((this.handKinds[this.activeSeat] >> 4 & 15) > 8) {
                                        this.selectedAction = 3;
                                    }
                                    break;
                                }
                                case 7: {
                                    if ((this.handKinds[this.activeSeat] >> 8 & 15) > 3) {
                                        this.selectedAction = 4;
                                    }
                                    break;
                                }
                                case 8: {
                                    if ((this.handKinds[this.activeSeat] >> 8 & 15) > 2) {
                                        this.selectedAction = 5;
                                    }
                                    break;
                                }
                                case 9:
                                case 10: {
                                    this.selectedAction = 6;
                                    break;
                                }
                                case 11:
                                case 12: {
                                    this.selectedAction = 7;
                                    break;
                                }
                                case 13: {
                                    this.selectedAction = 8;
                                    break;
                                }
                                case 14: {
                                    this.selectedAction = 9;
                                    break;
                                }
                            }
                            if (this.selectedAction != -1) {
                                this.setReactions();
                            }
                            // A player play that empties the hand still gets effect 7 when no
                            // other effect was chosen.
                            if (this.activeSeat == 0 && this.selectedAction == -1 && (this.hand.handSizes[this.activeSeat] <= 0 || this.hand.hands[this.activeSeat] <= 0L)) {
                                this.selectedAction = 7;
                            }
                            // With an effect, state 15 plays it and calls finishTurn when done;
                            // without one, the portraits react and the turn ends now.
                            if (this.selectedAction != -1) {
                                this.setPendingState(15,true,false);
                            } else {
                                this.setReactions();
                                this.finishTurn();
                            }
                        } else {
                            // A pass: the kind is 0, so setReactions changes nothing and
                            // finishTurn shows pass chatter.
                            this.setReactions();
                            this.finishTurn();
                        }
                        // finishTurn zeroes actionTimer when the player is next; otherwise the
                        // timer counts up to 9 and wraps to 0 before the next computer seat acts.
                        if (this.actionTimer == 0) {
                            return;
                        }
                    }
                    ++this.actionTimer;
                    if (this.actionTimer >= 9) {
                        this.actionTimer = 0;
                    }
                }
                return;
            }
            case 9: {
                // With the choice dialog open, a confirm key applies the highlighted choice after
                // scoring and saving.
                if (this.game.showDialog) {
                    switch (key) {
                        case -6:
                        case -5:
                        case 53: {
                            this.game.hideDialog();
                            this.game.computeScore();
                            this.game.saveProgress();
                            // Choice 0 continues or retries. In mode 1, when both GameCanvas
                            // checks pass, the round restarts at once with an overlay started;
                            // otherwise resources are released and state 10 is recorded, with no
                            // entry work, before a new round or session starts.
                            if (this.game.dialogChoice == 0) {
                                if (this.game.mode == 1 && GameCanvas.readPacked(3332, 1) == 0 && GameCanvas.getFlagByte(4913) < 0) {
                                    this.reset();
                                    this.game.overlay.start(1, false, false);
                                    return;
                                }
                                this.releaseResources();
                                this.pendingState = 10;
                                this.updateState();
                                if (this.game.mode == 0) {
                                    this.reset();
                                } else {
                                    this.game.startSession(1);
                                }
                            } else {
                                this.releaseResources();
                                this.pendingState = 10;
                                this.updateState();
                                this.game.requestState(this.game.mode == 0 ? 5 : 1);
                                if (this.game.mode == 0) {
                                    this.game.loadProfiles();
                                }
                            }
                            GameCanvas.resumeState(this.game.cmdConfirm);
                            break;
                        }
                        case 8193:
                        case 8194: {
                            // 8193 and 8194 act only when they name the choice already
                            // highlighted: 8193 for choice 0 and 8194 for choice 1.
                            if (this.game.dialogChoice != GameCanvas.prevKey - 8193) {
                                return;
                            }
                            this.game.hideDialog();
                            this.game.computeScore();
                            this.game.saveProgress();
                            if (this.game.dialogChoice == 0) {
                                if (this.game.mode == 1 && GameCanvas.readPacked(3332, 1) == 0 && GameCanvas.getFlagByte(4913) < 0) {
                                    this.reset();
                                    this.game.overlay.start(1, false, false);
                                    return;
                                }
                                this.releaseResources();
                                this.pendingState = 10;
                                this.updateState();
                                if (this.game.mode == 0) {
                                    this.reset();
                                } else {
                                    this.game.startSession(1);
                                }
                            } else {
                                this.releaseResources();
                                this.pendingState = 10;
                                this.updateState();
                                this.game.requestState(this.game.mode == 0 ? 5 : 1);
                                if (this.game.mode == 0) {
                                    this.game.loadProfiles();
                                }
                            }
                            GameCanvas.resumeState(this.game.cmdConfirm);
                            return;
                        }
                    }
                    return;
                }
                switch (key) {
                    case -6:
                    case -5:
                    case 53: {
                        // In mode 0, when checkUnlock passes and the next character's unlocked
                        // flag is set, the flag is cleared and saved, so the unlock screen shows
                        // once in place of the dialog.
                        if (this.game.mode == 0 && this.game.checkUnlock() && this.game.unlocked[this.game.opponentIds[0] > 2 ? this.game.opponentIds[0] + 1 : 3]) {
                            this.game.unlocked[this.game.opponentIds[0] > 2 ? this.game.opponentIds[0] + 1 : 3] = false;
                            this.setPendingState(16,true,false);
                            this.game.computeScore();
                            this.game.saveProgress();
                            return;
                        }
                        this.game.showChoiceDialog(this.game.mode == 0 ? "\u7ee7\u7eed\u6e38\u620f" : "\u518d\u8bd5\u4e00\u6b21", this.game.mode == 0 ? "\u4fdd\u5b58\u9000\u51fa" : "\u56de\u4e3b\u83dc\u5355", true);
                        break;
                    }
                }
                return;
            }
            case 11: {
                // The deal is restarted from state 1 once game.toastForever is set and a key other
                // than 268435455 arrives.
                if (this.game.toastForever && key != 268435455) {
                    this.releaseResources();
                    this.game.clearToast();
                    this.setPendingState(1,true,false);
                    return;
                }
                break;
            }
            case 12: {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: {
                        // startPlay queues state 7 for the next updateState.
                        this.startPlay();
                        break;
                    }
                }
                return;
            }
            case 13: {
                // Each call counts one tick; with timeoutLimit 10, the queued target starts on the
                // tenth call.
                ++this.delayTicks;
                if (this.delayTicks >= this.timeoutLimit) {
                    this.delayTicks = 0;
                    this.setPendingState(this.pendingAction,this.actionPending,false);
                    return;
                }
                break;
            }
            case 14: {
                if (this.game.showDialog) {
                    switch (key) {
                        case -6:
                        case -5:
                        case 53: {
                            // Choice 0 records a pass: lastCards 0 shows the pass image on the
                            // pile, and actionTimer 1 makes the next state-7 call resolve it.
                            if (this.game.dialogChoice == 0) {
                                this.hand.lastCards[0] = 0;
                                ++this.actionTimer;
                                this.showSpeech(0, BattleScene.randomSpeechCode(7));
                            }
                            GameCanvas.resumeState(this.game.cmdConfirm);
                        }
                        // Both answers close the dialog and return to play.
                        case -7: {
                            this.game.hideDialog();
                            this.setPendingState(7,true,false);
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 16: {
                switch (key) {
                    case -6:
                    case -5:
                    case 53: {
                        // Confirming ends the unlock screen: state 10 is recorded without entry
                        // work, and the screen selects the slot of the character just unlocked.
                        GameCanvas.clearState();
                        this.releaseResources();
                        this.pendingState = 10;
                        this.updateState();
                        this.game.playState = 1;
                        this.game.selectSlot(this.game.opponentIds[0] > 2 ? this.game.opponentIds[0] + 1 : 3);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs the portrait animation during dealing and play, and ages the speech bubbles during
     * play; other states do nothing here.
     */
    public final void tick() {
        switch (this.state) {
            case 3: {
                this.animateSlots();
                return;
            }
            case 7: {
                this.animateSlots();
                for (int i = 0; i < 3; ++i) {
                    if (this.speechCodes[i] > -1) {
                        ++this.bubbleAge[i];
                        if (this.bubbleAge[i] > 20) {
                            this.clearSpeech(i);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Temporary styles revert to 257 after 21 ticks. A seat in style 257 switches to style 1026
     * (low byte 2, four frames) when randomInRange(0, 100) returns more than 95.
     */
    private void animateSlots() {
        for (int i = 0; i < 3; ++i) {
            if (this.slotDelay[i] != -1) {
                ++this.slotDelay[i];
                if (this.slotDelay[i] <= 20) continue;
                this.slotDelay[i] = 0;
                this.setSlotFlags(i, 257, 2);
                continue;
            }
            if (GameScreen.randomInRange(0, 100) <= 95) continue;
            this.setSlotFlags(i, 1026, 2);
        }
    }

    /**
     * previewTimer 1 starts the enlarged card preview, which drawCursor counts up to 20.
     */
    private void startCursorPreview() {
        if (this.game.previewEnabled) {
            this.game.previewTimer = 1;
        }
    }

    /**
     * Clears the sign bit, the selection mark, on every card in the hand.
     */
    private void clearSelection() {
        for (int i = 0; i < this.hand.cards.length; ++i) {
            if (this.hand.cards[i] < 0) {
                this.hand.cards[i] = (byte) (this.hand.cards[i] & ~0x80);
            }
        }
    }

    /**
     * Ends the active seat's turn after its play or pass. It picks a speech line, and then either
     * passes the turn on or, when the seat has no cards left, scores the round and schedules the
     * results.
     */
    private void finishTurn()
    {
        int kind = this.handKinds[this.activeSeat];
        int mood = 1;
        // Mood 7 is for a pass; the hand types below change it to 2, 3 or 4 for stronger plays.
        // For example, type 1 or 2 with bits 4-7 above 12 gives 2.
        if (kind == 0 || this.hand.lastCards[this.activeSeat] == 0) {
            mood = 7;
        }
        switch (kind & 15) {
            case 1:
            case 2: {
                if ((kind >> 4 & 15) > 12) {
                    mood = 2;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                if ((kind >> 4 & 15) <= 12) {
                    if ((kind >> 4 & 15) > 11) {
                        mood = 2;
                    }
                    break;
                }
                mood = 3;
                break;
            }
            case 6: {
                if ((kind >> 8 & 15) < 8) {
                    if ((kind >> 8 & 15) >= 6) {
                        mood = 2;
                    }
                    break;
                }
                mood = 3;
                break;
            }
            case 7: {
                if ((kind >> 8 & 15) < 4) {
                    if ((kind >> 8 & 15) >= 3) {
                        mood = 2;
                    }
                    break;
                }
                mood = 3;
                break;
            }
            case 8:
            case 9:
            case 10: {
                mood = 3;
                break;
            }
            case 11:
            case 12: {
                mood = 3;
                break;
            }
            case 13:
            case 14: {
                mood = 4;
                break;
            }
        }
        int code;
        // A successful roll makes the next seat react to the play. Otherwise the active seat
        // speaks itself: category 5 when both neighbours have kind 0, 6 otherwise, and 7 after a
        // pass. A -1 result shows nothing.
        if ((code = BattleScene.randomSpeechCode(mood)) != -1 && kind != 0 && this.hand.lastCards[this.activeSeat] != 0) {
            this.showSpeech((this.activeSeat + 1) % 3, code);
        } else {
            int category;
            if (kind != 0 && this.hand.lastCards[this.activeSeat] != 0) {
                if (this.handKinds[(this.activeSeat - 1 + 3) % 3] == 0 && this.handKinds[(this.activeSeat + 1) % 3] == 0) {
                    category = 5;
                } else {
                    category = 6;
                }
            } else {
                category = 7;
            }
            int reply = BattleScene.randomSpeechCode(category);
            this.showSpeech(this.activeSeat % 3, reply);
        }
        // The round goes on while the seat still holds cards by both count and mask. The next seat
        // becomes active; a computer seat prepares its play with playSeat(seat, 0), and the player
        // gets a fresh hint when hints are on.
        if (this.hand.handSizes[this.activeSeat] > 0 && this.hand.hands[this.activeSeat] > 0L) {
            this.advanceTurn(1);
            if (this.activeSeat != 0) {
                this.hand.playSeat((byte) this.activeSeat, 0);
                return;
            }
            if (this.game.hintsEnabled) {
                this.computeHint();
            }
            return;
        }
        // Round over, because the active seat emptied its hand. Bubbles are cleared and scoreRound
        // is given that seat. Portraits show 515 for the winner, 521 for other seats that gain and
        // 519 for those that lose, and results follow after 20 handleKey calls.
        for (int i = 0; i < 3; ++i) {
            this.clearSpeech(i);
        }
        this.hand.scoreRound(this.activeSeat);
        for (int i = 0; i < 3; ++i) {
            if (this.hand.deltas[i] > 0) {
                this.setSlotFlags(i, i == this.activeSeat ? 515 : 521, 2);
            }
            if (this.hand.deltas[i] < 0) {
                this.setSlotFlags(i, 519, 2);
            }
        }
        this.seatRedraw[this.activeSeat] = 0;
        this.startTimedState(9, 20, true);
    }

    public final void computeHint() {
        this.hintMask = this.hand.playLead();
    }

    private static int randomSpeechCode(int category)
    {
        // Returns a speech code for a category, or -1 when the roll fails. Categories 1..7 succeed
        // when randomInRange(0, 99) is below 10, 20, 30, 50, 10, 10 and 20 respectively.
        // randomInRange(0, 1) then picks a shared code below 10 or the profile code 10 higher;
        // category 2, for example, gives 6 or 16.
        switch (category) {
            case 1: {
                if (GameScreen.randomInRange(0, 99) >= 10) break;
                return GameScreen.randomInRange(0, 1) == 0 ? 5 : 15;
            }
            case 2: {
                if (GameScreen.randomInRange(0, 99) >= 20) break;
                return GameScreen.randomInRange(0, 1) == 0 ? 6 : 16;
            }
            case 3: {
                if (GameScreen.randomInRange(0, 99) >= 30) break;
                return GameScreen.randomInRange(0, 1) == 0 ? 7 : 17;
            }
            case 4: {
                if (GameScreen.randomInRange(0, 99) >= 50) break;
                return GameScreen.randomInRange(0, 1) == 0 ? 8 : 18;
            }
            case 5: {
                if (GameScreen.randomInRange(0, 99) >= 10) break;
                return GameScreen.randomInRange(0, 1) == 0 ? 2 : 12;
            }
            case 6: {
                if (GameScreen.randomInRange(0, 99) >= 10) break;
                return GameScreen.randomInRange(0, 1) == 0 ? 3 : 13;
            }
            case 7: {
                if (GameScreen.randomInRange(0, 99) >= 20) break;
                return GameScreen.randomInRange(0, 1) == 0 ? 4 : 14;
            }
            // Category 0 has no roll, so it always returns a code.
            case 0: {
                return GameScreen.randomInRange(0, 1) + GameScreen.randomInRange(0, 1) * 10;
            }
        }
        return -1;
    }

    private void applyHint(boolean forceSubmit) {
        // Works as a toggle: if any card is selected, the selection is cleared. Otherwise every
        // card whose bit is set in hintMask is selected, or a toast appears when the hint is to
        // pass or hints are off.
        for (int i = 0; i < 20; ++i) {
            if (this.hand.cards[i] >= 0) continue;
            this.clearSelection();
            GameCanvas.resumeState(this.game.cmdBlock);
            return;
        }
        if (this.game.hintsEnabled) {
            if (this.hintMask == 0L) {
                this.game.showToast("\u5efa\u8baePASS\uff01", 10);
                return;
            }
            // Mark every card whose bit is set in the suggested play.
            for (int j = 0; j < 20; ++j) {
                if (this.hand.cards[j] == 0) continue;
                int bit;
                if ((this.hand.cards[j] & 7) == 4) {
                    bit = 52;
                } else if ((this.hand.cards[j] & 7) == 5) {
                    bit = 53;
                } else {
                    // Card bit = (rank field - 1) * 4 + suit, the numbering drawCardRow reads
                    // back: a card with rank field 3 and suit 2 maps to bit 10, which is drawn as
                    // suit 10&3 = 2, rank 10/4 = 2.
                    bit = ((this.hand.cards[j] >> 3 & 15) - 1 << 2) + (this.hand.cards[j] & 3);
                }
                if ((this.hintMask >> bit & 1L) > 0L) {
                    this.hand.cards[j] = (byte) (this.hand.cards[j] | 0x80);
                }
            }
            GameCanvas.resumeState(this.game.cmdBlock);
            return;
        }
        this.game.showToast("\u63d0\u793a\u672a\u5f00\u542f\uff01", 10);
        GameCanvas.resumeState(this.game.cmdRecord);
    }

    private void setReactions()
    {
        // Sets the portrait reactions to a notable play by the active seat. The two seats that are
        // not the leader form one side and the leader forms the other.
        int kind = this.handKinds[this.activeSeat];
        switch (kind & 15) {
            case 1:
            case 2: {
                if ((kind >> 4 & 15) > 12) {
                    this.setSlotFlags(this.activeSeat, GameScreen.randomInRange(0, 1) == 0 ? 515 : 1032, 2);
                    for (int i = 1; i < 3; ++i) {
                        int seat = (this.activeSeat + 3 - i) % 3;
                        // True for seats on the side opposite the active seat: both others if the
                        // active seat leads, otherwise only the leader. Those get 521, and the
                        // active seat's partner gets a random 1034 or 1029.
                        if ((seat != this.hand.leadSeat) == (this.activeSeat == this.hand.leadSeat)) {
                            this.setSlotFlags(seat, 521, 2);
                        } else {
                            this.setSlotFlags(seat, GameScreen.randomInRange(0, 1) == 0 ? 1034 : 1029, 2);
                        }
                    }
                }
                break;
            }
            case 3: {
                if ((kind >> 4 & 15) > 11) {
                    this.setSlotFlags(this.activeSeat, GameScreen.randomInRange(0, 1) == 0 ? 515 : 1032, 2);
                    for (int i = 1; i < 3; ++i) {
                        int seat = (this.activeSeat + 3 - i) % 3;
                        // Here the test is true for the active seat's partner, which gets 518 or
                        // 521, while the other side gets 519 or 1028. Example: with leader 1 and
                        // active seat 2, seat 0 gets 518 or 521 and seat 1 gets 519 or 1028.
                        if ((seat != this.hand.leadSeat) == (this.hand.leadSeat != this.activeSeat)) {
                            this.setSlotFlags(seat, GameScreen.randomInRange(0, 1) == 0 ? 518 : 521, 2);
                        } else {
                            this.setSlotFlags(seat, GameScreen.randomInRange(0, 1) == 0 ? 519 : 1028, 2);
                        }
                    }
                }
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                this.setSlotFlags(this.activeSeat, GameScreen.randomInRange(0, 1) == 0 ? 515 : 1032, 2);
                for (int i = 1; i < 3; ++i) {
                    int seat = (this.activeSeat + 3 - i) % 3;
                    if ((seat != this.hand.leadSeat) == (this.hand.leadSeat != this.activeSeat)) {
                        this.setSlotFlags(seat, GameScreen.randomInRange(0, 1) == 0 ? 518 : 521, 2);
                    } else {
                        this.setSlotFlags(seat, GameScreen.randomInRange(0, 1) == 0 ? 519 : 1028, 2);
                    }
                }
                // Plays of 8 or more cards replace those reactions with fixed ones: 1034 for the
                // partner and 1029 for the other side.
                if (this.hand.lastCards[this.activeSeat] >= 8) {
                    this.setSlotFlags(this.activeSeat, 515, 2);
                    for (int i = 1; i < 3; ++i) {
                        int seat = (this.activeSeat + 3 - i) % 3;
                        if ((seat != this.hand.leadSeat) == (this.activeSeat != this.hand.leadSeat)) {
                            this.setSlotFlags(seat, 1034, 2);
                        } else {
                            this.setSlotFlags(seat, 1029, 2);
                        }
                    }
                }
                break;
            }
            case 13: {
                this.setSlotFlags(this.activeSeat, 515, 2);
                for (int i = 1; i < 3; ++i) {
                    this.setSlotFlags((this.activeSeat + 3 - i) % 3, 518, 2);
                }
                break;
            }
            case 14: {
                this.setSlotFlags(this.activeSeat, 1032, 2);
                for (int i = 1; i < 3; ++i) {
                    this.setSlotFlags((this.activeSeat + 3 - i) % 3, 1028, 2);
                }
                break;
            }
        }
    }

    private void startPlay()
    {
        // Moves from bidding to play. The leader takes the bottom cards, each player reloads and
        // stores its hand with an empty table slot, and computer seats get their opponent's
        // strategy while seat 0 uses 0.
        this.hand.takeBottomCards();
        for (int i = 0; i < 3; ++i) {
            this.hand.players[i].LoadHand();
            this.hand.players[i].Store();
            this.hand.playedCards[i] = 0L;
            this.hand.lastCards[i] = -1;
            if (i != 0) {
                this.hand.players[i].m_nStrategy = GameData.strategyIds[this.game.opponentIds[i]];
            } else {
                this.hand.players[0].m_nStrategy = 0;
            }
        }
        this.setPendingState(7,true,false);
        // state is still the previous one here, so advanceTurn's state-7 branch does not run; the
        // loop above has already cleared the table slots. actionTimer 2 gives a computer leader a
        // pause, while a player leader acts at once.
        this.forceTurn(this.hand.leadSeat);
        if (this.activeSeat == 0 && this.game.hintsEnabled) {
            this.hintMask = this.hand.playLead();
        }
        // The hint-key toast appears once, and then hintPending is cleared.
        if (this.game.hintPending) {
            this.game.showToast("\u63090\u770b\u51fa\u724c\u63d0\u793a\u6216\u53d6\u6d88\u5df2\u9009\u724c", -1);
            this.game.hintPending = false;
        }
    }

    private void resolveBids()
    {
        // Checks the bids after one is made. Bidding ends when all three seats have bid (values
        // above -1) or the active seat bid 3. Otherwise the bid is shown on the seat's portrait
        // (style 11), and actionTimer 1 passes the turn on the next call.
        GameCanvas.resumeState(this.game.cmdConfirm);
        if (this.hand.bids[0] > -1 && this.hand.bids[1] > -1 && this.hand.bids[2] > -1 || this.hand.bids[this.activeSeat] == 3) {
            if (this.hand.bids[this.activeSeat] == 3) {
                this.hand.leadSeat = this.activeSeat;
            } else {
                // The highest bid wins, and the strict comparison gives ties to the lower seat:
                // bids 1, 2, 2 make seat 1 the leader.
                int best = -1;
                int bestSeat = -1;
                for (int i = 0; i < 3; ++i) {
                    if (this.hand.bids[i] > best) {
                        best = this.hand.bids[i];
                        bestSeat = i;
                    }
                }
                this.hand.leadSeat = bestSeat;
            }
            this.setSlotFlags(this.activeSeat, 11, 1);
            this.flashMask = 0;
            this.flashTick = 0;
            // If every seat bid 0, seat 0 wins the scan with 0, nobody leads, and the deal is
            // redone through state 11.
            if (this.hand.bids[this.hand.leadSeat] == 0) {
                this.hand.leadSeat = -1;
                this.setPendingState(11,true,false);
                return;
            }
            // hand.leadSeat stays hidden while state 13 waits; state 6 restores it from lastSeat after
            // the blink.
            this.lastSeat = this.hand.leadSeat;
            this.hand.leadSeat = -1;
            this.startTimedState(6, 10, true);
            return;
        }
        this.setSlotFlags(this.activeSeat, 11, 1);
        ++this.actionTimer;
    }

    private void advanceTurn(int n) {
        // Makes the next seat active (n > 0) or keeps the current one (n 0), and resets its
        // per-turn state: only its frame blinks, the idle ticks restart and its last kind is
        // cleared. On the player's turn actionTimer becomes 0, so the player acts at once.
        if (n > 0) {
            ++this.activeSeat;
            this.activeSeat %= 3;
        }
        this.flashMask = 1 << this.activeSeat;
        this.flashTick = 0;
        this.idleTicks = 0;
        this.handKinds[this.activeSeat] = 0;
        if (this.activeSeat == 0) {
            this.actionTimer = 0;
        }
        // In bidding the picker opens at 3 on the player's turn; in play the seat's table slot is
        // emptied as its new turn begins.
        if (this.state == 5 && this.activeSeat == 0) {
            this.animFrame = 0;
            this.turnIndex = 3;
        }
        if (this.state == 7) {
            this.hand.playedCards[this.activeSeat] = 0L;
            this.hand.lastCards[this.activeSeat] = -1;
        }
    }

    private void forceTurn(int n) {
        // Gives the turn to seat n without advancing. A computer seat is left with actionTimer 2
        // and waits until the counter wraps, while advanceTurn zeroes it for the player.
        this.activeSeat = n;
        this.actionTimer = 2;
        this.advanceTurn(0);
    }

    private void drawPortraitEffect(Graphics graphics, int row, int frame, int x, int y) {
        // Draws fontSheet frame 23 + row*4 + frame, with frames of 4 and above wrapped into 0..3;
        // row 1 with frame 3 gives 30, and frame 4 counts as 0.
        if (frame >= 4) {
            frame %= 4;
        }
        this.game.fontSheet.select(23 + (row << 2) + frame);
        graphics.drawImage(this.game.fontSheet.image, x, y, 3);
    }

    public final void paintHand(Graphics graphics)
    {
        // Lays out the player's hand in up to two rows of 16-pixel cards. The bottom row holds up
        // to 13 cards centred on the 240-pixel width: 17 cards give x = (240 - 208) / 2 - 3 = 13.
        this.drawnCount = 0;
        int x = (240 - 16 * (this.hand.handSizes[0] > 13 ? 13 : this.hand.handSizes[0]) >> 1) - 3;
        int count = 0;
        int splitIndex = 0;
        for (int i = 0; i < 20; ++i) {
            if (this.hand.cards[i] != 0) {
                ++count;
            }
            // splitIndex ends at the last array index where the count is still 13, so the bottom
            // row takes everything up to the 13th card.
            if (count == 13) {
                splitIndex = i;
            }
        }
        // More than 13 cards: the rest go on a second row above.
        if (count > 13) {
            // The remaining cards, 4 of 17, start at (160 - 64) / 2 - 3 + 70 = 115, or 40 pixels
            // further right during bidding, one row higher.
            this.drawHandRange(graphics, splitIndex + 1, 20, (160 - (count - 13 << 4) >> 1) - 3 + 70 + (this.state == 5 ? 40 : 0), 253);
            this.drawHandRange(graphics, 0, splitIndex + 1, x, 283);
            return;
        }
        this.drawHandRange(graphics, 0, 20, x, 283);
    }

    private void drawHandRange(Graphics graphics, int from, int to, int x, int y)
    {
        // Draws the nonzero cards at array indices from..to-1 left to right in 16-pixel steps,
        // lifting selected cards 5 pixels. Zero bytes are empty slots and take no space.
        for (int i = from; i < to; ++i) {
            if (this.hand.cards[i] == 0) continue;
            // Bits 0-2: suit (4 and 5 are the jokers), bits 3-6: rank + 1, sign bit: selected.
            if ((this.hand.cards[i] & 7) < 4) {
                if (this.hand.cards[i] < 0) {
                    this.faceSprites.draw(graphics, x, y - 5, this.hand.cards[i] & 7, (this.hand.cards[i] >> 3 & 15) - 1);
                } else {
                    this.faceSprites.draw(graphics, x, y, this.hand.cards[i] & 7, (this.hand.cards[i] >> 3 & 15) - 1);
                }
                x += 16;
            } else {
                switch (this.hand.cards[i] & 7) {
                    // Suit 4 is drawn from column 1 and suit 5 from column 0 of row 13.
                    case 4: {
                        if (this.hand.cards[i] < 0) {
                            this.faceSprites.draw(graphics, x, y - 5, 1, 13);
                        } else {
                            this.faceSprites.draw(graphics, x, y, 1, 13);
                        }
                        x += 16;
                        break;
                    }
                    case 5: {
                        if (this.hand.cards[i] < 0) {
                            this.faceSprites.draw(graphics, x, y - 5, 0, 13);
                        } else {
                            this.faceSprites.draw(graphics, x, y, 0, 13);
                        }
                        x += 16;
                        break;
                    }
                }
            }
            ++this.drawnCount;
        }
    }

    private void drawCursor(Graphics graphics) {
        // Draws the cursor arrow under the current card and redraws that card raised 25 pixels.
        // Positions follow paintHand's layout and assume handSizes[0] equals the number of nonzero
        // cards.
        if (this.cursorIndex >= this.hand.handSizes[0]) {
            this.cursorIndex = 0;
        }
        if (this.cursorIndex < 0) {
            this.cursorIndex = this.hand.handSizes[0] - 1;
        }
        int x = (240 - 16 * (this.hand.handSizes[0] > 13 ? 13 : this.hand.handSizes[0]) >> 1) - 3 + (this.cursorIndex << 4) + 4;
        int y = 308;
        // Cursor positions 13 and up fall on the upper row, 30 pixels higher.
        if (this.cursorIndex > 12) {
            x = (160 - (this.hand.handSizes[0] - 13 << 4) >> 1) - 3 + 70 + (this.cursorIndex - 13 << 4) + 4;
            y -= 30;
        }
        int cardIndex = 0;
        // Maps the cursor position to the array index of that nonzero card.
        for (int i = 0; i < 20; ++i) {
            if (this.hand.cards[i] == 0) continue;
            if (cardIndex == this.cursorIndex) {
                cardIndex = i;
                break;
            }
            ++cardIndex;
        }
        this.drawHandRange(graphics, cardIndex, cardIndex + 1, x - 4, y - 25);
        this.game.paintArrow(graphics, x - 2, y, 2);
        // The enlarged preview is drawn over seat 0's portrait, which paintTable leaves out while
        // it shows in state 7, and it disappears when previewTimer reaches 20.
        if (this.game.previewEnabled && this.game.previewTimer > 0) {
            int previewX = (GameData.seatPositions[0] & 65535) + 12;
            int previewY = (GameData.seatPositions[0] >> 16) + 7;
            for (int i = this.cursorIndex; i < this.cursorIndex + 1; ++i) {
                if (this.hand.cards[i] == 0) continue;
                if ((this.hand.cards[i] & 7) < 4) {
                    this.selectSprites.draw(graphics, previewX, previewY, this.hand.cards[i] & 7, (this.hand.cards[i] >> 3 & 15) - 1);
                } else {
                    switch (this.hand.cards[i] & 7) {
                        case 4: {
                            this.selectSprites.draw(graphics, previewX, previewY, 1, 13);
                            break;
                        }
                        case 5: {
                            this.selectSprites.draw(graphics, previewX, previewY, 0, 13);
                            break;
                        }
                    }
                }
            }
            ++this.game.previewTimer;
            if (this.game.previewTimer >= 20) {
                this.game.previewTimer = 0;
            }
        }
    }

    private void drawPlayedCards(Graphics graphics) {
        this.drawSeatPlay(0, graphics);
        this.drawSeatPlay(1, graphics);
        this.drawSeatPlay(2, graphics);
    }

    private void drawSeatPlay(int seat, Graphics graphics) {
        int count;
        // Draws a seat's table play: nothing for lastCards -1, the pass image for 0, otherwise up
        // to three rows of cards from playedCards. Rows hold 10 cards for the player and 6 for the
        // others, and the block is centred vertically in 38 or 56 pixels; seat 1 with 8 cards uses
        // 2 rows at offset (56 - 36) / 2 = 10.
        if ((count = this.hand.lastCards[seat]) < 0) {
            return;
        }
        int dx = this.shakeOffset * 3;
        int dy = this.shakeOffset * 3;
        if (count == 0) {
            this.game.menuSheet.select(39);
            graphics.drawImage(this.game.menuSheet.image, (GameData.pilePositions[seat] & 65535) + dx, (GameData.pilePositions[seat] >> 16) + dy, 20);
            return;
        }
        int perRow = seat == 0 ? 10 : 6;
        int rows = count / perRow + (count % perRow == 0 ? 0 : 1);
        int x = GameData.stackPositions[seat] & 65535;
        int y = (GameData.stackPositions[seat] >> 16) + (56 - rows * 18 >> 1);
        if (seat == 0) {
            y = (GameData.stackPositions[seat] >> 16) + (38 - rows * 18 >> 1);
        }
        // A fresh play starts halfway between the seat and its pile.
        if (this.seatRedraw[seat] == 1) {
            // Seat 0's pile is approached horizontally and the others vertically. The flag is
            // cleared, so the next paint draws the play in place.
            if (seat == 0) {
                x -= (x - GameData.stackStart[seat]) / 2;
            } else {
                y -= (y - GameData.stackStart[seat]) / 2;
            }
            this.seatRedraw[seat] = 0;
        }
        int drawX = x + dx;
        int drawY = y + dy;
        if (count > perRow << 1) {
            // Each row starts at the bit after the previous row's last card; more than 2*perRow
            // cards draw a third row of up to perRow.
            this.drawCardRow(graphics, seat, this.drawCardRow(graphics, seat, this.drawCardRow(graphics, seat, 0, perRow, drawX, drawY), perRow, drawX, drawY + 18), perRow, drawX, drawY + 18 + 18);
            return;
        }
        if (count > perRow) {
            this.drawCardRow(graphics, seat, this.drawCardRow(graphics, seat, 0, perRow, drawX, drawY), count - perRow, drawX, drawY + 18);
            return;
        }
        this.drawCardRow(graphics, seat, 0, count, drawX, drawY);
    }

    private int drawCardRow(Graphics graphics, int seat, int startBit, int maxCards, int x, int y)
    {
        // Draws up to maxCards set bits of the seat's playedCards, starting at startBit and
        // centred on x (start x = x - maxCards*8). Returning 54 when nothing was drawn leaves
        // later rows empty.
        int drawX = x - (maxCards << 4 >> 1);
        int drawn = 0;
        int lastBit = -1;
        if (this.hand.playedCards[seat] != 0L) {
            for (int bit = startBit; bit < 54 && drawn < maxCards; ++bit) {
                if ((this.hand.playedCards[seat] >> bit & 1L) <= 0L) continue;
                ++drawn;
                lastBit = bit;
                if (bit == 52) {
                    this.faceSprites.draw(graphics, drawX, y, 1, 13);
                    drawX += 16;
                    continue;
                }
                if (bit == 53) {
                    this.faceSprites.draw(graphics, drawX, y, 0, 13);
                    drawX += 16;
                    continue;
                }
                // Bit b is drawn as suit b&3 and rank b/4.
                this.faceSprites.draw(graphics, drawX, y, bit & 3, bit / 4);
                drawX += 16;
            }
        }
        // Returns the bit to continue from on the next row.
        if (lastBit == -1) {
            return 54;
        }
        return lastBit + 1;
    }

    private boolean animateDrop(Graphics graphics, boolean advance, int offsetX, int offsetY)
    {
        // Effect sprite that falls for six frames (y = 10 + 30 * frame, cycling three images) and
        // then shows three landing frames at set points; it returns true once nine frames have
        // passed. With advance false it only draws, so a second copy can share animFrame.
        int y = 10;
        int x = offsetX + 120;
        if (this.animFrame < 6) {
            this.game.fontSheet.select(14 + this.animFrame % 3);
            graphics.drawImage(this.game.fontSheet.image, offsetX + 120, 10 + this.animFrame * 30, 17);
        } else if (this.animFrame < 9) {
            this.game.fontSheet.select(20 + this.animFrame - 6);
            switch (this.animFrame - 6) {
                case 0: {
                    x = 120;
                    y = 162;
                    break;
                }
                case 1: {
                    x = 124;
                    y = 158;
                    break;
                }
                case 2: {
                    x = 123;
                    y = 158;
                    break;
                }
            }
            graphics.drawImage(this.game.fontSheet.image, x + offsetX, y, 3);
        }
        if (!advance) {
            return false;
        }
        ++this.animFrame;
        if (this.animFrame >= 9) {
            return true;
        }
        return false;
    }

    private boolean animateFlash(Graphics graphics, boolean advance, int offsetX, int offsetY) {
        // Alternates a white screen on every fourth frame with a black screen carrying one of
        // three images. It advances on every call and reports done after seven frames.
        switch (this.animFrame % 4) {
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                break;
            }
            case 1:
            case 2:
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.game.fontSheet.select(17 + this.animFrame % 4 - 1);
                graphics.drawImage(this.game.fontSheet.image, 120, 0, 17);
                break;
            }
        }
        ++this.animFrame;
        if (this.animFrame >= 7) {
            return true;
        }
        return false;
    }

    private boolean animateShake(Graphics graphics, boolean advance, int offsetX, int offsetY) {
        // Cycles three images with the table jitter and reports done after nine frames when
        // advancing.
        this.game.fontSheet.select(14 + this.animFrame % 3);
        graphics.drawImage(this.game.fontSheet.image, offsetX + 120 + this.shakeOffset * 3, offsetY + 150 + this.shakeOffset * 3, 17);
        if (!advance) {
            return false;
        }
        ++this.animFrame;
        if (this.animFrame >= 9) {
            return true;
        }
        return false;
    }

    private boolean animateSweep(Graphics graphics, boolean advance, int offsetX, int offsetY, int delay)
    {
        // Draws one sweep copy that starts delay frames late, moves through two keyframes and
        // rests at (133, 150), switching to its second image once it arrives. The advancing copy
        // ends the effect after animFrame passes 24.
        if (this.animFrame - delay >= 0) {
            int x;
            int y;
            switch (this.animFrame - delay) {
                case 0: {
                    x = 178;
                    y = -1;
                    break;
                }
                case 1: {
                    x = 149;
                    y = 100;
                    break;
                }
                default: {
                    x = 133;
                    y = 150;
                    break;
                }
            }
            int drawX = x + offsetX + this.shakeOffset * 3;
            int drawY = y + this.shakeOffset * 3;
            this.game.fontSheet.select(12 + (this.animFrame - delay > 1 ? 1 : 0));
            graphics.drawImage(this.game.fontSheet.image, drawX, drawY, 20);
        }
        if (!advance) {
            return false;
        }
        ++this.animFrame;
        if (this.animFrame > 24) {
            return true;
        }
        return false;
    }

    private void drawBid(Graphics graphics, int x, int y, int bid)
    {
        // Draws a bid of 0..3 from slices of menuSheet frame 42; other values, such as -1 before a
        // seat has bid, draw nothing. Bids 1..3 share the 16-pixel slice at x, while 0 uses a
        // wider slice alone.
        this.game.menuSheet.select(42);
        switch (bid) {
            case 0: {
                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x - 14, y, 41, 0, 31, 16);
                return;
            }
            case 1: {
                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x - 8, y, 0, 0, 7, 16);
                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x, y, 25, 0, 16, 16);
                return;
            }
            case 2: {
                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x - 10, y, 7, 0, 9, 16);
                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x, y, 25, 0, 16, 16);
                return;
            }
            case 3: {
                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x - 10, y, 16, 0, 9, 16);
                GameScreen.drawImageClipped(graphics, this.game.menuSheet.image, x, y, 25, 0, 16, 16);
                break;
            }
        }
    }

    private void drawBottomCards(Graphics graphics, int centerX, int spacing, boolean reveal)
    {
        // Unrevealed, draws three card backs centred on 120 at the given spacing. Revealed, draws
        // every card bit set in hand.deck starting from x = 120 - spacing - 7 (98, 113, 128 for
        // spacing 15), with a prompt below.
        if (!reveal) {
            for (int i = 0; i < 3; ++i) {
                this.game.menuSheet.select(4);
                graphics.drawImage(this.game.menuSheet.image, 120 - spacing + i * spacing, 25, 17);
            }
            return;
        }
        this.game.paintLogo(graphics, 88);
        int x = 120 - (spacing + 7);
        for (int i = 0; i < 54; ++i) {
            if ((this.hand.deck >> i & 1L) <= 0L) continue;
            if (i == 52) {
                this.faceSprites.draw(graphics, x, 111, 1, 13);
                x += spacing;
                continue;
            }
            if (i == 53) {
                this.faceSprites.draw(graphics, x, 111, 0, 13);
                x += spacing;
                continue;
            }
            this.faceSprites.draw(graphics, x, 111, i & 3, i / 4);
            x += spacing;
        }
        graphics.setColor(16777215);
        this.game.paintScrollingText(graphics, "\u8bb0\u4f4f\u5e95\u724c\uff0c\u63095\u952e\u5f00\u59cb\u6253\u724c\uff01", 60, 136, 120, 20, 16777215, 3876352);
    }

    public final void paintTable(Graphics g)
    {
        // Draws the table, the three seat frames with their portraits, and the badges below them,
        // all shifted by the effect jitter in state 15.
        int dx = 0;
        int dy = 0;
        if (this.state == 15 && this.selectedAction != -1) {
            ++this.shakeOffset;
            if (this.shakeOffset > 1) {
                this.shakeOffset = 0;
            }
            dx = this.shakeOffset * 3;
            dy = this.shakeOffset * 3;
        }
        g.drawImage(this.tableImage, dx, dy, 20);
        for (int seat = 0; seat < 3; ++seat) {
            // A seat's frame takes the highlight colour on odd flashTick values when its flashMask
            // bit is set and no preview is running; paintFrame's flag is set for the leader's
            // seat.
            this.game.paintFrame(g, this.hand.leadSeat == seat, (GameData.seatPositions[seat] & 65535) + dx, (GameData.seatPositions[seat] >> 16) + dy, this.flashTick % 2 != 0 && (this.flashMask >> seat & 1) != 0 && this.game.previewTimer <= 0 ? 16773120 : 3562778);
            // Seat 0's portrait is left out while the card preview occupies its spot during play.
            if (seat != 0 || !this.game.previewEnabled || this.game.previewTimer <= 0 || this.state != 7) {
                int x = (GameData.seatPositions[seat] & 65535) + dx;
                int y = (GameData.seatPositions[seat] >> 16) + dy;
                if ((this.slotStyle[seat] & 255) != 0) {
                    switch (this.slotStyle[seat] & 255) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            // Styles 1..10 animate digitSheet frame opponentId*10 + style - 1,
                            // whose 40-pixel rows are the animation frames. Bits 8-15 give the
                            // frame count, and each frame shows for two steps; 1026 selects frame
                            // id*10 + 1 and cycles four rows over eight paints.
                            if (this.slotAnimStep[seat] >= (this.slotStyle[seat] >> 8 & 255) << 1) {
                                this.slotAnimStep[seat] = 0;
                            }
                            this.game.digitSheet.select(this.game.opponentIds[seat] * 10 + (this.slotStyle[seat] & 255) - 1);
                            GameScreen.drawImageClipped(g, this.game.digitSheet.image, x + 2, y + 2, 0, this.slotAnimStep[seat] / 2 * 40, 40, 40);
                            ++this.slotAnimStep[seat];
                            break;
                        }
                        case 11: {
                            // Style 11 shows the seat's bid in place of a portrait.
                            this.drawBid(g, x + 20, y + 15, this.hand.bids[seat]);
                            break;
                        }
                    }
                }
            }
        }
        ++this.flashTick;
        if (this.flashTick > 9) {
            this.flashTick = 0;
        }
        this.game.menuSheet.select(5);
        for (int seat = 0; seat < 3; ++seat) {
            // Badge style 1 draws the portrait badge; style 2 draws a card icon with the seat's
            // card count.
            if ((this.slotStyle[seat] >> 16 & 255) != 0) {
                switch (this.slotStyle[seat] >> 16 & 255) {
                    case 1: {
                        this.game.paintPortraitBadge(g, this.game.opponentIds[seat], (GameData.seatPositions[seat] & 65535) + 3 + dx, (GameData.seatPositions[seat] >> 16) + 44 + dy);
                        break;
                    }
                    case 2: {
                        this.game.menuSheet.select(5);
                        g.drawImage(this.game.menuSheet.image, (GameData.seatPositions[seat] & 65535) + 3 + dx, (GameData.seatPositions[seat] >> 16) + 44 + dy, 20);
                        this.game.paintNumber(g, this.hand.handSizes[seat], (GameData.seatPositions[seat] & 65535) + 27 + dx, (GameData.seatPositions[seat] >> 16) + 46 + dy, 7, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the speech code for the seat. A code of -1 or disabled speech leaves the bubbles
     * untouched.
     */
    private void showSpeech(int seat, int code) {
        // All bubbles are cleared first because text, breakPoints and lineLengths are shared, so
        // only the newest speaker's bubble shows; the idle chatter count restarts.
        if (code != -1 && this.game.speechEnabled) {
            for (int i = 0; i < 3; ++i) {
                this.clearSpeech(i);
            }
            this.idleTicks = 0;
            this.speechCodes[seat] = code;
            // Codes below 10 pick a shared line. Codes 10 and up pick a saying of the speaking
            // opponent's profile, offset by 10.
            if (code < 10) {
                this.text = CharacterProfile.quotes[code];
            } else {
                this.text = this.game.profiles[this.game.opponentIds[seat]].sayings[code - 10];
            }
            String comboName = "";
            // Kinds with a combination name have it substituted for "@" in the line.
            switch (this.handKinds[seat] & 15) {
                case 6: {
                    comboName = "\u987a\u5b50\uff01";
                    break;
                }
                case 7: {
                    comboName = "\u53cc\u987a\uff01";
                    break;
                }
                case 8: {
                    comboName = "\u4e09\u987a\uff01";
                    break;
                }
                case 9:
                case 10: {
                    comboName = "\u98de\u673a\u5e26\u7fc5\u8180\uff01";
                    break;
                }
                case 13: {
                    comboName = "\u70b8\u5f39\uff01";
                    break;
                }
                case 14: {
                    comboName = "\u706b\u7bad\uff01";
                    break;
                }
            }
            // A line that is just "@" needs a combination name; without one the bubble is dropped.
            if (this.text == "@" && comboName == "") {
                this.clearSpeech(seat);
                return;
            }
            // Wrapping the name in separators makes it its own colour segment: "@ x" becomes "|N|
            // x", so N is drawn in markedColor after an empty plain segment.
            if (comboName != "") {
                comboName = "|" + comboName + "|";
            }
            // "@" in a line is replaced by the name of the played combination.
            this.text = BattleScene.replaceAll(this.text, "@", comboName);
            this.lineHeight = 20;
            this.separator = "|";
            // Separators are removed before wrapping, so wrapWidths sees the text as it is drawn.
            this.breakPoints = this.extractBreakPoints();
            this.lineLengths = TextLayout.wrapWidths(this.text, 160, 5);
            // Age 0 makes the next tick show the half-size bubble (age 1), and the text appears
            // from age 2.
            this.bubbleAge[seat] = 0;
        }
    }

    private void clearSpeech(int seat) {
        // Hides the seat's bubble; the shared text and layout stay until the next showSpeech.
        this.speechCodes[seat] = -1;
        this.bubbleAge[seat] = 0;
    }

    /**
     * Replaces every occurrence of target with replacement. It skips exactly one character after
     * each match, so target must be one character long. If replacement contains target, the loop
     * never ends.
     */
    private static String replaceAll(String text, String target, String replacement) {
        int index = 0;
        while (text.indexOf(target) > -1) {
            index = text.indexOf(target);
            // Example: replaceAll("a@b@", "@", "X") gives "aXb@" and then "aXbX".
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + 1, text.length())).toString();
        }
        return text;
    }

    // Removes the separators from the text and returns their positions in the stripped text.
    private int[] extractBreakPoints()
    {
        // The first pass counts separators; "ab|cd|e" has 2.
        int count = 0;
        int from = 0;
        do {
            if ((from = this.text.indexOf(this.separator, from)) > -1) {
                ++count;
                ++from;
            }
        } while (from > -1);
        int[] points = new int[count];
        String stripped = "";
        int start = 0;
        // The second pass copies the text between separators, and points holds their positions in
        // the original text, 2 and 5 in the example.
        for (int i = 0; i < count; i++) {
            points[i] = this.text.indexOf(this.separator, start);
            stripped = new StringBuffer().append(stripped).append(this.text.substring(start, points[i])).toString();
            start = points[i] + 1;
        }
        this.text = new StringBuffer().append(stripped).append(this.text.substring(start, this.text.length())).toString();
        // Each earlier separator that was removed shifts later positions left by one, so 2 and 5
        // become 2 and 4 in "abcde".
        for (int i = 0; i < count; i++) {
            points[i] -= i;
        }
        return points;
    }
}
