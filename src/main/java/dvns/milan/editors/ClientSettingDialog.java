/*
 * Runs a modal dialog in which the user picks which facility-type settings (ids 1 to 99) apply to
 * the session user's client and edits their effective and expiry dates. showDialog finds a Dialog
 * or Frame owner, and init builds the MultiLook from multiList and preselects the session's
 * non-deleted settings. Edit unlocks the date editors for the highlighted entry, and Save writes
 * those dates into csList and pushes csList back as the selection. OK (apply) sends newly added
 * settings and the list's deletions through the IO connection, then replaces the session's
 * settings. The list, the name field and both date editors are static, so every open dialog shares
 * them and each init replaces _settings.
 */
package dvns.milan.editors;

import dvns.data.LinkItem;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.MultiLook;
import dvns.milan.data.ClientSetting;
import dvns.milan.data.Lookup;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.joda.time.LocalDate;

public class ClientSettingDialog extends JDialog {

    // Defined components
    public static MultiLook _settings;
    /**
     * Static and disabled in init; edit() fills it with the highlighted entry's name.
     */
    public static JTextField settingField = UIUtils.createTextField(20);
    /**
     * Shared by every dialog instance because it is static; it stays disabled except between
     * edit() and save().
     */
    static final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
    static final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");
    private Session _session;

    private MilanIO _io;
    /**
     * Working list of the chosen settings, rebuilt from scratch by both apply() and save().
     */
    private List<ClientSetting> csList = new ArrayList<ClientSetting>();

    // ******************************************************************************************************************
    // METHODS

    // ------------------------------------------------------------------------------------------------------
    /**
     * Creates and shows an clientSetting dialog modal to its parent.
     *
     * @param parent Component that is the parent to this dialog
     */
    public static void showDialog(Component parent, Session session, MilanIO io){
        ClientSettingDialog dlg;

        // A Dialog owner is checked first; a null parent goes to the Frame constructor, where the
        // cast of null is allowed.
        if (parent instanceof Dialog) {
            dlg = new ClientSettingDialog((Dialog)parent, session, io);
        }
        else if (parent == null || parent instanceof Frame) {
            dlg = new ClientSettingDialog((Frame) parent, session, io);
        }
        else if (parent instanceof JComponent) {
            // Any other Swing component is replaced by its top-level window and the method
            // recurses, so only Dialog, Frame or null reach a constructor.
            showDialog(((JComponent) parent).getTopLevelAncestor(), session, io);
            return;
        }
        else
            throw new RuntimeException("Invalid parent component");

        dlg.pack();
        UIUtils.center(dlg);
        // The dialog is modal, so this call blocks until apply() or the close button disposes it.
        dlg.setVisible(true);
    }

    // ------------------------------------------------------------------------------------------------------
    public MultiLook multiList(Session session) {

        // Reads the _session field and not its parameter, so _session must be set before this
        // runs, as init does.
        List<LinkItem> settingList = new ArrayList<LinkItem>(_session.getFacilityTypes().size() - 1);

        for (Lookup temp : _session.getFacilityTypes()) {
            // Only facility types with ids from 1 to 99 inclusive become choices; ids 0 and 100
            // are skipped. Each gets an open date range from 1900-01-01 to 9999-12-31 and is not
            // marked deleted.
            if (temp.getId() >= 1 && temp.getId() <= 99)
                settingList.add(new ClientSetting(_session.getUser().getClient(),temp.getId(),temp.toString(),new LocalDate(1900,1,1),new LocalDate(9999,12,31),false));
        }
        return new MultiLook(null, 0, settingList);
    }

    // ------------------------------------------------------------------------------------------------------
    /**
     * Private constructor which constructs the dialog specifying the parent
     * @param owner Dialog that is the owner
     */
    private ClientSettingDialog(Dialog owner,Session session, MilanIO io) {

        // Title "ClientSetting", modal to the owning dialog.
        super(owner,"ClientSetting",true);
        init(session,io);
    }

    // ------------------------------------------------------------------------------------------------------
    /**
     * Private constructor which constructs the dialog specifying the parent
     * @param owner Frame that is the owner
     */
    private ClientSettingDialog(Frame owner, Session session, MilanIO io) {

        super(owner,"ClientSetting",true);
        init(session,io);
    }

    // ------------------------------------------------------------------------------------------------------
    /**
     * Internal initialization
     */
    private void init(Session session, MilanIO io) {
        boolean canEdit;

        _io = io;
        _session = session;

        // Must follow the _session assignment above, since multiList reads the field.
        _settings = multiList(_session);
        // The _upItem and _dwnItem controls are turned off for this list.
        _settings._upItem.setEnabled(false);
        _settings._dwnItem.setEnabled(false);
        // Preselects copies of the session's settings that are not flagged deleted, each tied to
        // the current user's client.
        _settings.setSelected(validSettings(_session.getClientSettings()));

        JPanel filters = new JPanel();
        JPanel panelPack = new JPanel();
        JPanel topPan = new JPanel();
        filters.setBorder(new TitledBorder("Setting Information"));

        filters.add(new JLabel("Setting List"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        filters.add(_settings, new GBC(1,0,6,6,6,6,GBC.WEST, GBC.BOTH));
        filters.add(new JLabel("Effective"), new GBC(0,1,1,1,0,0,GBC.WEST, GBC.NONE));
        filters.add(_effective, new GBC(1,1,6,6,6,6,GBC.WEST, GBC.BOTH));
        filters.add(new JLabel("Expires"), new GBC(2,1,1,1,0,0,GBC.WEST, GBC.NONE));
        filters.add(_expires, new GBC(3,1,6,6,6,6,GBC.WEST, GBC.BOTH));
        // topPan holds the Edit and Save buttons, placed inside the titled panel below the list.
        filters.add(topPan, new GBC(0, 3, 6, 6, 6, 6, GBC.WEST, GBC.BOTH));

        // Everything starts locked, and only edit() enables the date editors.
        settingField.setEnabled(false);
        _effective.setEnabled(false);
        _expires.setEnabled(false);

        // True iff user lacks NERF perm and has ADMIN perm
        canEdit = !session.hasPerm(Session.Perm.NERF) && session.hasPerm(Session.Perm.ADMIN);

        _settings._list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {

                // The test passes for any single click or any left-button click. Each such click
                // shows the clicked entry's dates with the editors locked, which also drops an
                // edit in progress.
                if (evt.getClickCount() == 1 || evt.getButton() == MouseEvent.BUTTON1) {
                    _effective.setEnabled(false);
                    _expires.setEnabled(false);
                    _effective.setLocalDate(((LinkItem) ((JList) evt.getSource()).getSelectedValue()).getEffective());
                    _expires.setLocalDate(((LinkItem) ((JList) evt.getSource()).getSelectedValue()).getExpires());
                }
            }
        });

        AbstractAction okAction = new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {

                apply();
            }
        };

        // canEdit affects only this label here: "Cancel" or "Close" both just dispose the dialog
        // without applying anything.
        AbstractAction closeAction = new AbstractAction(canEdit ? "Cancel" : "Close") {
            public void actionPerformed(ActionEvent e){
                dispose();
            }
        };

        AbstractAction editAction = new AbstractAction("Edit") {
            public void actionPerformed(ActionEvent e){
                edit();
            }
        };

        AbstractAction saveAction = new AbstractAction("Save") {
            public void actionPerformed(ActionEvent e){
                save();
            }
        };

        JButton okButton = new JButton(okAction);
        JButton closeButton = new JButton(closeAction);
        JButton editButton = new JButton(editAction);
        JButton saveButton = new JButton(saveAction);

        closeButton.setMnemonic(KeyEvent.VK_C);

        // OK and Close sit in the bottom panel, while Edit and Save live in topPan.
        panelPack.add(okButton);
        topPan.add(editButton);
        topPan.add(saveButton);
        panelPack.add(closeButton);


        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());
        cp.add(filters,   new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH));
        cp.add(panelPack, new GBC(0, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH));

    }
    /**
     * Handles ok button action.
     */
    private void apply() {
        // csList is rebuilt from the list's current selection, and every entry is marked not
        // deleted.
        csList.clear();
        for (LinkItem temp : _settings.getSelected())
        {
            csList.add(new ClientSetting(_session.getUser().getClient(),temp.getId(),temp.toString(),
                    temp.getEffective(),temp.getExpires(),false));
        }

        for (ClientSetting temp : csList)
        {
            // Only settings the session does not already contain, as judged by List.contains, are
            // sent, so unchanged settings cause no traffic.
            if (!_session.getClientSettings().contains(temp)) {
                try {
                    temp.send(_io.getComm());
                } catch (Exception e) {
                    // A failed send is printed and reported, and the dialog stays open without
                    // updating the session.
                    e.printStackTrace();
                    MsgDlg.showWarning(this,"Unable to save setting " + temp.toString(),"Save Failed");
                    return;
                }
            }
        }

        // Items removed from the list are sent again with the deleted flag set.
        if (_settings.getDeletes().size() != 0) {
            for (LinkItem temp : _settings.getDeletes())
            {
                ClientSetting csTemp = new ClientSetting(_session.getUser().getClient(),temp.getId(),temp.toString(),
                        temp.getEffective(),temp.getExpires(),true);
                try {
                    csTemp.setDeleted(true);
                    csTemp.send(_io.getComm());
                } catch (Exception e) {
                    e.printStackTrace();
                    MsgDlg.showWarning(this,"Unable to remove setting " + temp.toString(),"Save Failed");
                    return;
                }
            }
        }

        // The session receives the whole selection, including entries that were already present
        // and not resent.
        _session.setClientSetting(csList);

        dispose();
    }

    private void edit() {
        // Does nothing when no entry is highlighted.
        if (_settings.getSelectedItem() == null)
            return;
        _effective.setEnabled(true);
        _expires.setEnabled(true);
        settingField.setText(_settings.getSelectedItem().getName());
        _effective.setLocalDate(_settings.getSelectedItem().getEffective());
        _expires.setLocalDate(_settings.getSelectedItem().getExpires());
    }

    /**
     * The parameter hides the _settings field. The method returns fresh copies of the non-deleted
     * entries, tied to the current user's client; for example, three settings with one deleted
     * yield two copies.
     */
    private List<ClientSetting> validSettings(List<ClientSetting> _settings) {

        List<ClientSetting> result = new ArrayList<ClientSetting>();
        for (ClientSetting temp : _settings)
        {
            if (!temp.getDeleted())
                result.add(new ClientSetting(_session.getUser().getClient(),temp.getId(),temp.toString(),
                        temp.getEffective(),temp.getExpires(),temp.getDeleted()));
        }

        return result;
    }

    private void save() {
        // Without a highlighted entry, Save does nothing.
        if (_settings.getSelectedItem() != null) {
            try {
                // If the effective date comes after the expiry date, compareTo is positive, the
                // user is warned and csList is rebuilt from the unchanged selection. Equal dates
                // give 0 and are accepted.
                if (_effective.getDate().compareTo(_expires.getDate()) > 0) {
                    MsgDlg.showWarning(this,"Invalid Expires date","Invalid Dates");

                    csList.clear();
                    for (LinkItem temp : _settings.getSelected())
                    {
                        csList.add(new ClientSetting(_session.getUser().getClient(),temp.getId(),temp.toString(),
                                temp.getEffective(),temp.getExpires(),false));
                    }
                }
                else {
                    // Holds the edited dates for the highlighted entry and replaces that entry's
                    // id in the rebuilt list.
                    ClientSetting cs = new ClientSetting(_session.getUser().getClient(),_settings.getSelectedItem().getId(),_settings.getSelectedItem().getName(),_effective.getDate(),
                            _expires.getDate(), true);

                    csList.clear();
                    for (LinkItem temp : _settings.getSelected())
                    {
                        // Every other selected entry keeps its current dates.
                        if (temp.getId() != _settings.getSelectedItem().getId())
                            csList.add(new ClientSetting(_session.getUser().getClient(),temp.getId(),temp.toString(),
                                    temp.getEffective(),temp.getExpires(),false));
                        else
                            csList.add(cs);
                    }
                }

                // Both branches lock the editors again and push csList back as the list's
                // selection.
                _effective.setEnabled(false);
                _expires.setEnabled(false);
                _settings.setSelected(csList);

            } catch (Exception e) {
                // Any failure, such as one from reading a date, is printed and reported, and the
                // dialog stays open.
                e.printStackTrace();
                MsgDlg.showWarning(this,"Unable to read the dates","Invalid Dates");
            }
        }
    }
}
