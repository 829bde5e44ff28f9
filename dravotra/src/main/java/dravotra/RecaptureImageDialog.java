package dravotra;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Provides a toolbar-like dialog to recapture or reselect an image.
 */
@SuppressWarnings("serial")
public class RecaptureImageDialog extends JDialog {

    private String filenameRel = null;
    private DravoTra parent;
    private String currentImageFilename;
    private boolean recaptureOnly = false;


    /**
     * Creates a new instance of this dialog and initialises its GUI.
     * @param parent the parent application
     * @param currentImageFilename the file name of the image to recapture
     */
    public RecaptureImageDialog(DravoTra parent, String currentImageFilename) {
        // Modal; the caller reads getFilenameRel once the dialog has closed.
        super(parent, "Modify image", true);
        this.parent = parent;
        this.currentImageFilename = currentImageFilename;
        createGui();
    }


    /**
     * Creates a new instance of this dialog and initialises its GUI.
     * @param parent the parent application
     * @param currentImageFilename the file name of the image to recapture
     * @param recaptureOnly true to allow recapturing of images only, false to
     *                      allow an image file to be chosen from the filesystem
     */
    public RecaptureImageDialog(DravoTra parent, String currentImageFilename, boolean recaptureOnly) {
        super(parent, "Modify image", true);
        this.parent = parent;
        this.currentImageFilename = currentImageFilename;
        this.recaptureOnly = recaptureOnly;
        createGui();
    }


    /**
     * Initialises the GUI and its own event handling.
     */
    private void createGui() {
        setResizable(false);
        getContentPane().setLayout(new FlowLayout());
        getContentPane().add(createToolBar());
        // pack() runs before setLocationRelativeTo so that centring uses the final size.
        pack();
        setLocationRelativeTo(parent);

        // exit on ESC key press
        ActionListener escListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing the result makes ESC read as "nothing chosen" for getFilenameRel.
                filenameRel = null;
                setVisible(false);
                dispose();
            }
        };
        getRootPane().registerKeyboardAction(escListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }


    /**
     * Creates a toolbar-like panel so users can choose one button from it.
     * @return the buttons panel to include in the dialog
     */
    protected JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        // Icon paths are relative to the working directory. A missing file gives an empty icon
        // rather than an exception.
        JButton recapture = createButton("Recapture", new ImageIcon("icons/camera_add.png"));
        recapture.setToolTipText("Recapture an existing image");
        JButton recaptureDelayed = createButton("Recapture in 10s", new ImageIcon("icons/camera_timer_add.png"));
        recaptureDelayed.setToolTipText("Recapture an existing image after a delay of 10 seconds");
        JButton browse = createButton("Browse", new ImageIcon("icons/folder.png"));
        browse.setToolTipText("Load an existing image");

        toolBar.add(recapture);
        toolBar.add(recaptureDelayed);
        if (!recaptureOnly) {
            toolBar.add(browse);
        }
        // The toolbar is added here and again by createGui; a component can have only one parent,
        // so it appears once.
        getContentPane().add(toolBar, BorderLayout.SOUTH);

        recapture.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              setVisible(false);
              // The dialog is hidden and the thread pauses briefly so the dialog no longer covers
              // the screen before capturing.
              try {Thread.sleep(500);} catch (InterruptedException e) {}
              // Recapturing never sets filenameRel, so afterwards the caller sees null.
              parent.capture(currentImageFilename);
              dispose();
           }
        });

        recaptureDelayed.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              setVisible(false);
              // A timer waits the 10 seconds, so the editor goes on responding meanwhile.
              Timer timer = new Timer(10000, new ActionListener() {
                 public void actionPerformed(ActionEvent e) {
                    parent.capture(currentImageFilename);
                    dispose();
                 }
              });
              timer.setRepeats(false);
              timer.start();
           }
        });

        browse.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              // open a file selection dialog
              FileDialog fd = new FileDialog(parent, "Select image", FileDialog.LOAD);
              parent.setImagesDir(fd);
              fd.setVisible(true);

              // check whether the user pressed the 'OK' button
              if (fd.getFile() != null && fd.getDirectory() != null) {
                  filenameRel = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), true);
                  if (parent.getCapturedListener() != null) {
                      // The image may be null if it cannot be read; it is passed to the listener
                      // as it is.
                      BufferedImage currentImage = loadImage(fd.getDirectory() + fd.getFile());
                      parent.getCapturedListener().captured(currentImage, filenameRel);
                  }
                  setVisible(false);
                  dispose();
              }
           }
        });
        return toolBar;
    }


    /**
     * Reads an image from a file and returns that image in a BufferedImage.
     * @param filename the name of the file to read the image from
     * @return the image in a BufferedImage
     */
    public BufferedImage loadImage(String filename) {
        try {
            File file = new File(filename);
            // ImageIO.read returns null when no reader supports the format; other read failures
            // also end in null.
            return ImageIO.read(file);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Creates a button and allows buttons to contain both an icon and text.
     * @param label the label to add to the button
     * @param icon the icon to add to the button
     * @return the new button
     */
    private JButton createButton(String label, Icon icon) {
        JButton button = new JButton(label);
        button.setIcon(icon);
        return button;
    }


    /**
     * Returns the result - this method returns null unless an image file was
     * chosen using the 'Browse' button, in which case it returns the relative
     * path of the chosen file.
     * @return the file selected by clicking the 'Browse' button or null
     */
    public String getFilenameRel() {
        return filenameRel;
    }


    /**
     * Removes enclosing quotes from a given string and returns the new string.
     * @param text the text to remove the enclosing quotes from
     * @return the text without enclosing quotes
     */
    private String unquote(String text) {
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        } else {
            return text;
        }
    }

}
