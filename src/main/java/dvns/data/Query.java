/*
 * Holds one parameterized report query and its results. send writes the query type id, eight ints,
 * four date-times and five strings to a Comm link, then reads two result tables whose column
 * layouts come from the QueryType's R1 and R2 structures. Each layout entry is a String array:
 * index 0 is the column heading, index 1 the data type tag, and index 3 a display width. The rows
 * read back can be exported to CSV with saveMe, turned into text with list2String, or laid out on
 * a grid and printed or saved to PDF through print. Date-times received carry a zone id that is
 * resolved against a static zone list.
 */
package dvns.data;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.RenderMixedType;
import dvns.util.Comm;
import dvns.util.DateUtils;
import dvns.util.Transaction;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.PrintPageNumber;
import dvns.util.gridprint.PrintRectangle;
import dvns.util.gridprint.TextItem;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.JFileChooser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Query {
  
  /**
   * Eight integer parameters, written after the type id in this fixed order; their meaning depends
   * on the query type.
   */
  private int           _intParam1;
  private int           _intParam2;
  private int           _intParam3;
  private int           _intParam4;
  private int           _intParam5;
  private int           _intParam6;
  private int           _intParam7;
  private int           _intParam8;
  
  /**
   * Date parameters, each sent as a string from DateUtils.formatSQLDateTime; getBogus leaves all
   * four null.
   */
  private DateTime      _dateParam1;
  private DateTime      _dateParam2;
  private DateTime      _dateParam3;
  private DateTime      _dateParam4;
  
  /**
   * String parameters; both constructors replace null with the empty string, so send can pass them
   * to writeUTF, which rejects null.
   */
  private String        _strParam1;
  private String        _strParam2;
  private String        _strParam3;
  private String        _strParam4;
  private String        _strParam5;
  
  /**
   * Rows filled by send: _result1 is the main table, _result2 the second table used by footer
   * types; each inner list holds one value per column of the matching layout.
   */
  private List<List<Object>>  _result1;
  private List<List<Object>>  _result2;
  
  /**
   * Consulted by getTimeZoneById to turn the zone id in each received date-time into a zone.
   */
  private static List<CustomTimeZone> _zones;
  
  /**
   * Binds a query type index to its QueryStruct, caching the two column layouts for that index.
   */
  public static class QueryType {
    
    private int             _type;
    private List<String[]>  _r1Struct;
    private List<String[]>  _r2Struct;
    private String[]        _descs;
    private QueryStruct     _struct;
    
    
    /**
     * Builds a type from its index. An index outside 0 to _descs.length - 1 throws an Exception
     * naming the index; otherwise both layouts are fetched from the struct once and kept.
     */
    public QueryType(QueryStruct struct, int type) throws Exception {
      _type = type;
      _struct = struct;
      _descs = _struct.getTypeDescs();
      if (_struct == null || type < 0 || type >= _descs.length) {
        throw new Exception("Unknown Query Type: " + type);
      } else {
        _r1Struct = _struct.getR1Struct(_type);
        _r2Struct = _struct.getR2Struct(_type);
      } 
      return;
    }
    
    /**
     * Looks the type up by its description text. The loop does not stop at the first match, so
     * with duplicate descriptions the last index wins: descs {"A","B","A"} and desc "A" give type
     * 2. No match leaves _type at -1 and throws.
     */
    public QueryType(QueryStruct struct, String desc) throws Exception {
      _type = -1;
      _struct = struct;
      _descs = _struct.getTypeDescs();
      for (int i = 0; i < _descs.length; i++) {
        if (desc.equals(_descs[i])) {
          _type = i;
        }
      }
      if (_type < 0) {
        throw new Exception("Unknown Query Type: " + desc);
      } else {
        _r1Struct = _struct.getR1Struct(_type);
        _r2Struct = _struct.getR2Struct(_type);
      }
      return;
    }
    
    public int getType() {
      return _type;
    }
    
    public List<String[]> getR1Struct() {
      return _r1Struct;
    }
    
    public List<String[]> getR2Struct() {
      return _r2Struct;
    }
    
    /**
     * Returns the description at this type's index; it is used in the printed title and as the
     * default export file name.
     */
    public String toString() {
      return(_descs[_type]);
    }
    
    /**
     * Compares only the type index, so types from different QueryStruct instances with the same
     * index match. Its parameter is QueryType, so it overloads Object.equals and is chosen only
     * when the argument's static type is QueryType.
     */
    public boolean equals(QueryType qt) {
      if (qt._type != _type ) {
        return(false);
      }
      return(true);
    }
    
    /**
     * True when this type's index is in the struct's footer type list; this decides whether the
     * second table is exported and printed.
     */
    public boolean hasFooter() {
      Iterator i = _struct.getFooterTypes().iterator();
      while (i.hasNext()) {
        if (_type == ((Integer)i.next()).intValue()) {
          return(true);
        }
      }
      return(false);
    }
    
    /**
     * Builds one QueryType per description, all sharing this type's struct. An exception from the
     * struct is only printed, and entries from the failing index on stay null.
     */
    public QueryType[] getQueryTypes() {
      QueryType[] qt = new QueryType[_descs.length];
      try {
        for (int i = 0; i < _descs.length; i++) {
          qt[i] = new QueryType(_struct, i);
        }
      } catch (Exception e) {
        System.out.println("FAILED to get query types!");
      }
      return(qt);
    }
  };
  
  /**
   * Supplies the report definitions: names indexed by type, the R1 and R2 column layouts for a
   * type index, and the indexes that have a second table.
   */
  public interface QueryStruct {
    public String[] getTypeDescs();
    public List<String[]> getR1Struct(int type);
    public List<String[]> getR2Struct(int type);
    public List<Integer> getFooterTypes();
  };
  
  /**
   * Null only in the getBogus placeholder; send, saveMe, list2String and printing dereference it,
   * so the placeholder cannot go through those.
   */
  private QueryType _type;
  
  /**
   * Stores the parameters as given, except that null strings become empty strings; both result
   * tables start empty until send fills them.
   */
  public Query(QueryType type, int intP1, int intP2, int intP3, int intP4,
          int intP5, int intP6, int intP7, int intP8, DateTime dateP1,
          DateTime dateP2, DateTime dateP3, DateTime dateP4, String strP1, 
          String strP2, String strP3, String strP4, String strP5, List<CustomTimeZone> zones) {
    _type = type;
    _intParam1 = intP1;
    _intParam2 = intP2;
    _intParam3 = intP3;
    _intParam4 = intP4;
    _intParam5 = intP5;
    _intParam6 = intP6;
    _intParam7 = intP7;
    _intParam8 = intP8;
    
    _dateParam1 = dateP1;
    _dateParam2 = dateP2;
    _dateParam3 = dateP3;
    _dateParam4 = dateP4;
    
    _strParam1 = (strP1 == null) ? "" : strP1;
    _strParam2 = (strP2 == null) ? "" : strP2;
    _strParam3 = (strP3 == null) ? "" : strP3;
    _strParam4 = (strP4 == null) ? "" : strP4;
    _strParam5 = (strP5 == null) ? "" : strP5;
    
    _result1 = new ArrayList<List<Object>>();
    _result2 = new ArrayList<List<Object>>();
    
    // This overwrites the shared static zone list for every Query; getBogus passes the current
    // list back, so a placeholder leaves it as it was.
    _zones = zones;
  }
  
  /**
   * Copies another query's type and parameters. The result lists are new lists holding the same
   * row objects, so adding or removing rows in one query leaves the other's list alone, but the
   * rows themselves are shared. The static zone list is not touched.
   */
  public Query(Query q) {
    _type = q._type;
    _intParam1 = q._intParam1;
    _intParam2 = q._intParam2;
    _intParam3 = q._intParam3;
    _intParam4 = q._intParam4;
    _intParam5 = q._intParam5;
    _intParam6 = q._intParam6;
    _intParam7 = q._intParam7;
    _intParam8 = q._intParam8;    
    _dateParam1 = q._dateParam1;
    _dateParam2 = q._dateParam2;
    _dateParam3 = q._dateParam3;
    _dateParam4 = q._dateParam4;
    _strParam1 = (q._strParam1 == null) ? "" : q._strParam1;
    _strParam2 = (q._strParam2 == null) ? "" : q._strParam2;
    _strParam3 = (q._strParam3 == null) ? "" : q._strParam3;
    _strParam4 = (q._strParam4 == null) ? "" : q._strParam4;
    _strParam5 = (q._strParam5 == null) ? "" : q._strParam5;
    _result1 = new ArrayList<List<Object>>();
    _result1.addAll(q._result1);
    _result2 = new ArrayList<List<Object>>();
    _result2.addAll(q._result2);
  }
  
  /**
   * The placeholder has a null type and keeps the shared zone list.
   */
  public static Query getBogus() {
    return(new Query(null, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null,
                     null, "", "", "", "", "", _zones));
  }
  
  public int getIntParam1() {
    return _intParam1;
  }
  
  public int getIntParam2() {
    return _intParam2;
  }
  
  public int getIntParam3() {
    return _intParam3;
  }
  
  public int getIntParam4() {
    return _intParam4;
  }
  
  public int getIntParam5() {
    return _intParam5;
  }
  
  public int getIntParam6() {
    return _intParam6;
  }
  
  public int getIntParam7() {
    return _intParam7;
  }
  
  public int getIntParam8() {
    return _intParam8;
  }
  
  public DateTime getDateParam1() {
    return _dateParam1;
  }
  
  public DateTime getDateParam2() {
    return _dateParam2;
  }
  
  public DateTime getDateParam3() {
    return _dateParam3;
  }
  
  public DateTime getDateParam4() {
    return _dateParam4;
  }
  
  public String getStrParam1() {
    return _strParam1;
  }
  
  public String getStrParam2() {
    return _strParam2;
  }
  
  public String getStrParam3() {
    return _strParam3;
  }
  
  public String getStrParam4() {
    return _strParam4;
  }
  
  public String getStrParam5() {
    return _strParam5;
  }
  
  public List<List<Object>> getResult1() {
    return _result1;
  }
  
  public List<List<Object>> getResult2() {
    return _result2;
  }
  
  public Query.QueryType getQueryType() {
    return(_type);
  }
  
  public boolean equals(Query q) {
    return(true);
  }
  
  public int compareTo(Query q) {
    return(0);
  }
  
  /**
   * Opens the DVNS_RunQuery message at version 1 and writes the type id, the eight ints, the four
   * dates and the five strings in that order. It then reads both result tables from one input
   * stream, the second starting right after the last row of the first. silent only suppresses the
   * no-results message.
   */
  public void send(Comm comm, boolean silent) throws Exception {
    Transaction.log("DVNS_RunQuery", 1, "Send");
    DataOutput out = comm.getOutput("DVNS_RunQuery", 1);
    out.writeInt(_type.getType());
    out.writeInt(_intParam1);
    out.writeInt(_intParam2);
    out.writeInt(_intParam3);
    out.writeInt(_intParam4);
    out.writeInt(_intParam5);
    out.writeInt(_intParam6);
    out.writeInt(_intParam7);
    out.writeInt(_intParam8);
    out.writeUTF(DateUtils.formatSQLDateTime(_dateParam1));
    out.writeUTF(DateUtils.formatSQLDateTime(_dateParam2));
    out.writeUTF(DateUtils.formatSQLDateTime(_dateParam3));
    out.writeUTF(DateUtils.formatSQLDateTime(_dateParam4));
    out.writeUTF(_strParam1);
    out.writeUTF(_strParam2);
    out.writeUTF(_strParam3);
    out.writeUTF(_strParam4);
    out.writeUTF(_strParam5);
    DataInputStream in = comm.getInput();
    _result1 = getResult(in, 1, 1, silent);
    _result2 = getResult(in, 1, 2, silent);
  }
  
  /**
   * Scans every loaded zone, so if ids repeat the last match wins. An empty list shows an error
   * dialog and returns null. An unknown id prints a note and returns a new Central zone with id 4,
   * so id 99 in a list lacking 99 yields that zone.
   */
  public static CustomTimeZone getTimeZoneById(int id) {
    CustomTimeZone ctz = null;
    if (_zones.size() == 0) {
      MsgDlg.showError(null, "BRIGHTLEAF FAILED TO LOAD TIME ZONE DATA; PLEASE RESTART BRIGHTLEAF, TRY AGAIN,\n"
              + "AND NOTIFY SUPPORT IF THIS MESSAGE OCCURS AGAIN.");
    } else {
      for (CustomTimeZone tz : _zones) {
        if (tz.getId() == id) {
          ctz = tz;
        }
      }
      if (ctz == null) {
        System.out.println("zone id #" + id + " not found, defaulting to Central");
        ctz = new CustomTimeZone(4, "America/Chicago", "Central");
      }
    }
    return(ctz);
  }
  
  /**
   * Reads one table: the return header's detail code is the row count, and each row has one value
   * per column of the layout chosen by resultNo (1 picks R1, any other value R2). The tag in index
   * 1 decides what is read: INT and INTKEY read a four-byte int, every other known tag reads one
   * UTF string. A layout of INT then CHAR with 3 rows reads int, string three times.
   */
  public List<List<Object>> getResult(DataInput in, int version, int resultNo, boolean silent) throws Exception {
    Transaction.ReturnHeader header = Transaction.processReturnHeader(in, version);
    int rows = header.detailCode;
    // NORECORD shows an info dialog unless silent; RECORDLIMIT always shows a truncation notice
    // quoting the header's row count.
    if (!silent && header.statusCode == Transaction.StatusCode.NORECORD) {
      MsgDlg.showInfo(null, "Your query returned no results.\nPlease broaden your search and try again.", "No Results");
    }
    if (header.statusCode == Transaction.StatusCode.RECORDLIMIT) {
      MsgDlg.showError(null, "Your query returned more results than can be displayed. Only the first " + rows + " rows will be displayed.", "Report Results Truncated");
    }    
    List<String[]> l = null;
    if (resultNo == 1) {
      l = _type.getR1Struct();
    } else {
      l = _type.getR2Struct();
    }
    // The row count sizes the list; a negative count makes the ArrayList constructor throw.
    List<List<Object>> result = new ArrayList<List<Object>>(rows);
    for (int lines = 0; lines < rows; lines++) {
      List<Object> line = new ArrayList<Object>(l.size());
      for (int field = 0; field < l.size(); field++) {
        String[] s = l.get(field);
        if (s[1].equals("INT") || s[1].equals("INTKEY")) {
          line.add(new Integer(in.readInt()));
        } else if (s[1].equals("FLOAT")) {
          // FLOAT values arrive as text and are parsed by Float's String constructor, which throws
          // NumberFormatException on non-numeric text.
          line.add(new Float(in.readUTF()));
        } else if (s[1].equals("DATE")) {
          line.add(DateUtils.UTF2LocalDate(in.readUTF()));
        } else if ((s[1].equals("DATETIME") || s[1].equals("TIMESTAMP"))) {
          line.add(parseDateTime(in.readUTF()));
        } else if (s[1].equals("CHAR") || s[1].equals("CHARKEY") || s[1].equals("TEXT")) {
          line.add(in.readUTF());
        } else if (s[1].equals("MIXEDTYPE")) {
          // MIXEDTYPE text goes through RenderMixedType.render; list2String later treats each such
          // value as either a DateTime or a String.
          line.add(RenderMixedType.render(in.readUTF()));
        } else {
          // An unknown tag aborts the read, leaving the stream partway through the table.
          throw new Exception("Unknown Query DataType");
        }
      }
      result.add(line);
    }
    return(result);
  }
  
  /**
   * Expects text made of a date-time part and a zone id separated by a comma. Every non-digit is
   * stripped from the first part, so "12:34" becomes "1234", and "00" is appended before parsing
   * in the zone the id resolves to. Empty text yields null.
   */
  private DateTime parseDateTime(String dt) {
    DateTime d = null;
    if (!dt.isEmpty() && dt != null) {
      String[] s = dt.split(",");
      CustomTimeZone ctz = getTimeZoneById(Integer.parseInt(s[1].trim()));
      DateTimeZone dtz = ctz.getZone();
      s[0] = s[0].replaceAll("\\D","");
      d = DateUtils.UTF2DateTime(s[0] + "00", dtz);
    }
    return d;
  }
  
  /**
   * Shows a save dialog, then writes CSV: a heading row from the R1 column names, one quoted row
   * per line of result, and for footer types a blank line, the R2 headings and the _result2 rows.
   * Headings are written unquoted. Cancel and success both return 0, and write errors are only
   * printed.
   */
  public int saveMe(List<List<Object>> result) {
    RandomAccessFile f;
    JFileChooser fc = UIUtils.JFC(_type.toString(), "Export Report to File", ".csv", JFileChooser.SAVE_DIALOG);
    if (fc.showSaveDialog(null) == JFileChooser.CANCEL_OPTION) {
      return(0);
    }
    try {
      f = new RandomAccessFile(fc.getSelectedFile(), "rw");
      // Opening with "rw" keeps existing contents, so the file is cut to zero length before
      // writing.
      f.setLength(0);
      for (int c = 0; c < _type._r1Struct.size(); c++) {
        String[] desc = _type._r1Struct.get(c);
        f.writeBytes(desc[0]);
        if (c < _type._r1Struct.size() - 1) {
          f.writeBytes(",");
        }
      }
      f.writeBytes("\n");
      for (int line = 0; line < result.size(); line++) {
        // list2String places the "," separator between fields, and the outer quotes close the
        // first and last field, so a row of a and b is written as "a","b".
        f.writeBytes("\"" + list2String(1, result.get(line), "\",\"", false) +"\"\n");
      }
      if (_type.hasFooter()) {
        f.writeBytes("\n");
        for (int c = 0; c < _type._r2Struct.size(); c++) {
          String[] desc = _type._r2Struct.get(c);
          f.writeBytes(desc[0]);
          if (c < _type._r2Struct.size() - 1) {
            f.writeBytes(",");
          }
        }
        f.writeBytes("\n");
        for (int line = 0; line < _result2.size(); line++) {
          f.writeBytes("\"" + list2String(2, _result2.get(line), "\",\"", false) +"\"\n");
        }
      }
      f.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
    return(0);
  }
  
  /**
   * Turns one row into text using the layout chosen by rs (2 means R2, anything else R1) and each
   * column's type tag; an unknown tag gives empty text. The separator f follows every field but
   * the last. With nice set, each field plus separator is cut to the width in index 3, and every
   * field but the last is padded to width plus one: with width 5, "abc," becomes "abc," plus two
   * spaces, and "abcdefg," becomes "abcde" plus one space, losing the separator.
   */
  public String list2String(int rs, List l, String f, boolean nice) {
    StringBuffer sb;
    String sbString = "";
    for (int i = 0; i < l.size(); i++) {
      String[] s = (rs == 2 ? _type._r2Struct : _type._r1Struct).get(i);
      Object o = l.get(i);
      sb = new StringBuffer("");
      if (s[1].equals("CHAR") || s[1].equals("CHARKEY") ||s[1].equals("TEXT")) {
        sb = new StringBuffer((String)o);
      } else if (s[1].equals("DATE")) {
        sb = new StringBuffer(DateUtils.RAWSQL_TO_LD.print((LocalDate)o));
      } else if (s[1].equals("DATETIME") || s[1].equals("TIMESTAMP")) {
        sb = new StringBuffer(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print((DateTime) o));
      } else if (s[1].equals("MIXEDTYPE")) {
        if (o instanceof DateTime) {
          sb = new StringBuffer(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print((DateTime)o));
        } else {
          sb = new StringBuffer((String)o);
        }
      } else if (s[1].equals("INT") || s[1].equals("INTKEY")) {
        sb = new StringBuffer("" + ((Integer)o).intValue());
      } else if (s[1].equals("FLOAT")) {
        sb = new StringBuffer("" + ((Float)o).toString());
      }
      if (i < l.size() - 1) {
        sb.append(f);
      }
      if (nice) {
        if (sb.length() > Integer.parseInt(s[3])) {
          sb.setLength(Integer.parseInt(s[3]));
        }
        if (i < l.size() - 1) {
          for (int len = sb.length(); len <= Integer.parseInt(s[3]); len++) {
            sb.append(" ");
          }
        }
      }
      sbString += sb;
    }
    return(sbString);
  }
  
  //****************************************************************
  // Printing
  //****************************************************************
  
  private final DecimalFormat _decf = new DecimalFormat("#0.00");
  /**
   * One font render context is shared by every TextItem, so all report text is measured the same
   * way.
   */
  private final FontRenderContext _frc = TextItem.createFontRenderContext();
  /**
   * _df prints report date-times with a 12-hour clock and zone; _dfnt prints dates only.
   */
  private final DateTimeFormatter _df = DateTimeFormat.forPattern("yyyy-MM-dd hh:mm a z");           
  private final DateTimeFormatter _dfnt = DateTimeFormat.forPattern("MM/dd/yyyy");                  
  /**
   * Title, body, italic column-heading and bold second-table heading fonts.
   */
  private final Font _fontH = new Font("Sans", Font.BOLD, 9);
  private final Font _fontN = new Font("Sans", Font.PLAIN, 7);
  private final Font _fontI = new Font("Sans", Font.ITALIC, 7);
  private final Font _fontS = new Font("Sans", Font.BOLD, 7);
  
  /**
   * Next free grid row of the print layout; it starts at 3 and is advanced by getPages and
   * addHeader as items are placed.
   */
  private int _rows = 3;
  
  /**
   * Lays the report out on a landscape page whose imageable area starts 35 points in and is 72
   * points smaller than the paper, then shows a print setup dialog. A chosen printer prints the
   * book, a file destination sends it to PDF instead, and a null service with no file destination
   * prints nothing. Any failure is printed and rethrown as a PrinterException with the same
   * message.
   */
  public void print(List<List<Object>> result) throws PrinterException {
    PageFormat pf = new PageFormat();
    pf.setOrientation(PageFormat.LANDSCAPE);
    Paper p = new Paper();
    p.setImageableArea(35.0, 35.0, p.getWidth() - 72.0, p.getHeight() - 72.0);
    pf.setPaper(p);
    PrintContainer pc = new PrintContainer((_rows + 1));
    Book book;
    book = getPages(pf, pc, result);
    PrintService ps = null;
    try {
      HashPrintRequestAttributeSet ats = new HashPrintRequestAttributeSet();
      ps = PrintSetup.show(null, ats);
      // A Destination attribute means the dialog chose print-to-file, which is routed to PDF
      // output rather than the printer job.
      boolean printToFile = ats.containsKey(Destination.class);
      if (ps != null && !printToFile) {
        PrinterJob pj = PrinterJob.getPrinterJob();
        pj.defaultPage(book.getPageFormat(0));
        pj.setPageable(book);
        try {
          // A printer that cannot be set is only reported, and the job then prints to its current
          // service.
          pj.setPrintService(ps);
        } catch (Exception e) {
          System.out.println("Set printer failed!");
        }
        pj.print(ats);
      } else if (printToFile) {
        PrintToPDF.bookToPDF(null, book);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new PrinterException(e.getMessage());
    }

    return;

  }

  /**
   * Places one cell at the given grid row and column. FLOAT uses two decimals, DATE accepts either
   * a LocalDate or a DateTime, and MIXEDTYPE goes through RenderMixedType; null text prints as
   * empty. Numbers align east and other text west. INTKEY and CHARKEY columns are never drawn,
   * leaving their grid column empty.
   */
  private void addLine(PrintContainer p, List<String[]> rpt, List line, int row, int column) {
    String cell = null;
    String type = rpt.get(column)[1];

    if (type.equals("INT")) {
      cell = ((Integer)line.get(column)).toString();
    } else if (type.equals("FLOAT")) {
      // _decf prints at least one integer digit and exactly two decimals, so 3.456 prints as 3.46
      // and 0.5 as 0.50.
      cell = _decf.format(((Float)line.get(column)).floatValue());
    } else if (type.equals("DATE")) {
      Object date = line.get(column);
      cell = (date instanceof LocalDate) ? _dfnt.print((LocalDate)date) : _dfnt.print((DateTime)date);
    } else if ((type.equals("DATETIME") || type.equals("TIMESTAMP"))) {
      cell = _df.print((DateTime)line.get(column));
    } else if (type.equals("CHAR") || type.equals("TEXT")) {
      cell = (String)line.get(column);
    } else if (type.equals("MIXEDTYPE")) {
      cell = RenderMixedType.render(line.get(column));
    }
    if (cell == null) {
      cell = "";
    }
    if (!(type.equals("INTKEY") || type.equals("CHARKEY"))) {
      if (type.equals("FLOAT") || type.equals("INT")) {
        p.add(new TextItem(_fontN, _frc, cell), new PrintGBC(column, row, 1, 1, 0.0f, 0.0f, PrintGBC.EAST, PrintGBC.NONE));       
      } else {
        p.add(new TextItem(_fontN, _frc, cell), new PrintGBC(column, row, 1, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      }
    }    
  }

  /**
   * Builds the whole layout in pc and appends it to the Book. Rows go in order: header and main
   * table when result has rows, a spacer, the second table with bold headings when the type has a
   * footer and _result2 is not empty, another spacer, a totals line one row further down, then
   * possibly the signature block. columns sets the totals line width and falls back to the R2
   * size, then to 1.
   */
  private Book getPages(PageFormat pf, PrintContainer pc, List<List<Object>> result) {
    Book book = new Book();
    List<String[]> rpt;
    List line;
    int columns = 1;

    // An empty result skips the header, so no title or page number is placed.
    if (result != null && result.size() > 0) {
      rpt = _type.getR1Struct();
      _rows = addHeader(pc, pf, rpt, _rows);
      columns = rpt.size();

      Iterator i = result.iterator();
      while (i.hasNext()) {
        line = (List)i.next();
        for (int column = 0; column < rpt.size(); column++) {
          addLine(pc, rpt, line, _rows, column);
        }
        _rows++;
      }
      // An empty text item reserves a blank row between tables.
      pc.add(new TextItem(_fontN, _frc, ""), new PrintGBC(0, _rows, 1, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      _rows++;
    }
    if (getQueryType().hasFooter() && (_result2.size() > 0)) {
      rpt = _type.getR2Struct();
      if (columns == 1) {
        columns = rpt.size();
      }
      
      for (int column = 0; column < rpt.size(); column++) {
        String type = rpt.get(column)[1];
        if (!(type.equals("INTKEY") || type.equals("CHARKEY"))) {
          if (type.equals("FLOAT") || type.equals("INT")) {
            pc.add(new TextItem(_fontS, _frc, rpt.get(column)[0]), new PrintGBC(column, _rows, 1, 1, 0.0f, 0.0f, PrintGBC.EAST, PrintGBC.NONE));
          } else {
            pc.add(new TextItem(_fontS, _frc, rpt.get(column)[0]), new PrintGBC(column, _rows, 1, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
          }
        }
      }
      
      _rows++;

      Iterator i = _result2.iterator();
      while (i.hasNext()) {
        line = (List)i.next();
        for (int column = 0; column < rpt.size(); column++) {
          addLine(pc, rpt, line, _rows, column);
        }
        _rows++;
      }
      pc.add(new TextItem(_fontN, _frc, ""), new PrintGBC(0, _rows, 1, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      _rows++;
    }
    
    // The second-table count is added only when it has more than one row: 10 main rows and 3
    // footer rows give "Total Results: 10, 3".
    String s = "Total Results: " + result.size();
    if (getQueryType().hasFooter() && (_result2.size() > 1)) {
      s += ", " +_result2.size();
    }
    s += "   (Report Generated " + _df.print(new DateTime()) + ")";
    
    pc.add(new TextItem(_fontH, _frc, s), new PrintGBC(0, _rows+1, columns, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));

    /*******************************************************************/
    // Signature lines, only when all result rows share columns 4 and 5
    /*******************************************************************/
    boolean contractuallyValidReport = true;
    // With zero or one row the loop never runs and the flag stays true; otherwise every row must
    // have at least six columns.
    for (int j = 0; j < getResult1().size()-1; j++) {
      if (!getResult1().get(j).get(4).equals(getResult1().get(j+1).get(4)))
          contractuallyValidReport = false;
      
      if (!getResult1().get(j).get(5).equals(getResult1().get(j+1).get(5)))
          contractuallyValidReport = false;
    }
    // Only for query types 1 and 12.
    if (contractuallyValidReport && (getQueryType().getType() == 1 || getQueryType().getType() == 12)) {
      // The block uses fixed row offsets from _rows, with empty items spanning rows to keep gaps
      // between the text lines.
      pc.add(new TextItem(_fontN, _frc, ""), new PrintGBC(0, _rows+3, 3, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, "By signing this I verify that I have received services on these dates. I am signing this without coercion or any type of compensation."), new PrintGBC(0, _rows + 9, 10, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, ""), new PrintGBC(0, _rows+11, 5, 3, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, "Client:         _______________________"), new PrintGBC(0, _rows+15, 10, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, ""), new PrintGBC(0, _rows+17, 3, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, "Guardian:    _______________________"), new PrintGBC(0, _rows+19, 10, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, ""), new PrintGBC(0, _rows+21, 3, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, "Therapist:    _______________________"), new PrintGBC(0, _rows+23, 10, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, ""), new PrintGBC(0, _rows+25, 3, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
      pc.add(new TextItem(_fontN, _frc, "BHRS:          _______________________"), new PrintGBC(0, _rows+27, 10, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));

    }
    /*******************************************************************/
    // End of signature lines
    /*******************************************************************/
    pc.appendToBook(book, pf);
    
    return(book);
  }
  
  /**
   * Adds a title row, a nested container with the report title and a page number spanning all
   * columns, then the italic column headings and an underline rule on the next row. Returns the
   * row after the headings: starting at row 3, the title goes on 3, headings and rule on 4, and 5
   * is returned. Key columns get no heading, matching addLine.
   */
  private int addHeader(PrintContainer pc, PageFormat pf, List<String[]> rpt, int row) {
    String title = "Brightleaf Health " + _type + " report";

    PrintContainer p = new PrintContainer();
    p.add(new TextItem(_fontH, _frc, title), new PrintGBC(0, 0, 3, 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
    p.add(new PrintPageNumber(_fontH, _frc, pc), new PrintGBC(3, 0, 1, 1, 0.0f, 0.0f, PrintGBC.EAST, PrintGBC.NONE));                   
    pc.add(p, new PrintGBC(0, row, rpt.size(), 1, 0.0f, 0.0f, PrintGBC.WEST, PrintGBC.NONE));
    row++;

    for (int column = 0; column < rpt.size(); column++) {
      String type = rpt.get(column)[1];
      if (!(type.equals("INTKEY") || type.equals("CHARKEY"))) {
        if (type.equals("FLOAT") || type.equals("INT")) {
          pc.add(new TextItem(_fontI, _frc, rpt.get(column)[0]), new PrintGBC(column, row, 1, 1, 0.0f, 0.0f, PrintGBC.NORTHEAST, PrintGBC.NONE));
        } else {
          pc.add(new TextItem(_fontI, _frc, rpt.get(column)[0]), new PrintGBC(column, row, 1, 1, 0.0f, 0.0f, PrintGBC.NORTHWEST, PrintGBC.NONE));
        }
      }
    }

    // Separator line under the column headers
    pc.add(new PrintRectangle(((float)pf.getImageableWidth()), 0.5f), new PrintGBC(0, row, rpt.size(), 1, 0.0f, 0.0f, PrintGBC.SOUTH, PrintGBC.NONE));
    row++;
    return row;
  }

}
