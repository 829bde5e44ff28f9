package veldavik;

import java.awt.image.BufferedImage;

/**
 * Receives the reports of a ScriptRunner while it runs a script.
 */
public interface ScriptRunnerInterface {

	/**
	 * One executed line, as run (parameters filled in). capture is a screen capture of a failed
	 * line, or null.
	 */
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture);

	public void recover(String scriptFilename);

	public void executionLogMessage(String scriptFilename, String message, int lineNo);

	/**
	 * lineNo is -1 when the message belongs to no line.
	 */
	public void errorLogMessage(String scriptFilename, String message, int lineNo);

	public void scriptStarted(String scriptFilename);

	public void scriptFailed(String scriptFilename);

	public void scriptCompleted(String scriptFilename);

	public void scriptStopped(String scriptFilename);
}
