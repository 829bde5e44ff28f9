package dravotra;

import java.io.Serializable;

/**
 * A recorded user action.
 */
public abstract class Action implements Serializable {

	private long time = System.currentTimeMillis();

	/**
	 * When the action happened, in milliseconds.
	 */
	public long getTime() {
		return time;
	}
}
