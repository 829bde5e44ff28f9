/*
 * Collects results from a script runner, keeps running pass and fail counts, and writes
 * timestamped log lines, tab-separated history and step-duration files, and one HTML report per
 * finished script. stepExecutionStatus records each executed command as a CommandStatus, saves its
 * screenshot and notes when other scripts were called. scriptStarted snapshots the counters and
 * drops that script's earlier entries. The failed, completed and stopped callbacks append the
 * difference to the history file, then build a report from a template. The report reads the
 * history back to link called scripts to their own reports and copies referenced images, annotated
 * with an oval or rounded rectangle. A script only gets a history row if scriptStarted ran for it
 * first.
 */
package veldavik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

public class ScriptLogger implements ScriptRunnerInterface {
	
	/**
	 * Every command name the annotation code accepts, matched case-insensitively by
	 * isValidCommand; a line whose first token is not in this list never gets a marker drawn on
	 * its image.
	 */
	private static final String[] commands = { "AnimateCursor", "AutoAdjustConfirmationLevel", "Begin", "Call", "CallClass", "CallRandom", "CallRemote",
			"Capture", "Catch", "Characters", "ClearLog", "Click", "ConfirmationLevel", "Copy", "Doctor", "Display", "DisplayImageAnalysis", "DoubleCheck", "DoubleClick", "DragStart", "DragDrop", "End",
			"EndIf", "EndRepeat", "EndWhile", "GetClip", "Font", "If", "IfNot", "IndexPosition", "LeftRightClick", "Log", "ManualTest", "ManualRecovery", "MiddleClick", "Mode",
			"MaxConfirmationLevelPercent", "MinConfirmationLevelPercent", "MinimumContrast", "MouseMove",
			"MouseMoveRelative", "MouseLeftClick", "MouseMiddleClick", "MouseRightClick", "MouseDoubleClick", "MouseLeftPress", "MouseMiddlePress", "MouseRightPress",
			"MouseLeftRelease", "MouseMiddleRelease", "MouseRightRelease", "MouseScroll", "Paste", "Read", "ReadCharacters", "ReadSensitivity", "Region", "RelativePosition",
			"Repeat", "RightClick", "Run", "Search", "Search2D", "Sensitivity", "Set", "StableScreenDelay", "StableScreenTimeout", "Start", "StartFile", "StartWeb", "StepDelay", "StopIfFailed", "Timeout", "Type", "TripleClick", "UniquePosition", "Verify", "VerifyNot", "Wait", "WaitNot", "WaitMouseMove", "WaitMouseMoveRandom", "WaitStableScreen", "WaitVerify",
			"While", "WhileNot", "WorkingDirectory", "Write", "WriteDelay", "WriteRandom" };
	
	/**
	 * Commands whose two- or four-token lines get an oval drawn at the click point, in
	 * moveRectangleColor.
	 */
	private static final String[] moveCommands = { "Click", "DragDrop", "DragStart", "DoubleClick", "LeftRightClick", "MiddleClick", "MouseMove", "RightClick", "TripleClick", "WaitMouseMove" };
	
	/**
	 * Commands whose six-token lines get a rounded rectangle in verifyRectangleColor.
	 */
	private static final String[] waitAndVerifyCommands = { "Verify", "VerifyNot", "Wait", "WaitNot", "WaitVerify" };
	
	/**
	 * Commands whose six-token lines get a rounded rectangle in selectionRectangleColor.
	 */
	private static final String[] selectionCommands = { "Capture", "If", "IfNot", "Read", "Region", "While", "WhileNot" };
	
	/**
	 * Date and time are written to separate columns; both are zero-padded and fixed width, so
	 * getTestStat can order them by plain string comparison.
	 */
	private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Has no colons, so it can be used in screenshot and report filenames; getTestStat rebuilds
	 * the same pattern from history columns to link to earlier reports.
	 */
	private static SimpleDateFormat simpleReportDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	/**
	 * Relative paths resolve against the working directory; the constructor creates the "logs"
	 * folder they need.
	 */
	private static String executionLogFilename = "logs/execution_log.txt";
	private static String testLogFilename = "logs/test_log.txt";
	private static String testHistoryFilename = "logs/test_history.csv";
	private static String testStepsFilename = "logs/test_steps.csv";
	
    /**
     * Totals across every script this logger has seen, never reset to zero; per-script results are
     * differences from the snapshots below.
     */
    private int noPassed = 0;
    private int noFailed = 0;
    
    /**
     * Counter values taken when each script started, keyed by the script filename exactly as the
     * runner passed it.
     */
    private Hashtable<String, Integer> scriptStartPassedValue = new Hashtable<>();
    private Hashtable<String, Integer> scriptStartFailedValue = new Hashtable<>();
    
    /**
     * Set only by logHistory and reused by createTestRunReport, so a report's filename carries the
     * same timestamp as the history row written just before it.
     */
    private Date logHistoryDate = new Date();
    
    /**
     * In-memory record of every executed command since the last clear; scriptStarted and
     * clearExecutionLog replace the list rather than clearing it.
     */
    private List<CommandStatus> commandStatusList;
    
    /**
     * Stays null until the first report is built; afterwards it holds the last report path, even
     * if saving that report failed.
     */
    private String reportFilename = null;
    
	/**
	 * imageFolder is where files are written; imageUrl is the href prefix used inside reports.
	 * Reports are saved under "reports/", so "images" resolves to "reports/images".
	 */
	private String imageFolder = "reports/images";
	private String imageUrl = "images";
    
    /**
     * Lowercased bare filename of each called script, mapped to the date and time of the call.
     */
    private CallDateAndTimeLog callDateAndTime;
    
	/**
	 * When false, the end-of-script callbacks still write history but skip building the HTML
	 * report.
	 */
	private boolean testRunReport = true;
	
    /**
     * stepCommand and beginTimestamp carry a Begin row's message and time across rows while a
     * report is built, so the next End row can compute the step duration.
     */
    private String stepCommand = null;
    
    private long beginTimestamp = 0;
	
	/**
	 * The alpha values keep the underlying image visible through the markers.
	 */
	public static Color moveRectangleColor = new Color(255, 0, 0, 160);
	
	public static Color verifyRectangleColor = new Color(0, 255, 0, 200);

	public static Color selectionRectangleColor = new Color(0, 0, 255, 160);

    /**
     * Calling clearExecutionLog first matters: it creates commandStatusList and callDateAndTime,
     * which stepExecutionStatus and scriptStarted use without null checks. Log files on disk are
     * not emptied; later lines are appended.
     */
    public ScriptLogger() {
    	// Clear log when start
    	clearExecutionLog();
		createFolder(imageFolder);
		createFolder("logs");
	}

	/**
	 * mkdirs also creates missing parent folders. Any failure is ignored, so later writes into the
	 * folder fail silently instead.
	 */
	private void createFolder(String folderPath) {
		try {
			File imageFolderFile = new File(folderPath);
			if (!imageFolderFile.exists()) {
				imageFolderFile.mkdirs();
			}
		} catch (Exception e) {
		}
	}


    // Implementing ScriptRunnerInterface:
    
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed, BufferedImage capture) {
		// Every step counts toward the global totals, whichever script it belongs to. The message
		// is split into tokens on spaces, with double quotes grouping words and backslash escapes
		// honoured.
		if (passed) {
			noPassed++;
		} else {
			noFailed++;
		}
		// Report message
		List<String> commandLine = splitString(message, ' ', '"', '"', false, false, true);

        // Create screenshot filename
        String captureFilename = null;
        // The screenshot is written to disk at once; only its bare filename is kept, for the
        // report link.
        if (capture != null) {
            String captureDateTimeString = simpleReportDateTime.format(new Date());
            captureFilename = "screenshot_" + captureDateTimeString + ".png";
    		savePngImage(capture, imageFolder + "/" + captureFilename);
        }

		// Any message starting with "call" in any case matches, so CallClass, CallRandom and
		// CallRemote also count. Each ".txt" token is recorded under its lowercased bare filename
		// with the current date and time; getTestStat later uses that moment to choose which
		// history row to link.
		if (isCall(message)) {
			Date date = new Date();
			String currentDateString = simpleDate.format(date);
			String currentTimeString = simpleTime.format(date);
			for (String param: commandLine) {
				String trimmedParam = param.trim().toLowerCase();
				if (trimmedParam.endsWith(".txt")) {
					String filename = getFilename(trimmedParam);
					callDateAndTime.put(filename, new DateAndTime(currentDateString, currentTimeString));
				}
			}
		}
		// The script filename stored here is what scriptStarted and the report use to filter
		// entries.
		commandStatusList.add(new CommandStatus(scriptFilename, message, passed, lineNo, captureFilename));
	}
	

    /**
     * Restores the fail count to the value at script start, so failures since then no longer
     * count. The pass count is left unchanged, and nothing happens for a script that was never
     * started.
     */
    public void recover(String scriptFilename) {

		// Recover from previous failed value
    	if (scriptStartFailedValue.get(scriptFilename) != null) {
			noFailed = scriptStartFailedValue.get(scriptFilename);
		}

	}

    /**
     * Script filename and line number are ignored; only the message is logged.
     */
    public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		executionLog(message);
	}

    public void errorLogMessage(String scriptFilename, String message, int lineNo) {
    	// A line number of -1 means the error is not tied to a script line.
    	if (lineNo == -1) {
        	executionLog(message);
    	} else {
    		executionLog(message + " in line: " + lineNo);
    	}
    }

	public void scriptStarted(String scriptFilename) {
		// Start statistics for this script
		if (scriptFilename == null || "".equals(scriptFilename)) {
			testLog("Script started");
		} else {
			testLog("Script \"" + scriptFilename + "\" started");
		}
		// A script with no name keeps no start values, so no history is logged for it.
		if (scriptFilename != null) {
			// Restarting the same script overwrites its earlier snapshot, so history for a rerun
			// counts only the new run.
			scriptStartPassedValue.put(scriptFilename, noPassed);
			scriptStartFailedValue.put(scriptFilename, noFailed);
		}

		// Clear error messages for scriptFilename
		List<CommandStatus> newCommandStatusList = new ArrayList<CommandStatus>();
		// Keeps entries belonging to other scripts, such as callers or nested scripts, and drops
		// only this script's previous run. A null filename matches nothing, so every entry is
		// kept.
		for (int i = 0; i < commandStatusList.size(); i++) {
			CommandStatus commandStatus = commandStatusList.get(i);
			String logFilename = commandStatus.getScriptFilename();
			if (!logFilename.equals(scriptFilename)) {
				newCommandStatusList.add(commandStatus);
			}
		}
		commandStatusList = newCommandStatusList;
	}

	/**
	 * The three end callbacks differ only in the logged word. logHistory must run before the
	 * report: it appends this run's history row and sets logHistoryDate, which the report then
	 * uses for its own filename.
	 */
	public void scriptFailed(String scriptFilename) {
		// Report failed status
		if (scriptFilename == null || "".equals(scriptFilename)) {
			testLog("Script failed");
		} else {
			testLog("Script \"" + scriptFilename + "\" failed");
		}
		logHistory(scriptFilename, noPassed, noFailed);
		if (testRunReport) {
			createTestRunReport(scriptFilename);
		}
	}

	/**
	 * Same sequence as scriptFailed: log line, history row, then optional report.
	 */
	public void scriptCompleted(String scriptFilename) {
		if (scriptFilename == null || "".equals(scriptFilename)) {
			testLog("Script completed");
		} else {
			testLog("Script \"" + scriptFilename + "\" completed");
		}
		logHistory(scriptFilename, noPassed, noFailed);
		if (testRunReport) {
			createTestRunReport(scriptFilename);
		}
	}

	/**
	 * Same sequence as scriptFailed: log line, history row, then optional report.
	 */
	public void scriptStopped(String scriptFilename) {
		if (scriptFilename == null || "".equals(scriptFilename)) {
			testLog("Script stopped");
		} else {
			testLog("Script \"" + scriptFilename + "\" stopped");
		}
		logHistory(scriptFilename, noPassed, noFailed);
		if (testRunReport) {
			createTestRunReport(scriptFilename);
		}
	}

	private void executionLog(String message) {
		log(executionLogFilename, message);
	}

    /**
     * Only in-memory state is reset; counters, start snapshots and files on disk are untouched.
     */
    public void clearExecutionLog() {
		commandStatusList = new ArrayList<>();
		callDateAndTime = new CallDateAndTimeLog();
	}

	/**
	 * Test messages go to both the test log and the execution log.
	 */
	private void testLog(String message) {
		log(testLogFilename, message);
		executionLog(message);
	}


	/**
	 * Each line is the "yyyy-MM-dd HH:mm:ss" timestamp, two spaces, then the message.
	 */
	private void log(String filename, String message) {
		String currentDateString = simpleDateTime.format(new Date());
		String logMessage = currentDateString + "  " + message;
		writeLine(filename, logMessage, true);
	}

	/**
	 * Writes the pass and fail counts since the script started. Example: a snapshot of 3 passed
	 * and 1 failed with current totals of 10 and 2 gives a row with 7 and 1. Blank names and
	 * scripts without a snapshot are skipped.
	 */
	private void logHistory(String scriptFilename, int currentNoPassed, int currentNoFailed) {
		if (scriptFilename == null || "".equals(scriptFilename.trim())) {
			return;
		}
		if (scriptStartPassedValue.get(scriptFilename) == null || scriptStartFailedValue.get(scriptFilename) == null) {
			return;
		}
		logHistoryDate = new Date();
		int startNoPassed = scriptStartPassedValue.get(scriptFilename);
		int startNoFailed = scriptStartFailedValue.get(scriptFilename);
		int diffNoPassed = currentNoPassed - startNoPassed;
		int diffNoFailed = currentNoFailed - startNoFailed;
		String currentDateString = simpleDate.format(logHistoryDate);
		String currentTimeString = simpleTime.format(logHistoryDate);
		String logMessage = quote(scriptFilename) + "\t" + currentDateString + "\t" + currentTimeString + "\t" + diffNoPassed + "\t" + diffNoFailed;
		File file = new File(testHistoryFilename);
		// A missing or empty file first gets a header row, written with append off;
		// loadTestHistory reads columns by these header names.
		if (!file.exists() || file.length() == 0) {
			String header = "Script\tDate\tTime\tPassed\tFailed";
			writeLine(testHistoryFilename, header, false);
		}
		writeLine(testHistoryFilename, logMessage, true);
	}

	/**
	 * Appends one row per Begin/End pair: the step text and the difference between the two
	 * CommandStatus timestamps. A header is added when the file is missing or empty.
	 */
	private void logStep(String scriptFilename, String stepCommand, long duration) {
		if (scriptFilename == null || "".equals(scriptFilename.trim())) {
			return;
		}
		Date logDate = new Date();
		String currentDateString = simpleDate.format(logDate);
		String currentTimeString = simpleTime.format(logDate);
		String logMessage = quote(scriptFilename) + "\t" + quote(stepCommand) + "\t" + currentDateString + "\t" + currentTimeString + "\t" + duration;
		File file = new File(testStepsFilename);
		if (!file.exists() || file.length() == 0) {
			String header = "Script\tStep\tDate\tTime\tDuration";
			writeLine(testStepsFilename, header, false);
		}
		writeLine(testStepsFilename, logMessage, true);
	}

	/**
	 * Opens and closes the file on every call, ends lines with CRLF and uses the platform default
	 * charset. Any error is swallowed, so a failed log write never interrupts a script.
	 */
	private void writeLine(String filename, String text, boolean append) {
		String lineSeparator = "\r\n";
		String logMessage = text + lineSeparator;
        // Write log to file
		File file = new File(filename);
		try (FileOutputStream o = new FileOutputStream(file, append)) {
			o.write(logMessage.getBytes());
		} catch (Exception e) {
			//noop
		}
	}

	public Date getLogHistoryDate() {
		return logHistoryDate;
	}


	/**
	 * Builds the report from the current command list and the time of the last history row.
	 */
	public boolean createTestRunReport(String scriptFilename) {
		return createTestRunReport(scriptFilename, commandStatusList, getLogHistoryDate());
	}

	
	/**
	 * Returns false for an empty path, unreadable history, a missing template or a failed save;
	 * otherwise writes the report and returns true.
	 */
	private boolean createTestRunReport(String scriptPath, List<CommandStatus> commandStatusList, Date logHistoryDate) {
		if (scriptPath == null || scriptPath.length() == 0) {
			return false;
		}
		String currentDateTimeString = simpleReportDateTime.format(logHistoryDate);
		String currentDateString = simpleDate.format(logHistoryDate);
		String currentTimeString = simpleTime.format(logHistoryDate);
		
		// Load test history
		Hashtable<String, ScriptStat> testHistory = loadTestHistory();
		// A history read failure cancels the report, because links to called scripts depend on it.
		if (testHistory == null) {
			return false;
		}
		
		// Get current test run commands and create the table rows
		int lineNo = 0;
		StringBuffer table = new StringBuffer();
		// Builds one table row per entry of this script. Rows from other scripts are skipped, and
		// they do not advance lineNo.
		for (int row = 0; row < commandStatusList.size(); row++) {
			CommandStatus commandStatus = commandStatusList.get(row);
			if (commandStatus.getScriptFilename().equals(scriptPath)) {
				lineNo++;
				// Quote characters are dropped from tokens, so a quoted path with spaces arrives
				// as one bare token.
				List<String> commandLine = splitString(commandStatus.getMessage(), ' ', '"', '"', false, false, true);
				String td;
				if (commandStatus.isPassed()) {
					td = "<td class=\"green\">";
				} else {
					td = "<td class=\"red\">";
				}
				// A Begin row stores its full message; the next End row logs a step when that
				// stored message is longer than five characters. substring(6) drops "Begin" and
				// the space, so "Begin Login" is logged as "Login".
				if ("begin".equalsIgnoreCase(commandLine.get(0))) {
					this.stepCommand = commandStatus.getMessage();
					beginTimestamp = commandStatus.getTimestamp();
				} else if ("end".equalsIgnoreCase(commandLine.get(0)) && stepCommand != null && stepCommand.trim().length() > 5) {
					long duration = commandStatus.getTimestamp() - beginTimestamp;
					String command = stepCommand.substring(6).trim();
					logStep(scriptPath, command, duration);
				}
				String line = "";
				for (String param: commandLine) {
					if (line.length() > 0) {
						line += " ";
					}
					String trimmedParam = param.trim().toLowerCase();
					// Image tokens are copied into the image folder, prefixed with this script's
					// row counter. For example, row 3 referring to a path ending in "ok.png"
					// becomes "3ok.png", so rows sharing one image get separate copies. The name
					// comes from the lowercased token, but loading uses the original token as the
					// path.
					if (isImage(trimmedParam)) {
						String imageFilename = lineNo + getFilename(trimmedParam);
						line += "<img src=\"" + imageUrl + "/" + imageFilename + "\"/>";
						BufferedImage image = loadImage(param);
						if (image != null) {
							// Only images whose width and height are both multiples of 100 get a
							// marker drawn before being saved.
							if (isAiImage(image))
							{
								drawCircle(commandLine, image);
							}
							savePngImage(image, imageFolder + "/" + imageFilename);
						}
					} else if (trimmedParam.endsWith(".txt")) {
						// A remote script links to the configured remote report path on the same
						// host. The host part ends just before the first slash after "//", so
						// scheme, host and port are kept and the script path is replaced. A URL
						// with no path is shown quoted instead.
						if ((trimmedParam.startsWith("http://") || trimmedParam.startsWith("https://")) && ScriptRunner.getRemoteReport() != null) {
							String report = ScriptRunner.getRemoteReport();
							// The host ends at the first slash after the scheme's "//".
							int endHost = trimmedParam.indexOf('/', trimmedParam.indexOf("//") + 2);
							if (endHost >= 0) {
								String remoteHost = trimmedParam.substring(0, endHost);
								String url = remoteHost + report;
								line += "<a href=\"" + url + "\"/>" + param + "</a>";
							} else {
								line += "\"" + param + "\"";
							}
						} else {
							// A local script called from this run links to one of its own reports,
							// when history exists for its lowercased bare filename.
							String scriptFilename = getFilename(trimmedParam);
							ScriptStat scriptStat = testHistory.get(scriptFilename.toLowerCase());
							if (scriptStat == null) {
								line += "\"" + param + "\"";
							} else {
								List<TestStat> testStatHistory = scriptStat.getTestStatHistory();
								if (testStatHistory == null || testStatHistory.size() <= 0) {
									line += "\"" + param + "\"";
								} else {
									TestStat testStat = getTestStat(testStatHistory, scriptFilename, commandStatus.getLineNo());
									// Joining the date, "_" and the time with colons turned into
									// dashes recreates the "yyyy-MM-dd_HH-mm-ss" pattern. The link
									// therefore matches the filename createTestRunReport wrote for
									// that run.
									String dateTime = testStat.getDate() + "_" + testStat.getTime().replace(':', '-');
									String link = getFilename(param.trim()) + "_" + dateTime + ".htm";
									line += "<a href=\"" + link + "\"/>" + param + "</a>";
								}
							}
						}
					} else if (line.length() == 0) {
						line += "<b>" + param + "</b>";
					} else if (param.indexOf(' ') >= 0) {
						line += "\"" + param + "\"";
					} else {
						line += param;
					}
				}
				// Each row has two cells, coloured green or red: the rendered command, and its
				// status with an optional screenshot link.
				table.append("<tr>");
				table.append(td + line + "</td>");
				String status = commandStatus.isPassed() ? "Passed" : "Failed";
				String captureFilename = commandStatus.getCaptureFilename();
				if (captureFilename != null && captureFilename.trim().length() > 0) {
					String link = "<a href=\"" + imageUrl + "/" + captureFilename + "\"/>Screenshot</a>";
					table.append(td + status + "<br>" + link + "</td>");
				} else {
					table.append(td + status + "</td>");
				}
				table.append("</tr>");
			}
		}
		
		// Date and time are emitted as script calls so the page can show them in the viewer's
		// local time. This only works if the template's page defines toLocalDate and toLocalTime.
		String localDate = "<script type=\"text/javascript\">document.write(toLocalDate(\"" + currentDateString + "\"));</script>";
		String localTime = "<script type=\"text/javascript\">document.write(toLocalTime(\"" + currentTimeString + "\"));</script>";

		// Create report from template
		String scriptFilename = getFilename(scriptPath);
		// The template path is relative to the working directory; loadTextFile returns null when
		// the file cannot be read.
		String template = loadTextFile("report_templates/test_run_template.htm");
		if (template == null) {
			return false;
		}
		// Each placeholder is replaced at every occurrence.
		String testRunReport = replaceAllStrings(template, "ID_REPORT_FILENAME", scriptFilename);
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TABLE_ROWS", table.toString());
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_DATE", localDate);
		testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TIME", localTime);
		
		// Write report to file
		reportFilename = "reports/" + scriptFilename + "_" + currentDateTimeString + ".htm";
		// The report name is the bare script filename plus the history timestamp, for example
		// "reports/login.txt_<yyyy-MM-dd_HH-mm-ss>.htm", which is the name that other reports link
		// to.
		return saveTextFile(reportFilename, testRunReport);
	}
	
	/**
	 * Only the extensions png, gif and jpg are accepted, checked after trimming, lowercasing and
	 * removing surrounding quotes.
	 */
	public static boolean isImage(String text) {
		String unquotedText = unquote(text.trim().toLowerCase());
		if (unquotedText.endsWith(".png") || unquotedText.endsWith(".gif") || unquotedText.endsWith(".jpg")) {
			return true;
		}
		return false;
	}

	/**
	 * Groups history rows by lowercased bare filename, so the same script run from different
	 * folders shares one entry. Rows are added in file order, so the last one is the most recent.
	 * Any exception, such as an unreadable file or a non-numeric count, makes it return null.
	 */
	private Hashtable<String, ScriptStat> loadTestHistory() {
		try {
			Hashtable<String, ScriptStat> testHistory = new Hashtable<String, ScriptStat>();
			CSVReader csvReader = new CSVReader(testHistoryFilename);
			while (csvReader.hasNext()) {
				Properties p = csvReader.next();
				String scriptPath = p.getProperty("Script", "");
				String scriptFilename = getFilename(scriptPath);
				String date = p.getProperty("Date", "");
				String time = p.getProperty("Time", "");
				int passed = Integer.parseInt(p.getProperty("Passed", "0"));
				int failed = Integer.parseInt(p.getProperty("Failed", "0"));
				TestStat testStat = new TestStat(scriptPath, scriptFilename, date, time, passed, failed);
				String scriptFilenameLower = scriptFilename.toLowerCase();
				ScriptStat scriptStat = testHistory.get(scriptFilenameLower);
				if (scriptStat == null) {
					scriptStat = new ScriptStat(scriptFilename);
					testHistory.put(scriptFilenameLower, scriptStat);
				}
				scriptStat.addTestStat(testStat);
			}
			return testHistory;
		} catch (Exception e) {
			return null;
		}
	}
	
	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection) {
    	return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter);
	}

	public static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, boolean escapeProtector) {
    	return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter, escapeProtector);
	}

	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter) {
    	return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, subProtectDelimiter, subEndProtectDelimiter, false);
	}

	/**
	 * Splits on the delimiter except inside protected sections. For example, the input Click "my
	 * image.png" 10 with space and double quotes and addProtection off gives [Click, my image.png,
	 * 10]. With escapeProtector on, a backslash before a delimiter or quote keeps that character
	 * literally; before any other character the backslash is kept too. A trailing lone backslash
	 * is dropped.
	 */
	private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter, boolean escapeProtector)
    {
        List<String> v = new ArrayList<String>();
        StringBuffer b = new StringBuffer();
        int isProtected = 0;
        int isSubProtected = 0;
        boolean escapeProtectorActive = false;
        for (int i = 0; i < s.length(); i++)
        {
            char nextChar = s.charAt(i);
            if (escapeProtector) {
            	if (escapeProtectorActive) {
            		if (nextChar == delimiter || nextChar == protectDelimiter || nextChar == endProtectDelimiter) {
            			b.append(nextChar);
            		} else {
                		b.append('\\');
                		b.append(nextChar);
            		}
            		escapeProtectorActive = false;
            		continue;
            	} else if (nextChar == '\\') {
            		escapeProtectorActive = true;
            		continue;
            	}
            }
            
            // Delimiters only split outside every protected section. Consecutive delimiters
            // produce empty tokens only when addEmpty is set.
            if (isProtected == 0 && isSubProtected == 0 && nextChar == delimiter) {
                if (b.length() == 0) {
                    if (addEmpty) {
                        v.add(b.toString());
                        b = new StringBuffer();
                    }
                } else {
                    v.add(b.toString());
                    b = new StringBuffer();
                }
            } else if ((protectDelimiter == endProtectDelimiter) && (nextChar == protectDelimiter) && (isSubProtected == 0)) {
                if (isProtected == 0) {
                    isProtected = 1;
                } else {
                    isProtected = 0;
                }
            	if (addProtection) {
            		b.append(nextChar);
            	}
            } else if (nextChar == protectDelimiter && isSubProtected == 0) {
                isProtected++;
            	if (addProtection) {
            		b.append(nextChar);
            	}
            } else if (nextChar == endProtectDelimiter && isSubProtected == 0) {
                if (isProtected > 0) {
                    isProtected--;
                }
            	if (addProtection) {
            		b.append(nextChar);
            	}
            } else if (nextChar == subProtectDelimiter) {
                isSubProtected++;
                b.append(nextChar);
            } else if (nextChar == subEndProtectDelimiter) {
                if (isSubProtected > 0) {
                    isSubProtected--;
                }
                b.append(nextChar);
            } else {
                b.append(nextChar);
            }
        }
        // The remaining buffer becomes the last token; it is added when empty only if addEmpty is
        // set.
        if (b.length() == 0) {
            if (addEmpty) {
                v.add(b.toString());
            }
        } else {
            v.add(b.toString());
        }
        return v;
    }

	/**
	 * Returns the part after the last '\\', '/' or ':', so a Windows path ending in "dir\a.txt" or
	 * a drive-relative "c:a.txt" both give "a.txt". A null path gives "" and a path with no
	 * separator is returned as is.
	 */
	static String getFilename(String path) {
		if (path == null) {
			return "";
		}
		int i = dirSepIndex(path);
		if (i == -1) {
			return path;
		}
		return path.substring(i + 1);
	}

	private static int dirSepIndex(String path) {
		for (int	i = path.length() - 1; i >= 0; i--) {
			char ch = path.charAt(i);
			if (ch == '\\' || ch == '/' || ch == ':') {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Always writes PNG whatever the source format; the target folder must already exist.
	 */
	private boolean savePngImage(BufferedImage image, String filepath) {
		try {
			ImageIO.write(image, "png", new File(filepath));
		} catch (Exception e) {
			System.out.println("Failed to save image: " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Reads UTF-8 and rebuilds the text with '\n' after every line, including the last. The result
	 * therefore has uniform line endings, and addCarriageReturns can convert them when saving.
	 */
	static String loadTextFile(String filePath) {
		StringBuffer buf = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"))) {
			String str;
			while ((str = in.readLine()) != null) {
				buf.append(str);
				buf.append('\n');
			}
		} catch (Exception e) {
			return null;
		}
		return buf.toString();
	}

	/**
	 * Replaces the first occurrence on each pass until nothing changes. The identity check works
	 * because replaceString returns the very same object when the placeholder is absent. Three
	 * occurrences take four passes, and the loop stops after 1000 passes.
	 */
	private static String replaceAllStrings(String text, String from, String to) {
		String notReplaced = text;
		for (int i = 0; i < 1000; i++) {
			String replaced = replaceString(notReplaced, from, to);
			if (replaced == notReplaced) {
				return replaced;
			}
			notReplaced = replaced;
		}
		return notReplaced;
	}

	/**
	 * Overwrites the file, converts line ends to CRLF, encodes as UTF-8 and syncs to disk before
	 * closing. A null text or any I/O error returns false.
	 */
	private boolean saveTextFile(String filename, String text) {
		if (text == null) {
			return false;
		}
	    FileOutputStream o = null;
		try {				
		    o = new FileOutputStream(filename, false);
		    FileDescriptor fd = o.getFD();
		    o.write(addCarriageReturns(text).getBytes("UTF-8"));
		    o.flush();
		    fd.sync();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (o != null) {
					o.close();
				}
			} catch (Exception e) {
				//noop
			}
		}
		return true;
	}

	/**
	 * The end index passed on is inclusive: the placeholder's last character.
	 */
	private static String replaceString(String text, String from, String to) {
		int fromPos = text.indexOf(from);
		if (fromPos != -1) {
			int len = from.length();
			int toPos = fromPos + len - 1;
			return replaceString(text, to, fromPos, toPos);
		}
		return text;
	}
	
	/**
	 * Replaces the inclusive range from start to end; if end is the last character, nothing
	 * follows the insert.
	 */
	private static String replaceString(String text, String insert, int start, int end) {
		String firstPart = text.substring(0, start);
		String lastPart = "";
		if (text.length() > end + 1) {
			lastPart = text.substring(end + 1);
		}
		return firstPart + insert + lastPart;
	}

	/**
	 * Existing '\r' characters are dropped and every '\n' becomes CRLF, so text that already had
	 * CRLF is not doubled.
	 */
	private static String addCarriageReturns(String s) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\n':
					buf.append("\r\n");
					break;
				case '\r':
					break;
				default:
					buf.append(c);
					break;
			}
		}
		return buf.toString();
	}

	public String getReportFilename() {
		return reportFilename;
	}
	
	/**
	 * Requires at least two characters, so a lone quote character is returned unchanged.
	 */
	private static String unquote(String text) {
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	public String getImageFolder() {
		return imageFolder;
	}

	/**
	 * Setting a new folder does not create it; that only happens in the constructor for the
	 * default path.
	 */
	public void setImageFolder(String imageFolder) {
		this.imageFolder = imageFolder;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Only a case-insensitive prefix check, so any command beginning with "call" matches.
	 */
	private boolean isCall(String line) {
		if (line.length() < 4) {
			return false;
		}
		if (line.substring(0, 4).toLowerCase().equals("call")) {
			return true;
		}
		return false;
	}

	/**
	 * With no recorded call time, the newest history row is used. Otherwise rows are scanned from
	 * newest to oldest, and the first one whose date, or same date and time, is not after the call
	 * is returned. If every row is later, the newest is used.
	 */
	private TestStat getTestStat(List<TestStat> testStatHistory, String scriptFilename, int lineNo) {
		DateAndTime dateAndTime = callDateAndTime.get(scriptFilename);
		if (dateAndTime == null) {
			return testStatHistory.get(testStatHistory.size() - 1);
		}
		for (int i = testStatHistory.size() - 1; i >= 0; i--) {
			TestStat testStat = testStatHistory.get(i);
			int dateCompare = testStat.getDate().compareTo(dateAndTime.getDate());
			if (dateCompare < 0 || (dateCompare == 0 && testStat.getTime().compareTo(dateAndTime.getTime()) <= 0)) {
				return testStatHistory.get(i);
			}
		}
		return testStatHistory.get(testStatHistory.size() - 1);
	}

	public boolean isTestRunReport() {
		return testRunReport;
	}

	public void setTestRunReport(boolean testRunReport) {
		this.testRunReport = testRunReport;
	}
	
	/**
	 * Leaves text that already starts and ends with a quote unchanged; a single quote character
	 * counts as both and is returned unchanged.
	 */
	private String quote(String text) {
		if (text.startsWith("\"") && text.endsWith("\"")) {
			return text;
		} else {
			return "\"" + text + "\"";
		}
	}
	
	/**
	 * Marks the command's target on the image, in place. With two tokens (command and image), move
	 * commands get an oval at the centre. With four, x and y are either signed offsets from the
	 * centre or percentages 0 to 100. With six, a rounded rectangle is drawn around x, y, width
	 * and height in the command's colour. Returns true only when something was drawn.
	 */
	public static boolean drawCircle(List<String> commandLine, BufferedImage image){
		if(!isValidParameters(commandLine))
			return false;
		
		String currentCommand = commandLine.get(0);
		int currentX = image.getWidth()/2;
		int currentY = image.getHeight()/2;
		if(commandLine.size() == 2){
			if(isMoveCommand(currentCommand)){
				drawOval(image, currentX, currentY, ScriptLogger.moveRectangleColor, 40, 30, 4f);
				return true;
			}
		}else if(commandLine.size() == 4){
			String xs = commandLine.get(2);
			String ys = commandLine.get(3);
			int rel;
			int percentX;
			int percentY;
			// Relative offsets move from the center, otherwise values are percentages of the image size
			if(isRelativeIntString(xs)){
				rel = string2Int(xs);
				currentX = currentX + rel;
			} else{
				percentX = string2Int(xs);
				if((percentX < 0) || (percentX > 100))
					return false;
				// Example: on a 200-pixel-wide image, x "25" gives rel 50 and currentX = 100 + 50
				// - 100 = 50, so a percentage maps to an absolute position. A signed "-10" instead
				// gives 100 - 10 = 90.
				rel = (int) (image.getWidth() * (percentX/100d));
				currentX = currentX + rel - image.getWidth()/2;
			}
			if(isRelativeIntString(ys)){
				rel = string2Int(ys);
				currentY = currentY + rel;
			} else{
				percentY = string2Int(ys);
				if((percentY < 0) || (percentY > 100))
					return false;
				rel = (int) (image.getHeight() * (percentY/100d));
				currentY = currentY + rel - image.getHeight()/2;
			}
			if(isMoveCommand(currentCommand)){
				drawOval(image, currentX, currentY, ScriptLogger.moveRectangleColor, 40, 30, 4f);
				return true;
			}
		}else if(commandLine.size() == 6){
			int x = string2Int(commandLine.get(2));
			int y = string2Int(commandLine.get(3));
			int width = string2Int(commandLine.get(4));
			int height = string2Int(commandLine.get(5));
			Color color = getCommandColor(currentCommand);
			// The rectangle is enlarged by 5 pixels on each side so its outline does not cover the
			// target area.
			drawRectangle(image, x-5, y-5, width+10, height+10, color, 4f, 10);
			return true;
		}else
			return false;
		
		return false;
	}
	
	/**
	 * Wait and verify commands take precedence, then selection commands; anything else gets the
	 * move colour.
	 */
	private static Color getCommandColor(String currentCommand) {
		if(isWaitOrVerifyCommand(currentCommand))
			return ScriptLogger.verifyRectangleColor;
		else if(isSelectionCommand(currentCommand))
			return ScriptLogger.selectionRectangleColor;
		else
			return ScriptLogger.moveRectangleColor;
	}
	
	/**
	 * Draws onto the image itself and returns the same object; the oval's bounds are the centre
	 * minus and plus each radius.
	 */
	public static BufferedImage drawOval(BufferedImage image, int centerX, int centerY, Color color, int radiusX, int radiusY, float stroke)
	{
		Graphics2D g2 =image.createGraphics();  
        g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);  
        g2.setColor(color);  
        g2.setStroke(new BasicStroke(stroke));  
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawOval(centerX-radiusX, centerY-radiusY, radiusX*2, radiusY*2);  
		g2.dispose();
		return image;
	}
	
	/**
	 * arc is used for both the horizontal and vertical corner rounding.
	 */
	public static BufferedImage drawRectangle(BufferedImage image, int x, int y, int width, int height, Color color, float stroke, int arc){
		Graphics2D g2 =image.createGraphics();  
        g2.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);  
        g2.setColor(color);  
        g2.setStroke(new BasicStroke(stroke));  
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawRoundRect(x, y, width, height, arc, arc);  
		g2.dispose();
		return image;
	}
	
	/**
	 * Annotation applies only for two, four or six tokens, a known command first and an image file
	 * second.
	 */
	public static boolean isValidParameters(List<String> commandLine){
		if(commandLine.size() != 2 && commandLine.size() != 4 && commandLine.size() != 6)
			return false;
		
		String command = commandLine.get(0);
		if(!isValidCommand(command))
			return false;
		
		if(isImage(commandLine.get(1)))
			return true;
		return false;
	}
	
	private static boolean isValidCommand(String checkCommand){
		for (String command: commands) {
			if (command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isMoveOrSelectionCommand(String checkCommand) {
		if(!isMoveCommand(checkCommand) && !isSelectionCommand(checkCommand))
			return false;
		return true;
	}
	
	public static boolean isMoveCommand(String checkCommand){
		for (String command: moveCommands) {
			if (command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isWaitOrVerifyCommand(String checkCommand){
		for (String command: waitAndVerifyCommands) {
			if (command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isSelectionCommand(String checkCommand){
		for (String command: selectionCommands) {
			if (command.equalsIgnoreCase(checkCommand)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the first character is a sign and the rest are digits, as in "+15" or "-3". "15"
	 * is false and is treated as a percentage. An empty string or a lone sign also returns true,
	 * and string2Int then turns it into 0.
	 */
	private static boolean isRelativeIntString(String s) {
		String text = s.trim();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i == 0) {
				if (!(c == '-' || c == '+')) {
					return false;
				}
			} else {
				if (!Character.isDigit(c)) {
					return false;
				}
			}
		}
		return true;
	}

	private static int string2Int(String s) {
		return string2Int(s, 0);
	}
	
	/**
	 * An empty string returns 0 regardless of otherwise; a leading '+' is stripped before parsing,
	 * and unparsable text returns otherwise.
	 */
	private static int string2Int(String s, int otherwise) {
		String text = s.trim();
		if (text.length() == 0) {
			return 0;
		}
		char c = text.charAt(0);
		if (c == '+') {
			text = text.substring(1);
		}
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return otherwise;
		}
	}
	
	/**
	 * Returns null for a non-image extension, a missing file or a read error; ImageIO.read also
	 * returns null for formats it cannot decode.
	 */
	public BufferedImage loadImage(String filename) {
		if (isImage(filename)) {
			try {
				File file = new File(filename);
				if (!file.exists()) {
					return null;
				}
				return ImageIO.read(file);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * True only when both dimensions are multiples of 100; for example, 300x200 qualifies and
	 * 300x250 does not.
	 */
	private static boolean isAiImage(BufferedImage image){
		if(image.getWidth() % 100 == 0 && image.getHeight() % 100 == 0){
			return true;
		}
		return false;
	}

	/**
	 * Returns the array itself, not a copy, so changing its elements changes what isValidCommand
	 * accepts.
	 */
	public static String[] getCommands() {
		return commands;
	}
}
