/*
 * Builds a modal dialog, titled with the parent's product and version and centred on it, that
 * renders the given HTML read-only above an OK button that hides and disposes it.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

/**
 * Modal dialog that shows an instruction in HTML and an OK button.
 */
@SuppressWarnings("serial")
public class InstructionDialog extends JDialog {

	private static final int WIDTH = 500;
	private static final int HEIGHT = 400;

	public InstructionDialog(DravoTra parent, String html) {
		// Passing true makes the dialog modal, so a call to setVisible(true) blocks its caller
		// until OK closes the dialog.
		super(parent, parent.getProductAndVersion(), true);
		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout());

		JTextPane messageText = new JTextPane();
		messageText.setContentType("text/html");
		messageText.setEditable(false);
		// Images in the HTML are found relative to the working folder.
		try {
			((HTMLDocument) messageText.getDocument()).setBase(new File(System.getProperty("user.dir")).toURI().toURL());
		} catch (Exception e) {
		}
		messageText.setText(html);
		getContentPane().add(messageText, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton("OK");
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Hiding ends the modal wait of whoever showed the dialog; dispose then frees the
				// window's native resources.
				setVisible(false);
				dispose();
			}
		});
	}
}
