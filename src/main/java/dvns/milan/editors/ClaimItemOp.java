/*
 * Provides the actions that can run on a selection of claim items. Each one is a Swing action that
 * enables itself from the items' statuses and the session's permissions. When run, it sends one
 * batch request and then updates the items locally. A Source supplies the selected ClaimItemInfo
 * entries plus the session, communication link and parent component. Every operation walks the
 * Source to build the batch and then marks only the items the batch carries; Rebill and Void walk
 * the Source twice for this, so both passes must yield the same items. Callers take the set from
 * getOps, call setEnabled() whenever the selection changes, and actionPerformed routes into the
 * subclass's perform.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Session;
import dvns.milan.reports.ServiceIO;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class ClaimItemOp
    extends AbstractAction
{
    /**
     * One selected claim item. Its ID and status are read for enabling and batch building, and
     * getClaimItem loads the full item. rebilled and changed are the callbacks an operation fires
     * only after the server request has returned normally.
     */
    public static interface ClaimItemInfo
    {
        public int getClaimItemID();

        public Claim.ClaimStatus getClaimStatus();
	public ClaimItem getClaimItem()
	    throws Exception;
	
	public void rebilled(ClaimItem claimItem)
	    throws Exception;

        public void changed(ClaimItem claimItem);
    }

    /**
     * The selection and context an operation acts on. Each perform loops over it, then calls
     * changed() once at the end so the owner can refresh.
     */
    public static interface Source extends Iterable<ClaimItemInfo>
    {
        public Iterator<ClaimItemInfo> iterator();
        public Session getSession();
        public ServiceIO getServiceIO();
        public HTTPComm getComm() throws Exception;
        public Component getParent();
        public void changed();
    }

    /**
     * Shared with every subclass and set once in the constructor.
     */
    protected Source _source;
    /**
     * When true, setEnabled disables the action as soon as a second item appears in the selection.
     */
    private boolean _singleSelection;

    /**
     * Statuses in which the operation may run, each paired with the permissions that allow it.
     * Each subclass constructor fills this in. View leaves it null, which is safe only because
     * View overrides isEnabled and never reads it.
     */
    protected ValidStatus[] _validStatuses;

    /**
     * Pairs one claim status with a permission list; holding any one of those permissions is
     * enough to allow the operation in that status.
     */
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
         * Compares the status by identity and the permission array by reference. Two entries built
         * with separate arrays holding the same permissions therefore are not equal.
         */
        public boolean equals(Object o)
        {
            return _cStatus == ((ValidStatus) o)._cStatus &&
                _perms == ((ValidStatus) o)._perms;
        }
    }

    /**
     * Package-private shortcut for operations that accept any number of selected items.
     */
    ClaimItemOp(Source source)
    {
        this(source, false);
    }

    public ClaimItemOp(Source source, boolean singleSelection)
    {
        // Uses the text after '$' in the runtime class name, so ClaimItemOp$Paid is labelled
        // "Paid". The concrete class must be nested: a name without '$' has no element 1 and
        // throws ArrayIndexOutOfBoundsException.
        String name = getClass().getName().split("\\$")[1];
        putValue(Action.NAME, name);

        _source = source;
	_singleSelection = singleSelection;
    }

    /**
     * Returns the action label, so the operation shows by name wherever it is rendered as text.
     */
    public String toString()
    {
        return (String) getValue(Action.NAME);
    }

    /**
     * Linear search that returns the first entry whose status matches, or null when the operation
     * does not apply to that status. It throws NullPointerException if the subclass never set
     * _validStatuses.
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
     * Runs three checks in order: the item's status must have an entry, a session holding NERF is
     * refused in every status, and then any one listed permission is enough. Example: Paid on a
     * BILLED item under CLERK without NERF returns true, while the same item in USERWAIT fails at
     * the first check.
     */
    protected boolean isEnabled(Session session,
                                ClaimItemInfo info)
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
     * Enables the action only when the selection is non-empty and every item passes isEnabled;
     * single-selection operations also fail on a second item. Example: View with two items
     * selected passes the first at sum 0 but is disabled at the second, where sum is 1. With
     * nothing selected the loop never runs and sum 0 disables it.
     */
    public void setEnabled()
    {
        Session session = _source.getSession();
        int sum = 0;
        for (ClaimItemInfo info : _source)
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
     * Any exception from perform, including a failed batch request, is shown in a dialog over the
     * source's parent instead of reaching the Swing event thread.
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

    /**
     * Default for subclasses that do not override it; it only shows an error dialog.
     */
    protected void perform()
        throws Exception
    {
        MsgDlg.showError(_source.getParent(),
                         "Not implemented.");
    }

    /**
     * Builds new operations bound to src on every call, in a fixed order. Each starts enabled, as
     * any AbstractAction does, until setEnabled() is run against the current selection.
     */
    public static ClaimItemOp[] getOps(Source src)
    {
        final ClaimItemOp[] ops =
        {
            new View(src),
            new Paid(src),
            new Partial(src),
            new Denied(src),
            new Rebill(src),
            new Adjust(src),
            new UnAdjust(src),
            new Void(src)
        };

        return ops;
    }

    /**
     * Opens the item dialog for exactly one selected item. It is allowed in any status and under
     * any permission, including NERF.
     */
    static class View
        extends ClaimItemOp
    {

        View(Source src)
        {
            super(src, true);
            // Replaces the label "View" that the superclass constructor derived from the class
            // name.
            putValue(Action.NAME, "View Item");
        }

        protected boolean isEnabled(Session session,
                                    ClaimItemInfo info)
        {
            return true;
        }

        public void perform()
            throws Exception
        {
            // setEnabled allows only one item here, so at most one dialog opens. changed() runs
            // after the dialog returns.
            for (ClaimItemInfo info : _source)
                ClaimItemDialog.show(_source.getParent(),
                                      _source.getSession(),
                                      _source.getServiceIO(),
                                      info.getClaimItem());
						      
            _source.changed();
        }

    }

    /**
     * Records payment on BILLED items; requires CLERK and moves the items to FINAL.
     */
    static class Paid
        extends ClaimItemOp
    {
        Paid(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.BILLED,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            // First pass: CIActionDialog produces a PAID entry for each item, and a null result is
            // left out of the batch.
            List<ClaimItem.PerformItem> pil =
                new ArrayList<ClaimItem.PerformItem>();
            List<ClaimItemInfo> sent = new ArrayList<ClaimItemInfo>();
            for (ClaimItemInfo info : _source)
            {
                ClaimItem.PerformItem pi = CIActionDialog.show(_source.getSession(), info.getClaimItem(), ClaimItem.PerformAction.PAID); 
                if (pi != null)
                {
                        pil.add(pi);
                        sent.add(info);
                }
            }
            // The whole batch goes in one request. If the request throws, the second pass never
            // runs and no local status changes.
            ClaimItem.perform(pil, _source.getParent(), _source.getComm());
            // Second pass: updates the local status of each item in the batch and notifies its
            // info entry.
            for (ClaimItemInfo info : sent)
            {
	        ClaimItem claimItem = info.getClaimItem();
                claimItem.setStatus(Claim.ClaimStatus.FINAL);
                info.changed(claimItem);
            }
            _source.changed();
        }

    }

    /**
     * Records a partial payment on BILLED or USERWAIT items under CLERK and leaves them in
     * USERWAIT, so it can be repeated on the same items.
     */
    static class Partial
        extends ClaimItemOp
    {
        Partial(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.BILLED,
                                           new Session.Perm[] { Session.Perm.CLERK }),
                           new ValidStatus(Claim.ClaimStatus.USERWAIT,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            List<ClaimItem.PerformItem> pil =
                new ArrayList<ClaimItem.PerformItem>();
            List<ClaimItemInfo> sent = new ArrayList<ClaimItemInfo>();
            for (ClaimItemInfo info : _source)
            {
                ClaimItem.PerformItem pi = CIActionDialog.show(_source.getSession(), info.getClaimItem(), ClaimItem.PerformAction.PARTIAL); 
                if (pi != null)
                {
                        pil.add(pi);
                        sent.add(info);
                }
            }
            // Same order as Paid: the batch request goes first, and the USERWAIT status is set
            // only after the request succeeds.
            ClaimItem.perform(pil, _source.getParent(), _source.getComm());
            for (ClaimItemInfo info : sent)
            {
	        ClaimItem claimItem = info.getClaimItem();
                claimItem.setStatus(Claim.ClaimStatus.USERWAIT);
                info.changed(claimItem);
            }
            _source.changed();
        }

    }


    /**
     * Records a denial on BILLED items under CLERK and moves them to USERWAIT, where Partial,
     * Rebill, Adjust and UnAdjust accept them.
     */
    static class Denied
        extends ClaimItemOp
    {
        Denied(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.BILLED,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            List<ClaimItem.PerformItem> pil =
                new ArrayList<ClaimItem.PerformItem>();
            List<ClaimItemInfo> sent = new ArrayList<ClaimItemInfo>();
            for (ClaimItemInfo info : _source)
            {
                ClaimItem.PerformItem pi = CIActionDialog.show(_source.getSession(), info.getClaimItem(), ClaimItem.PerformAction.DENIED); 
                if (pi != null)
                {
                        pil.add(pi);
                        sent.add(info);
                }
            }
            ClaimItem.perform(pil, _source.getParent(), _source.getComm());
            for (ClaimItemInfo info : sent)
            {
	        ClaimItem claimItem = info.getClaimItem();
                claimItem.setStatus(Claim.ClaimStatus.USERWAIT);
                info.changed(claimItem);
            }
            _source.changed();
        }

    }


    /**
     * Resubmits USERWAIT items without asking the user for any details.
     */
    static class Rebill
        extends ClaimItemOp
    {
        Rebill(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.USERWAIT,
                                           new Session.Perm[] { Session.Perm.CLERK })
            };
        }

        public void perform()
            throws Exception
        {
            List<ClaimItem.PerformItem> pil =
                new ArrayList<ClaimItem.PerformItem>();
            for (ClaimItemInfo info : _source)
            {
		// Each entry carries only the item ID and REBILL, with an empty string and 0.0F in the
		// other fields, so no dialog is needed and every item joins the batch.
		pil.add(new ClaimItem.PerformItem(info.getClaimItemID(), ClaimItem.PerformAction.REBILL, "", 0.0F));
            }
            ClaimItem.perform(pil, _source.getParent(), _source.getComm());
            for (ClaimItemInfo info : _source)
            {
	        ClaimItem claimItem = info.getClaimItem();
	        // rebilled is called before the status changes, so it receives the item still carrying
	        // its old status. The item becomes APPROVED afterwards.
	        info.rebilled(claimItem);
                claimItem.setStatus(Claim.ClaimStatus.APPROVED);
                info.changed(claimItem);
            }
            _source.changed();
        }

    }

    /**
     * Moves USERWAIT items to FINAL through a per-item dialog; this operation is gated by
     * NOTEMOJOWO rather than CLERK.
     */
    static class Adjust
        extends ClaimItemOp
    {
        Adjust(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.USERWAIT,
                                           new Session.Perm[] { Session.Perm.NOTEMOJOWO })
            };
        }

        public void perform()
            throws Exception
        {
            List<ClaimItem.PerformItem> pil =
                new ArrayList<ClaimItem.PerformItem>();
            List<ClaimItemInfo> sent = new ArrayList<ClaimItemInfo>();
            for (ClaimItemInfo info : _source)
            {
                ClaimItem.PerformItem pi = CIActionDialog.show(_source.getSession(), info.getClaimItem(), ClaimItem.PerformAction.ADJUST); 
                if (pi != null)
                {
                        pil.add(pi);
                        sent.add(info);
                }
            }
            ClaimItem.perform(pil, _source.getParent(), _source.getComm());
            for (ClaimItemInfo info : sent)
            {
	        ClaimItem claimItem = info.getClaimItem();
                claimItem.setStatus(Claim.ClaimStatus.FINAL);
                info.changed(claimItem);
            }
            _source.changed();
        }

    }


    /**
     * Accepts DEFUNCT, USERWAIT or FINAL and returns the items to USERWAIT. Items left in FINAL by
     * Paid or Adjust, or in DEFUNCT by Void, can therefore come back to USERWAIT.
     */
    static class UnAdjust
        extends ClaimItemOp
    {
        UnAdjust(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.DEFUNCT,
                                           new Session.Perm[] { Session.Perm.NOTEMOJOWO }),
                           new ValidStatus(Claim.ClaimStatus.USERWAIT,
                                           new Session.Perm[] { Session.Perm.NOTEMOJOWO }),
                           new ValidStatus(Claim.ClaimStatus.FINAL,
                                           new Session.Perm[] { Session.Perm.NOTEMOJOWO })
            };
        }

        public void perform()
            throws Exception
        {
            List<ClaimItem.PerformItem> pil =
                new ArrayList<ClaimItem.PerformItem>();
            List<ClaimItemInfo> sent = new ArrayList<ClaimItemInfo>();
            for (ClaimItemInfo info : _source)
            {
                ClaimItem.PerformItem pi = CIActionDialog.show(_source.getSession(), info.getClaimItem(), ClaimItem.PerformAction.UNADJUST); 
                if (pi != null)
                {
                        pil.add(pi);
                        sent.add(info);
                }
            }
            ClaimItem.perform(pil, _source.getParent(), _source.getComm());
            for (ClaimItemInfo info : sent)
            {
	        ClaimItem claimItem = info.getClaimItem();
                // Sets USERWAIT whatever the starting status, so all three accepted statuses end
                // up in the same place.
                claimItem.setStatus(Claim.ClaimStatus.USERWAIT);
                info.changed(claimItem);
            }
            _source.changed();
        }

    }

    /**
     * Moves DEFUNCT or FINAL items to DEFUNCT under NOTEMOJOWO, without a dialog.
     */
    static class Void
        extends ClaimItemOp
    {
        Void(Source src)
        {
            super(src);
            _validStatuses = new ValidStatus[] {
                           new ValidStatus(Claim.ClaimStatus.DEFUNCT,
                                           new Session.Perm[] { Session.Perm.NOTEMOJOWO }),
                           new ValidStatus(Claim.ClaimStatus.FINAL,
                                           new Session.Perm[] { Session.Perm.NOTEMOJOWO })
            };
        }

        public void perform()
            throws Exception
        {
            List<ClaimItem.PerformItem> pil =
                new ArrayList<ClaimItem.PerformItem>();
            for (ClaimItemInfo info : _source)
            {
		// Built directly, like Rebill's entries: the item ID, VOID, an empty string and 0.0F.
		ClaimItem.PerformItem pi = new ClaimItem.PerformItem(info.getClaimItemID(), ClaimItem.PerformAction.VOID, "", 0.0F); 
                if (pi != null)
                        pil.add(pi);
            }
            ClaimItem.perform(pil, _source.getParent(), _source.getComm());
            for (ClaimItemInfo info : _source)
            {
	        ClaimItem claimItem = info.getClaimItem();
                // DEFUNCT stays within the statuses that UnAdjust and Void both accept, so either
                // can run on these items next.
                claimItem.setStatus(Claim.ClaimStatus.DEFUNCT);
                info.changed(claimItem);
            }
            _source.changed();
        }

    }


}
