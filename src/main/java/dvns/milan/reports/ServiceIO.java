/*
 * Wraps a session and an I/O channel so the report screens can look up, edit, print, save and
 * delete services. Service lookups go through the session's chart cache. The edit path swaps the
 * edited service into that cached chart's list, so a later save writes charts that already hold
 * the edit. Patient lookups and deletes bypass the cache and run transactions over the channel's
 * comm link.
 */
package dvns.milan.reports;

import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.Claim;
import dvns.milan.data.Patient;
import dvns.milan.data.Service;
import dvns.milan.data.Session;
import dvns.milan.editors.ServiceDialog;
import dvns.milan.io.MilanIO;
import dvns.milan.io.ServiceDeleteTransaction;
import dvns.milan.io.ServicePatientTransaction;
import dvns.util.IdUtils;

import java.awt.Component;
import java.util.List;

public class ServiceIO {
	private Session _session;
	private MilanIO _io;

	public ServiceIO(Session session, MilanIO io) {
		_session = session;
		_io = io;
	}

	public MilanIO getIO() throws Exception {
		return _io;
	}

	public Service loadService(int serviceID) throws Exception {
		Chart chart = _session.getChartForService(_io, serviceID);
		// Null when no chart holds the service; otherwise the chart's services are searched by ID.
		return chart == null ? null : IdUtils.find(chart.getServices(), serviceID);
	}
	
	public Service loadService(Patient patient, int serviceID) throws Exception {
		Chart chart = _session.getChart(_io, patient.getId());
		if (chart == null) return null;
		Service ret = IdUtils.find(chart.getServices(), serviceID);
		// Falls back to a linear scan on getId when IdUtils.find returns null; if several services
		// match, the last one wins.
		if (ret == null) {
			for (Service x : chart.getServices()) {
				if (x.getId() == serviceID)
					ret = x;
			}
		}
		return ret;
	}
	
	public Patient loadPatient(int serviceID) throws Exception {
		int pid;
		Patient patient = null;
		try {
			// A patient ID of zero or less means no patient, and null is returned.
			if ((pid = ServicePatientTransaction.get(serviceID,
			_io.getComm())) > 0)
				patient = _session.getPatient(pid);
			return patient;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Unable to load service: "
			+ e.getMessage());
		}
	}
	
	public Service edit(Component parent, Service service) {
		Chart chart = null;
		try {
			chart = _session.getChart(_io,
				service.getChart().getPatient(), true);
		} catch (Exception e1) {
			e1.printStackTrace();
			MsgDlg.showException(parent, e1);
			return null;
		}
		Service newService = ServiceDialog.show(parent, _session, chart,
			service, _io);
		// Marks the current note read only when the user has note-edit permission, on both cancel
		// and save; a null dialog result means cancel, and the chart list is left unchanged.
		boolean w = _session.hasPerm(Session.Perm.NOTEEDIT);
		if (newService == null) {
			if (w)
				service.getCurrent().noteRead(_io, service.getId(),
				service.getSequences().size() - 1);
			return null;
		}

		if (w)
			newService.getCurrent().noteRead(_io, newService.getId(),
			newService.getSequences().size() - 1);
		// Replace the edited service in the chart's service list.
		List<Service> services = chart.getServices();
		// Matches by identity, not equals, so only the exact object passed in is replaced; if it
		// is absent, the list is unchanged but the new service is still returned.
		for (int i = 0; i < services.size(); i++) {
			if (services.get(i) == service) {
				services.set(i, newService);
				break;
			}
		}
		return newService;
	}

	public PrintClaim getPrintClaim(String title, List<Claim> claims) {
		return new PrintClaim(_session, _io, this, title, claims);
	}

	public PrintService getPrintService(Service service) throws Exception {
		Chart chart = _session.getChart(_io, service.getChart().getPatient(),
			true);
		return new PrintService(_session, chart, service);
	}

	/**
	 * Saves every chart the session holds, in order; only the last chart's result string is
	 * returned, or null when there are no charts.
	 */
	public String save(boolean saveServices) throws Exception {
		String ret = null;
		for (Chart chart: _session.getCharts()) {
			ret = chart.save(_session, _io, saveServices);
		}
		return ret;
	}
	
	public boolean delete(List<Service> svcs, String reason) throws Exception {
		return ServiceDeleteTransaction.perform(svcs, reason, _io.getComm());
	}
}
