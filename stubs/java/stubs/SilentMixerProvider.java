/*
 * Stand-in for a sound card, for machines that have none (CI, a headless test JVM): a Java Sound
 * mixer whose one kind of line, a SourceDataLine, takes audio at the pace it would play and
 * discards it. It counts the bytes that are not silence, so a test can tell that a sound went
 * out. Registered
 * through META-INF/services; only the tests put it on the class path.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
	/** Bytes of audio other than silence written to any silent line since the JVM started. */
	public static volatile long bytesHeard;

	static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards what it plays", "1") { };
	static final Mixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO) {
			return MIXER;
		}
		throw new IllegalArgumentException(String.valueOf(info));
	}

	private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
		new AudioFormat[] {new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
			16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
		AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	private static abstract class BaseLine implements Line {
		boolean open;

		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException(String.valueOf(type)); }
		/**
		 * Listeners are dropped here, so none gets the OPEN, CLOSE, START or STOP events that a
		 * real Java Sound line sends.
		 */
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	private static final class SilentMixer extends BaseLine implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException(String.valueOf(info));
			}
			return new SilentLine();
		}
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	}

	private static final class SilentLine extends BaseLine implements SourceDataLine {
		private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
		private int bufferSize = 4410 * 4;
		private long frames;
		private boolean running;

		public Line.Info getLineInfo() { return LINE_INFO; }
		public void open() { open(format, bufferSize); }
		public void open(AudioFormat format) { open(format, bufferSize); }
		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			if (bufferSize > 0) {
				this.bufferSize = bufferSize;
			}
			open = true;
		}

		/** Takes the bytes in the time they would take to play. */
		public int write(byte[] b, int off, int len) {
			// A real line blocks only while its buffer is full; this one sleeps for the whole play
			// time of every write, so 17640 bytes in the default 44100 Hz 16-bit stereo format is
			// 4410 frames of 4 bytes, which is 100 ms.
			int frameSize = Math.max(1, format.getFrameSize());
			long millis = (long) (len / frameSize * 1000L / Math.max(1f, format.getFrameRate()));
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			frames += len / frameSize;
			for (int i = off; i < off + len; i++) {
				if (b[i] != 0) {
					bytesHeard++;
				}
			}
			return len;
		}

		/**
		 * drain returns at once here, where a real line blocks until queued data has played; each
		 * write has already waited out its play time.
		 */
		public void drain() { }
		public void flush() { }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		public int available() { return bufferSize; }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate())); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	}
}
