/*
 * Checks how TileRenderer.drawTransformed turns a rotation in degrees or a flip value into Sprite
 * transforms, through a Graphics subclass that records each drawRegion call instead of drawing. An
 * image with no entry in ImageCache.cache is drawn with a single call, while an image mapped there
 * to a SpriteSheet is drawn tile by tile. The @After step empties the shared cache after every
 * test, so no test leaves entries behind for the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

public class TileRendererTest {
	/** Notes each drawRegion: the image, the Sprite transform and the place. */
	static final class Recorder extends Graphics {
		final List<Object[]> calls = new ArrayList<Object[]>();
		/**
		 * The clip starts at 1000 by 1000, so any clip the renderer reads covers every place these
		 * tests draw; setClip keeps what it is given, so a clip read back after being set is the
		 * one set.
		 */
		int cx = 0, cy = 0, cw = 1000, ch = 1000;

		public void drawRegion(Image src, int xs, int ys, int w, int h, int transform, int x, int y, int anchor) {
			// Only the image, transform, x and y are kept, as indices 0 to 3, which the assertions
			// below read.
			calls.add(new Object[] {src, Integer.valueOf(transform), Integer.valueOf(x), Integer.valueOf(y)});
		}

		public void setClip(int x, int y, int w, int h) {
			cx = x; cy = y; cw = w; ch = h;
		}

		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }
	}

	/**
	 * Only the size is given, which is all the renderer needs here to place and turn the image.
	 */
	static Image image(final int w, final int h) {
		return new Image() {
			public int getWidth() { return w; }
			public int getHeight() { return h; }
		};
	}

	@After
	public void clearCache() {
		ImageCache.cache.clear();
	}

	/**
	 * Draws a 16 by 8 plain image at (3, 4) with anchor 20 (TOP | LEFT), checks that it took
	 * exactly one drawRegion, and returns that call's transform.
	 */
	private static int transformOf(int degreesOrFlip) {
		Recorder g = new Recorder();
		new TileRenderer(g).drawTransformed(image(16, 8), 3, 4, 20, degreesOrFlip);
		assertEquals(1, g.calls.size());
		return ((Integer) g.calls.get(0)[1]).intValue();
	}

	/** A plain image: rotations turn the other way in Sprite terms, flips become mirrors. */
	@Test
	public void plainImageMapsRotationsAndFlips() {
		assertEquals(Sprite.TRANS_NONE, transformOf(0));
		assertEquals(Sprite.TRANS_ROT270, transformOf(90));
		assertEquals(Sprite.TRANS_ROT180, transformOf(180));
		assertEquals(Sprite.TRANS_ROT90, transformOf(270));
		assertEquals(Sprite.TRANS_MIRROR, transformOf(8192));
		assertEquals(Sprite.TRANS_MIRROR_ROT180, transformOf(16384));
	}

	/** A tiled image: a horizontal flip draws the columns in reverse, each tile mirrored. */
	@Test
	public void tiledImageFlipReversesColumns() {
		Image a = image(8, 8), b = image(8, 8), base = image(16, 8);
		SpriteSheet sheet = new SpriteSheet();
		sheet.tiles = new Image[][] {{a, b}};
		ImageCache.cache.put(base, sheet);
		Recorder g = new Recorder();
		// The sheet has one row of two 8-pixel tiles, so the flipped draw puts b at x 0 and then
		// a, mirrored, at x 8.
		new TileRenderer(g).drawTransformed(base, 0, 0, 20, 8192);
		assertEquals(2, g.calls.size());
		assertEquals(b, g.calls.get(0)[0]);
		assertEquals(Integer.valueOf(0), g.calls.get(0)[2]);
		assertEquals(a, g.calls.get(1)[0]);
		assertEquals(Integer.valueOf(8), g.calls.get(1)[2]);
		assertEquals(Integer.valueOf(Sprite.TRANS_MIRROR), g.calls.get(1)[1]);
	}

	/** A quarter turn of a grid that is not square draws nothing. */
	@Test
	public void tiledImageRotationNeedsSquareGrid() {
		Image base = image(16, 8);
		SpriteSheet sheet = new SpriteSheet();
		sheet.tiles = new Image[][] {{image(8, 8), image(8, 8)}};
		ImageCache.cache.put(base, sheet);
		Recorder g = new Recorder();
		// The grid is one row by two columns, and a quarter turn needs as many rows as columns, so
		// no call is made.
		new TileRenderer(g).drawTransformed(base, 0, 0, 20, 90);
		assertEquals(0, g.calls.size());
	}
}
