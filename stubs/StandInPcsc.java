// Stands in for the PC/SC reader and card, which these machines do not have: a security provider
// whose TerminalFactory of type PC/SC lists two readers, the first holding a StandInCard and the
// second empty. stubs/pcsc.security selects it; the applet itself does not change for it.
import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class StandInPcsc extends Provider {

	public StandInPcsc() {
		super("StandInPcsc", "1.0", "Stand-in for the PC/SC reader and card");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		private final Terminals _terminals = new Terminals();
		protected CardTerminals engineTerminals() { return _terminals; }
	}

	static class Terminals extends CardTerminals {
		private final List<Reader> _readers = Arrays.asList(
			new Reader("StandIn Contactless Reader 0", new StandInCard()),
			new Reader("StandIn Contactless Reader 1", null));
		public List<CardTerminal> list(final State state) {
			final List<CardTerminal> list = new ArrayList<CardTerminal>();
			for(Reader r : _readers) {
				// No card is ever inserted or removed, so CARD_INSERTION and CARD_REMOVAL list none.
				if(state == State.ALL || state == (r.isCardPresent() ? State.CARD_PRESENT : State.CARD_ABSENT)) list.add(r);
			}
			return list;
		}
		/**
		 * This stub returns false at once and ignores the timeout. The real waitForChange blocks
		 * until a reader or card changes or the timeout passes, and a timeout of 0 means it waits
		 * indefinitely.
		 */
		public boolean waitForChange(final long timeout) { return false; }
	}

	static class Reader extends CardTerminal {
		private final String _name;
		private final StandInCard _card;
		Reader(final String name, final StandInCard card) { _name = name; _card = card; }
		public String getName() { return _name; }
		public boolean isCardPresent() { return _card != null; }
		/**
		 * These return at once, ignoring the timeout, where the real methods wait for the card to
		 * arrive or leave.
		 */
		public boolean waitForCardPresent(final long timeout) { return isCardPresent(); }
		public boolean waitForCardAbsent(final long timeout) { return !isCardPresent(); }
		public Card connect(final String protocol) throws CardException {
			if(_card == null) throw new CardNotPresentException("No card in "+_name);
			if(!protocol.equals("*") && !protocol.equals("T=1")) throw new CardException("Protocol "+protocol+" not supported");
			return new Connection(_card);
		}
	}

	static class Connection extends Card {
		private StandInCard _card; // null once disconnected
		private final CardChannel _basic_channel = new CardChannel() {
			public Card getCard() { return Connection.this; }
			public int getChannelNumber() { connected(); return 0; }
			public ResponseAPDU transmit(final CommandAPDU command) {
				return new ResponseAPDU(connected().Process(command.getBytes()));
			}
			// Only the CommandAPDU form works here. The ByteBuffer form always throws, unlike the
			// real channel.
			public int transmit(final ByteBuffer command, final ByteBuffer response) throws CardException {
				throw new CardException("Only transmit(CommandAPDU) is supported");
			}
			public void close() throws CardException { throw new CardException("The basic channel cannot be closed"); }
		};
		Connection(final StandInCard card) { _card = card; }
		private StandInCard connected() {
			if(_card == null) throw new IllegalStateException("Card disconnected");
			return _card;
		}
		public ATR getATR() { return new ATR(StandInCard.Atr); }
		public String getProtocol() { return "T=1"; }
		public CardChannel getBasicChannel() { connected(); return _basic_channel; }
		public CardChannel openLogicalChannel() throws CardException { throw new CardException("No logical channels"); }
		public void beginExclusive() throws CardException { throw new CardException("No exclusive access"); }
		public void endExclusive() throws CardException { throw new CardException("No exclusive access"); }
		public byte[] transmitControlCommand(final int code, final byte[] command) throws CardException {
			throw new CardException("No control commands");
		}
		public void disconnect(final boolean reset) {
			if(_card != null && reset) _card.Reset();
			_card = null;
		}
	}
}
