package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class StartTest {
	/** Splash, loading of every resource, then the main menu, with the game thread still running. */
	@Test
	public void startsToTheMainMenu() throws Exception {
		Emulator e = Emulator.start();
		assertEquals(6, e.num("state"));
		// The state starts at 6 and must reach 1 within 15 seconds.
		assertTrue(e.await("state", 1, 15000));
		assertEquals(0, e.num("menu"));
		assertEquals(0, e.num("storageError"));
		e.frames(3);
		assertTrue(e.threadAlive());
	}

	/** A resource stream may give fewer bytes a read than asked, as a jar's does; a table is read whole. */
	@Test
	public void loaderReadsATableHandedOverInPieces() throws Exception {
		Emulator e = Emulator.mainMenu();
		// This stream hands over at most one byte per read, so readByteArray must keep reading
		// until all three bytes are in the table.
		e.set("dataStream", new DataInputStream(new ByteArrayInputStream(new byte[] {7, 8, 9}) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		e.set("dataLength", Integer.valueOf(3));
		byte[] table = new byte[3];
		Method read = e.view.getClass().getDeclaredMethod("readByteArray", new Class[] {byte[].class});
		read.setAccessible(true);
		read.invoke(e.view, new Object[] {table});
		assertArrayEquals(new byte[] {7, 8, 9}, table);
	}
}
