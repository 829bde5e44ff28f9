package zenvitix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ZenviTix {

    public static boolean isPassed(String text) {

        // matches() must cover the whole text, so a "Completed:" anywhere counts. getLink drops
        // line breaks, so the dots never have to cross one.
        return text.matches("(.*)Completed:(.*)");
    }

    public static String getLink(String link) {

        String line = "";
        String result = "";

        try {
            URL resultURL = new URL(link);
            Scanner in = new Scanner(resultURL.openStream());
            while (in.hasNextLine()) {
                line = in.nextLine();
                // Lines are joined with no separator, so the result has no line breaks.
                result += line;
            }
            in.close();

        } catch (MalformedURLException me) {
            System.err.println(me);
        } catch (IOException ioe) {
            System.err.println(ioe);
        }

        // This is empty if the URL is malformed or cannot be opened, and partial if reading fails
        // midway.
        return result;

    }

    public static void printToResultFile(String result, String fileName) {

        try {
            String content = result + "\n";

            File resultFile = new File(fileName);

            // Append mode lets main write the report in several pieces. It relies on
            // findFreeFileName having picked a new file.
            FileWriter fw = new FileWriter(resultFile, true);

            fw.write(content);
            fw.close();

        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    public static void removeResultFile(String fileName) {
        try {

            final File file = new File(fileName);

            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String findFreeFileName(String fileName) {

        String tempFile = fileName;
        int done = 0;
        int count = 0;

        // Prefix the name with the first counter value that gives a file not yet present
        while (done != 1) {

            count++;

            // This tries "1result.xml", then "2result.xml", and so on until a name is free.
            tempFile = count + fileName;

            try {

                final File file = new File(tempFile);
                if (!file.exists()) {
                    done = 1;
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        return tempFile;
    }

    // Escapes text for use in XML element content and attribute values
    private static String escapeXml(String text) {
        // The ampersand goes first, so entities added by the later replacements are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) {
        String host = args[0];
        String script = args[1];

        String fileName = "result.xml";

        fileName = findFreeFileName(fileName);

        String link = "http://" + host + "/" + script;

        String linkResult = getLink(link);

        String start = "<a href=";
        // Skip past the opening tag and its quote character
        int startPos = linkResult.indexOf(start) + 9;
        int stopPos = linkResult.indexOf("\"", startPos);

        // A page without a report link, such as the empty page of a service that cannot be
        // reached, leaves only the host in the report URL.
        String report = startPos < 9 || stopPos < 0 ? "" : linkResult.substring(startPos, stopPos);
        report = "http://" + host + report;
        System.out.println(host);
        System.out.println(script);
        System.out.println(report);

        // The count is always 1 because exactly one testcase element follows.
        String toFile = "<testsuite tests=\"1\">\n";
        printToResultFile(toFile, fileName);

        if (isPassed(linkResult)) {

            toFile = "<testcase classname=\"VeldaVik\" name=\"" + escapeXml(script) + "\"/>\n";
            printToResultFile(toFile, fileName);
        } else {
            toFile = "<testcase classname=\"VeldaVik\" name=\"" + escapeXml(script) + "\">\n"
                    + "<failure type=\"Failed\">" + escapeXml(report) + "</failure>"
                    + "</testcase>";
            printToResultFile(toFile, fileName);
        }
        toFile = "</testsuite>";
        printToResultFile(toFile, fileName);
    }

}
