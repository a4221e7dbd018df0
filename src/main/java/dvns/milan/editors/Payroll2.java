/*
 * Builds and prints therapist payroll and timesheet reports. A modal dialog lists the therapists
 * who can be paid, then loads their payroll records from the server over a request/reply stream.
 * Each record is laid out on a grid print container, and the containers are collected in a Book
 * that opens in a print preview. getInfoByThera and getInfoByID decode replies into PayrollInfo
 * objects holding service details and extra entries. printPayroll and printTimesheets render each
 * one through pageHeader, addDetailLine and printSummary, which reads the totals map from
 * calcTotals. Every server exchange runs in the same order: log, getOutput, write arguments,
 * getInput, processReturnHeader, then read.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.Client;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Payscale2.Basis;
import dvns.milan.data.Payscale2.Cutoff;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.PayrollDetail2.DetailType;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.Transaction;
import dvns.util.ValidationException;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.PrintPageNumber;
import dvns.util.gridprint.TextItem;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.DataInput;
import java.io.DataOutput;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Keeps only the session, the server channel and the shared print formats. Each report builds its
 * own PrintContainer, so no layout rows carry over from one record to the next.
 */
public class Payroll2 extends JPanel {

	private int _hdrLines = 2;

	private Session _session;
	private MilanIO _io;
	/**
	 * Bold 8-point font for report titles, page numbers and section headings such as "Summary
	 * Information:".
	 */
	private Font _fontH = new Font("Sans", Font.BOLD, 8);
	/**
	 * Italic 6-point font for column header labels in the detail and extra-entry tables.
	 */
	private Font _fontI = new Font("Sans", Font.ITALIC, 6);
	/**
	 * Formats every printed number with two decimals: 3.456 becomes "3.46" and 12 becomes "12.00".
	 * DecimalFormat rounds half-even.
	 */
	private final DecimalFormat _decf = new DecimalFormat("#0.00");
	/**
	 * Prints each detail's start time as month/day/year with a 12-hour clock and an AM/PM marker,
	 * in the zone the DateTime carries.
	 */
	private final DateTimeFormatter _dtf = DateTimeFormat.forPattern("MM/dd/yyyy hh:mma");
	/**
	 * A single render context, created once, is handed to every TextItem built here.
	 */
	private final FontRenderContext _frc = TextItem.createFontRenderContext();

	/**
	 * Only stores the channel and the session. No server call happens until a dialog or print
	 * method runs.
	 */
	public Payroll2(MilanIO io, Session session) {
		_io = io;
		_session = session;
	}

	/*************************************************************************
	 * Returns the list of payrollable therapists
	 *
	*************************************************************************/
	private List<Payrollable> getPayrollable() {
		// Fills from the reply to Milan_GetPayrollable2. On any error the exception is shown in a
		// dialog, and whatever was collected so far is still returned, possibly empty.
		List list = new ArrayList();
		try {
			Transaction.log("Milan_GetPayrollable2", 1);
			// The request name is the only thing sent; no arguments follow it.
			_io.getComm().getOutput("Milan_GetPayrollable2", 1);
			DataInput in = _io.getComm().getInput();
			Transaction.processReturnHeader(in, 1);

			int therapistID;
			// A therapist id of 0 ends the records. Each record also carries a region id, a
			// payscale id and a last end date, which the Payrollable constructor reads.
			while ((therapistID = in.readInt()) != 0) {
				Therapist therapist = _session.getTherapist(therapistID);
				// The Payrollable is built before the null check so that its fields are read from
				// the stream even for an unknown therapist. Skipping it would misalign every later
				// record.
				Payrollable payrollable = new Payrollable(therapist, _session, in);
				if (therapist != null)
					list.add(payrollable);
			}
		} catch (Exception e) {
			MsgDlg.showException(null, e);
		}

		// Sorts by the case-insensitive text of therapist plus end date (see
		// Payrollable.compareTo).
		if (list.size() > 1) Collections.sort(list);

		return list;
	}

	/**************************************************************************
	 * Creates a dialog to print a new set of Payroll and Timesheet Items
	 *
	*************************************************************************/
	public void printNew(Frame frame, String title) {
		// The provider combo only ever holds the logged-in user's client.
		final List clientList = new ArrayList(1);
		clientList.add(_session.getUser().getClient());

		// This list backs the table model. The combo listener clears and refills it in place, then
		// fires fireTableDataChanged so the table redraws.
		final ArrayList<Payrollable> payrollables = new ArrayList<Payrollable>();

		final JDialog dialog = UIUtils.createDialog(frame, title, true);
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		LocalDate now = new LocalDate();
		// The end-date editor takes dates from nine months back up to today.
		LocalDate then = now.minusMonths(9);

		final DateTimeEditor end = new DateTimeEditor(then, now, false, "End");
		final JLabel daysLabel = new JLabel("Work Days");
		// Work days default to 10 and are limited to 1 through 99. The value is sent with every
		// request, even while the spinner is hidden.
		final JSpinner days = new JSpinner(new SpinnerNumberModel(10, 1, 99, 1));

		TableObjectModel objectModel = new TableObjectModel(Payrollable.class, payrollables);
		final JTable results = objectModel.createTable();

		final BoxListModel clientModel = new BoxListModel(clientList);
		final JComboBox clients = new JComboBox(clientModel);
		// On selection, the work-days controls are shown only if some payscale valid today has a
		// sliding basis; then the therapist list is reloaded from the server. The payscale check
		// does not depend on which client was chosen.
		clients.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					days.setVisible(false);
					daysLabel.setVisible(false);
					for (Payscale2 object : _session.getPayscale2s(new LocalDate())) {
						if (object.getBasis().equals(Payscale2.Basis.SLIDING)) {
							days.setVisible(true);
							daysLabel.setVisible(true);
						}
					}

					payrollables.clear();
					payrollables.addAll(getPayrollable());
					objectModel.fireTableDataChanged();
				}
			}
		});
		// The first entry is selected after the listener is attached, so that this selection can
		// trigger the first load of the therapist table.
		clients.setSelectedIndex(0);

		// The Payroll and Timesheets buttons appear only if at least one payscale valid today
		// sorts to that report or to both. With neither, the dialog shows only Close.
		boolean canPayroll = false;
		boolean canTimesheets = false;
		for (Payscale2 object : _session.getPayscale2s(new LocalDate())) {
			if (object.getSorting().equals(Payscale2.Sorting.PAYROLL) || 
					object.getSorting().equals(Payscale2.Sorting.BOTH))
						canPayroll = true;
			if (object.getSorting().equals(Payscale2.Sorting.TIMESHEET) || 
					object.getSorting().equals(Payscale2.Sorting.BOTH))
						canTimesheets = true;
		}

		JPanel buttons = new JPanel();

		if (canPayroll) {
	    JButton ok = new JButton(
	    		new AbstractAction("Payroll") {
	    			public void actionPerformed(ActionEvent e) {
	    				try {
	    					// A missing end date stops here with a warning and leaves the dialog
	    					// open.
	    					LocalDate end2 = end.getDate();
	    					if (end2 == null) {
	    						MsgDlg.showWarning(dialog, "Please select the End Date for the Payroll", "NO End Date SELECTED!");
	    						return;
	    					}

	    					int workDays = ((Integer)days.getValue()).intValue();

	    					Client client = (Client)clients.getSelectedItem();

	    					List<Therapist> therapists = new ArrayList<Therapist>();
	    					// Selected row indices index the model list directly to collect the
	    					// therapists to request.
	    					for (int row : results.getSelectedRows()) {
	    						therapists.add(((Payrollable)objectModel.getList().get(row)).getTherapist());
	    					}

	    					// An empty selection makes getInfoByThera throw ValidationException,
	    					// which is shown as an error. The dialog is disposed only after
	    					// printPayroll returns without an exception.
	    					List<PayrollInfo> infoList = getInfoByThera(client, workDays, end2, therapists);
	    					printPayroll(frame, infoList);
		    				dialog.dispose();
	    				} catch (ValidationException x) {
	    					MsgDlg.showError(frame, x);
	    				} catch (Exception x) {
	    					MsgDlg.showException(frame, x);
	    				}
	    			}
	    		}
	    );
	    ok.setMnemonic(KeyEvent.VK_P);
	    buttons.add(ok);
		}

		if (canTimesheets) {
	    JButton ok = new JButton(
	    		new AbstractAction("Timesheets") {
	    			public void actionPerformed(ActionEvent e) {
	    				try {
	    					// Follows the same steps as the Payroll button, but ends in
	    					// printTimesheets.
	    					LocalDate end2 = end.getDate();
	    					if (end2 == null) {
	    						MsgDlg.showWarning(dialog, "Please select the End Date for the Timesheets", "NO End Date SELECTED!");
	    						return;
	    					}

	    					int workDays = ((Integer)days.getValue()).intValue();

	    					Client client = (Client)clients.getSelectedItem();

	    					List<Therapist> therapists = new ArrayList<Therapist>();
	    					for (int row : results.getSelectedRows()) {
	    						therapists.add(((Payrollable)objectModel.getList().get(row)).getTherapist());
	    					}

	    					List<PayrollInfo> infoList = getInfoByThera(client, workDays, end2, therapists);
	    					printTimesheets(frame, infoList);
		    				dialog.dispose();
	    				} catch (ValidationException x) {
	    					MsgDlg.showError(frame, x);
	    				} catch (Exception x) {
	    					MsgDlg.showException(frame, x);
	    				}
	    			}
	    		}
	    );
	    ok.setMnemonic(KeyEvent.VK_T);
	    buttons.add(ok);
		}

    JButton close = new JButton(
    		new AbstractAction("Close") {
    			public void actionPerformed(ActionEvent evt) {
    				dialog.dispose();
    			}
    		}
    );
    close.setMnemonic(KeyEvent.VK_C);
    buttons.add(close);

    // Grid rows are 0 provider, 1 end date, 2 work days, 3 the therapist table spanning both
    // columns, and 4 the buttons.
    contentPane.add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    contentPane.add(clients, new GBC(1, 0, 1, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
    contentPane.add(new JLabel("End Date"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    contentPane.add(end, new GBC(1, 1, 1, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
    contentPane.add(daysLabel, new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
    contentPane.add(days, new GBC(1, 2, 1, 1, 1, 1, GBC.WEST, GBC.HORIZONTAL));
    contentPane.add(new JScrollPane(results), new GBC(0, 3, 2, 1, 1, 1, GBC.WEST, GBC.BOTH));
    contentPane.add(buttons, new GBC(0, 4, 2, 1, 1, 0, GBC.CENTER, GBC.NONE));

		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		// When forceFit returns false, the dialog is centred on screen if it has no parent, or
		// over its parent otherwise.
		if (!UIUtils.forceFit(dialog)) {
			if (dialog.getParent() == null) {
				UIUtils.center(dialog);
			} else {
				dialog.setLocationRelativeTo(dialog.getParent());
			}
		}
		dialog.setVisible(true);
	}

	/**************************************************************************
	 * Returns the payroll items for the given client and therapists
	 *
	*************************************************************************/
	private List<PayrollInfo> getInfoByThera(Client client, int workDays, LocalDate end, List<Therapist> therapists) throws Exception {
		// Decodes the reply to Milan_GetTheraPayroll2 into one PayrollInfo per record, in server
		// order.
		List infoList = new ArrayList();

		// Checked before anything is sent, so an empty selection never reaches the server.
		if (therapists.size() == 0)
			throw new ValidationException("Please select at least one therapist!");

		Transaction.log("Milan_GetTheraPayroll2", 1);
		DataOutput out = _io.getComm().getOutput("Milan_GetTheraPayroll2", 1);

		// The request is the client id, the work days and the end date as an SQL date string, then
		// each therapist id followed by a 0 terminator.
		out.writeInt(client.getId());
		out.writeInt(workDays);
		out.writeUTF(DateUtils.formatSQLDate(end));

		for (Therapist therapist : therapists)
			out.writeInt(therapist.getId());
		out.writeInt(0);

		DataInput in = _io.getComm().getInput();

		Transaction.processReturnHeader(in, 1);

		/** P A Y R O L L   R E C O R D S  */
		while (true) {

			// Each record starts with a positive entry number; zero or a negative value ends the
			// reply.
			int entryNumber = in.readInt();
			if (entryNumber <= 0) break;

			// Record header order: work days, therapist id, payscale id, the effective, end and
			// posted date strings, the posting user id, the grand total and the sliding rate.
			int days = in.readInt();
			Therapist therapist = _session.getTherapist(in.readInt());
			int payscaleID = in.readInt();

			LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
			// Overwrites the end parameter with this record's own end date. The requested date is
			// not used again after being sent.
			end = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate posted = DateUtils.UTF2LocalDate(in.readUTF());
			String postedUser = _session.getUser(in.readInt()).toString();

			Float grandTotal = 0f;
			// The grand total arrives in cents, so 123456 becomes 1234.56.
			grandTotal = in.readInt() / 100f;

			Float sliding = null;
			// The sliding rate arrives in ten-thousandths, so 3500 becomes 0.35, which prints
			// later as 35.00%.
			sliding = in.readInt() / 10000f;

			Payscale2 payscale = null;
			// A payscale id of 0 or less, or one the session cannot find, falls back to a
			// placeholder payscale named "NONE". Later code can then call getBasis and getFlags
			// without a null check.
			if (payscaleID > 0) {
				payscale = _session.getPayscale2(payscaleID);
			}
			if (payscale == null) {
				payscale = Payscale2.getBogus("NONE");
			}

			/** S E R V I C E   D E T A I L S */
			ArrayList<PayrollDetail2> details = new ArrayList<PayrollDetail2>();
			// Detail records end at an entry id of 0 or less.
			while (true) {
				int entryID = in.readInt();
				if (entryID <= 0) break;

				int repeat = in.readInt();

				// Duration arrives in seconds and becomes hours, so 5400 gives 1.5. Units and
				// amount arrive in hundredths, mileage in whole miles.
				Float duration = in.readInt() / 3600f;
				Float units = in.readInt() / 100f;
				Float mileage = in.readInt() / 1f;
				Float amount = in.readInt() / 100f;

				// In this reply the amount and entry type come before the code, payor, patient and
				// facility ids. getInfoByID reads them after the date string, so the two loops are
				// not interchangeable.
				String entryType = in.readUTF();

				DetailType dType = DetailType.PAYROLL;

				Code code = _session.getCode(in.readInt());
				Payor pay = _session.getPayor(in.readInt());
				Patient patient = _session.getPatient(in.readInt());
				Facility facility = _session.getFacility(in.readInt());
				String notes = in.readUTF();
				int timeZoneID = in.readInt();
				CustomTimeZone timeZone = _session.getTimeZoneById(timeZoneID);
				// read and parse the time string in the entry's time zone
				DateTime dateTime = DateUtils.UTF2DateTime(in.readUTF(), timeZone.getZone());

				// Every detail here is given the record's payscale basis.
				Basis basis = payscale.getBasis();

				/** C R E A T E   P A Y R O L L   D E T A I L */
				PayrollDetail2 detail = new PayrollDetail2(dType, basis, entryID, repeat, duration, units, mileage, 1, amount, dateTime, code, pay, patient, facility, notes, entryType);
				details.add(detail);
			}

			// Details are sorted into PayrollDetail2's natural order. printSummary relies on that
			// order when it prints one line per run of equal payor:service keys.
			if (details.size() > 1)
				Collections.sort(details);

			/** P A Y R O L L   E N T R I E S */
			ArrayList<PayrollEntry2> entries = new ArrayList<PayrollEntry2>();
			// Extra entries end at a sub number of 0 or less.
			while (true) {
				int subNumber = in.readInt();
				if (subNumber <= 0) break;

				String notes = in.readUTF();
				// Quantity and value are negated after scaling: a wire value of -2500 becomes
				// 25.00, and 2500 becomes -25.00.
				Float quantity = 0 - in.readInt() / 100f;
				String units = in.readUTF();
				Float value = 0 - in.readInt() / 100f;

				PayrollEntry2 entry = new PayrollEntry2(subNumber, notes, quantity, units, value);
				entries.add(entry);
			}

			if (entries.size() > 1)
				Collections.sort(entries);

			/** C R E A T E   P A Y R O L L   I N F O  */
			PayrollInfo payrollInfo = new PayrollInfo(entryNumber, days, effective, end, client, therapist, payscale, grandTotal, sliding, details, entries, posted, postedUser);
			infoList.add(payrollInfo);
		}

		return infoList;
	}

	/**************************************************************************
	 * Returns all items for the passed in list of ids
	 *
	*************************************************************************/
	public List<PayrollInfo> getInfoByID(List<Integer> entryNumbers) throws Exception {
		// Decodes the reply to Milan_GetPayroll2 for the given payroll ids, one PayrollInfo per
		// returned record.
		List infoList = new ArrayList();

		// Unlike getInfoByThera, this throws a plain Exception. printTimesheetsID and
		// printPayrollID show its message as a warning.
		if (entryNumbers.size() == 0)
			throw new Exception("Please select at least one item!");

		Transaction.log("Milan_GetPayroll2", 1);
		DataOutput out = _io.getComm().getOutput("Milan_GetPayroll2", 1);

		// The request is each entry number followed by a 0 terminator.
		for (int entryNumber : entryNumbers)
			out.writeInt(entryNumber);
		out.writeInt(0);

		DataInput in = _io.getComm().getInput();

		Transaction.processReturnHeader(in, 1);

		/** P A Y R O L L   R E C O R D S  */
		while (true) {

			int entryNumber = in.readInt();
			if (entryNumber <= 0) break;

			int workDays = in.readInt();
			// The client is always the session user's client, since this reply carries no client
			// id.
			Client client = _session.getUser().getClient();
			Therapist therapist = _session.getTherapist(in.readInt());
			int payscaleID = in.readInt();

			LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate end = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate posted = DateUtils.UTF2LocalDate(in.readUTF());
			String postedUser = _session.getUser(in.readInt()).toString();

			Float grandTotal = 0f;
			grandTotal = in.readInt() / 100f;

			// The sliding rate is in ten-thousandths, as in getInfoByThera.
			Float sliding = in.readInt() / 10000f;

			Payscale2 payscale = null;
			if (payscaleID > 0) {
				payscale = _session.getPayscale2(payscaleID);
			}
			if (payscale == null) {
				payscale = Payscale2.getBogus("NONE");
			}

			/** S E R V I C E   D E T A I L S */
			ArrayList<PayrollDetail2> details = new ArrayList<PayrollDetail2>();
			while (true) {

				int entryID = in.readInt();
				if (entryID <= 0) break;

				int repeat = in.readInt();

				Float duration = in.readInt() / 3600f;
				Float units = in.readInt() / 100f;
				Float mileage = in.readInt() / 1f;
				DetailType dType = DetailType.PAYROLL;

				Code code = _session.getCode(in.readInt());
				Payor pay = _session.getPayor(in.readInt());
				Patient patient = _session.getPatient(in.readInt());
				Facility facility = _session.getFacility(in.readInt());
				String notes = in.readUTF();
				int timeZoneID = in.readInt();
				CustomTimeZone timeZone = _session.getTimeZoneById(timeZoneID);
				// read and parse the time string in the entry's time zone
				DateTime dateTime = DateUtils.UTF2DateTime(in.readUTF(), timeZone.getZone());
				// Here the amount follows the date string and is negated after scaling, so -4250
				// becomes 42.50. The entry type string comes last.
				Float amount = 0 - in.readInt() / 100f;

				String entryType = in.readUTF();

				Basis basis = payscale.getBasis();

				/** C R E A T E   P A Y R O L L   D E T A I L */
				PayrollDetail2 detail = new PayrollDetail2(dType, basis, entryID, repeat, duration, units, mileage, 1, amount, dateTime, code, pay, patient, facility, notes, entryType);
				details.add(detail);
			}

			// Sorted into natural order for the same reason as in getInfoByThera.
			if (details.size() > 1)
				Collections.sort(details);

			/** P A Y R O L L   E N T R I E S */
			ArrayList<PayrollEntry2> entries = new ArrayList<PayrollEntry2>();
			while (true) {
				int subNumber = in.readInt();
				if (subNumber <= 0) break;

				String notes = in.readUTF();
				Float quantity = 0 - in.readInt() / 100f;
				String units = in.readUTF();
				Float value = 0 - in.readInt() / 100f;

				PayrollEntry2 entry = new PayrollEntry2(subNumber, notes, quantity, units,  value);
				entries.add(entry);
			}

			if (entries.size() > 1)
				Collections.sort(entries);

			/** C R E A T E   P A Y R O L L   I N F O  */
			PayrollInfo payrollInfo = new PayrollInfo(entryNumber, workDays, effective, end, client, therapist, payscale, grandTotal, sliding, details, entries, posted, postedUser);
			infoList.add(payrollInfo);
		}

		return infoList;
	}

	/**************************************************************************
	 * Returns a PayrollInfo for the given payroll item.
	 *
	*************************************************************************/
	public PayrollInfo getPayrollByID(int paymentID) throws Exception {
		// Wraps the single id in a list for getInfoByID. If the server returns several records,
		// only the first is used; if it returns none, a ValidationException is thrown. An id of 0
		// matches the list terminator, so it yields no records.
		List ids = new ArrayList();
		ids.add(new Integer(paymentID));
		List infoList = getInfoByID(ids);
		if (infoList.size() > 0) {
			return (PayrollInfo)infoList.get(0);
		} else {
			throw new ValidationException("No items found for payroll.");
		}
	}

	/*************************************************************************
	 * Adds a service entry to the give PayrollInfo;
	 *
	 * Any information that needs to be updated in the given PayrollInfo
	 * is updated after success from the server. 
	 *
	*************************************************************************/
	public void putServiceEntry(
			PayrollInfo info,
			int serviceID,
			int entryType,
			int facilityID,
			int payorID,
			int codeID,
			DateTime dateTime,
			Float serviceUnits,
			Float mileage,
			Float serviceTime,
			Float amount,
			String note,
			int patientID,
			Basis basis)
					throws Exception
	{
		// Sends one service item for an existing payroll, then applies the server's reply to the
		// given info.
		Transaction.log("Milan_PayrollServiceEntry", 1);
		DataOutput out = _io.getComm().getOutput("Milan_PayrollServiceEntry", 1);

		// The request is the payroll id, service id, entry type and the facility, payor and code
		// ids, then the start time as an SQL date-time string.
		out.writeInt(info.getId());
		out.writeInt(serviceID);
		out.writeInt(entryType);
		out.writeInt(facilityID);
		out.writeInt(payorID);
		out.writeInt(codeID);
		out.writeUTF(DateUtils.formatSQLDateTime(dateTime));
		// Numeric fields go out as the text of the scaled float: 1.5 units becomes "150.0" and
		// 0.75 hours becomes "2700.0" seconds. Mileage is sent unscaled. A null Float argument
		// throws NullPointerException at its multiplication.
		out.writeUTF((serviceUnits * 100) + "");
		out.writeUTF(mileage + "");
		out.writeUTF((serviceTime * 3600) + "");
		out.writeUTF((amount * 100) + "");
		out.writeUTF(note);

		DataInput in = _io.getComm().getInput();

		Transaction.processReturnHeader(in, 1);

		// The reply is the repeat count, a calendar id, then units, time, the detail total, the
		// new grand total and the sliding rate, scaled back as in the readers (hundredths for
		// units and totals, seconds for time).
		int repeat = in.readInt();
		String calendarID = in.readUTF();
		Float sServiceUnits = in.readInt() / 100f;
		Float sServiceTime = in.readInt() / 3600f;
		Float sTotal = in.readInt() / 100f;
		Float grandTotal = in.readInt() / 100f;
		// The sliding rate comes back in ten-thousandths, as the readers above take it.
		Float sliding = in.readInt() / 10000f;

		/** SET NEW INFORMATION GIVEN TO US FROM THE SERVER  */
		info.setGrandTotal(grandTotal);
		info.setSliding(sliding);
		DetailType dType = DetailType.PAYROLL;
		String entryName = "";
		// The detail's notes slot gets this payor:code label, not the note sent to the server. A
		// session lookup that returns null prints as "null" in the label.
		entryName =  _session.getPayor(payorID) + ":" + _session.getCode(codeID);
		// The server's calendar id fills the entry-type slot. Mileage is the caller's value, since
		// the reply does not return it. The detail is appended without re-sorting the list.
		PayrollDetail2 detail = new PayrollDetail2(dType, basis, repeat, serviceID, sServiceTime, sServiceUnits, mileage, 1, sTotal, dateTime, _session.getCode(codeID),  _session.getPayor(payorID),  _session.getPatient(patientID), _session.getFacility(facilityID), entryName, calendarID);
		info.addDetail(detail);
	}

	/*************************************************************************
	 * Adds a note entry to the given payroll information.
	 *
	 * Any information that needs to be updated in the given PayrollInfo
	 * is updated after success from the server.
	 *
	*************************************************************************/
	public void putPayrollEntry(
			PayrollInfo info,
			String entryDesc,
			Float quantity,
			String units,
			Float value)
					throws Exception
	{
		// Sends one extra entry for an existing payroll and records it locally once the server
		// accepts it.
		Transaction.log("Milan_PayrollEntry", 1);
		DataOutput out = _io.getComm().getOutput("Milan_PayrollEntry", 1);

		// The request is the payroll id, the description, then quantity and value as the text of
		// the value times 100 (2.5 becomes "250.0"), with the units label in between.
		out.writeInt(info.getId());
		out.writeUTF(entryDesc);
		out.writeUTF((quantity * 100) + "");
		out.writeUTF(units);
		out.writeUTF((value * 100) + "");

		DataInput in = _io.getComm().getInput();

		Transaction.processReturnHeader(in, 1);

		// The reply is the new sub id and the new grand total in cents.
		int subID = in.readInt();
		Float grandTotal = in.readInt() / 100f;

		/** SET NEW INFORMATION GIVEN TO US FROM THE SERVER  */
		info.setGrandTotal(grandTotal);
		// The local entry keeps the caller's quantity and value as given, whereas the readers
		// negate values coming from the server.
		PayrollEntry2 entry = new PayrollEntry2(subID, entryDesc, quantity, units, value);
		info.addPayrollEntry(entry);
	}

	/**************************************************************************
	 * Prints the list of timesheets for the passed in ids.
	 *
	 *************************************************************************/
	public void printTimesheetsID(Frame frame, List<Integer> entryNumbers) {
		// Any failure, including an empty id list or an empty reply ("Nothing to print."), prints
		// a stack trace and is shown as a warning with the exception's message. Nothing is
		// rethrown.
		try {
			List<PayrollInfo> infoList = getInfoByID(entryNumbers);
			printTimesheets(frame, infoList);
		} catch (Exception x) {
			x.printStackTrace();
			MsgDlg.showWarning(frame, x.getMessage());
		}
	}

	/**************************************************************************
	 * Prints the list of payrolls for the passed in ids.
	 *
	 *************************************************************************/
	public void printPayrollID(Frame frame, List<Integer> entryNumbers) {
		// Same handling as printTimesheetsID, ending in printPayroll.
		try {
			List<PayrollInfo> infoList = getInfoByID(entryNumbers);
			printPayroll(frame, infoList);
		} catch (Exception x) {
			x.printStackTrace();
			MsgDlg.showWarning(frame, x.getMessage());
		}
	}

	/************************************************************************
	 * Prints the list of given timesheets
	 * 
	 ***********************************************************************/ 
	public Book printTimesheets(Frame frame, List<PayrollInfo> infoList) throws Exception {
		// Renders each record into its own container, appends them to one book and shows a preview
		// of the result.
		Book book = new Book();
		Paper pp = new Paper();
		PageFormat pf = new PageFormat();
		// Timesheets use an 8-point body font in landscape; printPayroll uses 6-point in portrait.
		Font font = new Font("Sans", Font.PLAIN, 8);

		pf.setOrientation(PageFormat.LANDSCAPE);
		// The imageable area starts 35 points in from the top left, and its size is the default
		// paper size minus 72 points each way, leaving 37 points on the far edges.
		pp.setImageableArea(35, 35, pp.getWidth() - 72, pp.getHeight() - 72);
		pf.setPaper(pp);

		for (PayrollInfo infoPos : infoList) {
			int row = 1;
			// Each record gets its own two-layer container with a layer hook that draws nothing.
			PrintContainer payroll = new PrintContainer(2, new PrintContainer.LayerHook() {
				public void draw(Graphics2D g2d, int layer) {
				}
			}); 

			// Totals come from the record's details in their stored order; the map's keys and sums
			// do not depend on that order.
			HashMap<String, List<Float>> totalsMap = calcTotals(infoPos.getPayscale2(), infoPos.getDetails());
			// These payscale flags choose the optional columns. Every line builder must receive
			// the same flags so that their column positions agree.
			boolean miles = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWMILES);
			boolean units = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWUNITS);
			boolean hours = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWHOURS);
			boolean amount = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWAMOUNT);
			boolean pad = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWBLANKS);
			boolean sign = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWSIG);
			boolean facility = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWFAC);
			boolean patient = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWNAME);

			String title = (infoPos.getClient() + " Therapist: "
					+ infoPos.getTherapist() + " Timesheet: " + infoPos.getId() + " ( "
					+ DateUtils.formatSQLDate(infoPos.getEffective()) + " - "
					+ DateUtils.formatSQLDate(infoPos.getExpires()) + " ) "
					);

			// Rows start at 1. pageHeader uses two rows and returns the next free one.
			row = pageHeader(payroll, infoPos.getPayscale2(), title, row, miles, units, hours, amount, facility, patient);

			//detail list
			List<PayrollDetail2> dets = new ArrayList(infoPos.getDetails());
			Collections.sort(dets, new Payroll2.dateComparator());
			for (PayrollDetail2 detail : dets) {
				addDetailLine(payroll, infoPos.getPayscale2(), font, detail, row, miles, units, hours, amount, facility, patient);
				// addDetailLine returns the row unchanged, so the loop advances it.
				row++;
			}
			printSummary(frame, book, pf, payroll, font, infoPos, totalsMap, 
					title, row, miles, units, hours, amount, pad, sign, facility, patient);

			// The container is appended only after printSummary has added its rows.
			payroll.appendToBook(book, pf);
		}

		// The preview opens only when there is at least one record. An empty list ends with a
		// ValidationException instead of returning an empty book.
		if (infoList.size() > 0) {
			PrintPreview.show(frame,book);
		} else {
			throw new ValidationException("Nothing to print.");
		}

		return book;
	}


	/************************************************************************
	 * Prints the list of given payrolls
	*************************************************************************/
	public Book printPayroll(Frame frame, List<PayrollInfo> infoList) throws Exception {
		// Same layout as printTimesheets, except for portrait orientation, a 6-point body font and
		// "Payroll:" in the title.
		Book book = new Book();
		Paper pp = new Paper();
		PageFormat pf = new PageFormat();
		Font font = new Font("Sans", Font.PLAIN, 6);

		pf.setOrientation(PageFormat.PORTRAIT);
		pp.setImageableArea(35, 35, pp.getWidth() - 72, pp.getHeight() - 72);
		pf.setPaper(pp);

		for (PayrollInfo infoPos : infoList) {
			int row = 1;
			PrintContainer payroll = new PrintContainer(2, new PrintContainer.LayerHook() {
				public void draw(Graphics2D g2d, int layer) {
				}
			}); 

			HashMap<String, List<Float>> totalsMap = calcTotals(infoPos.getPayscale2(), infoPos.getDetails());

			boolean miles = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWMILES);
			boolean units = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWUNITS);
			boolean hours = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWHOURS);
			boolean amount = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWAMOUNT);
			boolean pad = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWBLANKS);
			boolean sign = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWSIG);
			boolean facility = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWFAC);
			boolean patient = infoPos.getPayscale2().getFlags().get(Payscale2.SHOWNAME);

			String title = (infoPos.getClient() + " Therapist: "
					+ infoPos.getTherapist() + " Payroll: " + infoPos.getId() + " ( "
					+ DateUtils.formatSQLDate(infoPos.getEffective()) + " - "
					+ DateUtils.formatSQLDate(infoPos.getExpires()) + " ) "
					);

			row = pageHeader(payroll, infoPos.getPayscale2(), title, row, miles, units, hours, amount, facility, patient);

			//detail list
			List<PayrollDetail2> dets = new ArrayList(infoPos.getDetails());
			Collections.sort(dets, new Payroll2.dateComparator());

			for (PayrollDetail2 detail : dets) {
				addDetailLine(payroll, infoPos.getPayscale2(), font, detail, row, miles, units, hours, amount, facility, patient);
				row++;
			}
			printSummary(frame, book, pf, payroll, font, infoPos, totalsMap, 
					title, row, miles, units, hours, amount, pad, sign, facility, patient);

			payroll.appendToBook(book, pf);
		}

		if (infoList.size() > 0) {
			PrintPreview.show(frame,book);
		} else {
			throw new ValidationException("Nothing to print.");
		}

		return book;
	}

	/****************************************************************************
	 * Adds a header for the Entry table
	 *
	 ***************************************************************************/
	public int addEntryHeaderLine(PrintContainer pay, Payscale2 payscale, 
			String title, int row, boolean miles, boolean fac, boolean 
			pat, boolean amount, boolean hours, boolean units) 
	{
		// The amount column label follows the payscale basis, using the same mapping as
		// pageHeader; any other basis leaves it blank.
		String pay_title = "";
		if (payscale.getBasis() == Basis.PAYORDURATION)
			pay_title = "Amount";
		if (payscale.getBasis() == Basis.PAYORUNITS)
			pay_title = "Pay";
		if (payscale.getBasis() == Basis.RETAILDURATION)
			pay_title = "R-Amount";
		if (payscale.getBasis() == Basis.RETAILUNITS)
			pay_title = "R-Pay";
		if (payscale.getBasis() == Basis.SLIDING)
			pay_title = "Gross";
		// Entry ID goes in column 1, Description spans columns 2 and 3, and Qty and Unit goes in
		// column 4.
		int pos = 1;

		pay.add(new TextItem(_fontI, _frc, "Entry ID"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pay.add(new TextItem(_fontI, _frc, "Description"), new PrintGBC(pos, row, 2, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pos += 2;
		pay.add(new TextItem(_fontI, _frc, "Qty and Unit"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		// When amounts are shown, one column is skipped per optional column so the value lands
		// under the detail table's amount column. With facility and hours on, pageHeader puts the
		// amount in column 7, and here 5 + 1 + 1 = 7.
		if (amount) {
			if (fac) pos++;
			if (pat) pos++;
			if (hours) pos++;
			if (units) pos++;
			if (miles) pos++;
		}
		pay.add(new TextItem(_fontI, _frc, pay_title), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.EAST, PrintGBC.NONE));
		row++;
		// Unlike the other line builders, this one returns the next row.
		return row;
	}


	/****************************************************************************
	 * Adds a blank line
	 *
	 ***************************************************************************/
	public int addBlankLine(PrintContainer pay, 
			Font font, int row,  boolean miles, boolean units, 
			boolean hours, boolean amount, boolean fac, boolean pat) 
	{
		// Writes one underscore field per column that detail lines use, from column 0 with the
		// same optional columns in the same order, so the blanks line up with printed details. The
		// row is returned unchanged.
		int pos = 0;

		pay.add(new TextItem(font, _frc, "_"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pay.add(new TextItem(font, _frc, "________"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pay.add(new TextItem(font, _frc, "___________________"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (fac)
			pay.add(new TextItem(font, _frc, "________________"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (pat)
			pay.add(new TextItem(font, _frc, "___________________"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));

		pay.add(new TextItem(font, _frc, "____________________________"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pay.add(new TextItem(font, _frc, "_____________"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (hours) {
			pay.add(new TextItem(font, _frc, "______"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		}
		if (units) {
			pay.add(new TextItem(font, _frc, "______"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		}
		if (miles) {
			pay.add(new TextItem(font, _frc, "______"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		}
		if (amount) {
			pay.add(new TextItem(font, _frc, "______"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		}
		pay.add(new TextItem(font, _frc, "___"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));

		return row;
	}


	/****************************************************************************
	 * Adds a new Entry line
	 *
	 ***************************************************************************/
	public int addEntryLine(PrintContainer pay, Payscale2 payscale, 
			Font font, PayrollEntry2 entry, int row,  boolean miles, boolean fac, 
			boolean pat, boolean amount, boolean hours, boolean units) 
	{
		String pay_title = "";
		String value_text = _decf.format(entry.getValue());
		// Uses the same column stepping as addEntryHeaderLine so the value sits under its header.
		// The caller advances the row.
		int pos = 1;

		pay.add(new TextItem(font, _frc, entry.getID() + ""), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pay.add(new TextItem(font, _frc, entry.getDescr()), new PrintGBC(pos, row, 2, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pos += 2;
		// Quantity and units print together, so 2.5 and "hrs" give "2.50 hrs".
		pay.add(new TextItem(font, _frc, _decf.format(entry.getQuantity()) + " " + entry.getUnitsDescr()), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (amount) {
			if (fac) pos++;
			if (pat) pos++;
			if (hours) pos++;
			if (units) pos++;
			if (miles) pos++;
		}
		pay.add(new TextItem(font, _frc, _decf.format(entry.getValue())), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		return row;
	}


	/****************************************************************************
	 * Adds a new summary line (Service, total)
	 *
	 ***************************************************************************/
	public int addSummaryLine(PrintContainer pay, Payscale2 payscale, 
			Font font, HashMap<String, List<Float>> totalsMap, 
			PayrollDetail2 detail, int row, boolean miles, boolean units,
			boolean hours, boolean amount, boolean fac, boolean pat) 
	{
		// Looks up the payor:service totals built by calcTotals. The detail must come from the
		// list passed to calcTotals, or the lookup returns null.
		String map_key = detail.getPayor() + ":" + detail.getName();
		// Starts at column 3 so the service name sits under the Service header and the payor under
		// Payor, shifted one column each for facility and patient.
		int pos = 3;
		if (fac)
			pos++;
		if (pat)
			pos++;

		pay.add(new TextItem(font, _frc, detail.getName()), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pay.add(new TextItem(font, _frc, detail.getPayor() + ""), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		// List positions 0 to 3 hold hours, units, miles and amount.
		if (hours)
			pay.add(new TextItem(font, _frc, _decf.format(totalsMap.get(map_key).get(0))), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (units)
			pay.add(new TextItem(font, _frc, _decf.format(totalsMap.get(map_key).get(1))), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (miles)
			pay.add(new TextItem(font, _frc, _decf.format(totalsMap.get(map_key).get(2))), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (amount) {
			pay.add(new TextItem(font, _frc, _decf.format(totalsMap.get(map_key).get(3))), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		}
		pay.add(new TextItem(font, _frc, "___"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));

		return row;
	}


	/****************************************************************************
	 * Adds a new summary line (Payor, total)
	 *
	 ***************************************************************************/
	public int addPayorSummaryLine(PrintContainer pay, Payscale2 payscale, 
			Font font, HashMap<String, List<Float>> totalsMap, 
			PayrollDetail2 detail, int row, boolean miles, boolean units,
			boolean hours, boolean amount, boolean fac, boolean pat) 
	{
		// Nothing is added unless hours or amounts are shown. The caller still advances the row,
		// leaving it empty.
		if (hours || amount) {
			String map_key = detail.getPayor().toString();
			// Column 4 is the Payor header position when no optional columns are on.
			int pos = 4;
			if (fac)
				pos++;
			if (pat)
				pos++;

			pay.add(new TextItem(font, _frc, detail.getPayor() + ""), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
			// Payor totals have three slots: 0 hours, 1 miles, 2 amount.
			if (hours)
				pay.add(new TextItem(font, _frc, _decf.format(totalsMap.get(map_key).get(0))), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
			// the units column stays empty on payor lines
			if (units)
				pos++;
			if (miles)
				pay.add(new TextItem(font, _frc, _decf.format(totalsMap.get(map_key).get(1))), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
			if (amount) {
				pay.add(new TextItem(font, _frc, _decf.format(totalsMap.get(map_key).get(2))), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
			}
			pay.add(new TextItem(font, _frc, "___"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		}
		return row;
	}


	/**************************************************************************
	 * Calculates the totals for hours, units, mileage and amounts
	 *
	 *************************************************************************/
	public HashMap<String, List<Float>> calcTotals(Payscale2 payscale, List<PayrollDetail2> details) {
		// One map holds two kinds of keys: "payor:service" maps to [hours, units, miles, amount],
		// and the payor's text alone maps to [hours, miles, amount].
		HashMap<String, List<Float>> totalsMap = new HashMap<String, List<Float>>();

		// Set the totals per payor and service
		for (PayrollDetail2 detail : details) {
			// Each update stores a fresh list of summed values rather than changing the old one.
			// Two details for payor P and service A with 1.0 and 0.5 hours and amounts 40 and 20
			// give "P:A" mapped to [1.5, units, miles, 60.0].
			String map_key = detail.getPayor() + ":" + detail.getName();
			List<Float> entryList = new ArrayList(4);
			// Every detail's amount is summed whatever its basis, even though addDetailLine leaves
			// the printed amount blank when the bases differ.
			float amount = detail.getAmount();

			if (totalsMap.containsKey(map_key) == true) {
				entryList.add(detail.getDuration() + totalsMap.get(map_key).get(0));
				entryList.add(detail.getUnits() + totalsMap.get(map_key).get(1));
				entryList.add(detail.getMileage() + totalsMap.get(map_key).get(2));
				entryList.add(amount + totalsMap.get(map_key).get(3));
				totalsMap.put(map_key, entryList);
			} else {
				entryList.add(detail.getDuration());
				entryList.add(detail.getUnits());
				entryList.add(detail.getMileage());
				entryList.add(amount);
				totalsMap.put(map_key, entryList);
			} 
		}

		// Set the totals by payor
		for (PayrollDetail2 detail : details) {
			// This pass is keyed by payor alone. With the same two details, "P" maps to [1.5,
			// miles, 60.0], plus the figures of any other services under P.
			String map_key = detail.getPayor().toString();
			List<Float> entryList = new ArrayList(3);
			float amount = detail.getAmount();

			if (totalsMap.containsKey(map_key) == true) {
				entryList.add(detail.getDuration() + totalsMap.get(map_key).get(0));
				entryList.add(detail.getMileage() + totalsMap.get(map_key).get(1));
				entryList.add(amount + totalsMap.get(map_key).get(2));
				totalsMap.put(map_key, entryList);
			} else {
				entryList.add(detail.getDuration());
				entryList.add(detail.getMileage());
				entryList.add(amount);
				totalsMap.put(map_key, entryList);
			} 
		}

		return totalsMap;
	}


	/************************************************************************
	 * Adds the page header lines to the the printable
	 * 
	 ***********************************************************************/ 
	public int  pageHeader(PrintContainer payroll, Payscale2 payscale,
			String title,  int row, boolean miles, boolean units,
			boolean hours, boolean amount, boolean fac, boolean pat) 
	{

		int pos = 1;

		// The title and the page number share the first row. The title spans 10 columns from
		// column 0, anchored west; the page number spans 10 from column 1, anchored east.
		payroll.add(new TextItem(_fontH, _frc, title), new PrintGBC(0, row, 10, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new PrintPageNumber(_fontH, _frc, payroll), new PrintGBC(1, row, 10, 1, 0, 0, PrintGBC.EAST, PrintGBC.NONE));
		row++;

		// Column headers start at 1 because detail lines use column 0 for a short blank field.
		payroll.add(new TextItem(_fontI, _frc, "Note ID"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new TextItem(_fontI, _frc, "Date"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (fac) payroll.add(new TextItem(_fontI, _frc, "Facility"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (pat) payroll.add(new TextItem(_fontI, _frc, "Patient"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new TextItem(_fontI, _frc, "Service"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new TextItem(_fontI, _frc, "Payor"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (hours) payroll.add(new TextItem(_fontI, _frc, "Hours"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (units) payroll.add(new TextItem(_fontI, _frc, "Units"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (miles) payroll.add(new TextItem(_fontI, _frc, "Miles"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		// The amount label uses the same basis mapping as addEntryHeaderLine; an unlisted basis
		// gives an empty header.
		if (amount) {
			String pay_title = "";
			if (payscale.getBasis() == Basis.PAYORUNITS)
				pay_title = "Pay";
			if (payscale.getBasis() == Basis.PAYORDURATION)
				pay_title = "Amount";
			if (payscale.getBasis() == Basis.SLIDING)
				pay_title = "Gross";
			if (payscale.getBasis() == Basis.RETAILUNITS)
				pay_title = "R-Pay";
			if (payscale.getBasis() == Basis.RETAILDURATION)
				pay_title = "R-Amount";
			payroll.add(new TextItem(_fontI, _frc, pay_title), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		}
		// Returns two rows past the row it was given.
		row++;

		return row;
	}


	/************************************************************************
	 * Adds the detail line of the PayrollInfo
	 * 
	 ***********************************************************************/ 
	public int addDetailLine (PrintContainer payroll, Payscale2 payscale,
			Font font, PayrollDetail2 detail, int row, boolean miles, boolean units,
			boolean hours, boolean amount, boolean fac, boolean pat) 
	{

		// The amount prints only when the detail's basis equals the payscale's. Otherwise an empty
		// cell is still added, so later cells stay in place.
		String amnt = "";
		if (payscale.getBasis().equals(detail.getBasis()))
			amnt = _decf.format(detail.getAmount());

		int pos = 0;
		// Column 0 holds a short blank field, 1 the service id and 2 the start time; the optional
		// columns follow in pageHeader's order.
		payroll.add(new TextItem(font, _frc, "_"), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new TextItem(font, _frc, detail.getService() + ""), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new TextItem(font, _frc, _dtf.print(detail.getStart())), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (fac)
			payroll.add(new TextItem(font, _frc, detail.getFacility() + ""), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (pat)
			payroll.add(new TextItem(font, _frc, detail.getPatient() + ""), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new TextItem(font, _frc, detail.getName()), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		payroll.add(new TextItem(font, _frc, detail.getPayor() + ""), new PrintGBC(pos++, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		if (hours)
			payroll.add(new TextItem(font, _frc, _decf.format(detail.getDuration())), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (units)
			payroll.add(new TextItem(font, _frc, _decf.format(detail.getUnits())), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (miles)
			payroll.add(new TextItem(font, _frc, _decf.format(detail.getMileage())), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (amount)
			payroll.add(new TextItem(font, _frc, amnt), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		// A trailing blank field ends every detail, blank and summary line.
		payroll.add(new TextItem(font, _frc, "___"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));

		return row;
	}


	/************************************************************************
	 * Prints the Summary Info on the PayrollInfo
	 * 
	 ***********************************************************************/ 
	public Book printSummary(Frame frame, Book book, PageFormat pf, PrintContainer payroll, 
			Font font, PayrollInfo infoPos, HashMap<String, List<Float>> totalsMap, 
			String title, int row, boolean miles, boolean units, boolean hours, 
			boolean amount, boolean pad, boolean sign, boolean fac, boolean pat)
	throws Exception 
	{

		//pad with 7 blank lines
		if (pad) {
			// With SHOWBLANKS set, seven underscore-filled lines follow the details.
			for(int ln = 7; ln > 0; ln--) {
				addBlankLine(payroll, font, row, miles, units, hours, amount, fac, pat);
				row++;
			}
		}


		//Summary Information per payor and service
		String prevMapKey = "";
		int pos = 0;
		// An empty text item reserves a spacer row.
		payroll.add(new TextItem(font, _frc, ""), new PrintGBC(pos, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		row++;
		payroll.add(new TextItem(_fontH, _frc, "Summary Information:"), new PrintGBC(pos, row, 4, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		row++;
		for(PayrollDetail2 detail : infoPos.getDetails()) {
			String map_key = detail.getPayor() + ":" + detail.getName();    		

			if (prevMapKey.equals(map_key) == false) {
				addSummaryLine(payroll, infoPos.getPayscale2(), font, totalsMap, detail, row, miles, units, hours, amount, fac, pat);
				row++;
			}
			prevMapKey = map_key;
		}

		//Summary Information per payor
		pos = 0;
		String prevPayorKey = "";
		payroll.add(new TextItem(font, _frc, ""), new PrintGBC(pos, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		row++;
		// Running totals across payors. totalPoint collects the extra-entry values; totalAmount is
		// the gross used by the grand total and the sliding note.
		Float totalHours = new Float(0);
		Float totalMileage = new Float(0);
		Float totalPoint = new Float(0);
		Float totalAmount = new Float(0);
		for(PayrollDetail2 detail : infoPos.getDetails()) {
			String payorMapKey = detail.getPayor().toString();
			// Only the first detail of each run of one payor adds that payor's totals. Payors P
			// then Q with 2.0 and 3.5 hours give totalHours 5.5.
			if (prevPayorKey.equals(payorMapKey) == false) {   			
				addPayorSummaryLine(payroll, infoPos.getPayscale2(), font, totalsMap, detail, row, miles, units, hours, amount, fac, pat);
				totalHours += totalsMap.get(payorMapKey).get(0);
				totalMileage += totalsMap.get(payorMapKey).get(1);
				totalAmount += totalsMap.get(payorMapKey).get(2);
				row++;
			}
			prevPayorKey = payorMapKey;
		}

		//space between entries and summaries
		payroll.add(new TextItem(font, _frc, ""), new PrintGBC(0, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		row++;
		//Summary Entries
		if (infoPos.getPayrollEntries().size() >= 1) {
			payroll.add(new TextItem(_fontH, _frc, "Extra Entries:"), new PrintGBC(0, row, 3, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
			row++;
			// addEntryHeaderLine returns the next row itself, so its result is assigned.
			row = addEntryHeaderLine(payroll, infoPos.getPayscale2(), title, row, miles, fac, pat, amount, hours, units);
			for(PayrollEntry2 entry: infoPos.getPayrollEntries()) {
				addEntryLine(payroll, infoPos.getPayscale2(), font, entry, row, miles, fac, pat, amount, hours, units);
				// Entry values feed the grand total below.
				totalPoint += entry.getValue();
				row++;
			}
			payroll.add(new TextItem(font, _frc, ""), new PrintGBC(0, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
			row++;
		}


		//Summary Information
		Float sliding = infoPos.getSliding();
		pos = 0;
		// The label spans columns 0 to 2, so pos moves to 3.
		payroll.add(new TextItem(_fontH, _frc, "Grand Totals:"), new PrintGBC(pos, row, 3, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		pos += 3;

		// Sliding scale view
		String note = "No rate found";
		// For a sliding payscale with amounts shown, the note gives the gross, the work days and
		// the rate. A gross of 1200 over 10 days with a rate of 0.35 prints "1200.00 / 10 days =>
		// 35.00%". While sliding is null the text stays "No rate found".
		if (infoPos.getPayscale2().getBasis() == Basis.SLIDING && infoPos.getPayscale2().getFlags().get(Payscale2.SHOWAMOUNT)) {
			if (sliding != null) {
				note = _decf.format(totalAmount)
				+ " / "
				+ infoPos.getDays()
				+ " days => "
				+ _decf.format((sliding * 100))
				+ "%";
			}
			payroll.add(new TextItem(_fontI, _frc, note), new PrintGBC(pos, row, 3, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		}
		// pos becomes 5, plus one each for patient and facility, which is the Hours column of the
		// detail table.
		pos += 2;
		if (pat)
			pos++;
		if (fac)
			pos++;
		// hours and miles only print out if selected in the payscale
		if (hours)
			payroll.add(new TextItem(font, _frc, _decf.format(totalHours) + "*"), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		if (units) {
			pos++;
			// skip the units column, in which we currently never put anything
		}
		if (miles)
			payroll.add(new TextItem(font, _frc, _decf.format(totalMileage)), new PrintGBC(pos++, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		// For sliding the grandTotal is not the gross, for others it is
		if (infoPos.getPayscale2().getBasis() != Basis.SLIDING)
			payroll.add(new TextItem(_fontH, _frc, _decf.format(totalAmount + totalPoint)), new PrintGBC(pos, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
		row++;
		// This is the bottom line:  Simple sums the summaries and adds the entries.  For sliding it takes the sliding pay for duration entries
		// and adds to that the straight pay for unit items.
		if (infoPos.getPayscale2().getBasis() == Basis.SLIDING && sliding != null) {
			// Collects, per payor:service, the units and rate of details whose basis differs from
			// the payscale's. The rate kept is the one on the last such detail seen.
			HashMap<String, List<Float>> slidingMap = new HashMap<String, List<Float>>();
			for (PayrollDetail2 detail : infoPos.getDetails()) {
				String map_key = detail.getPayor() + ":" + detail.getName();
				List<Float> entryList = new ArrayList(2);
				if (infoPos.getPayscale2().getBasis() != detail.getBasis()) {
					if (slidingMap.containsKey(map_key) == true) {
						entryList.add(detail.getRate());
						entryList.add(detail.getUnits() + slidingMap.get(map_key).get(1));
						slidingMap.put(map_key, entryList);
					} else {
						entryList.add(detail.getRate());
						entryList.add(detail.getUnits());
						slidingMap.put(map_key, entryList);
					} 
				}
			}
			String summaryNote = "(" +
			_decf.format(totalAmount)
			+ " x "
			+ _decf.format(sliding * 100)
			+ "%)";
			// The bottom line starts from the server's grand total, not from totalAmount times the
			// rate, and adds units times rate per collected service: 420.00 plus 3 units at 25.00
			// gives 495.00.
			Float totalSliding = infoPos.getGrandTotal();
			// The entry sum appears with its own sign, so -15 prints " - 15.00".
			if (totalPoint > 0)
				summaryNote += " + " + _decf.format(totalPoint);
			else if (totalPoint < 0 )
				summaryNote += " - " + _decf.format(0 - totalPoint);
			// The terms come from a HashMap, so they may print in any order.
			for (String key : slidingMap.keySet()) {
				List<Float> list = slidingMap.get(key);
				totalSliding += list.get(1) * list.get(0);
				summaryNote += " + (" + _decf.format(list.get(1)) + " x " + _decf.format(list.get(0)) + ")";
			}
			// The formula text appears only when amounts are shown; the total itself always
			// prints.
			if (infoPos.getPayscale2().getFlags().get(Payscale2.SHOWAMOUNT))
				payroll.add(new TextItem(font, _frc, summaryNote + " = "), new PrintGBC(3, row, 6, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
			payroll.add(new TextItem(_fontH, _frc, _decf.format(totalSliding)), new PrintGBC(pos, row, 1, 1,  0, 0, PrintGBC.EAST, PrintGBC.NONE));
			row++;
		}

		//space between lines
		payroll.add(new TextItem(font, _frc, ""), new PrintGBC(0, row, 1, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		row++;

		//Print all other paramaters needed
		String printDate = (new LocalDate()).toString("MM/dd/yyyy");
		String timeSheet = "Payscale: " + infoPos.getPayscale2()
		+ ", Printed: " + printDate
		+ ", Posted on " + DateUtils.formatJodaLocalDate(infoPos.getPostDate())
		+ " by " + infoPos.getPostUser() + ".";


		payroll.add(new TextItem(font, _frc, timeSheet), new PrintGBC(0, row, 10, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		row++;

		//add message
		String method = "Payroll consists of all unposted progress notes "
			+ infoPos.getPayscale2().getAttribution();

		// With an ATTRIBUTION cutoff the message names only the expiry date. Otherwise it names
		// the posting date and then the expiry date.
		if (infoPos.getPayscale2().getCutoff() == Cutoff.ATTRIBUTION)
			method += " on or before ";
		else
			method += " on or before "
			+ DateUtils.formatJodaLocalDate(infoPos.getPostDate())
			+ " performed on or before ";

		method += DateUtils.formatJodaLocalDate(infoPos.getExpires()) + ".";

		// The message spans columns 0 to 3, plus one per optional column. The signature line
		// starts where the message ends and spans five columns.
		pos = 4;
		if (pat)
			pos++;
		if (fac)
			pos++;
		payroll.add(new TextItem(font, _frc, method), new PrintGBC(0, row, pos, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));

		//add signature line
		if (sign) {
			payroll.add(new TextItem(font, _frc, "________________________________________"), new PrintGBC(pos, row, 5, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
			row++;
			payroll.add(new TextItem(font, _frc, infoPos.getTherapist().toString()), new PrintGBC(pos, row, 5, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		}
		// This footnote goes with the asterisk on the hours total printed above.
		if (hours) {
			String totalHours1 = "*Total of rounded summary data, may be high or low by up to .01 hours for each category after the first.";
			row++;
			payroll.add(new TextItem(font, _frc, totalHours1), new PrintGBC(0, row, 10, 1, 0, 0, PrintGBC.WEST, PrintGBC.NONE));
		}

		// The book is returned as given; rows go into the container, which the caller appends.
		return book;
	}


	/************************************************************************
	 * This class contains all the information needed to print a Payroll
	 *
	 ***********************************************************************/
	public class PayrollInfo {
		/**
		 * Holds one payroll record. The detail and entry lists are the ones passed in, and
		 * addDetail and addPayrollEntry append to them directly without re-sorting.
		 */
		private int _id;
		private int _days;
		private LocalDate _effective, _expires, _postDate;
		private String _postUser;
		private Client _client;
		private Payscale2 _payscale;
		private Therapist _therapist;

		/**
		 * The grand total is in currency units; sliding is a fraction, such as 0.35 for 35%.
		 */
		private Float _grandTotal, _sliding;

		private List<PayrollDetail2> _details;
		private List<PayrollEntry2> _payrollEntries;

		/************************************************************************
		 * Creates a new PayrollInfo
		 * 
		 ***********************************************************************/
		public PayrollInfo(int id, int days, LocalDate effective, LocalDate expires, Client client,
				Therapist therapist, Payscale2 payscale, Float grandTotal,
				Float sliding, List<PayrollDetail2> details,
				List<PayrollEntry2> payrollEntries, LocalDate postDate, String postUser) 
	{
			_id = id;
			_days = days;
			_effective = effective;
			_expires = expires;
			_client = client;
			_therapist = therapist;
			_payscale = payscale;
			_grandTotal = grandTotal;
			_sliding = sliding;
			_details = details;
			_payrollEntries = payrollEntries;
			_postDate = postDate;
			_postUser = postUser;
	}

		public int getId() {
			return _id;
		}

		public int getDays() {
			return _days;
		}

		public LocalDate getEffective() {
			return _effective;
		}

		public LocalDate getExpires() {
			return _expires;
		}

		public LocalDate getPostDate() {
			return _postDate;
		}

		public String getPostUser() {
			return _postUser;
		}

		public Client getClient() {
			return _client;
		}

		public Payscale2 getPayscale2() {
			return _payscale;
		}

		public Therapist getTherapist() {
			return _therapist;
		}

		public Float getGrandTotal() {
			return _grandTotal;
		}

		public Float getSliding() {
			return _sliding;
		}

		public List<PayrollDetail2> getDetails() {
			return _details;
		}

		public List<PayrollEntry2> getPayrollEntries() {
			return _payrollEntries;
		}

		/**
		 * The setters and add methods are used by putServiceEntry and putPayrollEntry after a
		 * server reply.
		 */
		public void setGrandTotal(Float grandTotal) {
			_grandTotal = grandTotal;
		}

		public void setSliding(Float sliding) {
			_sliding = sliding;
		}

		public void addPayrollEntry(PayrollEntry2 entry) {
			_payrollEntries.add(entry);
		}

		public void addDetail(PayrollDetail2 detail) {
			_details.add(detail);
		}
	}

	private static final String[] _detailHeaders = new String[] {
		"Service",
		"Start",
		"Facility",
		"Payor",
		"Code",
		"Units",
		"Minutes",
		"Amount",
		"Mileage"
	};

	/**
	 * Orders details by start time, then service id, then units truncated to whole numbers, so 2.7
	 * and 2.2 units compare as equal. Every element is cast to PayrollDetail2 whatever T is.
	 */
	public static class dateComparator<T> implements Comparator<T> {
		public int compare(T o1, T o2) {
			PayrollDetail2 ts1 = (PayrollDetail2)o1;
			PayrollDetail2 ts2 = (PayrollDetail2)o2;

			int c = ts1.getStart().compareTo(ts2.getStart());
			if (c != 0) return c;

			c = new Integer(ts1.getService()).compareTo(new Integer(ts2.getService()));
			if (c != 0) return c;

			return (int)ts1.getUnits() - (int)ts2.getUnits();
		}
	}

	/**
	 * One row of the therapist selection table: therapist, region, payscale and last end date.
	 */
	public static class Payrollable implements TableObject, Comparable<Payrollable> {

		private LocalDate _end;
		private Region _region;
		private Payscale2 _payscale;
		private Therapist _therapist;

		/**
		 * Reads exactly a region id, a payscale id and a last end date string, in that order.
		 * getPayrollable depends on this to stay aligned with the stream.
		 */
		Payrollable(Therapist therapist, Session session, DataInput in) throws Exception {

			_therapist = therapist;

			int regionID = in.readInt();
			int payscaleID = in.readInt();
			_end = DateUtils.UTF2LocalDate(in.readUTF());
			if (regionID > 0) _region = session.getRegion(regionID);
			// Non-positive or unknown ids fall back to a placeholder region and a placeholder
			// payscale named "NONE".
			if (_region == null) _region = Region.getBogusN();
			if (payscaleID > 0) _payscale = session.getPayscale2(payscaleID);
			if (_payscale == null) _payscale = Payscale2.getBogus("NONE");
		}

		private static final String[] _headers = new String[]{
			"Therapist", "Region", "Payscale", "Last End Date"
		};

		public static int getTableColumnCount() {
			return _headers.length;
		}

		/**
		 * The last column renders through RenderLocalDate; any other index reports Object.
		 */
		public static Class getTableColumnClass(int col) {
			switch (col) {
			case 0:
				return Therapist.class;
			case 1:
				return Region.class;
			case 2:
				return Payscale2.class;
			case 3:
				return RenderLocalDate.class;
			}
			return Object.class;
		}

		public static String getTableColumnName(int col) {
			// An out-of-range column throws ArrayIndexOutOfBoundsException, unlike getTableField.
			return _headers[col];
		}

		public Therapist getTherapist() {
			return _therapist;
		}

		/**
		 * This text is also the sort key used by compareTo.
		 */
		public String toString() {
			return _therapist + " "	+ _end;
		}

		/**
		 * Compares the therapist text first and the end date after it, ignoring case.
		 */
		public int compareTo(Payrollable o) {
			return this.toString().compareToIgnoreCase(o.toString());
		}

		public Object getTableField(int col) {
			switch (col) {
			case 0:
				return _therapist;
			case 1:
				return _region;
			case 2:
				return _payscale;
			case 3:
				return _end;
			}
			// Out-of-range columns show the text "unknown".
			return "unknown";
		}
	}
}
