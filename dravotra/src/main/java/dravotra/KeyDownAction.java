package dravotra;

/**
 * A key going down, by its Windows virtual-key code.
 */
public class KeyDownAction extends Action {

	private int keycode;

	public KeyDownAction(int keycode) {
		this.keycode = keycode;
	}

	public int getKeycode() {
		return keycode;
	}
}
