/*
 * Collects the runs of one script as TestStat entries in the order they are added, and works out
 * its totals from them on every call. A passed run is one with no failed steps, the failed runs
 * are the rest, and the latest run is the last one added. Instances sort by script filename,
 * ignoring case.
 */
package veldavik;

import java.util.ArrayList;
import java.util.List;

/**
 * The runs of one script, in file order.
 */
public class ScriptStat implements Comparable<ScriptStat> {

	private String scriptFilename;
	private List<TestStat> testStatHistory = new ArrayList<TestStat>();

	public ScriptStat(String scriptFilename) {
		this.scriptFilename = scriptFilename;
	}

	public void addTestStat(TestStat testStat) {
		testStatHistory.add(testStat);
	}

	public String getScriptFilename() {
		return scriptFilename;
	}

	public List<TestStat> getTestStatHistory() {
		return testStatHistory;
	}

	public int getNoTests() {
		return testStatHistory.size();
	}

	public int getNoTestsPassed() {
		int passed = 0;
		for (TestStat testStat : testStatHistory) {
			if (testStat.isPassed()) {
				passed++;
			}
		}
		return passed;
	}

	public int getNoTestsFailed() {
		return getNoTests() - getNoTestsPassed();
	}

	public boolean isLatestTestPassed() {
		// With no runs recorded this answers false instead of reading past an empty list.
		return testStatHistory.size() > 0 && testStatHistory.get(testStatHistory.size() - 1).isPassed();
	}

	public int compareTo(ScriptStat other) {
		return scriptFilename.compareToIgnoreCase(other.scriptFilename);
	}
}
