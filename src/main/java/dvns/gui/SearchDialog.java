/*
 * Modal picker that lets the user filter a list of Id items by a case-insensitive substring of
 * their toString text and choose one. show builds the dialog against the nearest Dialog or Frame
 * owner, blocks in setVisible until the dialog is disposed, then returns it so the caller can read
 * haveSelected and getSelected. search rebuilds the results list from _items on each Find click,
 * Enter key or checkbox toggle. When a date is given, every item must be a LinkItem, and only
 * items active on that date are listed unless expired items are included. Choosing an item by the
 * Select button, a double click or a middle click records it and disposes the dialog.
 */
package dvns.gui;

import dvns.data.Id;
import dvns.data.LinkItem;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.joda.time.LocalDate;

public class SearchDialog extends JDialog {

    private javax.swing.JCheckBox _includeExpired;
    private javax.swing.JButton _searchButton;
    private JTextField _searchField;
    private javax.swing.JButton _selectButton;
    private javax.swing.JButton _cancelButton;
    private DefaultListModel _resultsModel;
    private javax.swing.JList _searchResults;
    /**
     * May be null, in which case init disables the search controls and shows a notice in the text
     * field.
     */
    private List<? extends Id> _items;
    private Id _selectedItem;
    /**
     * Set true only by the two select paths; Cancel or closing the window leaves it false and
     * _selectedItem null, so callers test this before using getSelected.
     */
    private boolean _haveSelected;
    /**
     * Decides only whether the Include Expired checkbox is added to the layout; when it is not,
     * the box stays unselected and the date filter always applies.
     */
    private boolean _allowExpired;
    /**
     * Null turns the date filter off, and then items need not be LinkItem instances.
     */
    private LocalDate _date;

    public static SearchDialog show (Component parent, List<? extends Id> items, String search, LocalDate date) {
        return SearchDialog.show(parent, items, search, date, false);
    }

    /**
     * A JComponent parent is replaced by its top-level ancestor and the call repeats; if that
     * ancestor is null, the retry takes the null branch. Any other component type, such as a plain
     * Window, is rejected.
     */
    public static SearchDialog show (Component parent, List<? extends Id> items, String search, LocalDate date, boolean includeExpired) {
        SearchDialog dlg;
        if (parent instanceof Dialog) {
            dlg = new SearchDialog((Dialog)parent, items, search, date, includeExpired);
        }
        else if (parent == null || parent instanceof Frame) {
            dlg = new SearchDialog((Frame)parent, items, search, date, includeExpired);
        }
        else if (parent instanceof JComponent) {
            return SearchDialog.show(((JComponent)parent).getTopLevelAncestor(), items, search, date, includeExpired);
        }
        else {
            throw new RuntimeException("Invalid parent component");
        }

        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // Both constructors make the dialog modal, so this call returns only after a select or
        // cancel action or the window close has ended it; the returned dialog then just carries
        // the result.
        dlg.setVisible(true);
        return dlg;
    }

    private SearchDialog(Frame parent, List<? extends Id> items, String search, LocalDate date, boolean allowExpired) {
        super(parent, "Find Item", true);
        _allowExpired = allowExpired;
        init(items, search, date);
    }

    private SearchDialog(Dialog parent, List<? extends Id> items, String search, LocalDate date, boolean allowExpired) {
        super(parent, "Find Item", true);
        _allowExpired = allowExpired;
        init(items, search, date);
    }

    private void init (final List<? extends Id> items, String search, LocalDate date) {
        _searchButton           = new javax.swing.JButton(new SearchAction());
        _selectButton           = new javax.swing.JButton(new SelectAction());
        _cancelButton           = new javax.swing.JButton(new CancelAction());
        _includeExpired         = new javax.swing.JCheckBox("Include Expired Items");
        _searchField            = new JTextField(20);
        _resultsModel           = new DefaultListModel();
        _searchResults          = new JList(_resultsModel);
        _items                  = items;
        _date                   = date;
        _selectedItem           = null;
        _haveSelected           = false;

        _selectButton.setEnabled(false);
        // Text that is one whitespace character followed by a literal *ANY and anything after it,
        // such as " *ANY", starts the field empty; any other text, null included, is copied as is.
        _searchField.setText(search != null && Pattern.compile("^\\s\\*ANY.*$").matcher(search).matches() ? "" : search);

        _searchButton.setMnemonic('F');
        _selectButton.setMnemonic('S');
        _cancelButton.setMnemonic('C');

        if (_items == null) {
            _searchField.setText("Search Not Available");
            _searchButton.setEnabled(false);
            _selectButton.setEnabled(false);
            _searchField.setEnabled(false);
            _searchResults.setEnabled(false);
        }

        _searchField.addActionListener(new AbstractAction() {
            public void actionPerformed (ActionEvent ae) {
                // Enter in the field searches only when there is at least one item, so a null or
                // empty list never reaches search through this path.
                if (items != null && items.size()>0)
                    search();
            }
        });

        _searchResults.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _searchResults.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This is the only place that enables Select, which guarantees a valid selected
                // index when SelectAction runs.
                _selectButton.setEnabled(!_searchResults.isSelectionEmpty());
            }
        });

        _searchResults.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click or a single middle-button click picks the row, but only if a row
                // is selected after the click.
                if ((e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) && _searchResults.getSelectedIndex() >= 0) {
                    _selectedItem = (Id)_resultsModel.get(_searchResults.getSelectedIndex());
                    _haveSelected = true;
                    dispose();
                }
            }
        });

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());

        topPanel.add(_searchField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 3), 0, 0));
        topPanel.add(_searchButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 0, 0));
        topPanel.add(_selectButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 0, 0));
        topPanel.add(_cancelButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 0, 0));
        if (_allowExpired)
            topPanel.add(_includeExpired, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 0, 0));

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridBagLayout());
        bottomPanel.setBorder(new TitledBorder("Search Results"));

        bottomPanel.add(new JScrollPane(_searchResults), new GridBagConstraints(0, 2, 5, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 0, 3), 0, 0));

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(topPanel,    new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,   new java.awt.Insets(3, 3, 3, 3), 0, 0));
        getContentPane().add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH,   new java.awt.Insets(3, 3, 3, 3), 0, 0));

        pack();

        _includeExpired.setSelected(false);
        _includeExpired.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });

        // The first search runs while the dialog is still being built, so a "No matches found"
        // notice can appear before the dialog itself is shown.
        if (_items != null && search != null)
            search();
    }

    public Id getSelected () {
        return _selectedItem;
    }

    public boolean haveSelected () {
        return _haveSelected;
    }

    public void search () {
        _resultsModel.clear();
        // Matching is a plain substring test on upper-cased text: criterion "ab" matches an item
        // shown as "Slab 4", and an empty field matches every item.
        String crit = _searchField.getText().toUpperCase();
        for (Iterator<? extends Id> it = _items.iterator(); it.hasNext();) {
            if (_date == null) {
                Id obj = it.next();
                String str = obj.toString().toUpperCase();
                if (crit.length()==0 || str.indexOf(crit) >= 0)
                    _resultsModel.addElement(obj);
            }
            else {
                // This cast requires every item to be a LinkItem whenever a date was passed in.
                LinkItem obj = (LinkItem)it.next();
                String str = obj.toString().toUpperCase();
                boolean incEx;
                // The active range is half-open: an item whose effective date equals _date is
                // listed, but one whose expiry date equals _date is treated as expired.
                if (!_includeExpired.isSelected())
                    incEx = obj.getEffective().compareTo(_date) <= 0 && obj.getExpires().compareTo(_date) > 0;
                else
                    incEx = true;
                if ((crit.length()==0 || str.indexOf(crit) >= 0) && incEx)
                    _resultsModel.addElement(obj);
            }
        }
        // Runs after every search, including the toggle of the checkbox, whenever nothing passes
        // both filters.
        if (_resultsModel.getSize() == 0)
            MsgDlg.showInfo(this, "No matches found", "Nothing Found");
    }

    public class SearchAction extends AbstractAction {
        public SearchAction () {
            super("Find");
        }
        public void actionPerformed (ActionEvent ae) {
            search();
        }
    }

    public class SelectAction extends AbstractAction {
        public SelectAction () {
            super("Select");
        }
        public void actionPerformed (ActionEvent ae) {
            // Select is enabled only while a row is selected, so the index here is never -1.
            _selectedItem = (Id)_resultsModel.get(_searchResults.getSelectedIndex());
            _haveSelected = true;
            dispose();
        }
    }

    public class CancelAction extends AbstractAction {
        public CancelAction () {
            super("Cancel");
        }
        public void actionPerformed (ActionEvent ae) {
            // Leaves _haveSelected false, so the caller sees the dialog as cancelled.
            dispose();
        }
    }
}
