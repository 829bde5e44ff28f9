package veldavik;

import java.awt.Point;

/**
 * A rectangle given by its corners, both ends inclusive, with a priority that orders boxes for
 * Collections.sort (the lowest prio first).
 */
public class Box implements Comparable<Box> {

	private int x;
	private int y;
	private int endX;
	private int endY;
	private int prio = 0;

	public Box(int x, int y, int endX, int endY) {
		this.x = x;
		this.y = y;
		this.endX = endX;
		this.endY = endY;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getEndX() {
		return endX;
	}

	public int getEndY() {
		return endY;
	}

	public int getWidth() {
		return endX - x + 1;
	}

	public int getHeight() {
		return endY - y + 1;
	}

	public int getArea() {
		return getWidth() * getHeight();
	}

	public boolean isInsideX(Point point) {
		return point.getX() >= x && point.getX() <= endX;
	}

	public boolean isInsideY(Point point) {
		return point.getY() >= y && point.getY() <= endY;
	}

	public boolean isInside(Point point) {
		return isInsideX(point) && isInsideY(point);
	}

	/**
	 * Grows this box to cover the other one as well.
	 */
	public void expand(Box box) {
		x = Math.min(x, box.getX());
		y = Math.min(y, box.getY());
		endX = Math.max(endX, box.getEndX());
		endY = Math.max(endY, box.getEndY());
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public int compareTo(Box other) {
		return Integer.compare(prio, other.prio);
	}
}
