package dravotra;

import java.util.List;

/**
 * Told when a recording ends, with the paths of the images it captured.
 */
public interface RecorderListener {

	public void imagesRecorded(List<String> images);
}
