/*
 * Groups the revisions of one service in a chart as an ordered, read-only list of sequences, and
 * the last entry is the current one. Events are loaded lazily. send walks the sequences in order,
 * passing each its index and the service id, and adopts the id the server reports back, so later
 * sequences and later calls use it. The static column description and getTableField together
 * render a service as a table row built from its current sequence.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderReportDateTime;
import dvns.gui.table.TableObject;
import dvns.milan.io.MilanIO;
import dvns.milan.io.ServiceEventsTransaction;
import dvns.util.HTTPComm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Service objects contain info about a service in a chart.
 *	Service objects have a server id (0 if not saved) and a list of sequences.
 */
public class Service implements TableObject, Serializable, Id {
	private int _id;
	private Chart _chart;
	private List<ServiceSequence> _sequences;
	private List<ServiceEvent> _events;

	public Service(Chart chart, int id, List<ServiceSequence> sequences) {
		_chart = chart;
		_id = id;
		_events = null;
		// Wraps the given list in a read-only view, so getSequences callers cannot add or remove
		// entries. Each non-null sequence is then pointed back at this service.
		_sequences = Collections.unmodifiableList(sequences);
		for (ServiceSequence s : _sequences)
			if (s != null) s.setParentService(this);		// set parent
	}
	
	public Service(Chart chart, ServiceSequence service) {
		// An id of 0 marks a service not yet saved; getEvents then skips the server query.
		this(chart, 0, service);
	}
	public Service(Chart chart, int id, ServiceSequence service) {
		_chart = chart;
		_id = id;
		List<ServiceSequence> sequences = new ArrayList<ServiceSequence>(1);
		sequences.add(service);
		_sequences = Collections.unmodifiableList(sequences);
		for (ServiceSequence s : _sequences)
			if (s != null) service.setParentService(this);		// set parent
	}

	/** Creates a service with the given id from a copy of the current sequence of another service */
	public Service(Chart chart, int id, Service s) {
		// Only the current sequence is copied, so the new service starts with one sequence and no
		// events.
		this(chart, id, s.getCurrent().copy());
	}
	
	public void setChart(Chart chart) {
		_chart = chart;
	}

	/** returns the Chart this Service is in */
	public Chart getChart() {
		return _chart;
	}

	/** the server Id of the service */
	public int getId() {
		return _id;
	}

	/** Return a new Service with the same id and a copy of the current sequence.
	 *  No new ServiceEvents list created! */
	public Service clone() {
		return new Service(_chart, _id, this);
	}

	/** return a list of ServiceSequences for this Service */
	public List<ServiceSequence> getSequences() {
		return _sequences;
	}

	/** get the current sequence (the last one) */
	public ServiceSequence getCurrent() {
		List<ServiceSequence> sequences = getSequences();
		// An empty sequence list makes this throw IndexOutOfBoundsException; the single-sequence
		// constructors always supply one entry.
		return sequences.get(sequences.size()-1);
	}

	/** The events associated with this service, loaded from the server on first use */
	public List<ServiceEvent> getEvents(HTTPComm comm, Session session) throws Exception {
		// The list is created once and cached, so later calls never query again, even when the id
		// is 0 or nothing was found.
		if (_events == null) {
			_events = new ArrayList<ServiceEvent>();
			// add all serviceEvents with serviceId == _id
			if (_id != 0)	ServiceEventsTransaction.get(_id, _events, comm, session);
		}
		return _events;
	}

	/** Adds an event and keeps the event list sorted */
	public void addEvent(ServiceEvent event) {
		// Before the first getEvents a saved service holds no list; its events, this one once the
		// caller has saved it, come from the server when getEvents loads them.
		if (_events == null && _id != 0) return;
		if (_events == null) _events = new ArrayList<ServiceEvent>();
		_events.add(event);
		// Re-sorting after every insertion keeps the list in ServiceEvent's natural order.
		Collections.sort(_events);
	}

	/** Send the sequences of the service to the server.
	 * @param io
	 * @return list of messages (empty if nothing reported) - received from the server upon sending
	 * @throws Exception if sending fails
	 */
	public List<String> send(MilanIO io, Session session) throws Exception {
		List<String> messages = new ArrayList<String>();
		int sequenceNum = 0;
		for (ServiceSequence s : getSequences()) {
			if (s != null) {
				List<?> result = null;
				try {
					// The patient id is taken from the chart, so _chart must be set and have a
					// patient before sending.
					result = s.send(_chart.getPatient().getId(), _id, sequenceNum, io, session);
				} finally {
					if (null != result) {
						for (int i = 0; i < result.size(); i++) {
							// first entry is Id (reported back)
							if (0 == i) {
								// The first result entry replaces _id, so a new service's 0
								// becomes the server id before the next sequence is sent. The
								// remaining entries are collected as messages.
								_id = (Integer)result.get(i);
							} else {
								messages.add((String)result.get(i));
							}
						}
					}
				}
			}
			// Incremented for null entries as well, so the number sent always equals the
			// sequence's index in the list.
			sequenceNum++; // equal to the index in the sequence list
		}
		return messages;
	}


	public boolean isDirty() {
		for (ServiceSequence s : getSequences()) {
			if (s != null && s.isDirty()) return true;
		}
		return false;
	}

	public String toString() {
		return getId() + ", " + getCurrent().toString();
	}
	
	/**
	 * Table Object Methods
	 */
	
	private static final String[] _headers = new String[] {
		"Id",
		"Rev",
		"Facility",
		"Therapist",
		"Code",
		"Start",
		"Status",
		"Minutes"
	};

	public static TableObject.Cols getCols() {		
		return new TableObject.Cols() {			
			public int getCount() { return _headers.length; }
			public Class getClass(int i) {
				switch (i) {
				case 0: return Integer.class;
				case 1: return Integer.class;
				case 2: return String.class;
				case 3: return String.class;
				case 4: return String.class;
				case 5: return RenderReportDateTime.class;
				case 6: return String.class;
				case 7: return Integer.class;
				default:
					return null;
				}
			}
			public String getName(int i) { return _headers[i]; }
			public int getWidth(int i) {
				switch (i) {
				case 0: return 60;
				case 1: return 10;
				case 2: return 120;
				case 3: return 120;
				case 4: return 260;
				case 5: return 140;
				case 6: return 80;
				case 7: return 15;
				default:
					return 0;
				}
			}
		};
	}

	/**
	 * Column order here must match _headers and the class and width switches in getCols.
	 */
	public Object getTableField(int i) {
		switch (i) {
		case 0: return new Integer(_id);
		case 1: return new Integer(getSequences().size());
		case 2: return getCurrent().getFacility();
		case 3: return getCurrent().getTherapist();
		case 4: return getCurrent().getCodeGroup();
		case 5: return getCurrent().getStartDate();
		case 6: return getCurrent().getStatus();
		// Integer division truncates: a bill duration of 5430 gives 90, and 59 gives 0.
		case 7: return new Integer(getCurrent().getBillDuration() / 60); // min
		default: return null;
		}
	}
}
