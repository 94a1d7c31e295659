/*
 * Full-screen MIDP canvas that hosts the emulator. paint shows its output in one of three ways
 * chosen by Emulator.screenMode, and key presses and releases go to Emulator after translateKey.
 * Static helpers shut the program down, open bundled resources and keep one byte record per named
 * record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas
{
	public static int menuUpKey = Canvas.KEY_NUM2;
	public static int menuDownKey = Canvas.KEY_NUM8;
	public static int menuSelectKey = Canvas.KEY_NUM5;
	public static int upKey = Canvas.KEY_NUM2;
	public static int downKey = Canvas.KEY_NUM8;
	public static int leftKey = Canvas.KEY_NUM4;
	public static int rightKey = Canvas.KEY_NUM6;
	public static int upLeftKey = Canvas.KEY_NUM1;
	public static int upRightKey = Canvas.KEY_NUM3;
	public static int downLeftKey = Canvas.KEY_NUM7;
	public static int downRightKey = Canvas.KEY_NUM9;
	public static int button1Key = Canvas.KEY_NUM5;
	public static int button2Key = Canvas.KEY_NUM0;
	public static int menuKey = Canvas.KEY_POUND;
	public static int startKey = Canvas.KEY_STAR;
	public static int scrW, scrH;
	
	private Painter painter = new Painter();

	public GameScreen()
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);

		setFullScreenMode(true);
		
		// Read after full-screen mode is set, so the static size covers the whole display.
		scrW = getWidth();
		scrH = getHeight();
	}

	public static void shutdown()
	{
		// The emulator is stopped and disposed before the MIDlet is destroyed and the system
		// notified.
		Emulator.instance.stop();
		Emulator.instance.dispose();
		Emulator.midlet.destroyApp(true);
		Emulator.midlet.notifyDestroyed();
	}

	public final void refresh()
	{
		// serviceRepaints blocks until paint has run, so the frame is on screen when refresh
		// returns.
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g)
	{
		switch (Emulator.screenMode)
		{
			case 0:
				// Mode 0 copies the emulator's pixel array straight to the screen, ignoring alpha.
				g.drawRGB(Emulator.pixels, Emulator.pixelOffset, Emulator.scanLength, Emulator.screenX, Emulator.screenY, Emulator.screenWidth, Emulator.screenHeight, false);
				break;
			case 2:
				// The Graphics object is only valid during this paint call, so it is handed over
				// again every time.
				painter.graphics = g;
				Emulator.drawScreen(painter,0);
				break;
			case 1:
				painter.graphics = g;
				Emulator.instance.draw(painter);
				break;
		}
	}

	protected void keyPressed(int key)
	{
		// The raw key code is kept before translation.
		Emulator.lastKey = key;
		Emulator.keyDown(Emulator.translateKey(key));
	}

	protected void keyReleased(int key)
	{
		Emulator.keyUp(Emulator.translateKey(key));
	}

	public final String keyLabel(int code)
	{
		String s;
		if ((s = getKeyName(code)) != null)
			s = s.toUpperCase();
		return s;
	}

	public void pointerPressed(int x, int y)
	{
	}

	public void pointerReleased(int x, int y)
	{
	}
	
	public static InputStream openResource(String resource)
	{
		// The leading slash resolves the name from the root of the jar.
		return Emulator.midlet.getClass().getResourceAsStream("/"+resource);
	}
	
	public static void saveRecord(String name, byte[] record) throws RecordStoreException
	{
		RecordStore rs = RecordStore.openRecordStore(name, true);
		
		try
		{
			// The store keeps one record: the first save adds it as record 1, and later saves
			// overwrite record 1.
			if (rs.getNumRecords() <= 0)
				rs.addRecord(record, 0, record.length);
			else
				rs.setRecord(1, record, 0, record.length);
		}
		finally
		{
			// Closed in finally so a failed write still releases the store.
			rs.closeRecordStore();
		}
	}
	
	public static byte[] loadRecord(String name) throws RecordStoreException
	{
		// Opening with true creates a missing store, which then has no records, so null is
		// returned.
		RecordStore rs = RecordStore.openRecordStore(name, true);
		
		byte[] bytes = null;
		
		if (rs.getNumRecords() > 0)
			bytes = rs.getRecord(1);
		
		rs.closeRecordStore();
		
		return bytes;
	}
}
