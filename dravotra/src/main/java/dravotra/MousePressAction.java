package dravotra;

/**
 * A mouse button press (0 = left, 1 = middle, 2 = right).
 */
public class MousePressAction extends Action {

	private int mouseButton;

	public MousePressAction(int mouseButton) {
		this.mouseButton = mouseButton;
	}

	public int getMouseButton() {
		return mouseButton;
	}
}
