/*
 * Opens a real Swing window, writes scripts and reference images into a temp folder, runs them
 * through ScriptRunner with a ScriptLogger, and then checks the window's state and the logs.
 * Reference images are either screen captures of the components, so Click finds them pixel for
 * pixel, or seeded noise that reproduces the label's picture. The last two tests call the runner's
 * image methods directly on in-memory images, with no window or logger.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs hand-made scripts against a real window.
 */
public class ScriptRunnerTest {

	private static JFrame frame;
	private static JButton button;
	private static JTextField field;
	private static JLabel picture;
	/**
	 * AtomicInteger is used because the listener increments it on the event thread while the test
	 * reads it from its own thread.
	 */
	private static AtomicInteger clicks = new AtomicInteger();
	private static File folder;

	/**
	 * The same seed always gives the same pixels, so noise(60, 30, 1) matches the label's icon
	 * exactly; nextInt(0x1000000) yields any 24-bit RGB colour.
	 */
	static BufferedImage noise(int width, int height, long seed) {
		Random random = new Random(seed);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		return image;
	}

	/**
	 * The window must already be on screen and painted, which showWindow waits for.
	 */
	private static String saveScreenImage(Component component, String name) throws Exception {
		Point location = component.getLocationOnScreen();
		BufferedImage image = new Robot().createScreenCapture(new Rectangle(location.x, location.y, component.getWidth(), component.getHeight()));
		return save(image, name);
	}

	private static String save(BufferedImage image, String name) throws Exception {
		File file = new File(folder, name);
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/**
	 * Writes the script as UTF-8 into the temp folder next to the images and returns its full
	 * path.
	 */
	private static String script(String name, String text) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@BeforeClass
	public static void showWindow() throws Exception {
		folder = Files.createTempDirectory("scripts").toFile();
		// invokeAndWait builds and shows the components on the event thread and returns only after
		// that is done.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Target");
			button = new JButton("Press me");
			button.setFont(new Font("Dialog", Font.BOLD, 24));
			button.addActionListener(e -> clicks.incrementAndGet());
			field = new JTextField(20);
			picture = new JLabel(new ImageIcon(noise(60, 30, 1)));
			frame.add(button, BorderLayout.NORTH);
			frame.add(field, BorderLayout.CENTER);
			frame.add(picture, BorderLayout.SOUTH);
			frame.setBounds(40, 40, 400, 200);
			frame.setVisible(true);
		});
		// The pause gives the window time to appear and paint before any screen capture.
		Thread.sleep(1000);
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void clicksWritesAndVerifiesOnTheScreen() throws Exception {
		String buttonImage = saveScreenImage(button, "button.png");
		String fieldImage = saveScreenImage(field, "field.png");
		String pictureImage = save(noise(60, 30, 1), "picture.png");
		// The main script calls this by its bare name, but its history row is looked up under the
		// full path, so the test expects the call to resolve next to the calling script.
		String called = script("called.txt", "Log \"called\"\n");
		String main = script("main" + System.nanoTime() + ".txt", "// fills in the form\n"
				+ "Begin \"Fill in\"\n"
				+ "Click \"" + buttonImage + "\"\n"
				+ "Click \"" + fieldImage + "\" 10 50\n"
				+ "Write \"Hello World!\"\n"
				+ "End\n"
				+ "Verify \"" + pictureImage + "\"\n"
				+ "Call \"called.txt\"\n");

		assertTrue(new ScriptRunner(new ScriptLogger()).runScript(main));
		// Only the first Click hits the button, so exactly one press is counted.
		assertEquals(1, clicks.get());
		assertEquals("Hello World!", field.getText());
		assertEquals("Fill in", ScriptLoggerTest.lastRow("logs/test_steps.csv", "Script", main).getProperty("Step"));
		assertEquals("0", ScriptLoggerTest.lastRow("logs/test_history.csv", "Script", called).getProperty("Failed"));
	}

	@Test
	public void aMissingPictureFailsTheRunWithACapture() throws Exception {
		String missing = save(noise(40, 20, 2), "missing.png");
		String main = script("missing" + System.nanoTime() + ".txt", "Log \"before\"\nVerify \"" + missing + "\"\nLog \"after\"\n");
		ScriptLogger logger = new ScriptLogger();

		assertFalse(new ScriptRunner(logger).runScript(main));
		String report = ScriptLoggerTest.read(logger.getReportFilename());
		assertTrue(report.contains("Failed<br><a href=\"images/screenshot_"));
		// Because the report lacks "after", the run must stop at the failed Verify without running
		// the third line.
		assertFalse(report.contains("after"));
		assertTrue(ScriptLoggerTest.read("logs/execution_log.txt").contains("Not found on the screen: " + missing + " in line: 2"));
	}

	@Test
	public void unknownCommandsAndUnreadableScriptsFail() throws Exception {
		String main = script("unknown.txt", "Jump \"high\"\n");
		assertFalse(new ScriptRunner(new ScriptLogger()).runScript(main));
		assertTrue(ScriptLoggerTest.read("logs/execution_log.txt").contains("Unsupported command: Jump in line: 1"));
		assertFalse(new ScriptRunner(new ScriptLogger()).runScript("no_such_script.txt"));
		assertTrue(ScriptLoggerTest.read("logs/execution_log.txt").contains("Failed to read script \"no_such_script.txt\""));
	}

	@Test
	public void findsTheBestPlaceAboveTheSensitivity() {
		BufferedImage screen = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		BufferedImage image = noise(20, 10, 3);
		Graphics2D g2 = screen.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, 300, 200);
		g2.drawImage(image, 120, 80, null);
		g2.dispose();
		// No logger is passed, since only the image methods are used.
		ScriptRunner runner = new ScriptRunner(null);
		assertEquals(new Point(120, 80), runner.findImage(screen, image));

		// Ten of the 200 pixels changed leave 95 percent.
		for (int x = 0; x < 10; x++) {
			screen.setRGB(120 + x, 80, 0);
		}
		assertEquals(95.0, runner.verify(screen, image, 120, 80), 0.001);
		assertEquals(new Point(120, 80), runner.findImage(screen, image));
		// 96 is above the 95 percent that remains, so no place qualifies and findImage gives null.
		runner.setSensitivity(96);
		assertNull(runner.findImage(screen, image));
		// Off the screen no pixel matches.
		assertEquals(0.0, runner.verify(screen, image, 300, 200), 0.001);
	}

	@Test
	public void trimFrameCutsTheUniformBorder() {
		// A 10 by 4 black rectangle at (5, 7) sits on white; trimming the white border leaves
		// exactly that rectangle's size.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, 40, 30);
		g2.setColor(Color.BLACK);
		g2.fillRect(5, 7, 10, 4);
		g2.dispose();
		BufferedImage trimmed = ScriptRunner.trimFrame(image);
		assertEquals(10, trimmed.getWidth());
		assertEquals(4, trimmed.getHeight());
	}
}
