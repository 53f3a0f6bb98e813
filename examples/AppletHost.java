// Does a browser's Java plug-in's part for NfcWizardApplet: shows it in a window, then makes the
// calls a page's script makes, sending each APDU given on the command line. Closing the window, or
// Enter, leaves the page: stop() and destroy().
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

public class AppletHost {
	public static void main(final String[] args) throws IOException {
		final NfcWizardApplet applet = new NfcWizardApplet();
		final Frame frame = new Frame("NfcWizard");
		frame.add(applet);
		frame.setSize(400, 80);
		applet.init();
		applet.start();
		frame.setVisible(true);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) { leave(applet); }
		});
		applet.LoadReaderList();
		boolean connected = false;
		for(int i = 0; i < applet.GetReaderCount() && !connected; i++) {
			connected = applet.SetReader(applet.EnumReaders(i)) && applet.IsCardPresent() && applet.Connect();
		}
		if(connected) {
			System.out.println("ATR "+applet.GetAtr());
			for(String apdu : args) System.out.println(apdu+" -> "+applet.TransmitString(apdu));
		}
		System.out.println("Enter, or closing the window, leaves the page");
		System.in.read();
		leave(applet);
	}
	static void leave(final NfcWizardApplet applet) {
		applet.stop();
		applet.destroy();
		System.exit(0);
	}
}
