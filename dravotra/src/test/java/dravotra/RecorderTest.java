/*
 * Records real pointer moves, made with java.awt.Robot, over a borderless frame holding two large
 * buttons, and checks the Click commands, images and recording folder that result. The IDE, target
 * frame and robot are created once and shared by all tests. record parks the pointer, starts the
 * recorder, rests over each button in turn and stops. firstClicks counts presses of the first
 * button, and running the generated script must press it exactly once. The IDE at 700,450 and the
 * target at 40,40 do not overlap, and the parking point 1000,200 lies on neither window.
 */
package dravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records pointer moves over a window, as a hand would make them, and runs what was generated.
 */
public class RecorderTest {

	private static DravoTra ide;
	private static JTextArea editor;
	private static JFrame target;
	private static JButton first;
	private static JButton second;
	/**
	 * Counts action events on the first button. It is static so the listener made in showWindows
	 * and the tests share it.
	 */
	private static AtomicInteger firstClicks = new AtomicInteger();
	private static Robot robot;

	@BeforeClass
	public static void showWindows() throws Exception {
		// The file dialog that Robot types into is AWT's own.
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		ide = Gui.newIde();
		editor = Gui.find(ide, JTextArea.class, t -> true);
		target = Gui.edt(() -> {
			JFrame frame = new JFrame("Recorder target");
			// Undecorated, so the frame's area holds only its two buttons.
			frame.setUndecorated(true);
			frame.getContentPane().setLayout(new GridLayout(2, 1));
			first = new JButton("First");
			// Bold and italic 30-point labels make the two buttons look different from each other.
			first.setFont(new Font("Dialog", Font.BOLD, 30));
			first.addActionListener(e -> firstClicks.incrementAndGet());
			second = new JButton("Second");
			second.setFont(new Font("Dialog", Font.ITALIC, 30));
			frame.add(first);
			frame.add(second);
			frame.setBounds(40, 40, 420, 400);
			frame.setVisible(true);
			return frame;
		});
		robot = new Robot();
		// A pause so the windows are painted before any capture.
		Thread.sleep(1000);
	}

	@AfterClass
	public static void closeWindows() throws Exception {
		Gui.edt(() -> {
			target.dispose();
			ide.dispose();
			return null;
		});
	}

	private static Point center(JButton button) {
		Point location = button.getLocationOnScreen();
		// Centre on screen: the location plus half the size, rounded down by integer division.
		return new Point(location.x + button.getWidth() / 2, location.y + button.getHeight() / 2);
	}

	/**
	 * Moves the pointer in steps, as a hand moves it, then rests.
	 */
	private static void moveTo(Point to) throws Exception {
		Point from = java.awt.MouseInfo.getPointerInfo().getLocation();
		for (int step = 1; step <= 25; step++) {
			// Step 25 ends exactly on the target, since the offset times 25 is divided by 25. For
			// example, moving from x 1000 to 250 gives 970 at step 1.
			robot.mouseMove(from.x + (to.x - from.x) * step / 25, from.y + (to.y - from.y) * step / 25);
			Thread.sleep(40);
		}
		// Each move ends in a 1.5 s rest; the tests expect one Click for each button rested on.
		Thread.sleep(1500);
	}

	/**
	 * Records moves to the buttons, then stops the recorder.
	 */
	private static void record(JButton... buttons) throws Exception {
		robot.mouseMove(1000, 200);
		Gui.menu(ide, "Run", "Record...");
		Window recorder = Gui.waitForDialog("VeldaVik Recorder");
		Gui.press(recorder, "Record");
		Thread.sleep(1500);
		for (JButton button : buttons) {
			moveTo(center(button));
		}
		Gui.press(recorder, "Stop");
		// The IDE window showing again is taken as the end of recording.
		Gui.waitUntil(() -> ide.isVisible(), "the recording to end");
	}

	private static List<String> clickedImages(String script) {
		List<String> images = new ArrayList<String>();
		// Collects the image names of Click commands whose image lies in the image folder and is
		// named by digits and .png.
		Matcher matcher = Pattern.compile("Click \"\\{ImageFolder\\}/(\\d+\\.png)\"\n").matcher(script);
		while (matcher.find()) {
			images.add(matcher.group(1));
		}
		return images;
	}

	@Test
	public void recordsMovesIntoClickCommandsThatRunToPass() throws Exception {
		File script = File.createTempFile("recorded", ".txt");
		script.deleteOnExit();
		Gui.edt(() -> {
			ide.openScript(script.getPath());
			return null;
		});
		record(first, second);
		// Waits for both Clicks, because the editor is filled after recording ends.
		Gui.waitUntil(() -> clickedImages(editor.getText()).size() == 2, "two Click commands");
		String generated = editor.getText();
		// The generated script must be exactly Click, then Wait with a number, then Click, each on
		// its own line.
		assertTrue(generated, generated.matches("Click \"[^\"]*\"\nWait \\d+\nClick \"[^\"]*\"\n"));
		for (String image : clickedImages(generated)) {
			assertTrue(new File(DravoTra.getImageFolder(), image).exists());
		}
		// The recording is the folder under recordings that holds a recording.rec file.
		File recording = new File("recordings").listFiles(f -> new File(f, "recording.rec").exists())[0];
		assertTrue(new File(recording, "images/image0.png").exists());

		CommandWizardPanel wizard = Gui.find(ide, CommandWizardPanel.class, p -> true);
		JSlider slider = Gui.find(wizard, JSlider.class, s -> true);
		// Two captured images give the slider positions 0 and 1.
		assertEquals(1, slider.getMaximum());
		JButton previous = Gui.find(wizard, JButton.class, b -> "View previously captured image".equals(b.getToolTipText()));
		JButton next = Gui.find(wizard, JButton.class, b -> "View next captured image".equals(b.getToolTipText()));
		// Clicked directly on the event thread rather than through press, so the slider has moved
		// before the assertion.
		Gui.edt(() -> {
			next.doClick();
			return null;
		});
		assertEquals(1, slider.getValue());
		Gui.edt(() -> {
			previous.doClick();
			return null;
		});
		assertEquals(0, slider.getValue());
		// A recording whose first image is gone still gives a panel.
		Gui.edt(() -> new CommandWizardPanel(ide, Arrays.asList("recordings/missing.png"), ide));

		// Running the generated script must pass and press the first button once; the second
		// button has no listener and adds nothing to the count.
		Gui.menu(ide, "Run", "Run");
		Window listDialog = Gui.waitForDialog("Run " + script.getPath());
		JButton ok = Gui.find(listDialog, JButton.class, b -> "OK".equals(b.getText()));
		Gui.waitUntil(() -> ok.isEnabled(), "the run to end");
		JList<?> list = Gui.find(listDialog, JList.class, l -> true);
		String last = String.valueOf(list.getModel().getElementAt(list.getModel().getSize() - 1));
		assertTrue(last, last.startsWith("Passed"));
		assertEquals(1, firstClicks.get());
		Gui.press(listDialog, "OK");
	}

	@Test
	public void aRecordingThatCannotBeSavedIsReported() throws Exception {
		Gui.menu(ide, "Run", "Record...");
		Window recorder = Gui.waitForDialog("VeldaVik Recorder");
		Gui.press(recorder, "Record");
		// An empty task on the event thread returns only after the Record click that press queued
		// has run.
		Gui.edt(() -> null);
		// The recordings folder whose name sorts last is taken to be the one just begun.
		File folder = Arrays.stream(new File("recordings").listFiles()).max(Comparator.comparing(File::getName)).get();
		// A folder takes the recording's file name, so the recording cannot be written.
		File taken = new File(folder, "recording.rec");
		assertTrue(taken.mkdir());
		try {
			Gui.press(recorder, "Stop");
			// The message gives the folder's path joined with /recording.rec.
			assertEquals("Failed to save " + folder.getPath() + "/recording.rec", Gui.waitForMessage());
			Gui.closeMessage();
		} finally {
			// Removed even when the message check fails, so the later recording tests aren't
			// affected.
			taken.delete();
		}
	}

	@Test
	public void revisingSkipsAndInsertsCommands() throws Exception {
		Gui.edt(() -> {
			editor.setText("");
			((JCheckBoxMenuItem) Gui.find(ide.getJMenuBar(), JCheckBoxMenuItem.class, i -> true)).setSelected(true);
			return null;
		});
		// Three moves give three commands: the first is skipped with Skip, the second with Escape,
		// and the third is inserted.
		record(first, second, first);
		Window revise = Gui.waitForDialog("Revise Recorded Command");
		Gui.press(revise, "Skip");
		Gui.waitUntil(() -> !revise.isShowing(), "the first command to be skipped");
		// Only showing windows are found, and the one before is closed.
		Window reviseSecond = Gui.waitForDialog("Revise Recorded Command");
		// A pause so the dialog has focus before Escape is typed.
		Thread.sleep(500);
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		Gui.waitUntil(() -> !reviseSecond.isShowing(), "Escape to skip the second command");
		Window reviseThird = Gui.waitForDialog("Revise Recorded Command");
		// Loading a file that is not an image keeps the recorded image and its name.
		File notImage = File.createTempFile("notimage", ".png");
		notImage.deleteOnExit();
		Gui.press(reviseThird, "Load");
		Window fileDialog = Gui.waitForWindow(w -> w instanceof FileDialog, "the file dialog");
		// Gives the file dialog time to take focus before its path is typed key by key.
		Thread.sleep(1000);
		for (char c : notImage.getPath().toCharArray()) {
			robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(c));
			robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(c));
		}
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Gui.waitUntil(() -> !fileDialog.isShowing(), "the file dialog to close");
		Gui.press(reviseThird, "Insert");
		Gui.waitUntil(() -> editor.getText().length() > 0, "the inserted command");
		Thread.sleep(500);
		// Only the inserted third command is in the editor.
		assertEquals(1, clickedImages(editor.getText()).size());
		assertTrue(editor.getText(), editor.getText().startsWith("Click \"{ImageFolder}/"));
	}
}
