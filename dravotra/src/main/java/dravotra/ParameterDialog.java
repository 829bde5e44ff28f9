package dravotra;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Provides a dialog to display the list of special parameters.
 */
@SuppressWarnings("serial")
public class ParameterDialog extends JDialog {

    private static final int WIDTH = 300;
    private static final int HEIGHT = 500;

    private JList parameterList;
    private String imageFilename = null;
    private String parameter = null;
    private DravoTra parent;

    /**
     * Creates a new instance of this dialog and initialises its GUI.
     * @param parent the parent application
     */
    public ParameterDialog(DravoTra parent) {
        // Modal, so the caller blocks until selectItem or Cancel hides the dialog.
        super(parent, parent.getProductAndVersion(), true);
        this.parent = parent;
        setSize(WIDTH, HEIGHT);
        setLocationRelativeTo(parent);
        setResizable(false);

        setLayout(new BorderLayout());

        parameterList = new JList();
        parameterList.setCellRenderer(new ImageListCellRenderer());
        parameterList.addMouseListener(new ImageLibraryListMouseListener());
        parameterList.addKeyListener(new ImageLibraryListKeyListener());
        // A range can be selected, but getSelectedIndex returns only its lowest index.
        parameterList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        populateList(parent);
        JScrollPane parameterListScrollPane = new JScrollPane(parameterList);
        parameterListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        parameterListScrollPane.setFont(getFont());
        getContentPane().add(parameterListScrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        JButton okButton = new JButton("OK");
        buttonPanel.add(okButton);
        okButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              selectItem();
           }
        });

        JButton cancelButton = new JButton("Cancel");
        buttonPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              // Cancel only hides the dialog and leaves parameter untouched, so getParameter still
              // returns the previous choice, or null if none was ever made.
              setVisible(false);
           }
        });
    }


    /**
     * Fills the parameter list with the special parameters, the first selected.
     */
    private void populateList(DravoTra parent) {
        Vector<JLabel> labels = new Vector<JLabel>();
        for (String specialParameter : DravoTra.specialParameters) {
            labels.add(new MyJLabel(specialParameter));
        }
        parameterList.setListData(labels);
        parameterList.setSelectedIndex(0);
    }


    /**
     * Called to select an item, either when the user clicks the 'OK' button,
     * or after a double-click on one of the items in the list.
     */
    protected void selectItem() {
        // Reached from the OK button, a double-click and the Enter key.
        parameter = getSelectedParameter();
        setVisible(false);
    }


    /**
     * Event handler for mouse events on the parameter list.
     */
    class ImageLibraryListMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) { }

        @Override
        public void mouseReleased(MouseEvent e) { }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Any mouse button counts; only the click count is checked.
            if (e.getClickCount() == 2) {
                selectItem();
            }
        }
    }


    /**
     * Event handler for key events on the parameter list.
     */
    class ImageLibraryListKeyListener implements KeyListener {

        public void keyPressed(KeyEvent e) {
            int key = e.getKeyCode();
            if (key == KeyEvent.VK_ENTER) {
                selectItem();
            }
        }

        public void keyReleased(KeyEvent e) { }
        public void keyTyped(KeyEvent e) { }
    }


    /**
     * Returns the parameter which is currently selected in the special
     * parameter list.
     * @return the selected special parameter text
     */
    private String getSelectedParameter() {
        int index = parameterList.getSelectedIndex();
        // The index is checked against specialParameters rather than the list model. With no
        // selection (-1) or an index out of range, the first entry is used, so confirming always
        // yields a parameter. The array must not be empty.
        if (index >= 0 && index < DravoTra.specialParameters.length) {
            return DravoTra.specialParameters[index];
        } else {
            return DravoTra.specialParameters[0];
        }
    }


    /**
     * Returns the parameter or null if no item was selected.
     * @return the user-chosen parameter or null (if cancelled)
     */
    public String getParameter() {
        return parameter;
    }

}
