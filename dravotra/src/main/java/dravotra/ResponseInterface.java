package dravotra;

/**
 * Receives script text from the recorder and the generator, and the closing of a command dialog.
 */
public interface ResponseInterface {

	public void recordedScript(String script);

	public void closeDialog();
}
