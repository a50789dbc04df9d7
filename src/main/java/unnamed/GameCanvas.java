/*
 * A Canvas base that switches to full-screen mode when built, reports a fixed height instead of
 * the display's, and lets other code inject key events.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    private boolean fullScreen = false;
	public static boolean defaultFullScreen = true;

    public void paint(Graphics g) {

    }


    public GameCanvas() {
        super();
        this.setFullScreenMode(defaultFullScreen);
    }

    /**
     * Gives code outside a subclass, such as the soft-key thread, a way to feed key codes into
     * keyPressed.
     */
    public final void pressKey(int i) {
        this.keyPressed(i);
    }

    public final void releaseKey(int i) {
        this.keyReleased(i);
    }


    public final void setFullScreenMode(boolean fullscreen) {
        this.fullScreen = true;

        super.setFullScreenMode(fullscreen);

    }

    public final int getHeight() {
        if (this.fullScreen)
            return 204;

        return 182;
    }

}
