package dvns.milan.editors;

import static org.junit.Assert.*;

import dvns.data.VBitSet;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence.Flags;
import dvns.milan.data.ServiceSequence.Status;
import dvns.milan.data.Session;
import dvns.milan.reports.PrintService;
import dvns.server.StubFixture;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The note status rules: which note actions the admin (every note permission) is offered for a
 * note in each status and with each flag, as the Notes tab enables its buttons.
 */
public class ServiceOpTest
{
	private static StubFixture _fx;
	private static Session _s;

	@BeforeClass
	public static void start() throws Exception
	{
		_fx = new StubFixture();
		_s = _fx.login(_fx.io(), "admin", "admin");
	}

	@AfterClass
	public static void stop() throws Exception { _fx.close(); }

	/** The names of the actions enabled for one note of the status and flags. */
	private static String offered(final Status status, Flags... flags) throws Exception
	{
		final VBitSet vbs = new VBitSet(0, Flags.LABELS.length);
		for (Flags f : flags)
			vbs.set(f.getId(), true);
		final ServiceOp.ServiceInfo info = new ServiceOp.ServiceInfo()
		{
			public VBitSet getCurrentFlags() { return vbs; }
			public Status getCurrentStatus() { return status; }
			public int getNumSequences() { return 1; }
			public Service getService() { return null; }
			public void addDetail(Service serv, ServiceEvent detail) { }
			public void changed(Service serv) { }
		};
		ServiceOp.Source source = new ServiceOp.Source()
		{
			public Iterator<ServiceOp.ServiceInfo> iterator() { return Collections.singletonList(info).iterator(); }
			public Session getSession() { return _s; }
			public Component getParent() { return null; }
			public Service edit(Service serv) { return null; }
			public PrintService getPrintService(Service service) { return null; }
			public void changed() { }
			public void delete(List<Service> services, String reason) { }
		};
		List<String> names = new ArrayList<String>();
		for (ServiceOp op : ServiceOp.getOps(source))
		{
			op.setEnabled();
			if (op.isEnabled())
				names.add(op.toString());
		}
		return names.toString();
	}

	@Test
	public void actionsFollowTheNoteStatus() throws Exception
	{
		assertEquals("[View/Edit, Sign, Print, Delete, Flag, Reject, Comment]", offered(Status.DRAFT));
		assertEquals("[View/Edit, Print, Delete, Approve, Flag, Reject, Comment]", offered(Status.SIGNED, Flags.SIGNED));
		assertEquals("[View/Edit, Print, Delete, Reject, Comment]", offered(Status.APPROVED, Flags.SIGNED));
		assertEquals("[View/Edit, Print, Delete, Approve, Flag, Unreject, Comment]", offered(Status.REJECTED, Flags.SIGNED));
		assertEquals("[View/Edit, Undelete]", offered(Status.DELETED));
	}

	@Test
	public void voidNotesOnlyComeBackByUndelete() throws Exception
	{
		assertEquals("[View/Edit, Print, Undelete, Comment]", offered(Status.APPROVED, Flags.SIGNED, Flags.VOID));
		assertEquals("[View/Edit, Print, Comment]", offered(Status.SIGNED, Flags.SIGNED, Flags.VOID));
	}
}
