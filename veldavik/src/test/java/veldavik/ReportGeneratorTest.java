/*
 * Tests ReportGenerator by writing small tab-separated history and step logs into a temporary
 * folder and pointing the generator at them. They then check the HTML summary, the per-script
 * history pages, the step-duration report, the steps report with its linked scripts, data and
 * images, the backup and reset of the logs, and the folder given for a script path. Files are read
 * back through ScriptLoggerTest.read. Some reports are read from a reports folder under the
 * working directory, not from the temporary one.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ReportGeneratorTest {

	/**
	 * The parent folders are made first so a log can sit in a fresh folder. The text is stored as
	 * UTF-8, and the file is returned so the caller can take its path.
	 */
	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static ReportGenerator generatorWithLogs(File folder) throws Exception {
		ReportGenerator generator = new ReportGenerator();
		// Beta runs once with no failures, and alpha runs twice with its later run failing one
		// step. The Script column holds a path, but the reports show only the file name.
		generator.setTestHistoryFilename(write(new File(folder, "history.csv"),
				"Script\tDate\tTime\tPassed\tFailed\r\n"
				+ "\"scripts/Beta.txt\"\t2026-12-01\t10:00:00\t3\t0\r\n"
				+ "\"scripts/alpha.txt\"\t2026-12-01\t10:01:00\t3\t0\r\n"
				+ "\"scripts/alpha.txt\"\t2026-12-02\t09:00:00\t2\t1\r\n").getPath());
		// Two durations for one step whose names differ only in case, which the duration report is
		// expected to merge into a single row.
		generator.setTestStepsFilename(write(new File(folder, "steps.csv"),
				"Script\tStep\tDate\tTime\tDuration\r\n"
				+ "\"scripts/alpha.txt\"\t\"Login\"\t2026-12-01\t10:01:00\t100\r\n"
				+ "\"scripts/alpha.txt\"\t\"login\"\t2026-12-02\t09:00:00\t300\r\n").getPath());
		generator.setTestSummaryFilename(new File(folder, "summary.htm").getPath());
		generator.setTestStepDurationFilename(new File(folder, "duration.htm").getPath());
		generator.setTestHistoryBackupFilename(new File(folder, "history_backup.csv").getPath());
		generator.setTestStepsBackupFilename(new File(folder, "steps_backup.csv").getPath());
		return generator;
	}

	@Test
	public void writesSummaryWithHistoryPagesAndStepDurations() throws Exception {
		File folder = Files.createTempDirectory("logs").toFile();
		ReportGenerator generator = generatorWithLogs(folder);

		assertTrue(generator.createTestSummaryReport());
		String summary = ScriptLoggerTest.read(generator.getTestSummaryFilename());
		// Rows follow filename order ignoring case, so alpha comes before Beta. Alpha's cells are
		// 2 runs, 1 passed, 1 failed, and Failed for its latest run.
		assertTrue(summary.contains("<tr><td><a href=\"alpha.txt.htm\">alpha.txt</a></td><td>2</td><td>1</td><td>1</td><td class=\"red\">Failed</td></tr>"
				+ "<tr><td><a href=\"Beta.txt.htm\">Beta.txt</a></td><td>1</td><td>1</td><td>0</td><td class=\"green\">Passed</td></tr>"));
		String history = ScriptLoggerTest.read("reports/alpha.txt.htm");
		// A run's page name joins the script name, its date and its time, with the colons of the
		// time turned into dashes.
		assertTrue(history.contains("<a href=\"alpha.txt_2026-12-02_09-00-00.htm\">"));
		assertTrue(history.contains("function toLocalDate"));

		assertTrue(generator.createTestStepDurationReport());
		String duration = ScriptLoggerTest.read(generator.getTestStepDurationFilename());
		// Login and login make one row of 2 durations: minimum 100, average (100 + 300) / 2 = 200,
		// maximum 300.
		assertTrue(duration.contains("<td>Login</td><td>2</td><td>100</td><td>200</td><td>300</td>"));
	}

	@Test
	public void backsUpAndResetsTheLogs() throws Exception {
		File folder = Files.createTempDirectory("logs").toFile();
		ReportGenerator generator = generatorWithLogs(folder);
		String history = ScriptLoggerTest.read(generator.getTestHistoryFilename());

		// Each reset is expected to copy its log to the backup filename and then empty the log, so
		// the backup matches the history text read before.
		assertTrue(generator.resetTestHistory());
		assertTrue(generator.resetTestSteps());
		assertEquals(history, ScriptLoggerTest.read(generator.getTestHistoryBackupFilename()));
		assertEquals("", ScriptLoggerTest.read(generator.getTestHistoryFilename()));
		assertEquals("", ScriptLoggerTest.read(generator.getTestStepsFilename()));
		// An emptied log gives a summary with no rows.
		assertTrue(generator.createTestSummaryReport());
		assertFalse(ScriptLoggerTest.read(generator.getTestSummaryFilename()).contains("<td>"));
	}

	@Test
	public void writesTheStepsReportWithLinkedScriptsAndData() throws Exception {
		// The nanosecond suffix gives each run its own folder and image name under the scripts
		// folder of the working directory.
		String name = "steps" + System.nanoTime();
		File folder = new File("scripts/" + name);
		write(new File(folder, "data.csv"), "a\tb\n");
		// The called script's {ScriptFolder} is its own folder, and its images carry its line numbers.
		write(new File(folder, "sub.txt"), "Log \"sub\"\nClick \"{ScriptFolder}/" + name + ".png\"\nCall \"{ScriptFolder}/sub2.txt\"\n");
		// sub2.txt calls back sub.txt, which is linked without building its report again.
		write(new File(folder, "sub2.txt"), "Log \"sub2\"\nCall \"{ScriptFolder}/sub.txt\"\n");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name + ".png"));
		// The report is expected to show the comment line in italics and the leading tab of the
		// Read line as three non-breaking spaces.
		File main = write(new File(folder, "main.txt"), "// comment\nCall \"{ScriptFolder}/sub.txt\"\n\tRead \"{ScriptFolder}/data.csv\"\n");

		// The script folder is deleted even if the report fails. The generated reports stay in the
		// reports folder and are checked after the scripts are gone.
		try {
			assertTrue(new ReportGenerator().createTestStepsReport(main.getPath()));
		} finally {
			for (File file : folder.listFiles()) {
				file.delete();
			}
			folder.delete();
		}
		String report = ScriptLoggerTest.read("reports/main.txt_steps.htm");
		assertTrue(report.contains("<td><i>// comment</i></td>"));
		assertTrue(report.contains("<td><b>Call</b> \"<a href=\"sub.txt_steps.htm\">scripts/" + name + "/sub.txt</a>\"</td>"));
		assertTrue(report.contains("<td>&nbsp;&nbsp;&nbsp;<b>Read</b> \"<a href=\"data.csv\">scripts/" + name + "/data.csv</a>\"</td>"));
		assertTrue(new File("reports/sub.txt_steps.htm").exists());
		assertTrue(new File("reports/data.csv").exists());
		String subReport = ScriptLoggerTest.read("reports/sub.txt_steps.htm");
		// The copied image is expected under reports/images, its name prefixed with the number of
		// its line in sub.txt, which is 2.
		assertTrue(subReport.contains("<td><b>Click</b> <img src=\"images/2" + name + ".png\"/></td>"));
		assertTrue(new File("reports/images/2" + name + ".png").exists());
		assertTrue(subReport.contains("<a href=\"sub2.txt_steps.htm\">scripts/" + name + "/sub2.txt</a>"));
		assertTrue(ScriptLoggerTest.read("reports/sub2.txt_steps.htm").contains("<a href=\"sub.txt_steps.htm\">scripts/" + name + "/sub.txt</a>"));
	}

	@Test
	public void scriptFolderIsRelativeToTheWorkingFolderOrDot() throws Exception {
		String workingFolder = new File("").getAbsolutePath();
		// A bare file name and a file directly in the working folder both give ".". A deeper file
		// gives its folder relative to the working folder, written with forward slashes.
		assertEquals(".", ReportGenerator.getPath("top.txt"));
		assertEquals(".", ReportGenerator.getPath(workingFolder + "/top.txt"));
		assertEquals("scripts/sub", ReportGenerator.getPath(workingFolder + "/scripts/sub/a.txt"));
		// A sibling folder whose name starts with the working folder's is outside it.
		assertEquals(workingFolder + "-tests", ReportGenerator.getPath(workingFolder + "-tests/main.txt"));
	}
}
