package dravotra;

import java.awt.image.BufferedImage;

/**
 * Receives the result of a screen capture.
 */
public interface CaptureInterface {

	/**
	 * image is null when an image file was chosen instead of captured.
	 */
	public void captured(BufferedImage image, String imageFilename);

	public void captureAborted();
}
