/*
 * Exercises Table directly, with no screens. Hands are bitmasks built by h, and rankOf's packed
 * codes are checked field by field. beatsTable is fed the three seats' last plays, and the search
 * methods get pivots derived from rankOf through piv. chooseBid, scoreRound and playSeat run on
 * hands set by the test. Some tests reuse one Table, so fields such as multiplier, bids and hands
 * carry over from one check to the next.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Table's card rules: combination codes, beating the table, the computer seats' searches, bids, scoring. */
public class TableRulesTest extends GameHarness {
    /**
     * Cards sit at bit rank * 4 + suit, so the 52 ranked cards fill bits 0 to 51 and the jokers
     * take the next two bits.
     */
    static final long BJ = 1L << 52, RJ = 1L << 53;

    /** Cards by rank (0 = the 3 ... 12 = the 2); repeats of a rank take suits 0, 1, 2, 3 in turn. */
    static long h(int... ranks) {
        int[] n = new int[13];
        long m = 0;
        // n[r] counts copies of rank r already placed, so h(4, 4) sets bits 16 and 17.
        for (int r : ranks) m |= 1L << (r * 4 + n[r]++);
        return m;
    }

    /** The pivot the computer seats pass for a play on the table: its rank field + 2. */
    static int piv(Table t, long play) { return ((t.rankOf(play) >> 4) & 15) + 2; }
    /**
     * Reads the length field in bits 8 to 11: 5 for the straight 0x516, 3 for the pair chain
     * 0x317.
     */
    static int len(Table t, long play) { return (t.rankOf(play) >> 8) & 15; }
    static int mult(Table t) { return ((Integer) get(t, "multiplier")).intValue(); }

    @Test
    public void rankOfCodesEachCombinationAndRejectsTheRest() {
        Table t = new Table();
        // rankOf puts the type in bits 0 to 3 and the lowest rank plus one in bits 4 to 7. A
        // single 3 (rank 0) is type 1 with rank field 1, so 0x11; a pair of 2s (rank 12) is type 2
        // with field 13, so 0xD2.
        assertEquals(0x11, t.rankOf(h(0)));
        assertEquals(0xF1, t.rankOf(RJ));
        assertEquals(0xD2, t.rankOf(h(12, 12)));
        assertEquals(0x63, t.rankOf(h(5, 5, 5)));
        assertEquals(0x54, t.rankOf(h(0, 4, 4, 4)));
        assertEquals(0xA5, t.rankOf(h(9, 9, 9, 1, 1)));
        // Chains add their count of ranks in bits 8 to 11. Ranks 0 to 4 give length 5, field 1 and
        // type 6, so 0x516.
        assertEquals(0x516, t.rankOf(h(0, 1, 2, 3, 4)));
        assertEquals(0x766, t.rankOf(h(5, 6, 7, 8, 9, 10, 11)));
        assertEquals(0x317, t.rankOf(h(0, 0, 1, 1, 2, 2)));
        assertEquals(0x248, t.rankOf(h(3, 3, 3, 4, 4, 4)));
        // A plane is type 8 alone, 9 with two single cards and 0xA with two pairs. Length 2 and
        // rank field 4 come from the trips of ranks 3 and 4.
        assertEquals(0x249, t.rankOf(h(3, 3, 3, 4, 4, 4, 0, 9)));
        assertEquals(0x24A, t.rankOf(h(3, 3, 3, 4, 4, 4, 0, 0, 9, 9)));
        // Four 6s (field 7) are type 0xB with two singles, 0xC with two pairs and 0xD alone as a
        // bomb.
        assertEquals(0x7B, t.rankOf(h(6, 6, 6, 6, 0, 1)));
        assertEquals(0x7C, t.rankOf(h(6, 6, 6, 6, 0, 0, 1, 1)));
        assertEquals(0x7D, t.rankOf(h(6, 6, 6, 6)));
        // The rocket codes as plain 14, with an empty rank field.
        assertEquals(14, t.rankOf(BJ | RJ));
        assertEquals("no cards", -1, t.rankOf(0));
        assertEquals("two odd cards are no pair", -1, t.rankOf(h(0, 1)));
        assertEquals("triple with two odd cards", -1, t.rankOf(h(0, 0, 0, 1, 2)));
        assertEquals("a straight may not hold the 2", -1, t.rankOf(h(8, 9, 10, 11, 12)));
        assertEquals("straight with a gap", -1, t.rankOf(h(0, 1, 2, 3, 5)));
    }

    /**
     * Fills each seat's last play and asks beatsTable whether seat 0's play stands. The cases
     * below show it is compared with seat 2's play when that is set, else with seat 1's, and that
     * it is a free lead when both are 0.
     */
    static boolean beats(Table t, long mine, long seat1, long seat2) {
        t.playedCards[0] = mine;
        t.playedCards[1] = seat1;
        t.playedCards[2] = seat2;
        return t.beatsTable();
    }

    @Test
    public void beatsTableComparesWithTheLastPlayAndDoublesForBombsAndRockets() {
        // This one Table serves every case, so the multiplier builds up. It is 1 at first and 2
        // after the bomb. The higher bomb and the rocket bring it to 8, and the refused play over
        // the rocket leaves it there.
        Table t = new Table();
        long pair5 = h(2, 2), straight = h(0, 1, 2, 3, 4);
        assertTrue("higher pair", beats(t, h(3, 3), pair5, 0));
        assertFalse("lower pair", beats(t, h(1, 1), pair5, 0));
        assertFalse("other type", beats(t, h(3, 3, 3), pair5, 0));
        // Seat 2's pair of rank 10 is the target, so a pair of rank 3 loses although it beats seat
        // 1's pair.
        assertFalse("seat 2's play is the one to beat", beats(t, h(3, 3), pair5, h(10, 10)));
        assertTrue("higher straight", beats(t, h(1, 2, 3, 4, 5), straight, 0));
        assertFalse("other straight length", beats(t, h(1, 2, 3, 4, 5, 6), straight, 0));
        assertEquals(1, mult(t));
        assertTrue("bomb over a non-bomb", beats(t, h(0, 0, 0, 0), h(12, 12), 0));
        assertEquals(2, mult(t));
        assertFalse("lower bomb", beats(t, h(0, 0, 0, 0), 0, h(1, 1, 1, 1)));
        assertTrue("higher bomb", beats(t, h(2, 2, 2, 2), 0, h(1, 1, 1, 1)));
        assertTrue("rocket over a bomb", beats(t, BJ | RJ, h(12, 12, 12, 12), 0));
        assertEquals(8, mult(t));
        assertFalse("nothing over a rocket", beats(t, h(12, 12, 12, 12), 0, BJ | RJ));
        assertEquals(8, mult(t));
        assertTrue("free lead", beats(t, h(0, 0, 0, 5), 0, 0));
        assertFalse("no free lead with an invalid hand", beats(t, h(0, 5), 0, 0));
    }

    @Test
    public void searchesReturnTheLowestPlayAboveThePivotOrMinusOne() {
        Table t = new Table();
        byte s = 1;
        t.hands[1] = h(0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 6, 9, 9, 9, 9);
        // Seat 1 holds two 0s, three 1s, three 2s, two 3s, a 4, a 5, two 6s and four 9s. A pair of
        // 0s codes 0x12, so the pivot is 1 + 2 = 3, and findPair returns suits 0 and 1 of the 1s,
        // the lowest pair above.
        assertEquals(h(1, 1), t.findPair(s, piv(t, h(0, 0))));
        assertEquals(-1L, t.findPair(s, piv(t, h(9, 9))));
        assertEquals(h(2, 2, 2), t.findTrips(s, piv(t, h(1, 1, 1))));
        assertEquals(-1L, t.findTrips(s, piv(t, h(9, 9, 9))));
        // The trips of 1s come with the lowest pair, the two 0s.
        assertEquals(h(0, 0, 1, 1, 1), t.findTripWithPair(s, piv(t, h(0, 0, 0, 5, 5))));
        long st = h(0, 1, 2, 3, 4), st2 = h(2, 3, 4, 5, 6);
        // Pivot 3 and length 5 give the straight from rank 1. For the straight from rank 2 the
        // next one would need a 7, which seat 1 lacks, so -1.
        assertEquals(h(1, 2, 3, 4, 5), t.findStraight(s, piv(t, st), len(t, st)));
        assertEquals(-1L, t.findStraight(s, piv(t, st2), len(t, st2)));
        long pc = h(0, 0, 1, 1, 2, 2);
        assertEquals(h(1, 1, 2, 2, 3, 3), t.findPairChain(s, piv(t, pc), len(t, pc)));
        long pl = h(0, 0, 0, 1, 1, 1);
        assertEquals(h(1, 1, 1, 2, 2, 2), t.findTripChain(s, piv(t, pl), len(t, pl)));
        // The trip chain of 1s and 2s has no higher one here, since seat 1 holds no trips of 3.
        assertEquals(-1L, t.findTripChain(s, piv(t, h(1, 1, 1, 2, 2, 2)), 2));
        // The four 9s are the only quad, and the kicker pairs are the lowest, the 0s and 1s.
        assertEquals(h(9, 9, 9, 9, 0, 0, 1, 1), t.findQuadWithPairs(s, piv(t, h(3, 3, 3, 3, 5, 5, 6, 6))));
        assertEquals(h(9, 9, 9, 9), t.findQuad(s, piv(t, h(3, 3, 3, 3))));
        // 0xCC sets bits 2, 3, 6 and 7: suits 2 and 3 of ranks 0 and 1, not the suits 0 and 1 that
        // h gives two copies.
        t.hands[2] = h(9, 9, 9, 9) | 0xCCL;
        assertEquals("pairs in any suits", h(9, 9, 9, 9) | 0xCCL, t.findQuadWithPairs((byte) 2, 6));
        // The shift binds before the |, so the mask marks suits 2 and 3 of ranks 8 and 9 (bits 34,
        // 35, 38 and 39) beside the plane of 1s and 2s.
        t.hands[2] = h(1, 1, 1, 2, 2, 2) | 0xCCL << 32;
        assertEquals(h(1, 1, 1, 2, 2, 2) | 0xCCL << 32, t.findPlaneWithPairs((byte) 2, 3, 2));
        assertEquals(-1L, t.findQuad(s, piv(t, h(9, 9, 9, 9))));
        // -1 until seat 1 holds both jokers.
        assertEquals(-1L, t.findJokers(s));
        t.hands[1] |= BJ | RJ;
        assertEquals(BJ | RJ, t.findJokers(s));
    }

    @Test
    public void chooseBidCountsTopCardsInHandAndDeckAndNeverMatchesAnotherBid() {
        Table t = new Table();
        t.dealer = 0;
        // The bid counts 2s and jokers in seat 1's hand together with those in deck. This hand and
        // deck hold none, so the bid is 0.
        t.hands[1] = h(0, 5, 11, 11, 11);
        t.deck = h(1, 2, 3);
        t.chooseBid(1);
        assertEquals("no 2s or jokers", 0, t.bids[1]);
        // Two 2s in hand and both jokers in deck make four, which bids 3.
        t.hands[1] = h(0, 12, 12);
        t.deck = BJ | RJ;
        t.chooseBid(1);
        assertEquals("four counted across hand and deck", 3, t.bids[1]);
        t.bids[2] = 3;
        t.chooseBid(1);
        assertEquals(0, t.bids[1]);
        // Two 2s and the black joker make three, giving 1 or 2 on each of 40 calls. Once seat 0
        // holds a bid of 2, seat 1 bids 0 every time.
        t.bids[2] = -1;
        t.deck = BJ;
        for (int i = 0; i < 40; i++) {
            t.chooseBid(1);
            assertTrue("three, not the dealer: 1 or 2", t.bids[1] == 1 || t.bids[1] == 2);
        }
        t.bids[0] = 2;
        for (int i = 0; i < 40; i++) {
            t.chooseBid(1);
            assertEquals("not above another's 2", 0, t.bids[1]);
        }
    }

    /**
     * Builds a fresh Table with seat 1 as landlord through leadSeat, then sets its bid, the
     * multiplier and all three play counts and scores the round. It checks the deltas sum to 0 and
     * each score is 100 plus its delta, so scores start at 100.
     */
    static Table scored(int bid, int mult, int winner, int... tricks) {
        Table t = new Table();
        t.leadSeat = 1;
        t.bids[1] = bid;
        set(t, "multiplier", Integer.valueOf(mult));
        System.arraycopy(tricks, 0, t.playCounts, 0, 3);
        t.scoreRound(winner);
        int[] scores = (int[]) get(t, "scores");
        assertEquals("zero-sum", 0, t.deltas[0] + t.deltas[1] + t.deltas[2]);
        for (int i = 0; i < 3; i++) assertEquals(100 + t.deltas[i], scores[i]);
        return t;
    }

    @Test
    public void scoreTrickPaysBidTimesMultiplier() {
        // Landlord seat 1 wins at bid 3, multiplier 4: each farmer pays 3 * 4 = 12 and seat 1
        // gains 24. Seat 2's play count of 0 adds nothing, and labels[3] stays empty.
        Table t = scored(3, 4, 1, 1, 6, 0);
        assertArrayEquals(new int[] {-12, 24, -12}, t.deltas);
        assertEquals("", t.labels[3]);
        // Farmer seat 2 wins at bid 2, multiplier 1: each farmer gains 2 and landlord seat 1 loses
        // 4.
        t = scored(2, 1, 2, 3, 2, 4);
        assertArrayEquals(new int[] {2, -4, 2}, t.deltas);
    }

    /** The seats' hands analysed as after the deal, the landlord given; then the seat leads. */
    static long lead(int landlord, int seat, long h0, long h1, long h2) {
        Table t = new Table();
        t.leadSeat = landlord;
        t.hands[0] = h0;
        t.hands[1] = h1;
        t.hands[2] = h2;
        // All three hands are set before any seat's LoadHand and Store run. playSeat with 1 then
        // leaves the leading seat's choice in m_nThisCard.
        for (int i = 0; i < 3; i++) {
            t.players[i].LoadHand();
            t.players[i].Store();
        }
        t.playSeat((byte) seat, 1);
        return t.players[seat].m_nThisCard;
    }

    @Test
    public void computerSeatsLeadWhatTheirHandAndTheOthersCall() {
        // Only checks that seat 2, partner of landlord 1, leads something other than 0.
        assertTrue("partner with only a straight left: a lead, no crash",
                lead(1, 2, h(0, 1, 2, 3, 4), h(1, 3, 6, 8, 10, 11), h(0, 2, 5, 7, 9)) != 0);
        assertEquals("an unbeatable four goes out with its two cards", h(6, 6, 6, 6, 0, 3),
                lead(2, 2, h(1, 1, 4, 8, 10), h(2, 3, 5, 7, 11), h(6, 6, 6, 6, 0, 3)));
        assertEquals("the seat before the landlord keeps the pair it chose", h(4, 4),
                lead(0, 2, h(1, 5, 3, 3, 11, 8), h(1, 6, 7, 8, 10, 11), h(0, 2, 9, 10, 4, 4)));
        assertEquals("a pair when the landlord holds neither pairs nor singles", h(2, 2),
                lead(1, 2, h(0, 1, 3, 5, 8, 9, 11), h(7, 7, 7) | BJ, h(2, 2, 12)));
        // Seat 1 holds the black joker and a 3 (rank 0) against landlord seat 2, who holds the red
        // joker, and leads the 3.
        assertEquals("a lone black joker is no sure lead while the landlord holds the red", h(0),
                lead(2, 1, h(5, 7, 9), BJ | h(0), RJ | h(1, 1)));
    }
}
