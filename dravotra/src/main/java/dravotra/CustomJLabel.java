package dravotra;

import javax.swing.JLabel;

/**
 * A label that paints its background, so the font preview stands on white.
 */
@SuppressWarnings("serial")
public class CustomJLabel extends JLabel {

	public CustomJLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		setOpaque(true);
	}
}
