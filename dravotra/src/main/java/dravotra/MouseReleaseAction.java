package dravotra;

/**
 * A mouse button release (0 = left, 1 = middle, 2 = right).
 */
public class MouseReleaseAction extends Action {

	private int mouseButton;

	public MouseReleaseAction(int mouseButton) {
		this.mouseButton = mouseButton;
	}

	public int getMouseButton() {
		return mouseButton;
	}
}
