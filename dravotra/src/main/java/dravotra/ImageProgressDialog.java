package dravotra;

/**
 * Shows the progress of turning recorded actions into script commands.
 */
@SuppressWarnings("serial")
public class ImageProgressDialog extends ProgressDialog {

	public ImageProgressDialog(DravoTra parent, int noSteps) {
		super(parent, noSteps, "Recording", "Creating script commands from the recording...");
	}
}
