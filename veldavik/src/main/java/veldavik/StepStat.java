/*
 * Folds each duration of one step of one script into a count, a minimum, a maximum and a running
 * total, and works out the average from them when asked. Instances sort by script filename and
 * then by step name, both ignoring case.
 */
package veldavik;

/**
 * The durations, in milliseconds, of one Begin/End step of a script.
 */
public class StepStat implements Comparable<StepStat> {

	private String scriptFilename;
	private String step;
	private int noDurations = 0;
	private long minDuration = 0;
	private long maxDuration = 0;
	private long totalDuration = 0;

	public StepStat(String scriptPath, String scriptFilename, String step, String date, String time, long duration) {
		this.scriptFilename = scriptFilename;
		this.step = step;
		// The first duration is recorded here, so noDurations is at least 1 from then on and
		// getAverageDuration never divides by zero.
		addDuration(duration);
	}

	public void addDuration(long duration) {
		// The count check makes the first duration set both bounds; otherwise the zero defaults
		// would stand as the minimum.
		if (noDurations == 0 || duration < minDuration) {
			minDuration = duration;
		}
		if (noDurations == 0 || duration > maxDuration) {
			maxDuration = duration;
		}
		totalDuration += duration;
		noDurations++;
	}

	public String getScriptFilename() {
		return scriptFilename;
	}

	public String getStep() {
		return step;
	}

	public int getNoDurations() {
		return noDurations;
	}

	public long getMinDuration() {
		return minDuration;
	}

	public long getAverageDuration() {
		// Integer division truncates: the durations 100, 200 and 301 give 200.
		return totalDuration / noDurations;
	}

	public long getMaxDuration() {
		return maxDuration;
	}

	public int compareTo(StepStat other) {
		int compare = scriptFilename.compareToIgnoreCase(other.scriptFilename);
		if (compare != 0) {
			return compare;
		}
		return step.compareToIgnoreCase(other.step);
	}
}
