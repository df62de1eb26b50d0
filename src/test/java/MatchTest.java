/*
 * Plays one practice match through with key presses, in steps that must run in name order. The
 * steps share the static canvas and screen, and each step picks up where the one before it
 * stopped. The deal and bids come first. Hands are then fixed so the play goes a known way,
 * through to a counter-spring result. A rigged spring round and an all-pass redeal follow. State
 * is read and rigged through reflected fields of the screen, the BattleScene and its Table.
 */
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A practice match from the main menu: deal, bids, play by keys against HandPlayer, result, next round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends GameHarness {
    /**
     * Reads a per-opponent stat array at the first opponent's id.
     */
    static int stat(String f) { return ((int[]) get(screen, f))[screen.opponentIds[0]]; }
    /** Main menu, 练习赛, the deal (skipped with FIRE), and seat 0's bid. */
    static void startPractice() {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        until("deal", () -> bi("state") == 3);
        press(FIRE);
        until("bidding", () -> bi("state") == 5 && bi("actionTimer") == 0 && bi("activeSeat") == 0);
    }

    @Test
    public void a_dealAndBid() {
        startPractice();
        Table t = t();
        // The three 17-card hands and the 3 bottom cards are disjoint, and together they set all
        // 54 card bits.
        for (int i = 0; i < 3; i++) assertEquals(17, Long.bitCount(t.hands[i]));
        assertEquals(3, Long.bitCount(t.deck));
        assertEquals((1L << 54) - 1, t.hands[0] | t.hands[1] | t.hands[2] | t.deck);
        assertEquals(17, codes());
        // Bidding opens on choice 3. LEFT lowers it by one, and from 3 RIGHT goes round to 0,
        // which is no bid.
        assertEquals(3, bi("turnIndex"));
        press(LEFT); assertEquals(2, bi("turnIndex"));
        press(RIGHT); press(RIGHT); assertEquals("no bid", 0, bi("turnIndex"));
        press(LEFT); press(FIRE);
        assertEquals(3, t.bids[0]);
        until("landlord shown", () -> bi("state") == 6);
        // fixed cards: seat 0 17 up to a K, seat 1 two low singles, seat 2 a rocket and 6666
        long mine = bits(16, 17, 18, 20, 21, 22, 24, 25, 26, 28, 29, 30, 32, 33, 34, 36, 40);
        // The hands are replaced after the landlord is shown but before play. This step then
        // checks that the landlord takes the replaced bottom cards.
        t.hands[0] = mine;
        t.deck = bits(1, 5, 9);
        t.hands[1] = bits(0, 4);
        t.hands[2] = bits(12, 13, 14, 15, 52, 53);
        until("play", GameHarness::myTurn);
        assertEquals(0, t.leadSeat);
        assertEquals("the landlord takes the bottom cards", mine | t.deck, t.hands[0]);
        assertEquals(20, t.handSizes[0]);
        assertEquals(20, codes());
    }

    @Test
    public void b_playByKeys() {
        Table t = t();
        // FIRE with nothing selected is turned down with a toast, because the leader may not pass.
        press(FIRE);
        toast("\u4e0d\u80fd\u8fc7\u724c\uff01");
        long hint = (Long) get(table(), "hintMask");
        assertNotEquals(0, hint);
        // Key 48 toggles the hint selection: the first press marks hintMask, and the second clears
        // every mark.
        press(48);
        assertEquals("the hint selects hintMask", hint, marked());
        press(48);
        assertEquals(0, marked());
        press(UP); press(RIGHT); press(UP);
        assertEquals(bits(40, 36), marked());
        press(FIRE);
        toast("\u4e0d\u80fd\u51fa\u6b64\u724c\uff01"); // K and Q are no pair
        assertEquals(20, codes());
        // Unmarks Q and leaves only K, so the play is a single.
        press(DOWN);
        press(FIRE);
        assertEquals(bits(40), t.playedCards[0]);
        assertEquals(19, t.handSizes[0]);
        assertEquals(19, codes());
        until("seat 0 again", GameHarness::myTurn);
        assertEquals("seat 1 passes", 0, t.lastCards[1]);
        assertEquals("seat 2 rockets", bits(52, 53), t.playedCards[2]);
        assertEquals(2, get(t, "multiplier"));
        // Moving left from the first card comes round to the last card, which is then marked.
        press(LEFT); press(LEFT); press(UP); // back past the first card to the last, 3
        assertEquals(bits(1), marked());
        press(FIRE);
        toast("\u4e0d\u80fd\u51fa\u6b64\u724c\uff01");
        assertEquals(19, codes());
        assertEquals(bits(1), marked());
        press(48);
        assertEquals(0, marked());
        press(48);
        toast("\u5efa\u8baePASS\uff01");
        press(FIRE);
        frames(1);
        assertEquals(14, bi("state"));
        assertTrue(screen.showDialog);
        assertEquals(0, screen.dialogChoice);
        // The hand is saved so the check after choosing the second dialog option can show that
        // nothing was played.
        long hand = t.hands[0];
        press(RIGHT);
        press(FIRE);
        assertFalse(screen.showDialog);
        until("\u5426 keeps the turn", GameHarness::myTurn);
        assertEquals(hand, t.hands[0]);
        assertEquals(19, codes());
        press(FIRE);
        frames(1);
        assertTrue(screen.showDialog);
        press(FIRE);
        assertFalse(screen.showDialog);
        assertEquals(0, t.lastCards[0]);
        until("result", () -> bi("state") == 9);
    }

    @Test
    public void c_counterSpringResult() {
        Table t = t();
        // Follows on from b_playByKeys: seat 2 has gone out.
        assertEquals("seat 2 goes out with 6666", bits(12, 13, 14, 15), t.playedCards[2]);
        assertArrayEquals(new int[] {1, 0, 2}, t.playCounts);
        assertEquals("\u53cd\u6625", t.labels[3]);
        assertArrayEquals(new int[] {3, 1, 1}, t.summary);
        assertEquals(8, get(t, "multiplier"));
        // The landlord's -48 is the sum of the two peasants' 24 each.
        assertArrayEquals(new int[] {-48, 24, 24}, t.deltas);
        int[] sv = (int[]) get(table(), "scoreValues");
        // Score values move step by step. The wait lasts until the first six values equal the next
        // six, which are taken to be the targets.
        until("scores", () -> java.util.Arrays.equals(copyOfRange(sv, 0, 6), copyOfRange(sv, 6, 12)));
        assertArrayEquals(new int[] {-48, 52, 24}, copyOfRange(sv, 6, 9));
        assertEquals(1, stat("asLandlordGames"));
        assertEquals(0, stat("asLandlordWins") + stat("peasantGames"));
        assertEquals(52, stat("affinity"));
        press(FIRE);
        assertTrue(screen.showDialog);
        assertEquals("\u518d\u8bd5\u4e00\u6b21", get(screen, "dialogText"));
    }

    @Test
    public void d_nextRoundSpring() {
        GameCanvas.writePacked(1, 3332, 1); // bought: practice goes on after the trial
        // Dismisses the result dialog, which leads to the next deal.
        press(FIRE);
        until("next deal", () -> bi("state") == 4);
        Table t = t();
        // The deal passes to seat 1.
        assertEquals(1, t.dealer);
        for (int i = 0; i < 3; i++) assertEquals(17, Long.bitCount(t.hands[i]));
        assertEquals(1, get(t, "multiplier"));
        springRound();
        // Only seat 0 bid. The other seats, with only 3 to 5 in hand, stayed at 0.
        assertArrayEquals(new int[] {3, 0, 0}, t.bids);
        assertEquals("\u6625\u5929", t.labels[3]);
        assertArrayEquals(new int[] {3, 1, 1}, t.summary);
        assertArrayEquals(new int[] {48, -24, -24}, t.deltas);
        assertEquals(1, stat("asLandlordWins"));
    }

    @Test
    public void e_allPassTheBidAndTheRoundIsDealtAgain() {
        // Leaves the spring round's result and waits for the next deal.
        press(FIRE);
        press(FIRE);
        until("next deal", () -> bi("state") == 4);
        Table t = t();
        // Every hand is rigged with low cards only, so no seat bids.
        t.hands[0] = bits(0, 1, 2);
        t.hands[1] = bits(4, 5, 6);
        t.hands[2] = bits(8, 9, 10);
        t.deck = bits(12, 13, 14);
        t.encodeHand();
        until("seat 0 bids", () -> bi("state") == 5 && bi("activeSeat") == 0 && bi("actionTimer") == 0);
        // Seat 0 passes, which makes all three bids 0.
        press(RIGHT_SOFT);
        until("draw", () -> bi("state") == 11);
        assertArrayEquals(new int[] {0, 0, 0}, t.bids);
        assertTrue(screen.toastForever);
        assertEquals("\u6d41\u5c40\uff01\u63095\u91cd\u65b0\u53d1\u724c\u3002", get(screen, "toastText"));
        // A few frames pass with no key pressed, to show that the draw state does not move on by
        // itself.
        frames(5);
        assertEquals("it waits for a key", 11, bi("state"));
        press(FIRE);
        until("dealt again", () -> bi("state") == 4);
        for (int i = 0; i < 3; i++) assertEquals(17, Long.bitCount(t.hands[i]));
    }
}
