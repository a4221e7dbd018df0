package dvns.milan.editors;

import static org.junit.Assert.*;

import dvns.data.VBitSet;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.ServiceSequence.Flags;
import dvns.milan.data.ServiceSequence.Status;
import dvns.milan.data.Session;
import dvns.milan.reports.PrintService;
import dvns.server.StubFixture;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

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

	// The cockpit's source of selected notes, holding just info.
	private static ServiceOp.Source source(final ServiceOp.ServiceInfo info)
	{
		return new ServiceOp.Source()
		{
			public Iterator<ServiceOp.ServiceInfo> iterator() { return Collections.singletonList(info).iterator(); }
			public Session getSession() { return _s; }
			public Component getParent() { return null; }
			public Service edit(Service serv) { return null; }
			public PrintService getPrintService(Service service) { return null; }
			public void changed() { }
			public void delete(List<Service> services, String reason) { }
		};
	}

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
		ServiceOp.Source source = source(info);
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

	/** Flag on a no-bill, received note, confirmed with Ok as offered, leaves both flags set. */
	@Test
	public void flagConfirmedAsOfferedKeepsTheNotesFlags() throws Exception
	{
		final ServiceSequence seq = new ServiceSequence(null, _s.getTherapist(1), _s.getFacility(1));
		seq.getFlags().set(Flags.NOBILL.getId(), true);
		seq.getFlags().set(Flags.RCVD.getId(), true);
		Thread t = perform("Flag", seq, new ArrayList<ServiceEvent>());
		StubFixture.click("Ok");
		t.join(10000);
		assertTrue(seq.getFlag(Flags.NOBILL.getId()));
		assertTrue(seq.getFlag(Flags.RCVD.getId()));
	}

	/** Flag on a rejected note, closed with the window's close button, leaves the note rejected. */
	@Test
	public void flagClosedByTheWindowKeepsTheNoteRejected() throws Exception
	{
		final ServiceSequence seq = new ServiceSequence(null, _s.getTherapist(1), _s.getFacility(1));
		seq.setStatus(Status.REJECTED);
		Thread t = perform("Flag", seq, new ArrayList<ServiceEvent>());
		closeShownWindow();
		t.join(10000);
		assertEquals(Status.REJECTED, seq.getStatus());
	}

	/** Comment closed with the window's close button adds no comment. */
	@Test
	public void commentClosedByTheWindowAddsNothing() throws Exception
	{
		List<ServiceEvent> added = new ArrayList<ServiceEvent>();
		Thread t = perform("Comment", new ServiceSequence(null, _s.getTherapist(1), _s.getFacility(1)), added);
		closeShownWindow();
		t.join(10000);
		assertTrue(added.isEmpty());
	}

	/** Starts the named action on one saved note, recording the details it adds, as the Notes tab does. */
	private static Thread perform(String name, final ServiceSequence seq, final List<ServiceEvent> added) throws Exception
	{
		final Service svc = new Service(null, 1, seq);
		ServiceOp.ServiceInfo info = new ServiceOp.ServiceInfo()
		{
			public VBitSet getCurrentFlags() { return seq.getFlags(); }
			public Status getCurrentStatus() { return seq.getStatus(); }
			public int getNumSequences() { return 1; }
			public Service getService() { return svc; }
			public void addDetail(Service serv, ServiceEvent detail) { added.add(detail); }
			public void changed(Service serv) { }
		};
		for (final ServiceOp op : ServiceOp.getOps(source(info)))
			if (op.toString().equals(name))
			{
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							op.perform();
						}
						catch (Exception e)
						{
							throw new RuntimeException(e);
						}
					}
				});
				t.start();
				return t;
			}
		return null;
	}

	/** Closes the first window shown within ten seconds as its close button does. */
	private static void closeShownWindow() throws Exception
	{
		Window shown = null;
		for (int i = 0; i < 100 && shown == null; i++)
		{
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing())
					shown = w;
		}
		final Window w = shown;
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run() { w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); }
		});
	}
}
