/*
 * Unit checks for FileNode and MediaFileFilter, with no window involved. The FileNode test builds
 * a three-level chain and checks lookup by file name, parent links and that getAllChildren lists
 * the node itself followed by its descendants. The filter test gives its patterns as property
 * keys, where a leading minus marks an exclusion.
 */
package dravotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class FileNodeAndFilterTest {

	@Test
	public void fileNodeFindsChildrenByFileName() {
		FileNode root = new FileNode();
		FileNode child = new FileNode();
		child.setName("scripts/login.txt");
		FileNode grandchild = new FileNode();
		grandchild.setName("scripts/login/step.txt");
		root.addChild(child);
		child.addChild(grandchild);
		// The child's name includes a folder path, yet the child is found by its file name alone.
		assertEquals(child, root.getChildFromFileName("login.txt"));
		assertEquals(root, child.getParent());
		assertEquals(Arrays.asList(root, child, grandchild), root.getAllChildren());
	}

	@Test
	public void mediaFileFilterIncludesAndExcludesByPattern() throws Exception {
		Properties filters = new Properties();
		filters.setProperty(".*\\.png", "image/png");
		filters.setProperty("-backup.*", "");
		MediaFileFilter filter = new MediaFileFilter(filters);
		File folder = Files.createTempDirectory("media").toFile();
		assertTrue(filter.accept(new File(folder, "button.png")));
		// backup.png matches the png pattern and also the -backup exclusion, and the exclusion
		// wins.
		assertFalse(filter.accept(new File(folder, "backup.png")));
		assertFalse(filter.accept(new File(folder, "notes.txt")));
		// A folder that matches no exclusion is accepted even without a png name.
		assertTrue(filter.accept(folder));
		File excludedFolder = new File(folder, "backup1");
		excludedFolder.mkdir();
		assertFalse(filter.accept(excludedFolder));

		Properties otherOrder = new Properties();
		otherOrder.setProperty(".*\\.(png|gif)", "image");
		otherOrder.setProperty("-backup.*", "");
		// The exclusion still wins with a different include pattern.
		assertFalse(new MediaFileFilter(otherOrder).accept(new File(folder, "backup.png")));
		assertTrue(new MediaFileFilter(otherOrder).accept(new File(folder, "button.gif")));
	}
}
