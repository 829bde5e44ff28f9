package dravotra;

import java.awt.Point;

/**
 * A finished pointer move: where it stopped in the capture image, and on the screen.
 */
public class MouseMoveAction extends Action {

	private int x;
	private int y;
	private Point location;
	private String capture;
	private boolean verify;

	/**
	 * @param x the pointer's column in the capture image
	 * @param y the pointer's row in the capture image
	 * @param location the pointer's place on the screen
	 * @param capture the capture image file, taken before the move
	 * @param verify true when the move marks a verification
	 */
	public MouseMoveAction(int x, int y, Point location, String capture, boolean verify) {
		this.x = x;
		this.y = y;
		this.location = location;
		this.capture = capture;
		this.verify = verify;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Point getLocation() {
		return location;
	}

	public String getCapture() {
		return capture;
	}

	public boolean isVerify() {
		return verify;
	}
}
