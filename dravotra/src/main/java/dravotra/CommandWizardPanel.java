/*
 * Browses a list of stored image files one at a time in a scrollable view, using a slider,
 * previous/next buttons and Page Up/Page Down. The slider value is the single current index:
 * buttons and keys only move the slider, and its change event loads the chosen file through
 * selectImage and repaints. Each selection decodes the file from disk again. The image is drawn
 * unscaled at the top-left, or nothing is drawn when the file cannot be read. The script-runner
 * callbacks are accepted and ignored.
 */
package dravotra;

import veldavik.ScriptRunnerInterface;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel to display previously stored captured images.
 * 
 */
@SuppressWarnings("serial")
public class CommandWizardPanel extends JPanel implements ActionListener, KeyListener, ScriptRunnerInterface, ChangeListener {

	private JButton previousButton;
	private JButton nextButton;
	private JSlider imageSlider;
	private JPanel fullScreenPanel;

	private List<String> capturedImages;
	private int currentImageNo = 0;
	private BufferedImage currentImage = null;

	/**
	 * Exposed through isAdjustCaptureRectangle; the initial true is replaced by the parent's
	 * default at the end of the constructor.
	 */
	private boolean autoAdjustCaptureRectangle = true;

	/**
	 * Constructor that creates the UI form.
	 */
	public CommandWizardPanel(DravoTra parent, List<String> images, ResponseInterface response) {
		capturedImages = images;
		// Loaded before createGui because the view's preferred size is taken from this first
		// image.
		selectImage(0);
		createGui();
		this.setVisible(true);
		autoAdjustCaptureRectangle = parent.isAutoAdjustCaptureRectangleDefault();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Initial set up
	// //////////////////////////////////////////////////////////////////////////

	private void createGui() {
		setLayout(new BorderLayout());

		fullScreenPanel = new JPanel() {
			public void update(Graphics g) {
				// Paints directly, without the default clearing of the background first.
				paint(g);
			}

			public void paintComponent(Graphics g) {
				// Drawn at 0,0 without scaling; a null image draws nothing.
				g.drawImage(getCurrentImage(), 0, 0, this);
			}
		};
		fullScreenPanel.setOpaque(false);
		BufferedImage image = getCurrentImage();
		// The preferred size equals the image size, so scroll bars appear only when the image
		// exceeds the viewport. With no readable first image it is empty.
		fullScreenPanel.setPreferredSize(image == null ? new Dimension() : new Dimension(image.getWidth(), image.getHeight()));
		JScrollPane scrollPane = new JScrollPane(fullScreenPanel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Keys reach this listener only while the view has focus, which the buttons request after
		// each successful step.
		fullScreenPanel.addKeyListener(this);

		add(scrollPane, BorderLayout.CENTER);
		add(createToolBar(), BorderLayout.SOUTH);
	}

	// The selected composite (alpha)
	private AlphaComposite makeComposite(float alpha) {
		return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	}

	protected JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		previousButton = createButton(this, "", new ImageIcon("icons/navigate_left.png"));
		previousButton.setToolTipText("View previously captured image");
		nextButton = createButton(this, "", new ImageIcon("icons/navigate_right.png"));
		nextButton.setToolTipText("View next captured image");

		imageSlider = new JSlider();
		imageSlider.setMajorTickSpacing(1);
		imageSlider.setMinorTickSpacing(1);
		imageSlider.setPaintTicks(true);
		imageSlider.setSnapToTicks(true);
		imageSlider.setMinimum(0);
		// One tick per image: 5 images give the range 0..4.
		imageSlider.setMaximum(capturedImages.size() - 1);
		imageSlider.setValue(0);
		// Added after setValue(0) so the initial value does not reload the image already loaded by
		// the constructor.
		imageSlider.addChangeListener(this);
		toolBar.add(imageSlider);

		toolBar.add(previousButton);
		toolBar.add(nextButton);

		return toolBar;
	}

	// //////////////////////////////////////////////////////////////////////////
	// UI creation methods
	// //////////////////////////////////////////////////////////////////////////

	protected JButton createButton(Container parent, String label, Icon icon) {
		JButton button = new JButton(label);
		// The cast requires the container to implement ActionListener; this panel passes itself.
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}

	protected JToggleButton createToggleButton(Container parent, String label, Icon icon) {
		JToggleButton button = new JToggleButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == previousButton) {
			if (selectPreviousImage()) {
				fullScreenPanel.repaint();
				// Returns focus to the view so Page Up/Page Down keep working after a button
				// click.
				fullScreenPanel.requestFocus();
			}
		} else if (e.getSource() == nextButton) {
			if (selectNextImage()) {
				fullScreenPanel.repaint();
				fullScreenPanel.requestFocus();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Keystroke handling
	// //////////////////////////////////////////////////////////////////////////

	// Capture keyboard events (of type KeyTyped)
	public void keyTyped(KeyEvent e) {
		// Consuming typed and pressed events keeps them from reaching other listeners; navigation
		// happens only on release.
		e.consume();
	}

	// Capture keyboard events (of type KeyPressed)
	public void keyPressed(KeyEvent e) {
		e.consume();
	}

	// Capture keyboard events (of type KeyReleased)
	public void keyReleased(KeyEvent e) {
		// Page Up moves to the higher index and Page Down to the lower; no repaint is needed here
		// because the slider's change event repaints.
		if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			selectNextImage();
		}
		if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			selectPreviousImage();
		}
		e.consume();
	}

	/**
	 * Script-runner callbacks: all of them are empty, so this panel reacts to none.
	 */
	@Override
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
	}

	@Override
	public void recover(String scriptFilename) {
	}

	@Override
	public void executionLogMessage(String scriptFilename, String logMessage, int lineNo) {
	}

	@Override
	public void errorLogMessage(String scriptFilename, String logMessage, int lineNo) {
	}

	@Override
	public void scriptStarted(String scriptFilename) {
	}

	@Override
	public void scriptFailed(String scriptFilename) {
	}

	@Override
	public void scriptCompleted(String scriptFilename) {
	}

	@Override
	public void scriptStopped(String scriptFilename) {
	}

	// //////////////////////////////////////////////////////////////////////////
	// Supporting methods
	// //////////////////////////////////////////////////////////////////////////

	private BufferedImage getCurrentImage() {
		// Null when the file could not be decoded or the index is no longer inside the list.
		if (currentImage != null && currentImageNo < capturedImages.size()) {
			return currentImage;
		} else {
			return null;
		}
	}

	private boolean selectPreviousImage() {
		// Returns false at index 0 so the caller skips the repaint and the focus request.
		if (imageSlider.getValue() > 0) {
			imageSlider.setValue(imageSlider.getValue() - 1);
			return true;
		} else {
			return false;
		}
	}

	private boolean selectNextImage() {
		// At the last index, for example 4 of 5 images, returns false and leaves the slider
		// unchanged.
		if (imageSlider.getValue() < capturedImages.size() - 1) {
			imageSlider.setValue(imageSlider.getValue() + 1);
			return true;
		} else {
			return false;
		}
	}

	private boolean selectImage(int imageNo) {
		// An out-of-range index leaves both the current index and the current image unchanged.
		if (imageNo >= 0 && imageNo < capturedImages.size()) {
			currentImageNo = imageNo;
			currentImage = loadImage(capturedImages.get(currentImageNo));
			return true;
		} else {
			return false;
		}
	}

	public BufferedImage loadImage(String filename) {
		try {
			File file = new File(filename);
			// ImageIO.read returns null when no reader recognises the file, and any exception also
			// becomes null, so a missing or unreadable file shows a blank view.
			return ImageIO.read(file);
		} catch (Exception ex) {
			return null;
		}
	}

	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == imageSlider) {
			int value = imageSlider.getValue();
			if (selectImage(value)) {
				fullScreenPanel.repaint();
			}
		}
	}

	public boolean isAdjustCaptureRectangle() {
		return autoAdjustCaptureRectangle;
	}

}
