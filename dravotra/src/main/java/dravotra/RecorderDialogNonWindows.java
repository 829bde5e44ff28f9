package dravotra;

/**
 * Only a placeholder for now.
 */
public class RecorderDialogNonWindows extends RecorderDialogBase {

    /**
     * All behaviour comes from RecorderDialogBase; this class adds only the constructor.
     */
    public RecorderDialogNonWindows(DravoTra parent) {
        super(parent);
    }

}
