/*
 * Runs a modal dialog where the user picks a target date, facility, prior authorization,
 * therapist, service, code group, printer and copy count, then sends them to
 * PrintServiceForm.printForms. The combos form a cascade: targetChanged fills facilities,
 * facilityChanged fills prior authorizations, paChanged fills therapists, therapistChanged fills
 * services, and serviceChanged fills code groups. Each step clears its combo, replaces the list,
 * and either auto-selects a lone entry or reselects the earlier choice by id before calling the
 * next step. Item listeners enter the same chain at the level the user changed. Session, chart and
 * IO sit in static fields that show sets before the constructor runs, because init starts the
 * cascade and reads them.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxService;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintServiceForm;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.joda.time.LocalDate;

public class ServiceFormDialog extends JDialog {

  /**
   * Stores the shared session, chart and IO, then builds the dialog on a Dialog or Frame owner. A
   * JComponent is replaced by its top-level ancestor and the call recurses. Any other parent,
   * including null, throws RuntimeException, and so does a component with no top-level ancestor,
   * since the recursion then receives null.
   */
  public static void show(Component parent, Session session,
      Chart chart, MilanIO io) {
    
    ServiceFormDialog dialog;
    _io = io;
    _session = session;
    _chart = chart;
    // The static fields must already be assigned here, because the constructor's init calls
    // targetChanged, which reads _session and _chart.
    if (parent instanceof Dialog)
      dialog = new ServiceFormDialog((Dialog)parent);
    else if (parent instanceof Frame)
      dialog = new ServiceFormDialog((Frame)parent);
    else if (parent instanceof JComponent) {
      show(((JComponent)parent).getTopLevelAncestor(),
          session, chart, io);
      return;
    }
    else
      throw new RuntimeException("Invalid parent component");
    // The dialog is modal, so setVisible(true) blocks until the dialog is disposed, either by the
    // Close button or by closing the window.
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    MilanApp.forceFit(dialog, false);
    dialog.setVisible(true);
  }

  /**
   * Both constructors create the same modal, titled dialog and leave all setup to init.
   */
  private ServiceFormDialog(Dialog parent) {
    super(parent, "Print Scannable Services", true);
    init();
  }
  
  private ServiceFormDialog(Frame parent) {
    super(parent, "Print Scannable Services", true);
    init();
  }

  /**
   * Creates the models with empty lists and the combos over them. It wires the listeners, lays out
   * a four-column grid of label and field pairs, picks a printer, sets today's date and runs the
   * cascade once so the lists start filled.
   */
  private void init() {
    _paModel = new BoxListModel<String, PriorAuth>(new ArrayList<PriorAuth>());
    _facModel = new BoxListModel<String, Facility>(new ArrayList<Facility>());
    _svcModel = new BoxListModel<String, TxService>(new ArrayList<TxService>());
    _therModel = new BoxListModel<String, Therapist>(new ArrayList<Therapist>());
    _codeModel = new BoxListModel<String, Lookup>(new ArrayList<Lookup>());
    _pa = new JComboBox<PriorAuth>(_paModel);
    _service = new JComboBox<TxService>(_svcModel);
    _facility = new JComboBox<Facility>(_facModel);
    _codeGroup = new JComboBox<Lookup>(_codeModel);
    _therapist = new JComboBox<Therapist>(_therModel);
    // The printer list is filled once from every print service found at construction and is not
    // refreshed while the dialog is open.
    _printer = new JComboBox<PrintService>(PrintServiceLookup.lookupPrintServices(null, null));
    _target = new DateTimeEditor(new LocalDate(), "Target");
    // The copy count starts at 1, steps by 1, and the spinner limits it to the range 1 to 24.
    _copies = new JSpinner(new SpinnerNumberModel(1, 1, 24, 1));
    // Every edit to the date text reruns the whole cascade. Partly typed dates that cannot be
    // parsed make targetChanged return early, so the lists keep their old contents.
    _target.addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent e) { targetChanged(); }
      public void insertUpdate(DocumentEvent e) { targetChanged(); }
      public void removeUpdate(DocumentEvent e) { targetChanged(); }
    });
    // Only SELECTED events are handled, because a selection change also fires a DESELECTED event
    // for the old item and would otherwise recompute twice.
    _facility.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
          facilityChanged();
      }
    });
    _pa.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
          paChanged();
      }
    });
    _service.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
          serviceChanged();
      }
    });
    _therapist.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
          therapistChanged();
      }
    });
    Container p = getContentPane();
    p.setLayout(new GridBagLayout());
    // Rows 0 to 3 each hold two label and field pairs. Only the field columns get horizontal
    // weight, so extra width goes to the combos.
    p.add(new JLabel("Target Date"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_target, new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    p.add(new JLabel("Facility"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_facility, new GBC(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    p.add(new JLabel("PriorAuth"), new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_pa, new GBC(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    p.add(new JLabel("Therapist"), new GBC(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_therapist, new GBC(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    p.add(new JLabel("Service"), new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_service, new GBC(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    p.add(new JLabel("Code"), new GBC(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_codeGroup, new GBC(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    p.add(new JLabel("Printer"), new GBC(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_printer, new GBC(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    p.add(new JLabel("Copies"), new GBC(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    p.add(_copies, new GBC(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    JPanel b = new JPanel();
    b.add(new JButton(new AbstractAction("Print") {
      public void actionPerformed(ActionEvent event) {
        print();
      }
    }));
    b.add(new JButton(new AbstractAction("Close") {
      public void actionPerformed(ActionEvent event) {
        discard();
      }
    }));
    // The button row goes in grid row 5, spans all four columns and stays centred at its preferred
    // size.
    p.add(b, new GBC(0, 5, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    // Closing the window goes through discard, the same path as the Close button.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        discard();
      }
    });
    // The system default printer is preferred. Otherwise the first service found is used, and with
    // no services nothing is selected, so print later refuses to run.
    if (PrintServiceLookup.lookupDefaultPrintService() != null)
      _printer.setSelectedItem(PrintServiceLookup.lookupDefaultPrintService());
    else if (_printer.getItemCount() > 0)
      _printer.setSelectedIndex(0);
    // The explicit targetChanged call guarantees the cascade runs at least once, whether or not
    // setting the date fires the document listener.
    _target.setLocalDate(new LocalDate());
    targetChanged();
  }

  /**
   * Without a parsable target nothing changes. Otherwise it loads the patient's facilities for the
   * target date and sorts them by their string form, ignoring case. The old facility is kept only
   * if its id is still listed. An empty result leaves the old list in place, and control then
   * always passes to facilityChanged.
   */
  private void targetChanged() {
    LocalDate target = null;

    try {
      target = _target.getDate();
    } catch (Exception e) { } // an unparsable date leaves target null
    if (target == null) return; // and everything as-is

    Facility selectedFac = _facility.getSelectedItem() != null ? (Facility)_facility.getSelectedItem() : null;
    List<Facility> facButtons = _session.getPatientFacilities(_chart.getPatient().getId(), target);
    if (facButtons.size() > 0) { // if none, leave everything as-is
      Collections.sort(facButtons, new OrderByToStringIgnoreCase());
      _facModel.setValues(facButtons);
      // Clearing first means a facility missing from the new list ends up unselected. A match by
      // id reselects the earlier object itself, not the matching list element.
      _facility.setSelectedItem(null);
      for (Facility a: _facModel.getValues()) { 
        if (selectedFac != null && a.getId() == selectedFac.getId())
          _facility.setSelectedItem(selectedFac);
      }
    }
    facilityChanged();
  }
  
  /**
   * Unlike targetChanged, this step still runs with an unparsable date, and then offers no prior
   * authorizations at all.
   */
  private void facilityChanged() {
    LocalDate target = null;

    try {
      target = _target.getDate();
    } catch (Exception e) { } // an unparsable date leaves target null

    Facility selectedFac = _facility.getSelectedItem() != null ? (Facility)_facility.getSelectedItem() : null;
    PriorAuth selectedPA = _pa.getSelectedItem() != null ? (PriorAuth)_pa.getSelectedItem() : null;
    List<PriorAuth> paButtons = new ArrayList<PriorAuth>();
    // A pre-authorization is offered only if it is FINAL, the target date lies strictly between
    // its effective and expiry dates, and its facility or case-management facility is the selected
    // facility. Facilities are compared by reference, not by id, and nothing is offered while the
    // target is null.
    for (PriorAuth a: _chart.getPAs()) {
      // Both bounds are exclusive. For example, an authorization effective 1 March and expiring 31
      // March is offered for targets 2 to 30 March, but not for 1 or 31 March.
      if (a.getStatus() == PriorAuth.PAStatus.FINAL
          && target != null
          && a.getExpires().isAfter(target)
          && a.getEffective().toLocalDate().isBefore(target)
          && selectedFac != null) {
        if (selectedFac == a.getFacility() || selectedFac == a.getCMFacility())
          paButtons.add(a);
      }
    }
    // The selection is cleared before the list is replaced. One candidate is selected
    // automatically. With several, the earlier choice is kept if its id is still present.
    // Otherwise none is selected, and paChanged then sees a null authorization.
    _pa.setSelectedItem(null);
    _paModel.setValues(paButtons);
    if (_paModel.getValues().size() == 1) {
      _pa.setSelectedIndex(0);
    } else if (_paModel.getValues().size() > 1) {
      for (PriorAuth a: _paModel.getValues()) {
        if (selectedPA != null && a.getId() == selectedPA.getId())
          _pa.setSelectedItem(a);
      }
    } 
    paChanged();
  }
  
  /**
   * Builds the therapist list as a union keyed by id, so the first therapist seen for an id wins.
   * Therapists come from the selected authorization's entries first, then from the patient's
   * therapists on the target date. The list is sorted by the therapists' natural order when it has
   * more than one entry, and selection follows the same single-entry or reselect-by-id rule.
   */
  private void paChanged() {
    LocalDate target = null;

    try {
      target = _target.getDate();
    } catch (Exception e) { } // an unparsable date leaves target null

    PriorAuth selectedPA = _pa.getSelectedItem() != null ? (PriorAuth)_pa.getSelectedItem() : null;
    Therapist selectedTher = _therapist.getSelectedItem() != null ? (Therapist)_therapist.getSelectedItem() : null;
    HashMap<Integer, Therapist> therapists = new HashMap<Integer, Therapist>();
    if (selectedPA != null) {
      for (Authorization a: selectedPA.getAuths()) {
        Integer currTherId = new Integer(a.getCurrTherapist().getId());
        Integer origTherId = new Integer(a.getOrigTherapist().getId());
        // A current therapist is checked against today's date, not the target. An original
        // therapist is checked against that authorization's own effective date.
        if (_session.hasTherapist(a.getCurrTherapist(), new LocalDate())
            && !therapists.containsKey(currTherId))
          therapists.put(currTherId, a.getCurrTherapist());
        if (_session.hasTherapist(a.getOrigTherapist(), a.getEffective())
            && !therapists.containsKey(origTherId))
          therapists.put(origTherId, a.getOrigTherapist());
      }
    }
    for (Therapist t: _session.getPatientTherapists(_chart.getPatient().getId(), target)) {
      Integer id = new Integer(t.getId());
      if (!therapists.containsKey(id))
        therapists.put(id, t);
    }
    List<Therapist> therButtons = new ArrayList<Therapist>(therapists.values());
    if (therButtons.size() > 1)
      Collections.sort(therButtons);
    _therapist.setSelectedItem(null);
    _therModel.setValues(therButtons);
    if (_therModel.getValues().size() == 1) {
      _therapist.setSelectedIndex(0);
    } else if (_therModel.getValues().size() > 1) {
      for (Therapist a: _therModel.getValues()) {
        if (selectedTher != null && a.getId() == selectedTher.getId())
          _therapist.setSelectedItem(a);
      }
    } 
    therapistChanged();
  }
  
  /**
   * Services tied to the authorization are added only when both an authorization and a therapist
   * are selected. Each one is looked up by the entry's payor and code on the date that
   * getEffective gives for that authorization, and each service id appears once.
   */
  private void therapistChanged() {
    PriorAuth selectedPA = _pa.getSelectedItem() != null ? (PriorAuth)_pa.getSelectedItem() : null;
    TxService selectedSvc = _service.getSelectedItem() != null ? (TxService)_service.getSelectedItem() : null;
    Therapist selectedTher = _therapist.getSelectedItem() != null ? (Therapist)_therapist.getSelectedItem() : null;
    HashMap<Integer, TxService> services = new HashMap<Integer, TxService>();
    if (selectedPA != null && selectedTher != null) {
      for (Authorization a: selectedPA.getAuths()) {
        LocalDate auth_date = a.getEffective(selectedPA);
        TxService svc = _session.getTxService(
            a.getPayor(), a.getCode(), auth_date);
        Integer id = new Integer(svc.getId());
        if (!services.containsKey(id))
          services.put(id, svc);
      }
    }
    for (TxService svc: _session.getTxServices()) {
      Integer id = new Integer(svc.getId());
      // Of all the session's services, only the one with id 1 is added, so it is offered whether
      // or not an authorization is selected.
      if (svc.getId() == 1 && !services.containsKey(id))
        services.put(id, svc);
    }
    List<TxService> svcButtons = new ArrayList<TxService>(services.values());
    if (svcButtons.size() > 1)
      Collections.sort(svcButtons);
    _service.setSelectedItem(null);
    _svcModel.setValues(svcButtons);
    if (_svcModel.getValues().size() == 1) {
      _service.setSelectedIndex(0);
    } else if (_svcModel.getValues().size() > 1) {
      for (TxService s: _svcModel.getValues()) {
        if (selectedSvc != null && s.getId() == selectedSvc.getId())
          _service.setSelectedItem(s);
      }
    } 
    serviceChanged();
  }
  
  /**
   * Ends the cascade by filling code groups, with no further call after it. It first gathers
   * payors, then asks the session for code groups for each payor, the selected service, the target
   * and the patient's date of birth. A group is kept only if it is non-null, not yet listed, and
   * held by the selected therapist on the target date. With no therapist or no service, the list
   * is empty.
   */
  private void serviceChanged() {
    LocalDate target = null;

    try {
      target = _target.getDate();
    } catch (Exception e) { } // an unparsable date leaves target null

    Lookup selectedGroup = _codeGroup.getSelectedItem() != null ? (Lookup)_codeGroup.getSelectedItem() : null;
    PriorAuth selectedPA = _pa.getSelectedItem() != null ? (PriorAuth)_pa.getSelectedItem() : null;
    TxService selectedSvc = _service.getSelectedItem() != null ? (TxService)_service.getSelectedItem() : null;
    Therapist selectedTher = _therapist.getSelectedItem() != null ? (Therapist)_therapist.getSelectedItem() : null;
    List<Payor> payExists = new ArrayList<Payor>(2);
    // Without an authorization, only the patient's primary payor on the target date is used, and
    // there is none if no payor set is found. With one, the main payor comes first, followed by
    // each distinct payor from its entries.
    if (selectedPA == null) {
      PatientPayorSet pps = _session.getPrimaryPayorSet(_chart.getPatient(), target);
      if (pps != null)
        payExists.add(pps.getPayor());
    } else {
      payExists.add(selectedPA.getMainPayor());
      for (Authorization a: selectedPA.getAuths()) {
        if (payExists.indexOf(a.getPayor()) < 0)
          payExists.add(a.getPayor());
      }
    }
    List<Lookup> codeGroupButtons = new ArrayList<Lookup>();
    if (selectedTher != null && selectedSvc != null) {
      for (Payor p: payExists) {
        for (Lookup l: _session.getCodeGroups(
              selectedSvc.getId(), p,
              target, _chart.getPatient().getDoB(), false)) {
          if (l != null
              && _session.hasCodeGroup(selectedTher.getId(), l.getId(), target)
              && codeGroupButtons.indexOf(l) < 0)
            codeGroupButtons.add(l);
        }
      }
    }
    if (codeGroupButtons.size() > 1)
      Collections.sort(codeGroupButtons);
    _codeGroup.setSelectedItem(null);
    _codeModel.setValues(codeGroupButtons);
    if (_codeModel.getValues().size() == 1) {
      _codeGroup.setSelectedIndex(0);
    } else if (_codeModel.getValues().size() > 1) {
      for (Lookup l: _codeModel.getValues()) {
        if (selectedGroup != null && l.getId() == selectedGroup.getId())
          _codeGroup.setSelectedItem(l);
      }
    } 
  }

  /**
   * Checks run in this order: a parsable date, a code group, a printer, then a diagnosis. The
   * first failure shows an error and stops. Authorization, service and therapist may still be null
   * and are passed on unchanged.
   */
  private void print() {
    LocalDate target = null;
    try {
      target = _target.getDate();
    } catch (Exception e) { } // an unparsable date leaves target null
    if (target == null) {
      MsgDlg.showError(this, "Please enter a valid target date!");
      return;
    }
    
    int copies = ((Integer)_copies.getValue()).intValue();
    Lookup selectedGroup = (Lookup)_codeGroup.getSelectedItem();
    PriorAuth selectedPA = (PriorAuth)_pa.getSelectedItem();
    TxService selectedSvc = (TxService)_service.getSelectedItem();
    Facility selectedFac = (Facility)_facility.getSelectedItem();
    Therapist selectedTher = (Therapist)_therapist.getSelectedItem();
    PrintService printer = (PrintService)_printer.getSelectedItem();
    Code primaryCode;
    
    if (selectedGroup == null) {
      MsgDlg.showError(this, "Please select a code!");
      return; 
    }
    
    if (printer == null) {
      MsgDlg.showError(this, "Please select a printer!");
      return;
    }
    
    // With an authorization, the facility combo is ignored. The authorization's facility is used,
    // or its case-management facility when the primary code for that facility and group counts as
    // case management on the target date.
    if (selectedPA != null) {
      selectedFac = selectedPA.getFacility();
      primaryCode = _session.getPrimaryCode(
          selectedFac, _chart.getPatient(), selectedGroup, target);
      if (primaryCode != null) {
        if (primaryCode.isCaseManagement(_session, target)) {
          selectedFac = selectedPA.getCMFacility();
        }
      }
    }
    
    // Without an authorization, the plan authorization number stays 0, and the diagnosis is
    // searched for among the chart's diagnoses for the target date.
    int txPlanAuth = 0;
    Diagnosis diag = null;
    if (selectedPA != null) {
      diag = selectedPA.getDiagnosis();
      txPlanAuth = selectedPA.getTxPlanAuth();
    }
    if (diag == null)
      diag = ServiceDialog.findDiagnosis(_chart.getDiagnoses(), target);
    if (diag == null) {
      MsgDlg.showError(this, "Please enter a diagnosis for the patient!");
      return;
    }
    
    // Any exception while printing is shown as its message, and the dialog stays open so the user
    // can change settings and try again.
    try {
      PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
      PrintServiceForm.printForms(
          target, selectedTher, selectedFac, selectedGroup,
          txPlanAuth, copies, selectedPA, selectedSvc, _session, _chart, _io, 
          printer, aset);
    } catch (Exception re) {
      MsgDlg.showError(this, re.getMessage());
    }
  }
  
  /**
   * Close and the window's close box both end up here. Disposing releases the dialog, which ends
   * the blocking setVisible call in show.
   */
  private void discard() {
    dispose();
  }

  /**
   * These are static, so every instance reads the values from the most recent call to show.
   */
  private static Session  _session;
  private static Chart  _chart;
  private static MilanIO _io;
  
  /**
   * Every cascade step and print read the date from this editor. Parse failures are caught at each
   * read and treated as no date.
   */
  private DateTimeEditor _target;
  private JComboBox<PriorAuth> _pa;
  private JComboBox<TxService> _service;
  private JComboBox<Therapist> _therapist;
  private JComboBox<Lookup> _codeGroup;
  private JComboBox<Facility> _facility;
  private JComboBox<PrintService> _printer;
  private JSpinner _copies;

  /**
   * These models back the combos one for one. The cascade swaps their contents with setValues
   * rather than creating new models.
   */
  private BoxListModel<String,Facility> _facModel;
  private BoxListModel<String,PriorAuth> _paModel;
  private BoxListModel<String,TxService> _svcModel;
  private BoxListModel<String,Therapist> _therModel;
  private BoxListModel<String,Lookup> _codeModel;

}
