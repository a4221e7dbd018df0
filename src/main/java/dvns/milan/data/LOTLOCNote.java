/*
 * Holds one note read from a data stream: key, type, date, provider and Medicaid ids, PA number,
 * text and a read marker. The constructor consumes the stream in a fixed order. The static column
 * methods and getTableField expose date, type, PA number and text as table columns 0 to 3.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;

import java.io.DataInput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class LOTLOCNote implements Id, TableObject, Serializable {

	private boolean _wasRead;
	private int _id, _cdcKey, _noteType;
	private LocalDate _noteDate;
	private String _provID, _medicaidID, _PANum, _noteText;

	/**
	 * Reads two ints, a raw SQL date string parsed by DateUtils.RAWSQL_TO_LD, four strings and a
	 * boolean. The sender must write them in this order, or every later field is misread.
	 */
	public LOTLOCNote(int id, DataInput input) throws Exception {
		_id = id;
		_cdcKey = input.readInt();
		_noteType = input.readInt();
		_noteDate = DateUtils.RAWSQL_TO_LD.parseLocalDate(input.readUTF());
		_provID = input.readUTF();
		_medicaidID = input.readUTF();
		_PANum = input.readUTF();
		_noteText = input.readUTF();
		_wasRead = input.readBoolean();
	}

	@Override
	public int getId() {
		return _id;
	}

	public int getCDCKey() {
		return _cdcKey;
	}

	public int getNoteType() {
		return _noteType;
	}

	public LocalDate getNoteDate() {
		return _noteDate;
	}

	public String getProviderID() {
		return _provID;
	}

	public String getMedicaidID() {
		return _medicaidID;
	}

	public String getPANumber() {
		return _PANum;
	}

	public String getNoteText() {
		return _noteText;
	}

	/**
	 * Sets the read marker on this object alone.
	 */
	public void setRead() {
		_wasRead = true;
	}

	private static final String[] _headers = { "Date", "Type", "PANumber", "Text" };

	public static int getTableColumnCount() {
		return _headers.length;
	}

	public static Class getTableColumnClass(int column) {
		switch (column) {
			case 0:
				return RenderLocalDate.class;
			case 1:
				return Integer.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
		}
		// Column indices past 3 give null both here and from getTableField.
		return null;
	}

	public static String getTableColumnName(int column) {
		return _headers[column];
	}

	@Override
	public Object getTableField(int column) {
		switch (column) {
			case 0:
				return _noteDate;
			case 1:
				return _noteType;
			case 2:
				return _PANum;
			case 3:
				return _noteText;
		}
		return null;
	}
}
