/*
 * Offers the actions that can run on a selection of whole claims. Each one is a Swing action that
 * enables itself from the claims' statuses and session permissions. When run, it sends one batch
 * of action rows, opens the claim dialog, or shows a print preview. A Source supplies the selected
 * ClaimInfo entries plus the session, communication link, parent component and a PrintClaim
 * factory. The status operations walk the Source twice: first they build rows of claim ID,
 * sequence and action name, then, once the request succeeds, they set each claim's local status
 * and finish with one changed() call. getOps builds the set, and setEnabled() must be rerun
 * whenever the selection changes.
 */
package dvns.milan.editors;

import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.milan.data.Claim;
import dvns.milan.data.Session;
import dvns.milan.reports.PrintClaim;
import dvns.milan.reports.ServiceIO;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;

public abstract class ClaimOp
    extends AbstractAction
{
    /**
     * One selected claim. Its ID and sequence together form the key sent in each batch row.
     * changed is fired after the claim's local status is updated.
     */
    public static interface ClaimInfo
    {
        public Claim.ClaimStatus getClaimStatus();
        public Claim getClaim()
            throws Exception;

        public int getClaimId()
            throws Exception;
        public int getClaimSeq()
            throws Exception;

        public void changed(Claim claim);
    }

    /**
     * Selection and context for an operation. getPrintClaim turns a background label and the
     * collected claims into what Print hands to PrintPreview.
     */
    public static interface Source extends Iterable<ClaimInfo>
    {
        public Iterator<ClaimInfo> iterator();
        public Session getSession();
        public ServiceIO getServiceIO();
        public PrintClaim getPrintClaim(String background, List<Claim> claims);
        public HTTPComm getComm() throws Exception;
        public Component getParent();
        public void changed();
    }

    protected Source _source;
    /**
     * When true, setEnabled refuses any selection with more than one claim.
     */
    private boolean _singleSelection;

    /**
     * Statuses each operation accepts, with the permissions that allow each one. Subclass
     * constructors fill this in. View leaves it null, and its isEnabled override never reads it.
     */
    protected ValidStatus[] _validStatuses;

    protected static class ValidStatus
    {
        public Claim.ClaimStatus _cStatus;
        public Session.Perm[] _perms;

        public ValidStatus(Claim.ClaimStatus cStatus,
                           Session.Perm[] perms)
        {
            _cStatus = cStatus;
            _perms = perms;
        }
    
        /**
         * The status is compared by identity and the permission array by reference, so separate
         * arrays holding the same permissions do not match.
         */
        public boolean equals(Object o)
        {
            return _cStatus == ((ValidStatus) o)._cStatus &&
                _perms == ((ValidStatus) o)._perms;
        }
    }

    ClaimOp(Source source)
    {
        this(source, false);
    }

    public ClaimOp(Source source, boolean singleSelection)
    {
        // Takes the label from the text after '$': ClaimOp$Approve gives "Approve", and View keeps
        // "View". A class name without '$' throws ArrayIndexOutOfBoundsException.
        String name = getClass().getName().split("\\$")[1];
        putValue(Action.NAME, name);

        _source = source;
	_singleSelection = singleSelection;
    }

    public String toString()
    {
        return (String) getValue(Action.NAME);
    }

    /**
     * Returns the first entry matching the status, or null when this operation does not apply to
     * it.
     */
    protected ValidStatus getStatusEntry(Claim.ClaimStatus cStatus)
    {
        for (int i = 0; i < _validStatuses.length; i++)
        {
            if (_validStatuses[i]._cStatus == cStatus)
                return _validStatuses[i];
        }

        return null;
    }

    /**
     * Example: Approve on a HOLD claim under CLERK without NERF is allowed. A claim in APPROVED
     * has no Approve entry and fails at the first check, and NERF refuses every status.
     */
    protected boolean isEnabled(Session session,
                                ClaimInfo info)
    {
        ValidStatus vs = getStatusEntry(info.getClaimStatus());

        if (vs == null)
            return false;

        if (session.hasPerm(Session.Perm.NERF))
            return false;

        for (int i = 0; i < vs._perms.length; i++)
        {
            if (session.hasPerm(vs._perms[i]))
                return true;
        }

        return false;
    }

    /**
     * Disables the action on an empty selection, on any claim that fails isEnabled, and, for
     * single-selection operations, on a second claim. Example: Print with one POSTED and one
     * BILLED claim under CLERK ends at sum 2 and is enabled.
     */
    public void setEnabled()
    {
        Session session = _source.getSession();
        int sum = 0;
        for (ClaimInfo info : _source)
        {
	    if ((_singleSelection && sum > 0) || !isEnabled(session, info))
            {
                setEnabled(false);
                return;
            }
            sum++;
        }
        setEnabled(sum > 0);
    }

    /**
     * Exceptions from perform become an error dialog. Print catches its own exceptions, so they
     * never reach this handler.
     */
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            perform();
        }
        catch (Exception ex)
        {
            MsgDlg.showException(_source.getParent(), ex);
        }
    }

    protected void perform()
        throws Exception
    {
        MsgDlg.showError(_source.getParent(),
                         "Not implemented.");
    }

    /**
     * Creates new instances on every call, in a fixed order. Each starts enabled, as any
     * AbstractAction does, until setEnabled() runs.
     */
    public static ClaimOp[] getOps(Source src)
    {
        final ClaimOp[] ops =
        {
            new View(src),
            new Print(src),
            new Approve(src),
            new Hold(src),
            new Post(src),
            new Bill(src)
        };

        return ops;
    }

    /**
     * Moves HOLD claims to APPROVED; requires CLERK.
     */
    static class Approve
        extends ClaimOp
    {
        Approve(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.HOLD,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            final String action = "Approve"; 

            List<List<Object>> listOfLists =
                new ArrayList<List<Object>>();

            for (ClaimInfo info : _source)
            {
                // The row is added to the batch before it is filled, which works because the batch
                // holds the list by reference. Capacity 3 matches the fixed layout of ID, sequence
                // and action name.
                List<Object> rowArgs = new ArrayList<Object>(3);
                listOfLists.add(rowArgs);
                rowArgs.add(new Integer(info.getClaimId()));
                rowArgs.add(new Integer(info.getClaimSeq()));
                rowArgs.add(action);
            }

            // The whole selection goes in one request. If it throws, the status pass below is
            // skipped and the local claims are left unchanged.
            Claim.perform(listOfLists,
                          _source.getParent(),
                          _source.getComm());
                          
            for (ClaimInfo info : _source)
            {
                Claim claim = info.getClaim();
                claim.setStatus(Claim.ClaimStatus.APPROVED);
                info.changed(claim);
            }

            _source.changed();
        }
    }

    /**
     * Opens the claim dialog for exactly one claim, in any status and under any permission.
     */
    static class View
        extends ClaimOp
    {
        View(Source src)
        {
            super(src, true);
        }

        protected boolean isEnabled(Session session,
                                    ClaimInfo info)
        {
            return true;
        }

        public void perform()
            throws Exception
        {
            for (ClaimInfo info : _source)
                ClaimDialog.show(_source.getParent(),
                                      _source.getSession(),
                                      _source.getServiceIO(),
                                      info.getClaim());
                                      
            _source.changed();
        }
    }

    /**
     * Moves APPROVED claims back to HOLD, the status Approve accepts, so the two operations toggle
     * a claim between them.
     */
    static class Hold
        extends ClaimOp
    {
        Hold(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.APPROVED,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            final String action = "Hold"; 

            List<List<Object>> listOfLists =
                new ArrayList<List<Object>>();

            for (ClaimInfo info : _source)
            {
                List<Object> rowArgs = new ArrayList<Object>(3);
                listOfLists.add(rowArgs);
                rowArgs.add(new Integer(info.getClaimId()));
                rowArgs.add(new Integer(info.getClaimSeq()));
                rowArgs.add(action);
            }

            Claim.perform(listOfLists,
                          _source.getParent(),
                          _source.getComm());
                          
            for (ClaimInfo info : _source)
            {
                Claim claim = info.getClaim();
                claim.setStatus(Claim.ClaimStatus.HOLD);
                info.changed(claim);
            }
            _source.changed();
        }
    }

    /**
     * Moves APPROVED claims to POSTED, the status that Bill and Print accept.
     */
    static class Post
        extends ClaimOp
    {
        Post(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.APPROVED,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            final String action = "Post"; 

            List<List<Object>> listOfLists =
                new ArrayList<List<Object>>();

            for (ClaimInfo info : _source)
            {
                List<Object> rowArgs = new ArrayList<Object>(3);
                listOfLists.add(rowArgs);
                rowArgs.add(new Integer(info.getClaimId()));
                rowArgs.add(new Integer(info.getClaimSeq()));
                rowArgs.add(action);
            }

            Claim.perform(listOfLists,
                          _source.getParent(),
                          _source.getComm());
                          
            for (ClaimInfo info : _source)
            {
                Claim claim = info.getClaim();
                claim.setStatus(Claim.ClaimStatus.POSTED);
                info.changed(claim);
            }

            _source.changed();
        }
    }

    /**
     * Moves POSTED claims to BILLED; requires CLERK.
     */
    static class Bill
        extends ClaimOp
    {
        Bill(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.POSTED,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            final String action = "Bill"; 

            List<List<Object>> listOfLists =
                new ArrayList<List<Object>>();

            for (ClaimInfo info : _source)
            {
                List<Object> rowArgs = new ArrayList<Object>(3);
                listOfLists.add(rowArgs);
                rowArgs.add(new Integer(info.getClaimId()));
                rowArgs.add(new Integer(info.getClaimSeq()));
                rowArgs.add(action);
            }

            Claim.perform(listOfLists,
                          _source.getParent(),
                          _source.getComm());
                          
            for (ClaimInfo info : _source)
            {
                Claim claim = info.getClaim();
                claim.setStatus(Claim.ClaimStatus.BILLED);
                info.changed(claim);
            }

            _source.changed();
        }
    }

    /**
     * Previews POSTED or BILLED claims for printing; unlike the other operations it changes no
     * status.
     */
    static class Print
        extends ClaimOp
    {
        Print(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.POSTED,
					   new Session.Perm[] { Session.Perm.CLERK }),
				   new ValidStatus(Claim.ClaimStatus.BILLED,
					   new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
    	    Component parent = _source.getParent();

            try
            {
		String[] bkgStyle = new String[] { "BLACK", "RED", "NONE" };
		JComboBox jcomb = new JComboBox(bkgStyle);

		// A null result from the dialog ends the operation without printing, but the finally block
		// still calls changed().
		if (JComponentDialog.show("Select Background", "Please select background:", jcomb) == null)
		    return;

		String label = (String) jcomb.getSelectedItem();

                // The wait cursor covers loading the background and building the PrintClaim. It is
                // reset before the preview opens, and again in the catch block.
                parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		// The preview receives a single-sided print request.
		pras.add(Sides.ONE_SIDED);

		List<Claim> claims = new ArrayList<Claim>();

		// "NONE" matches neither branch, so no background is loaded, but the label is still passed
		// to getPrintClaim.
		if (label.equals("RED"))
                    PrintClaim.loadRedBackground();
                else if (label.equals("BLACK"))
                    PrintClaim.loadBlackBackground();

                for (ClaimInfo info : _source)
                    claims.add(info.getClaim());

		PrintClaim pc = _source.getPrintClaim(label, claims);
                // Restored before PrintPreview.show, so the normal cursor is back while the
                // preview is open.
                parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                PrintPreview.show(parent, pc, pras);
            }
            catch (Exception ex)
            {
                // The cursor is restored before the error dialog appears, and the exception does
                // not propagate to actionPerformed.
                parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                MsgDlg.showException(parent, ex);
            }
            finally
            {
                // Runs on every exit, including the cancelled background dialog and the error
                // path.
                _source.changed();
            }
        }
    }
}
