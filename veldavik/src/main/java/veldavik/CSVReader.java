package veldavik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a tab-separated file whose first line names the columns. Each later non-blank line is a
 * row, given as the column names and their values; surrounding double quotes are taken off.
 */
public class CSVReader {

	private List<Properties> rows = new ArrayList<Properties>();
	private int nextRow = 0;

	/**
	 * @throws IOException when the file can't be read
	 */
	public CSVReader(String filename) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
		try {
			String[] columns = null;
			String line;
			// readLine ends a line at LF, CR or CRLF.
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				String[] values = line.split("\t", -1);
				if (columns == null) {
					columns = values;
					continue;
				}
				Properties row = new Properties();
				for (int i = 0; i < columns.length && i < values.length; i++) {
					row.setProperty(unquote(columns[i].trim()), unquote(values[i].trim()));
				}
				rows.add(row);
			}
		} finally {
			in.close();
		}
	}

	public boolean hasNext() {
		return nextRow < rows.size();
	}

	public Properties next() {
		return rows.get(nextRow++);
	}

	private static String unquote(String text) {
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}
}
