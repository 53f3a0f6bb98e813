import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * One test for each thing a page does with NfcWizardApplet, calling it as a page does, with the
 * reader and card of stubs/ (the first reader holds the card, key n is sixteen bytes of value n).
 */
public class NfcWizardAppletTest {

	static final String CardReader = "StandIn Contactless Reader 0";
	static final String EmptyReader = "StandIn Contactless Reader 1";

	/**
	 * init runs before start, as a browser's plug-in calls them, so any state that start relies on
	 * already exists.
	 */
	private static NfcWizardApplet page() {
		final NfcWizardApplet applet = new NfcWizardApplet();
		applet.init();
		applet.start();
		return applet;
	}
	/**
	 * The test stops here if the card reader is not found or Connect fails, so later checks always
	 * start from a live connection.
	 */
	private static NfcWizardApplet connected() {
		final NfcWizardApplet applet = page();
		assertTrue(applet.SetReader(CardReader) && applet.Connect());
		return applet;
	}
	/**
	 * The key index is set before the value. Sixteen 0x02 bytes is the card's key 2, so
	 * Authenticate succeeds.
	 */
	private static void authenticate(final NfcWizardApplet applet) {
		applet.SetAuthenticationKeyIndex(2);
		assertTrue(applet.SetAuthenticationKeyValue("02020202020202020202020202020202") && applet.Authenticate());
	}
	/**
	 * Autoflush makes every println reach the buffer at once. The finally block puts the real
	 * System.out back even when the call throws, so later tests do not print into a buffer nobody
	 * reads.
	 */
	private static String printed(final Runnable call) {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try { call.run(); }
		finally { System.setOut(out); }
		return buffer.toString();
	}

	@Test public void showsBannerInBorderAndLeavingDisconnects() {
		final NfcWizardApplet applet = connected();
		// The message shown by a started applet is the version banner.
		assertEquals(NfcWizardApplet.AppletVersion, applet._message.toString());
		applet.setSize(300, 30);
		final BufferedImage image = new BufferedImage(300, 30, BufferedImage.TYPE_INT_RGB);
		applet.paint(image.getGraphics());
		// The right-most column and the bottom row must hold non-black pixels, which shows that
		// paint drew at the border of a 300 by 30 area.
		assertNotEquals(0, image.getRGB(299, 20) & 0xFFFFFF);
		assertNotEquals(0, image.getRGB(200, 29) & 0xFFFFFF);
		applet.stop();
		applet.destroy();
		// After stop and destroy the ATR is empty, which shows that leaving the page dropped the
		// card connection.
		assertEquals("", applet.GetAtr());
	}

	@Test public void verboseLevelChoosesTraces() {
		final NfcWizardApplet applet = connected();
		applet.SetVerbose(NfcWizardApplet.VerboseApdus);
		// At VerboseApdus each exchange prints as a "< command" line followed by a "> response"
		// line.
		assertTrue(printed(() -> applet.TransmitString("00D60000021234")).contains("< 00D60000021234\n> 9000\n"));
		applet.SetVerbose(NfcWizardApplet.VerboseInfo);
		// VerboseInfo still prints, but not the response APDU.
		assertFalse(printed(() -> applet.TransmitString("00D60000021234")).contains("9000"));
		applet.SetVerbose(NfcWizardApplet.VerboseNone);
		assertEquals("", printed(() -> applet.Connect()));
	}

	@Test public void listsReaders() {
		final NfcWizardApplet applet = page();
		applet.LoadReaderList();
		assertEquals(2, applet.GetReaderCount());
		assertEquals(CardReader, applet.EnumReaders(0));
		assertEquals(EmptyReader, applet.EnumReaders(1));
		// An index past the end gives an empty string, not an exception.
		assertEquals("", applet.EnumReaders(2));
	}

	@Test public void picksReaderByName() {
		final NfcWizardApplet applet = page();
		assertTrue(applet.SetReader(CardReader));
		assertFalse(applet.SetReader("No such reader"));
		// The failed SetReader leaves no reader chosen, even though the earlier call picked the
		// card reader.
		assertFalse(applet.IsCardPresent());
	}

	@Test public void tellsWhetherCardIsPresent() {
		final NfcWizardApplet applet = page();
		assertTrue(applet.SetReader(CardReader) && applet.IsCardPresent());
		assertTrue(applet.SetReader(EmptyReader));
		assertFalse(applet.IsCardPresent());
	}

	@Test public void connectsAndReadsAtr() {
		final NfcWizardApplet applet = page();
		assertTrue(applet.SetReader(EmptyReader));
		// On the empty reader Connect returns false rather than throwing, and the ATR stays empty.
		assertFalse(applet.Connect());
		assertEquals("", applet.GetAtr());
		assertTrue(applet.SetReader(CardReader) && applet.Connect("T=1"));
		assertEquals("3B8180018080", applet.GetAtr());
	}

	@Test public void disconnectWithoutResetKeepsAuthentication() {
		final NfcWizardApplet applet = connected();
		authenticate(applet);
		// Disconnect(false) does not reset the card, so the card keeps its session key and
		// chaining value, and an envelope sent after reconnecting still decrypts.
		applet.Disconnect(false);
		assertEquals("", applet.GetAtr());
		assertTrue(applet.Connect());
		assertEquals("9000", applet.TransmitEnvelopeString("00D6000001AA"));
		// Disconnect() with no argument resets the card, so the card forgets the session and the
		// envelope afterwards fails.
		applet.Disconnect();
		assertTrue(applet.Connect());
		assertFalse(applet.SetCommandApdu("00D6000001AA") && applet.TransmitEnvelope());
	}

	@Test public void exchangesPlainApdus() {
		final NfcWizardApplet applet = connected();
		// Spaces between hex bytes are accepted. This writes CA FE 01 at offset 0x0010, which the
		// READ BINARY below returns with 9000 appended.
		assertEquals("9000", applet.TransmitString("00 D6 00 10 03 CA FE 01"));
		assertTrue(applet.SetCommandApdu("00B0001003") && applet.Transmit());
		assertEquals("CAFE019000", applet.GetResponseApdu());
		// An odd number of hex digits is rejected.
		assertFalse(applet.SetCommandApdu("00B000100"));
	}

	@Test public void authenticatesWithCardKey() {
		final NfcWizardApplet applet = connected();
		applet.SetAuthenticationKeyIndex(2);
		// Eight bytes is too short for an AES-128 key. Key 3's value is accepted for index 2 but
		// does not match the card's key, so Authenticate fails.
		assertFalse(applet.SetAuthenticationKeyValue("0202020202020202"));
		assertTrue(applet.SetAuthenticationKeyValue("03030303030303030303030303030303"));
		assertFalse(applet.Authenticate());
		authenticate(applet);
	}

	@Test public void exchangesEnvelopes() {
		final NfcWizardApplet applet = connected();
		// Before authentication the card refuses envelopes, and the String form gives an empty
		// result.
		assertEquals("", applet.TransmitEnvelopeString("00B0002002"));
		authenticate(applet);
		assertEquals("9000", applet.TransmitEnvelopeString("00D600200A00112233445566778899"));
		// The unwrapped response is the inner command's whole answer, data and status word
		// together: the ten bytes written above followed by 9000.
		assertEquals("001122334455667788999000", applet.TransmitEnvelopeString("00B000200A"));
	}

	@Test public void readsResponseParts() {
		final NfcWizardApplet applet = page();
		// With fewer than two bytes there is no status word, and the result is -1.
		assertEquals(0x6A82, applet.GetResponseSW("6A82"));
		assertEquals(-1, applet.GetResponseSW("90"));
		// The data is everything before the last two bytes.
		assertArrayEquals(new byte[] { (byte)0xCA }, applet.GetResponseData("CA9000"));
		assertEquals("CAFE", applet.GetResponseDataString("CAFE9000"));
		assertEquals("", applet.GetResponseDataString(""));
	}

	@Test public void convertsHex() {
		assertEquals("FF", NfcWizardApplet.btoh(-1));
		// Only the low 16 bits are kept, so 0x19000 becomes 9000. dwtoh pads to eight digits, and
		// btoh(-1) keeps the low byte, FF.
		assertEquals("9000", NfcWizardApplet.wtoh(0x19000));
		assertEquals("0000ABCD", NfcWizardApplet.dwtoh(0xABCD));
		assertEquals("00A4FF", NfcWizardApplet.atoh(new byte[] { 0x00, (byte)0xA4, -1 }));
		// Lower-case digits and spaces are accepted.
		assertArrayEquals(new byte[] { 0x00, (byte)0xA4, -1 }, NfcWizardApplet.htoa("00 a4 FF"));
	}

	@Test public void computesCrc32() {
		final NfcWizardApplet applet = page();
		// This is the reflected CRC-32 without its final inversion, least significant byte first.
		// The standard check value CBF43926 inverted is 340BC6D9, which reversed gives D9C60B34.
		// Empty input leaves the all-ones start value.
		assertEquals("D9C60B34", NfcWizardApplet.atoh(applet.Crc32("123456789".getBytes())));
		assertEquals("FFFFFFFF", NfcWizardApplet.atoh(applet.Crc32(new byte[0])));
	}

	@Test public void readsAndChecksDesfireVersion() {
		final NfcWizardApplet applet = connected();
		final String[] version = applet.DESFIRE_GetVersion();
		// Entry 1 is the card's second frame, the software version. Entry 2 holds the 14 bytes of
		// the third frame.
		assertEquals("04 01 01 01 04 18 05", version[1].trim());
		assertEquals(14, version[2].trim().split(" ").length);
		// A version of the matching type prints nothing, while a different type byte prints the
		// applet's error message.
		assertEquals("", printed(() -> applet.VerificationVersion(version[1].trim())));
		assertTrue(printed(() -> applet.VerificationVersion("04 02 01")).contains("Le type n'est pas correcte"));
	}

	@Test public void sendsDesfireNativeCommands() {
		final NfcWizardApplet applet = connected();
		// Entry 1 is the status byte after 0x91. GetVersion's first frame answers AF because more
		// frames follow.
		assertEquals("AF", applet.TransmitData((byte)0x60, null)[1]);
		// Selecting application 000000 answers 00. Any other three-byte AID answers A0, since the
		// card holds only that application.
		assertEquals("00", applet.TransmitData((byte)0x5A, new byte[3])[1]);
		assertEquals("A0", applet.TransmitData((byte)0x5A, new byte[] { 0x01, 0x02, 0x03 })[1]);
	}

	@Test public void answersProbe() {
		// The probe returns a fixed string.
		assertEquals("toto", page().DESFIRE_return_toto());
	}
}
