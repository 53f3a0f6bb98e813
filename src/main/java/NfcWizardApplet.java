/*
 * An applet that drives a card reader through javax.smartcardio: it lists readers, selects one by
 * name, connects, and exchanges APDUs given and returned as hex strings. Card access runs inside
 * AccessController.doPrivileged blocks. Calls must follow the order SetReader, then Connect, then
 * any transmit, all sharing the _reader, _card, _command_apdu and _response_apdu fields. After
 * SetAuthenticationKeyValue and Authenticate derive an AES session key, TransmitEnvelope wraps
 * each command in an AES-CBC envelope, using a chaining value kept in _cipher_iv across calls.
 * DESFIRE_GetVersion reads a multi-frame answer through TransmitData, which parses space-separated
 * hex text.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * One instance holds one reader, one card connection and one cipher state, and every public method
 * reads or replaces these fields, so concurrent calls would share them.
 */
public class NfcWizardApplet extends Applet {

	public static final String AppletVersion =
	    "NfcWizard applet 1.02 - (c) 2012 Sample Corp";
	
	// Verbose levels
	public static final int VerboseNone = 0;
	/**
	 * Levels are ordered, and each message is gated with >=, so a higher level also prints
	 * everything below it. Stack traces are gated with > VerboseNone, so level 0 silences them
	 * too.
	 */
	public static final int VerboseInfo = 1;
	public static final int VerboseTrace = 2;
	public static final int VerboseApdus = 3;
	public static final int VerboseDebug = 4;

	// Fields
	private int _verbose = VerboseInfo;
	/**
	 * Cached reader list, loaded lazily by GetReaderCount and EnumReaders. Null means either not
	 * loaded yet or the load failed, so the next call retries.
	 */
	private CardTerminals _terminals = null;
	/**
	 * Set by SetReader. IsCardPresent and Connect return false while it is null.
	 */
	private CardTerminal  _reader = null;
	/**
	 * Non-null only between a successful Connect and the next Disconnect.
	 */
	private Card          _card   = null;
	private ATR           _atr    = null;
	/**
	 * Transmit sends whatever this holds. SetCommandApdu, Authenticate and TransmitEnvelope
	 * overwrite it.
	 */
	private CommandAPDU   _command_apdu  = null;
	/**
	 * Cleared at the start of every Transmit, so a failed exchange cannot leave the previous reply
	 * readable.
	 */
	private ResponseAPDU  _response_apdu = null;
	private int           _auth_key_index = -1;
	private byte[]        _auth_key_value = null;
	/**
	 * Running CBC chaining value. encipher_cbc and decipher_cbc both update it in place, so one
	 * envelope's command must be enciphered before its reply is deciphered.
	 */
	private byte[]        _cipher_iv = null;
	/**
	 * Holds the long-term key copy during Authenticate, which then overwrites it in place with the
	 * session key.
	 */
	private byte[]        _cipher_key = null;
	StringBuffer          _message;
	
	// Constructor
	public NfcWizardApplet() {}

	// Applet callback methods
	public void init() {
		// The applet lifecycle calls init before paint, so _message is set by the time paint reads
		// it.
		_message = new StringBuffer();
		_message.append(AppletVersion);
	}
	public void start() {}
	public void stop() {}
	public void destroy() {
		// Closes any open card connection and resets the card.
		Disconnect();
	}
    public void paint(final Graphics g) {
		// The -1 keeps the right and bottom edges inside the drawable area.
		g.drawRect(0, 0, this.getWidth()-1, this.getHeight()-1);
		g.drawString(_message.toString(), 5, 15);
    }
    
    // Public methods
	public void SetVerbose(final int verbose) {
		_verbose = verbose;
		if(_verbose > VerboseNone) System.out.println("Verbose level set to "+_verbose);
	}
	public void LoadReaderList() {
		if(_verbose >= VerboseTrace) System.out.println("LoadReaderList...");
		try {
			// Any failure, including CardException from list(), lands in the catch below and
			// leaves _terminals null.
			_terminals = TerminalFactory.getDefault().terminals();
			int count = _terminals.list().size();
			if(_verbose >= VerboseInfo) {
				System.out.println("Found "+count+" reader(s)");
				for(int i = 0; i < count; i++) {
					final CardTerminal t = _terminals.list().get(i);
					System.out.println("- "+t.getName());
				}
			}
		}
		catch(Exception e) {
			_terminals = null;
			if(_verbose > VerboseNone) e.printStackTrace();
		}
	}
	public int GetReaderCount() {
		int count = 0;
		// Loads the list on first use. If loading fails, the count stays 0.
		if(_terminals == null) LoadReaderList();
		try {
			if(_terminals != null) count = _terminals.list().size();
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
		}
	    return count;
	}
	public String EnumReaders(final int index) {
		String name = "";
		if(_terminals == null) LoadReaderList();
		try {
			// A negative index makes get throw. That is caught, and the result is an empty name.
			if(_terminals != null && index < _terminals.list().size()) {
				final CardTerminal t = _terminals.list().get(index);
				name = t.getName();
			}
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
		}
	    return name;
	}
	public boolean SetReader(final String name) {
		// Drops any card and clears the reader first, so a failed lookup leaves no reader
		// selected.
		Disconnect();
		_reader = null;		
		if(_verbose >= VerboseTrace) System.out.println("SetReader("+name+")...");
		try {
			// Looks up the name in a freshly queried list rather than the cached _terminals.
			// getTerminal returns null for an unknown name, which yields false.
			_reader = TerminalFactory.getDefault().terminals().getTerminal(name);
			if(_reader != null) {
				if(_verbose >= VerboseInfo) System.out.println("SetReader "+name+" : OK");
				return true;
			}
		}
		catch(Exception e) { if(_verbose > VerboseNone) e.printStackTrace(); }
		if(_verbose >= VerboseInfo) System.out.println("SetReader "+name+" : failed");
		return false;
	}
	public boolean IsCardPresent() {
		boolean present = false;
		if(_verbose >= VerboseTrace) System.out.println("IsCardPresent ?");
		if(_reader != null) {
			try {
				// doPrivileged checks the card access against this applet's own protection domain
				// rather than those of its callers.
				present = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() {
						try {
							if(_reader.isCardPresent())
								return true;
						}
						catch (CardException e) {
							if(_verbose > VerboseNone) e.printStackTrace();
						}
						return false;
					}
				}
				);
			} catch (PrivilegedActionException e) {
				if(_verbose > VerboseNone) e.printStackTrace();
			}
		}
		if(_verbose >= VerboseInfo) {
			if(present) System.out.println("IsCardPresent : YES");
			else System.out.println("IsCardPresent : NO");
		}
		return present;
	}
	public boolean Connect(final String protocol) {
		boolean connected = false;
		// Connecting again first disconnects with a card reset.
		if(_card != null) Disconnect();
		if(_verbose >= VerboseTrace) System.out.println("Connect("+protocol+")...");
		if(_reader != null) {
			try {
				connected = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() {
						try {
							// With no card present, run returns false without trying to connect.
							if(_reader.isCardPresent()) {
								// The protocol string goes to the reader unchanged. "*" lets the
								// reader choose, and that is what Connect() passes.
								_card = _reader.connect(protocol);
								if(_card != null) {
									// The ATR is cached here for GetAtr.
									_atr = _card.getATR();
									return true;
								}
							}
						}
						catch (CardException e) {
							if(_verbose > VerboseNone) e.printStackTrace();
						}
						return false;
					}
				}
				);
			} catch (PrivilegedActionException e) {
				if(_verbose > VerboseNone) e.printStackTrace();
			}
		}
		if(_verbose >= VerboseInfo) {
			if(connected) System.out.println("Connected");
			else System.out.println("Connection failed");
		}
		return connected;
	}
	public boolean Connect() { return Connect("*"); }
	/**
	 * With reset true, the terminal is asked to reset the card as it disconnects.
	 */
	public void Disconnect(final boolean reset) {
		if(_verbose >= VerboseTrace) System.out.println("Disconnect...");
		if(_card != null) {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() {
						try {
							_card.disconnect(reset);
						}
						catch (CardException e) {
							if(_verbose > VerboseNone) e.printStackTrace();
							return false;
						}
						return true;
					}
				});
			} catch (PrivilegedActionException e) {
				if(_verbose > VerboseNone) e.printStackTrace();
			}
		}
		if(_verbose >= VerboseInfo) System.out.println("Disconnected");
		// Cleared even when disconnect failed, so later calls treat the card as gone.
		_card = null;
	}
	public void Disconnect() { Disconnect(true); }
	public boolean Transmit() {
		boolean transmitted = false;
		_response_apdu = null;
		// Logs the command before checking for a connection, so a failed send is still traced.
		if(_verbose >= VerboseApdus) System.out.println("< "+atoh(_command_apdu.getBytes()));
		if(_card != null) {
			try {
				transmitted = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() {
						try {
							// Sends on the basic channel, logical channel 0. The status word is
							// not checked here; callers inspect it.
							_response_apdu = _card.getBasicChannel().transmit(_command_apdu);
						}
						catch (CardException e) {
							if(_verbose > VerboseNone) e.printStackTrace();
							return false;
						}
						return true;
					}
				});
			} catch (PrivilegedActionException e) {
				if(_verbose > VerboseNone) e.printStackTrace();
			}
		}
		if(transmitted) {
			if(_verbose >= VerboseApdus) System.out.println("> "+atoh(_response_apdu.getBytes()));
		}
		else if(_verbose >= VerboseInfo) System.out.println("Transmit failed");
		return transmitted;
	}
	/**
	 * Needs a prior Authenticate for _cipher_key and _cipher_iv. Example: a 5-byte command becomes
	 * 5+5=10 bytes, is padded to 16 (one block), and is sent as 00 C2 00 00 10 followed by the 16
	 * enciphered bytes.
	 */
	public boolean TransmitEnvelope() {
		boolean transmitted = false;
		if(_verbose >= VerboseApdus) System.out.println("< "+atoh(_command_apdu.getBytes()));
		byte[] command_envelope = envelope_transmit(_command_apdu.getBytes()); 
		if(command_envelope == null) {
			if(_verbose >= VerboseInfo) System.out.println("Failed to create the envelope");
			return false;
		}
		// Replaces _command_apdu, so after this call the field holds the envelope command, not the
		// caller's original.
		_command_apdu = new CommandAPDU(0x00, 0xC2, 0x00, 0x00, command_envelope);
		if(Transmit()) {
			byte[] b = _response_apdu.getBytes();
			// This is the outer envelope's status. The inner command's own status word is inside
			// the deciphered bytes.
			int sw = GetResponseSW(b);
			if(sw != 0x9000) {
				if(_verbose >= VerboseInfo) System.out.println("Bad envelope response, SW="+wtoh(sw));
				return false;
			}
			// Drops SW1 SW2 so that only the enciphered blocks are deciphered.
			byte[] tab = new byte[b.length-2];
			for(int i = 0; i < b.length-2; i++) tab[i] = b[i];
			byte[] response_envelope = envelope_receive(tab); 
			if(response_envelope == null) {
				return false;
			}
			_response_apdu = new ResponseAPDU(response_envelope);
			transmitted = true;
		}
		if(transmitted) {
			if(_verbose >= VerboseApdus) System.out.println("> "+atoh(_response_apdu.getBytes()));
		}
		else if(_verbose >= VerboseInfo) System.out.println("TransmitEnvelope failed");
		return transmitted;
	}
	public static String btoh(final int b) {
		// Masking keeps negative inputs to two digits; for example, -1 gives "FF".
		return String.format("%02X", b & 0xFF).toUpperCase();
	}
	public static String wtoh(final int w) {
		return String.format("%04X", w & 0xFFFF).toUpperCase();
	}
	public static String dwtoh(final int dw) {
		// A negative int prints as its two's-complement form; for example, -1 gives "FFFFFFFF".
		return String.format("%08X", dw & 0xFFFFFFFF).toUpperCase();
	}
	public static String atoh(final byte[] tab) {
	    StringBuffer sb = new StringBuffer();
	    for(byte bt : tab) {
	    	// %02X prints a byte as two unsigned digits; for example, (byte)0xA5 gives "A5".
	    	sb.append(String.format("%02X", bt));
	    }
	    return sb.toString().toUpperCase();
	}
	public static byte[] htoa(final String s) {
		// Spaces are removed, so "00 A4 04 00" and "00A40400" parse alike. An odd digit count
		// makes charAt throw.
		String ss = s.replace(" ", "");
		int len = ss.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(ss.charAt(i), 16) << 4) + Character
					.digit(ss.charAt(i + 1), 16));
		}
		return data;
	}
	public String TransmitString(final String apdu_command) {
		// Returns "" if either step fails. A non-empty result ends with the status word.
		if(SetCommandApdu(apdu_command) && Transmit()) {
			return GetResponseApdu();			
		}
		else return "";
	}
	
	public String TransmitEnvelopeString(final String apdu_command) {
		if(SetCommandApdu(apdu_command) && TransmitEnvelope()) {
			return GetResponseApdu();			
		}
		else return "";
	}
	public String GetAtr() {
		if(_card != null && _atr != null) return atoh(_atr.getBytes());
		else return "";
	}
	
	public boolean SetCommandApdu(final String apdu_command) {
		try {
			// CommandAPDU rejects malformed length encodings by throwing. In that case the
			// assignment does not happen and the previous command stays in the field.
			_command_apdu = new CommandAPDU(htoa(apdu_command));
			return true;
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
			return false;
		}
	}
	
	public String GetResponseApdu() {
		String result = "";
		try {
			if(_response_apdu != null) result = atoh(_response_apdu.getBytes());
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
		}
		return result;
	}
	
	private int UpdateCrc32(final byte nextval, final int crc) {
		// Reflected CRC-32 step with polynomial 0xEDB88320. Masking with 0x7FFFFFFF after >> makes
		// the shift logical, as >>> would be.
		int r = (nextval & 0xFF) ^ crc;
		for(int i = 0; i < 8; i++) {
			if((r & 0x00000001) == 1) {
				r = ((r >> 1) & 0x7FFFFFFF) ^ 0xEDB88320;
			}
			else {
				r = (r >> 1) & 0x7FFFFFFF;
			}
		}
		return r;
	}
	
	public byte[] Crc32(final byte[] data) {
		// Starts from all ones and applies no final inversion, so the result is the bitwise
		// complement of java.util.zip.CRC32's value. It is stored least significant byte first.
		int crc = 0xFFFFFFFF;
		byte[] result = new byte[4];
		for(int i = 0; i < data.length; i++) {
			crc = UpdateCrc32(data[i], crc);
		}
		result[0] = (byte)(crc & 0x000000FF);
		result[1] = (byte)((crc >> 8) & 0x000000FF);
		result[2] = (byte)((crc >> 16) & 0x000000FF);
		result[3] = (byte)((crc >> 24) & 0x000000FF);
		if(_verbose >= VerboseDebug) System.out.println("CRC="+dwtoh(crc)+" "+atoh(result));
		return result;
	}
	private byte[] envelope_transmit(final byte[] data_in) {
		if(data_in == null) return null;
		int len = data_in.length;
		// Examples: 11 data bytes need exactly 16, while 12 need 17 and round up to 32. Bytes
		// after the 0x80 stay zero from the array's initialization.
		len += 5; // Crc32 followed by at least one 0x80 padding byte
		while((len % 16) != 0) len++;
		byte[] crc = Crc32(data_in);
		byte[] envelope = new byte[len];
		int data_len = data_in.length;
		for(int i = 0; i < data_len; i++) envelope[i] = data_in[i];
		for(int i = 0; i < 4; i++) envelope[data_len + i] = crc[i];
		envelope[data_len + 4] = (byte)0x80;
		// Enciphering advances _cipher_iv to the last ciphertext block.
		return encipher_cbc(envelope);
	}
	private byte[] envelope_receive(final byte[] data_in) {
		// The length must be a whole number of 16-byte blocks.
		if(data_in == null || (data_in.length % 16) != 0) {
			if(_verbose >= VerboseInfo) System.out.println("Envelope: bad length");
			return null;
		}
		byte[] deciphered_data = decipher_cbc(data_in);
		int i = deciphered_data.length;
		// Scans back from the end over zero bytes until it finds 0x80. The marker must lie within
		// the last block, and any other nonzero byte fails. Example: for 32 bytes with 0x80 at
		// index 20 and zeros after it, i ends at 20 and data_len is 16.
		while(true) {
			i--;
			if(deciphered_data[i] == (byte)0x80) break;
			if(((i % 16) == 0) || (deciphered_data[i] != (byte)0x00)) {
				if(_verbose >= VerboseInfo) System.out.println("Envelope: wrong padding");
				return null;
			}
		}
		// At least four CRC bytes must precede the marker.
		if(i < 4) {
			if(_verbose >= VerboseInfo) System.out.println("Envelope: invalid length");
			return null;
		}
		int data_len = i - 4;
		byte[] result = new byte[data_len];
		for(i = 0; i < data_len; i++) { result[i] = deciphered_data[i]; }
		// Recomputes the CRC over the recovered data and compares it to the four bytes stored just
		// before the marker.
		byte[] crc = Crc32(result);
		for(i = 0; i < 4; i++) {
			if(deciphered_data[data_len + i] != crc[i]) {
				if(_verbose >= VerboseInfo) System.out.println("Envelope: wrong CRC");
				return null;
			}
		}
		return result;
	}
	private byte[] encipher_cbc(final byte[] data_in) {
		try {
			int len = data_in.length;
			byte[] ciphered_data = new byte[len];
			// Any tail beyond whole blocks keeps this 0xDA fill.
			for(int i = 0; i < len; i++) ciphered_data[i] = (byte)0xDA;
			int block_count = len / 16; // 16 bytes per block (i.e. 128 bits)
			int k, b;
			if(_verbose >= VerboseDebug) {
				System.out.println("Encipher K="+atoh(_cipher_key)+" IV="+atoh(_cipher_iv));
				System.out.println("           "+atoh(data_in));
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// With a zero IV and one doFinal per block, each call is plain AES on that block.
			// Chaining is done by hand through _cipher_iv, so it carries on from call to call.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_cipher_key, "AES"), new IvParameterSpec(new byte[16]));
			for(b = 0; b < block_count; b++) {
				byte[] tab = new byte[16];
				// Each plaintext block is XORed with the previous ciphertext, or with the starting
				// IV, before encryption.
				for(k = 0; k < 16; k++) tab[k] = (byte)(data_in[b*16 + k] ^ _cipher_iv[k]);
				byte[] encrypted_block = cipher.doFinal(tab);
				for(k = 0; k < 16; k++) {
					_cipher_iv[k] = encrypted_block[k];
					ciphered_data[b*16 + k] = encrypted_block[k];
				}
			}
			if(_verbose >= VerboseDebug) System.out.println("           "+atoh(ciphered_data));
			return ciphered_data;
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
			return null;
		}
	}
	private byte[] decipher_cbc(final byte[] data_in) {
		try {
			int len = data_in.length;
			byte[] deciphered_data = new byte[len];
			for(int i = 0; i < len; i++) deciphered_data[i] = (byte)0xDA;
			int block_count = len / 16; // 16 bytes per block (i.e. 128 bits)
			int k, b;
			if(_verbose >= VerboseDebug) {
				System.out.println("Decipher K="+atoh(_cipher_key)+" IV="+atoh(_cipher_iv));
				System.out.println("           "+atoh(data_in));
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// Decryption chains by hand the same way as encipher_cbc.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(_cipher_key, "AES"), new IvParameterSpec(new byte[16]));
			for(b = 0; b < block_count; b++) {
				byte[] tab = new byte[16];
				for(k = 0; k < 16; k++) tab[k] = data_in[b*16 + k];
				byte[] deciphered_block = cipher.doFinal(tab);
				for(k = 0; k < 16; k++) {
					// XORs with the old chaining value first and only then stores this ciphertext
					// block. Reversing these two steps would corrupt the plaintext.
					deciphered_data[b*16 + k] = (byte)(deciphered_block[k] ^ _cipher_iv[k]);
					_cipher_iv[k] = data_in[b*16 + k];
				}
			}
			if(_verbose >= VerboseDebug) System.out.println("           "+atoh(deciphered_data));
			return deciphered_data;
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
			return null;
		}
	}
	/**
	 * Sent as P1 of the first authentication command.
	 */
	public void SetAuthenticationKeyIndex(int key_index) {
		_auth_key_index = key_index;
	}
	public boolean SetAuthenticationKeyValue(final String key_value) {
		// 32 hex digits give the required 16 bytes. The field is assigned before the check, so a
		// rejected value still replaces the previous key.
		_auth_key_value = htoa(key_value);
		if(_auth_key_value == null || _auth_key_value.length != 16) return false;
		return true;
	}
	/**
	 * Needs a connected card and a key value set beforehand. Each call restarts from a zero IV and
	 * a copy of the long-term key. Cloning keeps _auth_key_value intact when the session key later
	 * overwrites _cipher_key.
	 */
	public boolean Authenticate() {
		if(_auth_key_value == null) return false;
		int k;
		_cipher_iv = new byte[16];
		_cipher_key = _auth_key_value.clone();
		if(_verbose >= VerboseDebug)
			System.out.println("Authentication, key #"+_auth_key_index+": "+atoh(_cipher_key));
		else if(_verbose >= VerboseTrace) System.out.println("Authentication, key #"+_auth_key_index);
		// First step: 00 82 with P1 set to the key index. The reply should carry 16 bytes of E(R)
		// followed by 9000.
		_command_apdu = new CommandAPDU(0x00, 0x82, _auth_key_index, 0x00);
		if(Transmit() == false) return false;
		byte[] b_response = _response_apdu.getBytes();
		int sw = GetResponseSW(b_response);
		if(sw != 0x9000) {
			if(_verbose >= VerboseInfo) System.out.println("Authentication failed in step 1, SW="+wtoh(sw));
			return false;
		}
		// Step 1: Retrieve the encrypted challenge E(R)
		// Step 2: Decipher E(R) to get the random value R
		byte[] encr = new byte[16];
		for(k = 0; k < 16; k++) encr[k] = b_response[k];
		// Deciphering also moves _cipher_iv to E(R), so A' below is chained from it.
		byte[] decr = decipher_cbc(encr);
		// Step 3: Generate the random value A
		SecureRandom srand = new SecureRandom();
		byte[] a_random = new byte[16];
		srand.nextBytes(a_random);
		// Step 4: Rotate R and Concatenate with A to get A'
		byte[] a_prime = new byte[32];
		for(k = 0; k < 16; k++) a_prime[k] = a_random[k];
		// Rotates R left by one byte: r0..r15 becomes r1..r15 followed by r0.
		for(k = 0; k < 15; k++) a_prime[16 + k] = decr[k + 1];
		a_prime[31] = decr[0];
		// Step 5: Encrypt A'
		byte[] encr_a_prime = encipher_cbc(a_prime);
		// Step 6: Transmit encr_a_prime
		_command_apdu = new CommandAPDU(0x00, 0x82, 0x00, 0x01, encr_a_prime);
		if(Transmit() == false) return false;
		b_response = _response_apdu.getBytes();
		sw = GetResponseSW(b_response);
		if(sw != 0x9000) {
			if(_verbose >= VerboseInfo) System.out.println("Authentication failed in step 2, SW="+wtoh(sw));
			return false;
		}
		// Step 7: Retrieve the encrypted challenge E(R')
		// Step 7: Decipher E(R') to get the random value R'
		encr = new byte[16];
		for(k = 0; k < 16; k++) encr[k] = b_response[k];
		// The chain continues from the last block of the enciphered A'.
		byte[] decr_prime = decipher_cbc(encr);
		// Step 8: Check R'
		for(k = 0; k < 15; k++) {
			// The card must return A rotated left by one byte: decr_prime[k] must equal
			// a_random[k+1], and decr_prime[15] must equal a_random[0].
			if(a_random[k + 1] != decr_prime[k]) {
				if(_verbose >= VerboseInfo) System.out.println("Authentication error (non-genuine card)");
				return false;
			}
		}
		if(a_random[0] != decr_prime[15]) {
			if(_verbose >= VerboseInfo) System.out.println("Authentication error (non-genuine card)");
			return false;
		}
		// Step 9: Set up the session key
		for(k = 0; k < 4; k++) _cipher_key[0 + k] = decr[k];
		for(k = 0; k < 4; k++) _cipher_key[4 + k] = a_random[k];
		for(k = 0; k < 4; k++) _cipher_key[8 + k] = decr[12 + k];
		for(k = 0; k < 4; k++) _cipher_key[12 + k] = a_random[12 + k];
		if(_verbose >= VerboseTrace) System.out.println("Authentication OK");
		else if(_verbose >= VerboseDebug) System.out.println("Authentication OK, session key="+atoh(_cipher_key));
		// Step 10: Initialization Vector
		for(k = 0; k < 16; k++) _cipher_iv[k] = 0x00;
		return true;
	}
	public int GetResponseSW(final byte[] data) {
		try {
			// Returns -1 when there are fewer than two bytes. Otherwise SW1 becomes the high byte;
			// for example, ...90 00 gives 0x9000.
			if(data == null || data.length < 2) return -1;
			int sw1 = data[data.length - 2] & 0xFF;
			int sw2 = data[data.length - 1] & 0xFF;
			return (sw1 << 8) | sw2;
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
			return -1;
		}
	}
	public int GetResponseSW(final String data) { return GetResponseSW(htoa(data)); }
	/**
	 * Strips the two status bytes, so a bare 2-byte reply gives an empty array.
	 */
	public byte[] GetResponseData(final byte[] data) {
		try {
			if(data == null || data.length < 2) return null;
			byte[] result = new byte[data.length - 2];
			for(int i = 0; i < data.length - 2; i++) result[i] = data[i];
			return result;
		}
		catch(Exception e) {
			if(_verbose > VerboseNone) e.printStackTrace();
			return null;
		}
	}
	public byte[] GetResponseData(final String data) { return GetResponseData(htoa(data)); }
	public String GetResponseDataString(final String data) {
		byte[] result = GetResponseData(htoa(data));
		return (result == null) ? "" : atoh(result);
	}
	public String DESFIRE_return_toto(){
		return "toto";
	}
	public String[] DESFIRE_GetVersion(){
		byte octet1 = (byte) 0x60;
		System.out.println("test");
		String[]tab = new String[3];
		int j=0;
		// Keep reading frames while the card answers with an additional-frame status, three at most
		while((j==0 || octet1 ==(byte) 0xAF) && j<3 ){
			// After the first command byte, each next one is the status byte TransmitData returns.
			// Only "AF" asks for the next frame; "00" or an error code ends the loop.
			String[] frame = TransmitData( octet1, null);
			// Slots for frames that never arrive stay null.
			tab[j]=frame[0];
			j++;
			// The hex status, for example "AF", parses to 175. Casting back to byte lets it match
			// (byte)0xAF in the loop test.
			octet1 = (byte) Integer.parseInt(frame[1], 16);
			System.out.println("La valeur de XX :" +frame[1]);
		}
		// The second frame, when the card sent one, is checked. The result is only printed and does
		// not change what is returned.
		if(tab[1] != null) VerificationVersion(tab[1].trim());
		return tab;
		}
	/**
	 * Builds a command with CLA 0x90 and INS octet_1, with P1 and P2 zero. Without data it ends in
	 * Le 00. With data it adds Lc, the data and Le 00; for example, two bytes give 90 XX 00 00 02
	 * d0 d1 00.
	 */
	public String[] TransmitData(byte octet_1,byte[] byFrame){
		byte[] infobyte;
		String result = "";
		String[] tableau= new String[2];
		
		if(byFrame == null){
			infobyte= new byte[5];
			infobyte[0] = (byte) 0x90;
			infobyte[1] = octet_1;
			infobyte[2] = (byte) 0x00;
			infobyte[3] = (byte) 0x00;
			infobyte[4] = (byte) 0x00;
		}else{
			infobyte= new byte[6 + byFrame.length];
			infobyte[0] = (byte) 0x90;
			infobyte[1] = octet_1;
			infobyte[2] = (byte) 0x00;
			infobyte[3] = (byte) 0x00;
			infobyte[4] = (byte) byFrame.length;
			int i=5;
			for(int j=0; j<byFrame.length; j++){
				infobyte[i]= byFrame[j];
				i++;
			}
			infobyte[5 + byFrame.length]=(byte) 0x00;
		}
		
		// byteArrayToHexString puts a space before each byte; for example, {0x90,0x60} gives " 90
		// 60".
		System.out.println("Commande"+ byteArrayToHexString(infobyte));
		try {
			// Sends on the basic channel directly, unlike Transmit. _response_apdu is left
			// unchanged.
			result = byteArrayToHexString(_card.getBasicChannel().transmit(new CommandAPDU(infobyte)).getBytes());
		} catch (CardException e) {
			result = "Exception "+e.getMessage();
			System.out.println("Cette carte n'est pas une desfire");
		}
		// Trimming removes the leading space, so split yields one token per byte.
		result = result.trim();
		
		String[] bytes = result.split(" ");
		// Strip the trailing " SW1 SW2"
		tableau[0] =result.substring(0,result.length()-5);
		System.out.println("Réponse : " +tableau[0]);
		// After SW1 91, SW2 becomes the next status. Any other SW1, for example 90 or 6A, gives
		// "00", which ends the caller's loop.
		if(bytes[bytes.length-2].trim().equals("91")){
			tableau[1] = bytes[bytes.length-1];
			}
		else{
			tableau[1] = "00";
		}
		return tableau;
	}
	public void VerificationVersion(String frame){
		// Expects at least three space-separated fields. A fourth field is checked only when
		// present.
		String[] fields = frame.split(" ");
		
		// Mismatches are only printed, and nothing is returned to the caller.
		if(!fields[0].equals("04")){
			System.out.println("Le code vendor n'esp pas NXP");
			
		}
		if(!fields[1].equals("01")){
			System.out.println("Le type n'est pas correcte");
			
		}
		if(!fields[2].equals("01")){
			System.out.println("Le sous-type n'est pas correcte");
			
		}
		if(fields.length > 3 && !fields[3].equals("01")){
			System.out.println("La carte n'est pas de version 01");
		
		}
	}
	/**
	 * Unlike atoh, this puts a space before every byte, including the first.
	 */
	static String byteArrayToHexString(byte[] b){
		StringBuffer sb = new StringBuffer();
		for(byte bt : b){
			sb.append(String.format(" %02X", bt));
		}
		return sb.toString().toUpperCase();
		}
	}
