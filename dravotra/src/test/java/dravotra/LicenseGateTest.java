/*
 * Starts the IDE through its main with no key file, so the license gate shows, and checks that the
 * gate refuses keys and reports the server's error. closingTheGateExits runs this class's own main
 * in a child JVM. That main closes the gate, then sleeps 20 seconds and exits with 3, so an exit
 * code of 0 can only come from the IDE ending the process once its gate is closed.
 */
package dravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import alsarix.AlsaRix;

/**
 * The IDE as started with no license key in the working folder.
 */
public class LicenseGateTest {

	@Test
	public void gateRefusesInvalidKeysAndShowsTheServersError() throws Exception {
		// Port 0 lets the system pick a free port. It is closed again before new AlsaRix(), and
		// the same number goes into the server address typed later.
		ServerSocket freePort = new ServerSocket(0);
		AlsaRix.SERVER_PORT = freePort.getLocalPort();
		freePort.close();
		new AlsaRix();

		DravoTra.main(new String[0]);
		Window gate = Gui.waitForDialog("VeldaVik 1.0");
		JTextField key = Gui.find(gate, JTextField.class, f -> true);
		JButton ok = Gui.find(gate, JButton.class, b -> "OK".equals(b.getText()));
		Gui.edt(() -> {
			key.setText("  ");
			return null;
		});
		assertFalse(ok.isEnabled());

		Gui.edt(() -> {
			// A 32-character key that the gate refuses.
			key.setText("0123456789abcdef0123456789abcdef");
			return null;
		});
		Gui.press(gate, "OK");
		assertEquals("The license key is not valid", Gui.waitForMessage());
		Gui.closeMessage();
		assertTrue(gate.isShowing());

		Gui.press(gate, "License Server");
		Window input = Gui.waitForWindow(Gui::isMessage, "the server address");
		JTextField server = Gui.find(input, JTextField.class, f -> true);
		Gui.edt(() -> {
			server.setText("http://localhost:" + AlsaRix.SERVER_PORT + "/");
			return null;
		});
		Gui.press(input, "OK");
		Gui.waitUntil(() -> !input.isShowing(), "the address to be taken");
		// Pointed at that port, the gate shows the error text it got back.
		assertEquals("Error: No floating license on this server", Gui.waitForMessage());
		Gui.closeMessage();
		assertTrue(gate.isShowing());
		Gui.edt(() -> {
			gate.dispose();
			return null;
		});
	}

	@Test
	public void closingTheGateExits() throws Exception {
		// The child uses this JVM's java binary and class path.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"),
				LicenseGateTest.class.getName()).inheritIO().start();
		// The child must end within 60 seconds, with exit code 0 rather than main's 3.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	/**
	 * Starts the IDE and closes its license dialog; the IDE exits with 0, this with 3.
	 */
	public static void main(String[] args) throws Exception {
		DravoTra.main(args);
		Window gate = Gui.waitForDialog("VeldaVik 1.0");
		SwingUtilities.invokeLater(() -> gate.dispatchEvent(new WindowEvent(gate, WindowEvent.WINDOW_CLOSING)));
		// The sleep gives the IDE time to exit first; reaching exit(3) means it didn't.
		Thread.sleep(20000);
		System.exit(3);
	}
}
