/*
 * Shows a chart's prior authorization requests in a single-selection table and moves them through
 * their status workflow: proposed or review, then completed, submitted or PAUW, preapproved and
 * final. Buttons appear or are enabled according to session permissions, the payor's PA flags and
 * the selected row. The table holds clones of the chart's PA list, and apply copies them back.
 * Status changes go through capture, which checks payor eligibility and the newest chart tab
 * records before stamping the new status onto the PA. Most actions first require the parent chart
 * panel to report that it is saved.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.TextDialog;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.ASI;
import dvns.milan.data.Addendum;
import dvns.milan.data.Authorization;
import dvns.milan.data.Basic1;
import dvns.milan.data.Basic2;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.ChartReview;
import dvns.milan.data.Client;
import dvns.milan.data.Code;
import dvns.milan.data.CodeField;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.PriorAuth.PAStatus;
import dvns.milan.data.PriorAuth.PAType;
import dvns.milan.data.Program;
import dvns.milan.data.ProgramType;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Residence;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.TFC;
import dvns.milan.data.Testing;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PriorAuthTransaction;
import dvns.milan.reports.PrintRequest;
import dvns.milan.reports.PrintServiceForm;
import dvns.milan.reports.PrintTxPlan;
import dvns.milan.reports.PrintTxPlanSummary;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.IdUtils;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Pageable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

/**
 * An Editor tab that the surrounding chart panel drives through hasChanges, apply, revert,
 * checkValues and clobberCheck. Every lifecycle action is private and is reached through the
 * buttons and actions wired in the constructor, or through a double or middle click on a table
 * row.
 */
public class PriorAuthEditor extends JPanel implements Editor
{
	/**
	 * Editor for PA extras such as CDC records. It is placed under the table only when the chart
	 * already has extras, but it is always built, because hasChanges, revert and apply call it
	 * without checking whether it is shown.
	 */
	private PAExtraEditor _extraEditor;
	/**
	 * Editor for LOT/LOC notes, shown only when the chart has at least one note. Unlike
	 * _extraEditor, it takes no part in this editor's hasChanges, revert or apply.
	 */
	private LOTLOCNoteEditor _noteEditor;
	
	/**
	 * Filled with an empty list in the constructor. getFields does not return it.
	 */
	private List<JTextComponent> _fields;
	/**
	 * This is the chart's own list object, so apply's clear and addAll write straight into the
	 * chart. The constructor, hasChanges, revert and checkValues all clone from it, so the table
	 * never shares objects with it except briefly after apply.
	 */
	private List<PriorAuth> _origPAList;
	/**
	 * Chart reviews queued by addChartReview for _newReviewsPA. A non-null value counts as an
	 * unsaved change. apply moves the reviews into the chart's review info and then clears both
	 * fields.
	 */
	private List<ChartReview> _newReviews;
	/**
	 * The new PA that the queued reviews belong to. apply passes it to the chart's review info as
	 * the review's PA.
	 */
	private PriorAuth _newReviewsPA;
	
	private TableObjectModel<PriorAuth> _tableModel;
	/**
	 * Three reusable status buttons. selectionChanged binds them to the Action array stored for
	 * the selected PA's status, and three is the largest array either action map holds.
	 */
	private JButton[] _sButtons;
	private JButton _extend,_modify,_correct,_respond,_reconsider,_viewReq,_makePreAuth,_firstCon;
	private JButton _printLOT, _makeLOC,_cocoTerm;
	
	
	private JButton _viewPlan, _printPlan, _printReq, _printNotes;
	private JButton _initial, _viewCurPlan;
	private JButton _printPlanSum, _printReqSum;
	
	private JButton _comment;
	
	/**
	 * Status actions used when the selected PA's facility payor set carries the SUBMIT PA flag.
	 * For completed PAs these offer upload or submit rather than going straight to preapprove or
	 * finalize.
	 */
	private Map<PAStatus,Action[]> _actions2 = new HashMap<PAStatus,Action[]>();
	/**
	 * Status actions used when the payor's SUBMIT flag is clear. Statuses with no entry in the
	 * chosen map show no status buttons at all.
	 */
	private Map<PAStatus,Action[]> _actions1 = new HashMap<PAStatus,Action[]>();
	private JTable _table;
	
	/**
	 * Whether PA workflow actions may run. It also decides whether the creation buttons are
	 * enabled.
	 */
	private boolean _rw;
	/**
	 * Whether the request and TxPlan dialogs open as editable. It drives both the "Edit" labels
	 * and the editable flag passed to TxPlanDialog.
	 */
	private boolean _rw2;
	/**
	 * Set by apply so that the next checkValues call reloads fresh clones into the table.
	 */
	private boolean _justDidApply;
	
	private MilanIO _io;
	private Chart _chart;
	private ChartPanel _patEditor;
	private Session _session;
	
	/**
	 * The constructor scans the chart's PAs and the patient's payors and programs to decide which
	 * buttons exist. It fills the two action maps according to permissions, lays out up to five
	 * rows of controls, and ends by calling selectionChanged so the button states match the empty
	 * selection.
	 */
	public PriorAuthEditor(ChartPanel parent, Session session, MilanIO io, final Chart chart)
	{
		_patEditor = parent;
		_io = io;
		_session = session;
		_chart = chart;
		_origPAList = chart.getPAs();
		boolean renewablePA = false;
		// renewablePA becomes true as soon as one initial, extension or modification PA exists. It
		// later decides whether the letter and contest buttons are added.
		for (PriorAuth pa : _origPAList)
		{
			if (pa.getPAType() == PAType.INITIAL || pa.getPAType() == PAType.EXTENSION || pa.getPAType() == PAType.MODIFICATION)
			
			{
				renewablePA = true;
				break;
			}
		}
		// Both flags need an online IO layer and the absence of the NERF permission. _rw also
		// needs CHARTPAEDIT, and _rw2 needs CHARTEDIT.
		_rw = io.isOnline() && session.hasPerm(Perm.CHARTPAEDIT) && !_session.hasPerm(Perm.NERF);
		_rw2 = _io.isOnline() && _session.hasPerm(Perm.CHARTEDIT) && !_session.hasPerm(Perm.NERF);
		// The table works on clones sorted with OrderByIdRev, so dialogs and status changes touch
		// only these copies until apply writes them back.
		List<PriorAuth> pas = clonePAs(_origPAList);
		Collections.sort(pas, new IdUtils.OrderByIdRev());
		_tableModel = new TableObjectModel<PriorAuth>(PriorAuth.class,pas);
		_table = _tableModel.createTable();
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionListener selL = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) { selectionChanged(); } };
		_table.getSelectionModel().addListSelectionListener(selL);
		// MouseEvent.BUTTON2 is the middle button, so either a double click or a middle click
		// opens the selected request, just like the View Request button.
		_table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent e)
				{
					final int h = e.getButton();
					if(e.getClickCount() == 2 || h == MouseEvent.BUTTON2) viewReq();
				}
			});
		
		_comment = new JButton(new AbstractAction("Add Comment") {
			public void actionPerformed(final ActionEvent event) { comment(); }
		});
		_viewPlan = new JButton(new AbstractAction("View TxPlan") {
			public void actionPerformed(final ActionEvent event) { viewPlan(); }
		});
		_viewReq = new JButton(new AbstractAction("View Request") {
			public void actionPerformed(final ActionEvent event) { viewReq(); }
		});
		_printPlan = new JButton(new AbstractAction("Print TxPlan") {
			public void actionPerformed(final ActionEvent event) { printPlan(); }
		});
		_printReq = new JButton(new AbstractAction("Print Request") {
			public void actionPerformed(final ActionEvent event) { printReq(); }
		});
		_printPlanSum = new JButton(new AbstractAction("Print TxPlan Summary") {
			public void actionPerformed(final ActionEvent event) { printPlanSum(); }
		});
		_printReqSum = new JButton(new AbstractAction("Print Request Summary") {
			public void actionPerformed(final ActionEvent event) { printReqSum(); }
		});
		_printNotes = new JButton(new AbstractAction("Print FaxNotes") {
			public void actionPerformed(final ActionEvent event) { printNotes(); }
		});
		
		final Action complete = new AbstractAction("Complete") {
			public void actionPerformed(final ActionEvent event) { complete(); }
		};
		final Action uncomplete = new AbstractAction("Uncomplete") {
			public void actionPerformed(final ActionEvent event) { uncomplete(); }
		};
		
		final Action submit = new AbstractAction("Submit") {
			public void actionPerformed(final ActionEvent event) { submit(false); }
		};
		final Action upload = new AbstractAction("Upload") {
			public void actionPerformed(final ActionEvent event) { submit(true); }
		};
		final Action preapprove = new AbstractAction("Preapprove") {
			public void actionPerformed(final ActionEvent event) { preapprove(); }
		};
		final Action finalize = new AbstractAction("Finalize") {
			public void actionPerformed(final ActionEvent event) { finalizePA(); }
		};
		// Proposed PAs offer Complete under either payor mode. _rw already includes CHARTPAEDIT,
		// so this test holds whenever _rw does.
		if(_rw && _session.hasPerm(Perm.CHARTPAEDIT))
		{
			_actions2.put(PAStatus.PROPOSED,new Action[] { complete });
			
			_actions1.put(PAStatus.PROPOSED,new Action[] { complete });
		}
		// With the submit permission, completed PAs for submit-flag payors offer Upload and then
		// Submit. The final-permission block below may replace this entry with one that also
		// offers Uncomplete.
		if(_rw && _session.hasPerm(Perm.CHARTPASUBMIT))
		{
			_actions2.put(PAStatus.COMPLETED,new Action[] { upload, submit });
		}
		if(_rw && _session.hasPerm(Perm.CHARTPAFINAL))
		{
			boolean autoPreapproved = false;
			Client cli = _chart.getPatient().getClient();
			// Decides whether completed PAs for payors without the submit flag get Preapprove or
			// Finalize. The choice holds only when the PREAPPROVED status id equals the client's
			// auto PA status id plus four.
			if (PAStatus.PREAPPROVED.getId() == (cli.getAutoStatusPA().getId() + 4))
			{
				autoPreapproved = true;
			}
			// Submit buttons:
			if(session.hasPerm(Perm.CHARTPAUNCOMPLETE))
			{
				// With uncomplete rights, Uncomplete is placed last, so for submit-flag payors it
				// lands on the third status button after Upload and Submit.
				_actions2.put(PAStatus.COMPLETED,new Action[] { upload, submit, uncomplete });
				
				if (autoPreapproved)
				{
					_actions1.put(PAStatus.COMPLETED,new Action[] { preapprove, uncomplete });
				}
				else
				{
					_actions1.put(PAStatus.COMPLETED,new Action[] { finalize, uncomplete });
				}
			}
			else
			{
				_actions2.put(PAStatus.COMPLETED,new Action[] { upload, submit });
				
				if (autoPreapproved)
				{
					_actions1.put(PAStatus.COMPLETED,new Action[] { preapprove });
				}
				else
				{
					_actions1.put(PAStatus.COMPLETED,new Action[] { finalize });
				}
			}
			// The entries for Submitted, PAUW and Preapproved are identical in both maps, so the
			// payor's submit flag only changes what a Completed PA offers.
			_actions2.put(PAStatus.SUBMITTED,new Action[] { preapprove });
			_actions1.put(PAStatus.SUBMITTED,new Action[] { preapprove });
			_actions2.put(PAStatus.PAUW,new Action[] { preapprove, uncomplete });
			_actions1.put(PAStatus.PAUW,new Action[] { preapprove, uncomplete });
			_actions2.put(PAStatus.PREAPPROVED,new Action[] { finalize });
			_actions1.put(PAStatus.PREAPPROVED,new Action[] { finalize });
		}
		// The blank labels are replaced when selectionChanged sets an Action. The "Upload" label
		// set by that Action is what selectionChanged uses to hide the button for payors without
		// the UPLOAD flag.
		_sButtons = new JButton[] { new JButton(""), new JButton(""), new JButton("") };
		for (JButton button: _sButtons) button.setVisible(false);
		_viewCurPlan = new JButton(new AbstractAction("Draft TxPlan") {
			public void actionPerformed(final ActionEvent event) { viewCurPlan(); }
		});
		_initial = new JButton(new AbstractAction("Initial") {
			public void actionPerformed(final ActionEvent event) { makeNew(); }
		});
		_extend = new JButton(new AbstractAction("Extension") {
			public void actionPerformed(final ActionEvent event) { extend(); }
		});
		_modify = new JButton(new AbstractAction("Modification") {
			public void actionPerformed(final ActionEvent event) { modify(); }
		});
		_correct = new JButton(new AbstractAction("Correction") {
			public void actionPerformed(final ActionEvent event) { correct(); }
		});
		_respond = new JButton(new AbstractAction("Response") {
			public void actionPerformed(final ActionEvent event) { respond(); }
		});
		_reconsider = new JButton(new AbstractAction("Reconsideration") {
			public void actionPerformed(final ActionEvent event) { reconsider(); }
		});
		_makePreAuth = new JButton(new AbstractAction("Make PreAuth") {
			public void actionPerformed(final ActionEvent event) { makePreAuth(); }
		});
		_firstCon = new JButton(new AbstractAction("First Contact") {
			public void actionPerformed(final ActionEvent event) { make27(); }
		});
		_printLOT = new JButton(new AbstractAction("Letter of Termination") {
			public void actionPerformed(final ActionEvent event) { printLOT(); }
		});
		_makeLOC = new JButton(new AbstractAction("Letter of Collaboration") {
			public void actionPerformed(final ActionEvent event) { createLOC(); }
		});
		_cocoTerm = new JButton(new AbstractAction("Contest/Courtesy Termination") {
			public void actionPerformed(final ActionEvent event) { contestOrCourtesy(); }
		});
		
		setLayout(new GridBagLayout());
		JPanel innerP = new JPanel(new GridBagLayout());
		innerP.setBorder(new TitledBorder("Treatment Plans"));
		innerP.add(new JScrollPane(_table),new GBC(0,0,1,1,1,1,GBC.WEST,GBC.BOTH));

		// Build the buttons
		JPanel JP = new JPanel();
		JP.add(_viewReq);
		JP.add(_viewPlan);
		
		// The comment button depends only on holding one of the three PA permissions, not on _rw.
		// A read-only session with a PA permission can therefore still add comments.
		if (_session.hasPerm(Perm.CHARTPASUBMIT) || _session.hasPerm(Perm.CHARTPAEDIT) || _session.hasPerm(Perm.CHARTPAFINAL))
		{
			JP.add(_comment);
		}
		
		// Fax-note printing needs both note permissions and a client with note scanning. It is
		// enabled later only for a renewable PA while _rw holds.
		if (_session.hasPerm(Perm.NOTEEDIT) && _session.hasPerm(Perm.NOTEFAXGEN) && _session.getUser().getClient().hasNoteScan()) JP.add(_printNotes);
		// The status buttons join the first row only when _actions1 has at least one status entry.
		if (_actions1.size() > 0) for (JButton b: _sButtons) JP.add(b);
	
		innerP.add(JP,new GBC(0,1,1,1,0,0,GBC.WEST,GBC.NONE,GridBagConstants.NO_INSETS));
		
		JP = new JPanel();
		if (_session.hasPerm(Perm.CHARTPAPRINT))
		{
			JP.add(_printReq);
			JP.add(_printPlan);
			JP.add(_printReqSum);
			JP.add(_printPlanSum);
		}

		innerP.add(JP,new GBC(0,2,1,1,0,0,GBC.WEST,GBC.NONE,GridBagConstants.NO_INSETS));
		
		// okOnDate is set by any patient payor set with an OKDMH or OKMEDICAID bill type.
		// okMedicaidOnDate is set by payor id 105. okForPA is set later by any current program
		// whose type id is not 14, 33 or 34, the same ids submit treats as substance programs.
		boolean okOnDate = false;
		boolean okMedicaidOnDate = false;
		boolean okForPA = false;
		Patient pat = _chart.getPatient();
		List<PatientPayorSet> ppss = _session.getPatientPayorSets(pat);
		for (PatientPayorSet pps: ppss)
		{
			{
				if(pps.getPayor().getBillType() == Payor.BillType.OKDMH ||
						pps.getPayor().getBillType() == Payor.BillType.OKMEDICAID)
				{
					okOnDate = true;
				}
				if (pps.getPayor().getId() == 105)
				{
					okMedicaidOnDate = true;
				}
			}
		}

		// The creation row is built only for _rw sessions. Its buttons are still re-enabled from
		// _rw in selectionChanged.
		if (_rw)
		{			
			JP = new JPanel();
			JP.add(_viewCurPlan);
			JP.add(_initial);
			JP.add(_extend);
			JP.add(_modify);
			JP.add(_respond);
			JP.add(_reconsider);
			JP.add(_correct);
			
			boolean okForPsych = false;
			// Programs are taken as of today, so okForPsych and okForPA reflect the patient's
			// current enrollment rather than any PA's dates.
			List<Program> progs = _session.getPatientPrograms(_chart.getPatient().getId(), new LocalDate());
			for (Program prog: progs)
			{
				ProgramType pt = prog.getProgramType();
				if(pt.isMentalHealth() || pt.isIntegrated() || pt.isSubstanceAbuse()) okForPsych = true;
				if(pt.getId() != 14 && pt.getId() != 33 && pt.getId() != 34) okForPA = true;
			}
			
			// First Contact needs payor 105. Make PreAuth needs an OK payor, a program type other
			// than 14, 33 or 34, and a mental health, integrated or substance abuse program.
			if (okMedicaidOnDate) JP.add(_firstCon);
			if (okOnDate && okForPA && okForPsych) JP.add(_makePreAuth);
			innerP.add(JP,new GBC(0,3,1,1,0,0,GBC.WEST,GBC.NONE,GridBagConstants.NO_INSETS));
		}

		// The letter row needs _rw, an OK payor, an eligible program, and either admin or LOTLOC
		// rights. The row is added even when renewablePA is false, in which case it is empty.
		if (_rw && okOnDate && okForPA)
		{
			if (_session.hasPerm(Perm.ADMIN) || _session.hasPerm(Perm.LOTLOC))
			{
				JP = new JPanel();
				if (renewablePA)
				{
					// Letter of Termination is offered only when some CDC extra still has status
					// "Pending", compared without regard to case.
					boolean needClose = false;
					List<PAExtra> extras = chart.getPAExtras();
					for (PAExtra extra: extras)
					{
						if (extra.getType() == PAExtra.Type.CDC && extra.getStatus().equalsIgnoreCase("Pending"))
						{
							needClose = true;
						}
					}
					if (needClose) JP.add(_printLOT);
					JP.add(_makeLOC);
					JP.add(_cocoTerm);
				}
				innerP.add(JP,new GBC(0,4,1,1,0,0,GBC.WEST,GBC.NONE,GridBagConstants.NO_INSETS));
			}
		}
		
		
		// The table panel takes vertical weight 0.7, and the note and extra editors take 0.2 each
		// when they are present.
		add(innerP,new GBC(0,0,1,1,1,0.7f,GBC.WEST,GBC.BOTH));
		
		// Now add the fields
		_fields = new ArrayList<JTextComponent>();
		// Both sub-editors are built before the size checks below. The extra editor is needed for
		// hasChanges, revert and apply even when it is not displayed.
		_extraEditor = new PAExtraEditor(session,io,chart);
		_noteEditor = new LOTLOCNoteEditor(session,io,chart);

		if (chart.getLOTLOCNotes() != null && chart.getLOTLOCNotes().size() > 0)
		{
			add(_noteEditor,new GBC(0,1,1,1,1,0.2f,GBC.WEST,GBC.BOTH));
		}

		if (chart.getPAExtras() != null && chart.getPAExtras().size() > 0)
		{
			add(_extraEditor,new GBC(0,2,1,1,1,0.2f,GBC.WEST,GBC.BOTH));
		}
		
		selectionChanged();
	}//endPriorAuthEditor
	
	public List<JTextComponent> getFields() { return null; }
	
	/**
	 * Returns the highest sequence in the table plus one, counting unsaved rows. For example,
	 * sequences 3, 7 and 5 give 8, and an empty list gives 1.
	 */
	private int getNewSequence()
	{
		int i = 0;
		if(_tableModel.getList() != null)
		{
			List<PriorAuth> pas = _tableModel.getList();
			for(PriorAuth pa : pas)
				if(pa.getSequence() > i) i = pa.getSequence();
		}
		return i+1;
	}
	
	/**
	 * Finds the selected PA by reading the Integer in column 0 of the selected row and matching it
	 * against the ids in the model list. It returns null when nothing is selected, when the value
	 * is zero or negative, or when several rows are selected, which also shows an error.
	 */
	private PriorAuth getSelectedPA()
	{
		PriorAuth pa = null;
		if(_tableModel.getList() != null)
		{
			if(_table.getSelectedRowCount() > 1)
			{
				MsgDlg.showError(this,"Single selection required.");
				return pa;
			}
			int i = _table.getSelectedRow();
			if(i >= 0)
			{
				int j = (Integer) _table.getValueAt(i,0);
				List<PriorAuth> pl = _tableModel.getList();
				for(PriorAuth tmp : pl)
					if(tmp.getId() == j && j > 0) pa = tmp;
			}
		}
		return pa;
	}
	
	/**
	 * Recomputes every button label, enabled state and status action from the current selection.
	 * It is called after each status change so the buttons follow the new status.
	 */
	private void selectionChanged()
	{
		PriorAuth pa = getSelectedPA();
		_viewReq.setText("View Request");
		_viewPlan.setText("View TxPlan");
		_viewPlan.setEnabled(false);
		_viewReq.setEnabled(false);
		_comment.setEnabled(false);
		_printPlan.setEnabled(false);
		_printReq.setEnabled(false);
		_printPlanSum.setEnabled(false);
		_printReqSum.setEnabled(false);
		_printNotes.setEnabled(false);
		
		// A PA is renewable when it is final, not a preauth or first contact, and no PA in the
		// table names it as its original PA. For example, a final initial plan that already has an
		// extension in the table is not renewable.
		boolean renewable = (pa != null && pa.getStatus() == PAStatus.FINAL && pa.getPAType() != PriorAuth.PAType.PREAUTH && pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT);
		if (renewable)
		{
			boolean done = false;
			for (PriorAuth p: _tableModel.getList()) 
			{
				// This is an identity comparison. It works because clonePAs points each clone's
				// original PA at the clone of that original inside the same list.
				if (p.getOriginalPA() == pa)
				{
					renewable = false;
					done = true;
					break;
				}
				if (done) break;
			} 
		}
		
		if(pa != null)
		{			
			_comment.setEnabled(true);
			_viewReq.setEnabled(true);
			_viewPlan.setEnabled(pa.getPAType() != PriorAuth.PAType.PREAUTH && pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT);
			_printPlan.setEnabled(pa.getPAType() != PriorAuth.PAType.PREAUTH && pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT);
			_printReq.setEnabled(pa.getPAType() != PriorAuth.PAType.PREAUTH && pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT);
			_printPlanSum.setEnabled(pa.getPAType() != PriorAuth.PAType.PREAUTH && pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT);
			_printReqSum.setEnabled(pa.getPAType() != PriorAuth.PAType.PREAUTH && pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT);
			_printNotes.setEnabled(_rw && renewable);
			// The "Edit" labels use the same rule viewPlan uses to open the plan as editable: _rw2
			// together with a review, proposed or completed status.
			if (_rw2 && (pa.getStatus() == PAStatus.REVIEW ||pa.getStatus() == PAStatus.PROPOSED
					|| pa.getStatus() == PAStatus.COMPLETED) )
			{
				_viewReq.setText("Edit Request");
				_viewPlan.setText("Edit TxPlan");
			}
		}

		// Parse any specs
		Map<PAStatus,Action[]> map = _actions1;
		// When nothing is selected, or the PA has no facility payor set, privs keeps this fresh
		// bit set. The flag reads below then decide between _actions1 and _actions2, and whether
		// Upload, Correction, Reconsideration and Response are allowed.
		VBitSet privs = new VBitSet(0, 3);
		if(pa != null)
		{
			FacilityPayorSet fps = pa.getFacilityPayorSet(_session, pa.getMainPayor());
			if(fps != null)	privs = fps.getPAFlags();
		}
		if(privs.get(FacilityPayorSet.PAFlags.SUBMIT.getId())) map = _actions2;
		
		Action[] actions = pa == null ? null : map.get(pa.getStatus());
		int i = actions == null ? 0 : actions.length;
		// The first i buttons are bound to the actions and the rest are hidden. setAction runs
		// before getText, so the label checked against "Upload" is the new one. For example, a
		// Completed PA under _actions2 with three actions shows Upload only if the UPLOAD flag is
		// set.
		for(int j = 0; j < _sButtons.length; ++j)
		{
			if(j < i) _sButtons[j].setAction(actions[j]);
			_sButtons[j].setVisible(j < i && (!_sButtons[j].getText().equals("Upload") || privs.get(FacilityPayorSet.PAFlags.UPLOAD.getId())));
		}
		
		_viewCurPlan.setEnabled(_rw);
		_initial.setEnabled(_rw);
		_makePreAuth.setEnabled(_rw);
		_firstCon.setEnabled(_rw);
		
		// renewable is false when pa is null, so pa.getPatient() on the next line is reached only
		// with a selection. Modification is also barred when the patient's LOCKUSAGE flag is set.
		_extend.setEnabled(_rw && renewable);
		_modify.setEnabled(_rw && renewable && !pa.getPatient().getFlag(Patient.Flags.LOCKUSAGE.getId()));
		_correct.setEnabled(false);
		_respond.setEnabled(false);
		_reconsider.setEnabled(false);
		// Correction and Reconsideration apply to final PAs, and Response applies to submitted or
		// PAUW PAs. All three need the payor's RESPOND flag.
		if(_rw && privs.get(FacilityPayorSet.PAFlags.RESPOND.getId()))
		{
			_correct.setEnabled(pa.getStatus() == PAStatus.FINAL);
			_reconsider.setEnabled(pa.getStatus() == PAStatus.FINAL);
			_respond.setEnabled(pa.getStatus() == PAStatus.PAUW ||
				pa.getStatus() == PAStatus.SUBMITTED);
		}
	}//endselectionChanged
	
	/**
	 * Shows date warnings for the selected PA, then captures it as SUBMITTED. If capture succeeds,
	 * it decides between upload and fax, prefixes a log line to the submit comments and records
	 * the upload id. When upload is true, the request is meant to be uploaded rather than faxed.
	 */
	private void submit(boolean upload)
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		
		// If several extras link to this PA, the last one in the chart's list is used for the CDC
		// checks.
		PAExtra extra = null;
		List<PAExtra> extras = _chart.getPAExtras();
		for (PAExtra e: extras)
		{
			if (e.getPriorAuth() != null && e.getPriorAuth().getId() == pa.getId())
			{
				extra = e;
			}
		}
		// Program types 14, 33 and 34 get a 30-day lateness window, and the rest get five days.
		// For example, a proposed PA effective six days ago warns only outside those programs.
		// These warnings never stop the submission.
		boolean substanceProgram = (pa.getProgramType().getId() == 14 || pa.getProgramType().getId() == 33 || pa.getProgramType().getId() == 34);
		// Today is taken in the PA's own effective time zone, so the day-count comparisons do not
		// shift with the user's zone.
		LocalDate today = new LocalDate(DateTimeZone.forID(pa.getEffectiveTZ().getCanonicalName()));
		if (substanceProgram && _rw && pa.getStatus() == PAStatus.PROPOSED
				&& pa.getEffective().toLocalDate().isBefore(today.minusDays(30)))
		{
			MsgDlg.showWarning(this,"This PA's effective date is more than 30 days in\n"
				+ "the past; this will likely result in a denied request.");
		}
		else if (!substanceProgram && pa.getPAType() != PAType.PREAUTH
				&& _rw && pa.getPAType() != PAType.FIRSTCONTACT 
				&& pa.getStatus() == PAStatus.PROPOSED
			&& pa.getEffective().toLocalDate().isBefore(today.minusDays(5)))
		{
			MsgDlg.showWarning(this,"This PA's effective date is more than five days in\n"
				+ "the past; this will likely result in a rejected request.");
		}
		// A proposed PA effective more than 15 days ahead is still submitted. The warning only
		// reports that the upload will wait.
		if (pa.getEffective().toLocalDate().isAfter(today.plusDays(15)) && _rw
				&& pa.getStatus() == PAStatus.PROPOSED)
		{
			MsgDlg.showWarning(this,"This PA's effective date is more than 15 days from today.\nIt will not be uploaded until 15 days from the effective date.");
		}
		// If there's a linked CDC:
		if (extra != null
			&& _rw && pa.getStatus() == PAStatus.PROPOSED)
		{
			// The CDC checks measure age against today in the extra's own time zone. There are
			// three separate warnings: more than a year old, more than five days old for an
			// unfinished first contact, and dated in the future.
			LocalDate due = extra.getDate().toLocalDate();
			LocalDate now = new LocalDate(DateTimeZone.forID(extra.getDateTZ().getCanonicalName()));
			if (due.isBefore(now.minusYears(1))
				&& extra.getPriorAuth().getPAType() != PAType.FIRSTCONTACT && extra.getPriorAuth().getPAType() != PAType.PREAUTH)
			{
				MsgDlg.showWarning(this,"CDC " + extra.getId() + " is more than one "
					+ "year old; this will almost certainly be " + "rejected.");
			}

			if (extra.getPriorAuth().getPAType() == PAType.FIRSTCONTACT
				&& extra.getPriorAuth().getStatus() != PAStatus.FINAL && extra.getPriorAuth().getStatus() != PAStatus.PREAPPROVED
				&& extra.getDate().toLocalDate().isBefore(now.minusDays(5)))
			{
				MsgDlg.showWarning(this,"CDC " + extra.getId() + " is more than five "
					+ "days old; there might be billing issues "
					+ "if there\n" + "has been any billing for preauth "
					+ "services after this CDC's effective date.");
			}

			if (extra.getDate().toLocalDate().isAfter(now)
				&& _rw && pa.getStatus() == PAStatus.PROPOSED)
			{
				MsgDlg.showWarning(this,"CDC " + extra.getId() + " is in the future.  "
					+ "It will not be uploaded until the\n" + "PA "
					+ "to which it is linked is within two weeks "
					+ "of today's date.");
			}
		}

		// If capture refuses, the method ends here with the status and submit comments unchanged.
		if(capture(pa,PAStatus.SUBMITTED))
		{
			VBitSet b = pa.getFacilityPayorSet(_session,pa.getMainPayor()).getPAFlags();
			if (b.get(FacilityPayorSet.PAFlags.UPLOAD.getId()))
			{
				// Upload needs the payor's UPLOAD flag, an auth bundle for the payor on the
				// effective date, and a type other than correction, response or reconsideration.
				// An upload request that fails these is turned into a fax. A fax request that
				// could be uploaded asks for confirmation, and answering No switches it to upload.
				if (upload && (!_session.hasAuthBundle(pa.getMainPayor(), pa.getEffective().toLocalDate())
					|| pa.getPAType() == PAType.CORRECTION || pa.getPAType() == PAType.RESPONSE
					|| pa.getPAType() == PAType.RECONSIDERATION))
				{
					upload = false;
					MsgDlg.showError(this,"This PriorAuth request must be faxed!");
				}
				else if (!upload && _session.hasAuthBundle(pa.getMainPayor(), pa.getEffective().toLocalDate())
					&& pa.getPAType() != PAType.CORRECTION
					&& pa.getPAType() != PAType.RESPONSE && 
					pa.getPAType() != PAType.RECONSIDERATION)
				{
					if(JOptionPane.showConfirmDialog(this,"This request can be uploaded. Are\n"
						+ "you sure you do not want to upload it?", "Do Not Upload?",
						JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) upload = true;
				}
			}
			else if(upload)
			{
				upload = false;
				MsgDlg.showError(this,"PriorAuth requests for this payor must be faxed!");
			}
			
			// The upload id is 0 when queued for upload, reuses an old upload id greater than 1
			// for a resubmission, and is 1 for a manual fax. Each log line is prefixed, so the
			// newest entry comes first.
			int uploadId = 0;
			if (upload)
			{
				pa.setSubmitComments("Request Queued for Upload By "
					+ _session.toString() + " On "
					+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
			}
			else if (pa.getOldUploadID() > 1)
			{
				uploadId = pa.getOldUploadID(); // resubmit
				pa.setSubmitComments("Request Resubmitted By "
					+ _session.toString() + " On "
					+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
			}
			else
			{
				uploadId = 1; // manual fax
				pa.setSubmitComments("Request Faxed By "
					+ _session.toString() + " On "
					+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
			}

			pa.setUploadID(uploadId);
			selectionChanged();
		}
	}//endsubmit
	
	/**
	 * Opens the request dialog on a copy, along with the chart's services. Only when the dialog
	 * returns true are the copy's fields and auths written back into the table's PA and its row
	 * refreshed. Cancelling leaves the PA untouched.
	 */
	private void viewReq()
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		PriorAuth x = clonePA(pa,Authorization.copy(pa.getAuths(),null));
		if(showDialog(getTLA(),_io,_session,_chart,_patEditor,x,_chart.getServices()))
		{
			set(pa,x,x.getAuths());
			int i = _table.getSelectedRow();
			_tableModel.fireTableRowsUpdated(i,i);
		}
	}
	
	/**
	 * The dialog opens empty or with the existing comment. A cancelled or empty result changes
	 * nothing. A non-empty result replaces the comment and logs a "Public Comment" line in the
	 * submit comments.
	 */
	private void comment()
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		String text;
		if(pa.getComments().equals(""))
		{
			text = TextDialog
				.show(this,"New Comment","",true);
		}
		else
		{
			text = TextDialog
				.show(this,"Edit Comment",pa.getComments(),true);
		}
		if(text != null && !text.isEmpty())
		{
			pa.setSubmitComments("Public Comment By " + _session.toString() + " On "
				+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n" + pa.getSubmitComments());
			pa.setComments(text);
		}
	}
	
	
	/**
	 * Shows the TxPlan tied to the selected PA. It is editable only under _rw2 with a review,
	 * proposed or completed status, the same rule that sets the "Edit TxPlan" label.
	 */
	private void viewPlan()
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		TxPlanDialog.show(getTLA(),_session,_io,_patEditor,pa,false,(_rw2 && (pa.getStatus() == PAStatus.REVIEW
				|| pa.getStatus() == PAStatus.PROPOSED
				|| pa.getStatus() == PAStatus.COMPLETED)),false);
	    }
	
	
	/**
	 * Opens the current draft TxPlan without a PA. It is editable when _rw2 holds.
	 */
	private void viewCurPlan()
	{
		if(!_patEditor.checkSaved()) return;
		TxPlanDialog.show(getTLA(),_session,_io,_patEditor,null,false,_rw2,true);
	}	
	/**
	 * A review is required exactly when the client's new-PA status id is one greater than the
	 * REVIEW status id.
	 */
	private boolean doReview()
	{
		boolean dr = false;
		Client cli = _chart.getPatient().getClient();
		if (PAStatus.REVIEW.getId() == (cli.getNewStatusPA().getId() - 1))
		{
			dr = true;
		}
		return dr;
	}
	
	/**
	 * Creates an initial PA. It needs a current primary payor set and asks for confirmation if a
	 * recent non-preauth plan exists. When a review is required, it checks reviewers and that no
	 * review is pending, starts the PA in REVIEW and skips the TxPlan dialog. Otherwise the TxPlan
	 * dialog must return true. The new PA joins the table only if its request dialog is confirmed,
	 * and only then are reviews queued.
	 */
	private void makeNew()
	{	
		if(!_patEditor.checkSaved()) return;
		if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null)
		{
			MsgDlg.showError(this, 
					"The primary payor set for this patient has expired.  Please correct.","Error");
			return;
		}
		
		// check if we're the first selected and will need review.
		// If so, also ensure that the review chart status is OK
		boolean dr = doReview();
		
		// Is there a non-preauth plan effective within the past year?
		boolean eternal = false;
		// This status is passed to the new PA. It stays PROPOSED unless a review is required.
		PAStatus status = PAStatus.PROPOSED;
		LocalDate today = new LocalDate();
		LocalDate minusDate = new LocalDate();
		if(_origPAList!=null)
		{
			for(PriorAuth fauth : _origPAList)
			{
				// A PA counts as recent when its effective date plus one year is not before today.
				// For example, a plan effective eleven months ago counts and triggers the
				// confirmation.
				if(!fauth.getEffective().toLocalDate().plusYears(1).isBefore(today)
						&& fauth.getPAType() != PAType.PREAUTH) eternal=true;
			}
		}
		if(eternal)
		{
			if(JOptionPane.showConfirmDialog(this,
				"There appears to be a prior valid treatment plan with an expiration date within\n"
					+ "the past year.  Are you sure you wish to create another initial treatment plan?",
					"Warning!",JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) return;
		}
		// If a review is needed, the new plan starts in review
		if (dr)
		{
			status = PAStatus.REVIEW;
			if (!checkReviewers()) return;
			
			// At this point we definitely need a new PA and review: ensure none other pending
			ChartReview.Info ri = _chart.getReviewInfo();
			if(ri._uncompletedReviews.size() > 0 || ri._uncompletedQA != null)
			{
				MsgDlg.showError(this,"Sorry, a chart review is in progress.");
				return;
			}
		}
		
		if(dr || TxPlanDialog.show(getTLA(),_session,_io,_patEditor,null,false,_rw2,false))
		{
			String note = "Request Created By " + _session.toString() + " On "
				+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
			// The new PA starts with the next sequence, an effective time of now in the user's
			// zone, a "Request Created" log line, the NOTSET level and the chart's patient. The
			// training flag is set when the session uses the training database.
			PriorAuth x = newPA(new PriorAuth(0,getNewSequence(),0,0,0,_session.getUserCustomTZ(),_session.getUserCustomTZ(),null,null,
				new DateTime(_session.getUserCustomTZ().getZone()),null,null,null,null,"",
				note,"","",null,null,null,
				PAType.INITIAL,PALevel.NOTSET(_session),null,null,null,null,null,null,
				status,false,true,_chart.getPatient().getNName(), null, null, null, "", null,
				null, null, null, null, null, 
				null, null, null, null, _chart.getPatient(), _session.getDatabase() == Session.Database.TRAINING, 23));
			if(showDialog(getTLA(),_io,_session,_chart,_patEditor,x))
			{
				List<PriorAuth> pl = _tableModel.getList();
				pl.add(x);
				Collections.sort(pl, new IdUtils.OrderByIdRev());
				_tableModel.setList(pl);
				// Reviews are queued only after the PA is in the table, so _newReviewsPA refers to
				// the object that apply writes into the chart.
				if (dr)
				{
					addChartReview(x);
				}
			}
		}
	}//endmakeNew
	
	
	/**
	 * Of the four renewal kinds, only extensions run the review precondition. A returned PA means
	 * the user confirmed the dialog, and only then are reviews queued.
	 */
	private void extend()
	{
		if(!_patEditor.checkSaved()) return;
		boolean dr = doReview();
		
		if (dr)
		{
			if (!checkReviewers()) return;
			
			// At this point we definitely need a new PA and review: ensure none other pending
			ChartReview.Info ri = _chart.getReviewInfo();
			if(ri._uncompletedReviews.size() > 0 || ri._uncompletedQA != null)
			{
				MsgDlg.showError(this,"Sorry, a chart review is in progress.");
				return;
			}
		}

        PriorAuth x = extendOrModify(PAType.EXTENSION);
        if(dr && x != null) addChartReview(x);
    }//endextend
	
	private void modify()
	{
		extendOrModify(PAType.MODIFICATION);
	}//endmodify
	
	private void respond()
	{
		extendOrModify(PAType.RESPONSE);
	}
	
	private void reconsider()
	{
		extendOrModify(PAType.RECONSIDERATION);
	}

	/**
	 * Builds a follow-up PA of type pat from the selected one. It copies comments, duration,
	 * payor, program, facility, writer and contact, and records the selected PA as the original.
	 * It returns the new PA once the request dialog is confirmed, and null when any step declines.
	 */
	private PriorAuth extendOrModify(PriorAuth.PAType pat)
	{
		if(!_patEditor.checkSaved()) return null;
		if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null)
		{
			MsgDlg.showError(this, 
					"The primary payor set for this patient has expired.  Please correct.","Error");
			return null;
		}
		
		PriorAuth pa = getSelectedPA();
		int uploadId = 0;
		DateTime minusDateTime = new DateTime();
		boolean dr = doReview();
		PAStatus status = PAStatus.PROPOSED;
		DateTime now;
		// An extension starts the day after the selected PA expires, at the start of that day. For
		// example, a PA expiring on the 30th yields an extension effective at 00:00 on the 31st.
		// Only extensions can start in REVIEW.
		if(pat == PAType.EXTENSION || pat == PAType.CEXTENSION)
		{
			now = pa.getExpires().plusDays(1).toDateTimeAtStartOfDay();
			if (dr)
			{
				status = PAStatus.REVIEW;
			}
		}
		else
		{
			// Modifications, responses and reconsiderations keep the selected PA's effective
			// instant, expressed in its own time zone.
			DateTimeZone dtz = pa.getEffectiveTZ().getZone();
			minusDateTime = pa.getEffective().withZone(dtz);
			now = minusDateTime;
		}
		
		
		// A response carries the selected PA's upload id. Every other kind starts with 0.
		if (pat == PAType.RESPONSE)
		{
			uploadId = pa.getUploadID();
		}

		if(dr || TxPlanDialog.show(getTLA(),_session,_io,_patEditor,null,false,_rw2,false))
		{
			// The new PA's second time zone is the facility's zone, whereas makeNew uses the
			// user's zone for both.
			CustomTimeZone ctz = pa.getFacility().getTimeZone();
			String note = "Request Created By " + _session.toString() + " On "
				+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n";
			PriorAuth x = newPA(new PriorAuth(
				0,getNewSequence(),0,0,
				uploadId,_session.getUserCustomTZ(),ctz,null,null,now,null,null,null,null,
				pa.getComments(),note,pa.getInternalComments(),null,
				pa.getDuration(),pa.getMainPayor(),
				pa.getProgramType(),pat,PALevel.NOTSET(_session),pa.getFacility(),
				pa.getWriter(),pa.getContact(),pa,null,null,
				status,false,true,
				null, null, null, null, "", null, null, null,
				null, null, null, null, null, null, null, pa.getPatient(), 
				_session.getDatabase() == Session.Database.TRAINING, 0));
			if(showDialog(getTLA(),_io,_session,_chart,_patEditor,x))
			{
				List<PriorAuth> pl = _tableModel.getList();
				pl.add(x);
				Collections.sort(pl, new IdUtils.OrderByIdRev());
				_tableModel.setList(pl);
				// Once an extension is added, the PA it extends no longer needs one.
				if(x.getPAType() == PriorAuth.PAType.EXTENSION || x.getPAType() == PriorAuth.PAType.CEXTENSION)
					pa.setNeedsExtension(false);
				return x;
			}
		}
		return null;
	}//endextendOrModify
	
	/**
	 * Counts the patient's therapist assignments by role, where BOTH counts as a reviewer and as
	 * QA. It shows a specific error and returns false unless both counts are above zero.
	 * Assignment dates are not checked here.
	 */
	private boolean checkReviewers()
	{
		// We need to know if there is/are reviewer(s) for this patient
		int numReviewers = 0;
		int numQA = 0;

		List<PatientTherapist> pts;
		Map<Integer, List<PatientTherapist>> patMap =_session.getPatientTherapist();
		pts = patMap.get(_chart.getPatient().getId());
		
		if(pts != null)
		{
			for(PatientTherapist pt: pts)
			{
				switch (pt.getRole())
				{
					case REVIEW:
						++numReviewers;
						break;
					case QA:
						++numQA;
						break;
					case BOTH:
						++numQA;
						++numReviewers;
						break;
				}
			}
		}

		// For example, two REVIEW entries and no QA fail with "Please add QA to patient."
		if(numReviewers == 0 && numQA == 0)
		{
			MsgDlg.showError(this,"Please add reviewer(s) and QA to patient.");
			return false;
		}
		else if(numReviewers == 0)
		{
			MsgDlg.showError(this,"Please add reviewer(s) to patient.");
			return false;
		}
		else if(numQA == 0)
		{
			MsgDlg.showError(this,"Please add QA to patient.");
			return false;
		}
		return true;
	}
	
	/**
	 * Queues one pending review batch for the given PA. It throws if a batch is already queued,
	 * because apply can carry only one batch into the chart.
	 */
	private void addChartReview(PriorAuth pa)
	{		
		if(_newReviews != null)
			throw new RuntimeException("Reviewing already. Please tell Northwind.");
		_newReviews = new ArrayList<ChartReview>();
		_newReviewsPA = pa;

		List<PatientTherapist> ptList = _session.getPatientTherapist().get(_chart.getPatient().getId());
		for(PatientTherapist pt: ptList)
		{
			// Only therapists with a REVIEW or BOTH role whose assignment includes today, counting
			// both end dates, get a review. QA entries are not added here.
			if((pt.getRole() == PatientTherapist.Role.REVIEW || pt.getRole() == PatientTherapist.Role.BOTH)
				&& DateUtils.betweenClosed(new LocalDate(), pt.getEffective(), pt.getExpires()))
			{
				_newReviews.add(new ChartReview(pt.getTherapist(), ChartReview.Role.REVIEW));
			}
		}
	}
	
	/**
	 * Moves a proposed PA to COMPLETED. If the PA has no auths, it first opens the request dialog.
	 * The PA's level and contents must pass validation, and capture must succeed. After
	 * completion, unbilled initial or extension PAs may get up to two automatic TxPlan service
	 * notes, and the PA is then marked billed.
	 */
	private void complete()
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		if(pa.getStatus() != PAStatus.PROPOSED)
		{
			MsgDlg.showError(this,"PA already completed.");
			return;
		}
		// The dialog lets the user add auths before validation runs. Its result is not checked, so
		// validation decides what happens next.
		if(pa.getAuths() == null || pa.getAuths().size() == 0) viewReq();
		
		// validate can change the level. In that case it returns false so the user can review and
		// save before trying again.
		if(!validate(pa)) return;
		
		Object err = validatePA(pa);
		// The rehab error may be waived by confirming the rehab requirements are met
		if (err == "\nRemove Rehab Authorizations from Request.\nRemove Rehab from Goals and Objectives on TxPlan."
				&& JOptionPane.showConfirmDialog(this, "\nAre MEDICAID rehab requirements met for this Patient?\n\n" + 
						"This Prior Authorization Request includes Psychosocial Rehabilitation Services (Rehab).\n"
						+ "As of 08/01/2014 patient eligibility criteria for Rehab are as follows: \n"
						+ "Adults must: \n"
						+ "- have a history of psychiatric hospitalization or admissions to crisis centers; \n"
						+ "- have been determined disabled by the Social Security Administration for mental health reasons; \n"
						+ "- reside in residential care facilities; or \n"
						+ "- be receiving services through a specialty court program. \n\n"
						+ "Children must have: \n"
						+ "- a history of psychiatric hospitalization or admissions to crisis centers; \n"
						+ "- been determined disabled by the Social Security Administration for mental health reasons; \n"
						+ "- a current Individual Education Plan (IEP) or 504 Plan for emotional disturbance; or \n"
						+ "- been evaluated by a school psychologist, licensed psychologist, or psychiatrist and determined to be 'at risk'.", 
						"MEDICAID Rehab Requirements Met for Patient?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			// User said the problem is okay: just continue
			err = null;
		}

		// Any remaining error, including a declined rehab confirmation, stops completion before
		// capture runs.
		if(err != null)
		{
			MsgDlg.showError(this,"Invalid PA: "+err);
			return;
		}
		
		if(capture(pa,PAStatus.COMPLETED))
		{
			String note = "Request Completed By "+_session.toString()+" On "
				+ DateUtils.JODA_LOCALDATE.print(new LocalDate())+"\n";
			pa.setSubmitComments(note+pa.getSubmitComments());
			// The service time is the PA's effective date at 22:00. The time is first reset to
			// midnight and then the hour is set. The optional second service is placed two hours
			// earlier, at 20:00.
			MutableDateTime dt = pa.getEffective().toMutableDateTime();
			dt.setTime(new DateMidnight());
			dt.setHourOfDay(22);
			selectionChanged();
			// The billed flag is set only at the end of this block and uncomplete does not clear
			// it, so completing the same PA again does not add duplicate notes.
			if(!pa.isBilled() && (pa.getPAType() == PAType.INITIAL || pa.getPAType() == PAType.CINITIAL
				|| pa.getPAType() == PAType.EXTENSION || pa.getPAType() == PAType.CEXTENSION))
			{
				Patient pt = _chart.getPatient();
				boolean adult = Patient.isAdult(pa.getEffective().toLocalDate(), _chart.getPatient().getDoB());
				String[] arr = null;
				int cId = 0;
				int sCId = 0;
				// The first note lasts 3600 seconds by default, and initial PAs get 5400 seconds
				// (90 minutes).
				int durSec = 60*60;
				List<Authorization> src = null;
				FacilityPayorSet fps = _session.getFacilityPayorSet(pa.getFacility(),
					pa.getMainPayor(), pa.getEffective().toLocalDate(),0);
				if(fps != null)
				{
					String s = null;
					// The colon-separated code string must split into exactly six ids: 0 and 1 are
					// the adult and child code groups for initial PAs, 2 and 3 for extensions, and
					// 4 and 5 are the adult and child second-service groups used only for initial
					// PAs. For example, an adult initial PA with "a:b:c:d:e:f" gives cId=a and
					// sCId=e.
					if(pa.getProgramType().isSubstanceAbuse())
						arr = fps.getPACodesSA().split(":");
					else arr = fps.getPACodesMH().split(":");
					if(arr == null || arr.length != 6)
					{
						System.out.println("Ignoring invalid auto-service codes for PA: "+pa.getId());
					}
					else if(pa.getPAType() == PriorAuth.PAType.INITIAL
						|| pa.getPAType() == PriorAuth.PAType.CINITIAL)
					{
						durSec = 60*90;
						src = pa.getAuths();
						if(adult)
						{
							cId = new Integer(arr[0]);
							sCId = new Integer(arr[4]);
						}
						else
						{
							cId = new Integer(arr[1]);
							sCId = new Integer(arr[5]);
						}
					}
					else
					{
						// Extensions look up the therapist on the original PA's authorizations
						// rather than their own.
						src = pa.getOriginalPA().getAuths();
						if(adult) cId = new Integer(arr[2]);
						else cId = new Integer(arr[3]);
					}
				}
				// With no usable code configuration, cId stays 0 and the method returns before
				// setting billed.
				if(cId == 0) return;
				ServiceEditor se = (ServiceEditor) _patEditor.getEditor("Notes");
				if(se == null)
				{
					MsgDlg.showError(this,"Unable to add TxPlan notes");
					return;
				}
				// Don't add any TxPlan Service if billing isn't properly configured
				if(!_chart.getPatient().getClient().getPAConfig().get(Client.PANOTEAUTO)) return;
				// The therapist comes from the last auth whose code counts as a treatment plan
				// review on the effective date. With no such auth, t stays null, no service is
				// added, and the PA is still marked billed.
				Therapist t = null;
				for(Authorization a: src)
				{
					if(a.getCode().isTreatmentPlanReview(_session,pa.getEffective().toLocalDate()))
						t = a.getCurrTherapist();
				}
				// d is used for its diagnosis code on the services below.
				Diagnosis d = ServiceDialog.findDiagnosis(_chart.getDiagnoses(),pa.getEffective().toLocalDate());
				Lookup fType = IdUtils.find(_session.getFacilityTypes(),99);
				ServiceSequence.Status status = ServiceSequence.Status.DRAFT;
				Lookup cg = _session.getCodeGroup(cId);
				List<CodeField> cfl = _session.getCodeFields(cg, pa.getEffective().toLocalDate());
				// One empty ServiceField is built per code field of the group. Any fields at all
				// make the service start REJECTED rather than DRAFT, presumably so they get filled
				// in. Fields of any other type are left null.
				ServiceField[] sf = new ServiceField[0];
				if(cfl != null)
				{
					sf = new ServiceField[cfl.size()];
					if(cfl.size() > 0) status = ServiceSequence.Status.REJECTED;
					int x=0;
					for(CodeField cf : cfl)
					{
						switch(cf.getType())
						{
						case TEXT: sf[x] = new ServiceField.Text(); break;
						case CHAR: sf[x] = new ServiceField.Char(); break;
						case CHECK: sf[x] = new ServiceField.Check(cf.getParams()); break;
						case RADIO: sf[x] = new ServiceField.Radio(cf.getParams()); break;
						}
						++x;
					}
				}
				Service det = null;
				// The only flag set is FORCE. The bit set is sized to the number of
				// ServiceSequence flag labels.
				VBitSet flags = new VBitSet(1 << ServiceSequence.Flags.FORCE.getId(),
					ServiceSequence.Flags.LABELS.length);
				ServiceSequence ss = new ServiceSequence(det,durSec,durSec,
					d.getDiagCode(),1,"S2NUNU","",
					dt.toDateTime(),null,status,t,pa.getFacility(),cg,
					ServiceSequence.Progress.NOCHANGE,null,
					sf,flags,true,true, 0,0,0,0,0,0,0,ServiceDialog.TX_APP_NONE,
					0, 0, 0, null,null,fType);
				Service s = new Service(_chart,ss);
				if(t != null) se.addService(s);
				// The second service lasts two hours and uses the same diagnosis, therapist and
				// facility, with its status and fields worked out afresh from its own code group.
				if(sCId != 0)
				{
					status = ServiceSequence.Status.DRAFT;
					dt.setHourOfDay(dt.getHourOfDay()-2);
					cg = _session.getCodeGroup(sCId);
					cfl = _session.getCodeFields(cg, pa.getEffective().toLocalDate());
					sf = new ServiceField[0];
					if(cfl != null)
					{
						sf = new ServiceField[cfl.size()];
						if(cfl.size() > 0) status = ServiceSequence.Status.REJECTED;
						int x=0;
						for(CodeField cf : cfl)
						{
							switch(cf.getType())
							{
							case TEXT: sf[x] = new ServiceField.Text(); break;
							case CHAR: sf[x] = new ServiceField.Char(); break;
							case CHECK: sf[x] = new ServiceField.Check(cf.getParams()); break;
							case RADIO: sf[x] = new ServiceField.Radio(cf.getParams()); break;
							}
							++x;
						}
					}
					ss = new ServiceSequence(det,60*60*2,60*60*2,
						d.getDiagCode(),1,"S2NUNU","",
						dt.toDateTime(),null,status,t,pa.getFacility(),cg,
						ServiceSequence.Progress.NOCHANGE,null,
						sf,flags,true,true, 0,0,0,0,0,0,0,ServiceDialog.TX_APP_NONE,
						0, 0, 0, null,null,fType);
					s = new Service(_chart,ss);
					if(t != null) se.addService(s);
				}
				pa.setBilled(true);
			}
		}
	}//endcomplete
	
	/**
	 * Moves a completed, submitted or PAUW PA back through pa.uncomplete, which returns null on
	 * success or a message to show. The row is refreshed before the log line is prefixed, and the
	 * billed flag is left as it is.
	 */
	private void uncomplete()
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		if(pa.getStatus() != PAStatus.COMPLETED && pa.getStatus() != PAStatus.SUBMITTED &&
				pa.getStatus() != PAStatus.PAUW)
		{
			MsgDlg.showError(this,"PA is not Completed, Submitted, or PAUW.");
			return;
		}
		String msg = pa.uncomplete(_session);
		if(msg == null)
		{
			int i = _table.getSelectedRow();
			_tableModel.fireTableRowsUpdated(i,i);
			selectionChanged();
			String note = "Request Uncompleted By "+_session.toString()+" On "
				+ DateUtils.JODA_LOCALDATE.print(new LocalDate())+"\n";
			pa.setSubmitComments(note+pa.getSubmitComments());
		}
		else MsgDlg.showError(this,msg);
	}//enduncomplete
	

	// True = no mismatch OR member decides it's okay
	// False = problem without possibility of veto
	private boolean checkPAvsTxPlan(PriorAuth pa, TxPlan tp, boolean memberCheck)
	{
		// Builds the set of TxPlan services from the PA's auths, using the code payor entries in
		// effect on the PA's effective date and skipping TxService id 1. TxService id 16 is also
		// added to the plan's set, so it never counts as missing. Services the plan has but the PA
		// lacks are always an error, while services only the PA has can be accepted by the user
		// when memberCheck is true.
		LocalDate d = new LocalDate(pa.getEffective());
		Set<TxService> psa = tp.getTxServices();
		Set<TxService> lsa = new HashSet<TxService>();
		for(Authorization x : pa.getAuths())
		{
			for (CodePayor cp : _session.getCodePayors())
			{
				if (x.getPayor() == cp.getPayor()
					&& DateUtils.betweenClosed(d,cp.getEffective(),cp.getExpires()))
				{
					// We've found a CodePayor for this PA and Authorization
					Code cc = _session.getCode(cp.getCode());
					if (cc != null && cc == x.getCode())
					{
						TxService tx = _session.getTxService(cp.getPayor(),cc,d);
						if(tx.getId() != 1) lsa.add(tx);
						if (tx.getId() == 16) psa.add(tx);
					}
				}
			}
		}
		// A mismatch is ignored when the PA maps to exactly one service and its level id is 19.
		// For example, plan {A,B} against PA {A} reports B as missing from the PA and returns
		// false.
		if(!lsa.equals(psa) && !(lsa.size() == 1 && pa.getPALevel().getId() == 19))
		{
			Set<TxService> d1 = new HashSet<TxService>(psa);
			d1.removeAll(lsa);
			Set<TxService> d2 = new HashSet<TxService>(lsa);
			d2.removeAll(psa);
			StringBuffer sb = new StringBuffer();
			if(d1.size() > 0) sb.append("Services missing from PA: "+d1);
			if(d2.size() > 0)
			{
				if(sb.length() > 0) sb.append("\n");
				sb.append("Services missing from TxPlan: "+d2);
			}
			if(sb.length() > 0)
			{
				// For example, plan {A} against PA {A,C} with memberCheck asks the user, and a Yes
				// accepts the extra service C.
				if(memberCheck && d1.size() == 0)
				{
					sb.append("\nIs this okay?");
					return JOptionPane.showConfirmDialog(this,sb,
						"Mismatch Warning",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
				}
				MsgDlg.showError(this,sb);
				return false;
			}
		}
		return true;
	}//endcheckPAvsTxPlan
	
	
	/**
	 * Preapproves the selected PA through a copy that is shown in the request dialog. A PA that is
	 * not submitted or PAUW is first submitted here, provided its payor lacks the SUBMIT flag, and
	 * then gets an expiry date and approved requested auths. The copy is committed only when the
	 * dialog returns true and, except for preauths and first contacts, only when it matches the
	 * latest TxPlan.
	 */
	private void preapprove()
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		if(pa.getStatus() != PAStatus.SUBMITTED && pa.getStatus() != PAStatus.PAUW)
		{
			if(pa.getFacilityPayorSet(_session,pa.getMainPayor()).getPAFlags()
				.get(FacilityPayorSet.PAFlags.SUBMIT.getId()))
			{
				MsgDlg.showError(this,"PriorAuth must be Submitted or PAUW.");
				return;
			}
			// submit can still refuse through capture. The status check below then stops
			// preapproval for anything that did not become SUBMITTED.
			submit(false);
			if(pa.getStatus() != PAStatus.SUBMITTED) return;
			LocalDate expires = null;
			LocalDate eff = pa.getEffective().toLocalDate();
			// Expiry is the effective date plus the duration, minus one day. For example, an
			// effective date on day 15 with a three-month duration expires on day 14 three months
			// later. A duration field other than "M" or "D" leaves the expiry null.
			if(pa.getDuration().getField().equals("M"))
			{
				expires = eff.plusMonths(pa.getDuration().getAmount()).minusDays(1);
			}
			else if(pa.getDuration().getField().equals("D"))
			{
				expires = eff.plusDays(pa.getDuration().getAmount()).minusDays(1);
			}
			if(pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT) expires = eff;
			pa.setExpires(expires);
			for(Authorization a : pa.getAuths())
			{
				if(a.getStatus() == Authorization.AuthStatus.REQUESTED)
				{
					a.setUserWait(true);
					a.setEffective(eff);
					a.setExpires(expires);
					a.setGranted(a.getProposed());
					a.setStatus(Authorization.AuthStatus.APPROVED);
					a.setPANumber("---n/a---");
				}
			}
		}

		// Every auth goes into the copy's list, and any still REQUESTED is approved at its
		// proposed amount first.
		List<Authorization> list = new ArrayList<Authorization>(10);
		for(Authorization a : pa.getAuths())
		{
			if(a.getStatus() == Authorization.AuthStatus.REQUESTED)
			{
				a.setGranted(a.getProposed());
				a.setUserWait(true);
				a.setStatus(Authorization.AuthStatus.APPROVED);
			}
			list.add(a);
		}
		PriorAuth copy = clonePA(pa,list);
		copy.setStatus(PAStatus.PREAPPROVED);
		String note = "Request Preapproved By "+_session.toString()+" On "
			+ DateUtils.JODA_LOCALDATE.print(new LocalDate())+"\n";
		copy.setSubmitComments(note+pa.getSubmitComments());
		
		// Sync the service auth numbers and expiry date of original and new
		// This is for RECONSIDERATION, MODIFICATION or RESPONSE
		if (copy.getPAType() == PriorAuth.PAType.MODIFICATION ||
				copy.getPAType() == PriorAuth.PAType.RECONSIDERATION ||
				copy.getPAType() == PriorAuth.PAType.RESPONSE)
		{
			// For modifications, reconsiderations and responses, each new auth with an empty PA
			// number takes the number, dates and status of a same-payor auth on the original PA
			// whose number is not null. The copy's expiry moves later when an original auth
			// expires after the original PA.
			LocalDate orig = copy.getOriginalPA().getExpires();
			for (Authorization newAuth : copy.getAuths())
			{
				for (Authorization preAuth : copy.getOriginalPA().getAuths())
				{
					if (preAuth.getPayor() != newAuth.getPayor()) continue;
					if ((newAuth.getPANumber() != null && preAuth.getPANumber() != null) &&
						(newAuth.getPANumber().length() == 0))
					{
						newAuth.setGranted(newAuth.getProposed());
						newAuth.setUserWait(true);
						newAuth.setPANumber(preAuth.getPANumber());
						newAuth.setEffective(preAuth.getEffective());
						newAuth.setExpires(preAuth.getExpires());
						newAuth.setStatus(preAuth.getStatus());
						if (preAuth.getExpires() != null && preAuth.getExpires().isAfter(orig))
						{
							copy.setExpires(preAuth.getExpires());
						}
					}
				}
			}
			_tableModel.fireTableDataChanged();
		}

		// If the dialog is cancelled, the copy is discarded.
		if(showDialog(getTLA(),_io,_session,_chart,_patEditor,copy))
		{
			List<TxPlan> tpList = _chart.getTxPlans();
			
			int row = _table.getSelectedRow();
			// Preauth and first contact requests skip the TxPlan comparison. Every other type is
			// compared with the chart's last TxPlan, and the user may accept services that appear
			// only on the PA.
			if(pa.getPAType() == PriorAuth.PAType.PREAUTH
				|| pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT)
				;
			else
			{
				TxPlan lastTP = tpList.get(tpList.size()-1);
				if(!checkPAvsTxPlan(copy,lastTP,true))
				{
					pa.setStatus(PAStatus.SUBMITTED);
					_tableModel.fireTableRowsUpdated(row,row);
					return;
				}
				// The matched plan's id is recorded on the PA before the copy's fields are written
				// back into it.
				pa.setTxPlanAuth(lastTP.getId());
			}
			set(pa,copy,copy.getAuths());
			doPrevDefunct(_tableModel,row,copy);
			selectionChanged();
		}
	}//endpreapprove
	
	/**
	 * A modification, reconsideration or response replaces its original PA. The original becomes
	 * DEFUNCT and stops needing an extension, and the whole table refreshes because another row
	 * changed. Any other type refreshes only row i.
	 */
	private static void doPrevDefunct(TableObjectModel tmodel, int i, PriorAuth x)
	{
		if(x.getPAType() == PriorAuth.PAType.MODIFICATION
			|| x.getPAType() == PriorAuth.PAType.RECONSIDERATION
			|| x.getPAType() == PriorAuth.PAType.RESPONSE)
		{
			x.getOriginalPA().setStatus(PAStatus.DEFUNCT);
			x.getOriginalPA().setNeedsExtension(false);
			tmodel.fireTableDataChanged();
		}
		else tmodel.fireTableRowsUpdated(i,i);
	}//enddoPrevDefunct
	
	/**
	 * Finalizes the selected PA and links it to the chart's last TxPlan. Payors without the SUBMIT
	 * flag go through capture and, coming from COMPLETED, get an expiry and fully approved auths.
	 * Submit-flag payors are marked FINAL directly with a log line. An older preauth may then be
	 * cut short, and the user may be asked to require a full chart next time.
	 */
	private void finalizePA()
	{
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		int i = _table.getSelectedRow();
		List<TxPlan> plans = _chart.getTxPlans();
		if (plans != null && plans.size() > 0)
		{
			pa.setTxPlanAuth(plans.get(plans.size()-1).getId());
		}
		Object errMsg = null;
		// The preauth is found among the table's rows for the PA's facility and effective date. It
		// is shortened below only when its id is lower than this PA's.
		PriorAuth lastPreAuth = _chart.findPreAuth(_tableModel.getList(), pa.getFacility(), pa.getEffective());
		
		FacilityPayorSet fps = pa.getFacilityPayorSet(_session,pa.getMainPayor());
		if(fps.getPAFlags() != null
			&& !fps.getPAFlags().get(FacilityPayorSet.PAFlags.SUBMIT.getId()))
		{
			// The earlier status is kept because capture changes it. Expiry and auth approval
			// apply only when finalizing straight from COMPLETED.
			PAStatus from = pa.getStatus();
			if(!capture(pa,PAStatus.FINAL)) return;
			if (from.equals(PAStatus.COMPLETED))
			{
				LocalDate eff = pa.getEffective().toLocalDate();
				LocalDate expires = null;
				if (pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT)
				{
					expires = pa.getEffective().toLocalDate();
				}
				else if(pa.getDuration().getField().equals("M"))
				{
					expires = eff.plusMonths(pa.getDuration().getAmount()).minusDays(1);
				}
				else if(pa.getDuration().getField().equals("D"))
				{
					expires = eff.plusDays(pa.getDuration().getAmount()).minusDays(1);
				}
				pa.setExpires(expires);
				for(Authorization a : pa.getAuths())
				{
					a.setUserWait(true);
					a.setEffective(eff);
					a.setExpires(expires);
					a.setGranted(a.getProposed());
					a.setStatus(Authorization.AuthStatus.APPROVED);
					a.setPANumber("---n/a---");
				}
			}
			doPrevDefunct(_tableModel,i,pa);
		}
		else
		{
			pa.setStatus(PAStatus.FINAL);
			String note = "Request Finalized By "+_session.toString()+" On "
				+ DateUtils.JODA_LOCALDATE.print(new LocalDate())+"\n";
			pa.setSubmitComments(note+pa.getSubmitComments());
		}
		
		// The preauth's natural end is its effective date plus 90 days. A first contact cuts the
		// preauth off the day before its own effective date. Any other PA caps the preauth at two
		// days after its computed effective date. For example, a preauth effective on day 0 with
		// the PA computed effective on day 30 ends on day 32.
		if (lastPreAuth != null && lastPreAuth.getId() < pa.getId())
		{
			LocalDate expiresAuth = lastPreAuth.getEffective().toLocalDate();
			expiresAuth = expiresAuth.plusDays(90);
			LocalDate expires = pa.computeEffective().toLocalDate();
			expires = expires.plusDays(2);
			if (pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT
				&& expiresAuth.isAfter(pa.getEffective().toLocalDate()))
			{
				expiresAuth = pa.getEffective().toLocalDate();
				expiresAuth = expiresAuth.minusDays(1);
				lastPreAuth.setExpires(expiresAuth);
			}
			else if (expiresAuth.isAfter(expires))
			{
				lastPreAuth.setExpires(expires);
			}
			
		}
		
		_tableModel.fireTableRowsUpdated(i,i);
		selectionChanged();
		Patient pat = _chart.getPatient();
		// The offer is made only for non-preauth, non-first-contact PAs whose payor set asks for a
		// full chart as a warning or a requirement, and only when the patient does not already
		// require one.
		if(pat.getFullChart() != Patient.FullChart.REQUIRED
			&& pa.getPAType() != PriorAuth.PAType.PREAUTH
			&& pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT
			&& (fps.getFullChart() == Patient.FullChart.WARNING
			|| fps.getFullChart() == Patient.FullChart.REQUIRED)
			&& JOptionPane.showConfirmDialog(this,"This patient does not currently require that all\n"
				+ "information be entered before completing a prior\n"
				+ "authorization request. Do you want to require a full\n"
				+ "chart for the next prior authorization request?",
				"Require Full Chart?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)
					== JOptionPane.YES_OPTION) pat.setFullChart(Patient.FullChart.REQUIRED);
		// The patient is saved right away rather than through apply, and any save error is shown
		// to the user.
		if(pat.isDirty())
		{
			try { pat.save(_session,_io.getComm()); }
			catch(Exception ex) { MsgDlg.showException(this,ex); }
		}
	}//endfinalize
	
	/**
	 * Compares the table list with fresh clones of the chart's list, which relies on
	 * PriorAuth.equals. It also reports a change when reviews are queued, any table PA is dirty,
	 * or the extra editor has changes.
	 */
	public boolean hasChanges() throws Exception
	{
		List<PriorAuth> pas = clonePAs(_origPAList);
		Collections.sort(pas,new IdUtils.OrderByIdRev());
		boolean sup = false;
		for (PriorAuth pa: _tableModel.getList())
		{
			sup |= pa.isDirty();
		}
		return (!_tableModel.getList().equals(pas) || _newReviews != null 
				|| sup || _extraEditor.hasChanges());
	}//endhasChanges
	
	/**
	 * Replaces the table with clones of the chart's list, drops any queued reviews and reverts the
	 * extra editor. New auth usage grants are cleared on both the old and the new table objects.
	 */
	public void revert()
	{
		System.err.println("PriorAuthEditor is reverting...");
		_extraEditor.revert();
		List<PriorAuth> pas = clonePAs(_origPAList);
		Collections.sort(pas,new IdUtils.OrderByIdRev());
		for (PriorAuth p: _tableModel.getList()) p.setNewAuthUsageGrants(null);
		_tableModel.setList(clonePAs(pas));
		for (PriorAuth p: _tableModel.getList()) p.setNewAuthUsageGrants(null);
		_newReviews = null;
		selectionChanged();
	}//endrevert
	
	/**
	 * Writes the table's PA objects into the chart's own list. That list then shares objects with
	 * the table until the next checkValues call re-clones it. The queued review batch moves into
	 * the chart's review info. The extra editor is applied even when nothing else changed.
	 */
	public void apply() throws Exception
	{
		if (hasChanges())
		{
			_origPAList.clear();
			_origPAList.addAll(_tableModel.getList());
			Collections.sort(_origPAList,new IdUtils.OrderByIdRev());
			_justDidApply = true;
			// The review info is given the new PA and its batch first. An existing uncompleted
			// review or QA then raises an exception before the queued reviews are copied in.
			if(_newReviews != null)
			{
				ChartReview.Info ri = _chart.getReviewInfo();
				ri.setPriorAuth(_newReviewsPA);
				ri._map.put(_newReviewsPA,_newReviews);
				if(ri._uncompletedReviews.size() != 0)
					throw new Exception("Reviewing already: please tell Northwind");
				if(ri._uncompletedQA != null)
					throw new Exception("Reviewing already #2: please tell Northwind");
				for(ChartReview r : _newReviews) ri._uncompletedReviews.put(r.getTherapist(),r);
				_newReviews = null;
				_newReviewsPA = null;
			}
		}
		_extraEditor.apply();
	}//endapply

	public void changeClient() {}
	public void runReport(ReportStruct.ReportType key, Query param) {}
	public JComponent getComponent() { return this; }
	public boolean isEditable() { return _rw; }
	
	public Object checkValues()
	{
		return checkValues(false);
	}
	
	/**
	 * Always returns null. Its only work is to reload clones after apply, so that later edits in
	 * the table are again kept apart from the chart's list.
	 */
	public Object checkValues(boolean forReversion)
	{
		if(_justDidApply)
		{
			List<PriorAuth> pas = clonePAs(_origPAList);
			Collections.sort(pas,new IdUtils.OrderByIdRev());
			_tableModel.setList(pas);
			_justDidApply = false;
		}
		return null;
	}//endcheckValues
	
	/**
	 * A forced call discards without asking. Otherwise the user is asked before changes are lost.
	 * If hasChanges throws, dirty stays true, so the user is still asked.
	 */
	public boolean clobberCheck(final boolean forced)
	{
		if(forced) return true;
		Object err = checkValues();
		boolean dirty = true;
		if(err==null)
		{
			try
			{
				dirty = hasChanges();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (err == null && !dirty) return true;
		// err is null here when the only problem is unsaved changes.
		return JOptionPane.showConfirmDialog(this,(err == null ? "There are unsaved changes." : "Error: "+err.toString())+"\n"+
			"Discard changes?","Unable to Save",JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}//endclobberCheck
	
	/**
	 * Assumes the panel sits in a Frame. The dialogs opened here use it as their owner.
	 */
	private Frame getTLA() { return (Frame) getTopLevelAncestor(); }
	
	/**
	 * Builds a new PriorAuth through the copy constructor, using pa's own authorization list.
	 */
	private PriorAuth newPA(final  PriorAuth pa)
	{
		return new PriorAuth(pa,pa.getAuths());
	}
	
	/**
	 * Copies x's fields and the given auths into the existing PA object, so table rows keep their
	 * identity.
	 */
	private void set(final PriorAuth pa, final PriorAuth x, List<Authorization> auths)
	{
		pa.set(x,auths);
	}
	/**
	 * Copies pa through the PriorAuth copy constructor with pa's own authorization list.
	 */
	private PriorAuth clonePA(final PriorAuth pa, final List<Authorization> auths)
	{
		return new PriorAuth(pa,pa.getAuths());
	}
	
	/**
	 * A review or proposed PA is captured again with its current status before printing, so the
	 * printout reflects the latest chart tabs. A refused capture cancels the print.
	 */
	private void printPlanSum()
	{
		PriorAuth pa = getSelectedPA();
		if ((pa.getStatus() == PAStatus.REVIEW || pa.getStatus() == PAStatus.PROPOSED)
			&& !capture(pa, pa.getStatus()))
		{
			return;
		}
		try { PrintTxPlanSummary.print(this, _session, _chart, pa, false); }
		catch (Exception e) { MsgDlg.showException(this, e); }		
	}
	private void printReqSum()
	{
		PriorAuth pa = getSelectedPA();
		if ((pa.getStatus() == PAStatus.REVIEW || pa.getStatus() == PAStatus.PROPOSED)
			&& !capture(pa, pa.getStatus()))
		{
			return;
		}

		try { PrintTxPlanSummary.print(this, _session, _chart, pa, true); }
		catch (Exception e) { MsgDlg.showException(this, e); }		
	}

	private void printReq()
	{
		PriorAuth pa = getSelectedPA();
		if ((pa.getStatus() == PAStatus.REVIEW || pa.getStatus() == PAStatus.PROPOSED)
			&& !capture(pa, pa.getStatus()))
		{
			return;
		}
		try { PrintRequest.print(this, _session, _chart, pa); }
		catch (Exception e) { MsgDlg.showException(this, e); }
	}
	/**
	 * Only the full TxPlan printout adds a "Printed By" line, and only after the print call
	 * returns without an exception.
	 */
	private void printPlan()
	{
		PriorAuth pa = getSelectedPA();
		if ((pa.getStatus() == PAStatus.REVIEW || pa.getStatus() == PAStatus.PROPOSED)
			&& !capture(pa, pa.getStatus()))
		{
			return;
		}
		
		try 
		{ 
			PrintTxPlan.print(this, _session, _chart, pa);
			pa.setSubmitComments("Printed By "+_session.toString()+" On "
				+ DateUtils.JODA_LOCALDATE.print(new LocalDate())+"\n" + pa.getSubmitComments());		}
		catch (Exception e) { MsgDlg.showException(this, e); }
	}
	
	/**
	 * The three letter and termination dialogs share the same precondition: a primary payor set
	 * current today.
	 */
	private void printLOT()
	{
		if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null)
		{
			MsgDlg.showError(this, 
					"The primary payor set for this patient has expired.  Please correct.","Error");
			return;
		}
		LOTDialog.showDialog(this, _io, _session, _chart.getPatient(), null);
	}
	
	private void createLOC()
	{
		if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null)
		{
			MsgDlg.showError(this, 
					"The primary payor set for this patient has expired.  Please correct.","Error");
			return;
		}
		LOCDialog.showDialog(this, _io, _session, _chart.getPatient(), null);
	}
	
	private void contestOrCourtesy()
	{
		if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null)
		{
			MsgDlg.showError(this, 
					"The primary payor set for this patient has expired.  Please correct.","Error");
			return;
		}
		PATermDialog.showDialog(this, _io, _session, _chart.getPatient(), null);
	}

	private boolean showDialog(final Component parent, final MilanIO io, final Session session,
									final Chart chart, final ChartPanel panel, final PriorAuth pa)
	{
		return PriorAuthDialog.showDlg(parent,io,session,chart,panel,pa);
	}
	
	/**
	 * This overload also hands the chart's services to the dialog. viewReq is its only caller.
	 */
	private boolean showDialog(final Component parent, final MilanIO io, final Session session,
									final Chart chart, final ChartPanel panel, final PriorAuth pa, List<Service> serv)
	{
		return PriorAuthDialog.showDlg(parent,io,session,chart,panel,pa,serv);
	}
	
	/**
	 * Checks the PA's level before completion and returns true when completion may go on. A PA in
	 * review passes unchecked. When no level is set, the best computed level is applied and false
	 * is returned so the user reviews and saves first.
	 */
	private boolean validate(PriorAuth pa)
	{
		if(pa.getStatus() == PAStatus.REVIEW) return true;
		PALevel current = pa.getPALevel();
		PALevel best = PALevel.calcBestLevel(_session, pa, _chart, pa.getProgramType());
		if(current == null || current == PALevel.NOTSET(_session))
		{
			if (best == null || best == PALevel.NOTSET(_session))
			{
				MsgDlg.showError(this, "Unable to determine best Level, please set the Level and save.", "No valid Level set.");
				return false;
			}
			else
			{
				pa.setLevel(best);
				MsgDlg.showWarning(this, "Level was automatically set to '" +
						best + "'. Please review and save before completing.",
						"Review Automatic Level Changed");
				return false;
			}
		}
		
		// When the scores do not meet the chosen level's criteria, non-admins are blocked. Admins
		// may confirm the choice and are then offered the best level. Accepting that offer returns
		// false, and declining it goes on with completion.
		if(!current.criteriaMatches(pa, _chart))
		{
			if(!_session.hasPerm(Perm.ADMIN))
			{
				MsgDlg.showError(this, "CAR/ASI scores do not meet the criteria for the level you have chosen.",
					"Inappropriate Level chosen for PA");
				return false;
			}
			else
			{
				int result = JOptionPane.showConfirmDialog(this, 
					"Level '" + current + "' does not appear to "
					+ "meet the CAR/ASI " 
					+ "criteria. Are you sure" 
					+ " you want to submit "
					+ "the PA with this Level?",
					"Inappropriate Level chosen for PA.",
					JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (result == JOptionPane.NO_OPTION || result == JOptionPane.CANCEL_OPTION)
				{
					return false;
				}
				else if (best != null && best != PALevel.NOTSET(_session))
				{
					int confirm = JOptionPane.showConfirmDialog(this, 
							"Would you like  to automatically set the Level to '" +
							best + "'?",
							"Change Level",
							JOptionPane.YES_NO_OPTION);
					if (confirm == JOptionPane.YES_OPTION)
					{
						pa.setLevel(best);
						MsgDlg.showInfo(this, "Level Changed, please review and save");
						return false;
					}
				}
			}
		}
		else
		{
			PALevel level2 = null;
			PALevel level3 = null;
			PALevel level4 = null;
			int ans = 0;
			
			// Level ids 1 to 4 are treated as ascending. For example, a PA at level id 2 whose
			// scores also meet level 4 prompts the user to confirm, and the message lists level IV
			// as available.
			for (PALevel pl: _session.getPALevels())
			{
				if (pl.getId() == 2)
					level2 = pl;
				if (pl.getId() == 3)
					level3 = pl;
				if (pl.getId() == 4)
					level4 = pl;
			}
			
			boolean criteria2 = (level2 != null ? level2.criteriaMatches(pa, _chart) : false);
			boolean criteria3 = (level3 != null ? level3.criteriaMatches(pa, _chart) : false);
			boolean criteria4 = (level4 != null ? level4.criteriaMatches(pa, _chart) : false); 
			// In each prompt, Yes keeps the current level, Cancel stops completion, and No offers
			// the best level. Choosing Yes on that offer sets the level and returns false so the
			// user saves.
			if (current.getId() == 1 && (criteria4 || criteria3 || criteria2))
			{
				ans = JOptionPane.showConfirmDialog(this,
						"Are you sure you want to continue with only Level I selected? " +
						(criteria2 ? "Level II is available, " : "") +
						(criteria3 ? "Level III is available, " : "") +
						(criteria4 ? "Level IV is available, " : ""),
						"Highest level not selected",
						JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (ans == JOptionPane.CANCEL_OPTION)
				{
					return false; // User pressed cancel
				}
				else if (ans == JOptionPane.NO_OPTION)
				{
					// User is aware of the full menu of
					// possible levels but does want to improve it
					int confirm2 = JOptionPane.showConfirmDialog(this,
							"Would you like to update the level to '" + best + "'?",
							"Update Level?",
							JOptionPane.YES_NO_OPTION);
					if (confirm2 == JOptionPane.NO_OPTION) return false;
					else if (confirm2 == JOptionPane.YES_OPTION)
					{
						pa.setLevel(best);
						MsgDlg.showInfo(this, "Level Changed, please review and save");
						return false;
					}
				}
				// User said yes means they want to roll with Level I
			}
			if (current.getId() == 2 && (criteria4 || criteria3))
			{
				ans = JOptionPane.showConfirmDialog(this, 
						"Are you sure you want to continue with only Level II selected? " +
						(criteria3 ? "Level III is available, " : "") +
						(criteria4 ? "Level IV is available, " : ""),
						"Highest level not selected",
						JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (ans == JOptionPane.CANCEL_OPTION)
				{
					return false; // User pressed cancel
				}
				else if (ans == JOptionPane.NO_OPTION)
				{
					// User is aware of the full menu of
					// possible levels but does want to improve it
					int confirm2 = JOptionPane.showConfirmDialog(this, 
							"Would you like to update the level to '" + best + "'?",
							"Update Level?",
							JOptionPane.YES_NO_OPTION);
					if (confirm2 == JOptionPane.NO_OPTION) return false;
					else if (confirm2 == JOptionPane.YES_OPTION)
					{
						pa.setLevel(best);
						MsgDlg.showInfo(this, "Level Changed, please review and save");
						return false;
					}
				}
				// User said yes means they want to roll with Level II
			}
			if (current.getId() == 3 && criteria4)
			{
				// Check for level 4 only
				ans = JOptionPane.showConfirmDialog(this, 
						"Are you sure you want to continue with only Level III selected? " +
						"Level IV is available",
						"Highest Level not selected",
						JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (ans == JOptionPane.CANCEL_OPTION)
				{
					return false; // User pressed cancel
				}
				else if (ans == JOptionPane.NO_OPTION)
				{
					// User is aware of the full menu of
					// possible levels but does want to improve it
					int confirm2 = JOptionPane.showConfirmDialog(this, 
							"Would you like to update the level to '" + best + "'?",
							"Update Level?",
							JOptionPane.YES_NO_OPTION);
					if (confirm2 == JOptionPane.NO_OPTION) return false;
					else if (confirm2 == JOptionPane.YES_OPTION)
					{
						pa.setLevel(best);
						MsgDlg.showInfo(this, "Level Changed, please review and save");
						return false;
					}
				}
				// User said yes means they want to roll with Level III
			}
		}
		return true;
	}
	
	private Object validatePA(PriorAuth pa)
	{
		return pa.validate(_session, _chart.getPatient());
	}

	/**
	 * Correction creates a new PA extra linked to the selected PA through the extra editor, not a
	 * new PriorAuth row.
	 */
	private void correct()
	{	
		if(!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		_extraEditor.makeNew(pa, false);
	}
	
	/**
	 * Prints service forms for each authorization whose code has the REQ_AUTH flag, using the
	 * effective date to choose code groups. When the print setup names a destination, the pages
	 * are collected and written as a PDF. Otherwise each form goes straight to the chosen printer.
	 */
	private void printNotes()
	{
		if (!_patEditor.checkSaved()) return;
		PriorAuth pa = getSelectedPA();
		if (pa != null)
		{
			try
			{
				LocalDate effDate = pa.getEffective().toLocalDate();
				// we'll use the effective date to determine the correct auths.
				
				PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
				PrintService service = PrintSetup.show(this, aset);
				boolean destFile = false;
				List<Pageable> pL =new ArrayList<Pageable>();
				// A Destination attribute in the print setup means output to a file, so the pages
				// are gathered into pL instead of being printed.
				if (aset.containsKey(Destination.class)) destFile = true;
				
				if (service != null)
				{
					for (Authorization auth: pa.getAuths())
					{
						Code cod = auth.getCode();
						if (cod.getFlag(Code.Flags.REQ_AUTH))
						{
							Therapist th = auth.getCurrTherapist();
							List<Lookup> sCL = new ArrayList<Lookup>();
							LocalDate dob = _chart.getPatient().getDoB();
							// The candidate groups come from the auth's code, payor, effective
							// date and the patient's birth date. Each is kept once, and only if
							// the auth's current therapist holds it on that date. Exactly one must
							// remain, otherwise the auth is skipped with an error.
							for (Lookup cG: _session.getCodeGroups(auth.getCode(), auth.getPayor(), effDate, dob, false)) 
							{
								if (cG != null && sCL.indexOf(cG) < 0
									&& _session.hasCodeGroup(th.getId(), cG.getId(), effDate))
								{
									sCL.add(cG);
								}
							}
							
							Lookup svc = null;
							if (sCL.size() == 0)
							{
								MsgDlg.showError(this, "Invalid service: " + auth.getCode() +
									".\nPlease contact Northwind.");
								continue;
							}
							else if (sCL.size() > 1)
							{
								MsgDlg.showError(this, "Multiple services found for " + auth.getCode() + 
									".\nPlease contact Northwind.");
								continue;
							}
							else
							{
								svc = sCL.get(0);
							}
							Facility fac = pa.getFacility();
							TxService txService = _session.getTxService(auth.getPayor(), auth.getCode(), effDate);
						
							if (destFile)
							{
								pL.addAll(PrintServiceForm.createForm(effDate, 
										auth.getCurrTherapist(),  
										fac, 
										svc, 
										pa.getTxPlanAuth(), 
										auth.getGranted(), 
										pa, txService, _session, _chart, _io, service, aset));
							}
							else
							{
								PrintServiceForm.printForms(effDate, 
										auth.getCurrTherapist(), 
										fac, 
										svc, 
										pa.getTxPlanAuth(), 
										auth.getGranted(), 
										pa, txService, _session, _chart, _io, service, aset);
							}
						}
					}
				}
				// The PDF is written only when at least one form was collected.
				if (destFile && pL.size() > 0)
				{
					PrintToPDF.pageablesToPDF(this, pL);
				}
			}
			catch (Exception e)
			{
				MsgDlg.showException(this, e);
			}
		}
	}
	
	/**
	 * Creates a preauth request on demand through PriorAuthTransaction and adds it to the table,
	 * unsaved. A current primary payor set is required. The Basic and Residence records must
	 * validate, and a main payor other than id 102 needs confirmation.
	 */
	private void makePreAuth()
	{
		if (_session.getPrimaryPayorSet(_chart.getPatient(), new LocalDate()) == null)
		{
			MsgDlg.showError(this, 
					"The primary payor set for this patient has expired.  Please correct.","Error");
			return;
		}
		LocalDate today = new LocalDate();
		LocalDate minusYear = new LocalDate();
		// Warns when a preauth is effective within the past year in the user's zone, or when any
		// typed PA is effective within the past year.
		boolean makePreAuth = checkForPreAuth(new DateTime(_session.getUserCustomTZ().getZone()).minusYears(1));
		boolean eternal = false;
		
		if(_origPAList!=null)
		{
			for(PriorAuth fauth : _origPAList)
			{
				if(!fauth.getEffective().toLocalDate().plusYears(1).isBefore(today)
						&& fauth.getPAType() != null) eternal=true;
			}
		}
		if(eternal || makePreAuth)
		{

			if(JOptionPane.showConfirmDialog(this,
					"This patient already has a valid TxPlan on file within the\n" + 
					"last year.  Are you sure you want to add another one?",
					"Add another preauth?",
					JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
		}
		String note = "Request created upon demand by "+_session.toString()+" on "
			+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n"; 	
		PriorAuth pa = null;
		String bsErr = null;
		// Make a new preauth
		try
		{
			// The request is built as a PREAUTH with the value 21. Any exception message is kept
			// so the error dialog can show it.
			pa = PriorAuthTransaction.getLatest(_session, _chart, getNewSequence(),
					PriorAuth.PAType.PREAUTH, 21, 
					note, _io);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bsErr = e.getMessage();
		}
		if (pa == null)
		{
			MsgDlg.showError(this, "Could not generate new preauth request...  "
					+"Have you completed the Basic and Residence tabs?" +
					(bsErr == null ? "\n" : "\nAdditional Error Info: " + bsErr));
			return;
		}
		if (pa.getMainPayor() == null)
		{
			MsgDlg.showError(this, "PreAuth creation failed; could not find a valid payor.");
			return;
		}
		if (pa.getMainPayor().getId() != 102 && 
				JOptionPane.showConfirmDialog(this, 
						"The priority payor is not Medicaid.  Are you \n" + 
						"sure you want to create a preauth request?",
						"Make preauth?",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) 
		{						
			return;
		}
		
		// Also check that the Basic and Residence tabs are complete for this preauth
		Object err = pa.getBasic1().validate(false,
				true, true, _chart.getPatient());
		if (err != null)
		{
			MsgDlg.showError(this, "Basic tab incomplete: " + err.toString());
			return;
		}
		err = pa.getResidence().validate(false);
		if (err != null)
		{
			MsgDlg.showError(this, "Residence tab incomplete: " + err.toString());
			return;
		}
		pa.setManualPreAuth();
		List<PriorAuth> pl = _tableModel.getList();
		pl.add(pa);
		Collections.sort(pl, new IdUtils.OrderByIdRev());
		_tableModel.setList(pl);
	}
	
	/**
	 * Creates a first contact request, built with the value 27, and adds it to the table. It asks
	 * first when a preauth is effective within the last 90 days. Unlike makePreAuth, it checks no
	 * payor set.
	 */
	public void make27()
	{
		boolean makePreAuth = checkForPreAuth(new DateTime(_session.getUserCustomTZ().getZone()).minusDays(90));
		
		if(makePreAuth)
		{

			if(JOptionPane.showConfirmDialog(this,
					"This patient has a currently active preauth on file.  A finalized CDC 27 will create a DH519 bundle and\n" +
					"end the authorization period for the current preauth.  Are you sure you want to add the CDC 27?",
					"Add CDC 27?",
					JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;
		}
		
		String note = "DH519 created upon demand by "+_session.toString()+" on "
			+ DateUtils.JODA_LOCALDATE.print(new LocalDate()) + "\n"; 	
		PriorAuth pa = null;
		// Make a new first contact request
		try
		{
			pa = PriorAuthTransaction.getLatest(_session, _chart, getNewSequence(),
					PriorAuth.PAType.FIRSTCONTACT, 27, 
					note, _io);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (pa == null)
		{
			MsgDlg.showError(this, "Could not generate new DH519 request...  "
					+"Have you completed the Basic and Residence tabs?");
			return;
		}
		if (pa.getMainPayor() == null)
		{
			MsgDlg.showError(this, "DH519 creation failed; could not find a valid payor.");
			return;
		}
		// Marking the new request dirty lets hasChanges report it as an unsaved change.
		pa.setDirty();
		List<PriorAuth> pl = _tableModel.getList();
		pl.add(pa);
		Collections.sort(pl, new IdUtils.OrderByIdRev());
		_tableModel.setList(pl);
	}
	
	/**
	 * Returns true when any PREAUTH in the table has an effective instant strictly after cutOff.
	 */
	public boolean checkForPreAuth(DateTime cutOff)
	{
		boolean makePreAuth = false;
		List<PriorAuth> l = _tableModel.getList();
		for (PriorAuth pa: l)
		{
			if (pa.getPAType() == PriorAuth.PAType.PREAUTH && 
					pa.getEffective().isAfter(cutOff))
			{
				makePreAuth = true;
			}
		}
		return makePreAuth;
	}

	/**
	 * Validates the PA against payor eligibility and the newest record of each chart tab, then
	 * stamps status, type, patient demographics and those records onto it. It returns false when a
	 * required condition fails or the user declines a prompt. How strict it is depends on the
	 * full-chart setting fc.
	 */
	private boolean capture(PriorAuth pa, PAStatus status)
	{
		Object subError;
		
		Patient.FullChart fc = null;
		LocalDate effDate = pa.getEffective().toLocalDate();
		// The PA needs a facility payor set for both its facility and its CM facility on the
		// effective date. Without either one, capture stops.
		FacilityPayorSet fps1 = _session.getFacilityPayorSet(pa.getFacility(),
			pa.getMainPayor(),effDate,0);
		if(fps1 == null)
		{
			MsgDlg.showError(this,"No payor exists for PA Facility1.");
			return false;
		}
		FacilityPayorSet fps2 = _session.getFacilityPayorSet(pa.getCMFacility(),
			pa.getMainPayor(),effDate,0);
		if(fps2 == null)
		{
			MsgDlg.showError(this,"No payor exists for PA Facility2.");
			return false;
		}
		
		// The payor lookup date is the completed date when set, otherwise the effective date. If
		// no patient payor set exists then, today's set is tried.
		PAType type = pa.getPAType();
		LocalDate date = pa.getCompleted();
		if(date == null) date = pa.getEffective().toLocalDate();

		Patient pat = _chart.getPatient();
		int maxPPS = _session.getMaxPPS(pat);
		PatientPayorSet pps = _session.getPatientPayorSet(pat, pa.getMainPayor(), date, maxPPS);
		if(pps == null)
		{
			pps = _session.getPatientPayorSet(pat, pa.getMainPayor(), new LocalDate(), maxPPS);
		}

		if(status == PAStatus.COMPLETED || status == PAStatus.SUBMITTED)
		{
			if(pps == null)
			{
				// Without eligibility, only CINITIAL and CEXTENSION may be completed or submitted.
				// With eligibility, those two are recorded as plain INITIAL and EXTENSION.
				if(type != PAType.CINITIAL && type != PAType.CEXTENSION)
				{
					MsgDlg.showError(this,
						"Patient does not appear to be eligible for\n"
						+"the main payor on the completed date."
					);
					return false;
				}
			}
			else
			{
				if(type == PAType.CINITIAL) type = PAType.INITIAL;
				if(type == PAType.CEXTENSION) type = PAType.EXTENSION;
			}
			
			// Splitting between two facilities needs confirmation only when completing or
			// submitting.
			if(pa.getFacility() != pa.getCMFacility())
			{
				int j = JOptionPane.showConfirmDialog(this,"Facilities do not match. Do you really want\n"
					+ " to split the request between two facilities?","Confirm Facility Split",
					JOptionPane.YES_NO_OPTION);
				if(j == JOptionPane.NO_OPTION) return false;
			}
		}

		// Verify that there is a current Chart if required
		fc = pat.getFullChart();
		// For statuses other than completed or submitted, the patient's full-chart level is
		// lowered to the facility payor set's level when that one has a lower id.
		if ( !(status == PAStatus.COMPLETED || status == PAStatus.SUBMITTED)
			&& fc.getId() > fps1.getFullChart().getId())
		{
			fc = fps1.getFullChart();
		}
		// Only review and proposed PAs, along with preauths and first contacts, may have no
		// authorizations.
		if ( !(status == PAStatus.REVIEW || status == PAStatus.PROPOSED)
			&& type != PAType.PREAUTH
			&& type != PAType.FIRSTCONTACT
			&& (pa.getAuths() == null || pa.getAuths().size() == 0))
		{
			MsgDlg.showError(this, "PA has no authorizations.");
			return false;
		}

		// See if all the program payors are represented
		Map<Payor, Boolean> names = new HashMap<Payor, Boolean>();
		// Lists payors with a bill type id of 1000 or more that are active strictly around the
		// effective date but have no authorization on the PA. This produces a warning only, never
		// a refusal.
		for (PatientPayorSet p: _session.getPatientPayorSets(_chart.getPatient()))
		{
			// If this is an OK payor and it was effective on the same date
			if(p.getPayor().getBillType().getId() >= 1000 &&
				p.getEffective().isBefore(effDate) && p.getExpires().isAfter(effDate))
			{
				names.put(p.getPayor(), false);
			}
		}
		if (pa.getAuths() != null)
		for (Authorization aut: pa.getAuths())
		{
			if (names.containsKey(aut.getPayor())) names.put(aut.getPayor(), true);
		}
		
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Payor, Boolean> ent: names.entrySet())
		{
			if (ent.getValue() == false)
			{
				sb.append(ent.getKey().toString() + "\n");
			}
		}
		if (sb.length() > 0 && pa.getPAType() != PriorAuth.PAType.PREAUTH && 
				pa.getPAType() != PriorAuth.PAType.FIRSTCONTACT)
			MsgDlg.showWarning(this, 
				"This patient has the following payors but no authorizations for them:\n"
				+ sb.toString());

		// Each tab below follows one pattern. showTxPlanTab decides whether the tab applies, a
		// missing tab fails when required, and the newest record is validated: invalid records
		// warn under WARNING and fail under REQUIRED, with preauths and first contacts mostly
		// exempt.
		Diagnosis d = null;
		List<Diagnosis> diagL = _chart.getDiagnoses();
		boolean notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"Diagnosis");
		if(diagL == null || diagL.size() == 0)
		{
			if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
			{
				MsgDlg.showError(this,"Please complete the TxPlan Diagnosis tab");
				return false;
			}
		}
		else
		{
			d = diagL.get(diagL.size()-1);
			subError = d.validateForPA(pa, status, pa.getPALevel());
			if(subError != null)
			{
				if(notPreAuth
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid Diagnosis tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan Diagnosis tab: "+subError);
						return false;
					}
				}
			}
			// Verify that prior PA has a current GAF if an ext.
			if((type == PAType.EXTENSION ||  type == PAType.CEXTENSION)
					&& pa.getPrevPriorAuth() != null && status == PAStatus.COMPLETED)
			{
				// When completing an extension, an unchanged GAF compared with the previous PA's
				// diagnosis needs confirmation.
				Diagnosis oldD = pa.getPrevPriorAuth().getDiagnosis();
				if(d.getGAF() == oldD.getGAF())
				{
					if(JOptionPane.showConfirmDialog(this,
							"GAF Current is the same as previous prior authorization.\n" +
							"Are you sure you want to proceed?","Same GAF Score",
							JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return false;
				}
			}
		}

		Residence r = null;
		List<Residence> residL = _chart.getResidences();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"Residence");
		if(residL == null || residL.size() == 0)
		{
			if(notPreAuth)
			{
				MsgDlg.showError(this,"Please complete the TxPlan Residence tab");
				return false;
			}
		}
		else
		{
			r = residL.get(residL.size()-1);
			subError = r.validateForPA(fc);
			if(subError != null)
			{
				if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid Residence tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan Residence tab: "+subError);
						return false;
					}
				}
			}
		}

		Basic1 b = null;
		ServiceFocus sft = null;
		List<Basic1> basicL = _chart.getBasic1s();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"Basic");
		if(basicL == null || basicL.size() == 0)
		{
			if(notPreAuth)
			{
				MsgDlg.showError(this,"Please complete the TxPlan Basic tab");
				return false;
			}
		}
		else
		{
			b = basicL.get(basicL.size()-1);
			sft = b.getServiceFocus();
			subError = b.validateForPA(fc, pat, pa);
			if(subError != null)
			{
				if(notPreAuth
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid TxPlan Basic tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan Basic tab: "+subError);
						return false;
					}
				}
			}
			// Don't allow a TANF user if the county of residence is not OK
			// ID 49 on PCP, ID = 38 = OK
			if ((b.getCDCPrimary().getAPSCode().equals("49") || 
					b.getCDCSecondary().getAPSCode().equals("49"))
					&& r.getCountyOfResidence().getState() != 38)
			{
				// The referral check warns or fails according to fc, whether or not the Basic tab
				// applies.
				String sNote = "TANF customers must live in Oklahoma; "
					+ "verify county of residence and primary/secondary referrals";
				if(fc == Patient.FullChart.WARNING)
				{
					MsgDlg.showWarning(this,"Ignoring conflicting Basic/Residence tabs: "+sNote);
				}
				else if(fc == Patient.FullChart.REQUIRED)
				{
					MsgDlg.showError(this,"Conflicting Basic/Residence tabs: "+sNote);
					return false;
				}
			}
		}

		TxPlan tPlan = null;
		List<TxPlan> txPlanL = _chart.getTxPlans();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"Goals");
		if(txPlanL == null || txPlanL.size() == 0)
		{
			if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
			{
				MsgDlg.showError(this,"Please complete the TxPlan Goals tab");
				return false;
			}
		}
		else
		{
			tPlan = txPlanL.get(txPlanL.size()-1);
			subError = tPlan.validateForPA(fc);
			if(subError != null)
			{
				if(notPreAuth
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid Goals tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan Goals tab: "+subError);
						return false;
					}
				}
			}
		}

		Addendum ad = null;
		List<Addendum> addendL = _chart.getAddendums();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"Addendum");
		if(addendL == null || addendL.size() == 0)
		{
			if(notPreAuth)
			{
				if(fc == Patient.FullChart.REQUIRED
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					MsgDlg.showError(this,"Please complete the TxPlan Addendum tab");
					return false;
				}
			}
		}
		else
		{
			ad = addendL.get(addendL.size()-1);
			subError = ad.validateForPA(fc);
			if(subError != null)
			{
				if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid Addendum tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED && type != PAType.PREAUTH
						&& type != PAType.FIRSTCONTACT)
					{
						MsgDlg.showError(this,"Invalid TxPlan Addendum tab: "+subError);
						return false;
					}
				}
			}
		}
		
		
		Testing test = null;
		List<Testing> testL = _chart.getTestings();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"Testing");
		if(testL == null || testL.size() == 0)
		{
			if(fc == Patient.FullChart.REQUIRED && notPreAuth
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
			{
				MsgDlg.showError(this,"Please complete the TxPlan Testing tab");
				return false;
			}
		}
		else
		{
			test = testL.get(testL.size()-1);
			subError = test.validateForPA(fc);
			if(subError != null)
			{
				if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid Testing tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan Testing tab: "+subError);
						return false;
					}
				}
			}
		}


		CAR car = null;
		List<CAR> carL = _chart.getCARs();
		// The CAR tab applies only to psych, integrated or mental health programs, or to
		// maintenance programs whose service focus requires a CAR.
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"CAR")
			&& (pa.getProgramType().isPsych() || pa.getProgramType().isIntegrated()
				|| pa.getProgramType().isMentalHealth()
				|| (pa.getProgramType().isMaint() && sft != null && sft.requiresCAR()));
		if(carL == null || carL.size() == 0)
		{
			if(notPreAuth)
			{
				if(fc == Patient.FullChart.REQUIRED
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					MsgDlg.showError(this,"Please complete the TxPlan CAR tab");
					return false;
				}
			}
		}
		else
		{
			car = carL.get(carL.size()-1);
			subError = car.validateForPA(fc);
			if(subError != null)
			{
				if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid CAR tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED
						&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
					{
						MsgDlg.showError(this,"Invalid TxPlan CAR tab: "+subError);
						return false;
					}
				}
			}
			// Verify that prior PA has a current CAR if an ext.
			if((type == PAType.EXTENSION ||  type == PAType.CEXTENSION)
				&& pa.getPrevPriorAuth() != null && pa.getCAR() != null
				&& pa.getPrevPriorAuth().getCAR() != null)
			{
				CAR oldCar = pa.getPrevPriorAuth().getCAR();
				if(status == PAStatus.COMPLETED)
				{
					// When completing an extension, a CAR whose effective value matches the
					// previous PA's CAR is taken as unedited and needs confirmation.
					if(pa.getCAR().getEffective() == oldCar.getEffective())
					{
						if(JOptionPane.showConfirmDialog(this," The CAR has not been edited since "
							+ oldCar.getEffective()+"\nAre you sure you want to proceed?","Same CAR",
								JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return false;
					}
				}
			}
		}

		ASI asi = null;
		List<ASI> asiL = _chart.getASIs();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"ASI")
			&& (pa.getProgramType().isIntegrated() || pa.getProgramType().isSubstanceAbuse()
				|| (pa.getProgramType().isMaint() && sft != null && sft.requiresASI()));
		if(asiL == null || asiL.size() == 0)
		{
			// The ASI, and the BasicCDC below, are enforced only for PAs effective after the fixed
			// cutoff date in these conditions.
			if(fc == Patient.FullChart.REQUIRED
				&& notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT
				&& effDate.isAfter(new LocalDate(2010,6,30)))
			{
				MsgDlg.showError(this,"Please complete the TxPlan ASI tab");
				return false;
			}
		}
		else
		{
			asi = asiL.get(asiL.size()-1);
			subError = asi.validateForPA(fc);
			if(subError != null)
			{
				if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT
					&& effDate.isAfter(new LocalDate(2010,6,30)))
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid ASI tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan ASI tab: "+subError);
						return false;
					}
				}
			}
		}

		Basic2 bcdc = null;
		List<Basic2> bcdcL = _chart.getBasic2s();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"BasicCDC");
		if(bcdcL == null || bcdcL.size() == 0)
		{
			if(fc == Patient.FullChart.REQUIRED && notPreAuth
				&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT
				&& effDate.isAfter(new LocalDate(2010,6,30)))
			{
				MsgDlg.showError(this,"Please complete the TxPlan BasicCDC tab");
				return false;
			}
		}
		else
		{
			bcdc = bcdcL.get(bcdcL.size()-1);
			// If we have no car, then we're using ASI and no drugCodes
			List<dvns.milan.data.Drug> drugCodes = null;
			// Drug codes go to the BasicCDC validation only when a CAR exists with a positive drug
			// score.
			if(car != null)
			{
				if(car.getDrugScore() > 0) drugCodes = car.getDrugs();
			}
			// b is null when the chart has no Basic tab; this validation needs its fields and is then
			// skipped.
			subError = b == null ? null : bcdc.validateForPA(fc,drugCodes,pat.getAge(),b.getCaseNumber(),
				b.getServiceFocus().getAPSCode(),pa.getProgramType(), b.getFlag(1));
			if(subError != null)
			{
				if(notPreAuth
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT
					&& effDate.isAfter(new LocalDate(2010,6,30)))
				{
					if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid TxPlan BasicCDC tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan BasicCDC tab: "+subError);
						return false;
					}
				}
			}
			
			// For service focus id 8, a warning appears when none of the three presenting problems
			// passes the alcohol or drug checks. It is a warning only and never blocks capture.
			if(b != null && b.getServiceFocus().getId() == 8)
			{
				boolean foundDrugAlcohol = false;
				ArrayList<PresentingProblem> presL = new ArrayList<PresentingProblem>(3);
				presL.add(bcdc.getProblem1());
				presL.add(bcdc.getProblem2());
				presL.add(bcdc.getProblem3());
				for (PresentingProblem p: presL)
				{
					if (Basic2.checkAlcohol(p.getAPSCode()) || Basic2.checkDrug(p.getAPSCode()))
					{
						foundDrugAlcohol = true;
					}
				}
				if (!foundDrugAlcohol)
				{
					String sNote = "Service focus (on the Basic tab) of \"Co-Occurring\"\n" +
					"often accompanies a presenting problem (on the BasicCDC tab) related to alcohol and/or drug abuse" +
					"\n(category \"Substance\" but not dependent child, family member or co-dependent).";
					if(fc == Patient.FullChart.WARNING || fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showWarning(this,"Possible conflict with Basic/BasicCDC tabs: "+sNote);
					}
				}
			}
		}
		
		TFC tfc = null;
		List<TFC> tfcL = _chart.getTFCs();
		notPreAuth = _chart.showTxPlanTab(_session,pa,_patEditor,"TFC");
		if(tfcL == null || tfcL.size() == 0)
		{
			if(fc == Patient.FullChart.REQUIRED && notPreAuth
					&& type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
			{
				MsgDlg.showError(this,"Please complete the TxPlan TFC tab");
				return false;
			}
		}
		else
		{
			tfc = tfcL.get(tfcL.size()-1);
			subError = tfc.validateForPA(fc);
			if(subError != null)
			{
				if(notPreAuth && type != PAType.PREAUTH && type != PAType.FIRSTCONTACT)
				{
				    if(fc == Patient.FullChart.WARNING)
					{
						MsgDlg.showWarning(this,"Ignoring invalid TFC tab: "+subError);
					}
					else if(fc == Patient.FullChart.REQUIRED)
					{
						MsgDlg.showError(this,"Invalid TxPlan TFC tab: "+subError);
						return false;
					}
				}
			}
		}
				
		// The TxPlan comparison runs only for statuses past proposed and for types other than
		// preauth and first contact, and it has no user override here.
		if ((status == PAStatus.REVIEW || status == PAStatus.PROPOSED) ||
				(type == PAType.FIRSTCONTACT || type == PAType.PREAUTH) ||
				checkPAvsTxPlan(pa, tPlan, false));
		else
		{
			return false;
		}
		
		Patient p = _chart.getPatient();
		// The type may have been downgraded from its C form above. A missing TxPlan is passed as
		// id 0.
		pa.capture(status,type,p.getNName(),p.getSSN(),p.getDoB(),p.getAdmitted(),p.getGender(),
			d,r,tPlan == null ? 0 : tPlan.getId(),pps, fps1,fps2,car,asi,tfc,b,bcdc,ad,test);
		return true;
	}//endcapture
	
	/**
	 * Clones each PA and maps every original to its clone by identity. fixRef then points each
	 * clone's original PA at the clone of that original, so identity comparisons within the table
	 * list hold. A PA whose clone throws a NullPointerException is left out after its stack trace
	 * is printed.
	 */
	private List<PriorAuth> clonePAs(List<PriorAuth> pas)
	{
		List<PriorAuth> l = new ArrayList<PriorAuth>(pas.size());
		Map<Ref,PriorAuth> map = new HashMap<Ref,PriorAuth>();
		for(PriorAuth pa : pas)
		{
			PriorAuth pa2 = null;
			try{
				pa2 = clonePA(pa,pa.getAuths());
				l.add(pa2);
				map.put(new Ref(pa),pa2);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		for(PriorAuth pa : l) pa.fixRef(map.get(new Ref(pa.getOriginalPA())));
		return l;
	}//endclonePAs
	
	/**
	 * A map key that compares the wrapped object by identity rather than equals, so two distinct
	 * PAs that are equal still get separate clones.
	 */
	private static class Ref
	{
		private Object o;
		public Ref(Object val) { o = val; }
		public boolean equals(Object r) { return o == ((Ref)r).o; }
		/**
		 * Identical objects have equal hash codes, so this hash agrees with the identity equals. A
		 * null target hashes to 0 and equals another null Ref.
		 */
		public int hashCode() { return o == null ? 0 : o.hashCode(); }
	}
}// endPriorAuthEditor
