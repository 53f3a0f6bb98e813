// Stands in for the contactless card in the first reader of StandInPcsc: not a real card. Each
// answer is worked out from the command: READ and UPDATE BINARY on a small memory, the card's side
// of the applet's AES authentication and envelopes, and DESFire GetVersion and SelectApplication.
// Key n of the card is sixteen bytes of value n.
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

public class StandInCard {

	// A contactless ISO 14443-4 card as a PC/SC reader reports it
	static final byte[] Atr = { 0x3B, (byte)0x81, (byte)0x80, 0x01, (byte)0x80, (byte)0x80 };
	private static final int KeyCount = 4;

	// GetVersion: hardware and software frames (vendor, type, subtype, version, minor, storage,
	// protocol), then UID, batch number, production week and year
	private static final byte[][] VersionFrames = {
		{ 0x04, 0x01, 0x01, 0x01, 0x00, 0x18, 0x05 },
		{ 0x04, 0x01, 0x01, 0x01, 0x04, 0x18, 0x05 },
		{ 0x04, 0x52, 0x1A, 0x2B, 0x3C, 0x4D, (byte)0x80, (byte)0xBA, 0x34, 0x51, 0x19, 0x40, 0x27, 0x12 }
	};

	private final byte[] _memory = new byte[256];
	private final SecureRandom _srand = new SecureRandom();
	private byte[] _cipher_key = null; // the card key during authentication, then the session key
	private byte[] _cipher_iv = null;
	private byte[] _random = null;     // R, while an authentication waits for its second step
	private boolean _session = false;
	private int _version_frame = 3;

	// A reset card forgets its authentication
	public void Reset() {
		_cipher_key = null;
		_cipher_iv = null;
		_random = null;
		_session = false;
		_version_frame = 3;
	}

	public byte[] Process(final byte[] apdu) {
		final CommandAPDU command = new CommandAPDU(apdu);
		final byte[] data = command.getData();
		final int offset = (command.getP1() << 8) | command.getP2();
		if(command.getCLA() == 0x90) return desfire_native(command.getINS(), data);
		switch(command.getINS()) {
		case 0xB0: // READ BINARY
			if(offset + command.getNe() > _memory.length) return sw(0x6B00);
			return concat(Arrays.copyOfRange(_memory, offset, offset + command.getNe()), sw(0x9000));
		case 0xD6: // UPDATE BINARY
			if(offset + data.length > _memory.length) return sw(0x6B00);
			System.arraycopy(data, 0, _memory, offset, data.length);
			return sw(0x9000);
		case 0x82:
			return command.getP2() == 0x00 ? authenticate_challenge(command.getP1()) : authenticate_answer(data);
		case 0xC2:
			return envelope(data);
		default:
			return sw(0x6D00);
		}
	}

	// Step 1: E(R) for a fresh random R under key n, from a zero chaining value
	private byte[] authenticate_challenge(final int key_index) {
		_session = false;
		_random = null;
		if(key_index >= KeyCount) return sw(0x6A88);
		_cipher_key = new byte[16];
		Arrays.fill(_cipher_key, (byte)key_index);
		_cipher_iv = new byte[16];
		_random = new byte[16];
		_srand.nextBytes(_random);
		return concat(cipher(Cipher.ENCRYPT_MODE, _random), sw(0x9000));
	}

	// Step 2: E(A | R rotated) answers E(A rotated), then the session key is set up
	private byte[] authenticate_answer(final byte[] data) {
		final byte[] r = _random;
		_random = null;
		if(r == null || data.length != 32) return sw(0x6982);
		final byte[] a_prime = cipher(Cipher.DECRYPT_MODE, data);
		final byte[] a = Arrays.copyOf(a_prime, 16);
		if(!Arrays.equals(Arrays.copyOfRange(a_prime, 16, 32), rotate(r))) return sw(0x6982);
		final byte[] answer = cipher(Cipher.ENCRYPT_MODE, rotate(a));
		_cipher_key = concat(concat(Arrays.copyOf(r, 4), Arrays.copyOf(a, 4)),
			concat(Arrays.copyOfRange(r, 12, 16), Arrays.copyOfRange(a, 12, 16)));
		_cipher_iv = new byte[16];
		_session = true;
		return concat(answer, sw(0x9000));
	}

	// Data | CRC-32 | 0x80 | zeros up to whole blocks, enciphered; the inner command runs as a
	// plain one and its whole response goes back the same way
	private byte[] envelope(final byte[] data) {
		if(!_session) return sw(0x6982);
		if(data.length == 0 || (data.length % 16) != 0) return sw(0x6988);
		final byte[] plain = cipher(Cipher.DECRYPT_MODE, data);
		int i = plain.length - 1;
		while(i > plain.length - 16 && plain[i] == 0x00) i--;
		if(plain[i] != (byte)0x80 || i < 4) return sw(0x6988);
		final byte[] inner = Arrays.copyOf(plain, i - 4);
		if(!Arrays.equals(Arrays.copyOfRange(plain, i - 4, i), crc32(inner))) return sw(0x6988);
		final byte[] response = Process(inner);
		final byte[] padded = Arrays.copyOf(concat(response, crc32(response)), (response.length + 4 + 16) / 16 * 16);
		padded[response.length + 4] = (byte)0x80;
		return concat(cipher(Cipher.ENCRYPT_MODE, padded), sw(0x9000));
	}

	private byte[] desfire_native(final int ins, final byte[] data) {
		if(ins == 0x60) _version_frame = 0;
		if(ins == 0x60 || (ins == 0xAF && _version_frame < 3)) {
			final byte[] frame = VersionFrames[_version_frame++];
			return concat(frame, sw(_version_frame < 3 ? 0x91AF : 0x9100));
		}
		// SelectApplication: the card holds its master application 000000 alone
		if(ins == 0x5A && data.length == 3) return sw(Arrays.equals(data, new byte[3]) ? 0x9100 : 0x91A0);
		return sw(0x911C);
	}

	// AES-128 in CBC; the chaining value is the last block sent or received, across messages
	private byte[] cipher(final int mode, final byte[] data) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(_cipher_key, "AES"), new IvParameterSpec(_cipher_iv));
			final byte[] result = cipher.doFinal(data);
			_cipher_iv = Arrays.copyOfRange(mode == Cipher.ENCRYPT_MODE ? result : data, data.length - 16, data.length);
			return result;
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// Reflected CRC-32 from all ones with no final inversion, least significant byte first
	private static byte[] crc32(final byte[] data) {
		final CRC32 crc = new CRC32();
		crc.update(data);
		final int c = ~(int)crc.getValue();
		return new byte[] { (byte)c, (byte)(c >> 8), (byte)(c >> 16), (byte)(c >> 24) };
	}

	private static byte[] rotate(final byte[] b) {
		final byte[] r = Arrays.copyOfRange(b, 1, b.length + 1);
		r[b.length - 1] = b[0];
		return r;
	}

	private static byte[] sw(final int sw) {
		return new byte[] { (byte)(sw >> 8), (byte)sw };
	}

	private static byte[] concat(final byte[] a, final byte[] b) {
		final byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
