/*
 * Holds one step's script name, message, pass flag, line number and capture file name, all fixed
 * when the object is built, together with a timestamp taken at that moment.
 */
package veldavik;

/**
 * One reported step of a script run.
 */
public class CommandStatus {

	private String scriptFilename;
	private String message;
	private boolean passed;
	private int lineNo;
	private String captureFilename;
	/**
	 * Taken with System.currentTimeMillis when the status object is constructed, so it marks that
	 * moment and not any later one.
	 */
	private long timestamp = System.currentTimeMillis();

	public CommandStatus(String scriptFilename, String message, boolean passed, int lineNo, String captureFilename) {
		this.scriptFilename = scriptFilename;
		this.message = message;
		this.passed = passed;
		this.lineNo = lineNo;
		this.captureFilename = captureFilename;
	}

	public String getScriptFilename() {
		return scriptFilename;
	}

	public String getMessage() {
		return message;
	}

	public boolean isPassed() {
		return passed;
	}

	public int getLineNo() {
		return lineNo;
	}

	public String getCaptureFilename() {
		return captureFilename;
	}

	/**
	 * When the step was reported, in milliseconds.
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
