/*
 * Records one scanned service form on the server and turns its recognized contents into a new
 * service. The first constructor creates a server record from patient, therapist, facility,
 * authorization and date and keeps the id the server returns. The second constructor loads an
 * existing record by id and resolves the referenced objects through the Session. setItems stores
 * the layout of scan regions as a compact text string built by encode and read back by decode.
 * After scanning, setDate, setString, setBoolean and setImage check the values and collect them
 * into per-type maps. setService must come after those calls: it builds a ServiceSequence from the
 * maps, sends it, adds it to the chart and marks the form as scanned.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.milan.editors.ServiceDialog;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintService;
import dvns.milan.reports.PrintService.ScanItem;
import dvns.milan.reports.PrintService.ScanType;
import dvns.scan.morena.ImageUtils;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Equality and hashing rest on the server id alone; the value maps live only in memory until
 * setService reads them.
 */
public class ServiceForm implements Serializable
{
	private int _id;
	/**
	 * Matched against the PriorAuth ids of the chart in setService to choose the authorization
	 * and, through it, the treatment plan.
	 */
	private int _pa;
	/**
	 * Id of the service created from this form; 0 until setScanned stores the id that send
	 * returned.
	 */
	private int _service;
	/**
	 * Stays null after the creating constructor; the loading constructor and setQuestions fill it,
	 * up to 0xffffff bytes.
	 */
	private byte[] _questions;
	private LocalDate _target; // date of service
	private Lookup _codeGroup; // code group of service
	private Patient _patient;
	private Therapist _therapist;
	private Facility _facility;
	protected List<ScanItem> _items;

	/**
	 * Keyed by the ScanItem the value was read from; each setter stores only the field names it
	 * recognizes, and setService reads the maps back by name.
	 */
	protected HashMap<ScanItem, LocalDate> _dateItems;
	protected HashMap<ScanItem, String> _stringItems;
	protected HashMap<ScanItem, List<Boolean>> _boolItems;
	protected HashMap<ScanItem, BufferedImage> _imageItems;

	/**
	 * These counters persist across setBoolean calls on this object, so the limits apply to the
	 * whole form: a checked CODEGROUP box in one call and another in a later call throws.
	 */
	private int _cgCheck;
	private int _txmCheck;
	private int _objCheck;

	/**
	 * Patient, therapist and facility must be non-null because their ids are written directly; a
	 * null code group is sent as 0. The new record id comes from the detailCode of the reply
	 * header.
	 */
	public ServiceForm(int pa, LocalDate target, Lookup group, Patient patient, Therapist therapist, Facility facility, HTTPComm comm)
			throws Exception
	{
		_items = new ArrayList<ScanItem>();
		_dateItems = new HashMap<ScanItem, LocalDate>();
		_stringItems = new HashMap<ScanItem, String>();
		_boolItems = new HashMap<ScanItem, List<Boolean>>();
		_imageItems = new HashMap<ScanItem, BufferedImage>();
		_id = 0;
		_cgCheck = 0;
		_service = 0;
		_txmCheck = 0;
		_objCheck = 0;
		_pa = pa;
		_target = target;
		_codeGroup = group;
		_patient = patient;
		_therapist = therapist;
		_facility = facility;
		Transaction.log("Milan_PutServiceForm", 1);
		DataOutput dos = comm.getOutput("Milan_PutServiceForm", 1);
		dos.writeInt(_pa);
		dos.writeInt( _codeGroup == null ? 0 : _codeGroup.getId() );
		dos.writeInt(_patient.getId());
		dos.writeInt(_therapist.getId());
		dos.writeInt(_facility.getId());
		dos.writeUTF(DateUtils.formatSQLDate(_target));
		_id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
	}

	/**
	 * Throws RecordNotFoundException when the reply status is NORECORD; otherwise the fields are
	 * read in the fixed order the reply carries them, so that order must not change.
	 */
	public ServiceForm(int id, Session session, HTTPComm comm)
			throws Exception, RecordNotFoundException
	{
		Transaction.log("Milan_GetServiceForm " + id, 1);
		DataOutput dos = comm.getOutput("Milan_GetServiceForm", 1);
		dos.writeInt(id);
		DataInput dis = comm.getInput();
		// The header has to be consumed before any field is read, or every later read would be
		// shifted.
		if (Transaction.processReturnHeader(dis, 1).statusCode == Transaction.StatusCode.NORECORD)
			throw new RecordNotFoundException();
		_cgCheck = 0;
		_txmCheck = 0;
		_objCheck = 0;
		_dateItems = new HashMap<ScanItem, LocalDate>();
		_stringItems = new HashMap<ScanItem, String>();
		_boolItems = new HashMap<ScanItem, List<Boolean>>();
		_imageItems = new HashMap<ScanItem, BufferedImage>();
		_id = id;
		_pa = dis.readInt();
		_service = dis.readInt();
		_codeGroup = session.getCodeGroup(dis.readInt());
		_patient = session.getPatient(dis.readInt());
		_therapist = session.getTherapist(dis.readInt());
		_facility = session.getFacility(dis.readInt());
		_target = DateUtils.UTF2LocalDate(dis.readUTF());
		// The layout string is parsed by decode, which throws when its first token is not "1".
		_items = decode(dis.readUTF());
		// The mask keeps only the low 24 bits of the length, at most 16,777,215 bytes, the same
		// limit setQuestions enforces; readFully then blocks until that many bytes arrive or
		// throws at end of stream.
		_questions = new byte[0xffffff & dis.readInt()];
		dis.readFully(_questions);
	}

	/**
	 * Each item is checked before anything is written, and _items is replaced only when all names
	 * are known, so an unknown name leaves the previous layout in place.
	 */
	public void setItems(Collection<ScanItem> items, HTTPComm comm)
			throws Exception
	{
		Transaction.log("Milan_SetServiceForm", 1);
		DataOutput dos = comm.getOutput("Milan_SetServiceForm", 1);
		List<ScanItem> list = new ArrayList<ScanItem>(items.size());
		for (ScanItem item : items)
		{
			// A name may carry a suffix after ":"; only the part before it must be a ScanField
			// name, so "NOTE:2" is checked as "NOTE".
			if (ScanField.find(item.getName().split(":")[0]) == 0)
				throw new Exception("Unknown ScanField: " + item.getName());
			list.add(item);
		}
		// Assigned before encode is called, because encode reads _items rather than the argument.
		_items = list;
		dos.writeInt(_id);
		dos.writeUTF(encode());
		Transaction.processReturnHeader(comm.getInput(), 1);
	}

	/**
	 * The local service id is updated only after the reply header has been processed without an
	 * exception.
	 */
	protected void setScanned(int service, HTTPComm comm)
			throws Exception
	{
		Transaction.log("Milan_SetServiceFormScanned", 1);
		DataOutput dos = comm.getOutput("Milan_SetServiceFormScanned", 1);
		dos.writeInt(_id);
		dos.writeInt(service);
		Transaction.processReturnHeader(comm.getInput(), 1);
		_service = service;
	}

	public void setQuestions(byte[] questions, HTTPComm comm)
			throws Exception
	{
		Transaction.log("Milan_SetServiceFormQuestions", 1);
		DataOutput dos = comm.getOutput("Milan_SetServiceFormQuestions", 1);
		dos.writeInt(_id);
		// Null and empty arrays are both sent as length 0 with no bytes following.
		if ((questions == null) || (questions.length == 0))
		{
			dos.writeInt(0);
		}
		else
		{
			// Matches the 24-bit mask the loading constructor applies to the stored length.
			if (questions.length > 0xffffff)
				throw new Exception("Size exceades medium blob of 2^24");
			dos.writeInt(questions.length);
			dos.write(questions);
		}
		// A reply status of 7 is reported as an exception with the message below, and _questions
		// is left as it was.
		if (Transaction.processReturnHeader(comm.getInput(), 1).statusCode == 7)
			throw new Exception("ServiceForm already has questions!");
		_questions = questions;
	}

	/**
	 * Reads ids until a 0 terminator, so the list holds only nonzero ids and is empty when the
	 * first id read is 0.
	 */
	public static List<Integer> getQuestionable(HTTPComm comm)
			throws Exception
	{
		Transaction.log("Milan_GetServiceForms", 1);
		comm.getOutput("Milan_GetServiceForms", 1);
		DataInput dis = comm.getInput();
		Transaction.processReturnHeader(dis, 1);
		List result = new ArrayList();
		for (int id = dis.readInt(); id != 0; id = dis.readInt())
			result.add(new Integer(id));
		return result;
	}

	public int getId()
	{
		return _id;
	}

	public int getPA()
	{
		return _pa;
	}

	public int getService()
	{ return _service; }

	public byte[] getQuestions()
	{
		return _questions;
	}

	public LocalDate getTarget()
	{
		return _target;
	}

	public Lookup getCodeGroup()
	{
		return _codeGroup;
	}

	public Patient getPatient()
	{
		return _patient;
	}

	public Therapist getTherapist()
	{
		return _therapist;
	}

	public Facility getFacility()
	{
		return _facility;
	}

	public List<ScanItem> getItems()
	{ return _items; }

	/**
	 * Only START and NEXTAPPT are stored, and other names are ignored without error; START must be
	 * non-null, while NEXTAPPT may be null.
	 */
	public void setDate(ScanItem item, LocalDate date)
			throws Exception
	{
		if (item.getName().equals("START")) {
			if (date == null)
				throw new Exception("Service start date is required!");
			_dateItems.put(item, date);
		}
		else if (item.getName().equals("NEXTAPPT"))
		{
			_dateItems.put(item, date);
		}
	}

	/**
	 * GRPFOCUS is stored as free text; every other recognized name must parse as an Integer, so
	 * "45" and "-3" pass but "4.5", "" and null throw with the field's message; unknown names are
	 * ignored.
	 */
	public void setString(ScanItem item, String value)
			throws Exception
	{
		if (item.getName().equals("GRPFOCUS"))
		{
			_stringItems.put(item, value);
		}
		else if (item.getName().equals("BILLDUR"))
		{
			try
			{
				new Integer(value);
			}
			catch (Exception e)
			{
				throw new Exception("Invalid value for Bill Duration!");
			}
			_stringItems.put(item, value);
		}
		else if (item.getName().equals("TOTALDUR"))
		{
			try
			{
				new Integer(value);
			}
			catch (Exception e)
			{
				throw new Exception("Invalid value for Total Duration!");
			}
			_stringItems.put(item, value);
		}
		else if (item.getName().equals("GRPSIZE"))
		{
			try
			{
				new Integer(value);
			}
			catch (Exception e)
			{
				throw new Exception("Invalid value for Group Size!");
			}
			_stringItems.put(item, value);
		}
		else if (item.getName().equals("MILEAGE"))
		{
			try
			{
				new Integer(value);
			}
			catch (Exception e)
			{
				throw new Exception("Invalid value for Mileage!");
			}
			_stringItems.put(item, value);
		}
		else if (item.getName().equals("GAFBEGIN"))
		{
			try
			{
				new Integer(value);
			}
			catch (Exception e)
			{
				throw new Exception("Invalid value for GAF Begin!");
			}
			_stringItems.put(item, value);
		}
		else if (item.getName().equals("GAFEND"))
		{
			try
			{
				new Integer(value);
			}
			catch (Exception e)
			{
				throw new Exception("Invalid value for GAF END!");
			}
			_stringItems.put(item, value);
		}
	}

	/**
	 * PROGRESS needs exactly one true value and one entry per ServiceSequence.Progress value;
	 * CODEGROUP and TXMETHOD allow one checked box across the whole form; OBJECTIVE allows three.
	 */
	public void setBoolean(ScanItem item, List<Boolean> value)
			throws Exception
	{
		if (item.getName().equals("PROGRESS"))
		{
			// Despite its name, this becomes true at the first checked box, and a second checked
			// box throws.
			boolean multiple = false;

			for (int i = 0; i < value.size(); i++)
			{
				if (value.get(i).booleanValue())
				{
					if (multiple)
						throw new Exception("Multiple values for Progress!");
					multiple = true;
				}
			}
			if (!multiple)
				throw new Exception("Missing value for Progress!");
			// setService maps the checked index straight to Progress.values(), so the list lengths
			// must match.
			if (value.size() != ServiceSequence.Progress.values().length)
				throw new Exception("Progress field count mismatch!");
			_boolItems.put(item, value);
		}
		else if (item.getName().equals("CODEGROUP"))
		{
			for (int i = 0; i < value.size(); i++)
			{
				if (value.get(i).booleanValue())
				{
					if (_cgCheck > 0)
						throw new Exception("Multiple values for Service!");
					_cgCheck = 1;
				}
			}
			_boolItems.put(item, value);
		}
		else if (item.getName().equals("TXMETHOD"))
		{
			for (int i = 0; i < value.size(); i++)
			{
				if (value.get(i).booleanValue())
				{
					if (_txmCheck > 0) {
						throw new Exception("Multiple values for Therapeutic Method!");
					}
					_txmCheck = 1;
				}
			}
			_boolItems.put(item, value);
		}
		else if (item.getName().equals("OBJECTIVE"))
		{
			for (int i = 0; i < value.size(); i++)
			{
				if (value.get(i).booleanValue())
				{
					// With counts 0, 1 and 2 a box is accepted; the fourth checked objective finds
					// _objCheck at 3 and throws.
					if (_objCheck > 2) {
						throw new Exception("More than 3 objectives selected!");
					}
					_objCheck += 1;
				}
			}
			_boolItems.put(item, value);
		}
	}

	/**
	 * Only NOTE images are kept; any other item is ignored.
	 */
	public void setImage(ScanItem item, BufferedImage value)
			throws Exception
	{
		if (item.getName().equals("NOTE"))
			_imageItems.put(item, value);
	}

	/**
	 * Output is "1~" followed by "ordinal:page:typeId:fieldId" for each item, then ":x:y:w:h" for
	 * each rectangle, and "~" to close the item. For example, ordinal 0, page 1, type id 2, NOTE
	 * and a rectangle at 1.25,3.5 sized 400x60 give "1~0:1:2:13:125:350:400:60~".
	 */
	public String encode()
	{
		String result = "1~";
		for (ScanItem item : _items)
		{
			result = result + item.getOrdinal() + ":" + item.getPage() + ":" + item.getType().getId() + ":" + 
					ScanField.find(item.getName().split(":")[0]);
			for (Iterator iter = item.getItems().iterator(); iter.hasNext(); ) { Rectangle2D rectangle = (Rectangle2D)iter.next();
			// x and y are scaled by 100 to keep two decimals, while width and height are rounded
			// to whole units.
			result = result + ":" + Math.round(rectangle.getX() * 100.0D) + ":" + Math.round(rectangle.getY() * 100.0D) + ":" + 
			Math.round(rectangle.getWidth()) + ":" + Math.round(rectangle.getHeight()); }
			result = result + "~";
		}
		return result;
	}

	/**
	 * The first token must be "1"; empty tokens are skipped. The numbers in each item token are
	 * taken by position: -1 and null mean "not yet read", so each number fills the next unread
	 * slot.
	 */
	public List<ScanItem> decode(String input)
			throws Exception
	{
		List result = new ArrayList();
		String[] tokens = input.split("~");
		for (int i = 0; i < tokens.length; i++) {
			if (i == 0)
			{
				if (!tokens[i].equals("1"))
					throw new Exception("Unknown encoding for scan items!");
			}
			else if (!tokens[i].equals(""))
			{
				List locs = new ArrayList();
				int ordinal = -1;
				int page = -1;
				float x = -1.0F; float y = -1.0F; float w = -1.0F; float h = -1.0F;
				String name = null;
				ScanType type = null;
				String[] ibits = tokens[i].split(":");
				for (int j = 0; j < ibits.length; j++)
				{
					// A token part that is not an integer throws NumberFormatException and aborts
					// the whole decode.
					int bit = new Integer(ibits[j]).intValue();
					if (ordinal < 0)
						ordinal = bit;
					else if (page < 0)
						page = bit;
					else if (type == null)
						type = ScanType.values()[(bit - 1)];
					else if (name == null)
						name = ScanField.find(bit);
					else if (x < 0.0F)
						x = bit / 100.0F;
					else if (y < 0.0F)
						y = bit / 100.0F;
					else if (w < 0.0F)
						w = bit;
					else if (h < 0.0F) {
						// x and y are divided by 100 to undo encode, so 125 becomes 1.25; the
						// fourth number is used directly as the height.
						locs.add(new Rectangle2D.Float(x, y, w, bit));
						// Resetting the markers lets the next four numbers form another rectangle;
						// a trailing group of fewer than four numbers is dropped.
						x = -1.0F; y = -1.0F; w = -1.0F; h = -1.0F;
					}
				}
				result.add(new ScanItem(page, ordinal, name, type, locs));
			}
		}
		// Items come back in the natural order of ScanItem, whatever order the string held.
		if (result.size() > 0)
			Collections.sort(result);
		return result;
	}

	public boolean equals(Object object)
	{
		if (object == this)
			return true;
		if (object == null)
			return false;
		if (!(object instanceof ServiceForm))
			return false;
		ServiceForm other = (ServiceForm)object;
		return _id == other._id;
	}

	public int hashCode()
	{
		return _id;
	}

	/**
	 * Ids equal the declaration position plus one, which both find methods and the encoded layout
	 * depend on; inserting or reordering constants would change stored layouts.
	 */
	public static enum ScanField
	{
		START(1, "START"), STOP(2, "STOP"), BILLDUR(3, "BILLDUR"), TOTALDUR(4, "TOTALDUR"), 
		PROGRESS(5, "PROGRESS"), MILEAGE(6, "MILEAGE"), NEXTAPPT(7, "NEXTAPPT"), 
		TXMETHOD(8, "TXMETHOD"), GAFBEGIN(9, "GAFBEGIN"), GAFEND(10, "GAFEND"), 
		GRPSIZE(11, "GRPSIZE"), GRPFOCUS(12, "GRPFOCUS"), NOTE(13, "NOTE"), 
		OBJECTIVE(14, "OBJECTIVE"), CODEGROUP(15, "CODEGROUP"), SETTING(16, "SETTING");

		private int _id;
		private String _desc;

		private ScanField(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		public String toString() {
			return _desc;
		}

		/**
		 * The match is exact and case-sensitive; it returns 0 when no constant matches.
		 */
		public static int find(String name)
		{
			for (int i = 0; i < values().length; i++)
				if (values()[i].toString().equals(name))
					return i + 1;
			return 0;
		}

		/**
		 * Returns null for 0, negative values or values above the number of constants.
		 */
		public static String find(int id) {
			if ((id <= 0) || (id > values().length))
				return null;
			return values()[(id - 1)].toString();
		}
	}

	public static class RecordNotFoundException extends Exception
	{
		public RecordNotFoundException()
		{
			super("Unable to find record for scanned form!");
		}
	}

	/**
	 * Builds a ServiceSequence from the collected values, validates it, sends it signed, adds the
	 * new service to the chart and records its id on this form. It returns the last message string
	 * from the send response, or null.
	 */
	public String setService(Session session, MilanIO io, List<BufferedImage> images) throws Exception {
	    ServiceSequence.Progress _progress = ServiceSequence.Progress.NOCHANGE;
	    LocalDate _start = null;
	    String _grpFocus = "";
	    int _billDur = 0;
	    int _totalDur = 0;
	    // Values that were never set or fail to parse keep these defaults: group size 1 and 0 for
	    // the numbers.
	    int _grpSize = 1;
	    int _gafBegin = 0;
	    int _gafEnd = 0;
	    int _mileage = 0;

	    LocalDate _event = null;
	    Lookup _codeGroup = null;
	    Lookup _txmGroup = null;
	    int _objGoal1 = 0;
	    int _objGoal2 = 0;
	    int _objGoal3 = 0;
	    int _objective1 = 0;
	    int _objective2 = 0;
	    int _objective3 = 0;

	    // Starts from the form's code group; a checked CODEGROUP item replaces it below.
	    _codeGroup = getCodeGroup();

	    Chart chart = session.getChart(io, getPatient(), false);

	    for (ScanItem item : _dateItems.keySet()) {
	      if (item.getName().equals("START"))
	        _start = _dateItems.get(item);
	      else if (item.getName().equals("NEXTAPPT"))
	        _event = _dateItems.get(item);
	    }
	    for (ScanItem item : _stringItems.keySet()) {
	      if (item.getName().equals("GRPFOCUS"))
	        _grpFocus = _stringItems.get(item);
	      else if (item.getName().equals("BILLDUR")) {
	        // Parse failures are swallowed because setString has already rejected bad values; a
	        // failure just keeps the default.
	        try { _billDur = new Integer(_stringItems.get(item)).intValue(); } catch (Exception e) {  }
	      }
	      else if (item.getName().equals("TOTALDUR")) {
	        try { _totalDur = new Integer(_stringItems.get(item)).intValue(); } catch (Exception e) {  }
	      }
	      else if (item.getName().equals("GRPSIZE")) {
	        try { _grpSize = new Integer(_stringItems.get(item)).intValue(); } catch (Exception e) {  }
	      }
	      else if (item.getName().equals("MILEAGE")) {
	        try { _mileage = new Integer(_stringItems.get(item)).intValue(); } catch (Exception e) {  }
	      }
	      else if (item.getName().equals("GAFBEGIN")) {
	        try { _gafBegin = new Integer(_stringItems.get(item)).intValue(); } catch (Exception e) {  }
	      }
	      else if (item.getName().equals("GAFEND")) {
	        try { _gafEnd = new Integer(_stringItems.get(item)).intValue(); } catch (Exception e) { 
	        }
	      }
	    }
	    for (ScanItem item : _boolItems.keySet()) {
	      if (item.getName().equals("PROGRESS")) {
	        // setBoolean guarantees exactly one checked box, so the index of that box selects the
	        // Progress value.
	        for (int i = 0; i < _boolItems.get(item).size(); i++)
	          if (_boolItems.get(item).get(i).booleanValue())
	            _progress = ServiceSequence.Progress.values()[i];
	      }
	      else if (item.getName().equals("CODEGROUP")) {
	        for (int i = 0; i < _boolItems.get(item).size(); i++)
	          if (_boolItems.get(item).get(i).booleanValue())
	            _codeGroup = session.getCodeGroup(item.getOrdinal());
	      }
	      else if (item.getName().equals("TXMETHOD")) {
	        for (int i = 0; i < _boolItems.get(item).size(); i++)
	          if (_boolItems.get(item).get(i).booleanValue()) {
	            _txmGroup = session.getTxMethod(item.getOrdinal());
	          }
	      }
	    }
	    if (_start == null) {
	      throw new Exception("Missing value for START!");
	    }
	    // A missing code group is caught here, whether the form had none or no CODEGROUP box was
	    // checked.
	    if (_codeGroup == null) {
	      throw new Exception("Missing value for CODEGROUP!");
	    }

	    Code code = null;
	    TxService service = null;
	    // Only the first payor item is used for the code and the TxService; when there are none,
	    // the code stays null and the method throws below.
	    List payorItems = session.getPayorItems(getFacility(), getPatient(), _codeGroup, getTarget(), false);
	    if (payorItems.size() > 0) {
	      code = ((PrintService.PayorItem)payorItems.get(0)).getCode();
	      service = session.getTxService(((PrintService.PayorItem)payorItems.get(0)).getCodePayor().getTxService());
	    }
	    if (code == null) {
	      throw new Exception("Code information is missing!");
	    }
	    ArrayList _images = new ArrayList();
	    ServiceField[] _fields = new ServiceField[0];

	    // When page images are passed, they are stored as PNG bytes and _fields stays empty;
	    // otherwise the NOTE images become service fields.
	    if ((images != null) && (images.size() > 0)) {
	      _images = new ArrayList();
	      for (BufferedImage image : images) {
	        _images.add(ImageUtils.obtainImageData("png", image).getData());
	      }
	    } else {
	      int cnt = 0;
	      List fields = session.getCodeFields(_codeGroup, _start);
	      _fields = new ServiceField[fields.size()];
	      for (ScanItem item : _imageItems.keySet()) {
	        if (item.getName().equals("NOTE")) {
	          cnt++;
	        }
	      }
	      // When exactly one NOTE image is missing, the last field is filled with the text
	      // "Unknown"; any other mismatch is only printed and processing goes on.
	      if (cnt != fields.size())
	        if (cnt + 1 == fields.size()) { _fields[(fields.size() - 1)] = new ServiceField.Text("Unknown");
	        } else
	          System.out.println("Note field count mismatch!");
	      for (ScanItem item : _imageItems.keySet()) {
	        if (item.getName().equals("NOTE")) {
	          // The NOTE item's ordinal is used as the index into _fields, one slot per code
	          // field.
	          _fields[item.getOrdinal()] = new ServiceField.Img(_imageItems.get(item));
	        }
	      }
	    }
	    Diagnosis diagnosis = ServiceDialog.findDiagnosis(chart.getDiagnoses(), _start);
	    if (diagnosis == null) {
	      throw new Exception("Diagnosis information is missing!");
	    }
	    TxPlan plan = null;
	    PriorAuth auth = null;
	    // The last authorization whose id equals the form's PA wins; with no match, plan stays
	    // null.
	    for (PriorAuth pa : chart.getPAs()) {
	      if (getPA() == pa.getId()) auth = pa;
	    }
	    if (auth != null) {
	      plan = IdUtils.find(chart.getTxPlans(), auth.getTxPlanAuth());
	    }
	    // RCVD is always set, and NOBILL is copied from the code's flag.
	    VBitSet flags = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
	    flags.set(ServiceSequence.Flags.RCVD.getId(), true);
	    if (code.getFlag(Code.Flags.NOBILL)) {
	      flags.set(ServiceSequence.Flags.NOBILL.getId(), true);
	    }
	    // Durations are scaled by 60, so BILLDUR 45 gives 2700; when TOTALDUR is 0 or missing, the
	    // treatment time equals the billable time.
	    int _minBillable = _billDur * 60;

	    int _minTreatment = _totalDur * 60;
	    if (_minTreatment == 0)
	      _minTreatment = _minBillable;
	    for (ScanItem item : _boolItems.keySet()) {
	      if (item.getName().equals("OBJECTIVE"))
	        for (int i = 0; i < _boolItems.get(item).size(); i++)
	          if (_boolItems.get(item).get(i).booleanValue()) {
	            // objective ordinals are numbered per goal in blocks of 1000
	            int gIndex = 1000;
	            // The first goal's objectives are matched as 1001, 1002 and so on, and the second
	            // goal's start at 2001; a match stores the goal and objective indexes plus one.
	            for (ServiceDialog.Goal goal : ServiceDialog.Goal.buildList(plan.getProblems(), service)) {
	              int oIndex = gIndex + 1;
	              for (ServiceDialog.Obj obj : goal.getObjs()) {
	                if (oIndex == item.getOrdinal()) {
	                  // Matches fill the three slots in the order found, which follows map
	                  // iteration; matches beyond three are ignored.
	                  if (_objective1 == 0) {
	                    _objGoal1 = (goal.getIndex() + 1);
	                    _objective1 = (obj.getIndex() + 1);
	                  }
	                  else if (_objective2 == 0) {
	                    _objGoal2 = (goal.getIndex() + 1);
	                    _objective2 = (obj.getIndex() + 1);
	                  }
	                  else if (_objective3 == 0) {
	                    _objGoal3 = (goal.getIndex() + 1);
	                    _objective3 = (obj.getIndex() + 1);
	                  }
	                }
	                oIndex++;
	              }
	              gIndex += 1000;
	            }
	          }
	    }
	    // The first treatment method with an id above 1 is taken from the plan's objectives, only
	    // when the form has no code group, no TXMETHOD was checked, a plan exists and the code
	    // carries REQ_METHOD.
	    if ((getCodeGroup() == null) && (_txmGroup == null) && (plan != null)) {
	      if (code.getFlag(Code.Flags.REQ_METHOD)) {
	        for (Iterator iter = plan.getProblems().iterator(); iter.hasNext(); ) { Problem goal = (Problem)iter.next();
	        for (Objective objective : goal.getObjectives()) {
	          if ((_txmGroup == null) && (objective.getTxMethod().getId() > 1)) {
	            _txmGroup = objective.getTxMethod();
	          }
	        }
	        }
	      }

	    }

	    Lookup facilityType = IdUtils.find(session.getFacilityTypes(), 99);

	    // The sequence starts as a DRAFT at the start of the START day in the user's custom time
	    // zone; the plan id is 0 when no plan was found.
	    ServiceSequence sequence = new ServiceSequence(null, _minBillable, _minTreatment, diagnosis.getDiagCode(), _grpSize, "S2NUNU", _grpFocus, _start.toDateTimeAtStartOfDay(), 
	      session.getUserCustomTZ(), ServiceSequence.Status.DRAFT, getTherapist(), getFacility(), _codeGroup, _progress, _images, _fields, flags, true, true, plan == null ? 0 : plan.getId(), _objGoal1, _objGoal2, _objGoal3, 
	      _objective1, _objective2, _objective3, _txmGroup, _gafBegin, _gafEnd, _mileage, 
	      _event == null ? null : _event.toDateTimeAtStartOfDay(), session.getUserCustomTZ(), facilityType);

	    List response = null;
	    String msg = null;
	    // validateExtra runs only when validate passes, and the first error found is thrown as an
	    // exception.
	    String error = sequence.validate();
	    if (error == null)
	      error = sequence.validateExtra(session, getPatient(), code);
	    if (error == null) {
	      int _serviceId = 0;
	      sequence.setSigned(true);
	      response = sequence.send(getPatient().getId(), 0, 0, io, session);
	      if (response != null) {
	        // Element 0 is the new service id; each later element overwrites msg, so the last
	        // string wins. A null response leaves the id at 0.
	        for (int i = 0; i < response.size(); i++) {
	          if (i == 0)
	            _serviceId = ((Integer)response.get(i)).intValue();
	          else {
	            msg = (String)response.get(i);
	          }
	        }
	      }
	      List events = new ArrayList(1);
	      events.add(sequence);
	      // The new service is added to the chart returned by session.getChart, then the form is
	      // marked scanned with the same id.
	      chart.getServices().add(new Service(chart, _serviceId, events));
	      setScanned(_serviceId, io.getComm());
	    } else {
	      throw new Exception(error);
	    }
	    return msg;
	  }

}
