/*
 * Lets a Thread's work be scheduled on a Timer: the timer thread calls its run method directly and
 * never starts the thread.
 */
package unnamed;

import java.util.TimerTask;

public final class AudioTimerTask extends TimerTask {
    private Thread thread;

    public AudioTimerTask(Thread thread) {
        this.thread = thread;
    }

    public final void run() {
        thread.run();
    }
}
