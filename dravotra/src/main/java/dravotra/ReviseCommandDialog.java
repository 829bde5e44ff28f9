package dravotra;

import veldavik.ScriptRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Lets the user revise a recorded command in an 800 x 410 panel: pick the command, click a target
 * point, recapture or load the image, then insert or skip. The caller reads the result through the
 * getters once showDialog returns.
 */
public class ReviseCommandDialog extends JDialog implements ActionListener, CaptureInterface {
	private static final int CAPTURE_WIDTH = 800;
	private static final int CAPTURE_HEIGHT = 410;

	private BufferedImage capture = null;
	private ResponseInterface response;

	private static final String[] commands = {"Click", "DragDrop", "DragStart", "DoubleClick", "LeftRightClick", "MiddleClick", "MouseMove", "RightClick", "TripleClick", "Verify", "VerifyNot", "Wait", "WaitNot", "WaitVerify", "WaitMouseMove"};

	private JPanel fullScreenPanel;    // Panel for a full-screen image
	private int currentX = 0;
	private int currentY = 0;
	private int mouseX = 0;
	private int mouseY = 0;
	private BufferedImage imageBuffer = null;

	private ReviseCommandDialog thisDialog;
	private DravoTra parent;
	private BufferedImage currentImage = null;
	private String currentImageFilename = null;


	private Properties imageInCapture = new Properties();
	private ScriptRunner scriptRunner = null;
	private int startCaptureX = 0;
	private int startCaptureY = 0;
	private boolean recapture = false;

	private JList commandList;     // List of the available commands

	private String relXStr;
	private String relYStr;
	private String captureFilename;
	private String currentCommand;
	private String currentImageFilenameRel;
	private volatile boolean dialogDone = false;
	private boolean skipAll = false;
	private boolean insertAll = false;

	// Constructor for ReviseCommandDialog
	public ReviseCommandDialog(DravoTra parent, String captureFilename, BufferedImage currentImage, String currentImageFilename, String currentImageFilenameRel, String relXStr, String relYStr, String currentCommand) {
		super(parent, "Revise Recorded Command", false);

		this.parent = parent;
		this.currentImage = currentImage;
		this.currentImageFilename = currentImageFilename;
		this.currentImageFilenameRel = currentImageFilenameRel;
		this.relXStr = relXStr;
		this.relYStr = relYStr;
		this.captureFilename = captureFilename;
		this.currentCommand = currentCommand;

	}

	/**
	 * Show the revise command dialog
	 *
	 * @param response listener notified when the dialog closes
	 * @return true unless there was a problem
	 */
	public boolean showDialog(ResponseInterface response) {
		// setScriptRunner must be called before showDialog, or the original capture is never shown
		// as a background.
		if (captureFilename != null && scriptRunner != null) {
			capture = loadImage(captureFilename);
			Point p = scriptRunner.findImage(capture, currentImage);
			// If we found it, align the capture so the image is centered in the panel
			if (p != null) {
				// Shifts the capture so the found image's centre lands on the panel centre. For
				// example, a match at x=100 with width 60 gives 400 - (100 + 30) = 270.
				startCaptureX = CAPTURE_WIDTH / 2 - ((int) p.getX() + currentImage.getWidth() / 2);
				startCaptureY = CAPTURE_HEIGHT / 2 - ((int) p.getY() + currentImage.getHeight() / 2);
			} else // Can't find image in original capture, discard it
			{
				capture = null;
			}
		} else {
			capture = null;
		}

		// Initialize current coordinates
		currentX = CAPTURE_WIDTH / 2;
		currentY = CAPTURE_HEIGHT / 2;
		// A signed value such as "+10" is a pixel offset from the centre. An unsigned value is a
		// percentage across the image. An empty string counts as offset 0. relXStr and relYStr
		// must not be null, since trim() is called on them.
		if (isRelativeIntString(relXStr)) {
			int rel = string2Int(relXStr);
			currentX += rel;
		} else {
			int percentX = string2Int(relXStr);
			// An out-of-range percentage returns false before any GUI is built, and the dialog is
			// never shown.
			if (percentX < 0 || percentX > 100) {
				return false;
			}
			// Example: width 60 and "25" gives rel 15, so currentX = 400 + 15 - 30 = 385. This is
			// the same point getRelativeString turns back into "25".
			double rel = currentImage.getWidth() * (percentX / 100d);
			currentX += (int) rel - currentImage.getWidth() / 2;
		}

		if (isRelativeIntString(relYStr)) {
			int rel = string2Int(relYStr);
			currentY += rel;
		} else {
			int percentY = string2Int(relYStr);
			if (percentY < 0 || percentY > 100) {
				return false;
			}
			double rel = currentImage.getHeight() * (percentY / 100d);
			currentY += (int) rel - currentImage.getHeight() / 2;
		}

		thisDialog = this;
		createGui();
		setVisible(true);

		this.response = response;
		// -1 means the pointer is outside the panel, which hides the black mouse crosshair.
		mouseX = -1;
		mouseY = -1;
		dialogDone = false;

		// Wait for some kind of action to occur
		while (!dialogDone) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}

	/**
	 * Create and display a graphical user interface
	 */
	private void createGui() {

		// Define the window image
		List<Image> imageIcons = new ArrayList<Image>();
		imageIcons.add(new ImageIcon("icons/preferences.png").getImage());
		setIconImages(imageIcons);

		// Define the action to perform when the window closes
		addWindowListener(new WindowEventHandler());

		// Set the layout of the dialog
		setLayout(new BorderLayout());

		// update() is overridden to paint without clearing first.
		fullScreenPanel = new JPanel() {
			public void update(Graphics g) {
				paint(g);
			}

			// Drawing order: the capture, then a white veil, then the current image with a grey
			// border, then the red selected-point crosshair, then the black mouse crosshair. While
			// recapture is set, only the raw capture is drawn, or the current image if there is no
			// capture.
			public void paintComponent(Graphics g) {
				if (capture != null) {

					g.drawImage(capture, startCaptureX, startCaptureY, this);
					if (!recapture) {
						g.setColor(new Color(255, 255, 255, 200));
						g.fillRect(0, 0, CAPTURE_WIDTH, CAPTURE_HEIGHT);
					}
				}
				if (capture == null || !recapture) {
					// Draw the current image centered with a border
					int x = (CAPTURE_WIDTH - currentImage.getWidth()) / 2;
					int y = (CAPTURE_HEIGHT - currentImage.getHeight()) / 2;
					g.drawImage(currentImage, x, y, this);
					g.setColor(new Color(127, 127, 127, 127));
					g.drawRect(x, y, currentImage.getWidth(), currentImage.getHeight());
				}

				if (!recapture) {
					// Draw a crosshair along current point
					g.setColor(new Color(255, 0, 0, 160));
					g.drawLine(currentX, 0, currentX, CAPTURE_HEIGHT - 1);
					g.drawLine(0, currentY, CAPTURE_WIDTH - 1, currentY);
					g.drawString(getRelativeString(currentX, currentImage.getWidth(), CAPTURE_WIDTH) + ", " + getRelativeString(currentY, currentImage.getHeight(), CAPTURE_HEIGHT), currentX + 20, currentY + 20);

					// Draw a crosshair along the mouse if it is in the panel
					if (mouseX >= 0 && mouseY >= 0) {
						g.setColor(new Color(0, 0, 0, 160));
						g.drawLine(mouseX, 0, mouseX, CAPTURE_HEIGHT - 1);
						g.drawLine(0, mouseY, CAPTURE_WIDTH, mouseY);
						g.drawString(getRelativeString(mouseX, currentImage.getWidth(), CAPTURE_WIDTH) + ", " + getRelativeString(mouseY, currentImage.getHeight(), CAPTURE_HEIGHT), mouseX + 20, mouseY + 20);
					}
				}
			}
		};
		// The panel is not opaque, and paintComponent does not fill the background.
		fullScreenPanel.setOpaque(false);
		fullScreenPanel.setPreferredSize(new Dimension(CAPTURE_WIDTH, CAPTURE_HEIGHT));

		// Add the panel to a scroll pane
		JScrollPane scrollPane = new JScrollPane(fullScreenPanel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Prepare the image buffer for rendering
		fullScreenPanel.prepareImage(imageBuffer, fullScreenPanel);

		// Redraw the panel
		fullScreenPanel.repaint();

		// Add a mouse listener to the panel
		fullScreenPanel.addMouseListener(new MyMouseListener());
		// Two separate instances are registered: one handles presses and exits, the other handles
		// motion.
		fullScreenPanel.addMouseMotionListener(new MyMouseListener());

		getContentPane().add(scrollPane, BorderLayout.CENTER);

		// Create a panel to hold the buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(createToolBar());
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Create list box to display the command library
		commandList = new JList();
		commandList.setCellRenderer(new ImageListCellRenderer());
		commandList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		JScrollPane commandListScrollPane = new JScrollPane(commandList);
		commandListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		commandListScrollPane.setFont(this.getFont());
		getContentPane().add(commandListScrollPane, BorderLayout.WEST);

		// Populate the command list
		populateCommands();

		// Pack the window and position it
		pack();
		setLocationRelativeTo(parent);

		// Define the action to perform when the ESCAPE key is pressed: Skip, as closing the window
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentCommand = null;
				closeDialog();
			}
		};
		thisDialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

	}

	/**
	 * Populate the commands
	 */
	private void populateCommands() {
		// Add a label for each command
		Vector v = new Vector();
		for (String command : commands) {
			JLabel label = new MyJLabel(command);
			label.setFont(new Font("Calibri", Font.BOLD, 14));
			v.add(label);
		}

		// Re-populate the JList and select the current command
		commandList.setListData(v);
		int i = 0;
		// Index 0 stays selected when currentCommand is null or not in commands.
		commandList.setSelectedIndex(0);
		for (String command : commands) {
			if (command.equals(currentCommand)) {
				commandList.setSelectedIndex(i);
			}
			i++;
		}
		// Ensure that the current selection is visible
		commandList.ensureIndexIsVisible(commandList.getSelectedIndex());
	}

	/**
	 * Get the selected command
	 *
	 * @return the selected command, or the first command if none is selected
	 */
	private String getSelectedCommand() {
		int index = commandList.getSelectedIndex();
		// List indices match commands because populateCommands adds labels in the same order. An
		// index of -1 (no selection) falls back to "Click".
		if (index >= 0 && index < commands.length) {
			return commands[index];
		} else {
			return commands[0];
		}
	}

	/**
	 * Get a relative string of an image in the panel
	 *
	 * @param currentC  coordinate in the panel
	 * @param imageSize size of the image along this axis
	 * @param panelSize size of the panel along this axis
	 * @return a percentage inside the image, otherwise a signed offset from the panel center
	 */
	protected String getRelativeString(int currentC, int imageSize, int panelSize) {
		// Example: panel 800, image 60 gives c = 370. x=385 returns "25". x=300 returns "-100".
		// x=500 returns "+100". Inside the image the result is truncated to 0..99.
		int c = (panelSize - imageSize) / 2;
		if (currentC >= c && currentC < c + imageSize) {
			int delta = currentC - c;
			double percent = ((double) delta / imageSize) * 100d;
			return "" + (int) percent;
		} else {
			int delta = currentC - panelSize / 2;
			if (delta >= 0) {
				return "+" + delta;
			} else {
				return "" + delta;
			}
		}
	}


	// Inner class to define the window event handler


	class WindowEventHandler extends WindowAdapter {

		public void windowClosing(WindowEvent e) {
			// Closing the window counts as Skip, so the command is null.
			currentCommand = null;
			closeDialog();
		}
	}

	// Create the toolbar
	protected JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		getContentPane().add(toolBar, BorderLayout.SOUTH);

		JButton center = createButton("Center", new ImageIcon("icons/center.png"));
		center.setToolTipText("Select the center of the image");
		JButton capture = createButton("Recapture", new ImageIcon("icons/camera.png"));
		capture.setToolTipText("Recapture the image");
		JButton browse = createButton("Load", new ImageIcon("icons/folder.png"));
		browse.setToolTipText("Load an existing image");
		JButton insert = createButton("Insert", new ImageIcon("icons/step_add.png"));
		insert.setToolTipText("Insert command into the script");
		JButton skip = createButton("Skip", new ImageIcon("icons/cancel.png"));
		skip.setToolTipText("Do not insert this command into the script");
		JButton insertAll = createButton("Insert All", new ImageIcon("icons/step_add.png"));
		insertAll.setToolTipText("Insert all commands into the script");
		JButton skipAll = createButton("Skip All", new ImageIcon("icons/cancel.png"));
		skipAll.setToolTipText("Do not insert any more commands into the script");

		// Assemble the components in the toolbar
		toolBar.add(center);
		toolBar.add(capture);
		toolBar.add(browse);
		toolBar.addSeparator();
		toolBar.add(skipAll);
		toolBar.add(insertAll);
		toolBar.add(skip);
		toolBar.add(insert);

		// Add listener for center button
		center.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				relXStr = "50";
				relYStr = "50";
				currentX = CAPTURE_WIDTH / 2;
				currentY = CAPTURE_HEIGHT / 2;
				fullScreenPanel.repaint();
			}
		});

		// Add listener for capture button
		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				// Set recapture flag so that we do not display the previous capture
				recapture = true;
				fullScreenPanel.repaint();

				// The editor reports the result back through captured or captureAborted.
				// closeDialog unregisters this dialog again.
				parent.setCapturedListener(thisDialog);

				// Run this later so that the window panel can be repainted
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						parent.capture(currentImageFilename);
					}
				});
			}
		});


		// Add listener for browse button
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileDialog fd = new FileDialog(parent, "Load Image", FileDialog.LOAD);
				String currentDir = DravoTra.getImagesDir();
				if (currentDir != null) {
					fd.setDirectory(currentDir);
				}
				fd.setVisible(true);
				if (fd.getFile() != null && fd.getDirectory() != null) {
					String filename = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), false);
					BufferedImage image = loadImage(filename);
					// A file that cannot be read leaves the image and its name unchanged.
					if (image != null) {
						currentImageFilenameRel = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), true);
						currentImage = image;
						fullScreenPanel.repaint();
					}
				}
			}
		});

		// Add listener for insert button
		insert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The command stays null unless Insert or Insert All is chosen. The caller uses
				// null to mean skip.
				currentCommand = getSelectedCommand();
				closeDialog();
			}
		});

		// Add listener for skip button
		skip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				currentCommand = null;
				closeDialog();
			}
		});

		// Add listener for insert all button
		insertAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				currentCommand = getSelectedCommand();
				setInsertAll(true);
				closeDialog();
			}
		});

		// Add listener for skip all button
		skipAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				currentCommand = null;
				setSkipAll(true);
				closeDialog();
			}
		});

		return toolBar;
	}

	/**
	 * Close the dialog
	 */
	protected void closeDialog() {
		// The capture listener is cleared before disposing, so later capture callbacks do not
		// reach this dialog. Setting dialogDone releases the wait loop in showDialog.
		parent.setCapturedListener(null);
		if (response != null) {
			response.closeDialog();
		}
		dialogDone = true;
		dispose();
		setVisible(false);
	}

	/**
	 * Method to create a button
	 */
	protected JButton createButton(String label, Icon icon) {
		JButton button = new JButton(label);
		button.setIcon(icon);
		return button;
	}

	/**
	 * Method to create a button
	 */
	protected JButton createButton(Container parent, String label, Icon icon) {
		JButton button = new JButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}

	/**
	 * Method to create a toggle button
	 */
	protected JToggleButton createToggleButton(Container parent, String label, Icon icon) {
		JToggleButton button = new JToggleButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}


	// Define the action event handler

	public void actionPerformed(ActionEvent e) {
	}

	// Define the mouse listener

	class MyMouseListener extends MouseAdapter implements MouseMotionListener {
		public void mousePressed(MouseEvent e) {
			// Act if only the primary mouse button was pressed
			if (e.getButton() == MouseEvent.BUTTON1) {
				int x = e.getX();
				int y = e.getY();
				selectCoordinate(x, y);
			}
		}

		public void mouseMoved(MouseEvent e) {
			mouseX = e.getX();
			mouseY = e.getY();
			fullScreenPanel.repaint();
		}

		public void mouseExited(MouseEvent e) {
			mouseX = -1;
			mouseY = -1;
			fullScreenPanel.repaint();
		}
	}

	/**
	 * Handle the selection of a coordinate
	 *
	 * @param x
	 * @param y
	 */
	private void selectCoordinate(int x, int y) {
		// relXStr and relYStr use the same format that showDialog parses, so reopening the dialog
		// restores this point.
		currentX = x;
		currentY = y;
		relXStr = getRelativeString(x, currentImage.getWidth(), CAPTURE_WIDTH);
		relYStr = getRelativeString(y, currentImage.getHeight(), CAPTURE_HEIGHT);
		fullScreenPanel.repaint();
	}

	/**
	 * Load an image using any name
	 *
	 * @param fileName The name of the file
	 * @return the image, or null if it could not be read
	 */
	public BufferedImage loadImage(String fileName) {
		try {
			File file = new File(fileName);
			// Load the image
			return ImageIO.read(file);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Check if string is a signed integer, i.e. an offset relative to the center
	 *
	 * @param s
	 * @return true if the string starts with '-' or '+' followed by digits only
	 */
	private static boolean isRelativeIntString(String s) {
		// An empty string returns true. A lone "+" or "-" also returns true, and string2Int turns
		// it into 0.
		s = s.trim();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i == 0) {
				if (c != '-' && c != '+') {
					return false;
				}
			} else {
				if (!Character.isDigit(c)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Get an integer value from a string
	 *
	 * @param s the string representation of an integer
	 * @return the parsed integer or 0 if it could not be parsed
	 */
	private static int string2Int(String s) {
		return string2Int(s, 0);
	}

	/**
	 * Get an integer value from a string
	 *
	 * @param s         the string representation of an integer
	 * @param otherwise to return if string could not be parsed
	 * @return the parsed integer or otherwise
	 */
	private static int string2Int(String s, int otherwise) {
		// An empty string returns 0 whatever otherwise is. Only a leading '+' is stripped; '-' is
		// left for parseInt. Values that overflow int return otherwise.
		s = s.trim();
		if (s.length() == 0) {
			return 0;
		}
		char c = s.charAt(0);
		if (c == '+') {
			s = s.substring(1);
		}
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return otherwise;
		}
	}


	@Override
	public void captured(BufferedImage image, String imageFilename) {
		currentImage = image;

		// A non-null capture means scriptRunner was set in showDialog. A null image skips the
		// search but still clears recapture.
		if (capture != null && currentImage != null) {
			Point p = scriptRunner.findImage(capture, currentImage);
			// If we found it, align the capture so the image is centered in the panel
			if (p != null) {
				startCaptureX = CAPTURE_WIDTH / 2 - ((int) p.getX() + currentImage.getWidth() / 2);
				startCaptureY = CAPTURE_HEIGHT / 2 - ((int) p.getY() + currentImage.getHeight() / 2);
			} else // Can't find image in original capture, discard it
			{
				capture = null;
			}
		}

		recapture = false;
		fullScreenPanel.repaint();
	}

	@Override
	public void captureAborted() {
		recapture = false;
		fullScreenPanel.repaint();
	}

	public Properties getImageInCapture() {
		return imageInCapture;
	}

	public void setImageInCapture(Properties imageInCapture) {
		this.imageInCapture = imageInCapture;
	}

	public ScriptRunner getScriptRunner() {
		return scriptRunner;
	}

	public void setScriptRunner(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
	}

	public String getCurrentCommand() {
		return currentCommand;
	}

	public String getCurrentImageFilenameRel() {
		return currentImageFilenameRel;
	}

	public String getRelXStr() {
		return relXStr;
	}

	public String getRelYStr() {
		return relYStr;
	}

	public boolean isSkipAll() {
		return skipAll;
	}

	public void setSkipAll(boolean skipAll) {
		this.skipAll = skipAll;
	}

	public boolean isInsertAll() {
		return insertAll;
	}

	public void setInsertAll(boolean insertAll) {
		this.insertAll = insertAll;
	}
}
