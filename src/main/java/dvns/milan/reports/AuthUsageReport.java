/*
 * Shows the usages of a list of authorizations as a single-selection Swing table inside a scroll
 * pane. setAuths gathers every AuthUsage from the authorizations, refreshes prior-auth details
 * when the session is online, and then rebuildTable wraps each usage in an AuthUsageObject row,
 * sorts the rows and puts them in a TableObjectModel. AuthUsageCellRenderer reads that same model
 * list by row index to color dirty rows, pending grants and over-used grants. A double click or
 * editExtent opens the extent dialog for the selected row and then fires "TableValuesEdited".
 * getNotes uses the selected row to filter services down to the ones linked to that usage.
 */
package dvns.milan.reports;

import dvns.gui.MsgDlg;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.AuthExtent;
import dvns.milan.data.AuthUsage;
import dvns.milan.data.Authorization;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceUsage;
import dvns.milan.data.Session;
import dvns.milan.editors.AuthExtentDialog;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.joda.time.LocalDate;

public class AuthUsageReport extends JScrollPane
{
    MilanIO  _io = null;
    Session  _session = null;
    Component _parent = null;
    List<Authorization> _auths = null;
    /**
     * When false, rebuildTable leaves out usages whose granted, hard and soft counts are all zero.
     */
    boolean _showEmpty = false;
    /**
     * Each rebuild replaces _table and _model. getNotes and editExtent index the model's list with
     * the table's selected row, so the view rows must stay in model order.
     */
    JTable _table = null;
    TableObjectModel<AuthUsageObject> _model = null;

    public AuthUsageReport(Component parent, Session session, MilanIO io, List<Authorization> auths)
    {
        _session = session;
        _parent = parent;
        _io = io;
        // The height is fixed at 96 pixels and the width is left at zero for the layout to decide.
        // rebuildTable sets the same size again after swapping the viewport.
        setPreferredSize(new Dimension(0, 96));
        _showEmpty = false;
        // rebuildTable ignores the cursor argument and always resets the parent's cursor to the
        // default, so passing null here is harmless.
        setAuths(auths, null);
    }

    /**
     * The refresh runs before the rebuild so the rows and the renderer read any prior-auth data
     * the refresh updated.
     */
    public void setAuths(List<Authorization> auths, Cursor cursor)
    {
        _auths = auths;
        refreshLatestUsageInfo();
        rebuildTable(cursor);
    }

    /**
     * Only the row filter changes, so prior-auth details are not refreshed again.
     */
    public void setShowEmpty(boolean showEmpty, Cursor cursor)
    {
        _showEmpty = showEmpty;
        rebuildTable(cursor);
    }

    /**
     * The usages go into a HashSet, so a usage shared by several authorizations is counted once.
     * Only one element is used: the first one in the set's iteration order, whose PriorAuth is
     * refreshed. When offline or when there are no usages nothing happens, and any exception is
     * printed and swallowed so the table still gets built.
     */
    private void refreshLatestUsageInfo()
    {
        Set<AuthUsage> usages = new HashSet<AuthUsage>();
        for (Authorization auth : _auths)
        {
            usages.addAll(auth.getAuthUsages());
        }
        if (_session.isOnline() && usages.size() > 0)
        {
            try
            {
                AuthUsage auth_usage = (AuthUsage) usages.toArray()[0];
                if (auth_usage != null)
                {
                    PriorAuth pa = auth_usage.getPA();
                    if (pa != null)
                    {
                        pa.refreshAuthorizationDetails(_session, _io.getComm());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each usage is matched by id to an authorization in _auths to pick up its dirty flag. When
     * several match, the last one wins, and when none matches the row counts as clean. The rows
     * are sorted with AuthUsageObject.compareTo, then a new model and table replace the old ones.
     */
    private void rebuildTable(Cursor cursor)
    {
        Set<AuthUsage> usages = new HashSet<AuthUsage>();

        for (Authorization auth : _auths)
        {
            usages.addAll(auth.getAuthUsages());
        }

        List<AuthUsageObject> list = new ArrayList<AuthUsageObject>();
        for (AuthUsage usage : usages)
        {
            Authorization auth = null;
            for (Authorization otherauth : _auths)
            {
                if (otherauth.getId() == usage.getAuthorization().getId())
                {
                    auth = otherauth;
                }
            }

            if (_showEmpty)
            {
                list.add(new AuthUsageObject(usage, _session, auth == null ? false : auth.isDirty()));
            }
            else
            {
                if (usage.getGranted() > 0 || usage.getHard() > 0 || usage.getSoft() > 0)
                {
                    list.add(new AuthUsageObject(usage, _session, auth == null ? false : auth.isDirty()));
                }
            }
        }

        Collections.sort(list);
        _model = new TableObjectModel<AuthUsageObject>(AuthUsageObject.class, list);
        AuthUsageCellRenderer renderer = new AuthUsageCellRenderer(_model);

        // The twelve columns use only three classes (Integer, String and RenderLocalDate).
        // Registering the renderer once per class routes every cell through AuthUsageCellRenderer.
        Set<Class> classes = new HashSet<Class>();
        for (int i = 0; i < AuthUsageObject.getTableColumnCount(); i++)
        {
            classes.add(AuthUsageObject.getTableColumnClass(i));
        }

        _table = _model.createTable();
        for (Class cls : classes)
        {
            _table.setDefaultRenderer(cls, renderer);
        }
        _table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click with any button opens the editor, and so does a single click of
                // the middle button.
                if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
                {
                    editExtent();
                }
            }
        });
        _table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The viewport swap, the cursor reset and the repaints are queued on the Swing event
        // thread, so they run after this method returns.
        SwingUtilities.invokeLater(new Runnable()
        {
        	
            public void run()
            {
                setViewportView(_table);
                setPreferredSize(new Dimension(0, 96));
                _parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                repaint();
                _parent.repaint();
            }

        });

    }

    public TableObjectModel<AuthUsageObject> getModel()
    {
        return _model;
    }

    /**
     * Returns null after an error dialog when no row is selected. Otherwise it keeps, in the order
     * they were given, the notes whose id appears among the selected usage's ServiceUsage service
     * ids. For example, linked ids {4, 7} and notes with ids 3, 4, 7 give [4, 7].
     */
    public List<Service> getNotes(List<Service> notes)
    {
        if (_table == null || _table.getSelectedRow() == -1)
        {
            MsgDlg.showError(this, "Please select an extent to view its usage.");
            return null;
        }

        List<Service> keep = new LinkedList<Service>();

        int sel = _table.getSelectedRow();
        // Columns 9 to 11 are Total, Paid and Unpaid. When all three are zero, a null entry is put
        // at the head of the result before any matching notes.
        if ((Integer) _model.getValueAt(sel, 9) == 0 &&
                (Integer) _model.getValueAt(sel, 10) == 0 &&
                (Integer) _model.getValueAt(sel, 11) == 0)
        {
            keep.add(null);
        }
        AuthUsage auth_usage = _model.getList().get(sel).getAuthUsage();
        List<ServiceUsage> usages = auth_usage.getUsages();
        Set<Integer> ids = new HashSet<Integer>();
        for (ServiceUsage usage : usages)
        {
            // Only service usages that point back to this same auth usage id contribute service
            // ids.
            if (usage.getAuthUsageId() == auth_usage.getId())
            {
                ids.add(usage.getServiceId());
            }
        }
        for (Service note : notes)
        {
            if (ids.contains(note.getId()))
            {
                keep.add(note);
            }
        }
        return keep;
    }

    /**
     * A row whose authorization is dirty only gets an info message, because its usages reflect the
     * last saved state. For a clean row, the extent dialog opens for the usage's AuthExtent. The
     * model then fires a data change so every cell is read again, and a "TableValuesEdited"
     * property change (old value null, new value this) tells listeners that values may have
     * changed.
     */
    public void editExtent()
    {
        if (_table == null || _table.getSelectedRow() == -1)
        {
            MsgDlg.showError(this, "Please select an extent to edit.");
            return;
        }

        int sel = _table.getSelectedRow();
        AuthUsageObject auth_usage_row = _model.getList().get(sel);
        if (auth_usage_row != null)
        {
            if (auth_usage_row.isDirty())
            {
                MsgDlg.showInfo(this, "Modified Authorizations need to be saved before\n" + "the coresponding usages are updating for editing", "Unsaved Master Authorization for Extent Period");
            }
            else
            {
                AuthUsage auth_usage = auth_usage_row.getAuthUsage();
                AuthExtent orig_ext = auth_usage.getAuthExtent();
                AuthExtentDialog.showDialog(this, _io, _session, orig_ext);
                if (_model != null)
                {
                    _model.fireTableDataChanged();
                }
                firePropertyChange("TableValuesEdited", null, this);
            }
        }
    }

    /**
     * Colors and fonts each cell from the row's AuthUsageObject, found in the model list by the
     * view row index.
     */
    public static class AuthUsageCellRenderer extends DefaultTableCellRenderer
    {
        TableObjectModel<AuthUsageObject> _model = null;

        public AuthUsageCellRenderer(TableObjectModel<AuthUsageObject> model)
        {
            _model = model;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The superclass reuses a single label for every cell, so foreground and font are
            // reset to black plain before any highlighting. Otherwise styles from an earlier cell
            // would carry over.
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (component instanceof JLabel)
            {
                JLabel label = (JLabel) component;
                AuthUsageObject auth_usage_row = null;
                // An out-of-range row leaves auth_usage_row null, so the cell keeps the plain
                // default style and its date is not reformatted.
                try
                {
                    auth_usage_row = _model.getList().get(row);
                }
                catch (Throwable t)
                {
                }
                component.setForeground(Color.BLACK);
                Font font = component.getFont();
                component.setFont(font.deriveFont(Font.PLAIN));
                if (auth_usage_row != null)
                {
                    AuthUsage auth_usage = auth_usage_row.getAuthUsage();
                    if (auth_usage != null)
                    {
                        // A dirty authorization turns the whole row red and bolds the Auth column.
                        if (auth_usage_row.isDirty())
                        {
                            component.setForeground(Color.RED);
                            if (column == 1)
                            {
                                component.setFont(font.deriveFont(Font.BOLD));
                            }
                        }
                        // Column 8 (Granted) is bolded when the prior auth offers a grant that
                        // differs from the stored one.
                        if (auth_usage_row.hasModifiedGrant() && column == 8)
                        {
                            component.setFont(font.deriveFont(Font.BOLD));
                        }
                        int grant_total = auth_usage.getGranted();
                        // A pending grant from the PriorAuth, when present, replaces the stored grant.
                        Integer new_grant = auth_usage_row.getModifiedGrant();
                        if (new_grant != null)
                        {
                            grant_total = new_grant.intValue();
                        }
                        // Columns 8 to 11 turn red bold italic when the effective grant is below
                        // hard plus soft. For example, granted 10 with hard 8 and soft 5 is
                        // flagged because 10 < 13. If a pending grant of 14 is present, the row is
                        // not flagged, since 14 ≥ 13.
                        if (grant_total < auth_usage.getHard() + auth_usage.getSoft() && column >= 8)
                        {
                            component.setForeground(Color.RED);
                            component.setFont(font.deriveFont(Font.BOLD | Font.ITALIC));
                        }
                    }
                    // The From and Thru dates are reformatted through RenderLocalDate, and only
                    // when the row was found.
                    if ((column == 6 || column == 7) && value != null && value instanceof LocalDate)
                    {
                        label.setText(RenderLocalDate.render(value));
                    }
                }
            }
            return component;
        }
    }

    /**
     * Wraps one AuthUsage as a table row. The dirty flag is captured when the table is built, and
     * the session supplies the patient payor sets used for the Granted column.
     */
    public static class AuthUsageObject implements TableObject, Comparable<AuthUsageObject>
    {
        private AuthUsage _authUsage = null;
        private boolean _isDirty = false;
        private Session _session = null;

        public AuthUsageObject(AuthUsage authUsage, Session session, boolean isDirty)
        {
            _authUsage = authUsage;
            _isDirty = isDirty;
            _session = session;
        }

        /**
         * True only when a PriorAuth exists, it returns a new grant, and that grant differs from
         * the stored granted count.
         */
        protected boolean hasModifiedGrant()
        {
            PriorAuth pa = _authUsage.getPA();
            if (pa != null)
            {
                Integer grant = pa.getNewAuthUsageGrant(_authUsage);
                if (grant != null && _authUsage.getGranted() != grant.intValue())
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unlike hasModifiedGrant, this returns the pending grant even when it equals the stored
         * one, or null when there is no PriorAuth.
         */
        protected Integer getModifiedGrant()
        {
            PriorAuth pa = _authUsage.getPA();
            if (pa != null)
            {
                return pa.getNewAuthUsageGrant(_authUsage);
            }
            return null;
        }

        public AuthUsage getAuthUsage()
        {
            return _authUsage;
        }

        protected boolean isDirty()
        {
            return _isDirty;
        }

        /**
         * Header positions match the column indexes used by getTableColumnClass,
         * getTableColumnWidth, getTableField and the renderer's column checks.
         */
        private static final String[] _headers = {
                                                  "Id",
                                                  "Auth",
                                                  "Extent",
                                                  "EP",
                                                  "Payor",
                                                  "Code",
                                                  "From",
                                                  "Thru",
                                                  "Granted",
                                                  "Total",
                                                  "Paid",
                                                  "Unpaid"
                                                };

        public static int getTableColumnCount()
        {
            return _headers.length;
        }

        public static Class getTableColumnClass(int column)
        {
            switch (column)
            {
                case 0:
                    return Integer.class;
                case 1:
                    return Integer.class;
                case 2:
                    return Integer.class;
                case 3:
                    return Integer.class;
                case 4:
                    return String.class;
                case 5:
                    return String.class;
                case 6:
                    return RenderLocalDate.class;
                case 7:
                    return RenderLocalDate.class;
                case 8:
                    return String.class;
                case 9:
                    return Integer.class;
                case 10:
                    return Integer.class;
                case 11:
                    return Integer.class;
            }
            // Returns null for a column index outside 0 to 11.
            return null;
        }

        public static int getTableColumnWidth(int col)
        {
            switch (col)
            {
                case 0:
                    return 50;
                case 1:
                    return 50;
                case 2:
                    return 50;
                case 3:
                    return 10;
                case 4:
                    return 80;
                case 5:
                    return 150;
                case 6:
                    return 80;
                case 7:
                    return 80;
                case 8:
                    return 30;
                case 9:
                    return 30;
                case 10:
                    return 30;
                case 11:
                    return 30;
            }
            // Returns -1 for a column index outside 0 to 11.
            return -1;
        }

        public static String getTableColumnName(int column)
        {
            return _headers[column];
        }

        public Object getTableField(int column)
        {
            switch (column)
            {
                case 0:
                    return new Integer(_authUsage.getId());
                case 1:
                    return new Integer(_authUsage.getAuthorization().getId());
                case 2:
                    return new Integer(_authUsage.getAuthExtent().getId());
                case 3:

                    // EP is the extent number of the usage's extent authorization, or 0 when there
                    // is none.
                    return new Integer(_authUsage.getAuthExtentAuthorization() == null ? 0 : _authUsage.getAuthExtentAuthorization().getExtent());
                case 4:

                    return (_authUsage.getAuthorization().getPayor() == null) ? "" : _authUsage.getAuthorization().getPayor().toString();
                case 5:
                    return _authUsage.getAuthorization().getCode().toString();
                case 6:
                    return _authUsage.getEffective();
                case 7:
                    return _authUsage.getThru();
                case 8:
                    {
                        // The pending grant is shown when it differs from the stored one;
                        // otherwise the stored granted count is shown.
                        int granted = hasModifiedGrant() ? getModifiedGrant() : _authUsage.getGranted();

                        // daysectioned starts at 1 and ends as 0 or 1. It becomes 0 when the usage
                        // runs past the day after its authorization expires. For example, an
                        // authorization expiring on day 10 and a usage expiring on day 12 give day
                        // 11 before day 12, so the value becomes 0.
                        int daysectioned = 1;
                        Payor payor = _authUsage.getAuthorization().getPayor();
                        Patient pat = _authUsage.getAuthorization().getPatient();

                        _authUsage.getAuthorization().getPA();
                        LocalDate eff = _authUsage.getEffective();
                        LocalDate exp = _authUsage.getExpires();
                        if (_authUsage.getAuthorization().getExpires().plusDays(1).isBefore(exp))
                        {
                            daysectioned = 0;
                        }

                        List<PatientPayorSet> ppsets = _session.getPatientPayorSets();

                        // see if the count should be reduced due to payor priority:
                        List<PatientPayorSet> ppsmatch = new ArrayList<PatientPayorSet>();
                        // Keeps only payor sets for the same patient id and payor id. If the
                        // patient or payor is null, nothing matches, and the first day checked
                        // drops the flag to 0.
                        for (PatientPayorSet ppset : ppsets)
                        {
                            if (ppset != null && pat != null && ppset.getPatient() == pat.getId() && ppset.getPayor() != null && payor != null && ppset.getPayor().getId() == payor.getId())
                            {
                                ppsmatch.add(ppset);
                            }
                        }
                        // Walks each day from the usage's effective date up to, but not including,
                        // its expires date, and stops at the first day where no matching payor set
                        // covering that day (per DateUtils.between) has a priority above zero. An
                        // empty span leaves the flag unchanged.
                        while (eff.isBefore(exp) && daysectioned != 0)
                        {
                            List<PatientPayorSet> todaysMatch = new ArrayList<PatientPayorSet>();
                            for (PatientPayorSet ppset : ppsmatch)
                            {
                                if (DateUtils.between(eff, ppset.getEffective(), ppset.getExpires()))
                                {
                                    todaysMatch.add(ppset);
                                }
                            }
                            boolean todaysDominatorPresent = false;
                            for (PatientPayorSet ppset : todaysMatch)
                            {
                                if (ppset.getPriority() > 0)
                                {
                                    todaysDominatorPresent = true;
                                }
                            }
                            // The bitwise AND of 0 and 1 values means the flag, once it drops to
                            // 0, stays 0.
                            daysectioned = daysectioned & (todaysDominatorPresent ? 1 : 0);
                            eff = eff.plusDays(1);
                        }

                        // For example, granted 20 shows "20" when every day passed the priority
                        // check, and "20/0" when a day failed or the usage runs past its
                        // authorization.
                        if (daysectioned != 0)
                        {
                            return "" + granted;
                        }
                        else
                        {
                            return "" + granted + "/" + "0";
                        }
                    }
                case 9:
                    // Total is hard plus soft. Paid and Unpaid show these two parts separately.
                    return _authUsage.getHard() + _authUsage.getSoft();
                case 10:
                    return _authUsage.getHard();
                case 11:
                    return _authUsage.getSoft();
            }
            return null;
        }

        /**
         * Orders rows by authorization id, then by effective date, then by usage id, so usages of
         * the same authorization stay together in date order. A null argument returns
         * Integer.MIN_VALUE, which is negative.
         */
        public int compareTo(AuthUsageObject obj)
        {
            if (obj == null)
            {
                return Integer.MIN_VALUE;
            }
            int diff = 0;
            diff = _authUsage.getAuthorization().getId() - obj._authUsage.getAuthorization().getId();
            if (diff != 0)
            {
                return diff;
            }
            diff = _authUsage.getEffective().compareTo(obj._authUsage.getEffective());
            if (diff != 0)
            {
                return diff;
            }
            diff = _authUsage.getId() - obj._authUsage.getId();
            return diff;
        }
    }

}
