/*
 * Builds a tabbed pane with notice, cockpit and patient-group panels, stored in a map under their
 * tab titles so callers can fetch a panel or switch to its tab by name.
 */
package dvns.milan.editors;

import dvns.milan.OpenDialog;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CockpitPanel extends JTabbedPane
{
    private HashMap<String, JPanel> _panels;

    public CockpitPanel(MilanIO io, Session session, ReportsPanel rpts, OpenDialog.Listener listener)
    {
        removeAll();
        _panels = new HashMap<String, JPanel>();
        _panels.put("Notices", new NoticePanel(io, session));
        _panels.put("Cockpit", new Cockpit(io, session, rpts, listener));
        _panels.put("Groups",  new PatientGroupPanel(io, session));

        add("Notices", _panels.get("Notices"));
        add("Cockpit", _panels.get("Cockpit"));
        add("Groups", _panels.get("Groups"));
        // Index 1 is the Cockpit tab, because the tabs are added in the order Notices, Cockpit,
        // Groups.
        setSelectedIndex(1);
    }

    public JPanel getPanel(String name)
    {
        // Returns null for any name other than the three map keys.
        return _panels.get(name);
    }

    public void setFocus(String name) throws Exception
    {
        // A null or unknown name throws, so callers must use one of the three tab titles.
        if (name == null || _panels.get(name) == null)
            throw new Exception("Unknown panel: " + name);

        // The tab lookup is checked again, so a map entry without a matching tab is ignored.
        if (indexOfTab(name) >= 0)
            setSelectedIndex(indexOfTab(name));
    }
}
