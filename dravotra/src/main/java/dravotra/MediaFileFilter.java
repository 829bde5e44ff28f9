package dravotra;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * A file filter that uses contents of a properties file to decide whether
 * a file should be accepted or not. The keys in the properties file are
 * regular expressions - if the filename matches one of the keys in the
 * properties file, the file is accepted and shown. Keys prefixed with "-"
 * exclude matching files and directories.
 */
public class MediaFileFilter implements FileFilter {

    private Properties mimeTypeProperties = null;

    /**
     * Creates a new instance and stores the given properties.
     * @param mimeTypeProperties the configuration
     */
    public MediaFileFilter(Properties mimeTypeProperties) {
        this.mimeTypeProperties = mimeTypeProperties;
    }


    /**
     * Called by 'listFiles()'.
     */
    @Override
    public boolean accept(File f) {
        // String.matches needs the regex to match the whole short name, not just part of it.
        String name = f.getName();// short (relative) file name/directory name

        // Directories are only checked against exclude filters. Any directory that is not excluded
        // is shown, so browsing into subfolders keeps working.
        if (f.isDirectory()) {// if the file is actually a directory
            // iterate over the list of properties and identify all that
            // are not excluded by a "-" prefix...
            Enumeration<?> e = mimeTypeProperties.propertyNames();
            while (e.hasMoreElements()) {
                // Only the property keys act as filters, and the values are ignored. An invalid
                // regex throws PatternSyntaxException.
                String filter = (String) e.nextElement();
                filter = filter.trim();
                if (filter.toLowerCase().startsWith("-")) {
                    String remainingFilter = filter.substring(1).trim();
                    if (name.matches(remainingFilter)) {
                        return false;// exclude dirs that match an "exclude" filter
                    }
                }
            }
            // ...now the filename should be ok to display
            return true;
        } else {// it is an ordinary file
            // An exclude key that matches rejects the file, whatever the order of the keys.
            boolean included = false;
            Enumeration<?> e = mimeTypeProperties.propertyNames();
            while (e.hasMoreElements()) {
                String filter = (String) e.nextElement();
                filter = filter.trim();
                if (filter.toLowerCase().startsWith("-")) {
                    String remainingFilter = filter.substring(1).trim();
                    if (name.matches(remainingFilter)) {
                        return false;// exclude everything that matches an "exclude" filter
                    }
                } else if (name.matches(filter)) {
                    included = true;// else only show what matches an "include" filter
                }
            }
            // A file that matches no include key is rejected. With empty properties every file is
            // hidden, while every directory is still shown.
            return included;
        }
    }


    /**
     * Splits a string into a list and returns that list. The string is
     * split every time the given separator is found (the separator itself is
     * removed). The method returns when every part is in the list.
     * @param s the string to split
     * @param separator the character to split it by
     * @return a list with every part in one element
     */
    private static List<String> splitString(String s, char separator) {
        List<String> v = new ArrayList<>();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char nextChar = s.charAt(i);
            if (nextChar == separator) {
                v.add(b.toString());
                b = new StringBuffer();
            } else {
                b.append(nextChar);
            }
        }
        v.add(b.toString());
        return v;
    }

}
