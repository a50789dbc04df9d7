/*
 * Checks that AudioHelper.detectMimeType names an audio MIME type from a clip's leading bytes.
 * Each test builds a zero-padded 40-byte array that starts with a format's signature and compares
 * the returned type. Signatures it does not know, including a RIFF form other than WAVE or QLCM,
 * should come back as MIDI.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class AudioHelperTest {
	/** AudioHelper builds a Canvas when it loads, and a Canvas needs a display. */
	@BeforeClass
	public static void display() throws Exception {
		Emulator.device();
	}

	private static byte[] clip(String head) {
		// Forty bytes leave room for the SMAF test's bytes 15 and 18 to 20; bytes past the head
		// stay zero.
		byte[] data = new byte[40];
		for (int i = 0; i < head.length(); i++) {
			// Each char is cast to a byte, so "\0" in a head writes zero bytes 4 to 7 before the
			// RIFF form tag.
			data[i] = (byte) head.charAt(i);
		}
		return data;
	}

	@Test
	public void namesEachFormatByItsFirstBytes() {
		assertEquals("audio/x-wav", AudioHelper.detectMimeType(clip("RIFF\0\0\0\0WAVE")));
		assertEquals("audio/vnd.qcelp", AudioHelper.detectMimeType(clip("RIFF\0\0\0\0QLCM")));
		assertEquals("audio/midi", AudioHelper.detectMimeType(clip("MThd")));
		assertEquals("audio/amr", AudioHelper.detectMimeType(clip("#!AMR")));
		byte[] mp3 = clip("");
		mp3[0] = (byte) 0xFF;
		assertEquals("audio/mp3", AudioHelper.detectMimeType(mp3));
	}

	/** SMAF: byte 15 gives the offset of the chunk that tells the kind. */
	@Test
	public void readsTheSmafChunk() {
		byte[] data = clip("MMMD");
		// With 2 at byte 15, the test writes the chunk's three-letter kind at bytes 18 to 20.
		data[15] = 2;
		data[18] = 'M'; data[19] = 'M'; data[20] = 'M';
		assertEquals("audio/smaf-phrase", AudioHelper.detectMimeType(data));
		data[18] = 'A'; data[19] = 'T'; data[20] = 'R';
		assertEquals("audio/adpcm", AudioHelper.detectMimeType(data));
	}

	@Test
	public void unknownDataFallsBackToMidi() {
		assertEquals("audio/midi", AudioHelper.detectMimeType(clip("xyz")));
		assertEquals("audio/midi", AudioHelper.detectMimeType(clip("RIFF\0\0\0\0XXXX")));
	}
}
