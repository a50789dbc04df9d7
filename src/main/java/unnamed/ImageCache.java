/*
 * Maps base images to SpriteSheets in a static table. getTiles returns the tile grid for an image
 * that has an entry and null for any other, and a null result tells the caller to draw the image
 * whole.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageCache {


    public static final void initDisplay(MIDlet midlet) {
        Display.getDisplay(midlet);
    }


    public static Hashtable cache;
	
	public static final Image[][] getTiles(Image base) {
        if(cache == null || !cache.containsKey(base)) return null;

        return ((SpriteSheet)cache.get(base)).tiles;
    }
    
    static {
        new Object();
        cache = new Hashtable();
    }
}
