package dravotra;

import veldavik.HttpServiceCaller;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Provides a dialog to enter or obtain a license key.
 */
public class LicenseDialog extends JDialog implements ActionListener {

    private DravoTra parent;
    private JEditorPane instructionTextArea = null;
    private JTextField resultTextField = null;
    private JButton licenseServerButton;
    private JButton trialButton;
    private JButton purchaseButton;
    private JButton okButton;
    private JButton cancelButton;
    private String licenseServer = null;
    private boolean cancelOption = false;

    private static final int WIDTH = 600;
    private static final int HEIGHT = 390;


    /**
     * Creates a new instance of this dialog and initialises its GUI.
     * @param parent the parent application
     * @param cancelOption true to offer a 'Cancel' button and close only the
     *                     dialog when the window is closed, false to exit the
     *                     application instead
     */
    public LicenseDialog(DravoTra parent, boolean cancelOption) {
        // Modal, so setVisible(true) in showDialog blocks the caller until the dialog is hidden or
        // disposed.
        super(parent, parent.getProductAndVersion(), true);
        this.parent = parent;
        this.cancelOption = cancelOption;

        setSize(WIDTH, HEIGHT);
        setLocationRelativeTo(parent);
        setResizable(false);

        createGui();
    }


    /**
     * Shows the dialog.
     */
    public void showDialog() {
        // Both the instructions and any earlier key are cleared, so a reopened dialog never shows
        // stale text; showDialog(String) keeps the key field as it is.
        instructionTextArea.setText("");
        resultTextField.setText("");
        setVisible(true);
    }


    /**
     * Shows the dialog and adds the given text as an instruction.
     * @param instruction the text to add as an instruction for entering the result
     */
    public void showDialog(String instruction) {
        setInstruction(instruction);
        setVisible(true);
    }


    /**
     * Hides the dialog.
     */
    public void hideDialog() {
        setVisible(false);
    }


    /**
     * Disposes of this dialog window.
     */
    public void disposeDialog() {
        setVisible(false);
        dispose();
    }


    /**
     * Creates and adds all GUI elements and their event handlers
     */
    private void createGui() {
        addWindowListener(new WindowEventHandler());
        getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // The "text/html" content type makes the document an HTMLDocument, which the cast below
        // relies on.
        instructionTextArea = new JEditorPane("text/html", "");
        instructionTextArea.setFont(getFont());
        instructionTextArea.setEditable(false);
        JScrollPane sp = new JScrollPane(instructionTextArea);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setMinimumSize(new Dimension(40, 40));
        sp.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        mainPanel.add(sp, BorderLayout.CENTER);

        // use the working directory as the base for relative links in the HTML
        try {
            HTMLDocument doc = (HTMLDocument) instructionTextArea.getDocument();
            File currentDir = new File(System.getProperty("user.dir"));
            doc.setBase(currentDir.toURI().toURL());
        } catch (Exception e) {
            // If the base cannot be set, the error text takes the place of the instructions until
            // setInstruction or showDialog overwrites it.
            instructionTextArea.setText(e.getMessage());
        }

        resultTextField = new JTextField(35);
        resultTextField.setFont(getFont());
        // Pressing Enter in the key field fires an action event that actionPerformed handles like
        // the OK button.
        resultTextField.addActionListener(this);
        JPanel licensePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        licensePanel.add(new JLabel("License key:"));
        licensePanel.add(resultTextField);
        mainPanel.add(licensePanel, BorderLayout.SOUTH);

        // OK stays enabled only while the trimmed key is non-empty, rechecked on every kind of
        // edit. okButton is assigned further down, which works because this listener only runs on
        // edits made after construction.
        resultTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                okButton.setEnabled(resultTextField.getText().trim().length() > 0);
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                okButton.setEnabled(resultTextField.getText().trim().length() > 0);
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                okButton.setEnabled(resultTextField.getText().trim().length() > 0);
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        licenseServerButton = createButton(this, "License Server");
        trialButton = createButton(this, "Trial");
        purchaseButton = createButton(this, "Purchase");
        okButton = createButton(this, "OK");
        // The key field starts empty, so OK starts disabled to match the rule above.
        okButton.setEnabled(false);
        // The Cancel button is always created but only added when cancelOption is true, so it can
        // fire only in that case.
        cancelButton = createButton(this, "Cancel");

        buttonPanel.add(licenseServerButton);
        buttonPanel.add(trialButton);
        buttonPanel.add(purchaseButton);
        buttonPanel.add(okButton);
        if (cancelOption) {
            buttonPanel.add(cancelButton);
        }
    }


    /**
     * Sets the text which will be shown in the instruction text area
     * (at the top of the dialog).
     * @param instruction the instruction to set
     */
    public void setInstruction(String instruction) {
        instructionTextArea.setText(instruction);
    }


    /**
     * A simple event handler to detect when the window is opened or closed.
     *
     */
    @SuppressWarnings("serial")
    class WindowEventHandler extends WindowAdapter {
       /**
        * Handles window closing events: disposes of the dialog if cancelling
        * is allowed, otherwise saves unsaved changes and exits the application.
        */
       @Override
       public void windowClosing(final WindowEvent e) {
           // Without a cancel option, closing the window cannot return to the editor: changes are
           // saved and the JVM exits.
           if (cancelOption) {// if we have a known exit point just close
               disposeDialog();
           } else {// otherwise exit the application
               parent.saveUnsavedChanges(true);
               System.exit(0);
           }
       }

       /**
        * Makes the content panel (the one that accepts the result) gain the focus
        * so it accepts key strokes immediately.
        */
       @Override
       public void windowOpened(final WindowEvent e) {
           resultTextField.requestFocus();
       }
    }


    /**
     * A convenience method to simplify button creation.
     * @param parent the panel or frame to add the button to; it is also
     *               registered as the button's event handler
     * @param label the button label
     * @return a new button
     */
    protected JButton createButton(Container parent, String label) {
        JButton button = new JButton(label);
        // The container must also implement ActionListener, otherwise this cast throws; every
        // caller here passes the dialog itself.
        button.addActionListener((ActionListener) parent);
        return button;
    }


    /****************************************
     * ActionListener interface implementation
     ****************************************/

    /**
     * Called by ActionListener whenever an event occurred that we've registered
     * ourselves to handle.
     * @param e the event to handle
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == licenseServerButton) {
            // This local shadows the field; the last stored server address is offered, with a
            // default when none is stored.
            String licenseServer = parent.getLicenseProperty("license_server", "http://localhost:1234");
            // Null means the user cancelled the input box, and nothing is requested.
            String serverAddress = JOptionPane.showInputDialog(this, "Enter the server address (including port):", licenseServer);
            if (serverAddress != null) {
                HttpServiceCaller service = new HttpServiceCaller();
                // The request carries this machine's checksum, and the same checksum is used to
                // validate the returned key.
                String request = DravoTra.addServerAndCommand(serverAddress, "license" + "?MachineId=" + parent.getMacChecksumLocalhost());
                String licenseKeyString = service.executeGetRequest(request);
                // Null means the call failed, blank means no key was returned, and an "Error:"
                // prefix passes the server's own message on to the user.
                if (licenseKeyString == null) {
                    JOptionPane.showMessageDialog(this, "License server could not be called, check the request using a web browser");
                } else if (licenseKeyString.trim().length() == 0) {
                    JOptionPane.showMessageDialog(this, "No license key returned from server");
                } else if (licenseKeyString.startsWith("Error:")) {
                    JOptionPane.showMessageDialog(this, licenseKeyString);
                } else {// this should contain the new licence key returned from the license server
                    boolean validLicense = parent.checkAll(parent.getMacChecksumLocalhost(), licenseKeyString, true);
                    // On an invalid key the dialog stays open, and the server address is not
                    // stored.
                    if (validLicense) {
                        setLicenseServer(serverAddress);
                        setVisible(false);
                        dispose();
                    }
                }
            }
        }

        // These are separate ifs rather than else-ifs; each event source matches at most one
        // branch.
        if (e.getSource() == trialButton) {
            startWeb("http://www.vendor.example/30-day-trial/");
        }

        if (e.getSource() == purchaseButton) {
            startWeb("http://www.vendor.example/purchase/");
        }

        // Enter in the key field reaches this branch whatever state the OK button is in, so the
        // result may be blank here.
        if (e.getSource() == okButton || e.getSource() == resultTextField) {
            // check the license key
            String result = getResult();
            boolean validLicense = parent.check(parent.getMacChecksumLocalhost(), result, false);
            if (validLicense) {
                // The key is only written to the license properties after check() accepts it.
                parent.getLicenseProperties().setProperty("license_key", result);
                setVisible(false);
                dispose();
            }
        }

        if (e.getSource() == cancelButton) {
            disposeDialog();
        }
    }


    /**
     * Called to retrieve the user's input.
     * @return the user's input from a text field
     */
    public String getResult() {
        // The text is returned untrimmed.
        return resultTextField.getText();
    }


    /**
     * Starts a web browser with the given URL
     * @param url the URL to open
     * @return true if the web browser could be started successfully with the
     *         given URL, false otherwise
     */
    private boolean startWeb(String url) {
        // Any failure (no desktop support, malformed URI, no browser) yields false; the callers in
        // this class ignore the result.
        try {
            Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null until a key obtained from a license server has been validated.
     */
    public String getLicenseServer() {
        return licenseServer;
    }

    public void setLicenseServer(String licenseServer) {
        this.licenseServer = licenseServer;
    }

    public boolean isCancelOption() {
        return cancelOption;
    }
}
