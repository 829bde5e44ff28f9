package dravotra;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows the JLabel items of a list as they are, marking the selected one.
 */
public class ImageListCellRenderer implements ListCellRenderer<Object> {

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		JLabel label = value instanceof JLabel ? (JLabel) value : new JLabel(String.valueOf(value));
		label.setOpaque(true);
		label.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		return label;
	}
}
