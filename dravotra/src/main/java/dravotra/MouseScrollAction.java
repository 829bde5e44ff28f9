package dravotra;

/**
 * One step of the mouse wheel.
 */
public class MouseScrollAction extends Action {

	private boolean scrollDown;

	public MouseScrollAction(boolean scrollDown) {
		this.scrollDown = scrollDown;
	}

	public boolean isScrollDown() {
		return scrollDown;
	}
}
