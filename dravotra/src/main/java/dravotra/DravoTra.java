/*
 * Runs the IDE window: a JTextArea editor with a current file name and a changed flag, which the
 * document listener sets and open, save and new clear. Menu actions read the caret's line as
 * tokens, open dialogs on them and write the result back by replacing that line or inserting at
 * the caret. Image capture goes through the one capturedListener field: selectImage or
 * recaptureImage installs a wrapper that clears it, and capture hands the saved PNG to whatever
 * listener is set. Script runs use a worker thread whose logger forwards messages to a ListDialog
 * on the Swing thread, while scriptRunner marks a run in progress. License checks, properties
 * files, path helpers and a flood-fill box detector serve the dialogs.
 */
package dravotra;

import alsarix.AlsaRix;
import alsarix.Crypto;
import alsarix.LicenseKey;

import com.sun.jna.Platform;

import veldavik.Box;
import veldavik.ReportGenerator;
import veldavik.ScriptLogger;
import veldavik.ScriptRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * The IDE's main window: a script editor whose menus reach the recorder, the capture and command
 * dialogs, the script runner and the reports.
 */
@SuppressWarnings("serial")
public class DravoTra extends JFrame implements ResponseInterface, RecorderListener, RunnerInterface {

	/**
	 * Window title and title of the message dialogs.
	 */
	private static final String PRODUCT_AND_VERSION = "VeldaVik 1.0";
	private static final String PARAMETER_PROPERTIES_FILE = "parameter.properties";
	/**
	 * Relative to the working folder; created by the constructor and substituted for {ImageFolder}
	 * by resolveParameters.
	 */
	private static final String IMAGE_FOLDER = "reports/images";

	/**
	 * The two parameter names that resolveParameters fills itself.
	 */
	public static final String[] specialParameters = { "{ImageFolder}", "{ScriptFolder}" };

	public static Color cursorColor = new Color(0, 0, 0, 160);
	/**
	 * An alpha of 60 lets the captured screen show through the selection fill, while the border at
	 * 200 stays visible.
	 */
	public static Color captureRectangleColor = new Color(0, 120, 255, 60);
	public static Color captureRectangleBorderColor = new Color(0, 120, 255, 200);
	/**
	 * Taken from ScriptLogger, so the editor and the reports draw rectangles in the same colours.
	 */
	public static Color moveRectangleColor = ScriptLogger.moveRectangleColor;
	public static Color verifyRectangleColor = ScriptLogger.verifyRectangleColor;
	public static Color selectionRectangleColor = ScriptLogger.selectionRectangleColor;

	private JTextArea editor = new JTextArea(30, 80);
	private String editedFilename = null;
	/**
	 * Set by every insert or removal in the editor and cleared after a successful open, save or
	 * new; saveUnsavedChanges asks only while it is set.
	 */
	private boolean changed = false;
	/**
	 * Each file loads into empty Properties when it is missing or unreadable.
	 */
	private Properties properties = loadProperties(AlsaRix.VELDAVIK_PROPERTIES_FILE);
	private Properties licenseProperties = loadProperties(AlsaRix.LICENSE_PROPERTIES_FILE);
	private Properties parameterProperties = loadProperties(PARAMETER_PROPERTIES_FILE);
	/**
	 * Holds one listener at a time; a new selectImage or recaptureImage replaces the previous one.
	 */
	private CaptureInterface capturedListener = null;
	private JDialog captureWindow = null;
	/**
	 * Non-null from the start of a run until the Swing thread handles its end; runScript refuses a
	 * second run meanwhile and runnerStopped reads it.
	 */
	private ScriptRunner scriptRunner = null;
	/**
	 * Set by runnerStopped so the closing line of the run says Stopped instead of Passed or
	 * Failed.
	 */
	private boolean runStopped = false;
	private RecorderDialogBase recorder = null;
	private CommandWizardPanel commandWizardPanel = null;
	private JCheckBoxMenuItem reviseRecordedCommandsItem;

	public DravoTra() {
		super(PRODUCT_AND_VERSION);
		// mkdirs does nothing when the folder already exists.
		new File(IMAGE_FOLDER).mkdirs();
		editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		editor.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed = true;
			}

			public void removeUpdate(DocumentEvent e) {
				changed = true;
			}

			// Attribute changes leave the text as it is, so they leave changed unset.
			public void changedUpdate(DocumentEvent e) {
			}
		});
		getContentPane().add(new JScrollPane(editor), BorderLayout.CENTER);
		setJMenuBar(createMenuBar());
		// Closing is routed through exit via the window listener, so unsaved changes are offered
		// for saving and the user can cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Opens the editor once a valid license key is stored or entered.
	 */
	public static void main(String[] args) {
		// The window and its dialogs are built on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DravoTra dravoTra = new DravoTra();
				String licenseKey = dravoTra.getLicenseProperty("license_key", null);
				// A missing stored key, or one that check rejects after showing its own error,
				// leads to the license dialog before the window appears; check with floating false
				// rejects a stored floating key.
				if (licenseKey == null || !dravoTra.check(dravoTra.getMacChecksumLocalhost(), licenseKey, false)) {
					// Without a cancel option the dialog exits when it is closed without a valid key.
					dravoTra.showLicenseDialog(false, "<div style=\"text-align: center;\"><br/><b>A license key is needed</b><br/><br/>"
							+ "Enter your license key below, or get a floating license from a license server with the <b>License Server</b> button.</div>");
				}
				dravoTra.setVisible(true);
			}
		});
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu file = new JMenu("File");
		addMenuItem(file, "New", KeyEvent.VK_N, e -> newScript());
		addMenuItem(file, "Open...", KeyEvent.VK_O, e -> openScript());
		addMenuItem(file, "Save", KeyEvent.VK_S, e -> save());
		addMenuItem(file, "Save As...", 0, e -> saveAs());
		file.addSeparator();
		addMenuItem(file, "Exit", 0, e -> exit());
		menuBar.add(file);

		JMenu insert = new JMenu("Insert");
		addMenuItem(insert, "Parameter...", 0, e -> insertParameter());
		addMenuItem(insert, "Image...", 0, e -> insertImage());
		addMenuItem(insert, "Font...", 0, e -> insertFont());
		addMenuItem(insert, "Detect Font...", 0, e -> detectFont());
		menuBar.add(insert);

		JMenu command = new JMenu("Command");
		addMenuItem(command, "Properties...", KeyEvent.VK_P, e -> showProperties());
		addMenuItem(command, "Recapture Image...", 0, e -> recaptureImage());
		menuBar.add(command);

		JMenu run = new JMenu("Run");
		addMenuItem(run, "Run", KeyEvent.VK_R, e -> runScript());
		addMenuItem(run, "Record...", 0, e -> record());
		// The check box starts from the revise_recorded_commands property; exit writes its state
		// back.
		reviseRecordedCommandsItem = new JCheckBoxMenuItem("Revise Recorded Commands", "true".equals(properties.getProperty("revise_recorded_commands")));
		run.add(reviseRecordedCommandsItem);
		menuBar.add(run);

		JMenu reports = new JMenu("Reports");
		addMenuItem(reports, "Test Summary", 0, e -> reportWritten(new ReportGenerator().createTestSummaryReport(), "The test summary", "reports/test_summary.htm"));
		addMenuItem(reports, "Step Duration", 0, e -> reportWritten(new ReportGenerator().createTestStepDurationReport(), "The step duration report", "reports/test_step_duration.htm"));
		// Without a saved script the generator is not called and the message says not written;
		// String.valueOf turns a null name into "null", so building the unused path cannot throw.
		addMenuItem(reports, "Steps of This Script", 0, e -> reportWritten(editedFilename != null && new ReportGenerator().createTestStepsReport(editedFilename),
				"The steps report of the saved script", "reports/" + new File(String.valueOf(editedFilename)).getName() + "_steps.htm"));
		reports.addSeparator();
		addMenuItem(reports, "Reset Test History", 0, e -> reportWritten(new ReportGenerator().resetTestHistory(), "The test history backup", "logs/test_history_backup.csv"));
		addMenuItem(reports, "Reset Test Steps", 0, e -> reportWritten(new ReportGenerator().resetTestSteps(), "The test steps backup", "logs/test_steps_backup.csv"));
		menuBar.add(reports);

		JMenu help = new JMenu("Help");
		addMenuItem(help, "License...", 0, e -> showLicenseDialog(true, null));
		addMenuItem(help, "About", 0, e -> new AboutDialog(this).setVisible(true));
		menuBar.add(help);

		return menuBar;
	}

	private static void addMenuItem(JMenu menu, String label, int key, ActionListener listener) {
		JMenuItem item = new JMenuItem(label);
		if (key != 0) {
			// The platform's menu shortcut key is used, e.g. Ctrl on Windows and Command on macOS.
			item.setAccelerator(KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		}
		item.addActionListener(listener);
		menu.add(item);
	}

	private void reportWritten(boolean written, String what, String filename) {
		// E.g. "The test summary was written to reports/test_summary.htm".
		JOptionPane.showMessageDialog(this, written ? what + " was written to " + filename : what + " could not be written");
	}

	// //////////////////////////////////////////////////////////////////////////
	// Editor and files
	// //////////////////////////////////////////////////////////////////////////

	private void newScript() {
		// A cancel or a failed save keeps the current text.
		if (saveUnsavedChanges(true)) {
			editor.setText("");
			editedFilename = null;
			changed = false;
		}
	}

	private void openScript() {
		if (!saveUnsavedChanges(true)) {
			return;
		}
		FileDialog fd = new FileDialog(this, "Open script", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() != null && fd.getDirectory() != null) {
			// A script inside the working folder is opened by its relative path; withParameter
			// false keeps {ImageFolder} out of script names.
			openScript(getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), false));
		}
	}

	void openScript(String filename) {
		try {
			editor.setText(new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.UTF_8));
			editor.setCaretPosition(0);
			editedFilename = filename;
			// setText fires document events that set changed, so it is cleared only afterwards.
			changed = false;
		} catch (Exception e) {
			// The file is read before setText, so on failure the previous text and file name stay.
			JOptionPane.showMessageDialog(this, "Failed to open " + filename);
		}
	}

	private boolean save() {
		if (editedFilename == null) {
			// An unnamed script goes through the save dialog, which sets the name and calls back
			// into save.
			return saveAs();
		}
		try {
			Files.write(new File(editedFilename).toPath(), editor.getText().getBytes(StandardCharsets.UTF_8));
			changed = false;
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Failed to save " + editedFilename);
			return false;
		}
	}

	private boolean saveAs() {
		FileDialog fd = new FileDialog(this, "Save script", FileDialog.SAVE);
		fd.setVisible(true);
		// Cancelling the dialog leaves the name as it is and returns false, so callers keep the
		// text.
		if (fd.getFile() == null || fd.getDirectory() == null) {
			return false;
		}
		editedFilename = getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), false);
		return save();
	}

	/**
	 * Saves a changed script, after asking whether to when ask is set. Returns false when the user
	 * cancelled or the script could not be saved.
	 */
	public boolean saveUnsavedChanges(boolean ask) {
		if (!changed) {
			return true;
		}
		if (ask) {
			// Yes saves, No discards, and Cancel or closing the dialog returns false.
			int answer = JOptionPane.showConfirmDialog(this, "Save the changes to the script?", getProductAndVersion(), JOptionPane.YES_NO_CANCEL_OPTION);
			if (answer == JOptionPane.NO_OPTION) {
				return true;
			}
			if (answer != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		// With ask false, as runScript uses it, changes are saved without a question.
		return save();
	}

	private void exit() {
		if (saveUnsavedChanges(true)) {
			// Settings are written only when the user did not cancel, then the JVM exits.
			properties.setProperty("revise_recorded_commands", String.valueOf(reviseRecordedCommandsItem.isSelected()));
			saveProperties(properties, AlsaRix.VELDAVIK_PROPERTIES_FILE);
			System.exit(0);
		}
	}

	public String getEditedFilename() {
		return editedFilename;
	}

	private void insertAtCaret(final String text) {
		Runnable insert = new Runnable() {
			public void run() {
				editor.insert(text, editor.getCaretPosition());
			}
		};
		// Calls from other threads are queued to the Swing thread, where text changes must be
		// made.
		if (SwingUtilities.isEventDispatchThread()) {
			insert.run();
		} else {
			SwingUtilities.invokeLater(insert);
		}
	}

	/**
	 * The tokens of the caret's line, unquoted.
	 */
	private List<String> getCaretLineTokens() {
		try {
			int line = editor.getLineOfOffset(editor.getCaretPosition());
			// The line's end offset includes its newline, which trim removes before splitting.
			String text = editor.getText(editor.getLineStartOffset(line), editor.getLineEndOffset(line) - editor.getLineStartOffset(line));
			return ScriptLogger.splitString(text.trim(), ' ', '"', '"', false, false, true);
		} catch (BadLocationException e) {
			return new ArrayList<String>();
		}
	}

	private void replaceCaretLine(String text) {
		try {
			int line = editor.getLineOfOffset(editor.getCaretPosition());
			int start = editor.getLineStartOffset(line);
			int end = editor.getLineEndOffset(line);
			// Dropping the newline from the replaced range keeps the line break, so the next line
			// is not joined; the last line has none and keeps its end.
			if (end > start && editor.getText(end - 1, 1).equals("\n")) {
				end--;
			}
			editor.replaceRange(text, start, end);
			// The caret goes to the line start so getCaretLineTokens reads the same line again.
			editor.setCaretPosition(start);
		} catch (BadLocationException e) {
		}
	}

	/**
	 * Replaces the caret's line with the command, quoting an image path and a token with spaces.
	 */
	public void updateSelectedCommand(List<String> commandLine) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < commandLine.size(); i++) {
			// Tokens are unquoted first, so a token that arrives quoted is not quoted twice.
			String token = unquote(commandLine.get(i).trim());
			if (i > 0) {
				line.append(' ');
				// The command at index 0 is never quoted; e.g. [Type, hello world, ""] becomes
				// Type "hello world" "" so the empty token keeps its place.
				if (ScriptLogger.isImage(token) || token.indexOf(' ') >= 0 || token.length() == 0) {
					token = "\"" + token + "\"";
				}
			}
			line.append(token);
		}
		replaceCaretLine(line.toString());
	}

	public void recordedScript(String script) {
		insertAtCaret(script);
	}

	public void closeDialog() {
		editor.requestFocusInWindow();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Insert and Command menus
	// //////////////////////////////////////////////////////////////////////////

	private void insertParameter() {
		ParameterDialog dialog = new ParameterDialog(this);
		dialog.setVisible(true);
		if (dialog.getParameter() != null) {
			insertAtCaret(dialog.getParameter());
		}
	}

	/**
	 * Opens the font dialog, with the values of the caret's line when it is a Font line, and writes
	 * the chosen font in place of that line or at the caret.
	 */
	private void insertFont() {
		List<String> tokens = getCaretLineTokens();
		boolean fontLine = FontDialog.isValidParameters(toParameterItems(tokens));
		FontDialog dialog = new FontDialog(this);
		if (fontLine) {
			// The tokens are Font, name, size, then options; e.g. Font "Arial" 12 Bold Italic sets
			// bold and italic, ignoring case, and the || keeps an option once found.
			dialog.setFontName(tokens.get(1));
			dialog.setFontSize(tokens.get(2));
			for (String option : tokens.subList(3, tokens.size())) {
				dialog.setFontBold(dialog.getFontBold() || "bold".equalsIgnoreCase(option));
				dialog.setFontItalic(dialog.getFontItalic() || "italic".equalsIgnoreCase(option));
				dialog.setFontKerning(dialog.getFontKerning() || "kerning".equalsIgnoreCase(option));
				dialog.setFontUnderline(dialog.getFontUnderline() || "underline".equalsIgnoreCase(option));
			}
		}
		dialog.setVisible(true);
		// No font name means the dialog was cancelled.
		if (dialog.getFontName() == null) {
			return;
		}
		String line = "Font \"" + dialog.getFontName() + "\" " + dialog.getFontSize() + (dialog.getFontBold() ? " Bold" : "") + (dialog.getFontItalic() ? " Italic" : "")
				+ (dialog.getFontKerning() ? " Kerning" : "") + (dialog.getFontUnderline() ? " Underline" : "");
		// A Font line under the caret is replaced in place; otherwise a new line goes in at the
		// caret.
		if (fontLine) {
			replaceCaretLine(line);
		} else {
			insertAtCaret(line + "\n");
		}
	}

	/**
	 * Inserts the quoted path of a captured or chosen image at the caret.
	 */
	private void insertImage() {
		selectImage("Select image", new CaptureInterface() {
			public void captured(BufferedImage image, String imageFilename) {
				// A name starting with "{" is already a parameter path and stays; an image
				// directly in the image folder becomes {ImageFolder}/name.
				insertAtCaret("\"" + (imageFilename.startsWith("{") ? imageFilename : getRelativeImageFilePath(imageFilename, true)) + "\"");
			}

			public void captureAborted() {
			}
		});
	}

	/**
	 * Asks for an image of text and for that text, and inserts the Font line that renders it.
	 */
	private void detectFont() {
		selectImage("Select an image of text", new CaptureInterface() {
			public void captured(BufferedImage image, String imageFilename) {
				// A chosen file, for which image is null, is loaded after its parameters are
				// resolved; if it cannot be read no text is asked and nothing is inserted.
				BufferedImage textImage = image != null ? image : loadImage(resolveParameters(imageFilename));
				String text = textImage == null ? null : JOptionPane.showInputDialog(DravoTra.this, "Enter the text shown in the image");
				if (text == null || text.length() == 0) {
					return;
				}
				DetectFontDialog dialog = new DetectFontDialog(DravoTra.this, textImage, text, Font.PLAIN, false);
				if (dialog.getDetectedFont() != null) {
					insertAtCaret(dialog.getDetectedFont() + "\n");
				} else if (!dialog.isAbortedByUser()) {
					JOptionPane.showMessageDialog(DravoTra.this, "No installed font renders the text as in the image");
				}
			}

			public void captureAborted() {
			}
		});
	}

	/**
	 * Shows CaptureImageDialog; the listener gets the captured or chosen image once, and nothing
	 * when the dialog is cancelled or the capture aborted.
	 */
	private void selectImage(String title, final CaptureInterface listener) {
		// The wrapper clears the field before passing the result on, so a later capture does not
		// reach this listener.
		setCapturedListener(new CaptureInterface() {
			public void captured(BufferedImage image, String imageFilename) {
				setCapturedListener(null);
				listener.captured(image, imageFilename);
			}

			public void captureAborted() {
				setCapturedListener(null);
			}
		});
		CaptureImageDialog dialog = new CaptureImageDialog(this, title);
		dialog.setVisible(true);
		// A closed dialog without a chosen file and without an open capture window drops the
		// listener; while a capture window is open the listener stays to receive its result.
		if (dialog.getFilenameRel() == null && !isCapturing()) {
			setCapturedListener(null);
		}
	}

	/**
	 * PropertiesDialog for a command with an image, FontDialog for a Font line.
	 */
	private void showProperties() {
		List<String> tokens = getCaretLineTokens();
		List<CommandParameterItem> items = toParameterItems(tokens);
		if (FontDialog.isValidParameters(items)) {
			insertFont();
		} else if (tokens.size() > 0 && PropertiesDialog.isValidParameters(items)) {
			new PropertiesDialog(this, tokens).showDialog(this);
		} else {
			JOptionPane.showMessageDialog(this, "Place the caret on a command with an image, or on a Font line");
		}
	}

	/**
	 * Recaptures the image of the caret's line, which overwrites the image file, or replaces it by
	 * a chosen image.
	 */
	private void recaptureImage() {
		final List<String> tokens = getCaretLineTokens();
		int imageIndex = -1;
		// The loop does not break and stops above index 0, so the image with the lowest index
		// after the command wins; e.g. in "DragDrop a.png b.png" a.png is recaptured.
		for (int i = tokens.size() - 1; i > 0; i--) {
			if (ScriptLogger.isImage(tokens.get(i))) {
				imageIndex = i;
			}
		}
		if (imageIndex < 0) {
			JOptionPane.showMessageDialog(this, "Place the caret on a command with an image");
			return;
		}
		final int index = imageIndex;
		// Resolved so the dialog gets the real file and the comparison below works on real paths.
		final String imagePath = resolveParameters(tokens.get(index));
		setCapturedListener(new CaptureInterface() {
			public void captured(BufferedImage image, String imageFilename) {
				setCapturedListener(null);
				// Recapturing onto the same file only rewrites that file; another file replaces
				// the token and updateSelectedCommand rewrites the line.
				if (!imageFilename.equals(imagePath)) {
					tokens.set(index, imageFilename);
					updateSelectedCommand(tokens);
				}
			}

			public void captureAborted() {
				setCapturedListener(null);
			}
		});
		RecaptureImageDialog dialog = new RecaptureImageDialog(this, imagePath);
		dialog.setVisible(true);
		if (dialog.getFilenameRel() == null && !isCapturing()) {
			setCapturedListener(null);
		}
	}

	private List<CommandParameterItem> toParameterItems(List<String> tokens) {
		List<CommandParameterItem> items = new ArrayList<CommandParameterItem>();
		for (String token : tokens) {
			// Image tokens carry their resolved path and their loaded image, which is null when
			// the file cannot be read.
			if (ScriptLogger.isImage(token)) {
				String filepath = resolveParameters(token);
				items.add(new CommandParameterItem(token, filepath, loadImage(filepath)));
			} else {
				items.add(new CommandParameterItem(token));
			}
		}
		return items;
	}

	/**
	 * Fills in the script parameters; ImageFolder is always set, ScriptFolder once the script has
	 * a file name. Both override parameters of the same name.
	 */
	String resolveParameters(String text) {
		Properties parameters = new Properties();
		// A copy, so the puts below leave parameterProperties unchanged.
		parameters.putAll(parameterProperties);
		parameters.put("ImageFolder", IMAGE_FOLDER);
		if (editedFilename != null) {
			parameters.put("ScriptFolder", getPath(editedFilename));
		}
		return replaceParameters(text, parameters);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Run menu
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Saves the script and runs it on a worker thread; RunDialog stops it, and a ListDialog lists
	 * the run's messages and, when it ends, its report.
	 */
	private void runScript() {
		// One run at a time; changes are saved without asking, and a script without a file name,
		// or one whose save failed, does not run.
		if (scriptRunner != null || !saveUnsavedChanges(false) || editedFilename == null) {
			return;
		}
		final String script = editedFilename;
		final ListDialog listDialog = new ListDialog(this, "Run " + script, false);
		// The OK button stays disabled until the run ends.
		listDialog.setOkButtonEnabled(false);
		listDialog.setVisible(true);
		// Each override keeps the base logging and then posts the line to the dialog, since these
		// calls come from the worker thread.
		final ScriptLogger scriptLogger = new ScriptLogger() {
			public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
				super.stepExecutionStatus(scriptFilename, message, lineNo, passed, capture);
				addTextLine(listDialog, (passed ? "Passed: " : "Failed: ") + message);
			}

			public void executionLogMessage(String scriptFilename, String message, int lineNo) {
				super.executionLogMessage(scriptFilename, message, lineNo);
				addTextLine(listDialog, message);
			}

			public void errorLogMessage(String scriptFilename, String message, int lineNo) {
				super.errorLogMessage(scriptFilename, message, lineNo);
				// A line number of -1 marks a message that belongs to no line.
				addTextLine(listDialog, lineNo == -1 ? message : message + " in line: " + lineNo);
			}
		};
		final RunDialog runDialog = new RunDialog(this);
		final ScriptRunner runner = new ScriptRunner(scriptLogger);
		// Set before the worker starts, so runnerStopped can reach the runner at once.
		scriptRunner = runner;
		runStopped = false;
		new Thread() {
			public void run() {
				// The run blocks the worker thread; its outcome is posted back to the Swing
				// thread.
				final boolean passed = runner.runScript(script);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						runDialog.exitDialog();
						listDialog.addTextLine((runStopped ? "Stopped" : passed ? "Passed" : "Failed") + ", report: " + scriptLogger.getReportFilename());
						listDialog.setOkButtonEnabled(true);
						// Cleared on the Swing thread once the run has ended, which allows the
						// next run.
						scriptRunner = null;
					}
				});
			}
		}.start();
		runDialog.showDialog(this);
	}

	private static void addTextLine(final ListDialog listDialog, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				listDialog.addTextLine(text);
			}
		});
	}

	public void runnerStopped() {
		// Read once, so the null check and the stop use the same runner.
		ScriptRunner runner = scriptRunner;
		if (runner != null) {
			// Set before stopping, so the end line posted by the worker says Stopped.
			runStopped = true;
			runner.stopScript();
		}
	}

	private void record() {
		recorder = new RecorderDialogNonWindows(this);
		recorder.showDialog(this, this);
	}

	/**
	 * Shows the recorded images beside the editor and turns the recording into script commands,
	 * which reach the caret.
	 */
	public void imagesRecorded(List<String> images) {
		// Expects the recorder created by record to be set.
		String recordingFilename = recorder.getRecordingFilename();
		// The old wizard panel is removed first, so at most one sits east of the editor.
		if (commandWizardPanel != null) {
			getContentPane().remove(commandWizardPanel);
			commandWizardPanel = null;
		}
		if (!images.isEmpty()) {
			commandWizardPanel = new CommandWizardPanel(this, images, this);
			// A fixed width of 420 pixels at the content pane's current height.
			commandWizardPanel.setPreferredSize(new Dimension(420, getContentPane().getHeight()));
			getContentPane().add(commandWizardPanel, BorderLayout.EAST);
		}
		// Lays out the content pane again after the panel was removed or added.
		getContentPane().revalidate();
		if (recordingFilename != null) {
			ScriptGenerator scriptGenerator = new ScriptGenerator(this, recordingFilename);
			// No click is recorded off Windows, so each stop of the pointer becomes a command.
			scriptGenerator.setRecordMouseMovesWithoutClicks(!Platform.isWindows());
			scriptGenerator.setReviseRecordedCommands(reviseRecordedCommandsItem.isSelected());
			scriptGenerator.generateScript(this);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Capture
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Shows the screen as it is now, full-screen and on top. The user drags a rectangle; that part
	 * is saved as a PNG to filename and handed to the captured listener. Escape cancels.
	 */
	public void capture(final String filename) {
		final BufferedImage screen;
		try {
			// Captures the screen size that Toolkit reports; when the Robot cannot be created or
			// capture fails, the listener is told of an abort and no window opens.
			screen = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		} catch (Exception e) {
			if (capturedListener != null) {
				capturedListener.captureAborted();
			}
			return;
		}
		// Shared by painting and the mouse handler; a zero width or height draws no rectangle.
		final Rectangle selection = new Rectangle();
		final JPanel panel = new JPanel() {
			public void paintComponent(Graphics g) {
				g.drawImage(screen, 0, 0, this);
				if (selection.width > 0 && selection.height > 0) {
					g.setColor(captureRectangleColor);
					g.fillRect(selection.x, selection.y, selection.width, selection.height);
					g.setColor(captureRectangleBorderColor);
					g.drawRect(selection.x, selection.y, selection.width, selection.height);
				}
			}
		};
		MouseAdapter mouseHandler = new MouseAdapter() {
			private int startX;
			private int startY;

			public void mousePressed(MouseEvent e) {
				startX = e.getX();
				startY = e.getY();
				selection.setBounds(startX, startY, 0, 0);
			}

			public void mouseDragged(MouseEvent e) {
				// min and abs normalise a drag in any direction; e.g. from (100,80) to (40,50)
				// gives x 40, y 50, width 60, height 30.
				selection.setBounds(Math.min(startX, e.getX()), Math.min(startY, e.getY()), Math.abs(e.getX() - startX), Math.abs(e.getY() - startY));
				panel.repaint();
			}

			public void mouseReleased(MouseEvent e) {
				mouseDragged(e);
				// Clipped to the screen image, as getSubimage needs; a click without a drag gives
				// an empty area and leaves the window open for another drag.
				Rectangle area = selection.intersection(new Rectangle(0, 0, screen.getWidth(), screen.getHeight()));
				if (area.width <= 0 || area.height <= 0) {
					return;
				}
				// Copied into a new RGB image, so the PNG has no alpha channel and holds its own
				// pixels.
				BufferedImage image = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.drawImage(screen.getSubimage(area.x, area.y, area.width, area.height), 0, 0, null);
				g.dispose();
				// The window closes before saving and notifying, so isCapturing is false when the
				// listener runs.
				endCapture();
				try {
					File file = new File(filename);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					ImageIO.write(image, "png", file);
				} catch (Exception ex) {
					// A failed save is reported, yet the listener still receives the image and
					// file name.
					JOptionPane.showMessageDialog(DravoTra.this, "Failed to save " + filename);
				}
				if (capturedListener != null) {
					capturedListener.captured(image, filename);
				}
			}
		};
		panel.addMouseListener(mouseHandler);
		panel.addMouseMotionListener(mouseHandler);

		captureWindow = new JDialog(this);
		captureWindow.setUndecorated(true);
		captureWindow.setAlwaysOnTop(true);
		captureWindow.setContentPane(panel);
		// Escape closes the window and reports an abort to the listener.
		captureWindow.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				endCapture();
				if (capturedListener != null) {
					capturedListener.captureAborted();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Placed at 0,0 at the captured size, so panel coordinates match image pixels, which the
		// selection depends on.
		captureWindow.setBounds(0, 0, screen.getWidth(), screen.getHeight());
		captureWindow.setVisible(true);
		captureWindow.toFront();
		panel.requestFocusInWindow();
	}

	private void endCapture() {
		if (captureWindow != null) {
			captureWindow.dispose();
			// Cleared so isCapturing reports false.
			captureWindow = null;
		}
	}

	public boolean isCapturing() {
		return captureWindow != null;
	}

	public CaptureInterface getCapturedListener() {
		return capturedListener;
	}

	public void setCapturedListener(CaptureInterface capturedListener) {
		this.capturedListener = capturedListener;
	}

	/**
	 * Returns the box of the screen element around the point (x, y): the area of the point's
	 * colour that reaches it, widened by the margins in the four directions, inside the image. A
	 * box larger than maxWidth x maxHeight is returned as it is, or, with limitAroundPoint, as a
	 * box of at most that size around the point.
	 *
	 * @param similarColors the area takes in colours close to the point's, as anti-aliased and
	 *                      shaded surfaces have, instead of that colour alone
	 */
	public static Box detectBox(BufferedImage image, int x, int y, int marginLeft, int marginTop, int marginRight, int marginBottom, boolean similarColors, int maxWidth, int maxHeight, boolean limitAroundPoint) {
		int width = image.getWidth();
		int height = image.getHeight();
		// The point is clamped into the image, e.g. x -5 becomes 0.
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		int color = image.getRGB(x, y);
		// One flag and one stack slot per pixel; each pixel is flagged when pushed and so pushed
		// once, which keeps the stack within width * height.
		boolean[] filled = new boolean[width * height];
		int[] stack = new int[width * height];
		int noStacked = 0;
		// Pixels are stored as y * width + x; with width 800, (10,2) is 1610, and % and / recover
		// x and y.
		stack[noStacked++] = y * width + x;
		filled[y * width + x] = true;
		int minX = x, minY = y, maxX = x, maxY = y;
		while (noStacked > 0) {
			int pixel = stack[--noStacked];
			int px = pixel % width;
			int py = pixel / width;
			minX = Math.min(minX, px);
			maxX = Math.max(maxX, px);
			minY = Math.min(minY, py);
			maxY = Math.max(maxY, py);
			// Four neighbours without diagonals; -1 marks one outside the image.
			int[] neighbours = { px > 0 ? pixel - 1 : -1, px < width - 1 ? pixel + 1 : -1, py > 0 ? pixel - width : -1, py < height - 1 ? pixel + width : -1 };
			for (int neighbour : neighbours) {
				// Each neighbour is compared with the start colour, not with the pixel it was
				// reached from, so similar colours cannot drift along a gradient.
				if (neighbour >= 0 && !filled[neighbour] && isSameSurface(color, image.getRGB(neighbour % width, neighbour / width), similarColors)) {
					filled[neighbour] = true;
					stack[noStacked++] = neighbour;
				}
			}
		}
		// The end corner is inclusive, as the resizing below treats it, and the margins are
		// clipped to the image; e.g. an area over x 100 to 199 with margins 5 gives 95 to 204.
		Box box = new Box(Math.max(0, minX - marginLeft), Math.max(0, minY - marginTop), Math.min(width - 1, maxX + marginRight), Math.min(height - 1, maxY + marginBottom));
		// Without limitAroundPoint an oversized box is returned whole.
		if (limitAroundPoint && (box.getWidth() > maxWidth || box.getHeight() > maxHeight)) {
			int boxWidth = Math.min(box.getWidth(), maxWidth);
			int boxHeight = Math.min(box.getHeight(), maxHeight);
			// Centres the limited box on the point, then shifts it to stay inside the found box;
			// e.g. box x 0 to 999, maxWidth 200, point 950: 950 - 100 = 850, min with 1000 - 200 =
			// 800 gives 800, so x 800 to 999.
			int startX = Math.max(box.getX(), Math.min(box.getEndX() + 1 - boxWidth, x - boxWidth / 2));
			int startY = Math.max(box.getY(), Math.min(box.getEndY() + 1 - boxHeight, y - boxHeight / 2));
			box = new Box(startX, startY, startX + boxWidth - 1, startY + boxHeight - 1);
		}
		return box;
	}

	private static boolean isSameSurface(int color, int other, boolean similarColors) {
		if (!similarColors) {
			// Alpha is ignored; RGB must match exactly.
			return (color & 0xffffff) == (other & 0xffffff);
		}
		// Shifts 0, 8 and 16 test blue, green and red, each allowed to differ by up to 16; e.g.
		// 0x808080 and 0x8f7a80 differ by 15 and 6 and count as one surface.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((color >> shift) & 0xff) - ((other >> shift) & 0xff)) > 16) {
				return false;
			}
		}
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////
	// License
	// //////////////////////////////////////////////////////////////////////////

	private void showLicenseDialog(boolean cancelOption, String instruction) {
		LicenseDialog dialog = new LicenseDialog(this, cancelOption);
		if (instruction == null) {
			dialog.showDialog();
		} else {
			dialog.showDialog(instruction);
		}
		// A license server entered in the dialog is stored, and the license properties are saved
		// whether or not one was entered.
		if (dialog.getLicenseServer() != null) {
			licenseProperties.setProperty("license_server", dialog.getLicenseServer());
		}
		saveProperties(licenseProperties, AlsaRix.LICENSE_PROPERTIES_FILE);
	}

	/**
	 * A checksum of this machine's network hardware address.
	 */
	public String getMacChecksumLocalhost() {
		byte[] address = null;
		try {
			// Of the interfaces with a hardware address the lowest index wins, so the choice does
			// not depend on enumeration order.
			int lowestIndex = Integer.MAX_VALUE;
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hardwareAddress = networkInterface.getHardwareAddress();
				if (hardwareAddress != null && hardwareAddress.length > 0 && networkInterface.getIndex() < lowestIndex) {
					address = hardwareAddress;
					lowestIndex = networkInterface.getIndex();
				}
			}
			if (address == null) {
				// Without any hardware address the host name is used; any exception leaves an
				// empty input.
				address = InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.ISO_8859_1);
			}
		} catch (Exception e) {
			address = new byte[0];
		}
		CRC32 checksum = new CRC32();
		checksum.update(address);
		// CRC32 as lower-case hex without leading zeros, at most eight digits.
		return Long.toHexString(checksum.getValue());
	}

	/**
	 * True when the key is a valid trial or normal key (a floating key when floating) that has not
	 * expired; otherwise a message says why.
	 */
	public boolean check(String machineChecksum, String licenseKeyString, boolean floating) {
		LicenseKey licenseKey = new LicenseKey();
		String message = null;
		// Tests run in order and only the first failure is shown.
		if (licenseKeyString == null || licenseKeyString.trim().length() == 0) {
			message = "Enter a license key";
		} else if (!licenseKey.parseLicenseKey(licenseKeyString.trim())) {
			message = "The license key is not valid";
		} else if (floating != (LicenseKey.LICENSE_TYPE_FLOATING.equals(licenseKey.getLicenseType()) || LicenseKey.LICENSE_TYPE_FLOATING_TEMP.equals(licenseKey.getLicenseType()))) {
			message = floating ? "The license server did not hand out a floating license key" : "A floating license key is handed out by a license server";
		} else if (licenseKey.hasExipred()) {
			message = "The license key has expired";
		}
		if (message != null) {
			JOptionPane.showMessageDialog(this, message, getProductAndVersion(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Checks a license server's answer, the key encrypted with this machine's checksum.
	 */
	public boolean checkAll(String machineChecksum, String answer, boolean floating) {
		// The server's answer is trimmed, then decrypted with this machine's checksum before the
		// usual checks.
		return check(machineChecksum, Crypto.decrypt(machineChecksum, answer.trim()), floating);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Settings
	// //////////////////////////////////////////////////////////////////////////

	private static Properties loadProperties(String filename) {
		Properties loaded = new Properties();
		// A missing or unreadable file gives empty properties; the stream is closed either way.
		try (FileInputStream in = new FileInputStream(filename)) {
			loaded.load(in);
		} catch (Exception e) {
		}
		return loaded;
	}

	private static void saveProperties(Properties saved, String filename) {
		try {
			// Write errors are ignored and the settings stay in memory.
			FileOutputStream out = new FileOutputStream(filename);
			saved.store(out, null);
			out.close();
		} catch (Exception e) {
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public boolean isAutoAdjustCaptureRectangleDefault() {
		// True when the property is absent; any value other than "true", ignoring case, is false.
		return Boolean.parseBoolean(properties.getProperty("auto_adjust_capture_rectangle", "true"));
	}

	public Properties getParameterProperties() {
		return parameterProperties;
	}

	public Properties getLicenseProperties() {
		return licenseProperties;
	}

	public String getLicenseProperty(String key, String defaultValue) {
		return licenseProperties.getProperty(key, defaultValue);
	}

	public String getProductAndVersion() {
		return PRODUCT_AND_VERSION;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Paths and images
	// //////////////////////////////////////////////////////////////////////////

	public static String getImageFolder() {
		return IMAGE_FOLDER;
	}

	public static String getImagesDir() {
		// Resolved against the working folder.
		return new File(IMAGE_FOLDER).getAbsolutePath();
	}

	/**
	 * File dialogs for images open in the image folder.
	 */
	public static void setImagesDir(FileDialog fileDialog) {
		fileDialog.setDirectory(getImagesDir());
	}

	/**
	 * With withParameter, a file in the image folder becomes {ImageFolder}/name. Otherwise a file
	 * inside the working folder gets a path relative to it, and any other keeps its full path.
	 */
	public static String getRelativeImageFilePath(String filepath, boolean withParameter) {
		try {
			File file = new File(filepath).getCanonicalFile();
			// Canonical paths are compared, so only files directly inside the image folder match,
			// however the path was written.
			if (withParameter && new File(IMAGE_FOLDER).getCanonicalFile().equals(file.getParentFile())) {
				return "{ImageFolder}/" + file.getName();
			}
			String workingFolder = new File(System.getProperty("user.dir")).getCanonicalPath();
			// The appended separator stops a sibling folder with the same prefix from matching;
			// e.g. working folder /home/u/w and file /home/u/w/s/a.txt give s/a.txt, with
			// backslashes turned into slashes.
			if (file.getPath().startsWith(workingFolder + File.separator)) {
				return file.getPath().substring(workingFolder.length() + 1).replace('\\', '/');
			}
			return file.getPath();
		} catch (Exception e) {
			// A path that cannot be resolved is returned as given.
			return filepath;
		}
	}

	public static String replaceParameters(String text, Properties parameters) {
		return ReportGenerator.replaceParameters(text, parameters);
	}

	public static String getPath(String filepath) {
		return ReportGenerator.getPath(filepath);
	}

	/**
	 * Joins a server address and a command with exactly one slash.
	 */
	public static String addServerAndCommand(String server, String command) {
		String trimmedServer = server.trim();
		while (trimmedServer.endsWith("/")) {
			trimmedServer = trimmedServer.substring(0, trimmedServer.length() - 1);
		}
		String trimmedCommand = command.trim();
		while (trimmedCommand.startsWith("/")) {
			trimmedCommand = trimmedCommand.substring(1);
		}
		return trimmedServer + "/" + trimmedCommand;
	}

	public static String unquote(String text) {
		// A length above 1 keeps a lone quote as it is.
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/**
	 * Images whose width and height are multiples of 100 are the recorder's cuts; false for no
	 * image.
	 */
	public static boolean isAiImage(BufferedImage image) {
		// E.g. 300 x 200 is true and 300 x 150 is false.
		return image != null && image.getWidth() % 100 == 0 && image.getHeight() % 100 == 0;
	}

	private static BufferedImage loadImage(String filename) {
		try {
			// An unreadable format and any exception both give null.
			return ImageIO.read(new File(filename));
		} catch (Exception e) {
			return null;
		}
	}
}
