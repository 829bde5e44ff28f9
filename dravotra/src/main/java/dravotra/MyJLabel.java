package dravotra;

import javax.swing.JLabel;

/**
 * An item of the command and parameter lists.
 */
@SuppressWarnings("serial")
public class MyJLabel extends JLabel {

	public MyJLabel(String text) {
		super(text);
	}
}
