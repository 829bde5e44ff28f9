package dravotra;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Provides a dialog to display a list of items.
 */
public class ListDialog extends JDialog {

    private static final int WIDTH = 500;
    private static final int HEIGHT = 400;

    private boolean showDemo = false;
    private JList<String> list;
    private JButton okButton;


    /**
     * Creates a new instance of this dialog and initialises its GUI.
     * @param parent the parent application
     */
    public ListDialog(DravoTra parent, String title, boolean modal) {
        // The caller supplies the title and decides whether the dialog is modal.
        super(parent, title, modal);
        // The caller makes the dialog visible.
        createGui(parent);
    }


    /**
     * Creates and adds all GUI elements and their event handlers
     * @param parent the parent application
     */
    private void createGui(final DravoTra parent) {
        setSize(WIDTH, HEIGHT);
        setLocationRelativeTo(parent);
        setResizable(false);

        // exit on ESC key press
        ActionListener escListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (okButton.isEnabled()) {
                    setVisible(false);
                    dispose();
                }
            }
        };
        // ESC closes and disposes the dialog like OK, and only while OK is enabled.
        getRootPane().registerKeyboardAction(escListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        setLayout(new BorderLayout());
        // A raw model is created here, and addTextLine casts it back to DefaultListModel<String>.
        list = new JList<>(new DefaultListModel());
        JScrollPane sp = new JScrollPane(list);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(sp, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        okButton = new JButton("OK");
        buttonPanel.add(okButton);
        okButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              setVisible(false);
              dispose();
           }
        });
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // ensure focus goes to 'OK' button
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (okButton.isEnabled()) {
                    okButton.requestFocusInWindow();
                }
            }
        });
    }


    /**
     * Only stored here; nothing in this class reads the flag.
     */
    public boolean isShowDemo() {
        return showDemo;
    }


    public void setShowDemo(boolean showDemo) {
        this.showDemo = showDemo;
    }


    /**
     * Adds the given line of text to the list
     * @param text the line text to add
     */
    public void addTextLine(String text) {
        @SuppressWarnings("unchecked")
        DefaultListModel<String> listModel = (DefaultListModel<String>) list.getModel();
        // Lines are appended at the end in call order.
        listModel.addElement(text);
    }


    /**
     * Enables or disables user input
     * @param enabled true to enable the 'OK' button (allowing the dialog to be
     *                closed), false to disable it (ensuring that the dialog can
     *                only be closed programmatically)
     */
    public void setOkButtonEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
        if (enabled) {
            okButton.requestFocusInWindow();
        }
    }
}
