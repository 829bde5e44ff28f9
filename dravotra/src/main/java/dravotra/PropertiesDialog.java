/*
 * Shows a modeless dialog for editing one script command whose second entry names an image. The
 * user can pick a point or drag a rectangle on that image, switch to another command of the same
 * group, load another image, or recapture it. `showDialog` turns the command's stored position
 * into image-pixel fields and builds the GUI. The mouse handlers and toolbar buttons then update
 * those fields and write them back into the shared `commandLine` list, sending every change to the
 * parent through `updateSelectedCommand`. Recapture registers the dialog as the parent's capture
 * listener, and `captured` or `captureAborted` end that state.
 */
package dravotra;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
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
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PropertiesDialog extends JDialog implements ActionListener, CaptureInterface
{
	/**
	 * Panel size used to centre the image; it starts as the panel's preferred size and is
	 * overwritten with the real size on every resize, so image offsets always match what is on
	 * screen.
	 */
	private int						propertiesDialogWidth					= 480;
	private int						propertiesDialogHeight					= 280;
	/**
	 * Every command name that `isValidParameters` accepts; the three group arrays below together
	 * hold all 22 names, each name in exactly one group.
	 */
	private static final String[]	commands								=
	{ "Click", "DragDrop", "DragStart", "DoubleClick", "LeftRightClick", "MiddleClick", "MouseMove", "RightClick", "TripleClick", "Verify", "VerifyNot", "Wait", "WaitMouseMove", "WaitNot", "WaitVerify", "Capture", "Read", "Region", "If", "IfNot", "While", "WhileNot" };
	private static final String[]	moveCommands							= { "Click", "DragDrop", "DragStart", "DoubleClick", "LeftRightClick", "MiddleClick", "MouseMove", "RightClick", "TripleClick", "WaitMouseMove" };
	private static final String[]	waitAndVerifyCommands					= { "Verify", "VerifyNot", "Wait", "WaitNot", "WaitVerify" };
	private static final String[]	selectionCommands						= { "Capture", "If", "IfNot", "Read", "Region", "While", "WhileNot" };
	/**
	 * The group shown in the command list, chosen by `populateCommands`; list row i is
	 * `useCommands[i]`, which `getSelectedCommand` relies on.
	 */
	private String[]				useCommands								= null;
	private ResponseInterface		response;
	private JPanel					fullScreenPanel;
	/**
	 * Position in image pixels, not panel pixels: a point when width and height are zero, else the
	 * top-left of the selected area.
	 */
	private int						currentX								= 0;
	private int						currentY								= 0;
	private int						currentWidth							= 0;
	private int						currentHeight							= 0;
	/**
	 * Last mouse position converted to image pixels, for the crosshair;
	 * `mouseStartX`/`mouseStartY` hold the image position where a left-button drag began.
	 */
	private int						mouseX									= 0;
	private int						mouseY									= 0;
	private int						mouseStartX								= 0;
	private int						mouseStartY								= 0;
	private BufferedImage			imageBuffer								= null;
	private PropertiesDialog		thisDialog;
	private DravoTra			parent;
	private BufferedImage			currentImage								= null;
	private String					currentImageFilename					= null;
	/**
	 * The command's tokens, shared with the caller and edited in place: entry 0 is the command, 1
	 * the image path, then nothing, x y, or x y width height.
	 */
	private List<String>			commandLine;
	private Properties				imageInCapture							= new Properties();
	/**
	 * While true, `paintComponent` draws only the image and its frame, without crosshair or
	 * selection.
	 */
	private boolean					recapturing								= false;
	private JList					commandList;
	private boolean					isWaitOrVerifyCommand					= false;
	private boolean					isSelectionCommand						= false;
	private boolean					isMoveCommand							= false;
	/**
	 * True from a selecting left-button press until its release; while set, the painter leaves out
	 * the thick outer frame around the area.
	 */
	private boolean					isAdjusting								= false;
	/**
	 * Stays true until `showDialog` ends, so the selection events fired while `populateCommands`
	 * fills the list do not rewrite the command.
	 */
	private boolean					isCreatingDialog						= true;

	public PropertiesDialog(DravoTra parent, List<String> commandLine)
	{
		super(parent, "Properties", false);
		this.parent = parent;
		this.commandLine = commandLine;
		// The three group flags are fixed here from the opening command and are not recomputed
		// when the user picks another command in the list.
		String currentCommand = commandLine.get(0);
		isWaitOrVerifyCommand = isWaitOrVerifyCommand(currentCommand);
		isSelectionCommand = isSelectionCommand(currentCommand);
		isMoveCommand = isMoveCommand(currentCommand);
	}

	/**
	 * Returns false without showing anything when the image cannot be loaded or a percentage is
	 * outside 0..100; otherwise builds and shows the dialog and returns true. The response is
	 * stored only after `setVisible`, which returns at once because the dialog is modeless.
	 */
	public boolean showDialog(ResponseInterface response)
	{
		// The image path may hold parameters, which the parent resolves before loading; the
		// unresolved text stays in `commandLine`.
		String filename = DravoTra.unquote(commandLine.get(1).trim());
		currentImageFilename = replaceParameters(filename);
		currentImage = loadImage(currentImageFilename);
		if (currentImage == null)
			return false;
		// With no coordinates the position defaults to the image centre.
		currentX = currentImage.getWidth() / 2;
		currentY = currentImage.getHeight() / 2;
		currentWidth = 0;
		currentHeight = 0;
		if (commandLine.size() == 4)
		{
			String xs = DravoTra.unquote(commandLine.get(2).trim());
			String ys = DravoTra.unquote(commandLine.get(3).trim());
			// A signed value such as "+10" is a pixel offset from the centre: with a
			// 200-pixel-wide image, 100 + 10 gives x 110.
			if (isRelativeIntString(xs))
			{
				int rel = string2Int(xs);
				currentX += rel;
			}
			else
			{
				// An unsigned value is a percentage of the size: "25" on a 200-pixel width gives
				// 50.0, and 100 + 50 − 100 leaves x at 50.
				int percentX = string2Int(xs);
				if (percentX < 0 || percentX > 100)
				{
					return false;
				}
				double rel = currentImage.getWidth() * (percentX / 100.0);
				currentX += (int) rel - currentImage.getWidth() / 2;
			}
			if (isRelativeIntString(ys))
			{
				int rel = string2Int(ys);
				currentY += rel;
			}
			else
			{
				int percentY = string2Int(ys);
				if (percentY < 0 || percentY > 100)
				{
					return false;
				}
				double rel = currentImage.getHeight() * (percentY / 100.0);
				currentY += (int) rel - currentImage.getHeight() / 2;
			}
		}
		else if (commandLine.size() == 6)
		{
			// Six tokens carry an area as absolute image pixels: x, y, width, height.
			currentX = string2Int(DravoTra.unquote(commandLine.get(2).trim()));
			currentY = string2Int(DravoTra.unquote(commandLine.get(3).trim()));
			currentWidth = string2Int(DravoTra.unquote(commandLine.get(4).trim()));
			currentHeight = string2Int(DravoTra.unquote(commandLine.get(5).trim()));
		}
		thisDialog = this;
		createGui();
		setVisible(true);
		this.response = response;
		isCreatingDialog = false;
		return true;
	}

	/**
	 * Expands script parameters in the text by delegating to the parent.
	 */
	public String replaceParameters(String text)
	{
		return parent.resolveParameters(text);
	}

	/**
	 * Builds the centred image panel with its painter and mouse handlers, the toolbar at the
	 * bottom and the command list on the left. It then fills the list, packs the window and binds
	 * Escape to `closeDialog`.
	 */
	private void createGui()
	{
		List<Image> imageIcons = new ArrayList<>();
		imageIcons.add(new ImageIcon("icons/preferences.png").getImage());
		setIconImages(imageIcons);
		addWindowListener(new WindowEventHandler());
		setLayout(new BorderLayout());
		// Draws the image centred in the panel, converting image coordinates to panel coordinates
		// by adding the offsets x and y.
		fullScreenPanel = new JPanel()
		{
			@Override
			public void update(Graphics g)
			{
				// Painting straight away skips the usual clear before painting.
				paint(g);
			}

			@Override
			public void paintComponent(Graphics g)
			{
				Graphics2D g2 = (Graphics2D) g;
				// The offset is negative when the image is larger than the panel, so the image's
				// centre stays in the middle of the panel.
				int x = (propertiesDialogWidth - currentImage.getWidth()) / 2;
				int y = (propertiesDialogHeight - currentImage.getHeight()) / 2;
				g2.drawImage(currentImage, x, y, this);
				g2.setColor(new Color(127, 127, 127, 127));
				g2.drawRect(x, y, currentImage.getWidth(), currentImage.getHeight());
				if (!recapturing)
				{
					// For wait/verify commands on an image that `isAiImage` accepts, the mouse
					// crosshair and the area are drawn, plus a thick rounded frame when no drag is
					// in progress.
					if (isWaitOrVerifyCommand && DravoTra.isAiImage(currentImage))
					{
						// The crosshair is drawn only while the mouse, in panel coordinates, lies
						// inside the panel.
						if (x + mouseX >= 0 && y + mouseY >= 0 && x + mouseX < propertiesDialogWidth && y + mouseY < propertiesDialogHeight)
						{
							g2.setColor(DravoTra.cursorColor);
							g2.drawLine(x + mouseX, 0, x + mouseX, propertiesDialogHeight - 1);
							g2.drawLine(0, y + mouseY, propertiesDialogWidth, y + mouseY);
						}
						if (currentWidth > 0 && currentHeight > 0)
						{
							g2.setColor(DravoTra.captureRectangleColor);
							g2.fillRect(x + currentX, y + currentY, currentWidth, currentHeight);
							g2.setColor(DravoTra.captureRectangleBorderColor);
							g2.drawRect(x + currentX, y + currentY, currentWidth, currentHeight);
							if (!isAdjusting)
							{
								g2.setColor(DravoTra.verifyRectangleColor);
								g2.setStroke(new BasicStroke(4.0f));
								g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
								g2.drawRoundRect(x + currentX - 5, y + currentY - 5, currentWidth + 10, currentHeight + 10, 10, 10);
							}
						}
					}
					else
					{
						// A move command with no area gets fixed crosshair lines through its
						// stored point.
						if (isMoveCommand && (currentWidth <= 0 || currentHeight <= 0))
						{
							g2.setColor(DravoTra.captureRectangleBorderColor);
							g2.drawLine(x + currentX, 0, x + currentX, propertiesDialogHeight - 1);
							g2.drawLine(0, y + currentY, propertiesDialogWidth - 1, y + currentY);
						}
						if (x + mouseX >= 0 && y + mouseY >= 0 && x + mouseX < propertiesDialogWidth && y + mouseY < propertiesDialogHeight)
						{
							g2.setColor(DravoTra.cursorColor);
							g2.drawLine(x + mouseX, 0, x + mouseX, propertiesDialogHeight - 1);
							g2.drawLine(0, y + mouseY, propertiesDialogWidth, y + mouseY);
						}
						// Areas are drawn only for selection commands or images that `isAiImage`
						// accepts. When no drag is in progress, a move command with a point and no
						// area gets an 80×60 oval around the point.
						if (isSelectionCommand || DravoTra.isAiImage(currentImage))
						{
							if (currentWidth > 0 && currentHeight > 0)
							{
								g2.setColor(DravoTra.captureRectangleColor);
								g2.fillRect(x + currentX, y + currentY, currentWidth, currentHeight);
								g2.setColor(DravoTra.captureRectangleBorderColor);
								g2.drawRect(x + currentX, y + currentY, currentWidth, currentHeight);
							}
							if (!isAdjusting)
							{
								if (currentWidth > 0 && currentHeight > 0)
								{
									if (isMoveCommand)
										g2.setColor(DravoTra.moveRectangleColor);
									else
										g2.setColor(DravoTra.selectionRectangleColor);
									g2.setStroke(new BasicStroke(4.0f));
									g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
									g2.drawRoundRect(x + currentX - 5, y + currentY - 5, currentWidth + 10, currentHeight + 10, 10, 10);
								}
								else
								{
									if (isMoveCommand)
									{
										g2.setColor(DravoTra.moveRectangleColor);
										g2.setStroke(new BasicStroke(4.0f));
										g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
										int radiusX = 40;
										int radiusY = 30;
										g2.drawOval(x + currentX - radiusX, y + currentY - radiusY, radiusX * 2, radiusY * 2);
									}
								}
							}
						}
					}
				}
			}
		};
		fullScreenPanel.setOpaque(false);
		// The preferred size only sets the first layout; resizes update the size fields through
		// the listener below.
		fullScreenPanel.setPreferredSize(new Dimension(propertiesDialogWidth, propertiesDialogHeight));
		JScrollPane scrollPane = new JScrollPane(fullScreenPanel);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		fullScreenPanel.prepareImage(imageBuffer, fullScreenPanel);
		fullScreenPanel.repaint();
		// Two separate listener instances take the button events and the motion events; all the
		// state they touch lives in the dialog's fields.
		fullScreenPanel.addMouseListener(new MyMouseListener());
		fullScreenPanel.addMouseMotionListener(new MyMouseListener());
		fullScreenPanel.addComponentListener(new ComponentListener()
		{
			public void componentResized(ComponentEvent evt)
			{
				Component c = (Component) evt.getSource();
				propertiesDialogWidth = c.getWidth();
				propertiesDialogHeight = c.getHeight();
			}

			public void componentHidden(ComponentEvent e)
			{
			}

			public void componentMoved(ComponentEvent e)
			{
			}

			public void componentShown(ComponentEvent e)
			{
			}
		});
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		// Adding the toolbar here moves it out of the content pane, where `createToolBar` put it,
		// and this right-aligned panel then takes the SOUTH slot.
		buttonPanel.add(createToolBar());
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		commandList = new JList<>();
		commandList.setCellRenderer(new ImageListCellRenderer());
		commandList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		commandList.addListSelectionListener(new CommandListSelectionListener());
		JScrollPane commandListScrollPane = new JScrollPane(commandList);
		commandListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		commandListScrollPane.setFont(getFont());
		getContentPane().add(commandListScrollPane, BorderLayout.WEST);
		populateCommands();
		// `pack` sizes the window from the preferred sizes, so it has to come after every
		// component is added.
		pack();
		setLocationRelativeTo(parent);
		ActionListener escListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeDialog();
			}
		};
		thisDialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Draws an oval outline of the given radii with a 2-pixel antialiased stroke around the
	 * centre, directly into the given image, and returns that same image object.
	 */
	public BufferedImage drawOval(BufferedImage image, int centerX, int centerY, Color color, int radiusX, int radiusY)
	{
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(2.0f));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawOval(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);
		g2.dispose();
		return image;
	}

	// Inside the image: percentage of the size; outside: signed pixel offset from the center
	protected String getRelativeString(int currentC, int imageSize)
	{
		if (currentC >= 0 && currentC < imageSize)
		{
			double percent = ((double) currentC / imageSize) * 100.0;
			return "" + (int) percent;
		}
		// Outside the image the value becomes an offset from the centre that `showDialog` reads
		// back as relative. For a 200-pixel size, -10 gives "-110", 250 gives "+150", and 50 gives
		// "25".
		int delta = currentC - imageSize / 2;
		if (delta >= 0)
			return "+" + delta;
		return "" + delta;
	}

	class WindowEventHandler extends WindowAdapter
	{

		@Override
		public void windowClosing(final WindowEvent e)
		{
			closeDialog();
		}
	}

	/**
	 * Builds the toolbar. "Center" is shown only for move commands, and "Remove Selection" only
	 * for wait/verify or selection commands on an image that `isAiImage` accepts. Each button gets
	 * its own listener.
	 */
	protected JToolBar createToolBar()
	{
		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		JButton center = createButton("Center", new ImageIcon("icons/center.png"));
		center.setToolTipText("Select the center of the image");
		JButton removeSelection = createButton("Remove Selection", new ImageIcon("icons/center.png"));
		removeSelection.setToolTipText("Remove the selection rectangle");
		JButton recapture = createButton("Recapture", new ImageIcon("icons/camera_add.png"));
		recapture.setToolTipText("Recapture an existing image");
		JButton recaptureDelayed = createButton("Recapture in 10s", new ImageIcon("icons/camera_timer_add.png"));
		recaptureDelayed.setToolTipText("Recapture an existing image after a delay of 10 seconds");
		JButton browse = createButton("Browse", new ImageIcon("icons/folder.png"));
		browse.setToolTipText("Load an existing image");
		JButton cancel = createButton("Close", new ImageIcon("icons/cancel.png"));
		if (isMoveCommand)
			toolBar.add(center);
		if ((isWaitOrVerifyCommand || isSelectionCommand) && DravoTra.isAiImage(currentImage))
			toolBar.add(removeSelection);
		toolBar.add(recapture);
		toolBar.add(recaptureDelayed);
		toolBar.add(browse);
		toolBar.add(cancel);
		getContentPane().add(toolBar, BorderLayout.SOUTH);
		center.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// The fields and repaint change at once, while dropping the coordinate tokens and
				// notifying the parent run later on the event thread.
				currentX = currentImage.getWidth() / 2;
				currentY = currentImage.getHeight() / 2;
				currentWidth = 0;
				currentHeight = 0;
				fullScreenPanel.repaint();
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						centerParameters();
						parent.updateSelectedCommand(commandLine);
					}
				});
			}
		});
		removeSelection.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// `centerParameters` swaps in a new two-token list, and that new list is what the
				// parent receives.
				centerParameters();
				currentX = currentImage.getWidth() / 2;
				currentY = currentImage.getHeight() / 2;
				currentWidth = 0;
				currentHeight = 0;
				parent.updateSelectedCommand(commandLine);
				fullScreenPanel.repaint();
			}
		});
		recapture.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Does nothing while the parent is already capturing. Setting `recapturing` hides
				// the overlays until `captured` or `captureAborted` clears it.
				if (!parent.isCapturing())
				{
					recapturing = true;
					fullScreenPanel.repaint();
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							try
							{
								// This half-second pause runs on the event thread, after the
								// repaint request and before the capture starts.
								Thread.sleep(500L);
							}
							catch (InterruptedException e)
							{
							}
							// Registering this dialog as the listener makes the parent report the
							// result through `captured` or `captureAborted`.
							parent.setCapturedListener(thisDialog);
							parent.capture(currentImageFilename);
						}
					});
				}
			}
		});
		recaptureDelayed.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				if (!parent.isCapturing())
				{
					recapturing = true;
					fullScreenPanel.repaint();
					// A timer waits the 10 seconds, so the event thread goes on painting and
					// answering meanwhile.
					Timer timer = new Timer(10000, new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							parent.setCapturedListener(thisDialog);
							parent.capture(currentImageFilename);
						}
					});
					// Fires once, not every 10 seconds.
					timer.setRepeats(false);
					timer.start();
				}
			}
		});
		browse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// A cancelled file dialog leaves file or directory null, which leaves everything
				// unchanged; so does an image that fails to load.
				FileDialog fd = new FileDialog(parent, "Select image", FileDialog.LOAD);
				parent.setImagesDir(fd);
				fd.setVisible(true);
				if (fd.getFile() != null && fd.getDirectory() != null)
				{
					String filename = fd.getDirectory() + fd.getFile();
					// The script stores the relative path, while `currentImageFilename` keeps the
					// full path for loading and recapture.
					String filenameRel = DravoTra.getRelativeImageFilePath(filename, true);
					BufferedImage image = loadImage(filename);
					if (image != null)
					{
						currentImage = image;
						currentImageFilename = filename;
						commandLine.set(1, filenameRel);
						parent.updateSelectedCommand(commandLine);
						fullScreenPanel.repaint();
					}
				}
			}
		});
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				closeDialog();
			}
		});
		return toolBar;
	}

	/**
	 * Clears the parent's capture listener, tells the response (if `showDialog` set one) that the
	 * dialog closed, and disposes the window.
	 */
	protected void closeDialog()
	{
		parent.setCapturedListener(null);
		if (response != null)
			response.closeDialog();
		dispose();
		setVisible(false);
	}

	protected JButton createButton(String label, Icon icon)
	{
		JButton button = new JButton(label);
		button.setIcon(icon);
		return button;
	}

	/**
	 * The container must implement `ActionListener`, because the cast below fails for any other
	 * type.
	 */
	protected JButton createButton(Container parent, String label, Icon icon)
	{
		JButton button = new JButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}

	protected JToggleButton createToggleButton(Container parent, String label, Icon icon)
	{
		JToggleButton button = new JToggleButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
	}

	/**
	 * Converts event positions from panel to image pixels by subtracting the same centring offsets
	 * the painter adds.
	 */
	class MyMouseListener extends MouseAdapter implements MouseMotionListener
	{

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
				int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
				int x = e.getX() - xc;
				int y = e.getY() - yc;
				// Selection commands and images that `isAiImage` accepts start a drag. Otherwise a
				// move command takes the clicked point at once, and its script coordinates are
				// written later on the event thread.
				if (isSelectionCommand || DravoTra.isAiImage(currentImage))
				{
					mouseStartX = x;
					mouseStartY = y;
					isAdjusting = true;
				}
				else
				{
					if (isMoveCommand)
					{
						currentX = x;
						currentY = y;
						fullScreenPanel.repaint();
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								updateScriptCoordinate(currentX, currentY);
							}
						});
					}
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Ends a drag. Wait/verify and selection commands write the area. For other commands,
			// a release at the press point becomes a single point and any other release becomes an
			// area.
			if (e.getButton() == MouseEvent.BUTTON1 && (isSelectionCommand || DravoTra.isAiImage(currentImage)))
			{
				if (isAdjusting)
				{
					isAdjusting = false;
					int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
					int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
					int x = e.getX() - xc;
					int y = e.getY() - yc;
					if (isWaitOrVerifyCommand)
					{
						fullScreenPanel.repaint();
						updateScriptArea(mouseStartX, mouseStartY, x, y);
					}
					else if (isSelectionCommand)
					{
						fullScreenPanel.repaint();
						updateScriptArea(mouseStartX, mouseStartY, x, y);
					}
					else
					{
						// A press and release at the same image pixel count as a click, so the
						// area is cleared and the point written as percentages or offsets.
						if (mouseStartX == x && mouseStartY == y)
						{
							currentX = x;
							currentY = y;
							currentWidth = 0;
							currentHeight = 0;
							fullScreenPanel.repaint();
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									updateScriptCoordinate(currentX, currentY);
								}
							});
						}
						else
						{
							fullScreenPanel.repaint();
							updateScriptArea(mouseStartX, mouseStartY, x, y);
						}
					}
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
			int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
			mouseX = e.getX() - xc;
			mouseY = e.getY() - yc;
			if (isSelectionCommand || DravoTra.isAiImage(currentImage))
			{
				if (isAdjusting)
				{
					// Live feedback only: `updateArea` moves the fields, and nothing is written to
					// the script until the button is released.
					if (mouseStartX != mouseX || mouseStartY != mouseY)
						updateArea(mouseStartX, mouseStartY, mouseX, mouseY);
				}
			}
			fullScreenPanel.repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
			int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
			mouseX = e.getX() - xc;
			mouseY = e.getY() - yc;
			fullScreenPanel.repaint();
		}

		/**
		 * Keeps tracking the pointer on exit, so the panel-bounds test in the painter can hide the
		 * crosshair once it is outside.
		 */
		@Override
		public void mouseExited(MouseEvent e)
		{
			int xc = (propertiesDialogWidth - currentImage.getWidth()) / 2;
			int yc = (propertiesDialogHeight - currentImage.getHeight()) / 2;
			mouseX = e.getX() - xc;
			mouseY = e.getY() - yc;
			fullScreenPanel.repaint();
		}
	}

	/**
	 * Writes a point as two tokens and drops any width and height first. A point whose text is
	 * exactly "50"/"50" collapses back to two tokens, the centre default; for a 200-pixel width
	 * that covers x 100 and 101, since 50.5 truncates to 50. Only 2-, 4- and 6-token lists are
	 * changed.
	 */
	private void updateScriptCoordinate(int x, int y)
	{
		String relX = getRelativeString(x, currentImage.getWidth());
		String relY = getRelativeString(y, currentImage.getHeight());
		if (commandLine.size() == 6)
		{
			commandLine.remove(commandLine.size() - 1);
			commandLine.remove(commandLine.size() - 1);
		}
		if (commandLine.size() == 4)
		{
			if ("50".equals(relX) && "50".equals(relY))
			{
				centerParameters();
				parent.updateSelectedCommand(commandLine);
			}
			else
			{
				commandLine.set(2, relX);
				commandLine.set(3, relY);
				parent.updateSelectedCommand(commandLine);
			}
		}
		else if (commandLine.size() == 2)
		{
			commandLine.add(relX);
			commandLine.add(relY);
			parent.updateSelectedCommand(commandLine);
		}
	}

	/**
	 * Normalises a drag to top-left, width and height: a start at (30,40) and an end at (10,90)
	 * give (10,40) with size 20×50. Areas with no width or height are ignored. Unless the command
	 * is a selection command, the area must also lie strictly inside the image.
	 */
	private void updateArea(int startX, int startY, int endX, int endY)
	{
		if (isSelectionCommand || DravoTra.isAiImage(currentImage))
		{
			int minX = Math.min(startX, endX);
			int minY = Math.min(startY, endY);
			int width = Math.abs(startX - endX);
			int height = Math.abs(startY - endY);
			if (width > 0 && height > 0 && (isSelectionCommand || minX >= 0 && minX < currentImage.getWidth() && minY >= 0 && minY < currentImage.getHeight() && minX + width < currentImage.getWidth() && minY + height < currentImage.getHeight()))
			{
				currentX = minX;
				currentY = minY;
				currentWidth = width;
				currentHeight = height;
			}
		}
		fullScreenPanel.repaint();
	}

	/**
	 * Applies the same normalising and bounds rule as `updateArea`, but writes the area as
	 * absolute pixels into tokens 2–5, growing a 2- or 4-token list to 6.
	 */
	private void updateScriptArea(int startX, int startY, int endX, int endY)
	{
		int minX = Math.min(startX, endX);
		int minY = Math.min(startY, endY);
		int width = Math.abs(startX - endX);
		int height = Math.abs(startY - endY);
		if (width > 0 && height > 0 && (isSelectionCommand || minX >= 0 && minX < currentImage.getWidth() && minY >= 0 && minY < currentImage.getHeight() && minX + width < currentImage.getWidth() && minY + height < currentImage.getHeight()))
		{
			if (commandLine.size() == 6)
			{
				commandLine.set(2, "" + minX);
				commandLine.set(3, "" + minY);
				commandLine.set(4, "" + width);
				commandLine.set(5, "" + height);
				parent.updateSelectedCommand(commandLine);
			}
			else if (commandLine.size() == 4)
			{
				commandLine.set(2, "" + minX);
				commandLine.set(3, "" + minY);
				commandLine.add("" + width);
				commandLine.add("" + height);
				parent.updateSelectedCommand(commandLine);
			}
			else if (commandLine.size() == 2)
			{
				commandLine.add("" + minX);
				commandLine.add("" + minY);
				commandLine.add("" + width);
				commandLine.add("" + height);
				parent.updateSelectedCommand(commandLine);
			}
		}
	}

	/**
	 * Replaces the field with a new list holding only the command and the image. Later edits go to
	 * that new list, not to the one passed to the constructor.
	 */
	private void centerParameters()
	{
		String item0 = commandLine.get(0);
		String item1 = commandLine.get(1);
		commandLine = new ArrayList<>();
		commandLine.add(item0);
		commandLine.add(item1);
	}

	/**
	 * Returns null when the file is missing or unreadable, or when any exception occurs; callers
	 * treat null as "keep the old image".
	 */
	public BufferedImage loadImage(final String filename)
	{
		try
		{
			File file = new File(filename);
			return ImageIO.read(file);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * True when the first character is '+' or '-' and the rest are digits. "+10" is relative,
	 * while "25" is read as a percentage.
	 */
	public static boolean isRelativeIntString(String s)
	{
		String text = s.trim();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (i == 0)
			{
				if (c != '-' && c != '+')
					return false;
			}
			else
			{
				if (!Character.isDigit(c))
					return false;
			}
		}
		return true;
	}

	private static int string2Int(String s)
	{
		return string2Int(s, 0);
	}

	/**
	 * A blank string gives 0 whatever the fallback is. A leading '+' is removed before parsing,
	 * since the shown callers pass it in offsets such as "+150". Unparseable text gives the
	 * fallback.
	 */
	private static int string2Int(String s, int otherwise)
	{
		String text = s.trim();
		if (text.length() == 0)
			return 0;
		char c = text.charAt(0);
		if (c == '+')
			text = text.substring(1);
		try
		{
			return Integer.parseInt(text);
		}
		catch (Exception e)
		{
			return otherwise;
		}
	}

	/**
	 * Called back by the parent after a recapture; a null image keeps the current one, and the
	 * overlays return either way.
	 */
	@Override
	public void captured(BufferedImage image, String imageFilename)
	{
		if (image != null)
		{
			currentImage = image;
			currentImageFilename = imageFilename;
		}
		recapturing = false;
		fullScreenPanel.repaint();
	}

	@Override
	public void captureAborted()
	{
		recapturing = false;
		fullScreenPanel.repaint();
	}

	/**
	 * Accepts 2 or 4 parameters, or 6 only for selection commands or images that `isAiImage`
	 * accepts. The command name must be a known one, and the second parameter must hold a loaded
	 * image. The first parameter must exist, because its command is read first.
	 */
	public static boolean isValidParameters(List<CommandParameterItem> parameters)
	{
		String command = parameters.get(0).getCommandParameter();
		if (parameters.size() != 2 && parameters.size() != 4 && (parameters.size() != 6 || (!isSelectionCommand(command) && !DravoTra.isAiImage(parameters.get(1).getImage()))))
			return false;
		if (!isValidCommand(command))
			return false;
		if (parameters.get(1).isImage())
		{
			if (parameters.get(1).getImage() == null)
				return false;
		}
		else
			return false;
		return true;
	}

	public Properties getImageInCapture()
	{
		return imageInCapture;
	}

	public void setImageInCapture(Properties imageInCapture)
	{
		this.imageInCapture = imageInCapture;
	}

	/**
	 * All the name checks below ignore case, so "click" matches "Click".
	 */
	private static boolean isValidCommand(String checkCommand)
	{
		for (String command : commands)
			if (command.equalsIgnoreCase(checkCommand))
				return true;
		return false;
	}

	public static boolean isMoveOrSelectionCommand(String checkCommand)
	{
		if (!isMoveCommand(checkCommand) && !isSelectionCommand(checkCommand))
			return false;
		return true;
	}

	public static boolean isMoveCommand(String checkCommand)
	{
		for (String command : moveCommands)
			if (command.equalsIgnoreCase(checkCommand))
				return true;
		return false;
	}

	public static boolean isWaitOrVerifyCommand(String checkCommand)
	{
		for (String command : waitAndVerifyCommands)
			if (command.equalsIgnoreCase(checkCommand))
				return true;
		return false;
	}

	public static boolean isSelectionCommand(String checkCommand)
	{
		for (String command : selectionCommands)
			if (command.equalsIgnoreCase(checkCommand))
				return true;
		return false;
	}

	/**
	 * Lists only the group of the opening command; any command outside the wait/verify and
	 * selection groups gets the move group. Row 0 is selected first and stays selected when no
	 * name matches.
	 */
	private void populateCommands()
	{
		String currentCommand = commandLine.get(0);
		if (isWaitOrVerifyCommand)
			useCommands = waitAndVerifyCommands;
		else if (isSelectionCommand)
			useCommands = selectionCommands;
		else
			useCommands = moveCommands;
		Vector v = new Vector();
		for (String command : useCommands)
		{
			JLabel label = new MyJLabel(command);
			label.setFont(new Font("Calibri", Font.BOLD, 14));
			v.add(label);
		}
		commandList.setListData(v);
		commandList.setSelectedIndex(0);
		int index = 0;
		for (String command : useCommands)
		{
			// The match ignores case, like the is*Command checks and the engine.
			if (command.equalsIgnoreCase(currentCommand))
				commandList.setSelectedIndex(index);
			index++;
		}
		commandList.ensureIndexIsVisible(commandList.getSelectedIndex());
	}

	/**
	 * Falls back to the first command of the group when nothing is selected (index -1).
	 */
	private String getSelectedCommand()
	{
		int index = commandList.getSelectedIndex();
		if (index >= 0 && index < useCommands.length)
			return useCommands[index];
		return useCommands[0];
	}

	class CommandListSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent evt)
		{
			// Events fired during a selection gesture or while the dialog is being built are
			// ignored. After that, each choice replaces token 0 and is sent to the parent.
			if (!evt.getValueIsAdjusting())
			{
				if (!isCreatingDialog)
				{
					String selectedCommand = getSelectedCommand();
					commandLine.set(0, selectedCommand);
					parent.updateSelectedCommand(commandLine);
					fullScreenPanel.repaint();
				}
			}
		}
	}
}
