package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.gui.TextDialog;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.ServiceSequence.Flags;
import dvns.milan.data.ServiceSequence.Status;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.scan.morena.ImageUtils;
import dvns.util.GBC;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;
import dvns.util.print.PrintableImages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public abstract class ServiceOp extends AbstractAction
{
  static protected class ValidStatus
  {
    /**
     * The note status.
     */
    public Status _status;

    /**
     * This note status is editable for at least one of these permissions.
     */
    public Perm[] _perms;

    /**
     * Create a new instance.
     *
     * @param status The note status.
     * @param perms This note status is editable for at least one of these permissions.
     */
    public ValidStatus(Status status, Perm[] perms)
    {
      _status = status;
      _perms = perms;
    }

    /** @inheritDoc */
    public boolean equals(Object o)
    {
      // Compares the stored status with the argument cast to Status, so it is meant to be called
      // with a Status, not another ValidStatus; any other type throws ClassCastException. hashCode
      // is not overridden to match.
      return _status == (Status)o;
    }
  }
  
  /**
   * The provider of the selected services and of the surrounding GUI context.
   *
   */
  public interface Source extends Iterable<ServiceInfo>
  {
    Session getSession();
    Component getParent();
    Service edit(Service serv);

    /**
     * Obtain the print service for a particular service.
     * 
     * @param service The service.
     * @returns     The print service.
     * @throws Exception A problem with getting the print service.
     */
    dvns.milan.reports.PrintService getPrintService(Service service) throws Exception;
    void changed();
    void delete(List<Service> services, String reason);
  }

  protected ValidStatus[] _validStatuses;
  protected Source _source;
  private boolean _singleSelection;

  /**
   * Create an operation that allows multiple selected items.
   *
   * @param source The source.
   */
  ServiceOp(Source source)
  {
    this(source, false);
  }

  /**
   * We need a reference to the source to load the service if necessary.
   *
   * @param source The source.
   * @param singleSelection If true, only one selected item is allowed.
   */
  public ServiceOp(Source source, boolean singleSelection)
  {
    // The action name is the text after the first '$' in the runtime class name, so this
    // constructor only works for nested classes; a top-level subclass leaves no second element and
    // the index throws ArrayIndexOutOfBoundsException. Subclasses may overwrite the name
    // afterwards, as View does.
    putValue(Action.NAME, getClass().getName().split("\\$")[1]);
    _source = source;
    _singleSelection = singleSelection;
  }

  /** @inheritDoc */
  public String toString()
  {
    return (String)getValue(AbstractAction.NAME);
  }

  /**
   * Based upon a note status, obtain the entry describing the possible actions from said status.
   *
   * @param status The note status.
   *
   * @return Tbe status entry or null.
   */
  protected ValidStatus getStatusEntry(Status status)
  {
    // Requires _validStatuses to be set by the subclass constructor; an op that keeps the
    // inherited isEnabled without setting it throws NullPointerException here. The first entry
    // with a matching status wins, so duplicates after it are ignored.
    for (int i=0; i<_validStatuses.length; i++) {
      if (_validStatuses[i]._status == status) {
        return _validStatuses[i];
      }
    }

    return null;
  }

  /**
   * May we perform this operation?
   *
   * @param session The current session.
   * @param list The services.
   * @return Yes or no.
   * @throws Exception A general exception.
   */
  public boolean isEnabled(Session session, ServiceInfo list) throws Exception
  {
    // No connetion?
    if(!session.isOnline())
      return false;
    
    // User never can perform note operations?
    if(session.hasPerm(Session.Perm.NERF))
      return false;

    // Does have chart view rights?
    if(!session.hasPerm(Session.Perm.CHARTVIEW))
      return false;

    // Valid status?
    ValidStatus vs = getStatusEntry(list.getCurrentStatus());
    // A status with no table entry means this operation cannot start from that status.
    if (vs == null){
         return false;
    }

    // Is the note maked as 'VOID'?
    if(list.getCurrentFlags().get(Flags.VOID.getId()))
      return false;

    // Consider permission.
    if (vs._perms == null){
         return false;
    }

    // One matching permission from the entry is enough.
    for (int i=0; i<vs._perms.length; i++) {

      if (session.hasPerm(vs._perms[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Set whether the operation is enabled or not.
   * @throws Exception An exception occured while checking operation for conditions.
   */
  public void setEnabled() throws Exception
  {
    Session session = _source.getSession();

    int theCount = 0;
    for (ServiceInfo info : _source) {

      // With singleSelection, a second item disables the action before isEnabled is asked about
      // it. Any single item that fails isEnabled disables the whole action, so mixed selections
      // are never partly enabled.
      if (_singleSelection && theCount > 0 || !isEnabled(session, info)) {

        setEnabled(false);
        return;
      }

      theCount++;
    }

    // An empty selection leaves the action disabled.
    setEnabled(theCount > 0);
  }

  /** @inheritDoc */
  public void actionPerformed(ActionEvent event)
  {
    try {
      perform();
    } catch (Exception e) {
      MsgDlg.showException(_source.getParent(), e);
    }
  }

  /**
   * Actually execute the operation.
   *
   * @throws Exception A problem with the operation.
   */
  public void perform() throws Exception
  {
    MsgDlg.showError(_source.getParent(), "Not implemented.");
  }

  /**
   * Obtain the available services.
   *
   * @param source The source.
   *
   * @return A service list.
   */
  public static ServiceOp[] getOps(Source source)
  {
    // Sign is offered only when the client uses note signing; the other operations are the same in
    // both lists.
    if (source.getSession().getUser().getClient().hasNoteSign()) {
      return new ServiceOp[] {
        new View(source), new Sign(source), new Print(source), new Delete(source), new Undelete(source), new Approve(source),
        new Flag(source), new Reject(source), new Unreject(source), new Comment(source)
      };
    }
    else {
      return new ServiceOp[] {
        new View(source), new Print(source), new Delete(source), new Undelete(source), new Approve(source), new Flag(source),
        new Reject(source), new Unreject(source), new Comment(source)
      };
    }
  }

  //
  //  View
  //

  /**
   * The service operation for viewing an existing service note.
   */
  public static class View extends ServiceOp
  {
    View(Source source)
    {
      super(source, true);
      putValue(Action.NAME, "View/Edit");
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) {
      // Overrides all base checks, so viewing needs only chart view rights, even offline or for
      // void notes.
      return session.hasPerm(Session.Perm.CHARTVIEW);
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      // Each selected item is opened for editing in turn; a null result from edit leaves that
      // item's display untouched.
      for (ServiceInfo list : _source) {

        Service serv = _source.edit(list.getService());
        
        if (serv != null) {
          list.changed(serv);
        }
      }
      _source.changed();
    }
  }

  //
  //  Sign
  //

  /**
   * Sign existing notes.
   */
  public static class Sign extends ServiceOp
  {
    Sign(Source source){
      super(source);
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) throws Exception
    {
      return session.isOnline() &&
             !session.hasPerm(Session.Perm.NERF) &&
              session.hasPerm(Session.Perm.CHARTVIEW) &&
             !session.isSystem() &&
             list.getCurrentStatus() == Status.DRAFT;
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      Session session = _source.getSession();
      boolean auto = session.hasPerm(Session.Perm.NOTEAUTO);

      // A null or empty signature cancels the whole operation before any note is touched.
      String sig = SignDialog.showDialog(_source.getParent(), session.toString());

      if (sig != null && sig.length() > 0) {
        String errors = "";
        boolean authoriseAttempted = false;
        boolean success = false; 
        
        for (ServiceInfo list : _source) {

          Service serv = list.getService();

          if (serv == null) {
            MsgDlg.showError(_source.getParent(), "Please save chart first.");
            continue;
          }

          try {
            ServiceSequence serviceSequence = serv.getCurrent();
            
            // No images?
            if (serviceSequence.getNumberImages() == 0) {
              // A note without stored images has its print service built first; the result is not
              // kept here, only any exception it throws, which is reported as a sign error for
              // this note.
              _source.getPrintService(serv);
            }

            // Session has permission to sign this note?
            authoriseAttempted = true;
            // authoriseAttempted is set before the therapist check, so a note skipped here still
            // counts as an attempt. Admins may sign any note; others only notes of a therapist the
            // session holds for the note's start date.
            if (!session.hasPerm(Session.Perm.ADMIN) && 
                                  !session.hasTherapist(serviceSequence.getTherapist(), serviceSequence.getStartDate().toLocalDate())) {
              // Nope, then skip...
              continue;
            }
            // success becomes true as soon as one note passes the check, even if signing it then
            // throws below.
            success = true;
            
            int serviceId = serv.getId();
            int patientId = serv.getChart().getPatient().getId();

            serv.getCurrent().sign(session.getUser(), sig, auto, patientId, serviceId, session.getUserCustomTZ());
            list.changed(serv);
          } catch (Exception e) {

            // Errors are collected per note so one failure does not stop signing the rest.
            errors += "\nSign error for note " + serv.getId() + ": " + e.getMessage();
          }
        }
        _source.changed();

        if (!errors.equals("")) {
          MsgDlg.showError(_source.getParent(), errors);
        }
        // The "not authorized" message shows only when no note passed the check; the "have you
        // saved" message shows only when no note was even tried and nothing failed.
        if (!success) {
          if (authoriseAttempted) {
            MsgDlg.showError(_source.getParent(), "You are not authorized to sign the selected note(s).");
          }
          else if (errors.equals("")) {
            MsgDlg.showError(_source.getParent(), "Signing failed. Have you saved the progress note(s)?");
          }
        }
      }
    }
  }

  //
  //  Print
  //

  /**
   * Print Service.
   */
  static class Print extends ServiceOp
  {
    Print(Source source)
    {
      super(source);
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) throws Exception
    {
      // Print skips the status table and checks statuses directly below.
      boolean enabled = session.isOnline() && session.hasPerm(Session.Perm.CHARTVIEW);

      // granted?
      boolean isNoteSignUsed = _source.getSession().getUser().getClient().hasNoteSign();

      // normal behaviour
      if (enabled && list.getCurrentStatus() == Status.DEFUNCT) {
        enabled = false;
      }
      // normal behaviour
      if (enabled && list.getCurrentStatus() == Status.DELETED) {
        enabled = false;
      }
      // Rejected notes print only with the reject print permission and, when note signing is in
      // use, only once signed.
      if (enabled && list.getCurrentStatus() == Status.REJECTED) {
        // Case 2: No permission? Nothing todo for rejected services
        if (!session.hasPerm(Session.Perm.NOTEPRINTREJ)) {
          enabled = false;
        }
        // Case 3: If we have NoteSign we must sign first
        if (!list.getCurrentFlags().get(Flags.SIGNED.getId()) && isNoteSignUsed) {
          enabled = false;
        }
      }

      return (enabled);
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      Session session = _source.getSession();
      boolean auto = session.hasPerm(Session.Perm.NOTEAUTO);

      List<Pageable> pdfs = new ArrayList();
      
      try {
        PrintRequestAttributeSet ats = new HashPrintRequestAttributeSet();
        PrintService printer = PrintSetup.show(_source.getParent(), ats);
        // A Destination attribute set by the print dialog is taken to mean output goes to PDF
        // rather than the printer.
        boolean asPDF = ats.containsKey(Destination.class);

        if (printer != null) {
          for (ServiceInfo list : _source) {

            Service service = list.getService();

            if (service == null) {
              MsgDlg.showError(_source.getParent(), "Please save chart first.");
              continue;
            }
            // The event refers to the newest sequence, index size minus one; with one sequence
            // that is 0.
            int version = service.getSequences().size() - 1;
            ServiceEvent detail = new ServiceEvent(version, new DateTime(), session, ServiceEvent.Type.PRINTED, "");
            ServiceSequence serviceSequence = service.getCurrent();
            PrintRequestAttributeSet noteAts = new HashPrintRequestAttributeSet(ats);

            // Notes of another therapist are skipped silently without this permission.
            if (session.hasPerm(Session.Perm.NOTEMOJOLOW) || session.hasTherapist(serviceSequence.getTherapist(), serviceSequence.getStartDate().toLocalDate())) {
                    
              // Case 1a: Signed old school (Not generated), embedded images
              if (serviceSequence.getNumberImages() > 0) {

                List<byte[]> images = serviceSequence.getAllImages();
                List<BufferedImage> bufImages = new ArrayList<BufferedImage>();
                for (byte[] imageDta : images) {
                  bufImages.add(ImageUtils.obtainBufferedImage(imageDta, 0));
                }
                PrintableImages printable = new PrintableImages(bufImages);

                if (printable.getNumberOfPages() == 1) {
                  // A one-page printout forces one-sided output. Each note prints with its own copy
                  // of the chosen attributes, so this does not carry over to later notes.
                  noteAts.add(Sides.ONE_SIDED);
                }
                if (!asPDF) {
                  PrinterJob job = PrinterJob.getPrinterJob();

                  job.defaultPage(printable.getPageFormat(0));
                  job.setPageable(printable);
                  // A failure to select the printer is shown but printing still goes ahead on the
                  // job's default service.
                  try {
                    
                    job.setPrintService(printer);
                  } catch (Exception ex) {
                    
                    MsgDlg.showException(_source.getParent(), ex, "Set printer failed!");
                  }
                  job.print(noteAts);
                }
                else {
                  
                  pdfs.add(printable);
                }
                // Case 2: Never signed before(fresh system) or NoteSign is not granted, so we sign now
                if (!session.getUser().getClient().hasNoteSign()) {
                  service.getCurrent().setSigned(auto);
                }

                list.addDetail(service, detail);
                list.changed(service);
              }
              else {
                dvns.milan.reports.PrintService printService = _source.getPrintService(service);

                // In debug mode the note is only previewed and gets no print event or change.
                if (printService.getDebug()) {
                  PrintPreview.show(null, printService);
                  continue;
                }
                // For PDF output the print event and signing are not recorded for generated notes,
                // unlike the image branch above.
                if (!asPDF) {
                  if (printService.getNumberOfPages() == 1) {
                    noteAts.add(Sides.ONE_SIDED);
                  }

                  PrinterJob printJob = PrinterJob.getPrinterJob();

                  printJob.defaultPage(printService.getPageFormat(0));
                  printJob.setPageable(printService);
                  try {
                    
                    printJob.setPrintService(printer);
                  } catch (Exception ex) {
                    
                    MsgDlg.showException(_source.getParent(), ex, "Set printer failed!");
                  }
                  printJob.print(noteAts);
                  // Case 2: Never signed before(fresh system) or NoteSign is not granted, so we sign now
                  if (!session.getUser().getClient().hasNoteSign()) {
                    service.getCurrent().setSigned(auto);
                  }
                  list.addDetail(service, detail);
                  list.changed(service);
                }
                else {
                  pdfs.add(printService);
                }
              }
            }
          }
        }
        // Create meta PDF by using a common PageableComponents Object
        if (asPDF) {
          // All collected notes go into one PDF after the loop.
          PrintToPDF.pageablesToPDF(_source.getParent(), pdfs);
        }
      } catch (Exception e2) {
        MsgDlg.showException(_source.getParent(), e2);
      } finally {
        // The source is refreshed even when printing fails.
        _source.changed();
      }
    }
  }

  //
  //  ChangeStatus
  //

  /**
   * Change the status and add detail. Further inheriting classes have to
   * consider allowed status transitions.
   *
   */
  static class ChangeStatus extends ServiceOp
  {
    Status _toStatus;

    protected ChangeStatus(Source source, Status to)
    {
      super(source);
      _toStatus = to;
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv != null) {
          serv.getCurrent().setStatus(_toStatus);
          list.changed(serv);
        }
      }
      _source.changed();
    }
  }

  //
  //  Approve
  //

  /**
   * Approve Service.
   */
  public static class Approve extends ChangeStatus
  {
    Approve(Source source)
    {
      super(source, Status.APPROVED);
      _validStatuses = new ValidStatus[] {
        new ValidStatus(Status.DRAFT, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.SIGNED, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.REJECTED, new Perm[] {Perm.NOTEMOJOLOW}),
      };
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv != null) {
          serv.getCurrent().setStatus(_toStatus);
          list.changed(serv);
        }
      }
      _source.changed();
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) throws Exception
    {
      // Only notes carrying the signed flag can be approved, whatever the status table allows.
      if (!list.getCurrentFlags().get(Flags.SIGNED.getId())) {
        return false;
      }
      return super.isEnabled(session, list);
    }
  }

  //
  //  Flag
  //

  /**
   * Change the Service Flags. The flags #FORCE and #RCVD of the current
   * sequence are set from the dialog; the other flags are only shown.
   */
  static class Flag extends ServiceOp
  {
    Flag(Source source)
    {
      super(source);
      _validStatuses = new ValidStatus[] {
        new ValidStatus(Status.REJECTED, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.DRAFT, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.SIGNED, new Perm[] {Perm.NOTEMOJOLOW})
      };
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      JPanel panel = new JPanel(new GridBagLayout());
      // The checkbox grid is w columns wide, with w equal to the label count, so every flag sits
      // on row 0 as long as ids stay below w; ids must also stay below w to index the array.
      int w = Flags.LABELS.length;
      JCheckBox[] cb = new JCheckBox[w];

      for (Flags flag : Flags.values()) {
        int id = flag.getId();

        cb[id] = new JCheckBox(flag.toString());
        boolean all = true;
        for (ServiceInfo info : _source) {
          all &= info.getCurrentFlags().get(id);
        }
        cb[id].setSelected(all);
        panel.add(cb[id], new GBC(id%w, id/w, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        if (flag == Flags.FORCE || flag == Flags.RCVD ) {
          cb[id].setEnabled(true);
        }
        else {
           cb[id].setEnabled(false);
        }
      }

      // A null result means the dialog was cancelled and nothing is changed.
      panel = (JPanel)JComponentDialog.show("Select Flags", "Please select flags to check or uncheck:", panel);
      if (panel == null) {
        return;
      }

      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv == null) {
          MsgDlg.showError(_source.getParent(), "Please save chart first.");
          continue;
        }

        ServiceSequence cur = serv.getCurrent();
        
        // Keep the current status by default
        ServiceSequence.Status status = cur.getStatus();

        // However, is a progess note is rejected, then take
        // the correct status header
        if(cur.getStatus() == ServiceSequence.Status.REJECTED){

            status = ServiceSequence.Status.DRAFT;
            
            if(cur.getFlags().get(ServiceSequence.Flags.SIGNED.getId())){
                status = ServiceSequence.Status.SIGNED;
            }
            
          if(cur.getFlags().get(ServiceSequence.Flags.RCVD.getId())){
              status = ServiceSequence.Status.APPROVED;
          }
        }
        
        cur.setStatus(status);
        // Only FORCE and RCVD are written; NOBILL's box is disabled, so each note keeps its own
        // value. Boxes start checked when every selected note has the flag.
        cur.getFlags().set(Flags.FORCE.getId(), cb[Flags.FORCE.getId()].isSelected());
        cur.getFlags().set(Flags.RCVD.getId(), cb[Flags.RCVD.getId()].isSelected());

        list.changed(serv);
      }
      _source.changed();
    }
  }

  //
  //  Reject
  //

  /**
   * Reject Service.
   */
  static class Reject extends ChangeStatus
  {
    Reject(Source source)
    {
      super(source, Status.REJECTED);
      _validStatuses = new ValidStatus[] {
        new ValidStatus(Status.DRAFT, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.SIGNED, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.APPROVED, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.FINAL, new Perm[] {Perm.NOTEMOJOHIGH})
      };
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      // Ask for a reason
      String reason = TextDialog.show(_source.getParent(), "Rejection Reason");
      // Null means cancelled; an empty reason is still accepted.
      if (reason == null) {
        return;
      }

      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv == null) {
          MsgDlg.showError(_source.getParent(), "Please save chart first.");
          continue;
        }

        int version = serv.getSequences().size() - 1;
        ServiceEvent detail = new ServiceEvent(version, new DateTime(),
          _source.getSession(), ServiceEvent.Type.REJECTED, reason);

        serv.getCurrent().setStatus(_toStatus);
        list.addDetail(serv, detail);
        list.changed(serv);
      }
      _source.changed();
    }
  }

  //
  //  Unreject
  //

  /**
   * Unreject, i. e., reverse rejection. #SIGNED flag is respected, but
   * #FORCE flag stays untouched.
   */
  static class Unreject extends ServiceOp
  {
    Unreject(Source source)
    {
      super(source);
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) throws Exception
    {
      if (!session.isOnline()) {
        return false;
      }
      if (session.hasPerm(Session.Perm.NERF)) {
        return false;
      }

      if (!session.hasPerm(Session.Perm.CHARTVIEW)) {
        return false;
      }
      
      // Rejected notes can be unrejected by holders of the low permission, or by anyone with chart
      // view if the note is unsigned.
      return (list.getCurrentStatus().equals(Status.REJECTED) &&
              (session.hasPerm(Session.Perm.NOTEMOJOLOW) || !list.getCurrentFlags().get(Flags.SIGNED.getId())));
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      Session session = _source.getSession();

      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv != null) {

          ServiceSequence serviceSequence = serv.getCurrent();

          // perform checks the therapist again, since isEnabled does not.
          if (session.hasPerm(Session.Perm.NOTEMOJOLOW) || _source.getSession().hasTherapist(serviceSequence.getTherapist(), serviceSequence.getStartDate().toLocalDate())) {
            
            ServiceSequence.Status status = Status.DRAFT;

            if (serviceSequence.getFlags().get(Flags.SIGNED.getId())) {
              status = Status.SIGNED;
            }
            // Received outranks signed, so a note with both flags becomes approved.
            if (serviceSequence.getFlags().get(Flags.RCVD.getId())) {
              status = Status.APPROVED;
            }
            serviceSequence.setStatus(status);
            list.changed(serv);
          }
        }
      }
      _source.changed();
    }
  }

  //
  //  Comment
  //

  /**
   * Add a comment to the version history.
   */
  static class Comment extends ServiceOp
  {
    Comment(Source source)
    {
      super(source);
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) throws Exception
    {
      if (list.getCurrentStatus() == Status.DELETED) {
        return false;
      }

      if (!session.isOnline()) {
        return false;
      }

      if (session.hasPerm(Session.Perm.NERF)) {
        return false;
      }

      if (!session.hasPerm(Session.Perm.CHARTVIEW)) {
        return false;
      }
      return true;
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      // Ask for a reason
      String comment = TextDialog.show(_source.getParent(), "New Comment");
      // A cancelled dialog adds nothing; the source is not refreshed afterwards.
      if (comment == null) {
        return;
      }

      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv == null) {
          MsgDlg.showError(_source.getParent(), "Please save chart first.");
          continue;
        }

        int version = serv.getSequences().size() - 1;
        list.addDetail(serv, new ServiceEvent(version, new DateTime(),
          _source.getSession(), ServiceEvent.Type.COMMENT, comment));
      }
    }
  }

  //
  //  Delete
  //

  /**
   * Delete a service.
   */
  static class Delete extends ServiceOp
  {
    Delete(Source source)
    {
      super(source);
      _validStatuses = new ValidStatus[] {
        new ValidStatus(Status.REJECTED, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.DRAFT, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.SIGNED, new Perm[] {Perm.NOTEMOJOLOW}),
        new ValidStatus(Status.APPROVED, new Perm[] {Perm.NOTEMOJOWO}),
        new ValidStatus(Status.FINAL, new Perm[] {Perm.NOTEMOJOWO}),
      };
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) throws Exception
    {
      // Status rules did pass
      if (super.isEnabled(session, list)) {
        return true;
      }

      // no connection?
      if (!session.isOnline()) {
        return false;
      }

      // is abandoned?
      if (session.hasPerm(Session.Perm.NERF)) {
        return false;
      }

      // chart view possible?
      if (!session.hasPerm(Session.Perm.CHARTVIEW)) {
        return false;
      }

      // is user able to delete a signed note ?
      VBitSet vbs = list.getCurrentFlags();

      Status status = list.getCurrentStatus();

      // No progress note marked as 'void' can be deleted
      if(vbs.get(ServiceSequence.Flags.VOID.getId())){
          return false;
      }
      
      // Can't delete REPEIPT bearing progress notes
      if(vbs.get(ServiceSequence.Flags.RCVD.getId())){
          return false;
      }
      
      // No signed marked can be deleted
      if(vbs.get(ServiceSequence.Flags.SIGNED.getId())){
          return false;
      }
      
      // If plain old draft or rejected form, all is ok
      if(!(status == Status.DRAFT || status == Status.REJECTED)){
          return false;
      }
      
      return true;

    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      Session session = _source.getSession();

      // Ask for a reason
      String reason = TextDialog.show(_source.getParent(), "Deletion Reason");
      if (reason == null) {
        return;
      }

      List<Service> delServices = new ArrayList();
      // Create list of services.
      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv == null) {
          MsgDlg.showError(_source.getParent(), "Please save chart first.");
          continue;
        }

        ServiceSequence serviceSequence = serv.getCurrent();

        // Notes of other therapists are left out of the list without a message.
        if (session.hasPerm(Session.Perm.NOTEMOJOLOW) || _source.getSession().hasTherapist(serviceSequence.getTherapist(), serviceSequence.getStartDate().toLocalDate())) {
          delServices.add(serv);
        }
      }

      // Called even when the list is empty.
      _source.delete(delServices, reason);

      // Refresh the UI
      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv != null) {

          ServiceSequence serviceSequence = serv.getCurrent();

          if (session.hasPerm(Session.Perm.NOTEMOJOLOW) || _source.getSession().hasTherapist(serviceSequence.getTherapist(), serviceSequence.getStartDate().toLocalDate())) {

            int version = serv.getSequences().size() - 1;
            // The event is built but not passed on; only the display is refreshed here.
            ServiceEvent detail = new ServiceEvent(version, new DateTime(), _source.getSession(), ServiceEvent.Type.DELETED, reason);

            list.changed(serv);
          }
        }
      }
    }
  }

  //
  //  Undelete
  //

  /**
   * Undelete service.
   */
  static class Undelete extends ServiceOp
  {
    Undelete(Source source)
    {
      super(source);
    }

    /** @inheritDoc */
    public boolean isEnabled(Session session, ServiceInfo list) throws Exception
    {
      // no connection?
      if (!session.isOnline()) {
        return false;
      }

      // is abandoned?
      if (session.hasPerm(Session.Perm.NERF)) {
        return false;
      }

      // chart view possible?
      if (!session.hasPerm(Session.Perm.CHARTVIEW)) {
        return false;
      }

      Status status = list.getCurrentStatus();
      boolean isVoid = list.getCurrentFlags().get(Flags.VOID.getId());

      switch (status) {
        case APPROVED:
          // The NERF test repeats the one above and is always true here; approved notes need the
          // void flag and the higher permission.
          if (isVoid && !session.hasPerm(Session.Perm.NERF) && session.hasPerm(Session.Perm.NOTEMOJOWO)) {
            return true;
          }
          return false;
          case DELETED:
            if (!session.hasPerm(Session.Perm.NERF) &&
               (session.hasPerm(Session.Perm.NOTEMOJOWO) || session.hasPerm(Session.Perm.NOTEEDIT) && ! isVoid)) {
          return true;
        }
        return false;
      }

      return false;
    }

    /** @inheritDoc */
    public void perform() throws Exception
    {
      Session session = _source.getSession();
      // Refresh the UI
      for (ServiceInfo list : _source) {

        Service serv = list.getService();

        if (serv != null) {

          ServiceSequence serviceSequence = serv.getCurrent();

          if (session.hasPerm(Session.Perm.NOTEMOJOLOW) || _source.getSession().hasTherapist(serviceSequence.getTherapist(), new LocalDate(serviceSequence.getStartDate()))) {
            // Clearing void and going back to draft drops any earlier status such as approved.
            serviceSequence.getFlags().set(Flags.VOID.getId(), false);
            serviceSequence.setStatus(Status.DRAFT);

            int version = serv.getSequences().size() - 1;
            list.addDetail(serv, new ServiceEvent(version, new DateTime(), _source.getSession(), ServiceEvent.Type.UNDELETE, ""));
            list.changed(serv);
          }
        }
      }
      _source.changed();
    }
  }

  /**
   * Prevent that we always have to load the complete service every time
   */
  public interface ServiceInfo
  {
    /**
     * Obtain the flags of the current sequence or version.
     * @return Current sequence flags.
     */
    VBitSet getCurrentFlags();

    /**
     * Obtain the status of the current sequence or version.
     * @return Current sequence status.
     */
    Status getCurrentStatus();

    /**
     * For merging, we need to know how many sequences the source has
     * to ask whether the user really wants to merge the complete history.
     *
     * @return Number of source listServices.
     */
    public int getNumSequences();

    /**
     * Return the service. If the service has not yet been loaded, load
     * it before.
     *
     * @return The service.
     * @throws Exception A problem with loading the service.
     */
    Service getService() throws Exception;

    /**
     * The user wants to add a new detail to the service. Thus, try to add
     * the detail either to the object in memory (because it may have the
     * same version although several operations are executed) or add it
     * to the database entity.
     *
     * @param serv The service.
     * @param detail The detail object.
     * @throws Exception A problem with adding the detail object.
     */
    void addDetail(Service serv, ServiceEvent detail) throws Exception;

    /**
     * We have changed the service, but cannot persist it to the database.
     * Therefore, change the visible gui representation.
     *
     * @param serv The modified service.
     */
    void changed(Service serv);
  }
}
