import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The test ROM as a Master System game on the default 176x220 phone, played from start to Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /**
     * One MIDlet serves the whole class. Name order runs the tests a_ to f_, and each goes on from
     * the last one's state.
     */
    @BeforeClass
    public static void start() throws Exception {
        Host.start("test.jad");
    }

    /** What the phone shows: the screen painted into an image, as RGB. */
    static int[] screen() {
        int w = Emulator.scrW, h = Emulator.scrH;
        Image image = Image.createImage(w, h);
        Emulator.instance.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    static int shown(int x, int y) {
        return screen()[y * Emulator.scrW + x];
    }

    /** Opens the menu and moves down to an item; 5 takes it. */
    static void menu(int item) throws InterruptedException {
        // # opens the menu, and each 8 moves one item down.
        Host.key(Canvas.KEY_POUND, 0);
        for (int i = 0; i < item; i++)
            Host.key(Canvas.KEY_NUM8, 0);
    }

    @Test
    public void a_frameHasTilesSpriteAndLineInterruptScroll() {
        // Tiles are red where row + column is even; from line 96 a line interrupt scrolls one
        // tile right, so row 12 starts with column 31.
        assertEquals(Host.RED, Host.pixel(4, 4));
        assertEquals(Host.BLUE, Host.pixel(12, 4));
        assertEquals(Host.BLUE, Host.pixel(4, 12));
        assertEquals(Host.BLUE, Host.pixel(4, 100));
        assertEquals(Host.RED, Host.pixel(12, 100));
        assertArrayEquals(new int[] {124, 93}, Host.sprite());
    }

    @Test
    public void b_windowIsScaledToTheDisplayWidth() {
        // 176 / 256 of the 256x192 window: 176x132 from the top; x 6 shows frame column 8.
        assertEquals(Host.RED, shown(3, 3));
        assertEquals(Host.BLUE, shown(6, 3));
        assertEquals(Host.RED, shown(3, 131));
        assertEquals(0xFFFFFF, shown(3, 132));
    }

    @Test
    public void c_padMovesTheSpriteAPixelAFrame() throws Exception {
        int[] at = Host.sprite();
        Host.key(Canvas.KEY_NUM6, 1000);
        int[] right = Host.sprite();
        assertEquals(at[1], right[1]);
        // One pixel a frame at 60 frames a second, with 4 allowed for key timing.
        assertEquals(60, right[0] - at[0], 4);
        Host.key(Canvas.KEY_NUM7, 200);
        int[] downLeft = Host.sprite();
        assertTrue(downLeft[0] < right[0] && downLeft[1] > right[1]);
    }

    @Test
    public void d_stateLoadsBackTheSavedFrame() throws Exception {
        // Copied first, as the menu and later play change the frame.
        int[] saved = Emulator.pixels.clone();
        // Nothing saved yet: the menu says so and the game stays as it was.
        menu(2);
        int[] said = screen();
        Host.key(Canvas.KEY_NUM5, 0);
        assertEquals(1, Emulator.screenMode);
        assertFalse(Arrays.equals(said, screen()));
        // The menu's title and marker come from the sprite sheet.
        assertEquals(0x2060C0, said[6 * Emulator.scrW + Emulator.scrW / 2]);
        boolean marker = false;
        for (int y = 0; y < Emulator.scrH; y++)
            marker |= said[y * Emulator.scrW + 3] == 0xFFD000;
        assertTrue(marker);
        // The frame equals the copy after 200 ms, so the game did not move on.
        Host.key(Canvas.KEY_POUND, 200);
        assertArrayEquals(saved, Emulator.pixels);
        // Item 1 saves. Then 2 moves the sprite away from the saved frame.
        menu(1);
        Host.key(Canvas.KEY_NUM5, 0);
        Host.key(Canvas.KEY_POUND, 0);
        Host.key(Canvas.KEY_NUM2, 300);
        assertFalse(Arrays.equals(saved, Emulator.pixels));
        menu(2);
        Host.key(Canvas.KEY_NUM5, 200);
        assertArrayEquals(saved, Emulator.pixels);
    }

    @Test
    public void e_redefinedKeyDrivesThePad() throws Exception {
        // Keys asks for up first, then keeps the other seven as they are.
        menu(3);
        Host.key(Canvas.KEY_NUM5, 0);
        int[] keys = {'w', Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND};
        for (int i = 0; i < keys.length; i++)
            Host.key(keys[i], 0);
        Host.key(Canvas.KEY_POUND, 100);
        int[] at = Host.sprite();
        // 2 no longer moves the sprite up; 'w' does.
        Host.key(Canvas.KEY_NUM2, 300);
        assertArrayEquals(at, Host.sprite());
        Host.key('w', 300);
        assertTrue(Host.sprite()[1] < at[1]);
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        menu(4);
        Host.key(Canvas.KEY_NUM5, 0);
        assertFalse(Emulator.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof JavaGear);
    }
}
