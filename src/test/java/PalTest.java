import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The PAL attribute: 50 frames a second, so the sprite moves 50 pixels a second. */
public class PalTest {
    @Test
    public void palRunsFiftyFramesASecond() throws Exception {
        // This build runs at 50 frames a second.
        Host.start("test-pal.jad");
        int x = Host.sprite()[0];
        Host.key(Canvas.KEY_NUM6, 1000);
        // One pixel a frame gives 50; 4 allows for key timing.
        assertEquals(50, Host.sprite()[0] - x, 4);
    }
}
