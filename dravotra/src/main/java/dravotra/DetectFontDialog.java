/*
 * Searches the installed fonts for one that reproduces a captured image of text, showing progress
 * in a modal dialog. The constructor builds the dialog, queues a worker thread and then blocks in
 * setVisible until the dialog closes, so the caller reads getDetectedFont and isAbortedByUser
 * afterwards. The worker tries every font, kerning setting and size, renders the text with
 * previewFont and asks ScriptRunner to locate it in the capture padded by frameImage. Each hit
 * goes to the user as a Yes/No/Cancel question, and abortedByUser, polled before each attempt,
 * ends the search.
 */
package dravotra;

import veldavik.ScriptRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class DetectFontDialog extends JDialog {
	protected DetectFontDialog dialog = this;

	private static final int WIDTH = 300;
	private static final int HEIGHT = 100;
	
	protected JProgressBar progressBar;
	protected boolean stopDetecting = false;

	private DravoTra parent;
	
	private BufferedImage imageParameter;
	private String textParameter;
	private int fontStyleParameter;
	private boolean fontUnderlineParameter;
	/**
	 * Stays null unless the user accepts a match; RunnerThread stores the search result here just
	 * before closing the dialog.
	 */
	private String detectedFont = null;
	/**
	 * Written on the event thread by Cancel, window closing or a Cancel answer, and read by the
	 * worker between attempts; volatile makes each write visible to the other thread.
	 */
	private volatile boolean abortedByUser;

	public DetectFontDialog(final DravoTra parent, BufferedImage imageParameter, String textParameter, int fontStyleParameter, boolean fontUnderlineParameter) {
		super(parent, "Detecting Font", true);
		this.imageParameter = imageParameter;
		this.textParameter = textParameter;
		this.fontStyleParameter = fontStyleParameter;
		this.fontUnderlineParameter = fontUnderlineParameter;
		
		this.parent = parent;
		abortedByUser = false;
		
		initDialog();
	}
	
	private void initDialog() {
		Container cp = getContentPane();
		
		JLabel previewArea = new JLabel("Detecting font, please wait...", JLabel.CENTER);
		previewArea.setPreferredSize(new Dimension(WIDTH, HEIGHT/2));
		cp.add(previewArea, BorderLayout.NORTH);

		progressBar= new JProgressBar();
		progressBar.setPreferredSize(new Dimension(WIDTH, 30));
		progressBar.setStringPainted(true);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setValue(0);
		cp.add(progressBar, BorderLayout.CENTER);

		Panel southPanel = new Panel();
		cp.add(southPanel, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cancel");
		southPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				abortedByUser = true;
				closeDialog();
			}
		});
	
		this.addWindowListener(new WindowEventHandler());
		
		pack();

		// Center dialog on parent window
		this.setLocationRelativeTo(parent);
		setResizable(false);

		// Queued on the event thread, so the worker starts only once that thread pumps events,
		// which with the modal setVisible below happens while the dialog is showing.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Start the main thread
				Thread runner = new RunnerThread();
				runner.start();
		    }
		  });

		// The dialog is modal, so this call, and with it the constructor, returns only after
		// closeDialog has hidden the dialog.
		setVisible(true);
	}
	
	/**
	 * Renders the text in one font setting and returns the trimmed image, or null on any
	 * exception, which the search loop skips. The size is in points: at 96 dpi, 12 pt becomes
	 * round(12*96/72) = 16 pixels.
	 */
	protected BufferedImage previewFont(String fontName, int fontSize, int fontStyle, boolean kerning, boolean underline) {
		try {
			int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
			int actualFontSize = (int)Math.round((fontSize * screenRes) / 72.0);
			
			Font resultFont = new Font(fontName, fontStyle, actualFontSize);
			if (kerning || underline) {
				Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
				if (kerning) {
					map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
				}
				if (underline) {
					map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				}
				resultFont = resultFont.deriveFont(map);
			}
			
	        // Create a dummy BufferedImage object with arbitrary size
			BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
	
			// Create the Graphics2D object
			Graphics2D g2 = image.createGraphics();

			// Set desktop font rendering parameters 
			Toolkit tk = Toolkit.getDefaultToolkit();
			@SuppressWarnings("unchecked")
			Map<RenderingHints.Key, Object> desktopHints =(Map<RenderingHints.Key, Object>)tk.getDesktopProperty("awt.font.desktophints");
			if(desktopHints != null) g2.addRenderingHints(desktopHints);
			
			// Set font
			g2.setFont(resultFont);
			FontMetrics fm = g2.getFontMetrics();
			// The canvas is the text width plus 10 and the line height plus 5 pixels, measured on
			// the throwaway 10x10 image with the same font and hints.
			int width = fm.stringWidth(textParameter) + 10;
			int height = fm.getHeight() + 5;
			
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	
			// Create the Graphics2D object
			g2.dispose();
			g2 = image.createGraphics();
			// Hints are set again on the new Graphics2D so the drawn text follows the desktop's
			// text rendering settings, as the measurement did.
			if(desktopHints != null) g2.addRenderingHints(desktopHints);
			
			// Fill background
	        g2.setColor(Color.WHITE);
	        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
	        g2.setFont(resultFont);
	        fm = g2.getFontMetrics();
	        int ascent = fm.getAscent();
 
	        // Draw the preview text
	        g2.setColor(Color.BLACK);
	        // The baseline sits at the ascent, so the glyphs start at the top-left corner and the
	        // spare pixels lie to the right and below.
	        g2.drawString(textParameter,0,ascent);
	
			g2.dispose();

			return ScriptRunner.trimFrame(image);
		} catch (Exception e) {
		}

		return null;
	}

    public boolean savePngImage(BufferedImage image, String filepath){
        try {
        	ImageIO.write(image, "png", new File(filepath));
            return true;
        }
        catch (Exception e) {
            System.out.println("Failed to save image: " + e.toString());
        }
        return false;
    }

	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			abortedByUser = true;
			closeDialog();
		}
	}
	
	private void closeDialog() {
		this.setVisible(false);
		this.dispose();
	}

	class RunnerThread extends Thread {
		public void run() {
			// Runs the whole search off the event thread; closing is queued back onto the event
			// thread, where Swing components must be changed.
			detectedFont = detectFontFromImage(imageParameter, textParameter, fontStyleParameter, fontUnderlineParameter);
			SwingUtilities.invokeLater(() -> closeDialog());
		}
	}

	private String detectFontFromImage(BufferedImage capture, String text, int fontStyle, boolean underline) {
		// Sizes ascend, so the loop can stop at the first size whose rendering no longer fits the
		// capture.
		int [] fontSizes = { 7, 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24 };
		boolean [] kernings = { true, false};

		ScriptRunner scriptRunner = new ScriptRunner(null);
		scriptRunner.setSensitivity(95);
		
		String [] fontNames = createSortedFontList(); 
		
		// Calculate progress
		// The search runs off the event thread, so the progress bar and the question box are
		// handed to it.
		int totalNo = fontNames.length * fontSizes.length * kernings.length;
		// The bar counts attempts, e.g. 150 fonts x 12 sizes x 2 kerning settings = 3000,
		// replacing the 0 to 100 range set in initDialog.
		SwingUtilities.invokeLater(() -> {
			progressBar.setMinimum(0);
			progressBar.setMaximum(totalNo);
		});
		
		// Surround the captured image with a white frame
		BufferedImage framedImage = frameImage(capture, Color.WHITE, 5);
		
		int currentProgress = 0;
		for (String fontName : fontNames) {
			for (boolean kerning : kernings) {
				for (int fontSize : fontSizes) {
					if (abortedByUser) {
						return null;
					}
					
					// Copied into a new local because the lambda can only capture effectively
					// final values; the bar is updated through invokeLater since this runs on the
					// worker.
					int progress = currentProgress++;
					SwingUtilities.invokeLater(() -> progressBar.setValue(progress));

					// Preview the searched text
					BufferedImage createdImage = previewFont(fontName, fontSize, fontStyle, kerning, underline);
					
					if (createdImage != null) {
						// Check if the created image is bigger than the frame image:
						if (createdImage.getHeight() > framedImage.getHeight() || createdImage.getWidth() > framedImage.getWidth()) {
							// Leaves only the size loop: the remaining, larger sizes for this font
							// and kerning setting are skipped and the search moves on to the next
							// kerning setting or font.
							break;
						}
						
						Point location = scriptRunner.findImage(framedImage, createdImage);
						if (location != null) {
				        	long percentMatch = Math.round(scriptRunner.verify(framedImage, createdImage, (int)location.getX(), (int)location.getY()));
							// E.g. font Name at 12 pt, bold, with kerning gives: Font "Name" 12
							// Bold Kerning.
							String fontCommand = "Font \"" + fontName + "\" " + fontSize + fontStyleString(fontStyle, kerning, underline);
				        	
				        	String question = "Detected (" + percentMatch + "%): " + fontCommand + 
			        				". Select Yes to insert the detected Font into the script, No to continue searching or Cancel to stop the search.";
				        	// A one-element array because the lambda cannot assign a local;
				        	// invokeAndWait holds the worker until the user answers, and a failed
				        	// or interrupted wait ends the search with null.
				        	int[] answer = new int[1];
				        	try {
				        		SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(parent, question));
				        	} catch (Exception e) {
				        		return null;
				        	}
				        	int value = answer[0];
				        	// OK_OPTION has the same value as a Yes answer; No or closing the box
				        	// falls through and the search goes on with the next size.
				        	if (value == JOptionPane.OK_OPTION) {
				        		return fontCommand;
				        	} else if (value == JOptionPane.CANCEL_OPTION) {
				        		abortedByUser = true;
				        		return null;
				        	}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns every installed family name, with the listed common fonts that are installed moved
	 * to the front in listed order and the dialog's own font name ahead of them, so likely fonts
	 * are tried first.
	 */
	private String[] createSortedFontList() {
		// Get system (current) and most used font names to display at the top
		String [] fontNames = {"Segoe UI", "Arial", "Tahoma", "Lucida Console", "Verdana", "Courier New", "Calibri", "Times New Roman"}; 
		String currentFontName = super.getFont().getFontName();

		// Get Java environment font list
		String [] fonts=GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		
		// Process fonts
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < fonts.length; i++) {
			list.add(fonts[i]);
		}
		
		// Walks the preferred names from last to first and moves each found one to index 0, so
		// after the loop the first listed name comes first.
		for (int i = fontNames.length -1; i >=0; i--) {
			String fontName = fontNames[i];
			int index = getFontNameNo(list, fontName);
			if (index >= 0) {
				list.remove(index);
				list.add(0, fontName);
			}
		}
		
		list.add(0, currentFontName);

		// Convert back to array
		String[] result = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			result[i] = list.get(i);
		}
		
		return result;
	}
	
	private int getFontNameNo(List<String> list, String name) {
		for (int i=0; i<list.size(); i++) {
			String fontName = list.get(i);
			if (fontName.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a new RGB image with the input drawn frameWidth pixels in from each edge, e.g. a
	 * 100x20 capture with width 5 becomes 110x30 with a border in frameColor.
	 */
	private BufferedImage frameImage(BufferedImage image, Color frameColor, int frameWidth) {
		// Setup the new dimension of the image
	    int newWidth = image.getWidth() + frameWidth*2;
	    int newHeight = image.getHeight() + frameWidth*2;

        BufferedImage framedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        
        Graphics2D g = framedImage.createGraphics();
	    
	    g.setBackground(frameColor);

	    g.setColor(frameColor);
	    g.fillRect(0, 0, newWidth, newHeight);
	    
		g.drawImage(image, frameWidth, frameWidth, image.getWidth(), image.getHeight(), null);
		g.dispose();

	    return framedImage;
	}
	
	private void writeToClipboard(String s) {
	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    Transferable transferable = new StringSelection(s);
	    clipboard.setContents(transferable, null);
	}

	public String getDetectedFont() {
		return detectedFont;
	}

	public void setDetectedFont(String detectedFont) {
		this.detectedFont = detectedFont;
	}

	public boolean isAbortedByUser() {
		return abortedByUser;
	}

	/**
	 * Builds the suffix of the Font command, e.g. BOLD|ITALIC with underline gives " Bold Italic
	 * Underline", and plain style without kerning or underline gives an empty string.
	 */
	private String fontStyleString(int style, boolean kerning, boolean underline) {
		String styleString = "";
		if ((style & Font.BOLD) > 0) {
			styleString += " Bold";
		}
		if ((style & Font.ITALIC) > 0) {
			styleString += " Italic";
		}
		if (kerning) {
			styleString += " Kerning";
		}
		if (underline) {
			styleString += " Underline";
		}
		
		return styleString;
	}
}
