/*
 * Shows a modal Swing form for creating a client and submits it to the server in a single request.
 * The constructor first asks the server for every existing client id and name and keeps them in a
 * map. The focus-lost checks on the clone ID, client ID and acronym fields test input against that
 * map. Programs are kept in the static _program list and drawn into the table through showProgram;
 * the AppType choice can replace that list with three fixed programs. On OK the form is validated,
 * turned into a Client and written field by field to a "Milan_AddUser" request, together with the
 * contact from the static user and the program list, and the server's reply is shown before the
 * dialog closes.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.RenderLocalDate;
import dvns.milan.data.Client;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Program;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.joda.time.LocalDate;

/**
 * Many widgets, the table model and the program list are static, so each new dialog overwrites
 * them, and any code that uses the class sees those of the most recently built dialog.
 */
public class AddClientDialog extends JDialog {
	public JTextField _clientID;
	public JTextField _cloneID;
	public JTextField _billCap;
	public JTextField _billAdjust;
	public JTextField _billTerms;
	public JTextField _acronym;
	public JTextField _title;
	public JTextField _addr1;
	public JTextField _addr2;
	public JTextField _city;
	public JTextField _state;
	public JTextField _zip;
	public JTextField _phone;
	public JTextField _billTitle;
	public JTextField _billAddr1;
	public JTextField _billAddr2;
	public JTextField _billCity;
	public JTextField _billState;
	public JTextField _billZip;
	public JTextField _billPON;
	public JTextField _fax;
	public JTextField _payroll;
	public JTextField _PACourtesy;
	public JTextField _billMin;
	public JTextField _facilityinfo;
	public JTextField _programType;
	public JTextField _taxonomy;
	public JTextField _NPI;
	public JTextField _FEIN;
	public JTextField _payorContractCodes;
	public JTextField _payorAccountNumber;
	public JTextArea _comments;

	public JComboBox _feeSchedule;
	public JComboBox _PACoutresy;
	public JComboBox _PAStatusNew;
	public JComboBox _PAStatusAuto;
	public JComboBox _billType;
	public JComboBox _cockpitLoad;
	/**
	 * Static so the AppType listener, Validation and getClient all read the same box; the
	 * constructor replaces it every time a dialog is built.
	 */
	public static JComboBox _appType;

	public JCheckBox[] _diff;
	public JCheckBox[] _flags;
	public JCheckBox[] _PAConfig;
	public JCheckBox[] _noteConfig;
	public JCheckBox[] _noteFields;
	public JCheckBox[] _valueAdded;
	public JCheckBox _same;

	/**
	 * Row index recorded by clicks on the program table; getSelectedRow gives -1 when no row is
	 * selected.
	 */
	public int mouse;
	/**
	 * Highest client id returned by the startup load, or 0 if none was read, in which case the
	 * suggested next id is 1.
	 */
	public int maxclient = 0;

	/**
	 * Group 1 is the optional area-code part, group 2 its three digits, group 3 the exchange and
	 * group 4 the last four digits. For example, "405-555-1234" gives groups "405-", "405", "555"
	 * and "1234". "5551234" matches only with group 1 null, which the phone listener treats as a
	 * missing area code.
	 */
	public Pattern patternPhone = Pattern.compile("([ ]?[(]?([1-9][0-9][0-9])[)-.]?[ ]?)?([1-9][0-9]{2})[-. ]?([0-9]{4})");
	/**
	 * Used with matches(), so the whole text must be one or more ASCII digits and the reluctant
	 * quantifier makes no difference; "120" passes, while "12a", "-5" and "" fail.
	 */
	public Pattern patternNumber = Pattern.compile("[0-9]+?");
	/**
	 * Accepts any two ASCII letters, such as "OK" or "zz"; it does not check against a list of
	 * real states.
	 */
	public Pattern patternState = Pattern.compile("[a-zA-Z]{2}");
	public static JButton _addProgramButton;
	public static JButton _removeProgramButton;

	/**
	 * Rebuilt each time AppType index 2 is chosen, and then added to _program as its only three
	 * entries.
	 */
	public static Program programTest;
	public static Program programIni;
	public static Program programExt;

	public static JTable _ptable;
	public static JTable _fps;

	/**
	 * Row i of this model always describes _program.get(i), because showProgram rebuilds every row
	 * from the list and removeProgram deletes the same index from both.
	 */
	public static DefaultTableModel model;
	public static DefaultTableModel model1;

	/**
	 * Read-only in the form; Validation will not submit while it is empty.
	 */
	public static JTextField _priContact;
	/**
	 * Shared by all dialog instances. In the shown code only the AppType listener clears it, and
	 * only removeProgram removes single entries; the OK action sends its entries in list order.
	 */
	public static ArrayList<Program> _program = new ArrayList<Program>();
	public static ArrayList<FacilityPayorSet> FPS = new ArrayList<FacilityPayorSet>();

	/**
	 * Static and never reset here, so a contact chosen in one dialog is still set when another
	 * dialog opens; the OK action sends its name, phone, email and login ahead of the client
	 * fields.
	 */
	private static User user = null;
	public Iterator it;
	/**
	 * Array order is the order of the check boxes handed to VBitSet. Validation checks indexes 0
	 * to 3 by hand, so adding a label here also needs that check changed.
	 */
	static final String[] FLAGS_LABELS = new String[] { 
		"DEAD", 
		"PURGE", 
		"AUTO", 
		"NONE"
	};
	/**
	 * Validation checks indexes 0 to 2 by hand. The constructor preselects index 1.
	 */
	static final String[] PACONFIG_LABELS = new String[] { 
		"AutoNote",
		"OverAuth",
		"AutoAllocation"
	};
	/**
	 * The constructor preselects indexes 1 and 2, so this array needs at least three entries.
	 */
	static final String[] NOTECONFIG_LABELS = new String[] {
		"ScanNote",
		"DigiSig",
		"ShowCreds",
		"MustRead",
		"ZeroDefaultTime",
		"FullDiag",
		"SvcCode",
	};
	/**
	 * The constructor preselects indexes 1, 3, 4, 5 and 6, so removing entries below seven would
	 * make those calls throw ArrayIndexOutOfBoundsException.
	 */
	static final String[] NOTEFIELDS_LABELS = new String[] {
		"TotalDur",
		"Progress",
		"Mileage",
		"NextAppt",
		"Setting",
		"DiagCode",
		"DOB"
	};
	/**
	 * The constructor preselects indexes 0 and 4.
	 */
	static final String[] VALUEADDED_LABELS = new String[] {
		"Timesheets",
		"CashPay",
		"Scheduling",
		"Forms",
		"Scans",
		"Files",
		"TPSBackup"
	};

	/**
	 * Blocks in setVisible until the dialog closes, because it is application-modal. The owner is
	 * disposed once the dialog is dismissed.
	 */
	public static void show(Session session, MilanIO io) throws Exception{
		// Building the dialog already makes a server round trip to load client names, before
		// anything is shown.
		AddClientDialog dialog = new AddClientDialog(session,io);
		// pack must come before center so the dialog has its final size when it is positioned.
		dialog.pack();
		UIUtils.center(dialog);
		// Modality has to be set before setVisible, which then blocks until dispose is called by
		// OK, Cancel or the close box.
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
		// The owner is the hidden JDialog passed to super in the constructor, so only that
		// placeholder is released here.
		dialog.getOwner().dispose();
	}

	/**
	 * Opens the program editor for row i, which matches _program index i. A negative index means
	 * no row is selected and produces an error message instead; any exception from the editor is
	 * reported as a selection error.
	 */
	private void editProgram(int i, Session session){
		if(i >=0){
			try{
				AddProgram.show_Program(i, session);
			}catch(Exception e){
				MsgDlg.showError(AddClientDialog.this, "Please select a Program to edit",
						"Edit Program");
			}
		}else{
			MsgDlg.showError(AddClientDialog.this, "Please select a Program to edit",
					"No Program Selected");
		}
	}
	/**
	 * Deletes row i from both the list and the table so that they keep matching index for index. A
	 * negative index, meaning nothing is selected, shows an error; an out-of-range index throws
	 * and is reported the same way.
	 */
	private void removeProgram(int i, Session session){
		if(i >=0){
			try{
				// The list entry is removed first. If model.removeRow then fails, the two stop
				// matching until showProgram rebuilds the table.
				_program.remove(i);
				model.removeRow(i);
			}catch(Exception e){
				MsgDlg.showError(AddClientDialog.this, "Please select a Program to remove",
						"Remove Program");
			}
		}else{
			MsgDlg.showError(AddClientDialog.this, "Please select a program to remove",
					"No Program Selected");
		}
	}
	/**
	 * Builds every widget and attaches its listener, loads existing client ids from the server,
	 * and lays out the panels. The contact, flags, program and facility sections are nested inside
	 * panel p1, which becomes the only child of the content pane.
	 */
	public AddClientDialog(final Session session, MilanIO io) throws Exception{
		// A new, never-shown JDialog serves as owner, so the dialog is not tied to any application
		// window.
		super(new JDialog(), "Add Client");
		// Final so the anonymous listeners can capture it; the startup load and the OK action
		// share this connection.
		final HTTPComm comm = io.getComm();
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());

		//Create text field widgets.
		_clientID = UIUtils.createTextField(10);
		_cloneID = UIUtils.createTextField(10);
		_acronym = UIUtils.createTextField(10);
		_title = UIUtils.createTextField(10);
		_addr1 = UIUtils.createTextField(10);
		_addr2 = UIUtils.createTextField(10);
		_city = UIUtils.createTextField(10);
		_state = UIUtils.createTextField(2);
		_zip = UIUtils.createTextField(10);
		_phone = UIUtils.createTextField(10);
		_billTitle = UIUtils.createTextField(10);
		_billTerms = UIUtils.createTextField(10);
		_billAddr1 = UIUtils.createTextField(10);
		_billAddr2 = UIUtils.createTextField(10);
		_billCity = UIUtils.createTextField(10);
		_billState = UIUtils.createTextField(10);
		_billZip = UIUtils.createTextField(10);
		_billPON = UIUtils.createTextField(10);
		_fax = UIUtils.createTextField(10);
		_billCap = UIUtils.createTextField(10);
		_billAdjust = UIUtils.createTextField(10);
		_priContact = UIUtils.createTextField(20);
		_facilityinfo = UIUtils.createTextField(20);
		_taxonomy = UIUtils.createTextField(10);
		_NPI = UIUtils.createTextField(10);
		_FEIN = UIUtils.createTextField(10);
		_payorContractCodes = UIUtils.createTextField(10);
		_payorAccountNumber = UIUtils.createTextField(10);
		//Create dropdown boxes widgets;
		_PAStatusAuto = new JComboBox(Client.PAStatusAuto.values());
		_PAStatusNew = new JComboBox(Client.PAStatusNew.values());
		_billType = new JComboBox(Client.BillType.values());
		_cockpitLoad = new JComboBox(Client.CockpitLoad.values());
		// Defaults are picked by position in each enum's values() array, so reordering those enums
		// changes the preselected entries.
		_PAStatusAuto.setSelectedIndex(0);
		_PAStatusNew.setSelectedIndex(1);
		_billType.setSelectedIndex(2);
		_cockpitLoad.setSelectedIndex(0);

		//Load all client clone ID and names from the database.
		final Map clientNames = new HashMap<Integer, String>(); 
		// Request "Milan_ClientCheck", read the return header, then read (id, name) pairs until an
		// id of 0. For example, 5,"abc",12,"xyz",0 gives the map {5="ABC", 12="XYZ"} and a
		// maxclient of 12.
		try{
			Transaction.log("Milan_ClientCheck", 1);
			comm.getOutput("Milan_ClientCheck", 1);
			DataInput inp = comm.getInput();
			Transaction.processReturnHeader(inp, 1);
			int t;
			// An id of 0 ends the list, so a client with id 0 can never appear in the map.
			while((t = inp.readInt())!= 0){
				// Names are upper-cased here so that the acronym check, which upper-cases its
				// input, compares without regard to case.
				String name = inp.readUTF().toUpperCase();
				clientNames.put(t, name);
				if(t > maxclient){ maxclient = t;}
			}
		}catch(Exception e){
			MsgDlg.showException(null, e);
		}

		//Focus lost listeners
		_cloneID.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				// A clone ID is valid only if it is all digits and already present in the map. A
				// valid one shows the matching name; an invalid one turns the field pink and
				// clears it, and a digit string that is simply not in the map gives no message.
				if(_cloneID.getText().length() > 0){
					Matcher mm = patternNumber.matcher(_cloneID.getText());
					if(mm.matches()){
						// The int t is autoboxed to Integer, which matches the Integer keys put
						// into the map.
						int t = Integer.parseInt((_cloneID.getText()));
						if(clientNames.containsKey(t)){   //if the client list does have the input cloneID.
							_cloneID.setBackground(Color.WHITE);
							MsgDlg.showInfo(AddClientDialog.this, "The Clone Name is: " +clientNames.get(t),"Clone ID Valid");
						}else{
							_cloneID.setBackground(Color.PINK);
							_cloneID.setText("");
						}
					}else{
						_cloneID.setBackground(Color.PINK);
						_cloneID.setText("");
					}
				}
			}		
		});        

		_clientID.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				// A client ID must be all digits and must not be in the map. A number that is free
				// but beyond the next id leads to a prompt. For example, with maxclient 120,
				// entering 125 asks whether to use 121 and fills in "121" on OK, while 121, 7 or 0
				// are accepted without asking.
				if(_clientID.getText().length() > 0){ 
					Matcher m0 = patternNumber.matcher(_clientID.getText());
					if(m0.matches()){
						int t = Integer.parseInt((_clientID.getText()));
						if(!clientNames.containsKey(t)){
							_clientID.setBackground(Color.WHITE);
							// Ids at or below maxclient+1 are accepted as typed as long as they
							// are unused.
							if(t>maxclient+1){
								if( okCancel("The value entered for the Client ID is not equal to the next ID. Do you want to use the next available value?")==JOptionPane.OK_OPTION){
									_clientID.setText(""+(maxclient+1));
								}
							}
						}else{
							_clientID.setBackground(Color.PINK);
							MsgDlg.showWarning(AddClientDialog.this, _clientID.getText() +" already exist", "Client ID Invalid");
							_clientID.setText("");
						}
					}else{
						_clientID.setBackground(Color.PINK);
						_clientID.setText("");
					}
				}
			}
		});

		_acronym.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				// Upper-cased before the lookup, so "abc" collides with a stored "ABC". The map's
				// values are searched, which takes one pass over all entries.
				String s = _acronym.getText().toUpperCase();
				if(_acronym.getText().length() > 0){
					if(!clientNames.containsValue(s)){
						_acronym.setBackground(Color.WHITE);
					}else{
						_acronym.setBackground(Color.PINK);
						MsgDlg.showWarning(AddClientDialog.this,
								"Name: " +_acronym.getText()+"already exist","Clone Name Invalid");
						_acronym.setText("");
					}
				}
			}
		});
		_state.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				try{
				// Only a two-letter check: a failure turns the field pink and shows an error but
				// keeps the text, so the user can correct it.
				if(_state.getText().length() > 0){
					
					Matcher m1 = patternState.matcher(_state.getText());
					if(!m1.matches()){
						MsgDlg.showError(AddClientDialog.this, "US State Abbreviation only", "State");
						_state.setBackground(Color.PINK);
					}else{
					_state.setBackground(Color.WHITE);
					}
				}}catch(Exception e2){
					System.out.println(e2.getMessage());
				}
					
			}
		});

		_billCap.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				try{
				// Non-digit input is replaced with 1000000, the same default the constructor puts
				// in the field, instead of being left blank.
				if(_billCap.getText().length() > 0){
					
					Matcher m4 = patternNumber.matcher(_billCap.getText());
					if(!m4.matches()){
						MsgDlg.showError(AddClientDialog.this, "Invaild Monthly Cap",
								"Monthly cap");
						_billCap.setBackground(Color.PINK);
						_billCap.setText("1000000");
					}else{
						_billCap.setBackground(Color.WHITE);
					}
				}}catch(Exception e2){
					System.out.println(e2.getMessage());
				}
			}
		});
		_billAdjust.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				try{
					// Non-digit input clears the field. An empty field passes here, but Validation
					// rejects it on OK.
					if(_billAdjust.getText().length() > 0){
					
					Matcher m5 = patternNumber.matcher(_billAdjust.getText());
					if(!m5.matches()){
						MsgDlg.showError(AddClientDialog.this, "Invaild Monthly Fee","Monthly Fee");
						_billAdjust.setBackground(Color.PINK);
						_billAdjust.setText("");
					}else{
						_billAdjust.setBackground(Color.WHITE);
					}}}catch(Exception e2){
						System.out.println(e2.getMessage());
					}
				
			}});
		_phone.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e){
				// The phone number is optional. Empty text is left alone; any other text is either
				// rewritten to one standard form or cleared.
				String input = _phone.getText();
				Matcher matcher = patternPhone.matcher(input);
				if(_phone.getText().length() > 0){
					if(matcher.matches()){
						// The pattern matched but without an area code, so the number is rejected.
						if(matcher.group(1) == null){
							_phone.setBackground(Color.PINK);
							_phone.setText("");
							MsgDlg.showError(null, "Missing Area Code","Phone Number");
						}else{
							// Rewrites the number as "(AAA) EEE-NNNN"; for example, "405.555.1234"
							// becomes "(405) 555-1234".
							_phone.setText("(" + matcher.group(2) + ") " + matcher.group(3) + "-" + matcher.group(4));
							_phone.setBackground(Color.WHITE);
						}	
					}else{
						_phone.setBackground(Color.PINK);
						_phone.setText("");
						MsgDlg.showError(null, "Invalid Phone Number","Phone Number");
					}
				}
			}
		});

		//Create drop down boxes;
		_feeSchedule = new JComboBox(Client.FeeSchedule.values());
		_appType = new JComboBox(ProgramType.AppType.values());
		// The handler uses the Add and Remove buttons, which are created further down. This works
		// because the constructor does not change the AppType selection after this point, so the
		// listener first runs only after the dialog is built.
		_appType.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// At index 2 the program list is fixed to three entries built from program types
				// 14, 33 and 34, each spanning DateUtils.LOCALTIMEBEGINS to LOCALTIMEENDS, and
				// editing the list by hand is switched off.
				if(_appType.getSelectedIndex() == 2){

					// Clearing first means any programs the user already added are replaced, not
					// kept alongside the fixed three.
					_program.clear();
					_addProgramButton.setEnabled(false);
					_removeProgramButton.setEnabled(false);
					ProgramType pty1 = session.getProgramType(14);
					ProgramType pty2 = session.getProgramType(33);
					ProgramType pty3 = session.getProgramType(34);
					programTest = new Program(0, pty1, "Testing", DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS);
					programIni = new Program(0, pty2, "Initial", DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS);
					programExt = new Program(0, pty3, "Extension", DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS);
					_program.add(programTest);
					_program.add(programIni);
					_program.add(programExt);
					showProgram();
				}else{
					// Any other choice switches hand editing back on and empties the list, which
					// also drops the three fixed programs.
					_addProgramButton.setEnabled(true);
					_removeProgramButton.setEnabled(true);
					_program.clear();
					showProgram();
				}
			}
		});
		JPanel p1 = new JPanel(new GridBagLayout());
		// The listener is attached before the box is checked further down, so that checking it
		// runs the listener.
		_same = new JCheckBox("Yes");
		_same.addItemListener(new CheckBoxListener());
		p1.setBorder(new TitledBorder("Client Information"));
		p1.add(new JLabel("Client ID"),   new GBC(0,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_clientID,                 new GBC(1,0,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("CloneID"),     new GBC(2,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_cloneID,                  new GBC(3,0,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("Acronym"),     new GBC(4,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_acronym,                  new GBC(5,0,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("AppType"),     new GBC(6,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_appType,                  new GBC(7,0,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("Title"),       new GBC(0,1,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_title,                    new GBC(1,1,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("Phone"),       new GBC(2,1,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_phone,                    new GBC(3,1,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("Fax"),         new GBC(4,1,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_fax,                      new GBC(5,1,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("City"),        new GBC(6,1,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_city,                     new GBC(7,1,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("Address1"),    new GBC(0,2,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_addr1,                    new GBC(1,2,3,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("Address2"),    new GBC(0,3,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_addr2,                    new GBC(1,3,3,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("State"),       new GBC(4,2,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_state,                    new GBC(5,2,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		// Default state text, which passes the two-letter check.
		_state.setText("OK");
		p1.add(new JLabel("Zip"),         new GBC(6,2,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_zip,                      new GBC(7,2,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(new JLabel("Use same information for Billing?"),   new GBC(4, 3,2,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p1.add(_same,                                             new GBC(6, 3,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		// Changing the box from unchecked to checked fires CheckBoxListener, which clears the
		// billing fields and makes them read-only from the start.
		_same.setSelected(true);


		p1.add(new JButton(new AbstractAction("OK"){
			@Override
			public void actionPerformed(ActionEvent ev){
				try{
					// Validation runs first and, with "same" checked, also copies the client
					// address into the billing fields that getClient reads next.
					if(validateData()){
						Client cc = getClient();
						// getClient throws on non-numeric id, cap or fee text; that exception is
						// caught below and nothing is sent.
						if(cc.getMonthlyCap() > Integer.MAX_VALUE/100 || cc.getMonthlyFee() > Integer.MAX_VALUE/100){
							MsgDlg.showError(AddClientDialog.this, "Monthly Cap and Monthly Fee may not exceed " + Integer.MAX_VALUE/100, "Create New Client");
							return;
						}
						// Each write below is in a fixed order, and the stream carries no field
						// names. Adding, removing or reordering a write shifts how every later
						// value is read.
						Transaction.log("Milan_AddUser", 1, "Send");
						DataOutput output = comm.getOutput("Milan_AddUser", 1);	
						output.writeUTF(user.getFName());
						output.writeUTF(user.getMName());
						output.writeUTF(user.getLName());
						output.writeUTF(user.getPhone());
						output.writeUTF(user.getEmail());
						output.writeUTF(user.getLogin());

						output.writeUTF(cc.getAddr1());
						output.writeUTF(cc.getAddr2());
						output.writeUTF(cc.getCity());
						output.writeUTF(cc.getState());
						output.writeUTF(cc.getZipCode());
						output.writeInt(cc.getId());
						output.writeInt(cc.getAppType().getId());
						output.writeInt(cc.getNewStatusPA().getId());
						output.writeInt(cc.getAutoStatusPA().getId());
						output.writeInt(cc.getInvoiceType().getId());
						output.writeInt(cc.getBillTerms());
						// Monthly cap and fee are entered as whole numbers and sent multiplied by
						// 100. For example, a cap of 1000000 is sent as 100000000, which is close
						// to the int limit of 2147483647. Any cap or fee above 21474836 is
						// rejected before sending.
						output.writeInt(cc.getMonthlyCap()*100);
						output.writeInt(cc.getMonthlyFee()*100);
						output.writeInt(cc.getFeeSchedule().getId());
						output.writeInt(cc.getCourtesyPA());
						output.writeInt(cc.getCockpit().getId());
						output.writeInt(cc.getBillMin());
						output.writeUTF(cc.getLabel());
						output.writeUTF(cc.getTitle());
						output.writeUTF(cc.getPhone());
						output.writeUTF(cc.getFax());
						output.writeUTF(cc.getBillTitle());
						output.writeUTF(cc.getBillAddr1());
						output.writeUTF(cc.getBillAddr2());
						output.writeUTF(cc.getBillCity());
						output.writeUTF(cc.getBillState());
						output.writeUTF(cc.getBillZip());
						output.writeUTF(cc.getBillPON());
						output.writeUTF(cc.getComments());

						// The five check-box groups are written as bit sets in this order: flags,
						// PA config, note config, note fields, value added.
						cc.getFlags().send(output);
						cc.getPAConfig().send(output);
						cc.getNoteConfig().send(output); 
						cc.getNoteFields().send(output);
						cc.getValueAdded().send(output);

						// Count first, then four values for each program: type id, name, effective
						// date and expiry date, with dates formatted by DateUtils.formatSQLDate.
						output.writeInt(_program.size());
						for(int i = 0; i < _program.size();i++){
							output.writeInt(_program.get(i).getProgramType().getId());
							output.writeUTF(_program.get(i).getName());
							output.writeUTF(DateUtils.formatSQLDate(_program.get(i).getEffective()));
							output.writeUTF(DateUtils.formatSQLDate(_program.get(i).getExpires()));
						}

						output.writeUTF(_taxonomy.getText());
						output.writeUTF(_NPI.getText());
						output.writeUTF(_FEIN.getText());
						output.writeUTF(_payorContractCodes.getText());
						output.writeUTF(_payorAccountNumber.getText());

						// The clone ID listener leaves this field empty or holding a known id, and
						// Validation rejects empty, so the text here is digits.
						output.writeInt(Integer.parseInt(_cloneID.getText()));
						
						// The reply is read in this order: new client, its id, user login and user
						// id, then the return header.
						DataInput inp1 = comm.getInput();
						String[] a = new String[4];
						a[0] = inp1.readUTF();//nclient;
						a[1] = inp1.readUTF();//aid;
						a[2] = inp1.readUTF();//ulogin;
						a[3] = inp1.readUTF();//uid;
						Transaction.processReturnHeader(inp1, 1);
						
						String status = "Add Client: " + a[0] + " ID: " + a[1] +"  success!\n"+ "Add User: " +a[2]+" ID: "+ a[3]+" success !";
						MsgDlg.showInfo(AddClientDialog.this, status,
								"Create New Client"); 
						// The dialog is closed only after the server's reply has been read and
						// shown.
						dispose();

					}
				}catch(Exception ex5){
					ex5.printStackTrace();
					MsgDlg.showException(AddClientDialog.this, ex5);
				}
			}
		}),new GBC(3,85,1,1, 1.0, 0.0, GBC.CENTER, GBC.NONE));       
		// Closes the dialog without sending anything; the static program list and contact keep
		// their contents.
		p1.add(new JButton(new AbstractAction("Cancel"){
			@Override
			public void actionPerformed(ActionEvent ev){
				dispose();
			}
		}),new GBC(4,85,1,1, 1.0, 0.0, GBC.CENTER, GBC.NONE));

		JPanel p3 = new JPanel(new GridBagLayout());
		p3.add(new JLabel("Billing Addr1"),     new GBC(0,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billAddr1,                      new GBC(1,0,3,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p3.add(new JLabel("Billing Addr2"),     new GBC(0,1,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billAddr2,                      new GBC(1,1,3,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p3.add(new JLabel("Billing Title"),     new GBC(4, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billTitle,                      new GBC(5, 0,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p3.add(new JLabel("Billing City"),      new GBC(6, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billCity,                       new GBC(7, 0,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p3.add(new JLabel("Billing State"),     new GBC(4, 1,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billState,                      new GBC(5, 1,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p3.add(new JLabel("Billing Zip"),       new GBC(6, 1,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billZip,                        new GBC(7, 1,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p3.setBorder(new TitledBorder("Billing Option"));

		p3.add(new JLabel("FeeSchedule"),    new GBC(0, 2,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p3.add(_feeSchedule,                 new GBC(1, 2,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		// Default chosen by position in Client.FeeSchedule.values().
		_feeSchedule.setSelectedIndex(4);

		p3.add(new JLabel("Monthly Cap"),    new GBC(2, 2,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billCap,                     new GBC(3, 2,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		// 1000000 is the default cap. Times 100 it is 100000000, which is within the limit the OK
		// action checks.
		_billCap.setText("1000000");

		p3.add(new JLabel("Monthly Fee"),    new GBC(4, 2,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		p3.add(_billAdjust,                  new GBC(5, 2,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		p1.add(p3,                           new GBC(0, 5,8,8, 0.0, 0.0, GBC.WEST, GBC.BOTH));

		JPanel p7 = new JPanel(new GridBagLayout());     
		p7.setBorder(new TitledBorder("Flags"));

		JPanel p4 = new JPanel(new GridBagLayout());
		p4.setBorder(new TitledBorder(""));
		p4.add(new JLabel("Flags:"),           new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		JPanel p5 = new JPanel(new GridBagLayout());
		p5.setBorder(new TitledBorder(""));
		p5.add(new JLabel("PAConfig:"),        new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));

		JPanel p8 = new JPanel(new GridBagLayout());
		p8.setBorder(new TitledBorder(""));
		p8.add(new JLabel("NoteConfig:"),      new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));

		JPanel p9 = new JPanel(new GridBagLayout());
		p9.setBorder(new TitledBorder(""));
		p9.add(new JLabel("NoteFields:"),      new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));

		JPanel p10 = new JPanel(new GridBagLayout());
		p10.setBorder(new TitledBorder(""));
		p10.add(new JLabel("ValueAdded:"),     new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));

		p7.add(p4,      new GBC(0,0,1,1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		p7.add(p5,      new GBC(0,1,1,1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		p7.add(p8,      new GBC(0,2,1,1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		p7.add(p9,      new GBC(0,3,1,1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		p7.add(p10,     new GBC(0,4,1,1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		p1.add(p7,      new GBC(0,17,8,8, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		//Program
		model = new DefaultTableModel(){
			// No cell can be edited in place, so rows change only through showProgram and
			// removeProgram.
			public boolean isCellEditable(int row, int column){
				return false;
			}
		};
		model.addColumn("Name");
		model.addColumn("Type");
		model.addColumn("Effective Date");
		model.addColumn("Expire Date");

		_ptable = new JTable(model);
		// With single selection, getSelectedRow names the one program that Edit and Remove act on,
		// or -1 when none is selected.
		_ptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_ptable.setPreferredScrollableViewportSize(new Dimension(700, 63));
		_ptable.setFillsViewportHeight(true);
		_ptable.setDefaultRenderer(LocalDate.class,RenderLocalDate.getRenderer());

		//Scroll pane for the program table.
		JScrollPane sp1 = new JScrollPane(_ptable);
		JPanel p11 = new JPanel(new GridBagLayout());
		_ptable.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e){
				// A single left click records the selected row in mouse. The Edit and Remove
				// buttons use the table's current selection. A double click edits the selected row directly.
				if((e.getClickCount()==1)||(e.getButton() == MouseEvent.BUTTON1)){
					mouse = _ptable.getSelectedRow();
				}
				// Because of the ||, a middle-button click also opens the editor. Likewise, every
				// left-button click records the row, not only single clicks.
				if((e.getClickCount()==2)||(e.getButton() == MouseEvent.BUTTON2)){
					editProgram(_ptable.getSelectedRow(), session);
				}	
			}		
		});
		p11.setBorder(new TitledBorder("Program"));
		p11.add(sp1,    new GBC(0, 0,1,1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
		JPanel p12 = new JPanel(new GridBagLayout());

		JButton editp = new JButton(new AbstractAction("Edit"){
			public void actionPerformed(ActionEvent ev){
				// Acts on the table's current selection, not on the mouse field.
				editProgram(_ptable.getSelectedRow(), session);
			}
		});
		// Disabled while AppType index 2 is selected; exceptions from the program editor are only
		// printed.
		_addProgramButton = new JButton(new AbstractAction("Add"){
			@Override
			public void actionPerformed(ActionEvent ev){
				try{
					AddProgram.show_Program(session);
				}catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
		});
		_removeProgramButton = new JButton(new AbstractAction("Remove"){
			@Override
			public void actionPerformed(ActionEvent ev){
				// Disabled together with Add while AppType index 2 fixes the program list.
				removeProgram(_ptable.getSelectedRow(), session);
			}
		});

		p12.add(editp,              new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p12.add(_addProgramButton,              new GBC(0, 1,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p12.add(_removeProgramButton,              new GBC(0, 2,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p11.add(p12,                new GBC(1, 0,1,1, 0.0, 0.0, GBC.NORTHWEST, GBC.NONE));

		p1.add(p11,     new GBC(0, 55,8,8, 0.0, 0.0, GBC.WEST, GBC.BOTH));

		JPanel p13 = new JPanel(new GridBagLayout());
		p13.setBorder(new TitledBorder("Facility"));
		p13.add(new JLabel("Taxonomy:"),                new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p13.add(_taxonomy,                              new GBC(1, 0,1,1, 1.0, 0.0, GBC.WEST, GBC.NONE));

		p13.add(new JLabel("NPI:"),                     new GBC(2, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p13.add(_NPI,                                   new GBC(3, 0,1,1, 1.0, 0.0, GBC.WEST, GBC.NONE));

		p13.add(new JLabel("FEIN: "),                   new GBC(4, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p13.add(_FEIN,                                  new GBC(5, 0,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));       

		p13.add(new JLabel("PayorContractCodes: "),     new GBC(0, 1,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p13.add(_payorContractCodes,                    new GBC(1, 1,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));       

		p13.add(new JLabel("PayorAccountNumber: "),     new GBC(2, 1,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		p13.add(_payorAccountNumber,                    new GBC(3, 1,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));       

		_facilityinfo.setEditable(false);        	
		p1.add(p13,                 new GBC(0,45,8,8, 0.0, 0.0, GBC.WEST, GBC.BOTH));

		JPanel p6 = new JPanel(new GridBagLayout());                                         
		p6.setBorder(new TitledBorder("User"));                                              
		p6.add(new JButton(new AbstractAction("New User"){                                   
			public void actionPerformed(ActionEvent ev){                                     
				try{                                                                         
					// Cancel returns null and keeps the contact already shown.
					User created = AddNewUser.show_user();
					if(created != null){ user = created; }
				}catch(Exception exp){                                                       
					System.out.println("New User Exception");	                             
					MsgDlg.showException(AddClientDialog.this, exp);
				}                                                                            
			}                                                                                
		}),                             new GBC(1, 0,1,1, 1.0, 0.0, GBC.WEST, GBC.NONE));    
		
		p6.add(new JLabel("Primary Contact"),       new GBC(2, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));	                                    
		p6.add(_priContact,                         new GBC(3, 0,1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));	                                              

		// Read-only, so the user cannot type a contact; Validation still requires this field to be
		// non-empty.
		_priContact.setEditable(false);                                                      
		p1.add(p6,      new GBC(0,35,8,8, 0.0, 0.0, GBC.WEST, GBC.BOTH));                

		// Boxes are created in label order, so _flags[i] always carries FLAGS_LABELS[i], and that
		// same order is handed to VBitSet.
		int nFlag = FLAGS_LABELS.length;
		_flags = new JCheckBox[nFlag];
		p4.add(new JLabel("Flags:"),new GBC(0,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		for(int i = 0; i< nFlag; i++){
			_flags[i] = new JCheckBox(FLAGS_LABELS[i]);
			p4.add(_flags[i],new GBC(i+1,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE) );
		}
		// Preselects the second flag so that a new form already passes the "Flags may not be
		// blank" check.
		_flags[1].setSelected(true);

		int nPA = PACONFIG_LABELS.length;  
		_PAConfig = new JCheckBox[nPA];  
		p5.add(new JLabel("PAConfig:"),new GBC(0, 0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE)); 
		// Raising nPA to the label count plus one places the three boxes at columns 4 to 6, to the
		// right of the label in column 0.
		nPA++;
		for(int i = 0; i < PACONFIG_LABELS.length; i++){
			_PAConfig[i] = new JCheckBox(PACONFIG_LABELS[i]); 
			p5.add(_PAConfig[i],new GBC(nPA + i, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		}
		_PAConfig[1].setSelected(true);

		int nNote = NOTECONFIG_LABELS.length;
		_noteConfig = new JCheckBox[nNote];
		p8.add(new JLabel("NoteConfig:"),new GBC(0,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		for(int i = 0; i < nNote; i++){
			_noteConfig[i] = new JCheckBox(NOTECONFIG_LABELS[i]);
			p8.add(_noteConfig[i],new GBC(i+1,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE) );
		}
		_noteConfig[1].setSelected(true);
		_noteConfig[2].setSelected(true);
		
 		 _noteFields = new JCheckBox[NOTEFIELDS_LABELS.length];
		int nField = NOTEFIELDS_LABELS.length;
		for(int i = 0; i < nField; i++){
			_noteFields[i] = new JCheckBox(NOTEFIELDS_LABELS[i]);
			// Columns start at nField, so the seven boxes fill columns 7 to 13.
			p9.add(_noteFields[i],new GBC(i+nField,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE) );
		}

		_noteFields[1].setSelected(true);
		_noteFields[3].setSelected(true);
		_noteFields[4].setSelected(true);
		_noteFields[5].setSelected(true);
		_noteFields[6].setSelected(true);
		
		_valueAdded = new JCheckBox[VALUEADDED_LABELS.length];
		p10.add(new JLabel("ValueAdded:"),new GBC(0,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		for(int i = 0; i < VALUEADDED_LABELS.length; i++){
			_valueAdded[i] = new JCheckBox(VALUEADDED_LABELS[i]);
			p10.add(_valueAdded[i],new GBC(i+1 ,0,1,1, 0.0, 0.0, GBC.WEST, GBC.NONE) );
		}
		// Preselecting one box in every group means a new form passes each "may not be blank"
		// check on the check boxes.
		_valueAdded[0].setSelected(true);
		_valueAdded[4].setSelected(true);
		contentPane.add(p1);
	}
	/**
	 * An inner class, so it can reach the billing and address fields of its own dialog. Checking
	 * "same" empties and locks the billing fields, while unchecking unlocks them and fills them
	 * with a copy of the client address as a starting point.
	 */
	public class CheckBoxListener implements ItemListener{
		public void itemStateChanged(ItemEvent e){
			if(e.getSource() == _same){
				// When checked, the billing fields stay empty until Validation copies the client
				// address into them on OK.
				if(_same.isSelected()){
				  
					_billAddr1.setEditable(false);
					_billAddr1.setText("");
					_billAddr2.setEditable(false);
					_billAddr2.setText("");
					_billTitle.setEditable(false);
					_billTitle.setText("");
					_billCity.setEditable(false);
					_billCity.setText("");
					_billState.setEditable(false);
					_billState.setText("");
					_billZip.setEditable(false);
					_billZip.setText("");
				}else{
					_billAddr1.setEditable(true);
					_billAddr1.setText(_addr1.getText());
					_billAddr2.setEditable(true);
					_billAddr2.setText(_addr2.getText());
					_billTitle.setEditable(true);
					_billTitle.setText(_title.getText());
					_billCity.setEditable(true);
					_billCity.setText(_city.getText());
					_billState.setEditable(true);
					_billState.setText(_state.getText());
					_billZip.setEditable(true);
					_billZip.setText(_zip.getText());
				}
			}
		}
	}
	/**
	 * Returns the first error message found, or null when all required input is present. As a side
	 * effect, when "same" is checked it copies the client address into the billing fields, and
	 * getClient relies on that copy. Each check-box group must have at least one box selected.
	 */
	private Object Validation(){
		// Checks run top to bottom and the first failure is returned, so this order decides which
		// message the user sees. Phone and Address2 are not required for the client address.
		if(_clientID.getText().length() == 0){ 
			return "Client ID may not be blank(Input 0 for new client)";
		}else if(_cloneID.getText().length() == 0){ 
			return "Clone ID may not be blank";
		}else if(_acronym.getText().length() == 0){ 
			return "Acronym may not be blank";
		}else if(_title.getText().length() == 0){ 
			return "Title may not be blank";
		}else if(_addr1.getText().length() == 0){ 
			return "Address1 may not be blank";
		}else if(_city.getText().length() == 0){
			return "City may not be blank";
		}else if(_state.getText().length() == 0){
			return "State may not be blank";
		}else if(_zip.getText().length() == 0){
			return "Zip Code may not be blank"; 
		}else if(_fax.getText().length() == 0){
			return "Fax may not be blank";
		}else if(_appType.getSelectedIndex() == 0){
			return "The AppType may not be *Any*";
		}
		// With "same" unchecked every billing field is required, Address2 included.
		if(!_same.isSelected()){
			if(_billTitle.getText().length() == 0){ 
				return "Billing Title may not be blank";
			}else if(_billAddr1.getText().length() == 0){ 
				return "Billing Address1 may not be blank";
			}else if(_billAddr2.getText().length() == 0){
				return "Billing Address2 may not be blank";
			}else if(_billCity.getText().length() == 0){
				return "Billing City may not be blank";
			}else if(_billState.getText().length() == 0){
				return "Billing State may not be blank";
			}else if(_billZip.getText().length() == 0){
				return "Billing Zip may not be blank";
			}
		}else{
			// Copying here, at submit time, picks up edits made to the client address after the
			// box was checked.
			_billTitle.setText(_title.getText());
			_billAddr1.setText(_addr1.getText());
			_billAddr2.setText(_addr2.getText());
			_billCity.setText(_city.getText());
			_billState.setText(_state.getText());
			_billZip.setText(_zip.getText());
		}
		if(_billCap.getText().length() == 0 ){ 
			return "Monthly Cap may not be blank";
		}else if(_billAdjust.getText().length() == 0 ){ 
			return "Monthly Fee may not be blank";
		}else if(_priContact.getText().length() == 0){
			return "Primary contact may not be blank. Please create new user";
		}else if(!_flags[0].isSelected() && !_flags[1].isSelected() && !_flags[2].isSelected() && !_flags[3].isSelected()){
			return "Flags may not be blank";
		}else if(!_PAConfig[0].isSelected() && !_PAConfig[1].isSelected() && !_PAConfig[2].isSelected()){
			return "PA Config may not be blank";
		}else if(noneSelected(_noteConfig)){
			return "Note Config may not be blank";
		}else if(noneSelected(_noteFields)){
			return "Note Field may not be blank";
		}else if(noneSelected(_valueAdded)){
			return "Value Added may not be blank";
		}else if(_program.size() == 0){
			return "Program may not be created";
		}else if(_taxonomy.getText().length() == 0){
			return "Taxonomy may not be blank";
		}else if(_NPI.getText().length() == 0){
			return "NPI may not be blank";
		}else if(_FEIN.getText().length() == 0){
			return "FEIN may not be blank";
		}else if(_payorAccountNumber.getText().length() == 0){
			return "PayorAccountNumber may not be blank";
		}
		return null;
	}
	/**
	 * Calls Validation a second time to get the message. Nothing changes in between, so the same
	 * first error comes back.
	 */
	private boolean validateData(){
		if(Validation() != null){
			MsgDlg.showError(this, Validation());
			return false;
		}
			return true;
	}
	/**
	 * Rebuilds the table from _program so that row i shows program i. The row count is read before
	 * the loop because it shrinks by one with each removeRow(0).
	 */
	public void showProgram(){
		if(model.getRowCount()> 0){
			int top = model.getRowCount();
			for(int i = 0; i < top; i++){
				model.removeRow(0);
			}}
		if(_program.size() > 0){
			for(int i = 0; i < _program.size(); i++){	
				// Each cell is the toString of the program, its type and its two dates, so the
				// table shows plain strings.
				String[] nStr = {_program.get(i).toString(),
						_program.get(i).getProgramType().toString(),
						_program.get(i).getEffective().toString(),
						_program.get(i).getExpires().toString()};	
				model.addRow(nStr);
			}}
	}
	
	/**
	 * Builds the Client from the form. Bill terms are fixed at 30 and courtesy PA at 102. The id,
	 * cap and fee are parsed as ints, so non-numeric text throws, and the OK action reports
	 * that exception.
	 */
	private Client getClient() throws Exception{
		// The Client constructor takes the five bit sets in the order flags, value added, PA
		// config, note config, note fields, which differs from the order the OK action sends them
		// in.
		return new  Client(Integer.parseInt(_clientID.getText()), (ProgramType.AppType)_appType.getSelectedItem(),
				0, (Client.PAStatusNew)_PAStatusNew.getSelectedItem(),
				(Client.PAStatusAuto)_PAStatusAuto.getSelectedItem(),(Client.BillType)_billType.getSelectedItem(),
				30, Integer.parseInt(_billCap.getText()),Integer.parseInt(_billAdjust.getText()),
				(Client.FeeSchedule)_feeSchedule.getSelectedItem(), 102, 
				_acronym.getText(), _title.getText(), _addr1.getText(), _addr2.getText(), 
				_city.getText(), _state.getText(), _zip.getText(), _phone.getText(), 
				_fax.getText(),(Client.CockpitLoad)_cockpitLoad.getSelectedItem(),
				new VBitSet(_flags), new VBitSet(_valueAdded), new VBitSet(_PAConfig), new VBitSet(_noteConfig),
				new VBitSet(_noteFields),  
				_billTitle.getText(), _billAddr1.getText(), _billAddr2.getText(), 
				_billCity.getText(), _billState.getText(), _billZip.getText(), "", 
				0, "",true);
		}

	/**
	 * Has no parent, so the prompt is placed independently of the dialog. It returns OK_OPTION
	 * only when OK is pressed, and CANCEL_OPTION or CLOSED_OPTION otherwise.
	 */
	public static int okCancel(String str){
		return JOptionPane.showConfirmDialog(null, str,"Warning",JOptionPane.OK_CANCEL_OPTION);
	}

	/**
	 * Returns true when no box is checked, and also for an empty array.
	 */
	private static boolean noneSelected(JCheckBox[] boxes){
		for(JCheckBox box : boxes){
			if(box.isSelected()){ return false; }
		}
		return true;
	}
	
}
