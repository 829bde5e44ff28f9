/*
 * Unit tests that build small inputs in place, including a temporary tab-separated file for
 * CSVReader, and check the parsed values, the counts derived by ScriptStat and StepStat, and how
 * Box, ScriptStat and StepStat sort.
 */
package veldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The rules of the log readers and the statistics the reports are built from.
 */
public class LogDataTest {

	@Test
	public void csvReaderReadsQuotedTabSeparatedRows() throws Exception {
		File file = File.createTempFile("log", ".csv");
		file.deleteOnExit();
		// The header row names the properties. The quoted first field keeps its space but loses
		// its quotes, and the blank line gives no row, since the next call already returns c.txt.
		Files.write(file.toPath(), "FilePath\tTimestamp\tChange\r\n\"a b.txt\"\t12\t1\r\n\r\nc.txt\t13\t2\r\n".getBytes());
		CSVReader reader = new CSVReader(file.getPath());
		Properties row = reader.next();
		assertEquals("a b.txt", row.getProperty("FilePath"));
		assertEquals("12", row.getProperty("Timestamp"));
		assertEquals("c.txt", reader.next().getProperty("FilePath"));
		assertFalse(reader.hasNext());

		// An emptied file must give a reader with no rows at all.
		Files.write(file.toPath(), new byte[0]);
		assertFalse(new CSVReader(file.getPath()).hasNext());
	}

	@Test(expected = IOException.class)
	public void csvReaderThrowsForAMissingFile() throws Exception {
		new CSVReader("logs/no_such_file.csv");
	}

	@Test
	public void scriptStatCountsRunsWithAndWithoutFailures() {
		ScriptStat stat = new ScriptStat("a.txt");
		// One run with a failed step and one without give one passed and one failed, and the
		// latest run (no failures) counts as passed.
		stat.addTestStat(new TestStat("a.txt", "a.txt", "2026-12-01", "10:00:00", 3, 1));
		stat.addTestStat(new TestStat("a.txt", "a.txt", "2026-12-02", "10:00:00", 4, 0));
		assertEquals(2, stat.getNoTests());
		assertEquals(1, stat.getNoTestsPassed());
		assertEquals(1, stat.getNoTestsFailed());
		assertTrue(stat.isLatestTestPassed());
		stat.addTestStat(new TestStat("a.txt", "a.txt", "2026-12-03", "10:00:00", 4, 2));
		assertFalse(stat.isLatestTestPassed());

		List<ScriptStat> stats = new ArrayList<ScriptStat>(Arrays.asList(new ScriptStat("b.txt"), new ScriptStat("A.txt")));
		Collections.sort(stats);
		assertEquals("A.txt", stats.get(0).getScriptFilename());
	}

	@Test
	public void stepStatKeepsMinimumAverageAndMaximum() {
		StepStat step = new StepStat("b.txt", "b.txt", "Login", "2026-12-01", "10:00:00", 300);
		step.addDuration(100);
		step.addDuration(200);
		assertEquals(3, step.getNoDurations());
		assertEquals(100, step.getMinDuration());
		// (300 + 100 + 200) / 3 = 200, and the bounds are 100 and 300 even though the first
		// duration, given to the constructor, was the largest.
		assertEquals(200, step.getAverageDuration());
		assertEquals(300, step.getMaxDuration());

		List<StepStat> steps = new ArrayList<StepStat>(Arrays.asList(step, new StepStat("B.txt", "B.txt", "aaa", "", "", 1), new StepStat("a.txt", "a.txt", "z", "", "", 1)));
		Collections.sort(steps);
		// Filenames compare first, ignoring case, so a.txt puts z first. b.txt and B.txt tie, so
		// the step names decide, and aaa comes before Login.
		assertEquals("z", steps.get(0).getStep());
		assertEquals("aaa", steps.get(1).getStep());
	}

	@Test
	public void boxEndsAreInclusiveAndExpandCoversBoth() {
		// The test expects inclusive ends: x from -200 to 199 spans 400 and y from -100 to 99
		// spans 200, so (199, 99) is inside and (200, 0) is not.
		Box box = new Box(-200, -100, 199, 99);
		assertEquals(400, box.getWidth());
		assertEquals(200, box.getHeight());
		assertTrue(box.isInside(new Point(199, 99)));
		assertFalse(box.isInside(new Point(200, 0)));
		assertTrue(box.isInsideX(new Point(0, 500)));
		box.expand(new Box(300, 0, 310, 10));
		// Covering a box that ends at x 310 gives an x range of -200 to 310, which is 511 wide
		// when both ends count.
		assertEquals(511, box.getWidth());

		Box low = new Box(0, 0, 1, 1);
		low.setPrio(1);
		box.setPrio(5);
		List<Box> boxes = new ArrayList<Box>(Arrays.asList(box, low));
		// The box with the lower priority must sort first.
		Collections.sort(boxes);
		assertEquals(low, boxes.get(0));
	}
}
