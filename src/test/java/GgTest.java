import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The Game Gear build of the test ROM: its 160x144 window in GG colours, and Start. */
public class GgTest {
    @Test
    public void windowInGgColoursAndStartOnPort0() throws Exception {
        Host.start("test-gg.jad");
        // The window starts at line 24 and column 48, where tile row 3 and column 6 is blue.
        assertEquals(Host.BLUE, Host.pixel(52, 28));
        assertEquals(Host.RED, Host.pixel(60, 28));
        // Outside the window the frame is black.
        assertEquals(0, Host.pixel(4, 4));
        // It fits the 176x220 display, so it is drawn unscaled in the middle.
        assertEquals(Host.BLUE, SmsTest.shown(8 + 4, 38 + 4));
        assertEquals(0xFFFFFF, SmsTest.shown(8 + 4, 38 - 1));
        // Start held turns the red tiles green.
        Emulator.instance.keyPressed(Canvas.KEY_STAR);
        Thread.sleep(100);
        assertEquals(Host.GREEN, Host.pixel(60, 28));
        // Pressing again and releasing ends the hold.
        Host.key(Canvas.KEY_STAR, 0);
        assertEquals(Host.RED, Host.pixel(60, 28));
    }
}
