/*
 * Builds a modal chooser with a font-name list, a size list in points and four attribute
 * checkboxes beside them, above a sample label. Every list or checkbox change calls previewFont,
 * which restyles the sample, repacks the dialog and records the selected name as the result. A
 * caller can preset the controls through the setters and read them back through the getters, which
 * query the controls directly. Only the recorded name tells acceptance from dismissal: OK
 * refreshes it, while Cancel, Escape and the close box set it to null.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog for choosing a font name, size, style, underline and kerning. getFontName returns
 * null when the user cancelled.
 */
public class FontDialog extends JDialog {
	/**
	 * Used here only to centre the dialog. The same window is also passed to the JDialog
	 * constructor as the owner.
	 */
	private DravoTra parent;
	private FontDialog thisDialog = this;
	/**
	 * Stays null only until the first previewFont call in initFontDialog, which sets it to the top
	 * list entry.
	 */
	private String resultFontName = null;
	private String displayText = "Sample Text";
	
	/**
	 * Kept so setFontName can turn a case-insensitive match into the list's exact string, which
	 * the selection call needs.
	 */
	private String [] fontList;
	private JList fontNameList;
	private JList fontSizeList;
	private JCheckBox boldCheckbox;
	private JCheckBox italicCheckbox;
	private JCheckBox kerningCheckbox;
	private JCheckBox underlineCheckbox;
	
	/**
	 * Held as strings because the JList shows them and getFontSize returns them. previewFont
	 * parses the selected one.
	 */
	private String [] fontSizes = { "7", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24" };
	/**
	 * These families are moved to the top of the name list, in this order, when they are
	 * installed.
	 */
	private String [] fontNames = { "Segoe UI", "Arial", "Tahoma", "Lucida Console", "Verdana", "Courier New", "Calibri", "Times New Roman" };
	
	/**
	 * Index into fontSizes, so the default is "10".
	 */
	private static final int DEFAULT_SIZE = 3;
	
	private CustomJLabel previewArea;

	public FontDialog(DravoTra parent) {
		super(parent, "Font Properties", true);
		this.parent = parent;
		initFontDialog();
	}
	
	private void initFontDialog() {
		Container cp = getContentPane();
		
		JPanel top = new JPanel();
		
		top.setLayout(new FlowLayout());

		fontList = createSortedFontList(); 
		fontNameList = new JList(fontList);
		JScrollPane fontNameScrollPane = new JScrollPane(fontNameList);
		fontNameScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		top.add(fontNameScrollPane);
		// The selection is set before the listener is added, so no preview runs yet. A preview at
		// this point would use previewArea and the checkboxes before they exist.
		fontNameList.setSelectedIndex(0);
		fontNameScrollPane.setPreferredSize(new Dimension(200, 200));
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
		  public void valueChanged(ListSelectionEvent listSelectionEvent) {
			  previewFont();
		  }
		};
		fontNameList.addListSelectionListener(listSelectionListener);

		fontSizeList = new JList(fontSizes);
		JScrollPane fontSizeScrollPane = new JScrollPane(fontSizeList);
		fontSizeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		top.add(fontSizeScrollPane);
		// As with the name list, the default size is selected before its listener is attached.
		fontSizeList.setSelectedIndex(DEFAULT_SIZE);
		fontSizeScrollPane.setPreferredSize(new Dimension(200, 200));
		ListSelectionListener listSelectionListener2 = new ListSelectionListener() {
		  public void valueChanged(ListSelectionEvent listSelectionEvent) {
			  previewFont();
		  }
		};
		fontSizeList.addListSelectionListener(listSelectionListener2);

		cp.add(top, BorderLayout.NORTH);
		
		JPanel attrs = new JPanel();

		// The checkbox column sits in the top row beside the two lists.
		top.add(attrs);
		attrs.setLayout(new GridLayout(0, 1));
		
		
		attrs.add(boldCheckbox = new JCheckBox("Bold", false));
		attrs.add(italicCheckbox = new JCheckBox("Italic", false));
		attrs.add(underlineCheckbox = new JCheckBox("Underline", false));
		attrs.add(kerningCheckbox = new JCheckBox("Kerning", false));

		// Each checkbox refreshes the preview on any change, including changes made through the
		// setters.
		boldCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				previewFont();
			}
		});

		italicCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				previewFont();
			}
		});

		underlineCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				previewFont();
			}
		});
		
		kerningCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				previewFont();
			}
		});
		
		JPanel bottom = new JPanel(new BorderLayout());
		cp.add(bottom, BorderLayout.CENTER);
		previewArea = new CustomJLabel(displayText, JLabel.CENTER);
		previewArea.setBackground(Color.WHITE);
		previewArea.setForeground(Color.BLACK);
		previewArea.setSize(200,50);
		
		bottom.add(previewArea, BorderLayout.CENTER);

		JPanel bot = new JPanel();

		JButton okButton = new JButton("OK");
		bot.add(okButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The preview sets resultFontName from the current selection. Cancel, Escape and
				// the close box all set it to null instead.
				previewFont();
				closeDialog();
			}
		});

		JButton cancelButton = new JButton("Cancel");
		bot.add(cancelButton);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resultFontName = null;
				closeDialog();
			}
		});


		cp.add(bot, BorderLayout.SOUTH);

		

		addWindowListener(new WindowEventHandler());
		// The first preview sets the label font and the result name before pack, so the first
		// layout fits the styled sample.
		previewFont();
		pack();

		// Center dialog on parent window
		this.setLocationRelativeTo(parent);
		setResizable(false);

		// Close the dialog without a result on Escape
		ActionListener escListener = new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	resultFontName = null;
	        	closeDialog();
	        }
	    };

	    // WHEN_IN_FOCUSED_WINDOW lets Escape work whichever control has the focus.
	    thisDialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * Besides updating the preview, this stores the selected font name as the result. A size must
	 * be selected, because parseInt rejects a null value.
	 */
	protected void previewFont() {
		resultFontName = (String)fontNameList.getSelectedValue() ;
		int resultSize = Integer.parseInt((String)fontSizeList.getSelectedValue());
		int attrs = 0;
		if (boldCheckbox.isSelected()) {
			// Plain assignment is enough here because attrs starts at 0.
			attrs = Font.BOLD;
		}
		// OR-ing keeps Bold, so Bold and Italic give Font.BOLD | Font.ITALIC, which is 3.
		if (italicCheckbox.isSelected()) {
			attrs |= Font.ITALIC;
		}

		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		// Points to screen pixels. For example, 12 pt at 96 dpi gives 16 px.
		int fontSize = (int)Math.round((resultSize * screenRes) / 72.0);
		
		// For example, "Arial" with Bold at 12 pt on a 96 dpi screen gives new Font("Arial", 1,
		// 16).
		Font resultFont = new Font(resultFontName, attrs, fontSize);
		if (kerningCheckbox.isSelected() || underlineCheckbox.isSelected()) {
			Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
			if (kerningCheckbox.isSelected()) {
				map.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
			}
			if (underlineCheckbox.isSelected()) {
				map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			}
			// deriveFont keeps the name, style and size and adds only the attributes in the map.
			resultFont = resultFont.deriveFont(map);
		}
		
		previewArea.setFont(resultFont);
		
		// Repacks so the dialog grows or shrinks with the preview text.
		pack();
		

	}

    /**
     * Prints the exception and returns false on any failure to write.
     */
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

	/**
	 * Handles the close box like Cancel, so getFontName returns null afterwards.
	 */
	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			resultFontName = null;
			dispose();
			setVisible(false);
		}
	}
	
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * Returns the first case-insensitive match, or -1. setFontName uses it to accept names whose
	 * case differs from the list.
	 */
	private int getFontNameNo(List<String> list, String name) {
		for (int i=0; i<list.size(); i++) {
			String fontName = list.get(i);
			if (fontName.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public void setPreviewText(String text) {
		previewArea.setText(text);
	}
	
	/**
	 * Orders the list as the dialog's own font name, then the installed preferred families, then
	 * all other families. The first name is a face name from getFontName, not a family name, and
	 * may also appear further down.
	 */
	private String[] createSortedFontList() {
		// Get system (current) and most used font names to display at the top
		String currentFontName = this.getFont().getFontName();

		// Get Java environment font list
		String [] fonts=GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		
		// Process fonts
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < fonts.length; i++) {
			list.add(fonts[i]);
		}
		
		// Inserting at 0 while walking backwards leaves the preferred names in their array order.
		// A name that is not installed is skipped, and a moved name takes the array's spelling.
		for (int i = fontNames.length -1; i >=0; i--) {
			String fontName = fontNames[i];
			int index = getFontNameNo(list, fontName);
			if (index >= 0) {
				list.remove(index);
				list.add(0, fontName);
			}
		}
		
		// Added without removing any other copy, so the name can appear twice.
		list.add(0, currentFontName);
		
		// Convert back to array
		String[] result = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			result[i] = list.get(i);
		}
		
		return result;
	}
	
	public String getFontName() {
		return resultFontName;
	}

	public void setFontName(String name) {
		// The name matches a list entry ignoring case. Otherwise the selection stays as it was.
		int index = getFontNameNo(Arrays.asList(fontList), name);
		if (index >= 0) {
			// Passing the list's own string makes the equals-based selection find it, and true
			// scrolls it into view.
			fontNameList.setSelectedValue(fontList[index], true);
		}
	}

	/**
	 * Returns the size in points exactly as listed, before any conversion to pixels.
	 */
	public String getFontSize() {
		return (String)fontSizeList.getSelectedValue();
	}

	public void setFontSize(String size) {
		// The match uses equals on the strings, so "10.0" or " 10" do not select the "10" entry.
		fontSizeList.setSelectedValue(size, true);
	}

	/**
	 * Built from the checkboxes each time, independent of resultFontName.
	 */
	public int getFontStyle() {
		int fontStyle = Font.PLAIN;
		if (boldCheckbox.isSelected()) {
			fontStyle |= Font.BOLD;
		}
		if (italicCheckbox.isSelected()) {
			fontStyle |= Font.ITALIC;
		}
		
		return fontStyle;
	}

	/**
	 * Only sets the checkboxes and never clears them, so a PLAIN style leaves any earlier Bold or
	 * Italic selected.
	 */
	public void setFontStyle(int style) {
		if ((style & Font.BOLD) > 0) {
			boldCheckbox.setSelected(true);
		}
		if ((style & Font.ITALIC) > 0) {
			italicCheckbox.setSelected(true);
		}		
	}

	public boolean getFontBold() {
		return boldCheckbox.isSelected();
	}

	/**
	 * A change of state fires the checkbox listener, so the preview and the dialog size update at
	 * once.
	 */
	public void setFontBold(boolean bold) {
		boldCheckbox.setSelected(bold);
	}

	public boolean getFontItalic() {
		return italicCheckbox.isSelected();
	}

	public void setFontItalic(boolean italic) {
		italicCheckbox.setSelected(italic);
	}
	
	public boolean getFontKerning() {
		return kerningCheckbox.isSelected();
	}

	public void setFontKerning(boolean kerning) {
		kerningCheckbox.setSelected(kerning);
	}

	public boolean getFontUnderline() {
		return underlineCheckbox.isSelected();
	}

	public void setFontUnderline(boolean underline) {
		underlineCheckbox.setSelected(underline);
	}

	/**
	 * Requires at least three parameters, with the first equal to "font" ignoring case.
	 */
	public static boolean isValidParameters(List<CommandParameterItem> parameters) {
		// For example, parameters "Font", "Arial", "10" pass. Two items fail before the first one
		// is read.
		if (parameters.size() < 3) {
			return false;
		}
		String command = parameters.get(0).getCommandParameter(); 
		// Calling equalsIgnoreCase on the literal gives false instead of an exception when the
		// command is null.
		return ("font".equalsIgnoreCase(command));
	}
	
	/**
	 * For this modal dialog, hiding it releases the caller's blocked setVisible(true). The getters
	 * can then be read, because the controls still exist after dispose.
	 */
	protected void closeDialog() {
		dispose();
		setVisible(false);
	}	
}
