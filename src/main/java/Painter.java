import javax.microedition.lcdui.Graphics;

/**
 * Holder that passes the MIDP {@link Graphics} context of the current
 * paint call on to the drawing code.
 */
public final class Painter
{
	/**
	 * The active {@link Graphics} surface for the current draw call. Set by
	 * {@link GameScreen#paint(Graphics)} before delegating to the emulator.
	 */
	public Graphics graphics;

	/**
	 * The graphics field starts null and must be set before any draw call uses it.
	 */
	public Painter()
	{
	}
}
