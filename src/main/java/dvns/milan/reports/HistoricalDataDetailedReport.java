/*
 * Adds demographic and status filters to the historical report panel and turns them into a
 * "HistoricalDetailed" query. The constructor builds combo boxes from the nested enums and lays
 * them out in rows 1, 3 and 4 of the inherited grid. It applies defaults only after every subclass
 * widget exists. readScreen packs the selections into a Query: ids for region, age range and
 * gender, a bitmask for the race checkboxes, and description strings for the four status filters.
 * runQuery reverses that mapping onto the widgets, then calls the inherited search, which reads
 * the screen again. clear and defaults extend the base versions to reset the extra widgets.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.data.VBitSet;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HistoricalDataDetailedReport extends HistoricalDataReport {

    /**
     * Warning filter choices. toString yields the description, which the combo box displays,
     * readScreen sends as a string parameter and runQuery matches back, so renaming a description
     * changes the value sent in queries.
     */
    public enum HistoricalWarning {
        ANY(0, "*ANY*"),
        ADMITTED(1, "Admitted"),
        DISCHARGED(2, "Discharged"),
        NOTE30(3, "Note30"),
        NOTE60(4, "Note60"),
        NOTE90(5, "Note90"),
        NEEDSTPR(6, "NeedsTPR"),
        NOTXPLAN(7, "NoTxPlan"),
        NOPARTIAL(8, "NoPartial"),
        INELIGIBLE(9, "Ineligible"),
        UNENGAGED(10, "Unengaged"),
        NOTE365(11, "Note365");
        private int _id;
        private String _desc;

        HistoricalWarning(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * Age filter choices. The id, not the text, is sent as an int parameter, and ANY carries id 0.
     */
    public enum AgeRange {
        ANY(0, "*ANY*"),
        UNDERSIX(1, "Under 6"),
        AGE6TO17(2, "6-17"),
        AGE18TO40(3, "18-40"),
        AGE41TO65(4, "41-65"),
        AGE66TO85(5, "66-85"),
        OVER85(6, "Over 85");

        private int _id;
        private String _desc;

        AgeRange(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * Gender filter choices, sent by id like AgeRange, with ANY as id 0.
     */
    public enum Gender {
        ANY(0, "*ANY*"),
        MALE(1, "Male"),
        FEMALE(2, "Female"),
        UNKNOWN(3, "Unknown");
        private int _id;
        private String _desc;

        Gender(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * Unlike the other enums there is no ANY entry, because each constant becomes its own
     * checkbox. The ids are not read in this class; checkbox positions follow declaration order.
     */
    public enum Race {
        WHITE(1, "White"),
        AMERIND(2, "AmerInd"),
        ASIAN(3, "Asian"),
        BLACK(4, "Black"),
        HISP(5, "Hispanic"),
        PAC(6, "Pacific"),
        OTHER(7, "Other");
        private int _id;
        private String _desc;

        Race(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * Prior-auth choices, matched by description. PAUW at index 5 is the preselection made by
     * defaults().
     */
    public enum PriorAuthStat {
        ANY(0, "*ANY*"),
        REVIEW(1, "Review"),
        PROPOSED(2, "Proposed"),
        COMPLETED(3, "Completed"),
        SUBMITTED(4, "Submitted"),
        PAUW(5, "PAUW"),
        PREAPPROVED(6, "Preapproved");

        private int _id;
        private String _desc;

        PriorAuthStat(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }

    }

    /**
     * Claim status choices, matched by description. USERWAIT at index 5 is the preselection made
     * by defaults().
     */
    public enum ClaimStat {
        ANY(0, "*ANY*"),
        HOLD(1, "Hold"),
        APPROVED(2, "Approved"),
        POSTED(3, "Posted"),
        BILLED(4, "Billed"),
        USERWAIT(5, "UserWait");

        private int _id;
        private String _desc;

        ClaimStat(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * Note status choices, matched by description. REJECTED at index 1 is the preselection made by
     * defaults().
     */
    public enum NoteStat {
        ANY(0, "*ANY*"),
        REJECTED(1, "Rejected"),
        DRAFT(2, "Draft"),
        SIGNED(3, "Signed"),
        APPROVED(4, "Approved"),
        BILLED(5, "Billed");

        private int _id;
        private String _desc;

        NoteStat(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }

        public String toString() {
            return _desc;
        }
    }

    /**
     * One checkbox per Race constant, indexed in the same order as Race.values(); this array is
     * what gets packed into the race bitmask.
     */
    protected JCheckBox[] _races;
    /**
     * Field initializers run only after the superclass constructor returns, so these combos do not
     * yet exist while it lays out the base panel and calls addFooter.
     */
    protected JComboBox _ageRange = new JComboBox(AgeRange.values());
    protected JComboBox _authStatus;
    protected JComboBox _claimStatus;
    protected JComboBox _warning = new JComboBox(HistoricalWarning.values());
    protected JComboBox _gender = new JComboBox(Gender.values());
    protected JComboBox _noteStatus;
    /**
     * Holds the race checkboxes on its row 0, in columns 1 to 7.
     */
    protected JPanel _race = new JPanel(new GridBagLayout());

    /**
     * Passing 3 extra rows makes the base put buttons on grid row 5 and results on row 6, leaving
     * rows 1 to 4 for the filters added here.
     */
    public HistoricalDataDetailedReport(ReportsPanel rp, Session session, MilanIO milanIO) {
        super(rp, session, milanIO, getQueryType(session), 3);

        _authStatus = new JComboBox(PriorAuthStat.values());
        _noteStatus = new JComboBox(NoteStat.values());
        _claimStatus = new JComboBox(ClaimStat.values());
        _races = new JCheckBox[Race.values().length];
        // Each checkbox gets x-weight 1 so the boxes share the panel's spare width.
        for (int i = 0; i < Race.values().length; i++) {
            _races[i] = new JCheckBox(Race.values()[i].toString());
            _race.add(_races[i], new GBC(i + 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        }

        // Row 1 holds age range, prior-auth status and note status; row 2 is left empty.
        add(new JLabel("Age Range"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_ageRange, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(new JLabel("PA Status"), new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_authStatus, new GBC(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(new JLabel("Note Status"), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_noteStatus, new GBC(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        // Row 3 holds gender, claim status and warning.
        add(new JLabel("Gender"), new GBC(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_gender, new GBC(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(new JLabel("Claim Status"), new GBC(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_claimStatus, new GBC(3, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(new JLabel("Warning"), new GBC(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        add(_warning, new GBC(5, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        add(new JLabel("Race"), new GBC(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        // The race panel spans three columns with x-weight 1, so it takes the extra width on row
        // 4.
        add(_race, new GBC(1, 4, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        // Called here rather than by the base constructor because defaults() ends in clear(),
        // which resets the combos and checkboxes created above.
        defaults();
    }

    /**
     * No extra buttons are added beside Search, Defaults and Clear.
     */
    @Override
    protected void addButtons(JPanel box) {
    }

    /**
     * Puts the row-count label under the table, at row 2 of the results panel, right-aligned
     * across 4 columns.
     */
    @Override
    protected void addFooter(JPanel box) {
        JPanel p = new JPanel();
        p.add(_totalRows);
        box.add(p, new GBC(0, 2, 4, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
    }

    /**
     * This report ignores the second result set returned by the query.
     */
    protected void setResults2(List<List<Object>> results2) {
        // do nothing
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists. The session
     * argument is not used, and null is returned if building the type throws.
     */
    private static QueryType getQueryType(Session session) {
        try {
            return new QueryType(new ReportStruct(), "HistoricalDetailed");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads a saved query onto the screen and runs it. clear() first puts every combo at index 0
     * and every checkbox off, so a parameter matching no item, such as an empty status string,
     * leaves "*ANY*" selected. search() rebuilds _query from the screen through readScreen, so
     * only values readScreen writes survive.
     */
    public boolean runQuery(Query query) {
        clear();
        for (int i = 0; i < _region.getItemCount(); i++) {
            if (query.getIntParam1() == ((Region) _region.getItemAt(i)).getId()) {
                _region.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _ageRange.getItemCount(); i++) {
            if (query.getIntParam3() == ((AgeRange) _ageRange.getItemAt(i)).getId()) {
                _ageRange.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _gender.getItemCount(); i++) {
            if (query.getIntParam4() == ((Gender) _gender.getItemAt(i)).getId()) {
                _gender.setSelectedIndex(i);
            }
        }
        // The race bitmask is unpacked onto the checkboxes, the reverse of readScreen.
        new VBitSet(query.getIntParam5(), _races.length).set(_races);
        // A null date is skipped, leaving the editor empty from clear().
        if (query.getDateParam3() != null) {
            _start.setDateTime(query.getDateParam3());
        }
        if (query.getDateParam4() != null) {
            _stop.setDateTime(query.getDateParam4());
        }
        // Status filters are matched by description, the same text readScreen writes; for example,
        // "Ineligible" selects index 9 of _warning.
        for (int i = 0; i < _warning.getItemCount(); i++) {
            if (query.getStrParam1().equals(_warning.getItemAt(i).toString())) {
                _warning.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _authStatus.getItemCount(); i++) {
            if (query.getStrParam2().equals(_authStatus.getItemAt(i).toString())) {
                _authStatus.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _noteStatus.getItemCount(); i++) {
            if (query.getStrParam3().equals(_noteStatus.getItemAt(i).toString())) {
                _noteStatus.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _claimStatus.getItemCount(); i++) {
            if (query.getStrParam4().equals(_claimStatus.getItemAt(i).toString())) {
                _claimStatus.setSelectedIndex(i);
            }
        }
        // Replaced by the rebuilt query once readScreen succeeds inside search().
        this._query = query;
        // Printing stays disabled until search finds rows.
        _print.setEnabled(false);
        return search();
    }

    /**
     * Reads the filter widgets into a new query. runQuery reads region, age range, gender and
     * races back from int params 1, 3, 4 and 5, and start and stop from date params 3 and 4. It
     * takes the four statuses from string params 1 to 4, so the argument order below must stay
     * matched with that method.
     */
    protected Query readScreen() throws Exception {
        // The casts assume the combos hold only Region and enum values, as the constructors fill
        // them.
        int regionId = ((Region) _region.getSelectedItem()).getId();
        int ageRangeId = ((AgeRange) _ageRange.getSelectedItem()).getId();
        int genderId = ((Gender) _gender.getSelectedItem()).getId();
        VBitSet races = new VBitSet(_races);
        // "*ANY*" selections are sent as empty filters
        String warning = "";
        String authStatus = "";
        String noteStatus = "";
        String claimStatus = "";
        // Only the ANY constant has the description "*ANY*", so this test keeps every real status
        // and blanks the ANY choice.
        if (!((HistoricalWarning) _warning.getSelectedItem()).toString().equals("*ANY*")) {
            warning = ((HistoricalWarning) _warning.getSelectedItem()).toString();
        }
        if (!((PriorAuthStat) _authStatus.getSelectedItem()).toString().equals("*ANY*")) {
            authStatus = ((PriorAuthStat) _authStatus.getSelectedItem()).toString();
        }

        if (!((NoteStat) _noteStatus.getSelectedItem()).toString().equals("*ANY*")) {
            noteStatus = ((NoteStat) _noteStatus.getSelectedItem()).toString();
        }
        if (!((ClaimStat) _claimStatus.getSelectedItem()).toString().equals("*ANY*")) {
            claimStatus = ((ClaimStat) _claimStatus.getSelectedItem()).toString();
        }

        // Built directly rather than through getQueryType, so a failure here throws to search,
        // which shows the message and returns false.
        QueryType type = new QueryType(new dvns.milan.data.ReportStruct(), "HistoricalDetailed");

        // The client id comes from the session's current user.
        return new Query(type, regionId, 0, ageRangeId, genderId, races.intValue(),
                _session.getUser().getClient().getId(), 0, 0, null, null, _start.getDateTime(),
                _stop.getDateTime(), warning, authStatus, noteStatus, claimStatus, "", _session.getTimeZones());
    }

    /**
     * Resets the subclass filters to index 0, which is ANY for each enum, after the base resets
     * region, dates and table.
     */
    protected void clear() {
        super.clear();
        _ageRange.setSelectedIndex(0);
        _warning.setSelectedIndex(0);
        _gender.setSelectedIndex(0);
        _noteStatus.setSelectedIndex(0);
        _authStatus.setSelectedIndex(0);
        _claimStatus.setSelectedIndex(0);
        for (JCheckBox race : _races) {
            race.setSelected(false);
        }
    }

    /**
     * By index into enum order, preselects the Ineligible warning, PAUW prior-auth status,
     * UserWait claim status and Rejected note status, so reordering an enum changes these
     * defaults. Age range, gender and races stay as clear() left them.
     */
    protected void defaults() {
        super.defaults();
        _warning.setSelectedIndex(9);
        _authStatus.setSelectedIndex(5);
        _claimStatus.setSelectedIndex(5);
        _noteStatus.setSelectedIndex(1);
    }
}
