/*
 * Drives a ScriptLogger by hand through the callbacks a script run would make, including a nested
 * call and a failing Verify. It then checks the text logs, the two CSV files and the HTML report.
 * ScriptRunnerTest reuses read and lastRow to inspect the same files. The script name carries
 * System.nanoTime, so every lookup by name finds only this run's rows and report.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ScriptLoggerTest {

	static String read(String filename) throws Exception {
		return new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reads every row and keeps the last one whose column equals value, so a later row for the
	 * same script replaces an earlier one. It returns null when none matches, and the caller's
	 * getProperty then throws.
	 */
	static Properties lastRow(String csvFile, String column, String value) throws Exception {
		CSVReader reader = new CSVReader(csvFile);
		Properties last = null;
		while (reader.hasNext()) {
			Properties row = reader.next();
			if (value.equals(row.getProperty(column))) {
				last = row;
			}
		}
		return last;
	}

	@Test
	public void logsAScriptRunAndWritesItsReport() throws Exception {
		String name = "logger" + System.nanoTime();
		String script = "scripts/" + name + ".txt";
		String called = "scripts/" + name + "_Called.txt";
		File imageFile = File.createTempFile("target", ".png");
		imageFile.deleteOnExit();
		// A real PNG file is needed because the report copies the clicked image into
		// reports/images, which the later assertions check.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", imageFile);

		ScriptLogger logger = new ScriptLogger();
		// A script with no name is logged, and nothing else is kept for it.
		logger.scriptStarted(null);
		logger.scriptStarted(script);
		logger.stepExecutionStatus(script, "Begin \"Open window\"", 1, true, null);
		logger.stepExecutionStatus(script, "Click \"" + imageFile.getPath() + "\" 25 40", 2, true, null);
		// The pause falls inside the "Open window" block, so that step's recorded Duration must be
		// at least 30 ms.
		Thread.sleep(30);
		logger.stepExecutionStatus(script, "End", 3, true, null);
		logger.scriptStarted(called);
		logger.stepExecutionStatus(called, "Log \"inside\"", 1, true, null);
		logger.scriptCompleted(called);
		logger.stepExecutionStatus(script, "Call \"" + called + "\"", 4, true, null);
		logger.stepExecutionStatus(script, "Verify \"missing.png\"", 5, false, new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
		logger.errorLogMessage(script, "Not found on the screen: missing.png", 5);
		logger.scriptFailed(script);

		assertTrue(read("logs/test_log.txt").contains("Script \"" + script + "\" failed"));
		assertTrue(read("logs/execution_log.txt").contains("Not found on the screen: missing.png in line: 5"));

		Properties history = lastRow("logs/test_history.csv", "Script", script);
		// The called script's step counts toward its caller too.
		assertEquals("5", history.getProperty("Passed"));
		assertEquals("1", history.getProperty("Failed"));
		Properties step = lastRow("logs/test_steps.csv", "Script", script);
		assertEquals("Open window", step.getProperty("Step"));
		assertTrue(Long.parseLong(step.getProperty("Duration")) >= 30);

		String report = read(logger.getReportFilename());
		assertTrue(logger.getReportFilename().startsWith("reports/" + name + ".txt_"));
		// The copied image is named by the step number 2 followed by the lower-cased temp file
		// name.
		assertTrue(report.contains("<td class=\"green\"><b>Click</b> <img src=\"images/2" + imageFile.getName().toLowerCase() + "\"/> 25 40</td>"));
		assertTrue(new File("reports/images/2" + imageFile.getName().toLowerCase()).exists());
		// The Call links the called script's own report, which exists, under the name's own case.
		String calledReport = report.replaceAll("(?s).*<a href=\"(" + name + "_Called\\.txt_[^\"]*)\".*", "$1");
		assertTrue(new File("reports/" + calledReport).exists());
		assertTrue(report.matches("(?s).*<td class=\"red\">Failed<br><a href=\"images/screenshot_[^\"]*\\.png\"/>Screenshot</a></td>.*"));
	}
}
