/*
 * Modal picker offering three ways to get an image path for a parameter, and keeping the result in
 * filenameRel for getFilenameRel. Capture and delayed capture build a timestamped PNG path in the
 * image folder and record its {ImageFolder}-relative form. They then hide the dialog and ask the
 * parent to capture into the absolute path, at once or after 10 seconds. Browse lets the user pick
 * an existing file, converts it to a relative path, reports it to the parent's captured listener
 * if one is set, and closes. Escape resets filenameRel to null and closes.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Dialog to capture/import an image for a parameter.
 * 
 */
@SuppressWarnings("serial")
public class CaptureImageDialog extends JDialog {

	// Relative image path to return
	private String filenameRel;

	/**
	 * Title given to the file chooser opened by Browse; the dialog's own title is fixed in the
	 * constructor.
	 */
	private String dialogTitle;
	private DravoTra parent;

	/**
	 * Constructor that creates the UI form.
	 */
	public CaptureImageDialog(DravoTra parent, String title) {
		// Modal, so the caller's setVisible(true) returns only after the dialog is hidden.
		super(parent, "Select image", true);
		this.dialogTitle = title;
		this.parent = parent;
		createGui();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Initial set up
	// //////////////////////////////////////////////////////////////////////////

	private void createGui() {
		setResizable(false);

		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(createToolBar());
		// pack runs after the toolbar is added so the size fits the buttons, and the location is
		// set after pack so the centring uses the final size.
		pack();
		setLocationRelativeTo(parent);

		// Escape button
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cleared so getFilenameRel returns null after Escape, even if an earlier button
				// had set a path.
				filenameRel = null;
				setVisible(false);
				dispose();
			}
		};
		getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

	}

	protected JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		JButton capture = createButton("Capture", new ImageIcon("icons/camera_add.png"));
		capture.setToolTipText("Capture an image");
		JButton captureDelayed = createButton("Capture in 10s", new ImageIcon("icons/camera_timer_add.png"));
		captureDelayed.setToolTipText("Capture an image after a delay of 10 seconds");
		JButton browse = createButton("Browse", new ImageIcon("icons/folder.png"));
		browse.setToolTipText("Load an existing image");

		toolBar.add(capture);
		toolBar.add(captureDelayed);
		toolBar.add(browse);
		getContentPane().add(toolBar, BorderLayout.SOUTH);

		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// On both capture paths the dialog is only hidden, not disposed, and the captured
				// listener is not called here, unlike Browse.
				setVisible(false);
				try {
					// Pauses the event thread 500 ms between hiding and capturing; an interrupt is
					// ignored and the capture still goes ahead.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
				}
				long timestamp = System.currentTimeMillis();
				// Example: image folder C:\imgs and timestamp 12345 give C:/imgs/12345.png after
				// the backslash replacement, and filenameRel {ImageFolder}/12345.png.
				String filePath = DravoTra.getImageFolder() + "/" + timestamp + ".png";
				String filename = filePath.replace('\\', '/');
				filenameRel = "{ImageFolder}/" + timestamp + ".png";
				parent.capture(filename);
			}
		});
		captureDelayed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
				long timestamp = System.currentTimeMillis();
				String filePath = DravoTra.getImageFolder() + "/" + timestamp + ".png";
				final String filename = filePath.replace('\\', '/');
				filenameRel = "{ImageFolder}/" + timestamp + ".png";
				// Same flow as Capture, but a timer waits 10000 ms before capturing, so the event
				// thread is free meanwhile.
				Timer timer = new Timer(10000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						parent.capture(filename);
					}
				});
				// Without this the timer would capture again every 10 seconds until stopped.
				timer.setRepeats(false);
				timer.start();
			}
		});
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileDialog fd = new FileDialog(parent, dialogTitle, FileDialog.LOAD);
				parent.setImagesDir(fd);
				fd.setVisible(true);
				// Both are null when the user cancels the chooser; the dialog then stays open for
				// another choice.
				if (fd.getFile() != null && fd.getDirectory() != null) {
					filenameRel = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), true);
					if (parent.getCapturedListener() != null) {
						parent.getCapturedListener().captured(null, filenameRel);
					}
					setVisible(false);
					dispose();
				}
			}
		});

		return toolBar;
	}

	// //////////////////////////////////////////////////////////////////////////
	// UI creation methods
	// //////////////////////////////////////////////////////////////////////////

	private JButton createButton(String label, Icon icon) {
		JButton button = new JButton(label);
		button.setIcon(icon);
		return button;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Supporting methods
	// //////////////////////////////////////////////////////////////////////////

	public String getFilenameRel() {
		// Null until a button sets it, and set back to null by Escape.
		return filenameRel;
	}

	private String unquote(String text) {
		// Strips one pair of surrounding double quotes: "\"a\"" becomes a, while a lone "\"" fails
		// the length check and is returned unchanged.
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

}
