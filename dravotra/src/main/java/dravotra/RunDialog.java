package dravotra;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JToolBar;

/**
 * Shows a Stop button while a script runs. The editor is only used to position the dialog; it is
 * not passed to super as the owner.
 */
public class RunDialog extends JDialog implements ActionListener {
	private DravoTra parent;

	private JButton stopButton;

	private RunnerInterface runner;

	public RunDialog(DravoTra parent) {
		this.parent = parent;
	}

	/**
	 * runner must be set before the GUI exists, because Stop calls it.
	 */
	public void showDialog(RunnerInterface runner) {
		this.runner = runner;
		createGui();
		setVisible(true);
	}

	protected void createGui() {
		setTitle("Running...");
		setResizable(false);
		// Define the action to perform when the window closes
		addWindowListener(new WindowEventHandler());

		// Set the layout of the content pane
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(createToolBar());

		pack();
		setLocationRelativeTo(parent);
	}

	// Inner class to define the window event handler

	class WindowEventHandler extends WindowAdapter {

		/**
		 * Closing the window only hides the dialog; it does not call runnerStopped.
		 */
		public void windowClosing(WindowEvent e) {
			exitDialog();
		}
	}

	protected JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		// Clicks go to this dialog's actionPerformed through the cast in createButton.
		stopButton = createButton(this, "Stop", new ImageIcon("icons/stop.png"));
		stopButton.setToolTipText("Stop run");

		toolBar.add(stopButton);

		return toolBar;
	}

	// Create and return a button
	protected JButton createButton(Container parent, String label, Icon icon) {
		JButton button = new JButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}

	// Define the action event handler

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == stopButton) {
			// The runner is notified before the dialog is disposed.
			runner.runnerStopped();
			exitDialog();
		}
	}

	/**
	 * Exit the dialog
	 */
	public void exitDialog() {
		setVisible(false);
		dispose();
	}
}
