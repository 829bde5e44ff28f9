package veldavik;

/**
 * One run of a script, as the test history logs it.
 */
public class TestStat {

	private String date;
	private String time;
	private int noPassed;
	private int noFailed;

	public TestStat(String scriptPath, String scriptFilename, String date, String time, int noPassed, int noFailed) {
		this.date = date;
		this.time = time;
		this.noPassed = noPassed;
		this.noFailed = noFailed;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public int getNoPassed() {
		return noPassed;
	}

	public int getNoFailed() {
		return noFailed;
	}

	/**
	 * A run passed when none of its steps failed.
	 */
	public boolean isPassed() {
		return noFailed == 0;
	}
}
