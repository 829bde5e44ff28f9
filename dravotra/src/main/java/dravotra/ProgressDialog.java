package dravotra;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * A window that shows a message and a progress bar.
 */
public class ProgressDialog extends JFrame {

    private static final int WIDTH = 300;
    private static final int HEIGHT = 100;

    private JLabel previewArea;
    private JProgressBar progressBar;
    private Rectangle bounds;
    private int noSteps;
    private String message;


    /**
     * Creates a new instance of this dialog and initialises its GUI.
     * @param f the window to center this window on
     * @param noSteps the maximum value of the progress bar
     * @param title the window title
     * @param message the message to show above the progress bar
     */
    public ProgressDialog(JFrame f, int noSteps, String title, String message) {
        // Only the bounds of f are read, for placement; f must not be null.
        setTitle(title);
        bounds = f.getBounds();
        this.noSteps = noSteps;
        this.message = message;
        // This must come after the fields are set, because it reads message, noSteps and bounds.
        createGui();
    }


    /**
     * Creates a new instance of this dialog and initialises its GUI.
     * @param f the dialog to center this window on
     * @param noSteps the maximum value of the progress bar
     * @param title the window title
     * @param message the message to show above the progress bar
     */
    public ProgressDialog(JDialog f, int noSteps, String title, String message) {
        setTitle(title);
        bounds = f.getBounds();
        this.noSteps = noSteps;
        this.message = message;
        createGui();
    }


    /**
     * Initialises the GUI.
     */
    private void createGui() {
        Container cp = getContentPane();

        previewArea = new JLabel(message, SwingConstants.CENTER);
        previewArea.setPreferredSize(new Dimension(WIDTH, 50));
        cp.add(previewArea, BorderLayout.NORTH);

        progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(WIDTH, 30));
        progressBar.setStringPainted(true);
        progressBar.setMinimum(0);
        // With string painting the bar shows value/noSteps as a percentage, e.g. noSteps 20 and
        // value 5 give 25%.
        progressBar.setMaximum(noSteps);
        progressBar.setValue(0);
        cp.add(progressBar, BorderLayout.CENTER);

        addWindowListener(new WindowEventHandler());
        // getSize() is still 0x0 before pack(), so this centres a nominal 300x100 box on f. For
        // example, with x=100 and width=800 the left edge is 100 + 400 - 150 = 350.
        setLocation(bounds.x + (bounds.width - getSize().width) /2 - WIDTH / 2,
                bounds.y + (bounds.height - getSize().height) /2 - HEIGHT / 2);
        setResizable(false);
        // pack() runs after setLocation and keeps the location, so the real size can differ from
        // WIDTH/HEIGHT.
        pack();
    }



    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////         EVENT HANDLING        /////////////////
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////


    /**
     * A simple event handler to detect when the window is closed.
     *
     */
    @SuppressWarnings("serial")
    class WindowEventHandler extends WindowAdapter {
       /**
        * Handles window closing events by disposing of and hiding the window.
        */
       @Override
       public void windowClosing(final WindowEvent e) {
            // The frame is disposed, not just hidden; setCurrentValue still updates the bar if
            // called afterwards.
            ProgressDialog.this.dispose();
            ProgressDialog.this.setVisible(false);
       }
    }


    public void setCurrentValue(int value) {
        // JProgressBar clamps values outside 0..noSteps to the nearest bound.
        progressBar.setValue(value);
    }

}
