/*
 * Shows a modal, fixed-size 500×300 dialog, centred on the parent window, with the parent's
 * product name and version and a fixed notice rendered as centred HTML, plus an OK button; Escape
 * and OK both hide and dispose it.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Dialog to display information about the product.
 * 
 */
@SuppressWarnings("serial")
public class AboutDialog extends JDialog {

	private final static int WIDTH = 500;
	private final static int HEIGHT = 300;

	public AboutDialog(final DravoTra parent) {
		// The third argument makes the dialog modal, so a caller's setVisible(true) blocks until
		// the dialog is closed.
		super(parent, "About VeldaVik", true);

		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(parent);
		setResizable(false);

		// Escape button
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		};
		// Registered on the root pane with WHEN_IN_FOCUSED_WINDOW so Escape closes the dialog
		// whichever child has focus, including the read-only text pane.
		getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// A text pane with the message in html format
		setLayout(new BorderLayout());
		JTextPane messageText = new JTextPane();
		// The HTML content type is set before setText so the markup built below is rendered rather
		// than shown as tags.
		messageText.setContentType("text/html");
		messageText.setEditable(false);
		messageText.setFont(new Font("Arial", Font.PLAIN, 12));

		StringBuilder sb = new StringBuilder();
		sb.append("<div style=\"text-align: center;\"><br/>");
		// The only part that varies; it is read from the parent once, when the dialog is built.
		sb.append("<b>").append(parent.getProductAndVersion()).append("</b><br/><br/>");
		sb.append("The fourth generation GUI test automation tool<br/>");
		sb.append("www.veldavik.example<br/><br/>");
		sb.append("Copyright (c) 2013 by Example Software Ltd<br/><br/>");
		sb.append("This software is provided AS-IS, with ABSOLUTELY NO WARRANTY.<br/>");
		sb.append("YOU ASSUME ALL RESPONSIBILITY FOR ANY AND ALL CONSEQUENCES<br/>");
		sb.append("THAT MAY RESULT FROM THE USE OF THIS SOFTWARE.</div>");
		messageText.setText(sb.toString());
		getContentPane().add(messageText, BorderLayout.CENTER);

		// Button panel with an Ok-button
		JPanel buttonPanel = new JPanel();
		final JButton okButton = new JButton("OK");
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
				dispose();
			}
		});

		// Focus button
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Deferred with invokeLater so the request runs on the event thread after the
				// constructor has finished building the dialog, rather than while its components
				// are still being created.
				okButton.requestFocusInWindow();
			}
		});
	}

}
