import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image wrapper that draws either a whole decoded image or a rectangular
 * region of an image shared with another sprite. Width and height are
 * exposed as public fields.
 */
public final class Sprite
{
	private Image image;
	public short width, height;
	private int srcX, srcY;

	public Sprite(byte[] data)
	{
		try
		{
			// If decoding fails, the exception is swallowed, leaving image null and both sizes
			// zero.
			image = Image.createImage(data, 0, data.length);
			width = (short)image.getWidth();
			height = (short)image.getHeight();
		}
		catch (Exception e)
		{
		}
	}

	public Sprite(Sprite s, int x, int y, int w, int h)
	{
		width = (short)w;
		height = (short)h;

		image = s.image;
		srcX = x;
		srcY = y;
	}

	public final void draw(Painter g, int x, int y)
	{
		g.graphics.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
