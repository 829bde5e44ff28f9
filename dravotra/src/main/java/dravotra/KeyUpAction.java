package dravotra;

/**
 * A key going up, by its Windows virtual-key code.
 */
public class KeyUpAction extends Action {

	private int keycode;

	public KeyUpAction(int keycode) {
		this.keycode = keycode;
	}

	public int getKeycode() {
		return keycode;
	}
}
