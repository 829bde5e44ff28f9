package veldavik;

import java.awt.Point;

/**
 * A point where the image changes, found around a recorded pointer position.
 */
public class Derivative {

	private Point centerPoint;

	public Derivative(Point centerPoint) {
		this.centerPoint = centerPoint;
	}

	public Point getCenterPoint() {
		return centerPoint;
	}
}
