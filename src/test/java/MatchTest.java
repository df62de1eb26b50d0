import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A practice match from the main menu: deal, bids, play by keys against HandPlayer, result, next round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends GameHarness {
    static int stat(String f) { return ((int[]) get(screen, f))[screen.opponentIds[0]]; }
    static long bits(int... b) { long m = 0; for (int x : b) m |= 1L << x; return m; }
    /** Seat 0's selected cards (sign bit in Table.cards) as hand bits. */
    static long marked() {
        long m = 0;
        for (byte c : t().cards) if (c < 0) m |= 1L << ((c & 7) == 4 ? 52 : (c & 7) == 5 ? 53 : ((c >> 3 & 15) - 1) * 4 + (c & 3));
        return m;
    }
    static int codes() { int n = 0; for (byte c : t().cards) if (c != 0) n++; return n; }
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
        for (int i = 0; i < 3; i++) assertEquals(17, Long.bitCount(t.hands[i]));
        assertEquals(3, Long.bitCount(t.deck));
        assertEquals((1L << 54) - 1, t.hands[0] | t.hands[1] | t.hands[2] | t.deck);
        assertEquals(17, codes());
        assertEquals(3, bi("turnIndex"));
        press(LEFT); assertEquals(2, bi("turnIndex"));
        press(RIGHT); press(RIGHT); assertEquals("no bid", 0, bi("turnIndex"));
        press(LEFT); press(FIRE);
        assertEquals(3, t.bids[0]);
        until("landlord shown", () -> bi("state") == 6);
        // fixed cards: seat 0 17 up to a K, seat 1 two low singles, seat 2 a rocket and 6666
        long mine = bits(16, 17, 18, 20, 21, 22, 24, 25, 26, 28, 29, 30, 32, 33, 34, 36, 40);
        t.hands[0] = mine;
        t.deck = bits(1, 5, 9);
        t.hands[1] = bits(0, 4);
        t.hands[2] = bits(12, 13, 14, 15, 52, 53);
        until("play", GameHarness::myTurn);
        assertEquals(0, t.current);
        assertEquals("the landlord takes the bottom cards", mine | t.deck, t.hands[0]);
        assertEquals(20, t.handSizes[0]);
        assertEquals(20, codes());
    }

    @Test
    public void b_playByKeys() {
        Table t = t();
        press(FIRE);
        toast("不能过牌！");
        long hint = (Long) get(table(), "keepMask");
        assertNotEquals(0, hint);
        press(48);
        assertEquals("the hint selects keepMask", hint, marked());
        press(48);
        assertEquals(0, marked());
        press(UP); press(RIGHT); press(UP);
        assertEquals(bits(40, 36), marked());
        press(FIRE);
        toast("不能出此牌！"); // K and Q are no pair
        assertEquals(20, codes());
        press(DOWN);
        press(FIRE);
        assertEquals(bits(40), t.suitBits[0]);
        assertEquals(19, t.handSizes[0]);
        assertEquals(19, codes());
        until("seat 0 again", GameHarness::myTurn);
        assertEquals("seat 1 passes", 0, t.lastCards[1]);
        assertEquals("seat 2 rockets", bits(52, 53), t.suitBits[2]);
        assertEquals(2, get(t, "multiplier"));
        press(LEFT); press(LEFT); press(UP); // back past the first card to the last, 3
        assertEquals(bits(1), marked());
        press(FIRE);
        toast("不能出此牌！");
        assertEquals(19, codes());
        assertEquals(bits(1), marked());
        press(48);
        assertEquals(0, marked());
        press(48);
        toast("建议PASS！");
        press(FIRE);
        frames(1);
        assertEquals(14, bi("state"));
        assertTrue(screen.showDialog);
        assertEquals(0, screen.dialogChoice);
        press(FIRE);
        assertFalse(screen.showDialog);
        assertEquals(0, t.lastCards[0]);
        until("result", () -> bi("state") == 9);
    }

    @Test
    public void c_counterSpringResult() {
        Table t = t();
        assertEquals("seat 2 goes out with 6666", bits(12, 13, 14, 15), t.suitBits[2]);
        assertArrayEquals(new int[] {1, 0, 2}, t.tricksTaken);
        assertEquals("反春", t.labels[3]);
        assertArrayEquals(new int[] {3, 1, 1}, t.summary);
        assertEquals(8, get(t, "multiplier"));
        assertArrayEquals(new int[] {-48, 24, 24}, t.deltas);
        int[] sv = (int[]) get(table(), "scoreValues");
        until("scores", () -> java.util.Arrays.equals(copyOfRange(sv, 0, 6), copyOfRange(sv, 6, 12)));
        assertArrayEquals(new int[] {-48, 52, 24}, copyOfRange(sv, 6, 9));
        assertEquals(1, stat("asLandlordGames"));
        assertEquals(0, stat("asLandlordWins") + stat("peasantGames"));
        assertEquals(52, stat("affinity"));
        press(FIRE);
        assertTrue(screen.showDialog);
        assertEquals("再试一次", get(screen, "dialogText"));
    }

    @Test
    public void d_nextRoundSpring() {
        GameCanvas.writePacked(1, 3332, 1); // bought: practice goes on after the trial
        press(FIRE);
        until("next deal", () -> bi("state") == 4);
        Table t = t();
        assertEquals(1, t.dealer);
        for (int i = 0; i < 3; i++) assertEquals(17, Long.bitCount(t.hands[i]));
        assertEquals(1, get(t, "multiplier"));
        // seat 0: rocket and 2222, bottom cards AAA; the others only 3-5, so they bid 0 and never play
        t.hands[0] = bits(48, 49, 50, 51, 52, 53);
        t.deck = bits(44, 45, 46);
        t.hands[1] = bits(0, 4, 8);
        t.hands[2] = bits(1, 5, 9);
        t.encodeHand();
        until("seat 0 bids", () -> bi("state") == 5 && bi("activeSeat") == 0 && bi("actionTimer") == 0);
        assertArrayEquals(new int[] {-1, 0, 0}, t.bids);
        press(FIRE);
        until("play", GameHarness::myTurn);
        long[] hints = {bits(44, 45, 46), bits(52, 53), bits(48, 49, 50, 51)};
        for (long h : hints) {
            press(48);
            assertEquals(h, marked());
            press(FIRE);
            until("turn or result", () -> myTurn() || bi("state") == 9);
        }
        assertEquals(9, bi("state"));
        assertEquals("春天", t.labels[3]);
        assertArrayEquals(new int[] {3, 1, 1}, t.summary);
        assertArrayEquals(new int[] {48, -24, -24}, t.deltas);
        assertEquals(1, stat("asLandlordWins"));
    }
}
