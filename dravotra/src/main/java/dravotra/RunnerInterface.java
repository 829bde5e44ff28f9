package dravotra;

/**
 * Told when the user stops a running script.
 */
public interface RunnerInterface {

	public void runnerStopped();
}
