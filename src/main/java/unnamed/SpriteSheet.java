/*
 * Holds a split image's tiles as a grid indexed [row][column], the order in which TileRenderer
 * reads them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image[][] tiles;
}
