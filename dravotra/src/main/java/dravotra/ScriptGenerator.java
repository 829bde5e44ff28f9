/*
 * Turns a serialized recording of mouse, key and scroll actions into script text. generateScript
 * loads the action Vector through a class-filtered ObjectInputStream, shows a progress dialog and
 * starts a worker thread. That thread runs processActions, which repeatedly hands the remaining
 * actions to processNextActions, a chain of pattern matchers tried in a fixed order, each
 * consuming a prefix and emitting one command. Mouse commands cut a region around the pointer out
 * of the action's capture image and save it as a PNG referenced through {ImageFolder}; key actions
 * become bracketed tokens folded into Write commands. recordedScript appends every command,
 * preceded by a Wait for the gap since the previous one, to a shared buffer delivered to the
 * response once, at the end.
 */
package dravotra;

import com.sun.jna.Platform;

import veldavik.Box;
import veldavik.Derivative;
import veldavik.ScriptRunner;
import veldavik.ScriptRunnerInterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Implements the runner callbacks only as empty methods; the ScriptRunner built from this instance
 * is handed to the revise dialog and used to draw derivative images.
 */
public class ScriptGenerator implements ScriptRunnerInterface {

	private static final boolean CREATE_ANALYSIS_IMAGE = false;

	private ScriptRunner scriptRunner;
	private DravoTra parent;
	private Properties imageInCapture;
	private ResponseInterface response;
	private boolean recordMouseMovesWithoutClicks;
	private boolean recordDelays;
	private boolean reviseRecordedCommands;
	/**
	 * Sticky choices taken from the revise dialog: once set, later mouse commands on this instance
	 * skip the dialog, either inserting every command as recorded or dropping all of them.
	 */
	private boolean reviseInsertAll = false;
	private boolean reviseSkipAll = false;
	private boolean recordKeyStrokes;
	private boolean improveImages;
	private ImageProgressDialog imageProgressDialog;
	/**
	 * Static, so every instance shares one list; each generateScript call replaces it and the
	 * worker thread reads it while processing.
	 */
	private static Vector<Action> unprocessedActions = new Vector<Action>();
	/**
	 * Null until generateScript creates it; recordedScript appends to it, and processActions hands
	 * its contents to the response only if it is not empty.
	 */
	private StringBuffer responseStringBuffer;
    private String recordingFilename;
	/**
	 * Timestamp of the last emitted command; 0 means nothing has been emitted yet, so the first
	 * command gets no Wait before it.
	 */
	private long timeLastProcessedAction;

	/**
	 * Defaults: delays and keystrokes are recorded, mouse moves without a click are not, and
	 * commands are not revised.
	 */
	public ScriptGenerator(DravoTra parent, String recordingFilename) {

		this.scriptRunner = new ScriptRunner(this);
		this.imageInCapture = new Properties();
		this.recordMouseMovesWithoutClicks = false;
		this.recordDelays = true;
		this.reviseRecordedCommands = false;
		this.recordKeyStrokes = true;
		this.improveImages = true;
		this.imageProgressDialog = null;
		this.parent = parent;
		this.responseStringBuffer = null;
		this.recordingFilename = recordingFilename;
		this.timeLastProcessedAction = 0;
				
	}

	/**
	 * Returns true as soon as the worker thread is started, before any action is processed; the
	 * finished script arrives later through response.recordedScript. Returns false if the
	 * recording cannot be loaded or if showing the dialog throws.
	 */
	public boolean generateScript(ResponseInterface response) {
		
		this.response = response;
		responseStringBuffer = new StringBuffer();
		
		try {

			// Null means the file is missing or unreadable, or holds a class rejected by the
			// filter in loadUnprocessedActions.
			unprocessedActions = loadUnprocessedActions(recordingFilename);

			if (unprocessedActions == null) {

				return false;

			} else {

				imageProgressDialog = new ImageProgressDialog(parent, unprocessedActions.size());
				imageProgressDialog.setVisible(true);

				// Processing runs off the caller's thread, so image cutting and any revise dialogs
				// do not block the caller.
				Thread processActionsThread = new ProcessActionsThread();
				processActionsThread.start();

				return true;

			}

		} catch (Exception e) {

			return false;

		}
		
	}

	/**
	 * Any failure, such as a missing target folder or an unwritable path, is printed and reported
	 * as false instead of thrown.
	 */
	protected boolean savePngImage(BufferedImage image, String filepath) {

		try {

			ImageIO.write(image, "png", new File(filepath));

			return true;

		} catch (Exception e) {
			
			System.out.println("Failed to save image: " + e.toString());
			
			return false;

		}
		
	}

	/**
	 * The dialog is hidden whether or not processing succeeded; the first-time instructions are
	 * shown only when processActions returned true, that is when the recording held at least one
	 * action.
	 */
	class ProcessActionsThread extends Thread {

		public void run() {
			
			boolean processed = processActions();

			if (imageProgressDialog != null) {

				imageProgressDialog.setVisible(false);

			}
			
			if (processed) {

				displayCommandWizardInstructionIfNeeded();
			
			}
			
		}

	}

	/**
	 * Shows the instructions only while the parent's property is absent or "yes", then sets it to
	 * "no"; whether the flag lasts beyond this session depends on how the parent stores its
	 * properties.
	 */
	private void displayCommandWizardInstructionIfNeeded() {

		String firstTime = parent.getProperties().getProperty("command_wizard_first_time", "yes");

		if ("yes".equals(firstTime)) {

			String text = "<div style=\"text-align: center;\"><br/>" +
					"<b>Adjusting a Script</b><br/><br/>" +
					"Modify your script using the commands in the toolbar or <b>Commands</b> menu." +
					"<br/><br/><img src=\"icons/command_buttons.png\"></img><br/><br/>" +
					"Use the <b>Step</b> button to add an empty step to the script.<br/>" +
					"Use the <b>Click</b> button to add a mouse click.<br/>" +
					"Use the <b>Move</b> button to add a mouse move into the script.<br/>" +
					"Use the <b>Write</b> button to add a write command.<br/>" +
					"Use the <b>Verify</b> button to add a verification.<br/>" +
					"Use the <b>Wait</b> button to add a delay into the script.<br/>" +
					"Use the <b>Call</b> button to add a call to another script." +
					"</div>";

			InstructionDialog dialog = new InstructionDialog(parent, text);

			dialog.setVisible(true);

			parent.getProperties().setProperty("command_wizard_first_time", "no");

		}
		
	}

	/**
	 * Returns null on any exception; ImageIO.read also returns null when no reader accepts the
	 * file, and both cases lead getMoveCommand to give no command.
	 */
	private BufferedImage loadImage(String filename) {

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
	 * Each pass copies the tail from index i and advances by the count processNextActions
	 * consumed, or by one when nothing matched, so the loop always ends and unmatched actions are
	 * dropped silently. Example: [Move, Press, left Release, KeyDown 72, KeyUp 72] gives Click at
	 * i=0 (3 consumed), then a Write at i=3 (2 consumed), ending at i=5.
	 */
	private boolean processActions() {

		if (unprocessedActions.size() == 0) {

			return false;

		}
		
		if (unprocessedActions.elementAt(unprocessedActions.size() - 1) instanceof MousePressAction) {

			// Last mouse press has not been followed by mouse move or mouse click yet
			
			unprocessedActions.remove(unprocessedActions.size() - 1);
			
		}
		
		// Reset so that the first command of this run gets no leading Wait.
		timeLastProcessedAction = 0;
		
		for(int i = 0; i < unprocessedActions.size(); ) {

			if (imageProgressDialog != null) {

				// Progress is the index of the next unprocessed action, on the scale of the total
				// size given to the dialog's constructor.
				imageProgressDialog.setCurrentValue(i);

				imageProgressDialog.toFront();
				
			}
			
			Vector<Action> nextActions = new Vector<Action>();

			for(int nextIndex = i; nextIndex < unprocessedActions.size(); nextIndex++) {

				nextActions.add(unprocessedActions.get(nextIndex));
				
			}

			int noActionsProcessed = processNextActions(nextActions);

			if (noActionsProcessed == 0) {

				i++;
				
			} else {

				i += noActionsProcessed;
				
			}
			
		}

		// Nothing is delivered when no command was emitted, for instance when the recording held
		// only plain moves and recording them is switched off.
		if (responseStringBuffer.length() > 0) {

			response.recordedScript(responseStringBuffer.toString());
			
		}
		
		return true;

	}
		
	/**
	 * Returns how many leading actions were turned into a command, or 0 when no pattern matches.
	 * Longer patterns are tested before their prefixes, so a triple click is not read as a double
	 * click plus a click. A matched mouse pattern still consumes its actions when its image cannot
	 * be cut; it then emits nothing. Only release buttons are checked, never press buttons.
	 */
	private int processNextActions(Vector<Action> nextActions) {

		// Mouse button numbers: 0 = left, 1 = middle, 2 = right

		//MOVE MARKED FOR VERIFICATION
		if (nextActions.size() >= 1) {
			Action action0 = nextActions.elementAt(0);

			if (action0 instanceof MouseMoveAction) {
				MouseMoveAction mouseMoveAction = (MouseMoveAction)action0;

				// The verify flag on a move takes precedence over any press that follows it; the
				// move alone is consumed.
				if (mouseMoveAction.isVerify()) {

					String command = getMoveCommand(mouseMoveAction, "WaitVerify");

					if (command != null) {

						recordedScript(command, action0.getTime());
						
					}
					
					return 1;
					
				}
			}
		}

		//MOVE AND TRIPLE LEFT CLICK
		if (nextActions.size() >= 7) {
			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);
			Action action2 = nextActions.elementAt(2);
			Action action3 = nextActions.elementAt(3);
			Action action4 = nextActions.elementAt(4);
			Action action5 = nextActions.elementAt(5);
			Action action6 = nextActions.elementAt(6);

			if (action0 instanceof MouseMoveAction && action1 instanceof MousePressAction && action2 instanceof MouseReleaseAction && action3 instanceof MousePressAction && action4 instanceof MouseReleaseAction && action5 instanceof MousePressAction && action6 instanceof MouseReleaseAction) {
				MouseReleaseAction mouseRelease = (MouseReleaseAction)action2;
				MouseReleaseAction mouseRelease2 = (MouseReleaseAction)action4;
				MouseReleaseAction mouseRelease3 = (MouseReleaseAction)action6;

				// Example: a move at 1000 ms and the third release at 2300 ms give 1300 < 1350, a
				// triple click; at 2400 ms this test fails and the first five actions are tried as
				// a double click, which needs the second release within 900 ms of the move.
				if (mouseRelease.getMouseButton() == 0 && 
						mouseRelease2.getMouseButton() == 0 && 
						mouseRelease3.getMouseButton() == 0 && 
						action6.getTime() - action0.getTime() < 1350) {

					String command = getMoveCommand((MouseMoveAction)action0, "TripleClick");

					if (command != null) {
						recordedScript(command, action6.getTime());
					}
					return 7;
				}
			}
		}

		//MOVE AND DOUBLE LEFT CLICK
		if (nextActions.size() >= 5) {
			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);
			Action action2 = nextActions.elementAt(2);
			Action action3 = nextActions.elementAt(3);
			Action action4 = nextActions.elementAt(4);

			if (action0 instanceof MouseMoveAction && action1 instanceof MousePressAction && action2 instanceof MouseReleaseAction && action3 instanceof MousePressAction && action4 instanceof MouseReleaseAction) {
				MouseReleaseAction mouseRelease = (MouseReleaseAction)action2;
				MouseReleaseAction mouseRelease2 = (MouseReleaseAction)action4;

				if (mouseRelease.getMouseButton() == 0 && 
						mouseRelease2.getMouseButton() == 0 && 
						action4.getTime() - action0.getTime() < 900) {

					String command = getMoveCommand((MouseMoveAction)action0, "DoubleClick");

					if (command != null) {
						recordedScript(command, action4.getTime());
					}
					return 5;
				}
			}
		}


		//MOVE, PRESS, LEFT RELEASE THEN RIGHT RELEASE
		if (nextActions.size() >= 4) {
			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);
			Action action2 = nextActions.elementAt(2);
			Action action3 = nextActions.elementAt(3);

			if (action0 instanceof MouseMoveAction && action1 instanceof MousePressAction && action2 instanceof MouseReleaseAction && action3 instanceof MouseReleaseAction) {
				MouseReleaseAction mouseRelease = (MouseReleaseAction)action2;
				MouseReleaseAction mouseRelease2 = (MouseReleaseAction)action3;

				// Reached only after the click patterns above failed, with a left release directly
				// followed by a right release.
				if (mouseRelease.getMouseButton() == 0 && 	mouseRelease2.getMouseButton() == 2) {

					String command = getMoveCommand((MouseMoveAction)action0, "LeftRightClick");

					if (command != null) {

						recordedScript(command, action3.getTime());
						
					}
					
					return 4;
					
				}
			}
		}

		//MOVE AND LEFT THEN LEFT RELEASE
		if (nextActions.size() >= 3) {
			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);
			Action action2 = nextActions.elementAt(2);

			if (action0 instanceof MouseMoveAction && action1 instanceof MousePressAction && action2 instanceof MouseReleaseAction) {
				MouseReleaseAction mouseRelease = (MouseReleaseAction)action2;

				if (mouseRelease.getMouseButton() == 0) {

					String command = getMoveCommand((MouseMoveAction)action0, "Click");

					if (command != null) {

						recordedScript(command, action2.getTime());
						
					}

					return 3;
					
				}
			}
		}
		

		//MOVE AND RIGHT OR MIDDLE RELEASE
		if (nextActions.size() >= 2) {

			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);

			if (action0 instanceof MouseMoveAction && action1 instanceof MouseReleaseAction) {

				MouseReleaseAction mouseRelease = (MouseReleaseAction)action1;

				// A left release here is not a click; it falls through to the DragDrop pattern
				// further down.
				if (mouseRelease.getMouseButton() == 2) {

					String command = getMoveCommand((MouseMoveAction)action0, "RightClick");

					if (command != null) {

						recordedScript(command, action1.getTime());
						
					}

					return 2;
					
				} else if (mouseRelease.getMouseButton() == 1) {

					String command = getMoveCommand((MouseMoveAction)action0, "MiddleClick");

					if (command != null) {

						recordedScript(command, action1.getTime());
						
					}

					return 2;
					
				}				
			}
		}

		//CLICK IN CURRENT POSITION
		if (nextActions.size() >= 2) {
			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);

			// A press and release with no move before it clicks where the pointer already is, so
			// no image is cut and the release time is used.
			if (action0 instanceof MousePressAction && action1 instanceof MouseReleaseAction) {

				MouseReleaseAction mouseRelease = (MouseReleaseAction)action1;

				if (mouseRelease.getMouseButton() == 0) {

					recordedScript("MouseLeftClick\n", action1.getTime());

					return 2;
					
				} else if (mouseRelease.getMouseButton() == 2) {

					recordedScript("MouseRightClick\n", action1.getTime());

					return 2;
					
				} else if (mouseRelease.getMouseButton() == 1) {

					recordedScript("MouseMiddleClick\n", action1.getTime());

					return 2;
					
				}
			}
		}
					
		
		//MOVE AND LEFT PRESS WITHOUT RELEASE
		if (nextActions.size() >= 2) {
			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);

			// Reached when a move and left press are not followed by a left release matched above,
			// so the button stays held for a later DragDrop.
			if (action0 instanceof MouseMoveAction && action1 instanceof MousePressAction) {

				MousePressAction mousePress = (MousePressAction)action1;

				if (mousePress.getMouseButton() == 0) {

					String command = getMoveCommand((MouseMoveAction)action0, "DragStart");

					if (command != null) {
					
						recordedScript(command, action1.getTime());
						
					}
					
					return 2;
					
				}				
			}
		}

		//MOVE AND RELEASE WITHOUT PRESS
		if (nextActions.size() >= 2) {
			Action action0 = nextActions.elementAt(0);
			Action action1 = nextActions.elementAt(1);

			if (action0 instanceof MouseMoveAction && action1 instanceof MouseReleaseAction) {

				MouseReleaseAction mouseRelease = (MouseReleaseAction)action1;

				if (mouseRelease.getMouseButton() == 0) {

					String command = getMoveCommand((MouseMoveAction)action0, "DragDrop");

					if (command != null) {
						
						recordedScript(command, action1.getTime());
						
					}
					
					return 2;
					
				}				
			}
		}
		
		//MOVE WITHOUT CLICK
		if (nextActions.size() >= 1 && recordMouseMovesWithoutClicks) {

			Action action0 = nextActions.elementAt(0);

			if (action0 instanceof MouseMoveAction) {

				String defaultCommand = "WaitMouseMove";
				
				if (Platform.isWindows() == false) {

					defaultCommand = "Click";
					
				}
				
				String command = getMoveCommand((MouseMoveAction)action0, defaultCommand);

				if (command != null) {

					recordedScript(command, action0.getTime());
					
				}
				
				return 1;
				
			}
		}
	
		//KEYPRESS
		if (nextActions.size() >= 1) {

			Action action0 = nextActions.elementAt(0);

			// Consumes the whole run of key actions up to the first non-key action. The keystrokes
			// table remembers pressed keys, so auto-repeated presses give no text and a release
			// gives text only after its press. Example: KeyDown 72, KeyUp 72, KeyDown 13, KeyUp 13
			// gives "h" then "[ENTER]", emitted as one Write at the Enter press; the last release
			// adds nothing, and 4 is returned.
			if (action0 instanceof KeyUpAction || action0 instanceof KeyDownAction) {

				String typedText = "";
				Hashtable<String, String> keystrokes = new Hashtable<String, String>();
				int noActions = 0;
				Action lastAction = null;
				
				for(Action action: nextActions) {
					
					if (action instanceof KeyUpAction) {
						
						lastAction = action;
						
						KeyUpAction key = (KeyUpAction)action;

						typedText += getKeyText(true, key.getKeycode(), keystrokes);
						noActions++;
						
					} else if (action instanceof KeyDownAction) {

						lastAction = action;
						
						KeyDownAction key = (KeyDownAction)action;

						// Enter (virtual-key code 13) ends the current Write command
						if (key.getKeycode() == 13) {

							typedText += getKeyText(false, key.getKeycode(), keystrokes);
							noActions++;

							if (typedText.length() > 0) {

								// Never null here, since typedText is not empty, so the text is
								// always reset after an Enter.
								String scriptText = getTypedTextCommand(typedText);

								if (scriptText != null) {
									
									recordedScript(scriptText, action.getTime());
									
									typedText = "";
									
								}
								
							}
							
						} else {

							typedText += getKeyText(false, key.getKeycode(), keystrokes);
							noActions++;

						}
						
					} else {

						break;
						
					}
					
				}

				// Flushes text typed after the last Enter, stamped with the time of the last key
				// action in the run.
				if (typedText.length() > 0 && lastAction != null) {

					String scriptText = getTypedTextCommand(typedText);

					if (scriptText != null) {
						
						recordedScript(scriptText, lastAction.getTime());
						
					}
					
				}
				
				// At least 1, since the first action is a key action and is always counted.
				return noActions;
				
			}
				
		}

		//MOUSE SCROLL
		if (nextActions.size() >= 1) {

			Action action0 = nextActions.elementAt(0);

			// Adds up consecutive scrolls in the same direction, down as positive and up as
			// negative; a change of direction or a non-scroll action ends the run. Example: three
			// downs then an up give "MouseScroll 3" and return 3, and the up becomes "MouseScroll
			// -1" on the next pass.
			if (action0 instanceof MouseScrollAction) {

				int scrollSteps = 0;
				int noActions = 0;
				MouseScrollAction mouseScrollAction0 = (MouseScrollAction)action0;

				if (mouseScrollAction0.isScrollDown()) {

					Action lastAction = null;
					
					for (Action action: nextActions) {
						
						if (action instanceof MouseScrollAction) {

							MouseScrollAction mouseScrollAction = (MouseScrollAction)action;

							if (mouseScrollAction.isScrollDown()) {

								lastAction = action;
								scrollSteps++;
								noActions++;

							} else {

								break;
								
							}
							
						} else {
	
							break;
							
						}
						
					}

					if (scrollSteps != 0 && lastAction != null) {
						
						recordedScript("MouseScroll " + scrollSteps + "\n", lastAction.getTime());
						
					}
					
					return noActions;

				} else {

					Action lastAction = null;
					
					for (Action action: nextActions) {
						
						if (action instanceof MouseScrollAction) {

							MouseScrollAction mouseScrollAction = (MouseScrollAction)action;

							if (mouseScrollAction.isScrollDown() == false) {

								lastAction = action;
								scrollSteps--;
								noActions++;

							} else {

								break;
								
							}
							
						} else {
	
							break;
							
						}
						
					}

					if (scrollSteps != 0 && lastAction != null) {
						
						recordedScript("MouseScroll " + scrollSteps + "\n", lastAction.getTime());
						
					}
					
					return noActions;

				}
				
			}
				
		}
		
		
		// The caller treats 0 as one skipped action.
		return 0;
		
	}

	/**
	 * The capture file named by the move is read from disk; when it cannot be read, the command is
	 * dropped by returning null.
	 */
	private String getMoveCommand(MouseMoveAction move, String defaultCommand) {

		BufferedImage capture = loadImage(move.getCapture());

		if (capture == null) {

			return null;

		}
		
		return getMoveCommand(capture, move.getCapture(), move.getX(), move.getY(), (int)move.getLocation().getX(), (int)move.getLocation().getY(), defaultCommand);

	}
	
	/**
	 * Clamps the start to 0 and trims width and height to what remains from the start, so that a
	 * region running off the right or bottom edge does not make getSubimage throw. Example: width
	 * 1000, startX 900 and a requested width of 400 give w = 100.
	 */
	private BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {

		int startX = Math.max(0, x);
		int startY = Math.max(0, y);
		
		int w = Math.min(width, capture.getWidth() - startX);
		int h = Math.min(height, capture.getHeight() - startY);

		return capture.getSubimage(startX, startY, w, h);
		
	}
	
	private String getMoveCommand(BufferedImage capture, String captureFilename, int xc, int yc, int screenX, int screenY, String defaultCommand) {

		// The region runs from 200 pixels left to 199 right and from 100 above to 99 below the
		// pointer position within the capture.
		Box box = new Box(xc - 200, yc - 100, xc + 199, yc + 99);
		// A 200-pixel black border on every side keeps the region inside the image near any edge;
		// it shifts every coordinate by 200, hence the +200 below. Example: a pointer at (50, 30)
		// gives a region starting at (-150, -70), cut at (50, 130), with 150 columns of black left
		// of the capture.
		BufferedImage framedImage = frameImage(capture, Color.black, 200);
		BufferedImage imageCut = getSubimage(framedImage, box.getX() + 200, box.getY() + 200, box.getWidth(), box.getHeight());
		
		return createMoveCommand(captureFilename, imageCut, defaultCommand);
		
	}

	/**
	 * Builds a larger RGB image filled with frameColor and draws the original at an offset of
	 * frameWidth on both axes; any transparency in the source is flattened onto the frame colour.
	 */
	public BufferedImage frameImage(BufferedImage image, Color frameColor, int frameWidth) {

		int newWidth = image.getWidth() + frameWidth * 2;
		int newHeight = image.getHeight() + frameWidth * 2;

		BufferedImage framedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = framedImage.createGraphics();

		g.setBackground(frameColor);
		g.setColor(frameColor);
		g.fillRect(0, 0, newWidth, newHeight);

        g.drawImage(image, frameWidth, frameWidth, image.getWidth(), image.getHeight(), null);
        
        return framedImage;
        
	}
	
	/**
	 * The cut is saved under the absolute image folder, while the command refers to it through the
	 * {ImageFolder} placeholder with the same millisecond file name. imageInCapture maps the saved
	 * path back to its capture for the revise dialog. WaitVerify always emits a detected box and
	 * never goes through revising; otherwise skip-all drops the command, revising without
	 * insert-all opens the dialog, and anything else emits the default command.
	 */
	private String createMoveCommand(String captureFilename, BufferedImage imageCut, String defaultCommand) {

		long millis = System.currentTimeMillis();

		String filepath = DravoTra.getImageFolder() + "/" + Long.toString(millis) + ".png";
		String filepathRel = "{ImageFolder}/" + Long.toString(millis) + ".png";

		// A cut that cannot be saved gives no command, as a capture that cannot be read does.
		if (!savePngImage(imageCut, filepath)) {
			return null;
		}
		
		imageInCapture.put(filepath, captureFilename);
		
		String command = defaultCommand;
		
		if (defaultCommand.equals("WaitVerify")) {

			int centerX = imageCut.getWidth() / 2;
			int centerY = imageCut.getHeight() / 2;
			
			// The box is searched from the centre of the cut, and its coordinates, written into
			// the command, are relative to the cut image.
			Box box = DravoTra.detectBox(imageCut, centerX, centerY, 7, 7, 7, 7, true, 200, 100, true);

			return command + " \"" + filepathRel + "\" " + box.getX() + " " + box.getY() + " " + box.getWidth() + " " + box.getHeight() + "\n";
						
		} else if (reviseRecordedCommands && reviseSkipAll) {

			return null;

		} else if (reviseRecordedCommands && !reviseInsertAll) {

			return reviseMoveCommand(imageCut, filepath, filepathRel, defaultCommand);

		} else {

			return command + " \"" + filepathRel + "\"\n";
			
		}
		
	}

	/**
	 * Shows the move command in ReviseCommandDialog, on this worker thread, and returns the command
	 * the user inserts, with its image and point (left out at the centre), or null when skipped.
	 */
	private String reviseMoveCommand(BufferedImage imageCut, String filepath, String filepathRel, String defaultCommand) {

		// "50", "50" is the relative point the dialog starts with; the capture file comes from the
		// map filled just before.
		ReviseCommandDialog dialog = new ReviseCommandDialog(parent, imageInCapture.getProperty(filepath), imageCut, filepath, filepathRel, "50", "50", defaultCommand);

		dialog.setScriptRunner(scriptRunner);
		dialog.showDialog(response);

		// Stored so that a choice made here decides every later command without another dialog.
		reviseInsertAll = dialog.isInsertAll();
		reviseSkipAll = dialog.isSkipAll();

		if (dialog.getCurrentCommand() == null) {

			return null;

		}

		String command = dialog.getCurrentCommand() + " \"" + dialog.getCurrentImageFilenameRel() + "\"";

		// The point is written only when either value differs from 50, so a command with no point
		// keeps the default.
		if (!"50".equals(dialog.getRelXStr()) || !"50".equals(dialog.getRelYStr())) {

			command += " " + dialog.getRelXStr() + " " + dialog.getRelYStr();

		}

		return command + "\n";

	}

	/**
	 * Walks the derivatives, turns each centre into capture coordinates nudged one pixel away from
	 * the pointer, and detects a box there unless the centre lies in the growing exclusion region.
	 * Mid-sized boxes get a priority from their area band and their position relative to the
	 * pointer, and the result is sorted by Box's natural ordering. Example: a 30x20 box (area 600)
	 * containing the pointer gets 2; overlapping it on neither axis gives 9, on one axis 5.
	 */
	private List<Box> getOptimalBox(BufferedImage capture, List<Derivative> derivatives, Box derivativesBox, int xc, int yc, boolean mustBeInside) {

		List<Box> boxes = new ArrayList<Box>();
		Box excludeBox = null;
		Point mousePoint = new Point(xc, yc);
	    Point mouseDerPoint = new Point(xc - derivativesBox.getX(), yc - derivativesBox.getY());

		for(int i = 0; i < derivatives.size(); i++) {
			
			Derivative derivative = derivatives.get(i);
			Point derCenterPoint = onePixelAwayFromCenter(derivative.getCenterPoint(), mouseDerPoint);
			Point centerPoint = new Point((int)derCenterPoint.getX() + derivativesBox.getX(), (int)derCenterPoint.getY() + derivativesBox.getY());
						
			if (excludeBox == null || excludeBox.isInside(centerPoint) == false) {

				Box box = DravoTra.detectBox(capture, (int)centerPoint.getX(), (int)centerPoint.getY(), 7, 7, 7, 7, true, 400, 150, false);

				// Boxes under 100 pixels of area are not kept, but their area is added to the
				// exclusion region so that nearby derivatives are not examined again.
				if (box.getArea() < 100) {
										
					if (excludeBox == null) {

						excludeBox = new Box(box.getX(), box.getY(), box.getEndX(), box.getEndY());
						
					} else {

						excludeBox.expand(box);
						
					}
					
				} else if (box.getWidth() < 400 && box.getHeight() < 150 && box.getArea() <= 20000) {

					if (excludeBox == null) {

						excludeBox = new Box(box.getX(), box.getY(), box.getEndX(), box.getEndY());
						
					} else {

						excludeBox.expand(box);
						
					}

					if (box.getArea() <= 250) {

						if (box.isInside(mousePoint)) {

							box.setPrio(3);
							
						} else if (box.isInsideX(mousePoint) == false && box.isInsideY(mousePoint) == false) {

						    box.setPrio(10);

						} else {

						    box.setPrio(6);

						}
						
					} else if (box.getArea() <= 1000) {

						if (box.isInside(mousePoint)) {

							box.setPrio(2);
							
						} else if (box.isInsideX(mousePoint) == false && box.isInsideY(mousePoint) == false) {

						    box.setPrio(9);

						} else {

						    box.setPrio(5);

						}
						
					} else if (box.getArea() <= 5000) {

						if (box.isInside(mousePoint)) {

							box.setPrio(1);
							
						} else if (box.isInsideX(mousePoint) == false && box.isInsideY(mousePoint) == false) {

						    box.setPrio(8);

						} else {
							
						    box.setPrio(4);
						    
						}
						
					} else {

						if (box.isInside(mousePoint)) {

							box.setPrio(7);
							
						} else if (box.isInsideX(mousePoint) == false && box.isInsideY(mousePoint) == false) {

						    box.setPrio(12);
						    
						} else {
							
							box.setPrio(11);
						    
						}
						
					}
					
					// With mustBeInside set, only boxes containing the pointer are returned,
					// though every accepted box still widened the exclusion region.
					if (mustBeInside == false || box.isInside(mousePoint)) {
					
						boxes.add(box);

					}
					
				} else {

					// A box too large for any band excludes only a 21x21 square around the
					// derivative's centre, not the whole box.
					if (excludeBox == null) {

						excludeBox = new Box((int)centerPoint.getX() - 10, (int)centerPoint.getY() - 10, (int)centerPoint.getX() + 10, (int)centerPoint.getY() + 10);
						
					} else {

						excludeBox.expand(new Box((int)centerPoint.getX() - 10, (int)centerPoint.getY() - 10, (int)centerPoint.getX() + 10, (int)centerPoint.getY() + 10));
						
					}
					
				}
				
			}
			
		}
		
		Collections.sort(boxes);

		return boxes;
		
	}

	/**
	 * Moves each coordinate one pixel further from the centre and leaves it alone when it equals
	 * the centre's. Example: border (10, 5) with centre (8, 5) gives (11, 5).
	 */
	private Point onePixelAwayFromCenter(Point border, Point center) {

		int x = (int)border.getX();
		int y = (int)border.getY();
		
		if (border.getX() > center.getX()) {

			x = (int)border.getX() + 1;
			
		} else if (border.getX() < center.getX()) {

			x = (int)border.getX() - 1;
			
		}

		if (border.getY() > center.getY()) {

			y = (int)border.getY() + 1;
			
		} else if (border.getY() < center.getY()) {

			y = (int)border.getY() - 1;
			
		}
		
		return new Point(x, y);
		
	}

	/**
	 * Draws onto the given image and returns that same instance, not a copy.
	 */
	public BufferedImage drawDot(BufferedImage image, Point point, Color color) {

		Graphics2D g2 = image.createGraphics();

		g2.drawImage(image,0,0,image.getWidth(),image.getHeight(),null);

		g2.setColor(color);
		g2.drawOval((int)point.getX(), (int)point.getY(), 1, 1);

		g2.dispose();

		return image;
	 	
	}

	public BufferedImage drawRectangle(BufferedImage image, Box box, Color color) {

		Graphics2D g2 = image.createGraphics();

		g2.drawImage(image,0,0,image.getWidth(),image.getHeight(),null);

		g2.setColor(color);
		g2.drawRect(box.getX(), box.getY(), box.getWidth(), box.getHeight());

		g2.dispose();

		return image;
	 	
	}
	
	/**
	 * Draws the derivatives outside the exclusion region as an image the size of derivativesBox,
	 * marks the box in green, the centre in orange and the pointer in magenta, then saves it to
	 * filename.
	 */
	private void displayDerivatives(List<Derivative> derivatives, Box derivativesBox, Box excludeBox, Box box, Point center, Point mousePoint, String filename) {

		List<Derivative> remainingDerivatives = new ArrayList<Derivative>();
		
		for(Derivative derivative : derivatives) {
			
			Point centerPoint = new Point((int)derivative.getCenterPoint().getX() + derivativesBox.getX(), (int)derivative.getCenterPoint().getY() + derivativesBox.getY());
			
			if (excludeBox == null || excludeBox.isInside(centerPoint) == false) {

				remainingDerivatives.add(derivative);

			}
			
		}
		
		BufferedImage pixelImage = scriptRunner.createImageFromDerivatives(remainingDerivatives, derivativesBox.getWidth(), derivativesBox.getHeight());

		pixelImage = drawRectangle(pixelImage, box, Color.green);
		pixelImage = drawDot(pixelImage, center, Color.orange);
		pixelImage = drawDot(pixelImage, mousePoint, Color.magenta);
		
		savePngImage(pixelImage, filename);

	}
	
	/**
	 * Zero counts as positive, so 0 gives "+0".
	 */
	private String getRelativeValue(int value) {

		if (value >= 0) {
			
			return "+" + value;
			
		} else {

			return "" + value;
			
		}
		
	}
	
	/**
	 * A value inside [0, size) becomes a rounded percentage, for example 25 of 200 giving 12.5,
	 * rounded to 13; otherwise a signed offset from the middle, for example 250 of 200 giving
	 * "+150" and -10 giving "-110".
	 */
	private String getPercentOrRelativeValue(int value, int size) {

		if (value >= 0 && value < size) {

			return "" + Math.round((value * 100f) / size);
			
		} else {

			int center = size / 2;
			
			int relative = value - center;

			if (relative >= 0) {
				
				return "+" + relative;
				
			} else {

				return "" + relative;
				
			}
			
		}
		
	}
	
	// Key codes are Windows virtual-key codes
    public static String getKeyText(boolean keyUp, int keyCode, Hashtable<String, String> keystrokes)
    {
    	//Handle if this was already handled (as in hold)
    	if (keyUp) {

        	// A release gives text only after a press was recorded for the same code; removing the
        	// entry lets the next press of that key count again.
        	if (!keystrokes.containsKey("d" + keyCode)) {
        		
        		return "";
        		
        	}
    		
        	keystrokes.remove("d" + keyCode);

        	// Only modifier releases produce tokens; every other key gives its text on the press.
        	switch(keyCode)
            {
    	        case 91: // left Windows
    				return "[WINDOWS_RELEASE]";

    			case 160: // left shift
    				return "[SHIFT_RELEASE]";

    			case 161: // right shift
    				return "[SHIFT_RELEASE]";

    			case 162: // left control
    				return "[CTRL_RELEASE]";

    			case 163: // right control
    				return "[CTRL_RELEASE]";
    				
    			case 164: // left alt
    				return "[ALT_RELEASE]";
    				
    	        case 165: // right alt (Alt Gr)
	                return "[ALT_GR_RELEASE]";

            default:
				return "";
            }
    		
    	}

    	
    	//Handle if this was already handled (as in hold)
    	if (keystrokes.containsKey("d" + keyCode)) {
    		
    		return "";
    		
    	}
		
    	// Recording the press makes auto-repeated presses of a held key return "" until its
    	// release.
    	keystrokes.put("d" + keyCode, "");
    	
    	if (keyCode >= 65 && keyCode <= 90) {
    		
    		// A–Z (65–90) become lower case by adding 0x20, for example 72 becomes 'h';
    		// interpretTypedText later restores upper case from the shift tokens.
    		return String.valueOf((char)(keyCode + 0x20));    	    	
    		
    	} else if (keyCode >= 48 && keyCode <= 57) {

    		return String.valueOf((char)keyCode);    	    	
    		
    	} else if (keyCode >= 96 && keyCode <= 105) {

    		// 96–105 become [NUMPAD0] to [NUMPAD9]; for example 99 gives '3' and so "[NUMPAD3]".
    		char c = (char)(keyCode - 96 + 48);

    		return "[NUMPAD" + c + "]";    	    	
    		
    	}

    	switch(keyCode)
        {
            case 8:
                return "[BACKSPACE]";

	        case 9:
	            return "[TAB]";

	        case 13:
	            return "[ENTER]";

            case 27:
            	return "[ESCAPE]";

            case 32:
            	return " ";

        	case 33:
	            return "[PAGE_UP]";

        	case 34:
	            return "[PAGE_DOWN]";

	        case 35:
	            return "[END]";

            case 36:
                return "[HOME]";

            case 37:
	            return "[LEFT]";
	
            case 38:
	            return "[UP]";

            case 39:
	            return "[RIGHT]";
	
            case 40:
	            return "[DOWN]";

            case 45:
                return "[INSERT]";

            case 46:
                return "[DELETE]";

            case 91:
                return "[WINDOWS_PRESS]";
	
            case 112:
                return "[F1]";

            case 113:
                return "[F2]";

            case 114:
                return "[F3]";

            case 115:
                return "[F4]";

            case 116:
                return "[F5]";

            case 117:
                return "[F6]";

            case 118:
                return "[F7]";

            case 119:
                return "[F8]";

            case 120:
                return "[F9]";

            case 121:
                return "[F10]";

            case 122:
                return "[F11]";

            case 123:
                return "[F12]";

            case 160:
                return "[SHIFT_PRESS]";

            case 161:
                return "[SHIFT_PRESS]";

            case 162:
                return "[CTRL_PRESS]";

            case 163:
                return "[CTRL_PRESS]";
                
            case 164:
                return "[ALT_PRESS]";
                
	        case 165:
	            return "[ALT_GR_PRESS]";

	        // Punctuation keys map to fixed characters whatever layout is active; any code not
	        // listed gives "".
	        case 186:
	            return "\u00A8";

	        case 187:
	            return "+";

            case 188:
                return ",";

	        case 189:
	            return "-";

            case 190:
                return ".";

            case 191:
            	return "'";

            case 192:
            	return "\u00F6";

	        case 220:
	        	return "\u00A7";

	        case 221:
	        	return "\u00E5";
        	
	        case 222:
	        	return "\u00E4";

            case 226:
                return "<";

	        default:
	        	return "";

        }
		
    }

	public boolean isRecordKeyStrokes() {

		return recordKeyStrokes;

	}

	public void setRecordKeyStrokes(boolean recordKeyStrokes) {

		this.recordKeyStrokes = recordKeyStrokes;
		
	}

	/**
	 * Returns null only for empty text; the text goes between the quotes exactly as
	 * interpretTypedText returns it.
	 */
	private String getTypedTextCommand(String typedText) {
		
		if (typedText.length() > 0) {

			return "Write \"" + interpretTypedText(typedText) + "\"\n";
			
		} else {

			return null;
			
		}
		
	}
	
    /**
     * Scans the token stream from left to right, replacing known token sequences and turning
     * letters typed under shift into upper case; other tokens pass through unchanged. If anything
     * throws, the raw token text is returned instead.
     */
    private String interpretTypedText(String typedText)
    {
        try
        {
            boolean uppercase = false;
            StringBuffer scriptText = new StringBuffer();

            for(int i = 0; i < typedText.length();)
            {
                String substring = typedText.substring(i);

                // This exact press and release sequence around the 2 key is written as "@".
                if(substring.startsWith("[CTRL_PRESS][ALT_GR_PRESS]2[CTRL_RELEASE][ALT_GR_RELEASE]"))
                {
                    scriptText.append("@");
                    i += "[CTRL_PRESS][ALT_GR_PRESS]2[CTRL_RELEASE][ALT_GR_RELEASE]".length();
                    continue;
                }

                if(substring.startsWith("[WINDOWS_PRESS][WINDOWS_RELEASE]"))
                {
                    scriptText.append("[WINDOWS]");
                    i += "[WINDOWS_PRESS][WINDOWS_RELEASE]".length();
                    continue;
                }

                if(substring.startsWith("[SHIFT_PRESS]"))
                {
                    // The release is searched from the start of the remaining text, so index is
                    // either -1 or past the press token, never 0.
                    int index = substring.indexOf("[SHIFT_RELEASE]");
                    
                    if (index > 0) {
                    
                    	String shiftedChars = substring.substring("[SHIFT_PRESS]".length(), index);
                    
                    	// Example: "[SHIFT_PRESS]h[SHIFT_RELEASE]i" gives "Hi". An empty span
                    	// counts as alphabetic, so a press directly followed by a release removes
                    	// both tokens; a span such as "1" is not, and the press token is copied
                    	// one character at a time.
                    	if (isAlphabetic(shiftedChars)) {

                    		uppercase = true;
                    		i += "[SHIFT_PRESS]".length();
                    		
                    	} else {

                    		scriptText.append(typedText.charAt(i));
                    		i++;
                    		
                    	}
                    	
                    } else {

                		scriptText.append(typedText.charAt(i));
                		i++;
                		
                    }
                    
                    continue;
                }
                
                // A release is swallowed only while upper case is active; otherwise it is copied
                // as literal text.
                if (uppercase && substring.startsWith("[SHIFT_RELEASE]")) {

                	uppercase = false;
                    
                    i += "[SHIFT_RELEASE]".length();
                    
                    continue;

                }
                
                char c = typedText.charAt(i);
                
                if (uppercase && Character.isAlphabetic(c)) {

                	scriptText.append(Character.toUpperCase(c));
                	
                } else {

                	scriptText.append(typedText.charAt(i));
                	
                }
                
                i++;
            }

            return scriptText.toString();
        }
        catch(Exception e)
        {
            return typedText;
        }
    }

    /**
     * Returns true for an empty string, since no character fails the test.
     */
    private boolean isAlphabetic(String s){

    	for(int i = 0; i < s.length(); i++){
    		char c = s.charAt(i);

    		if(!Character.isAlphabetic(c)){
    			return false;
    		}

    	}

    	return true;
    	
    }

	protected void unsetHooks() {
		
	}

	protected void createHooks() {
		
	}

	public boolean isImproveImages() {
		return improveImages;
	}

	public void setImproveImages(boolean improveImages) {
		this.improveImages = improveImages;
	}

	/**
	 * The runner callbacks below are left empty, so anything the runner reports to this object is
	 * ignored.
	 */
	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
	}

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
	}
	
	public void scriptCompleted(String scriptFilename) {
	}
	
	public void scriptFailed(String scriptFilename) {
	}
	
	public void scriptStarted(String scriptFilename) {
	}
	
	public void scriptStopped(String scriptFilename) {
	}
	
	public void recover(String scriptFilename) {
	}
	
	/**
	 * Returns the live map from each saved cut's absolute path to its capture file, not a copy.
	 */
	public Properties getImageInCapture() {
		
		return imageInCapture;
		
	}

	public boolean isRecordMouseMovesWithoutClicks() {
		return recordMouseMovesWithoutClicks;
	}

	public void setRecordMouseMovesWithoutClicks(boolean recordMouseMovesWithoutClicks) {
		
		this.recordMouseMovesWithoutClicks = recordMouseMovesWithoutClicks;
		
	}
	
	/**
	 * Unparsable or null input gives 0.
	 */
	private static int string2Int(String s) {

		return string2Int(s, 0);
		
	}
	
	private static int string2Int(String s, int otherwise) {

		try {

			return Integer.parseInt(s);
			
		} catch (Exception e) {

			return otherwise;
			
		}
		
	}

	public boolean isReviseRecordedCommands() {
		
		return reviseRecordedCommands;
		
	}

	public void setReviseRecordedCommands(boolean reviseRecordedCommands) {
		
		this.reviseRecordedCommands = reviseRecordedCommands;
		
	}
	
	/**
	 * With delays on, a Wait for the absolute gap since the previous command comes first. Example:
	 * last at 1000 ms, this at 1750 ms gives "Wait 750" then the command; a zero gap adds no Wait.
	 * The timestamp is updated even when delays are off.
	 */
	private void recordedScript(String script, long timestamp) {

		if (recordDelays && timeLastProcessedAction > 0) {

			long delay = Math.abs(timestamp - timeLastProcessedAction);

			if (delay > 0) {
			
				responseStringBuffer.append("Wait " + delay + "\n");
				
			}
			
		}

		timeLastProcessedAction = timestamp;
		
		responseStringBuffer.append(script);
		
	}

	/**
	 * Any failure, including a rejected class, a root that is not a Vector or an I/O error, gives
	 * null; try-with-resources closes the file stream either way.
	 */
	private Vector<Action> loadUnprocessedActions(String filepath) {

		try (FileInputStream fileIn = new FileInputStream(filepath)) {

			ObjectInputStream in = new ObjectInputStream(fileIn) {

				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

					// Every class named in the stream must pass the allow list before it is
					// loaded; an unlisted one aborts reading with InvalidClassException.
					if (!isRecordingClass(desc.getName())) {

						throw new InvalidClassException(desc.getName(), "Unexpected class in recording file");

					}

					return super.resolveClass(desc);

				}

			};
			// The cast is unchecked: a root that is not a Vector throws ClassCastException, caught
			// below, while the element types are not checked here.
			Vector<Action> actions = (Vector<Action>)in.readObject();

			in.close();
			
			return actions;
		
		} catch (Exception e) 
		{
			
			return null;
			
		}
		
	}

	/**
	 * Allows the two project packages, one-dimensional primitive arrays and a fixed set of JDK
	 * types, including Object[] for the Vector's storage and Number as the superclass of the boxed
	 * numbers.
	 */
	private static boolean isRecordingClass(String name) {

		if (name.startsWith("dravotra.") || name.startsWith("veldavik.")) {

			return true;

		}

		// Matches descriptor names such as "[I" or "[B", which are arrays of a primitive type.
		if (name.length() == 2 && name.charAt(0) == '[') {

			return true;

		}

		return name.equals("java.util.Vector") || name.equals("[Ljava.lang.Object;") || name.equals("[Ljava.lang.String;")
				|| name.equals("java.awt.Point") || name.equals("java.lang.String") || name.equals("java.lang.Number")
				|| name.equals("java.lang.Integer") || name.equals("java.lang.Long") || name.equals("java.lang.Short")
				|| name.equals("java.lang.Byte") || name.equals("java.lang.Double") || name.equals("java.lang.Float")
				|| name.equals("java.lang.Boolean") || name.equals("java.lang.Character");

	}

	public boolean isRecordDelays() {

		return recordDelays;
		
	}

	public void setRecordDelays(boolean recordDelays) {
		
		this.recordDelays = recordDelays;
		
	}
	
}
