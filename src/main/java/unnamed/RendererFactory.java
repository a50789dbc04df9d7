/*
 * Wraps the given Graphics in a new TileRenderer on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RendererFactory {
    public static final TileRenderer create(Graphics g) {
        return new TileRenderer(g);
    }
}
