/*
 * Drives the editor with java.awt.Robot against an undecorated frame at screen (100, 100) that
 * paints a seeded noise image at its corner and the text "Hello World" below it, so every captured
 * pixel and the painted font can be predicted. The class setup builds the editor, the target frame
 * and the robot once for all tests. Most tests reset the editor's first line with caretLine, open
 * a menu command or dialog, move the pointer with drag or click, and then wait on the editor's
 * first line or on ide.isCapturing before asserting.
 */
package dravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import veldavik.Box;

/**
 * Capture, the image and font dialogs, and PropertiesDialog, driven with the pointer.
 */
public class CaptureTest {

	private static DravoTra ide;
	private static JTextArea editor;
	private static JFrame target;
	/**
	 * A fixed 120x60 image of random colours; the capture tests compare saved pixels with it, so
	 * it must not change after setup.
	 */
	private static BufferedImage noise = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
	private static Robot robot;

	@BeforeClass
	public static void showWindows() throws Exception {
		// Seed 5 gives the same noise on every run, and nextInt(0x1000000) spans every 24-bit RGB
		// value.
		Random random = new Random(5);
		for (int y = 0; y < noise.getHeight(); y++) {
			for (int x = 0; x < noise.getWidth(); x++) {
				noise.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		ide = Gui.newIde();
		editor = Gui.find(ide, JTextArea.class, t -> true);
		target = Gui.edt(() -> {
			JFrame frame = new JFrame("Capture target");
			frame.setUndecorated(true);
			frame.setContentPane(new JPanel(null) {
				public void paintComponent(Graphics g) {
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(noise, 0, 0, null);
					g.setColor(Color.BLACK);
					// Pixel size of 12 points at the screen's resolution, for example 12 * 96 / 72
					// = 16 at 96 dpi, so the font detection test can expect size 12.
					int pixelSize = (int) Math.round(12 * Toolkit.getDefaultToolkit().getScreenResolution() / 72.0);
					g.setFont(new Font("DejaVu Sans", Font.PLAIN, pixelSize));
					g.drawString("Hello World", 20, 120);
				}
			});
			// The content starts at screen (100, 100), so screen point (110, 105) shows noise
			// pixel (10, 5).
			frame.setBounds(100, 100, 300, 200);
			frame.setVisible(true);
			return frame;
		});
		robot = new Robot();
		// Each robot event is followed by a 30 ms pause.
		robot.setAutoDelay(30);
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

	/**
	 * Presses at the start, passes the midpoint and releases at the end, so the target sees motion
	 * while the button is down; (110, 105) to (150, 125) passes (130, 115).
	 */
	private static void drag(int fromX, int fromY, int toX, int toY) {
		robot.mouseMove(fromX, fromY);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove((fromX + toX) / 2, (fromY + toY) / 2);
		robot.mouseMove(toX, toY);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	private static void click(int x, int y) {
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/**
	 * The added newline matters: caretLine("") leaves "\n", and the caret at 0 puts the menu
	 * commands on that first line.
	 */
	private static void caretLine(String text) throws Exception {
		Gui.edt(() -> {
			editor.setText(text + "\n");
			editor.setCaretPosition(0);
			return null;
		});
	}

	private static String firstLine() {
		// The -1 limit keeps empty pieces; without it "\n".split("\n") is an empty array and index
		// 0 would throw.
		return editor.getText().split("\n", -1)[0];
	}

	/**
	 * Presses a button that captures in 10 seconds: the editor answers meanwhile, and then the
	 * capture shows.
	 */
	private static void pressDelayed(Window dialog, String button) throws Exception {
		Gui.press(dialog, button);
		long start = System.currentTimeMillis();
		// The first call waits for the click, the second for what the click queued.
		Gui.edt(() -> null);
		Gui.edt(() -> null);
		// Both round trips must finish within 3 seconds, showing the 10 second delay is not spent
		// blocking the event thread.
		assertTrue("The event thread waited", System.currentTimeMillis() - start < 3000);
		Gui.waitUntil(() -> ide.isCapturing(), "the delayed capture to show");
		Thread.sleep(500);
	}

	private static String save(BufferedImage image) throws Exception {
		// System.nanoTime keeps names distinct between calls, and the file is removed when the JVM
		// exits.
		File file = new File(DravoTra.getImageFolder(), "test" + System.nanoTime() + ".png");
		ImageIO.write(image, "png", file);
		file.deleteOnExit();
		return file.getPath();
	}

	@Test
	public void captureSavesTheDraggedAreaAndEscapeSavesNothing() throws Exception {
		File file = new File(DravoTra.getImageFolder(), "capture" + System.nanoTime() + ".png");
		file.deleteOnExit();
		SwingUtilities.invokeLater(() -> ide.capture(file.getPath()));
		Gui.waitUntil(() -> ide.isCapturing(), "the capture to show");
		Thread.sleep(500);
		// The 40x20 drag starts 10 right of and 5 below the frame corner, hence the noise pixels
		// compared at offset (10, 5).
		drag(110, 105, 150, 125);
		Gui.waitUntil(() -> !ide.isCapturing(), "the capture to end");
		BufferedImage saved = ImageIO.read(file);
		assertEquals(40, saved.getWidth());
		assertEquals(20, saved.getHeight());
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 40; x++) {
				assertEquals(noise.getRGB(10 + x, 5 + y), saved.getRGB(x, y));
			}
		}

		File aborted = new File(DravoTra.getImageFolder(), "aborted" + System.nanoTime() + ".png");
		boolean[] abortedCalled = { false };
		ide.setCapturedListener(new CaptureInterface() {
			public void captured(BufferedImage image, String imageFilename) {
			}

			public void captureAborted() {
				abortedCalled[0] = true;
			}
		});
		SwingUtilities.invokeLater(() -> ide.capture(aborted.getPath()));
		Gui.waitUntil(() -> ide.isCapturing(), "the capture to show");
		Thread.sleep(500);
		// A click with no drag, then Escape, must end the capture through captureAborted and write
		// no file.
		click(400, 400);
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		Gui.waitUntil(() -> !ide.isCapturing(), "the capture to be cancelled");
		assertTrue(abortedCalled[0]);
		assertFalse(aborted.exists());
		// Clears the listener installed above before other tests capture.
		ide.setCapturedListener(null);
	}

	@Test
	public void insertImageInsertsTheCapturedImage() throws Exception {
		caretLine("");
		Gui.menu(ide, "Insert", "Image...");
		Gui.press(Gui.waitForDialog("Select image"), "Capture");
		Gui.waitUntil(() -> ide.isCapturing(), "the capture to show");
		Thread.sleep(500);
		drag(110, 105, 150, 125);
		Gui.waitUntil(() -> firstLine().length() > 0, "the image path");
		String line = firstLine();
		// The inserted line is the quoted path under the {ImageFolder} placeholder with a numeric
		// file name.
		assertTrue(line, line.matches("\"\\{ImageFolder\\}/\\d+\\.png\""));
		String name = line.substring("\"{ImageFolder}/".length(), line.length() - 1);
		assertEquals(40, ImageIO.read(new File(DravoTra.getImageFolder(), name)).getWidth());

		caretLine("");
		Gui.menu(ide, "Insert", "Image...");
		pressDelayed(Gui.waitForDialog("Select image"), "Capture in 10s");
		// This drag is 60 wide rather than 40, so the width check tells the delayed image from the
		// first one.
		drag(110, 105, 170, 125);
		Gui.waitUntil(() -> firstLine().length() > 0, "the delayed image path");
		String delayed = firstLine();
		assertEquals(60, ImageIO.read(new File(DravoTra.getImageFolder(), delayed.substring("\"{ImageFolder}/".length(), delayed.length() - 1))).getWidth());
	}

	/**
	 * The screen point of an image pixel in PropertiesDialog, which centres the image.
	 */
	private static Point imagePoint(Window dialog, BufferedImage image, int x, int y) {
		// The image panel is the only panel in the dialog that this search accepts: one with a
		// mouse listener.
		JPanel panel = Gui.find(dialog, JPanel.class, p -> p.getMouseListeners().length > 0);
		Point origin = panel.getLocationOnScreen();
		// The image sits at half the spare room: in a 500-wide panel the 100-wide image starts 200
		// from the panel's edge, so pixel x 25 is 225 from it.
		return new Point(origin.x + (panel.getWidth() - image.getWidth()) / 2 + x, origin.y + (panel.getHeight() - image.getHeight()) / 2 + y);
	}

	@Test
	public void propertiesDialogEditsTheCommandLine() throws Exception {
		BufferedImage image = noise.getSubimage(0, 0, 100, 50);
		String path = save(image);
		caretLine("Click \"" + path + "\"");
		Gui.menu(ide, "Command", "Properties...");
		Window dialog = Gui.waitForDialog("Properties");
		Thread.sleep(500);
		Point point = imagePoint(dialog, image, 25, 20);
		click(point.x, point.y);
		Gui.waitUntil(() -> firstLine().equals("Click \"" + path + "\" 25 40"), "the point 25 40");
		Point left = imagePoint(dialog, image, -10, 25);
		click(left.x, left.y);
		Gui.waitUntil(() -> firstLine().equals("Click \"" + path + "\" -60 50"), "a point left of the image");
		Gui.press(dialog, "Center");
		Gui.waitUntil(() -> firstLine().equals("Click \"" + path + "\""), "the centre");
		JList<?> commands = Gui.find(dialog, JList.class, l -> true);
		Gui.edt(() -> {
			// Choosing index 3 of the command list must rewrite the line's command to DoubleClick.
			commands.setSelectedIndex(3);
			return null;
		});
		Gui.waitUntil(() -> firstLine().equals("DoubleClick \"" + path + "\""), "the command to switch");
		Gui.press(dialog, "Close");
		Gui.waitUntil(() -> !dialog.isShowing(), "the dialog to close");

		BufferedImage verifyImage = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		String verifyPath = save(verifyImage);
		caretLine("waitnot \"" + verifyPath + "\"");
		Gui.menu(ide, "Command", "Properties...");
		Window verifyDialog = Gui.waitForDialog("Properties");
		Thread.sleep(500);
		// The list highlights the line's command whatever its case.
		assertEquals(3, Gui.find(verifyDialog, JList.class, l -> true).getSelectedIndex());
		Point from = imagePoint(verifyDialog, verifyImage, 30, 40);
		Point to = imagePoint(verifyDialog, verifyImage, 130, 90);
		drag(from.x, from.y, to.x, to.y);
		// Dragging from image pixel (30, 40) to (130, 90) gives x 30, y 40, width 130 - 30 = 100
		// and height 90 - 40 = 50.
		Gui.waitUntil(() -> firstLine().equals("waitnot \"" + verifyPath + "\" 30 40 100 50"), "the rectangle");
		pressDelayed(verifyDialog, "Recapture in 10s");
		drag(110, 105, 170, 135);
		Gui.waitUntil(() -> !ide.isCapturing(), "the capture to end");
		// The recapture overwrites the same file, now 60 pixels wide instead of 400.
		assertEquals(60, ImageIO.read(new File(verifyPath)).getWidth());
		Gui.press(verifyDialog, "Close");
	}

	@Test
	public void recaptureReplacesTheImageFile() throws Exception {
		String path = save(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
		caretLine("Click \"" + path + "\"");
		Gui.menu(ide, "Command", "Recapture Image...");
		Gui.press(Gui.waitForDialog("Modify image"), "Recapture");
		Gui.waitUntil(() -> ide.isCapturing(), "the capture to show");
		Thread.sleep(500);
		drag(110, 105, 170, 135);
		Gui.waitUntil(() -> !ide.isCapturing(), "the capture to end");
		BufferedImage replaced = ImageIO.read(new File(path));
		assertEquals(60, replaced.getWidth());
		// The new image starts at frame offset (10, 5), and the command line keeps its path
		// unchanged.
		assertEquals(noise.getRGB(10, 5), replaced.getRGB(0, 0));
		assertEquals("Click \"" + path + "\"", firstLine());

		Gui.menu(ide, "Command", "Recapture Image...");
		pressDelayed(Gui.waitForDialog("Modify image"), "Recapture in 10s");
		drag(110, 105, 150, 135);
		Gui.waitUntil(() -> !ide.isCapturing(), "the delayed capture to end");
		// The delayed recapture writes the same file again, 40 wide this time.
		assertEquals(40, ImageIO.read(new File(path)).getWidth());
	}

	@Test
	public void detectFontFindsTheFontOfTheText() throws Exception {
		// The search runs off the event thread, and hands all painting to it.
		List<String> offEventThread = Collections.synchronizedList(new ArrayList<String>());
		Gui.edt(() -> {
			// Records the class of each component asked to repaint from a thread other than the
			// event thread; the test ends by asserting there were none.
			RepaintManager.setCurrentManager(new RepaintManager() {
				public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
					if (!SwingUtilities.isEventDispatchThread()) {
						offEventThread.add(c.getClass().getName());
					}
					super.addDirtyRegion(c, x, y, w, h);
				}
			});
			return null;
		});
		caretLine("");
		Gui.menu(ide, "Insert", "Detect Font...");
		Gui.press(Gui.waitForDialog("Select image"), "Capture");
		Gui.waitUntil(() -> ide.isCapturing(), "the capture to show");
		Thread.sleep(500);
		// Covers frame area (12, 98) to (160, 128), around the text whose baseline is frame row
		// 120.
		drag(112, 198, 260, 228);
		Window input = Gui.waitForWindow(Gui::isMessage, "the text question");
		JTextField text = Gui.find(input, JTextField.class, f -> true);
		Gui.edt(() -> {
			text.setText("Hello World");
			return null;
		});
		Gui.press(input, "OK");
		// Other fonts may match first; the search goes on until DejaVu Sans is offered.
		while (!firstLine().startsWith("Font")) {
			Window question = Gui.findWindow(w -> Gui.isMessage(w) && w != input);
			if (question != null) {
				String message = String.valueOf(Gui.find(question, JOptionPane.class, p -> true).getMessage());
				// Rejects each offered font but DejaVu Sans 12, the font the target frame paints
				// with.
				Gui.press(question, message.contains("Font \"DejaVu Sans\" 12") ? "Yes" : "No");
				Gui.waitUntil(() -> !question.isShowing(), "the answer");
			}
			Thread.sleep(100);
		}
		assertTrue(firstLine(), firstLine().matches("Font \"DejaVu Sans\" 12( Kerning)?"));
		Gui.edt(() -> {
			// Drops the recording manager before the check so no later painting is recorded.
			RepaintManager.setCurrentManager(null);
			return null;
		});
		assertEquals("[]", offEventThread.toString());
	}

	@Test
	public void detectBoxFindsTheElementAroundThePoint() {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 400, 200);
		g.setColor(Color.WHITE);
		g.fillRect(150, 80, 100, 30);
		g.dispose();
		// The expected box is the white rectangle grown by 7 on each side: 150 - 7 = 143, 80 - 7 =
		// 73, 100 + 14 = 114 and 30 + 14 = 44.
		Box box = DravoTra.detectBox(image, 200, 100, 7, 7, 7, 7, true, 200, 100, true);
		assertEquals(143, box.getX());
		assertEquals(73, box.getY());
		assertEquals(114, box.getWidth());
		assertEquals(44, box.getHeight());
		// The grey around it is larger than the limit, so a box of the limit is cut around the
		// point, or returned whole without the limit.
		Box limited = DravoTra.detectBox(image, 20, 20, 7, 7, 7, 7, true, 200, 100, true);
		assertEquals(200, limited.getWidth());
		assertEquals(100, limited.getHeight());
		assertTrue(limited.isInside(new Point(20, 20)));
		// With the last argument false the whole 400-wide grey area comes back.
		assertEquals(400, DravoTra.detectBox(image, 20, 20, 7, 7, 7, 7, true, 200, 100, false).getWidth());
	}
}
