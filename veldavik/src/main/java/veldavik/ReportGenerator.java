package veldavik;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 *	Generate script test reports from log files
 */
public class ReportGenerator
{
    private static final String PARAMETER_PROPERTIES_FILE = "parameter.properties";
    
    private static Properties parameterProperties = null;
    private Set<String> stepsReportsInProgress = new HashSet<String>();
    
    /**
     * All of these paths are relative to the process working directory.
     */
    private String testHistoryFilename = "logs/test_history.csv";
    private String testHistoryBackupFilename = "logs/test_history_backup.csv";
    private String testStepsFilename = "logs/test_steps.csv";
    private String testStepsBackupFilename = "logs/test_steps_backup.csv";
	
    private String testSummaryFilename = "reports/test_summary.htm";
    private String testStepDurationFilename = "reports/test_step_duration.htm";
    	
    private String testSummaryTemplateFilename = "report_templates/test_summary_template.htm";
    private String testStepDurationTemplateFilename = "report_templates/test_step_duration_template.htm";
    private String testHistoryTemplateFilename = "report_templates/test_history_template.htm";
	
    /**
     *	Create the test summary report for all the scripts
     *
     * @return True if successful, or False otherwise
     */
    public boolean createTestSummaryReport()
    {
        Hashtable<String,ScriptStat> testHistory = loadTestHistory();
        if(testHistory == null)
        {
            return false;
        }

        StringBuffer table = new StringBuffer();

        List<ScriptStat> scriptStatList = new ArrayList<ScriptStat>();
        Enumeration<ScriptStat> scriptStatEnum = testHistory.elements();
        while(scriptStatEnum.hasMoreElements())
        {
            scriptStatList.add(scriptStatEnum.nextElement());
        }
        Collections.sort(scriptStatList);
        for(ScriptStat scriptStat : scriptStatList)
        {
            // Rows with a blank script name are left out of both the table and the per-script
            // reports.
            if(!"".equals(scriptStat.getScriptFilename().trim()))
            {
                String link = scriptStat.getScriptFilename() + ".htm";

                table.append("<tr>");
                table.append("<td><a href=\"" + link + "\">" + scriptStat.getScriptFilename() + "</a></td>");
                table.append("<td>" + scriptStat.getNoTests() + "</td>");
                table.append("<td>" + scriptStat.getNoTestsPassed() + "</td>");
                table.append("<td>" + scriptStat.getNoTestsFailed() + "</td>");
                // The last column reflects only the latest run, not the pass or fail totals.
                if(scriptStat.isLatestTestPassed())
                {
                    table.append("<td class=\"green\">Passed</td>");
                }
                else
                {
                    table.append("<td class=\"red\">Failed</td>");
                }
                table.append("</tr>");

                // Each script's history page is written as a side effect of the summary, and its
                // result is ignored.
                createTestHistoryReport(scriptStat);
            }
        }

        String template = loadTextFile(testSummaryTemplateFilename);
        if(template == null)
        {
            return false;
        }

        String testSummaryReport = replaceAllStrings(template,"ID_REPORT_TABLE_ROWS",table.toString());
        return saveTextFile(testSummaryFilename,testSummaryReport);
    }
	
    /**
     *	Create the html test history report for a particular script
     *
     * @param script The script filename
     *
     * @return True if successful, or False otherwise
     */
    public boolean createTestHistoryReport(String script)
    {
        Hashtable<String,ScriptStat> testHistory = loadTestHistory();
        if(testHistory == null)
        {
            return false;
        }

        // Keys are lowercase bare file names, so a lookup is case-insensitive. A path that
        // includes folders finds nothing and returns false.
        ScriptStat scriptStat = testHistory.get(script.toLowerCase());
        if(scriptStat == null)
        {
            return false;
        }

        return createTestHistoryReport(scriptStat);
    }

    /**
     *	Create the html test history report for a particular script
     *
     * @param scriptStat The test statistics for the script
     *
     * @return True if successful, or False otherwise
     */
    private boolean createTestHistoryReport(ScriptStat scriptStat)
    {
        String template = loadTextFile(testHistoryTemplateFilename);
        if(template == null)
        {
            return false;
        }

        StringBuffer table = new StringBuffer();

        List<TestStat> testStatHistory = scriptStat.getTestStatHistory();
        for(TestStat testStat : testStatHistory)
        {
            int noPassed = testStat.getNoPassed();
            int noFailed = testStat.getNoFailed();
            String td;
            // A run is marked red when it has any failure, however many steps passed.
            if(noFailed > 0)
            {
                td = "<td class=\"red\">";
            }
            else
            {
                td = "<td class=\"green\">";
            }
            // Date and time are written out by toLocalDate and toLocalTime in the browser. These
            // functions have to come from the template text, since the rows only call them.
            String localDate = "<script type=\"text/javascript\">document.write(toLocalDate(\"" + testStat.getDate() + "\"));</script>";
            String localTime = "<script type=\"text/javascript\">document.write(toLocalTime(\"" + testStat.getTime() + "\"));</script>";
            // Colons in the time are changed to dashes so the result can be used in a file name.
            // For example, "10:15:30" becomes "10-15-30".
            String dateTime = testStat.getDate() + "_" + testStat.getTime().replace(':','-');
            String url = scriptStat.getScriptFilename() + "_" + dateTime + ".htm";
            String link = "<a href=\"" + url + "\">";

            table.append("<tr>");
            table.append(td + link + localDate + "</a></td>");
            table.append(td + link + localTime + "</a></td>");
            table.append(td + noPassed + "</td>");
            table.append(td + noFailed + "</td>");
            table.append("</tr>");
        }

        // The file name goes in before the table rows, so token text inside the rows is not
        // scanned for ID_REPORT_FILENAME.
        String testSummaryReport = replaceAllStrings(template,"ID_REPORT_FILENAME",scriptStat.getScriptFilename());
        testSummaryReport = replaceAllStrings(testSummaryReport,"ID_REPORT_TABLE_ROWS",table.toString());
        return saveTextFile("reports/" + scriptStat.getScriptFilename() + ".htm",testSummaryReport);
    }
	
    /**
     *	Load the test history log file for all scripts
     *
     * @return A hashtable containing test history statistics, else null if unsuccessful
     */
    private Hashtable<String,ScriptStat> loadTestHistory()
    {
        try
        {
            Hashtable<String,ScriptStat> testHistory = new Hashtable<String,ScriptStat>();

            CSVReader csvReader = new CSVReader(testHistoryFilename);
            while(csvReader.hasNext())
            {
                Properties p = csvReader.next();
                // A row with no Script column gets an empty file name. Such rows are grouped here
                // but skipped when the report is written.
                String scriptPath = p.getProperty("Script","");
                String scriptFilename =  getFilename(scriptPath);
                String date = p.getProperty("Date","");
                String time = p.getProperty("Time","");
                // A non-numeric Passed or Failed value throws, and the catch below then turns the
                // whole load into null.
                int passed = Integer.parseInt(p.getProperty("Passed","0"));
                int failed = Integer.parseInt(p.getProperty("Failed","0"));

                TestStat testStat = new TestStat(scriptPath,scriptFilename,date,time,passed,failed);

                // Rows are grouped by lowercase file name only. Scripts with the same name in
                // different folders merge into one ScriptStat, which keeps the casing of the first
                // row seen.
                String scriptFilenameLower = scriptFilename.toLowerCase();
                ScriptStat scriptStat = testHistory.get(scriptFilenameLower);
                if(scriptStat == null)
                {
                    scriptStat = new ScriptStat(scriptFilename);
                    testHistory.put(scriptFilenameLower,scriptStat);
                }
                scriptStat.addTestStat(testStat);
            }

            return testHistory;
        }
        catch(Exception e)
        {
            return null;
        }
    }
	
    /**
     *	Create the test script steps duration report for all scripts
     *
     * @return True if successful, or False otherwise
     */
    public boolean createTestStepDurationReport()
    {
        List<StepStat> testSteps = loadTestSteps();
        if(testSteps == null)
        {
            return false;
        }

        StringBuffer table = new StringBuffer();

        Collections.sort(testSteps);
        for(StepStat testStep : testSteps)
        {
            if(!"".equals(testStep.getScriptFilename().trim()))
            {
                String link = testStep.getScriptFilename() + ".htm";

                table.append("<tr>");
                table.append("<td><a href=\"" + link + "\">" + testStep.getScriptFilename() + "</a></td>");
                table.append("<td>" + testStep.getStep() + "</td>");
                table.append("<td>" + testStep.getNoDurations() + "</td>");
                table.append("<td>" + testStep.getMinDuration() + "</td>");
                table.append("<td>" + testStep.getAverageDuration() + "</td>");
                table.append("<td>" + testStep.getMaxDuration() + "</td>");
                table.append("</tr>");
            }
        }

        String template = loadTextFile(testStepDurationTemplateFilename);
        if(template == null)
        {
            return false;
        }

        String testSummaryReport = replaceAllStrings(template,"ID_REPORT_TABLE_ROWS",table.toString());
        return saveTextFile(testStepDurationFilename,testSummaryReport);
    }
	
    /**
     *	Load the test script steps log file for all scripts
     *
     * @return A list of test steps, else null if unsuccessful
     */
    private List<StepStat> loadTestSteps()
    {
        try
        {
            Hashtable<String,StepStat> testStepsHashtable = new Hashtable<String,StepStat>();
            List<StepStat> testSteps = new ArrayList<StepStat>();

            CSVReader csvReader = new CSVReader(testStepsFilename);
            while(csvReader.hasNext())
            {
                Properties p = csvReader.next();
                String scriptPath = p.getProperty("Script","");
                String scriptFilename =  getFilename(scriptPath);
                String step = p.getProperty("Step","");
                String date = p.getProperty("Date","");
                String time = p.getProperty("Time","");
                long duration = Long.parseLong(p.getProperty("Duration","0"));

                // The key is the lowercase file name joined to the lowercase step name. The first
                // row for a key supplies the path, date and time, and later rows add only their
                // duration.
                String compareString = scriptFilename.toLowerCase() + step.toLowerCase();
                StepStat existingStep = testStepsHashtable.get(compareString);
                if(existingStep == null)
                {
                    StepStat stat = new StepStat(scriptPath,scriptFilename,step,date,time,duration);
                    testStepsHashtable.put(compareString,stat);
                    // The list keeps the first-seen order of steps, and the Hashtable is used only
                    // to find repeats.
                    testSteps.add(stat);
                }
                else
                {
                    existingStep.addDuration(duration);
                }
            }

            return testSteps;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     *  Load a text file into a string.
     *
     *  @param filePath Path to file
     *
     *  @return The text file on success, or null on failure
     */
    private static String loadTextFile(String filePath)
    {
        // Read the text file
        StringBuffer buf = new StringBuffer();
        // The file is read as UTF-8, and lines are joined with '\n' with one after the last
        // line, even if the file had none.
        try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"UTF8")))
        {
            String str;
            while ((str = in.readLine()) != null)
            {
                buf.append(str);
                buf.append('\n');
            }
        }
        catch (Exception e)
        {
            return null;
        }

        return buf.toString();
    }

    /**
     *  Save a string to a text file
     *
     * 	@param filename The filename where data is saved
     * 	@param text The string to save to file
     *
     *  @return True on success, or False on failure
     */
    private boolean saveTextFile(String filename,String text)
    {
        if(text == null)
        {
            return false;
        }

        File file = new File(filename);
        // An existing read-only file is left alone, and false is returned instead of trying to
        // overwrite it.
        if(file.exists() && !file.canWrite())
        {
            return false;
        }

        // Save the text file
        FileOutputStream o = null;
        try
        {
            // false means the file is truncated and overwritten, not appended to.
            o = new FileOutputStream(filename,false);
            FileDescriptor fd = o.getFD();

            // Line endings are converted to CRLF and the text is encoded as UTF-8.
            o.write(addCarriageReturns(text).getBytes("UTF-8"));
            o.flush();

            // The data is forced to the storage device before close, so the report exists on disk
            // when this method returns.
            fd.sync();
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (o != null)
                {
                    o.close();
                }
            }
            catch (Exception e) { }
        }

        return true;
    }

    /**
     * Add Carriage Returns
     */
    private static String addCarriageReturns(String s)
    {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
                case '\n':
                buf.append("\r\n");
                break;

                // Existing CR characters are dropped so that "\r\n" input becomes one "\r\n" and
                // not "\r\r\n".
                case '\r':
                // Omit
                break;

                default:
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Replace all instances of strings
     */
    private static String replaceAllStrings(String text,String from,String to)
    {
        String notReplaced = text;
        for(int i=0; i<1000; i++)
        {
            String replaced = replaceString(notReplaced,from,to);
            // The identity check works because replaceString hands back the very same String
            // object when nothing matched. One occurrence is replaced per pass, and the 1000-pass
            // cap ends the loop even when the replacement text itself contains the token being
            // replaced.
            if(replaced == notReplaced)
            {
                return replaced;
            }
            notReplaced = replaced;
        }
        return notReplaced;
    }

    /**
     * Replace instances of strings
     */
    private static String replaceString(String text,String from,String to)
    {
        int fromPos = text.indexOf(from);
        if(fromPos != -1)
        {
            int len = from.length();
            // toPos is inclusive. For text "abcXYZdef" and from "XYZ", fromPos is 3, len is 3 and
            // toPos is 5, so the pieces kept are "abc" and "def".
            int toPos = (fromPos + len) - 1;

            return replaceString(text,to,fromPos,toPos);
        }
        return text;
    }

    /**
     * Replace instances of strings
     */
    private static String replaceString(String text,String insert,int start,int end)
    {
        String firstPart = text.substring(0,start);
        String lastPart = "";
        // When the match runs to the end of the text, end+1 equals the length and nothing follows
        // the insert.
        if(text.length() > end+1)
        {
            lastPart = text.substring(end+1);
        }
        return firstPart + insert + lastPart;
    }
    
    
    /**
     *	Backup the test history file
     *
     *	@return True on success, or False on failure
     */
    public boolean backupTestHistory()
    {
        return copy(testHistoryFilename,testHistoryBackupFilename);
    }
    
    /**
     *	Reset the test history file, saving a copy of backup
     *
     *	@return True on success, or False on failure
     */
    public boolean resetTestHistory()
    {
        // The log is cleared only after the backup copy succeeds, so a failed backup never loses
        // history. A missing log file makes the backup, and therefore the reset, fail.
        if(backupTestHistory())
        {
            return saveTextFile(testHistoryFilename,"");
        }
        return false;
    }
    
    /**
     *	Backup the test steps file
     *
     *	@return True on success, or False on failure
     */
    public boolean backupTestSteps()
    {
        return copy(testStepsFilename,testStepsBackupFilename);
    }

    /**
     *	Reset the test steps file, saving a copy of backup
     *
     *	@return True on success, or False on failure
     */    
    public boolean resetTestSteps()
    {
        // The log is cleared only after a successful backup, as in resetTestHistory.
        if(backupTestSteps())
        {
            return saveTextFile(testStepsFilename,"");
        }
        return false;
    }

    /**
     *	Copy a file
     *
     * 	@param from_name File path to copy from
     * 	@param to_name Destination file path to copy to
     *
     *	@return True on success, or False on failure
     */
    private static boolean copy(String from_name, String to_name)
    {
        try
        {
            File from_file = new File(from_name);
            File to_file = new File(to_name);

            // Copying a file onto itself is refused, because opening the destination would
            // truncate the source before it is read.
            if(from_file.getCanonicalPath().equals(to_file.getCanonicalPath()))
            {
                return false;
            }
            if(!from_file.exists())
            {
                return false;
            }
            if(!from_file.isFile())
            {
                return false;
            }
            if(!from_file.canRead())
            {
                return false;
            }

            FileInputStream from = null;
            FileOutputStream to = null;
            try
            {
                from = new FileInputStream(from_file);
                // An existing destination file is overwritten.
                to = new FileOutputStream(to_file);
                byte[] buffer = new byte[4096];
                int bytes_read;

                while ((bytes_read = from.read(buffer)) != -1)
                {
                    to.write(buffer, 0, bytes_read); // write
                }
            }
            finally
            {
                if (from != null)
                {
                    try
                    {
                        from.close();
                    }
                    catch (IOException e)
                    {
                        ;
                    }
                }
                if (to != null)
                {
                    try
                    {
                        to.close();
                    }
                    catch (IOException e)
                    {
                        ;
                    }
                }
            }

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }



    /**
     *	Create the html test steps report for a particular script
     *
     * @param scriptFilename The script filename or path
     *
     * @return True if successful, or False otherwise
     */
    public boolean createTestStepsReport(String scriptFilename)
    {
        // Load the application parameters.
        if(parameterProperties == null)
        {
            // The path is resolved against the process working directory.
            try(FileInputStream in = new FileInputStream(PARAMETER_PROPERTIES_FILE))
            {
                // The parameters are loaded once into a static field and shared by every
                // ReportGenerator. The field is set only after a load that succeeds, so a missing
                // file is tried again on the next call.
                Properties properties = new Properties();
                properties.load(in);
                parameterProperties = properties;
            }
            catch(Exception e)
            {
                return false;
            }
        }

        String scriptText = loadTextFile(scriptFilename);
        if(scriptText == null)
        {
            return false;
        }

        // The script counts as being built too, so a Call back to it is only linked.
        String reportFilename = getFilename(scriptFilename);
        stepsReportsInProgress.add(reportFilename);
        boolean written = createTestStepsReport(scriptFilename,scriptText);
        stepsReportsInProgress.remove(reportFilename);
        return written;
    }

    /**
     *	Create the html test steps report for a particular script
     *
     * @param filename The script filename or path
     * @param text The script text
     *
     * @return True if successful, or False otherwise
     */
    private boolean createTestStepsReport(String filename,String text)
    {
        StringBuffer table = new StringBuffer();

        // parameterProperties must already be loaded by the public createTestStepsReport before
        // this runs. It is copied here, not changed.
        Properties scriptParameters = getReplaceParameters(filename);

        // The -1 limit keeps trailing empty strings, such as the one after the final newline added
        // by loadTextFile. These give no row because their line stays empty.
        String[] lines = text.split("\n",-1);
        int lineNo = 0;
        while(lineNo < lines.length)
        {
            String nextLine = lines[lineNo];

            boolean comment = nextLine.trim().startsWith("//");

            // Tokens are split on spaces outside double quotes, with the quotes kept, and
            // backslash escapes are honoured. Blank tokens from repeated spaces are dropped.
            List<String> commandLine = splitString(nextLine.trim(),' ','\"','\"',false,true,true);

            String command = null;
            String line = "";

            // Record initial white space of code.
            String initialWhitespace = getInitialWhitespace(nextLine);
            // Leading indentation is kept as HTML spaces: a tab becomes three &nbsp; and a space
            // becomes one.
            for(int i=0; i<initialWhitespace.length(); i++)
            {
                char c = initialWhitespace.charAt(i);
                if(c == '\t')
                {
                    line += "&nbsp;&nbsp;&nbsp;";
                }
                else
                {
                    line += "&nbsp;";
                }
            }

            if(!comment)
            {
                for(String parameter : commandLine)
                {
                    // trimmedParameter has its quotes removed and is used for type tests and
                    // display. parameter keeps its quotes so they can be put back around links.
                    String trimmedParameter = unquote(parameter.trim()).trim();

                    if(command == null)
                    {
                        // The first parameter is the command.
                        String possibleCommand = parameter.trim();
                        command = isCommand(possibleCommand);
                        if(command != null)
                        {
                            // Bold text shows the word as written in the script, not the spelling
                            // returned by isCommand.
                            line += "<b>" + trimmedParameter + "</b>";
                        }
                        else if(trimmedParameter.length() > 0)
                        {
                            if(isImage(trimmedParameter))
                            {
                                String filepath = replaceParameters(trimmedParameter,scriptParameters);
                                // The script line number is prefixed to the file name, so each
                                // line gets its own image file. For example, line 12 with
                                // "button.png" becomes "12button.png". This keeps circles drawn
                                // for one line from showing up on another.
                                String imageFilename = (lineNo + 1) + getFilename(filepath);
                                line += "<img src=\"images/" + imageFilename + "\"/>";
                                
                                BufferedImage image = loadImage(filepath);
                                if(image != null)
                                {
                                    // Only images whose width and height are both multiples of 100
                                    // get a circle drawn. The line is split again without quotes
                                    // so drawCircle receives bare arguments.
                                    if(isAiImage(image))
                                    {
                                        List<String> trimmedCommandLine = splitString(nextLine.trim(),' ','\"','\"',false,false,true);
                                        ScriptLogger.drawCircle(trimmedCommandLine,image);
                                    }
                                    // The bytes written are always PNG, even when imageFilename
                                    // keeps a .jpg or .gif extension.
                                    savePngImage(image,"reports/images/" + imageFilename);
                                }
                            }
                            else
                            {
                                if(isScript(trimmedParameter) || isData(trimmedParameter) || isUrl(trimmedParameter))
                                {
                                    // For a quoted link, the quotes are placed outside the anchor
                                    // and only the inner text is resolved.
                                    if(parameter.startsWith("\"") && parameter.endsWith("\""))
                                    {
                                        String link = parameter.substring(1,parameter.length()-1);
                                        line += "\"" + createStepLink(link,scriptParameters) + "\"";
                                    }
                                    else
                                    {
                                        line += createStepLink(parameter,scriptParameters);
                                    }
                                }
                                else
                                {
                                    line += escapeHtml(parameter);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Not the first parameter.
                        if(trimmedParameter.length() > 0)
                        {
                            if(isImage(trimmedParameter))
                            {
                                String filepath = replaceParameters(trimmedParameter,scriptParameters);
                                String imageFilename = (lineNo + 1) + getFilename(filepath);
                                line += "<img src=\"images/" + imageFilename + "\"/>";
                                
                                BufferedImage image = loadImage(filepath);
                                if(image != null)
                                {
                                    if(isAiImage(image))
                                    {
                                        List<String> trimmedCommandLine = splitString(nextLine.trim(),' ','\"','\"',false,false,true);
                                        ScriptLogger.drawCircle(trimmedCommandLine,image);
                                    }
                                    savePngImage(image,"reports/images/" + imageFilename);
                                }
                            }
                            else
                            {
                                if(isScript(trimmedParameter) || isData(trimmedParameter) || isUrl(trimmedParameter))
                                {
                                    if(parameter.startsWith("\"") && parameter.endsWith("\""))
                                    {
                                        String link = parameter.substring(1,parameter.length()-1);
                                        line += "\"" + createStepLink(link,scriptParameters) + "\"";
                                    }
                                    else
                                    {
                                        line += createStepLink(parameter,scriptParameters);
                                    }
                                }
                                else
                                {
                                    line += escapeHtml(parameter);
                                }
                            }
                        }
                    }
                    line += " ";
                }
            }
            else
            {
                // A comment line is shown whole in italics. Its leading whitespace appears twice,
                // once as &nbsp; entities and once as the raw text.
                line += "<i>" + escapeHtml(nextLine) + "</i>";
            }

            // Only add a line to the report if it contains text.
            if(line.trim().length() > 0)
            {
                table.append("<tr>");
                table.append("<td>" + line.trim() + "</td>");
                table.append("</tr>");
            }

            lineNo++;
        }

        String template = loadTextFile("report_templates/test_steps_template.htm");
        if(template == null)
        {
            return false;
        }

        String filenameOnly = getFilename(filename);

        // The file name is substituted before the rows go in, so row text is never searched for
        // ID_REPORT_FILENAME.
        String testRunReport = replaceAllStrings(template,"ID_REPORT_FILENAME",filenameOnly);
        testRunReport = replaceAllStrings(testRunReport,"ID_REPORT_TABLE_ROWS",table.toString());

        // Step reports are named after the bare file name, so scripts with the same name in
        // different folders write to the same report.
        String reportFilename = "reports/" + filenameOnly + "_steps.htm";

        return saveTextFile(reportFilename, testRunReport);
    }

    /**
     * Script text is shown as text, so "a < b" is not read as markup.
     */
    private static String escapeHtml(String text)
    {
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
    }

    /**
     * Create a report link for a script, data file or URL step parameter
     */
    private String createStepLink(String link,Properties scriptParameters)
    {
        // Parameters are expanded first. For example, "{ScriptFolder}/sub.txt" resolves against
        // the folder of the script being reported.
        String reportFilepath = replaceParameters(link,scriptParameters);

        String reportLink = reportFilepath;
        if(isScript(reportFilepath.trim()))
        {
            String reportFilename = getFilename(reportFilepath);

            // A linked script gets its own steps report, built recursively with its text. If that
            // script cannot be read, the link points at the raw path. A script whose report is
            // already being built, as when scripts call each other, is only linked.
            String scriptText = loadTextFile(reportFilepath);
            if(scriptText != null)
            {
                if(stepsReportsInProgress.add(reportFilename))
                {
                    createTestStepsReport(reportFilepath,scriptText);
                    stepsReportsInProgress.remove(reportFilename);
                }
                reportLink = reportFilename + "_steps.htm";
            }
        }
        else if(isData(reportFilepath.trim()))
        {
            String reportFilename = getFilename(reportFilepath);
            // Data files are copied into reports/ so the link resolves relative to the report
            // page.
            String destFilepath = "reports/" + reportFilename;
            copy(reportFilepath,destFilepath);
            reportLink = reportFilename;
        }

        return "<a href=\"" + reportLink + "\">" + reportFilepath + "</a>";
    }

    /**
     * Get initial white space in a string
     */
    private String getInitialWhitespace(String text)
    {
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i<text.length(); i++)
        {
            // Only tabs and spaces count as indentation.
            if(text.charAt(i) != '\t' && text.charAt(i) != ' ')
            {
                return buffer.toString();
            }
            buffer.append(text.charAt(i));
        }
        return buffer.toString();
    }
    
    /**
     *  Tests if an image's width and height are multiples of 100 - which means it came from the AI.
     *
     *  @param image An image
     *
     *  @return True if AI image, otherwise False
     */
    private static boolean isAiImage(BufferedImage image)
    {
        // A dimension of 200 or 300 passes, while 250 does not.
        if(image.getWidth() % 100 == 0 && image.getHeight() % 100 == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     *  Save an image as a PNG file
     *
     *  @param image The image to save
     *  @param filepath The file path to save the image to
     *
     *  @return True on success, otherwise False
     */
    private boolean savePngImage(BufferedImage image,String filepath)
    {
        try
        {
            ImageIO.write(image, "png", new File(filepath));
        }
        catch(Exception e)
        {
            System.out.println("Failed to save image: " + e.toString());
            return false;
        }
                
        return true;
    }

    /**
     *	Load an image file into a variable
     *
     * 	@param filename File path to load from
     *
     *	@return A BufferedImage containing the image file, or null on error
     */
    public BufferedImage loadImage(String filename)
    { 
        // Images are recognised by file extension only. A missing file, or one ImageIO cannot
        // decode, gives null.
        if(isImage(filename))
        {
            try
            {
                File file = new File(filename);
                if(!file.exists())
                {
                    return null;
                }

                return ImageIO.read(file);
            }
            catch(Exception e)
            {
                return null;
            }			
        }
        return null;
    }
    
    /**
     * Tests if a string is a valid command
     */
    private String isCommand(String commandName)
    {
        // Built-in commands are checked before custom classes, and matching ignores case. The
        // spelling returned is the one from the list.
        for(int i=0; i<ScriptLogger.getCommands().length; i++)
        {
            String command = ScriptLogger.getCommands()[i];
            if(commandName.equalsIgnoreCase(command))
            {
                return command;
            }
        }

        List<String> customClasses = ScriptRunner.getCustomClasses();
        for(int i=0; i<customClasses.size(); i++)
        {
            String command = customClasses.get(i);
            if(commandName.equalsIgnoreCase(command))
            {
                return command;
            }
        }

        return null;
    }

    /**
     * Get the script parameters.
     */
    private Properties getReplaceParameters(String scriptPath)
    {
        Properties parameters = new Properties();
    	// The global parameters are copied first, and ImageFolder and ScriptFolder then override
    	// any values of the same name from the properties file.
    	parameters.putAll(parameterProperties);
        
        parameters.put("ImageFolder","reports/images");
        if(scriptPath != null)
        {
            parameters.put("ScriptFolder",getPath(scriptPath));
        }

        return parameters;
    }
	
    /**
     * Replace parameter names with values in the text
     *
     * 	@param text A string containing parameters
     * 	@param parameters A set of parameters and values
     *
     * 	@return A string with all the parameters in the string replaced with values
     */
    public static String replaceParameters(String text,Properties parameters)
    {
        if(parameters == null)
        {
            return text;
        }

        // Keys and values come from two separate enumerations of the same unchanged Hashtable,
        // which walk the entries in the same order. Each "{key}" is replaced by its value. For
        // example, "{ImageFolder}/ok.png" becomes "reports/images/ok.png".
        Enumeration keys = parameters.keys();
        Enumeration values = parameters.elements();

        while(keys.hasMoreElements() && values.hasMoreElements())
        {
            // The casts assume every key and value is a String, as Properties.load produces.
            String key = (String)keys.nextElement();
            String value = (String)values.nextElement();

            text = replaceAllStrings(text,"{" + key + "}",value);
        }

        return text;
    }
	
    /**
     *  Get the path of a file.
     *
     * 	@param filepath The file path to get the path from
     *
     * 	@return The path of the file
     */
    public static String getPath(String filepath)
    {
        if((filepath == null) || (filepath.length() == 0))
        {
            return "";
        }

        File file = new File(filepath);
        String path = file.getParent();
        // A bare file name has no parent: it lies in the working folder, which is ".".
        if(path == null)
        {
            return ".";
        }

        String relPath = getRelativeFilePath(path);

        return relPath.length() > 0 ? relPath : ".";
    }

    /**
     *  Get a relative file path from the current directory path.
     *
     *	@param filepath The absolute file path
     * 	@return The file path relative to the current working directory
     */
    private static String getRelativeFilePath(String filepath)
    {
        String currentDir = getCurrentDir();
        if(currentDir == null)
        {
            return filepath;
        }

        File currentFile = new File(currentDir);
        File filepathFile = new File(filepath);
        try
        {
            String currentFileCan = currentFile.getCanonicalPath();
            String filepathFileCan = filepathFile.getCanonicalPath();
            // The match is on canonical path prefixes. With a working directory of /home/u/proj,
            // /home/u/proj/scripts/sub becomes "scripts/sub". Paths outside the working directory,
            // such as /home/u/proj-tests, are returned unchanged.
            if(!filepathFileCan.equals(currentFileCan) && !filepathFileCan.startsWith(currentFileCan + File.separator))
            {
                return filepath;
            }

            // The leading separator left after cutting off the prefix is removed, and backslashes
            // are turned into forward slashes for use in web links.
            return forwardSlash(removeLeadingSlash(filepathFileCan.substring(currentFileCan.length())));
        }
        catch(Exception e)
        {
            return filepath;
        }
    }

    /**
     * Return the current working directory.
     */
    private static String getCurrentDir()
    {
        return System.getProperty("user.dir");
    }

    /**
     * Change back slashes to forward slashes in a file path
     */
    private static String forwardSlash(String path)
    {
        return path.replace('\\','/');
    }

    /**
     * Remove a leading slash in a file path.
     */
    private static String removeLeadingSlash(String substring)
    {
        String trimmed = substring.trim();
        // The result is trimmed only when a leading slash is removed. Otherwise the input is
        // returned as it came.
        if(trimmed.startsWith("\\") || trimmed.startsWith("/"))
        {
            return trimmed.substring(1); 
        }
        return substring;
    }
	
    /**
     *  Test if a file is an image file.
     *
     *  @param text A file path
     *
     *  @return True if an image file, otherwise False
     */
    private static boolean isImage(String text)
    {
        String unquotedText = unquote(text.trim().toLowerCase());
        if(unquotedText.endsWith(".png") ||
           unquotedText.endsWith(".gif") ||
           unquotedText.endsWith(".jpg"))
        {
            return true;
        }
        return false;
    }

    /**
     *  Test if a file is a script file.
     *
     *  @param text A file path
     *
     *  @return True if a script file, otherwise False
     */
    private static boolean isScript(String text)
    {
        String unquotedText = unquote(text.trim().toLowerCase());
        if(unquotedText.endsWith(".txt"))
        {
            return true;
        }
        return false;
    }

    /**
     *  Test if a file is a CSV data file.
     *
     *  @param text A file path
     *
     *  @return True if a CSV data file, otherwise False
     */
    private static boolean isData(String text)
    {
        String unquotedText = unquote(text.trim().toLowerCase());
        if(unquotedText.endsWith(".csv"))
        {
            return true;
        }
        return false;
    }

    /**
     *	Test if a string is a URL
     *
     * 	@param text A string to test
     *
     *	@return True if a URL, otherwise False
     */
    private static boolean isUrl(String text)
    {
        String unquotedText = unquote(text.trim().toLowerCase());
        if(unquotedText.startsWith("http://") ||
           unquotedText.startsWith("https://") ||
           unquotedText.startsWith("www."))
        {
            return true;
        }
        return false;
    }

    /**
     * Remove quotation marks from a string
     */
    private static String unquote(String text)
    {
        // A lone quote character is not treated as a quoted empty string.
        if(text.length() > 1)
        {
            if(text.startsWith("\"") && text.endsWith("\""))
            {
                return text.substring(1,text.length()-1);
            }
        }
        return text;
    }
	
    /**
     *  Split a string into a list
     *
     *  @param s The string to split
     *  @param delimiter The character delimiter to split the string on
     *  @param protectDelimiter A beginning string protection delimiter
     *  @param endProtectDelimiter An ending string protection delimiter
     *  @param addEmpty Add empty list items to list when true
     *  @param addProtection Add the string protector characters when true
     *
     *  @return List of strings
     */
    private static List<String> splitString(String s,char delimiter,char protectDelimiter,char endProtectDelimiter,boolean addEmpty,boolean addProtection)
    {
        // The sub-protectors default to the main protectors, so nested protection behaves the same
        // as top-level protection.
        return splitString(s,delimiter,protectDelimiter,endProtectDelimiter,addEmpty,addProtection,protectDelimiter,endProtectDelimiter);
    }

    /**
     *  Split a string into a list
     *
     *  @param s The string to split
     *  @param delimiter The character delimiter to split the string on
     *  @param protectDelimiter A beginning string protection delimiter
     *  @param endProtectDelimiter An ending string protection delimiter
     *  @param addEmpty Add empty list items to list when true
     *  @param addProtection Add the string protector characters when true
     *  @param escapeProtector Escape string protector characters with backslash
     *
     *  @return List of strings
     */
    private static List<String> splitString(String s,char delimiter,char protectDelimiter,char endProtectDelimiter,boolean addEmpty,boolean addProtection,boolean escapeProtector)
    {
        return splitString(s,delimiter,protectDelimiter,endProtectDelimiter,addEmpty,addProtection,protectDelimiter,endProtectDelimiter,escapeProtector);
    }

    /**
     *  Split a string into a list
     *
     *  @param s The string to split
     *  @param delimiter The character delimiter to split the string on
     *  @param protectDelimiter A beginning string protection delimiter
     *  @param endProtectDelimiter An ending string protection delimiter
     *  @param addEmpty Add empty list items to list when true
     *  @param addProtection Add the string protector characters when true
     *  @param subProtectDelimiter A beginning string protection delimiter for nested protections
     *  @param subEndProtectDelimiter An ending string protection delimiter for nested protections
     *
     *  @return List of strings
     */
    private static List<String> splitString(String s,char delimiter,char protectDelimiter,char endProtectDelimiter,boolean addEmpty,boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter)
    {
        // Backslash escaping is off for this overload.
        return splitString(s,delimiter,protectDelimiter,endProtectDelimiter,addEmpty,addProtection,subProtectDelimiter,subEndProtectDelimiter,false);
    }

    /**
     *  Split a string into a list
     *
     *  @param s The string to split
     *  @param delimiter The character delimiter to split the string on
     *  @param protectDelimiter A beginning string protection delimiter
     *  @param endProtectDelimiter An ending string protection delimiter
     *  @param addEmpty Add empty list items to list when true
     *  @param addProtection Add the string protector characters when true
     *  @param subProtectDelimiter A beginning string protection delimiter for nested protections
     *  @param subEndProtectDelimiter An ending string protection delimiter for nested protections
     *  @param escapeProtector Escape string protector characters with backslash
     *
     *  @return List of strings
     */
    private static List<String> splitString(String s,char delimiter,char protectDelimiter,char endProtectDelimiter,boolean addEmpty,boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter,boolean escapeProtector)
    {
        List<String> v = new ArrayList<String>();
        StringBuffer b = new StringBuffer();
        int isProtected = 0;
        int isSubProtected = 0;
        boolean escapeProtectorActive = false;
        for(int i=0; i<s.length(); i++)
        {
            char nextChar = s.charAt(i);

            // Under escaping, a backslash is dropped only when it comes before the delimiter or a
            // protector. For example, `a\ b` stays one token "a b", while `a\nb` keeps its
            // backslash as "a\nb".
            if(escapeProtector)
            {
                if(escapeProtectorActive)
                {
                    if(nextChar != delimiter && nextChar != protectDelimiter && nextChar != endProtectDelimiter)
                    {
                        b.append('\\');
                    }
                    b.append(nextChar);
                    escapeProtectorActive = false;
                    continue;
                }
                if(nextChar == '\\')
                {
                    escapeProtectorActive = true;
                    continue;
                }
            }

            // A delimiter splits only outside every protected region, so a quoted argument with
            // spaces stays one token.
            if(isProtected == 0 && isSubProtected == 0 && nextChar == delimiter)
            {
                // When addEmpty is false, runs of delimiters give no empty tokens. "a  b" then
                // yields ["a","b"].
                if(b.length() == 0)
                {
                    if(addEmpty)
                    {
                        v.add(b.toString());
                        b = new StringBuffer();
                    }
                }
                else
                {
                    v.add(b.toString());
                    b = new StringBuffer();
                }
            }
            else if(protectDelimiter == endProtectDelimiter && nextChar==protectDelimiter && isSubProtected == 0)
            {
                if(isProtected == 0)
                {
                    isProtected = 1;
                }
                else
                {
                    isProtected = 0;
                }
                
                if(addProtection)
                {
                    b.append(nextChar);
                }
            }
            else if(nextChar == protectDelimiter && isSubProtected == 0)
            {
                // Different start and end protectors nest: each opener counts up and each closer
                // counts down, never below zero.
                isProtected++;
                
                if(addProtection)
                {
                    b.append(nextChar);
                }
            }
            else if(nextChar == endProtectDelimiter && isSubProtected == 0)
            {
                if(isProtected > 0)
                {
                    isProtected--;
                }
                
                if(addProtection)
                {
                    b.append(nextChar);
                }
            }
            else if(nextChar == subProtectDelimiter)
            {
                isSubProtected++;
                b.append(nextChar);
            }
            else if(nextChar == subEndProtectDelimiter)
            {
                if(isSubProtected > 0)
                {
                    isSubProtected--;
                }
                b.append(nextChar);
            }
            else
            {
                b.append(nextChar);
            }
        }
        // The text after the last delimiter is flushed here. An empty string gives an empty list
        // unless addEmpty is set.
        if(b.length() == 0)
        {
            if(addEmpty)
            {
                v.add(b.toString());
            }
        }
        else
        {
            v.add(b.toString());
        }
        return v;
    }

    /**
     *	Get a filename, without it's path.
     *
     * 	@param path A file path
     *
     *	@return The filename
     */
    private static String getFilename(String path)
    {
        // Only the last path element is kept. For example, "scripts/login.txt" becomes
        // "login.txt".
        return new File(path).getName();
    }
    
    public String getTestHistoryFilename()
    {
        return testHistoryFilename;
    }
    
    public void setTestHistoryFilename(String testHistoryFilename)
    {
        this.testHistoryFilename = testHistoryFilename;
    }
    
    public String getTestHistoryBackupFilename()
    {
        return testHistoryBackupFilename;
    }
    
    public void setTestHistoryBackupFilename(String testHistoryBackupFilename)
    {
        this.testHistoryBackupFilename = testHistoryBackupFilename;
    }  
    
    public String getTestStepsFilename()
    {
        return testStepsFilename;
    }
    
    public void setTestStepsFilename(String testStepsFilename)
    {
        this.testStepsFilename = testStepsFilename;
    }
    
    public String getTestStepsBackupFilename()
    {
        return testStepsBackupFilename;
    }
    
    public void setTestStepsBackupFilename(String testStepsBackupFilename)
    {
        this.testStepsBackupFilename = testStepsBackupFilename;
    }
 
    public String getTestSummaryFilename()
    {
        return testSummaryFilename;
    }
    
    public void setTestSummaryFilename(String testSummaryFilename)
    {
        this.testSummaryFilename = testSummaryFilename;
    }
    
    public String getTestStepDurationFilename()
    {
        return testStepDurationFilename;
    }
    
    public void setTestStepDurationFilename(String testStepDurationFilename)
    {
        this.testStepDurationFilename = testStepDurationFilename;
    }
    
    public String getTestSummaryTemplateFilename()
    {
        return testSummaryTemplateFilename;
    }
    
    public void setTestSummaryTemplateFilename(String testSummaryTemplateFilename)
    {
        this.testSummaryTemplateFilename = testSummaryTemplateFilename;
    }
    
    public String getTestStepDurationTemplateFilename()
    {
        return testStepDurationTemplateFilename;
    }
    
    public void setTestStepDurationTemplateFilename(String testStepDurationTemplateFilename)
    {
        this.testStepDurationTemplateFilename = testStepDurationTemplateFilename;
    }
    
    public String getTestHistoryTemplateFilename()
    {
        return testHistoryTemplateFilename;
    }
    
    public void setTestHistoryTemplateFilename(String testHistoryTemplateFilename)
    {
        this.testHistoryTemplateFilename = testHistoryTemplateFilename;
    }
}
