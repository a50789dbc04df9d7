/*
 * Runs the game as a MIDlet. The first startApp prepares the display and shows a GameView,
 * building it and starting its thread only when none exists. destroyApp stops the view and drops
 * it, so a later showGameScreen would build a fresh one. quit runs destroyApp before telling the
 * platform the MIDlet is done.
 */
package IW;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;
import unnamed.ImageCache;

public class Ikari_Warriors
extends MIDlet {
    private GameView game = null;
    public boolean started = false;

    public Ikari_Warriors(){
    }

    public final void showGameScreen() {
        if (this.game == null) {
            this.game = new GameView(this);
            if (this.game != null) {
                Display.getDisplay(this).setCurrent(this.game);
                this.game.startThread();
            }
        } else {
            Display.getDisplay(this).setCurrent(this.game);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (this.game != null) {
            this.game.stopGame();
            this.game = null;
            System.gc();
        }
    }

    public final void quit() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    public final void startApp() {
        // The platform calls startApp again each time the MIDlet resumes, and this flag limits
        // set-up to the first call.
        if (this.started) {
            return;
        }
        this.started = true;
        ImageCache.initDisplay(this);
        this.showGameScreen();
    }
}
