/*
 * Shows a modal dialog that adds a program to AddClientDialog, or edits one of its programs. The
 * dialog holds a name, a program type chosen from the session's types, and effective and expiry
 * dates. When row is -1 the fields start empty and OK appends a new Program. Any other row
 * preloads that entry, and OK replaces it in place. OK keeps the list AddClientDialog._program and
 * the table model AddClientDialog.model in step, so entry i of the list is always shown on table
 * row i.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Program;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

public class AddProgram extends JDialog {

    public JTextField _programName;
    /**
     * Static so that the static show_Program can reach it after construction; it always refers to
     * the combo of the most recently built dialog.
     */
    public static JComboBox _programType;
    private static Program PP;
    public static ProgramType p14, p33, p34;
    private LocalDate eee;
    private LocalDate xxx;
    final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
    final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");

    /**
     * row is -1 to add a new program, or the index in AddClientDialog._program of the program to
     * edit.
     */
    public AddProgram(int row,final Session session) {
        super(new JDialog(), "Add Program");


        // Create text fields
        _programName = UIUtils.createTextField(10);


        // Content pane
        final int select = row;
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());


        List<ProgramType> selected = new ArrayList<ProgramType>();

        // One entry per session program type, in list order, shown as "appType - title".
        String[] typeNames = new String[session.getProgramTypes().size()];
       
        for (int i=0; i<session.getProgramTypes().size(); i++){
            typeNames[i] = session.getProgramTypes().get(i).getAppType()+" - "+session.getProgramTypes().get(i).getTitle();
        }
         _programType = new JComboBox(typeNames);

        int row1 = 0;
        int col = 0;
        cp.add(new JLabel("Program Name"), new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_programName, new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(new JLabel("Program Type"), new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_programType, new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        col = 0;
        row1++;
        cp.add(new JLabel("Effective"), new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_effective, new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
       
        cp.add(new JLabel("Expires"), new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_expires, new GBC(col++, row1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        // Edit mode copies the chosen program's values into the controls.
        if (row != -1) {
            _programName.setText(AddClientDialog._program.get(row).toString());
            // The combo index is taken to be the type id minus one, for example id 3 selects the
            // third entry; OK maps back with index plus one.
            _programType.setSelectedIndex(AddClientDialog._program.get(row).getProgramType().getId()-1);
            _effective.setLocalDate(AddClientDialog._program.get(row).getEffective());
            _expires.setLocalDate(AddClientDialog._program.get(row).getExpires());

        }


       

        Action okAction = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {

                    // The new Program always has id 0, and its type is looked up in the session by
                    // selected index + 1.
                    Program program = new Program(0,session.getProgramType(_programType.getSelectedIndex()+1), _programName.getText(), _effective.getDate(), _expires.getDate());
                    String[] rowData = new String[]{program.toString(), program.getProgramType().toString(), program.getEffective().toString(), program.getExpires().toString()};

                    


                    // When editing, the new row is inserted at the same index and the old row, now
                    // pushed down to select + 1, is removed, so the table keeps its order.
                    if (select != -1) {
                        AddClientDialog._program.set(select, program);
                        AddClientDialog.model.insertRow(select, rowData);
                        AddClientDialog.model.removeRow(select + 1);



                    } else {
                        AddClientDialog._program.add(program);
                        AddClientDialog.model.addRow(rowData);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(AddProgram.this, "The program could not be saved.", "Add Program", JOptionPane.ERROR_MESSAGE);
                    return;
                }
               

                // The dialog closes once the program is saved.
                dispose();
            }
        };
        JButton okButton = new JButton(okAction);
        // Rows 0 and 1 hold the fields, so the buttons at row 3 appear directly beneath them in
        // columns 1 and 2.
        cp.add(okButton, new GBC(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

        Action cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        cp.add(cancelButton, new GBC(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    }

    /**
     * Opens the dialog in add mode, with -1 meaning no existing row.
     */
    public static void show_Program(final Session session) throws Exception {
        show_Program(-1,session);
    }

    public static void show_Program(int row,final Session session) throws Exception {

        AddProgram p = new AddProgram(row,session);
        // The type combo is locked when the third app-type entry of AddClientDialog is selected;
        // this must happen after construction, since the constructor replaces the static combo.
        if (AddClientDialog._appType.getSelectedIndex() == 2){
               _programType.setEnabled(false);
            }else{
                _programType.setEnabled(true);
            }
        p.pack();
        UIUtils.center(p);
        
        p.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Blocks until the dialog is disposed, because the modality was set first.
        p.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        p.setVisible(true);
        
    }

}
