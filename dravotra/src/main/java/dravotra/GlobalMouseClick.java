package dravotra;

import java.io.Serializable;

/**
 * A mouse event from a global hook: where it happened and what it was ('P' press, 'L', 'M' or 'R'
 * release of the left, middle or right button, 'V' scroll up, 'W' scroll down).
 */
public class GlobalMouseClick implements Serializable {

	private int x;
	private int y;
	private char type;

	public GlobalMouseClick(int x, int y, char type) {
		this.x = x;
		this.y = y;
		this.type = type;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public char getType() {
		return type;
	}
}
