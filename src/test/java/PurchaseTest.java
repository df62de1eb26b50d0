/*
 * Drives the purchase overlay (Overlay.state 17409) through a refused order, a cancel and a
 * delivered order. Orders go through the stub SMS Connection, whose send throws IOException until
 * deliver is set, so the first try ends at ProgressFlags.status 3 with packed value (3332, 1)
 * still 0. After a delivery that value reads 1, and closing the overlay lands on state 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseTest extends GameHarness {
    @Test
    public void unpaidPurchaseIsRefusedCancelReturnsAndDeliveredOneStartsRankedMode() {
        toMainMenu();
        press(FIRE);
        assertEquals(17409, Overlay.state);
        press(FIRE);
        until("refused", () -> ProgressFlags.status == 3);
        frames(1);
        assertEquals("still on the purchase screen, nothing bought", 17409, Overlay.state);
        assertEquals(0, GameCanvas.readPacked(3332, 1));
        // FIRE on the refused screen closes the overlay to the menu, the next FIRE reopens it, and
        // RIGHT_SOFT cancels it.
        press(FIRE);
        frames(1);
        assertEquals(0, Overlay.state);
        assertEquals(1, state());
        press(FIRE);
        press(RIGHT_SOFT);
        frames(1);
        assertEquals("取消 returns to the menu", 0, Overlay.state);
        assertEquals(1, state());

        // the service delivers only when a test says so
        org.microemu.cldc.sms.Connection.deliver = true;
        press(FIRE);
        press(FIRE);
        until("bought", () -> Overlay.state == 17409 && ProgressFlags.status == 5);
        assertEquals(1, org.microemu.cldc.sms.Connection.sent.size());
        assertArrayEquals("the order names item 01", new String[] {"sms://106651071", "SERVICE_CODE_100017310" + "01" + "000000"},
                org.microemu.cldc.sms.Connection.sent.get(0));
        assertEquals(1, GameCanvas.readPacked(3332, 1));
        press(FIRE);
        frames(1);
        assertEquals(0, Overlay.state);
        assertEquals("ranked mode's profile screen", 5, state());
    }
}
