/*
 * Drives one shared IDE window through its editor, Run menu, Reports menu and dialogs, and checks
 * what each one shows or writes. The IDE and its text area are created once before all tests and
 * disposed after them, so every test works in the same window and the same editor. Each test first
 * opens a fresh temporary script with openScript. run presses Run, can stop the run from its
 * progress dialog, waits until the list dialog's OK is enabled and then reads back every message
 * line. Reports and logs are read as UTF-8 files from the reports and logs folders, by relative
 * path.
 */
package dravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editor, its run and report menus and its dialogs, behind the license gate.
 */
public class EditorTest {

	/**
	 * Shared by every test and set once in openIde.
	 */
	private static DravoTra ide;
	private static JTextArea editor;

	@BeforeClass
	public static void openIde() throws Exception {
		ide = Gui.newIde();
		// The first text area found in the window is taken as the script editor.
		editor = Gui.find(ide, JTextArea.class, t -> true);
	}

	@AfterClass
	public static void closeIde() throws Exception {
		// Disposed on the event thread, where Swing components are to be touched.
		Gui.edt(() -> {
			ide.dispose();
			return null;
		});
	}

	/**
	 * Reads a whole file as UTF-8; a missing file throws, which fails the test.
	 */
	private static String text(String filename) throws Exception {
		return new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Makes a new empty temporary file the current script, then replaces the editor's text. The
	 * file on disk stays empty until File, Save is used, so the save test can wait on its length.
	 */
	private static File openScript(String text) throws Exception {
		File script = File.createTempFile("editor", ".txt");
		script.deleteOnExit();
		Gui.edt(() -> {
			ide.openScript(script.getPath());
			editor.setText(text);
			return null;
		});
		return script;
	}

	/**
	 * Runs the editor's script from the Run menu and returns the run's messages once it ended.
	 */
	private static List<String> run(File script, String stopButton) throws Exception {
		Gui.menu(ide, "Run", "Run");
		// The list dialog's title is Run followed by the script path, so the dialog is found by
		// that title.
		Window listDialog = Gui.waitForDialog("Run " + script.getPath());
		// With a button name, that button is pressed in the separate Running... dialog while the
		// run is still going.
		if (stopButton != null) {
			Gui.press(Gui.waitForDialog("Running..."), stopButton);
		}
		JButton ok = Gui.find(listDialog, JButton.class, b -> "OK".equals(b.getText()));
		// OK stays disabled while the script runs, so its enabling marks the end of the run; the
		// wait gives up after 30 seconds.
		Gui.waitUntil(() -> ok.isEnabled(), "the run to end");
		JList<?> list = Gui.find(listDialog, JList.class, l -> true);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			lines.add(String.valueOf(list.getModel().getElementAt(i)));
		}
		// The lines are copied out before OK closes the dialog, so the next run can open its own.
		Gui.press(listDialog, "OK");
		return lines;
	}

	@Test
	public void savesAndRunsTheScriptToPassFailOrStop() throws Exception {
		File script = openScript("Log \"typed\"\nWait 10\n");
		Gui.menu(ide, "File", "Save");
		// The file was created empty, so a non-zero length shows that the save reached the disk.
		Gui.waitUntil(() -> script.length() > 0, "the script to be saved");
		assertEquals("Log \"typed\"\nWait 10\n", text(script.getPath()));

		List<String> lines = run(script, null);
		assertTrue(lines.toString(), lines.contains("typed"));
		String last = lines.get(lines.size() - 1);
		// The last line names the report, whose path starts with reports/, then the script file
		// name and an underscore.
		assertTrue(last, last.startsWith("Passed, report: reports/" + script.getName() + "_"));
		// The report path, cut from the line after its prefix, must exist as a file relative to
		// the working folder.
		assertTrue(new File(last.substring("Passed, report: ".length())).exists());

		lines = run(openScript("Verify \"missing.png\"\n"), null);
		assertTrue(lines.toString(), lines.contains("Cannot read image \"missing.png\" in line: 1"));
		assertTrue(lines.get(lines.size() - 1).startsWith("Failed, report: "));

		// Wait 60000 keeps the run busy for a minute, which leaves time to press Stop.
		lines = run(openScript("Wait 60000\n"), "Stop");
		assertTrue(lines.get(lines.size() - 1).startsWith("Stopped, report: "));
	}

	@Test
	public void reportsMenuWritesAndResetsTheReports() throws Exception {
		File script = openScript("Begin \"Step\"\nEnd\n");
		// A run completes first, so the history and steps logs hold this script when the reports
		// are made.
		run(script, null);

		Gui.menu(ide, "Reports", "Test Summary");
		assertEquals("The test summary was written to reports/test_summary.htm", Gui.waitForMessage());
		Gui.closeMessage();
		// The summary links to the script by its file name.
		assertTrue(text("reports/test_summary.htm").contains(">" + script.getName() + "</a>"));

		Gui.menu(ide, "Reports", "Step Duration");
		assertEquals("The step duration report was written to reports/test_step_duration.htm", Gui.waitForMessage());
		Gui.closeMessage();

		Gui.menu(ide, "Reports", "Steps of This Script");
		assertEquals("The steps report of the saved script was written to reports/" + script.getName() + "_steps.htm", Gui.waitForMessage());
		Gui.closeMessage();

		Gui.menu(ide, "Reports", "Reset Test History");
		assertEquals("The test history backup was written to logs/test_history_backup.csv", Gui.waitForMessage());
		Gui.closeMessage();
		// Resetting empties the history log after copying it to the backup, and the backup must
		// still name the script.
		assertEquals("", text("logs/test_history.csv"));
		assertTrue(text("logs/test_history_backup.csv").contains(script.getName()));

		Gui.menu(ide, "Reports", "Reset Test Steps");
		assertEquals("The test steps backup was written to logs/test_steps_backup.csv", Gui.waitForMessage());
		Gui.closeMessage();
		assertEquals("", text("logs/test_steps.csv"));
	}

	@Test
	public void dialogsOpenWithTheirContent() throws Exception {
		// An empty editor, so the inserted parameter becomes its whole text.
		openScript("");
		Gui.menu(ide, "Help", "About");
		Window about = Gui.waitForDialog("About VeldaVik");
		assertTrue(Gui.find(about, JTextPane.class, t -> true).getText().contains("VeldaVik 1.0"));
		Gui.press(about, "OK");

		Gui.menu(ide, "Insert", "Parameter...");
		Window parameters = Gui.waitForDialog("VeldaVik 1.0");
		assertEquals(2, Gui.find(parameters, JList.class, l -> true).getModel().getSize());
		Gui.press(parameters, "OK");
		// OK inserts {ImageFolder} into the empty editor.
		Gui.waitUntil(() -> editor.getText().equals("{ImageFolder}"), "the parameter");

		Gui.edt(() -> {
			editor.setText("Log \"a\"\nFont \"dejavu sans\" 14 Bold\n");
			// Caret 10 lies in the second line: the first line, Log "a" with its newline, takes 8
			// characters. The Font dialog therefore edits the Font line.
			editor.setCaretPosition(10);
			return null;
		});
		Gui.menu(ide, "Insert", "Font...");
		Window font = Gui.waitForDialog("Font Properties");
		JCheckBox bold = Gui.find(font, JCheckBox.class, c -> "Bold".equals(c.getText()));
		assertTrue(bold.isSelected());
		// The dialog selects the family as DejaVu Sans even though the line writes it in lower
		// case.
		assertEquals("DejaVu Sans", Gui.find(font, JList.class, l -> true).getSelectedValue());
		Gui.press(font, "Italic");
		Gui.waitUntil(() -> Gui.find(font, JCheckBox.class, c -> "Italic".equals(c.getText())).isSelected(), "italic");
		Gui.press(font, "OK");
		// OK rewrites only the Font line, keeping the size and Bold and adding Italic.
		Gui.waitUntil(() -> editor.getText().equals("Log \"a\"\nFont \"DejaVu Sans\" 14 Bold Italic\n"), "the Font line to change");

		Gui.menu(ide, "Help", "License...");
		Window license = Gui.waitForDialog("VeldaVik 1.0");
		// Cancelling the license dialog must close it and leave the IDE not capturing.
		Gui.press(license, "Cancel");
		Gui.waitUntil(() -> !license.isShowing(), "the license dialog to close");
		assertFalse(ide.isCapturing());
	}
}
