/*
 * Turns one frame of a sprite sheet into its own image. setFrame() reads the frame's region with
 * getRGB and rebuilds it as a standalone image, with alpha only if some pixel needs it. draw()
 * then places that image with drawRegion, mirroring the stored offsets to match the transform's
 * flip and transpose bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private static short baseX = 0;
	private static short baseY = 0;
	
	private Image image;
	
	public short offsetX, offsetY;
	public short width, height;
	public short originX, originY;
	public short anchorX, anchorY;
	
	public Sprite(Image image) {
		this.image = image;
	}
	
	public final void setFrame(short[] data) {		
		offsetX = data[0]; offsetY = data[1];
		short srcX = data[2], srcY = data[3];
		width = data[4]; height = data[5];
		originX = data[6]; originY = data[7];
		anchorX = data[8]; anchorY = data[9];
		
		boolean hasAlpha = false;
		
		int imgW = width, imgH = height;
		int[] rgb = new int[imgW * imgH];
		image.getRGB(rgb, 0, imgW, srcX, srcY, imgW, imgH);
		
		// any pixel that is not fully opaque means the frame needs alpha
		for (int i = rgb.length - 1; i >= 0; i--) {
			// Only the top four alpha bits are tested, so alpha 0xF5 counts as opaque while 0xE0
			// does not.
			if ((rgb[i] & 0xF0000000) != 0xF0000000) {
				hasAlpha = true;
				break;
			}
		}
		
		image = GameBaseCanvas.createImage(rgb, imgW, imgH, hasAlpha);
	}
	
	public final void draw(Graphics g, int x, int y, int transform) {
		int dstX = x + getOffsetX(transform);
		int dstY = y + getOffsetY(transform);
		if (width > 0 && height > 0) {
			g.drawRegion(image, baseX, baseY, width, height, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static boolean isTransposed(int transform) {
		return (transform & 4) != 0;
	}

	private int getOffsetX(int transform) {
		if ((transform & 4) != 0) {
			// When transposed, x comes from the y offset, and bit 1 mirrors it: offsetY 2 with
			// height 10 gives -12.
			return (transform & 1) == 0 ? offsetY : -(offsetY + height);
		} else {
			return (transform & 2) == 0 ? offsetX : -(offsetX + width);
		}
	}

	private int getOffsetY(int transform) {
		if ((transform & 4) != 0) {
			return (transform & 2) == 0 ? offsetX : -(offsetX + width);
		} else {
			return (transform & 1) == 0 ? offsetY : -(offsetY + height);
		}
	}
}
