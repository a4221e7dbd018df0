/*
 * Holds a treatment plan's text fields and its problems, derives the distinct services and
 * treatment methods named by the problems' objectives, validates the plan, and uploads it to the
 * server. The plan is uploaded only while it is marked as needing sync. An unsent plan (id 0) is
 * added with its date and text. A plan that already has an id sends only that id before its
 * problems. The server's reply then supplies the id and clears the sync flag, so a second send
 * does nothing until a new plan object is built.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

public class TxPlan implements Id, Serializable {
	private int _id;
	private LocalDate _effective;
	private String _intComments;
	private String _interpSummary;
	private List<Problem> _problems;
	private boolean _needSync;

	public TxPlan(int id, LocalDate effective,
					String intComments, String interpSummary,
					List<Problem> problems, boolean needSync) {
		_id = id;
		_effective = effective;

		_intComments = intComments;
		_interpSummary = interpSummary;
		// The list is wrapped, not copied, so getProblems callers cannot change it, but later
		// changes to the caller's list still show through.
		_problems = Collections.unmodifiableList(problems);
		_needSync = needSync;
	}

	public int getId() {return _id;}

	public LocalDate getEffective() {return _effective;}
	public String getIntComments() {return _intComments;}
	public String getInterpSummary() {return _interpSummary;}
	public List<Problem> getProblems() {return _problems;}

	/**
	 * TxService does not override hashCode and its equals is identity, so services are
	 * de-duplicated by object, not by id; ids 0 and 1 are left out.
	 */
	public Set<TxService> getTxServices() {
		Set<TxService> servs = new HashSet<TxService>();
		for (Problem prob: _problems)
			for (Objective obj: prob.getObjectives())
				if (obj.getTxService().getId() > 1)
					servs.add(obj.getTxService());
		return servs;
	}
	/**
	 * name is a regular expression that must match the whole service name, and method id 1 is
	 * skipped; HashSet iteration makes the order of the comma-separated result unspecified.
	 */
	public String getApproaches(String name) {
		Set<Lookup> approaches = new HashSet<Lookup>();
		for (Problem prob: _problems)
			for (Objective obj: prob.getObjectives())
				if ((obj.getTxMethod().getId() != 1)
				&&  (obj.getTxService().toString().matches(name)))
					approaches.add(obj.getTxMethod());
		StringBuffer b = new StringBuffer();
		for (Lookup ap: approaches) {
			if (b.length() > 0)
				b.append(", ");
			b.append(ap.toString());
		}
		return b.toString();
	}

	/**
	 * The summary is required only for charts other than NONE and OPTIONAL; a true result from
	 * Validator means buf now holds the message to return.
	 */
	public Object validateForPA(Patient.FullChart full) {
		if (full != Patient.FullChart.NONE && full != Patient.FullChart.OPTIONAL) {
			StringBuffer buf = new StringBuffer();
			if (Validator.require(_interpSummary, 5000, "Interpretive Summary", buf))
				return buf;
		}
		return null;
	}
	/**
	 * A true flag skips every check; otherwise the first failure is returned, as the Validator
	 * buffer or a String, and null means valid.
	 */
	public Object validate(boolean full) {
		if (full) return null;

		StringBuffer buf = new StringBuffer();
		if (Validator.limit(_interpSummary, 5000, "Interpretive Summary", buf))
			return buf;
		if (Validator.limit(_intComments, 5000, "Internal Comments", buf))
			return buf;

		if ((_problems == null) || (_problems.size() == 0))
			return "You must add at least one problem.";

		for (Problem p: _problems) {
			// Goals over 60 characters are cut for the message, e.g. a 75-character goal shows its
			// first 60 characters plus "...".
			String sGoal = p.getGoal().length() > 60 ? (p.getGoal().substring(0, 60) + "...") : p.getGoal();
			if (p.getObjectives().size() == 0)
				return "Problem \"" + sGoal + "\" needs at least one objective.";
			if (p.getImpairment() == null)
				return "Problem \"" + sGoal + "\" needs an impairment level.";
		}
		return null;
	}

	public boolean send(int ptId, HTTPComm comm) throws Exception {
		if (!_needSync) return false;

		String tx = (_id == 0) ? "Milan_AddTxPlan" : "Milan_ReplaceTxPlanProblems";
		Transaction.log(tx, 1, "Send");
		DataOutput out = comm.getOutput(tx, 1);

		out.writeInt(ptId);
		if (_id == 0) {
			// A new plan's effective date is reset to today before it is written, overwriting the
			// constructor's value.
			_effective = new LocalDate();
			out.writeUTF(DateUtils.formatSQLDate(_effective));
			out.writeUTF(_intComments);
			out.writeUTF(_interpSummary);
		} else
			out.writeInt(_id);

		out.writeInt(_problems.size());
		for (Problem p : _problems)	p.send(out);

		// The returned detail code becomes the id, so after an add the next send takes the replace
		// path.
		_id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
		_needSync = false;
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof TxPlan)) return false;
		TxPlan o = (TxPlan)obj;

		// Effective date and id are not compared, and hashCode uses only the compared text fields,
		// so a new plan (id 0) and its equal sent copy hash alike.
		if (!_interpSummary.equals(o._interpSummary)) return false;
		if (!_intComments.equals(o._intComments)) return false;

		if ((_problems == null && o._problems != null)
		|| (_problems != null && !_problems.equals(o._problems)))
			return false;

		return true;
	}
	@Override
	public int hashCode() {
		return 31 * (_interpSummary == null ? 0 : _interpSummary.hashCode())
			+ (_intComments == null ? 0 : _intComments.hashCode());
	}
}
