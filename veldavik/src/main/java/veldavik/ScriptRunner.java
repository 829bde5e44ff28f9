package veldavik;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Runs script files, one command a line, and reports every step to its listener.
 */
public class ScriptRunner {

	private static final String PARAMETER_PROPERTIES_FILE = "parameter.properties";
	private static final String IMAGE_FOLDER = "reports/images";
	private static final int WAIT_INTERVAL = 200;

	private static final String[] moveCommands = { "Click", "DoubleClick", "TripleClick", "RightClick", "MiddleClick", "LeftRightClick", "MouseMove", "WaitMouseMove", "DragStart", "DragDrop" };

	/**
	 * US keyboard: each shifted character stands at the same index as its unshifted key.
	 */
	private static final String SHIFTED_CHARACTERS = "~!@#$%^&*()_+{}|:\"<>?";
	private static final String UNSHIFTED_CHARACTERS = "`1234567890-=[]\\;',./";

	private static final Hashtable<String, Integer> keys = new Hashtable<String, Integer>();

	static {
		keys.put("ENTER", KeyEvent.VK_ENTER);
		keys.put("TAB", KeyEvent.VK_TAB);
		keys.put("BACKSPACE", KeyEvent.VK_BACK_SPACE);
		keys.put("ESCAPE", KeyEvent.VK_ESCAPE);
		keys.put("PAGE_UP", KeyEvent.VK_PAGE_UP);
		keys.put("PAGE_DOWN", KeyEvent.VK_PAGE_DOWN);
		keys.put("END", KeyEvent.VK_END);
		keys.put("HOME", KeyEvent.VK_HOME);
		keys.put("LEFT", KeyEvent.VK_LEFT);
		keys.put("UP", KeyEvent.VK_UP);
		keys.put("RIGHT", KeyEvent.VK_RIGHT);
		keys.put("DOWN", KeyEvent.VK_DOWN);
		keys.put("INSERT", KeyEvent.VK_INSERT);
		keys.put("DELETE", KeyEvent.VK_DELETE);
		keys.put("SHIFT", KeyEvent.VK_SHIFT);
		keys.put("CTRL", KeyEvent.VK_CONTROL);
		keys.put("ALT", KeyEvent.VK_ALT);
		keys.put("ALT_GR", KeyEvent.VK_ALT_GRAPH);
		keys.put("WINDOWS", KeyEvent.VK_WINDOWS);
		for (int i = 0; i < 10; i++) {
			keys.put("NUMPAD" + i, KeyEvent.VK_NUMPAD0 + i);
		}
		for (int i = 1; i <= 12; i++) {
			keys.put("F" + i, KeyEvent.VK_F1 + i - 1);
		}
	}

	private static String remoteReport = null;
	private static List<String> customClasses = new ArrayList<String>();

	private ScriptRunnerInterface listener;
	private Robot robot = null;
	private int sensitivity = 95;
	private int timeout = 10;
	private String fontName = "Dialog";
	private int fontSize = 12;
	private int fontStyle = Font.PLAIN;
	private boolean fontKerning = false;
	private boolean fontUnderline = false;
	private volatile boolean stopped = false;
	private int depth = 0;
	private Point foundPoint = null;

	/**
	 * @param listener receives the reports of each run; may be null
	 */
	public ScriptRunner(ScriptRunnerInterface listener) {
		this.listener = listener;
	}

	/**
	 * Runs a script file, a path relative to the working folder. The first failed line ends the
	 * run.
	 *
	 * @return true when every line passed
	 */
	public boolean runScript(String scriptFilename) {
		if (depth == 0) {
			stopped = false;
		}
		if (listener != null) {
			listener.scriptStarted(scriptFilename);
		}
		String text = ScriptLogger.loadTextFile(scriptFilename);
		if (text == null) {
			if (listener != null) {
				listener.errorLogMessage(scriptFilename, "Failed to read script \"" + scriptFilename + "\"", -1);
				listener.scriptFailed(scriptFilename);
			}
			return false;
		}
		Properties parameters = getParameters(scriptFilename);
		String[] lines = text.split("\n");
		depth++;
		try {
			for (int i = 0; i < lines.length && !stopped; i++) {
				String line = lines[i].trim();
				if (line.length() == 0 || line.startsWith("//")) {
					continue;
				}
				String command = ReportGenerator.replaceParameters(line, parameters);
				String error;
				try {
					error = execute(scriptFilename, command, i + 1);
				} catch (InvocationTargetException e) {
					error = e.getCause().toString();
				} catch (Exception e) {
					error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				if (stopped) {
					break;
				}
				boolean passed = error == null;
				if (listener != null) {
					listener.stepExecutionStatus(scriptFilename, command, i + 1, passed, passed ? null : createScreenCapture());
				}
				if (!passed) {
					if (listener != null) {
						listener.errorLogMessage(scriptFilename, error, i + 1);
						listener.scriptFailed(scriptFilename);
					}
					return false;
				}
			}
		} finally {
			depth--;
		}
		if (stopped) {
			if (listener != null) {
				listener.scriptStopped(scriptFilename);
			}
			return false;
		}
		if (listener != null) {
			listener.scriptCompleted(scriptFilename);
		}
		return true;
	}

	/**
	 * Stops a run from another thread. The run ends before its next line, or within a wait.
	 */
	public void stopScript() {
		stopped = true;
	}

	/**
	 * Runs one line and returns why it failed, or null when it passed.
	 */
	private String execute(String scriptFilename, String line, int lineNo) throws Exception {
		List<String> tokens = ScriptLogger.splitString(line, ' ', '"', '"', false, false, true);
		String command = tokens.get(0);
		List<String> args = tokens.subList(1, tokens.size());
		for (String moveCommand : moveCommands) {
			if (moveCommand.equalsIgnoreCase(command)) {
				return move(moveCommand, args);
			}
		}
		switch (command.toLowerCase()) {
			case "mouseleftclick":
				click(InputEvent.BUTTON1_DOWN_MASK, 1);
				return null;
			case "mouserightclick":
				click(InputEvent.BUTTON3_DOWN_MASK, 1);
				return null;
			case "mousemiddleclick":
				click(InputEvent.BUTTON2_DOWN_MASK, 1);
				return null;
			case "mousescroll":
				robot().mouseWheel(toInt(arg(args, 0)));
				return null;
			case "write":
				write(arg(args, 0));
				return null;
			case "wait":
				if (args.size() == 1 && isInt(args.get(0))) {
					sleep(toInt(args.get(0)));
					return null;
				}
				return check(args, true, timeout * 1000L);
			case "waitnot":
				return check(args, false, timeout * 1000L);
			case "waitverify":
				return check(args, true, timeout * 1000L);
			case "verify":
				return check(args, true, 0);
			case "verifynot":
				return check(args, false, 0);
			case "start":
				new ProcessBuilder(new ArrayList<String>(args)).start();
				return null;
			case "startfile":
				return openOnDesktop(arg(args, 0), false);
			case "startweb":
				return openOnDesktop(arg(args, 0), true);
			case "font":
				setFont(args);
				return null;
			case "begin":
			case "end":
				return null;
			case "log":
				if (listener != null) {
					listener.executionLogMessage(scriptFilename, String.join(" ", args), lineNo);
				}
				return null;
			case "sensitivity":
				setSensitivity(toInt(arg(args, 0)));
				return null;
			case "timeout":
				timeout = toInt(arg(args, 0));
				return null;
			case "call":
				String calledScript = resolveScript(arg(args, 0), scriptFilename);
				return runScript(calledScript) ? null : "Called script failed: " + calledScript;
			case "callremote":
				return callRemote(arg(args, 0));
			case "callclass":
				return callClass(arg(args, 0), args.subList(1, args.size()));
			default:
				for (String customClass : customClasses) {
					if (customClass.equalsIgnoreCase(command)) {
						return callClass(customClass, args);
					}
				}
				return "Unsupported command: " + command;
		}
	}

	/**
	 * Waits for the target, then moves to it and acts there: at its centre, at x y (a percentage
	 * of its size, or a signed pixel offset from its centre), or at the centre of a rectangle.
	 */
	private String move(String command, List<String> args) throws Exception {
		BufferedImage image = getTargetImage(arg(args, 0));
		if (!waitUntil(image, true, timeout * 1000L)) {
			return "Not found on the screen: " + args.get(0);
		}
		if (stopped) {
			return null;
		}
		int x = foundPoint.x + image.getWidth() / 2;
		int y = foundPoint.y + image.getHeight() / 2;
		if (args.size() >= 5) {
			x = foundPoint.x + toInt(args.get(1)) + toInt(args.get(3)) / 2;
			y = foundPoint.y + toInt(args.get(2)) + toInt(args.get(4)) / 2;
		} else if (args.size() >= 3) {
			x = foundPoint.x + getPosition(args.get(1), image.getWidth());
			y = foundPoint.y + getPosition(args.get(2), image.getHeight());
		}
		robot().mouseMove(x, y);
		switch (command) {
			case "Click":
				click(InputEvent.BUTTON1_DOWN_MASK, 1);
				break;
			case "DoubleClick":
				click(InputEvent.BUTTON1_DOWN_MASK, 2);
				break;
			case "TripleClick":
				click(InputEvent.BUTTON1_DOWN_MASK, 3);
				break;
			case "RightClick":
				click(InputEvent.BUTTON3_DOWN_MASK, 1);
				break;
			case "MiddleClick":
				click(InputEvent.BUTTON2_DOWN_MASK, 1);
				break;
			case "LeftRightClick":
				click(InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK, 1);
				break;
			case "DragStart":
				robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
				break;
			case "DragDrop":
				robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				break;
			default:
				break;
		}
		return null;
	}

	/**
	 * A signed value is a pixel offset from the centre, any other a percentage of the size.
	 */
	private static int getPosition(String value, int size) {
		String text = value.trim();
		if (text.startsWith("+") || text.startsWith("-")) {
			return size / 2 + toInt(text);
		}
		return (int) (size * (toInt(text) / 100d));
	}

	/**
	 * Checks that the target, or the rectangle x y width height of its image, is on the screen
	 * (present) or is not, waiting up to waitMillis for it.
	 */
	private String check(List<String> args, boolean present, long waitMillis) throws Exception {
		BufferedImage image = getTargetImage(arg(args, 0));
		if (args.size() >= 5) {
			image = image.getSubimage(toInt(args.get(1)), toInt(args.get(2)), toInt(args.get(3)), toInt(args.get(4)));
		}
		if (waitUntil(image, present, waitMillis)) {
			return null;
		}
		return (present ? "Not found on the screen: " : "Still on the screen: ") + args.get(0);
	}

	/**
	 * Searches the screen until the image is there (present) or gone, at least once and for at
	 * most waitMillis. The place it was last found is kept in foundPoint. A stop ends the wait.
	 */
	private boolean waitUntil(BufferedImage image, boolean present, long waitMillis) throws Exception {
		long end = System.currentTimeMillis() + waitMillis;
		while (true) {
			BufferedImage screen = robot().createScreenCapture(getScreenBounds());
			foundPoint = findImage(screen, image);
			if ((foundPoint != null) == present || stopped) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(WAIT_INTERVAL);
		}
	}

	/**
	 * An image file, or else text rendered in the current font.
	 */
	private BufferedImage getTargetImage(String target) throws Exception {
		if (ScriptLogger.isImage(target)) {
			File file = new File(target);
			BufferedImage image = file.exists() ? ImageIO.read(file) : null;
			if (image == null) {
				throw new IllegalArgumentException("Cannot read image \"" + target + "\"");
			}
			return image;
		}
		return renderText(target);
	}

	/**
	 * Renders text black on white as it appears on screen in the current font, cut to what is
	 * drawn.
	 */
	private BufferedImage renderText(String text) {
		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		Font font = new Font(fontName, fontStyle, (int) Math.round((fontSize * screenRes) / 72.0));
		Hashtable<TextAttribute, Object> attributes = new Hashtable<TextAttribute, Object>();
		if (fontKerning) {
			attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
		}
		if (fontUnderline) {
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		}
		font = font.deriveFont(attributes);
		@SuppressWarnings("unchecked")
		Map<RenderingHints.Key, Object> desktopHints = (Map<RenderingHints.Key, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		Graphics2D g2 = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
		if (desktopHints != null) {
			g2.addRenderingHints(desktopHints);
		}
		FontMetrics fm = g2.getFontMetrics(font);
		BufferedImage image = new BufferedImage(fm.stringWidth(text) + 10, fm.getHeight() + 5, BufferedImage.TYPE_INT_RGB);
		g2.dispose();
		g2 = image.createGraphics();
		if (desktopHints != null) {
			g2.addRenderingHints(desktopHints);
		}
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2.setFont(font);
		g2.setColor(Color.BLACK);
		g2.drawString(text, 0, g2.getFontMetrics().getAscent());
		g2.dispose();
		return trimFrame(image);
	}

	/**
	 * Font "name" size [Bold] [Italic] [Kerning] [Underline]: the font of later text targets.
	 */
	private void setFont(List<String> args) {
		fontName = arg(args, 0);
		fontSize = toInt(arg(args, 1));
		fontStyle = Font.PLAIN;
		fontKerning = false;
		fontUnderline = false;
		for (String option : args.subList(2, args.size())) {
			if ("bold".equalsIgnoreCase(option)) {
				fontStyle |= Font.BOLD;
			} else if ("italic".equalsIgnoreCase(option)) {
				fontStyle |= Font.ITALIC;
			} else if ("kerning".equalsIgnoreCase(option)) {
				fontKerning = true;
			} else if ("underline".equalsIgnoreCase(option)) {
				fontUnderline = true;
			}
		}
	}

	/**
	 * Types text, with bracketed key names such as [ENTER], [F5] or [SHIFT_PRESS].
	 */
	private void write(String text) throws Exception {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int end = text.indexOf(']', i);
			if (c == '[' && end > i && pressKey(text.substring(i + 1, end))) {
				i = end;
			} else {
				typeCharacter(c);
			}
		}
	}

	/**
	 * Presses a named key; a name ending in _PRESS or _RELEASE only presses or releases it.
	 * Returns false for a name that is no key.
	 */
	private boolean pressKey(String name) throws Exception {
		boolean press = !name.endsWith("_RELEASE");
		boolean release = !name.endsWith("_PRESS");
		Integer keyCode = keys.get(name.replaceAll("_(PRESS|RELEASE)$", ""));
		if (keyCode == null) {
			return false;
		}
		if (press) {
			robot().keyPress(keyCode);
		}
		if (release) {
			robot().keyRelease(keyCode);
		}
		return true;
	}

	private void typeCharacter(char c) throws Exception {
		char key = Character.toLowerCase(c);
		boolean shift = Character.isUpperCase(c);
		int index = SHIFTED_CHARACTERS.indexOf(c);
		if (index >= 0) {
			key = UNSHIFTED_CHARACTERS.charAt(index);
			shift = true;
		}
		int keyCode = KeyEvent.getExtendedKeyCodeForChar(key);
		if (keyCode == KeyEvent.VK_UNDEFINED) {
			throw new IllegalArgumentException("Cannot type '" + c + "'");
		}
		if (shift) {
			robot().keyPress(KeyEvent.VK_SHIFT);
		}
		robot().keyPress(keyCode);
		robot().keyRelease(keyCode);
		if (shift) {
			robot().keyRelease(KeyEvent.VK_SHIFT);
		}
	}

	private void click(int buttons, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			robot().mousePress(buttons);
			robot().mouseRelease(buttons);
		}
	}

	private String openOnDesktop(String target, boolean web) throws Exception {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(web ? Desktop.Action.BROWSE : Desktop.Action.OPEN)) {
			return "No desktop to open \"" + target + "\"";
		}
		if (web) {
			Desktop.getDesktop().browse(new URI(target));
		} else {
			Desktop.getDesktop().open(new File(target));
		}
		return null;
	}

	/**
	 * Asks the service to run a script; passes when it answers that the script completed. The
	 * report path is cut from the answer's link.
	 */
	private String callRemote(String url) {
		String answer = new HttpServiceCaller().executeGetRequest(url);
		if (answer == null) {
			return "Failed to call \"" + url + "\"";
		}
		int start = answer.indexOf("<a href=");
		if (start >= 0) {
			start += 9;
			int stop = answer.indexOf('"', start);
			if (stop > start) {
				remoteReport = answer.substring(start, stop);
			}
		}
		return answer.contains("Completed:") ? null : "Remote script failed: " + url;
	}

	/**
	 * Runs the static main of a class with the arguments; the class becomes a command.
	 */
	private String callClass(String className, List<String> args) throws Exception {
		Class<?> customClass = Class.forName(className);
		if (!customClasses.contains(className)) {
			customClasses.add(className);
		}
		customClass.getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
		return null;
	}

	/**
	 * A called script is looked up in the working folder, then in the caller's folder.
	 */
	private static String resolveScript(String filename, String callerFilename) {
		File file = new File(filename);
		File besideCaller = new File(new File(callerFilename).getParentFile(), filename);
		if (!file.exists() && !file.isAbsolute() && besideCaller.exists()) {
			return besideCaller.getPath();
		}
		return filename;
	}

	private static Properties getParameters(String scriptFilename) {
		Properties parameters = new Properties();
		try (FileInputStream in = new FileInputStream(PARAMETER_PROPERTIES_FILE)) {
			parameters.load(in);
		} catch (Exception e) {
		}
		parameters.put("ImageFolder", IMAGE_FOLDER);
		parameters.put("ScriptFolder", ReportGenerator.getPath(scriptFilename));
		return parameters;
	}

	private void sleep(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!stopped && System.currentTimeMillis() < end) {
			Thread.sleep(Math.min(WAIT_INTERVAL, Math.max(1, end - System.currentTimeMillis())));
		}
	}

	private Robot robot() throws Exception {
		if (robot == null) {
			robot = new Robot();
			robot.setAutoDelay(20);
		}
		return robot;
	}

	private static Rectangle getScreenBounds() {
		return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
	}

	/**
	 * Returns null where there is no screen.
	 */
	private BufferedImage createScreenCapture() {
		try {
			return robot().createScreenCapture(getScreenBounds());
		} catch (Exception e) {
			return null;
		}
	}

	private static String arg(List<String> args, int index) {
		if (index >= args.size()) {
			throw new IllegalArgumentException("Missing parameter");
		}
		return args.get(index);
	}

	private static boolean isInt(String text) {
		return text.trim().matches("[+-]?\\d+");
	}

	private static int toInt(String text) {
		if (!isInt(text)) {
			throw new IllegalArgumentException("Not a number: " + text);
		}
		return Integer.parseInt(text.trim().replace("+", ""));
	}

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	/**
	 * Returns the top-left corner of the place on the screen where most of the image's pixels
	 * match, with at least the sensitivity percent matching, or null.
	 */
	public Point findImage(BufferedImage screen, BufferedImage image) {
		int screenWidth = screen.getWidth();
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		if (imageWidth > screenWidth || imageHeight > screen.getHeight()) {
			return null;
		}
		int[] screenPixels = screen.getRGB(0, 0, screenWidth, screen.getHeight(), null, 0, screenWidth);
		for (int i = 0; i < screenPixels.length; i++) {
			screenPixels[i] &= 0xffffff;
		}
		int[] imagePixels = image.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth);
		int noPixels = imagePixels.length;
		// The pixels unlike the image's most common colour are compared first: on a wrong place
		// they are the ones that differ soonest.
		int commonColor = getMostCommonColor(imagePixels);
		int[] offsets = new int[noPixels];
		int[] colors = new int[noPixels];
		int k = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < noPixels; i++) {
				int color = imagePixels[i] & 0xffffff;
				if ((color != commonColor) == (pass == 0)) {
					offsets[k] = (i / imageWidth) * screenWidth + i % imageWidth;
					colors[k++] = color;
				}
			}
		}
		// An exact match is the best there is and is found fastest, so it is looked for first.
		Point exact = findPlace(screenPixels, screen, image, offsets, colors, 0);
		if (exact != null) {
			return exact;
		}
		int maxMismatches = noPixels - (int) Math.ceil(noPixels * sensitivity / 100.0);
		return findPlace(screenPixels, screen, image, offsets, colors, maxMismatches);
	}

	/**
	 * Returns the place with the fewest mismatches, at most maxMismatches. A place is given up as
	 * soon as it can no longer beat the best so far.
	 */
	private static Point findPlace(int[] screenPixels, BufferedImage screen, BufferedImage image, int[] offsets, int[] colors, int maxMismatches) {
		Point best = null;
		int limit = maxMismatches;
		for (int y = 0; y <= screen.getHeight() - image.getHeight(); y++) {
			for (int x = 0; x <= screen.getWidth() - image.getWidth(); x++) {
				int start = y * screen.getWidth() + x;
				int mismatches = 0;
				for (int j = 0; j < offsets.length && mismatches <= limit; j++) {
					if (screenPixels[start + offsets[j]] != colors[j]) {
						mismatches++;
					}
				}
				if (mismatches <= limit) {
					best = new Point(x, y);
					if (mismatches == 0) {
						return best;
					}
					limit = mismatches - 1;
				}
			}
		}
		return best;
	}

	private static int getMostCommonColor(int[] pixels) {
		Hashtable<Integer, Integer> counts = new Hashtable<Integer, Integer>();
		int commonColor = 0;
		int commonCount = 0;
		for (int pixel : pixels) {
			int color = pixel & 0xffffff;
			int count = counts.getOrDefault(color, 0) + 1;
			counts.put(color, count);
			if (count > commonCount) {
				commonColor = color;
				commonCount = count;
			}
		}
		return commonColor;
	}

	/**
	 * Returns the percent of the image's pixels that match the screen with the image's top-left
	 * corner at x, y. Pixels off the screen do not match.
	 */
	public double verify(BufferedImage screen, BufferedImage image, int x, int y) {
		int matches = 0;
		for (int j = 0; j < image.getHeight(); j++) {
			for (int i = 0; i < image.getWidth(); i++) {
				int screenX = x + i;
				int screenY = y + j;
				if (screenX >= 0 && screenY >= 0 && screenX < screen.getWidth() && screenY < screen.getHeight()
						&& (screen.getRGB(screenX, screenY) & 0xffffff) == (image.getRGB(i, j) & 0xffffff)) {
					matches++;
				}
			}
		}
		return matches * 100.0 / (image.getWidth() * image.getHeight());
	}

	/**
	 * Cuts off the border that has the colour of the top-left pixel. An image of one colour is
	 * returned as it is.
	 */
	public static BufferedImage trimFrame(BufferedImage image) {
		int frameColor = image.getRGB(0, 0);
		int minX = image.getWidth();
		int minY = image.getHeight();
		int maxX = -1;
		int maxY = -1;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) != frameColor) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
			}
		}
		if (maxX < 0) {
			return image;
		}
		return image.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	/**
	 * Draws each derivative's point black on white.
	 */
	public BufferedImage createImageFromDerivatives(List<Derivative> derivatives, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, width, height);
		g2.dispose();
		for (Derivative derivative : derivatives) {
			Point point = derivative.getCenterPoint();
			if (point.x >= 0 && point.y >= 0 && point.x < width && point.y < height) {
				image.setRGB(point.x, point.y, Color.BLACK.getRGB());
			}
		}
		return image;
	}

	/**
	 * The report path of the last script run with CallRemote, or null.
	 */
	public static String getRemoteReport() {
		return remoteReport;
	}

	/**
	 * The classes run with CallClass so far.
	 */
	public static List<String> getCustomClasses() {
		return customClasses;
	}
}
