package dvns.milan.scanning.data;

import dvns.milan.data.ServiceForm;
import dvns.milan.data.Session;
import dvns.milan.reports.PrintService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Scanned Note Units are complicated mash of different fields
 * that have various values attached to them.
 */
public class QuestionSet implements Serializable
{
  public static final long serialVersionUID = 1L;
  
  private ScannableNoteUnit _snu;
  
  private List<ImageQuestion> _images;
  private List<DateTimeQuestion> _datetimes;
  private List<CharQuestion> _chars;
  private List<BooleanQuestion> _bools;
  
  private Session _session;
  
  public QuestionSet() {}
  
  
  public QuestionSet(Session session, ScannableNoteUnit snu, ServiceForm sf)
  {
    _session = session;
    _snu = snu;
    
    _images = new ArrayList<ImageQuestion>();
    _datetimes = new ArrayList<DateTimeQuestion>();
    _chars = new ArrayList<CharQuestion>();
    _bools = new ArrayList<BooleanQuestion>();

    for( PrintService.ScanItem i : sf.getItems())
    {
      switch( i.getType() ) 
      {
        case IMAGE: _images.add(new ImageQuestion(snu,i)); continue;
        case DATETIME: _datetimes.add(new DateTimeQuestion(_session,snu,i)); continue;
        case CHAR: _chars.add(new CharQuestion(snu, i)); continue;
        case BOOLEAN: _bools.add(new BooleanQuestion(snu, i)); continue;
        default: throw new RuntimeException("DO NOT KNOW WHAT TO DO WITH SCANITEM: " + i + " the type '" + i.getType() + "' is not recoginized!");
      }
    }
  }
  
  /**
   * Looks through the QuestionSet and finds the match
   * to our ScanItem there.
   * 
   * @param si
   * @return
   */
  public ImageQuestion getImageQuestion(PrintService.ScanItem si) {
    for( ImageQuestion i : _images) 
    {
      if( i.matches(si)) return i;
    }
    return null;
  }
  
  /**
   * Looks through the QuestionSet and finds the match
   * to our ScanItem there.
   * 
   * @param si
   * @return
   */
  public DateTimeQuestion getDateTimeQuestion(PrintService.ScanItem si) {
    for( DateTimeQuestion i : _datetimes) {
      if( i.matches(si)) return i;
    }
    return null;
  }
  
  /**
   * Looks through the QuestionSet and finds the match
   * to our ScanItem there.
   * 
   * @param si
   * @return
   */
  public CharQuestion getCharQustion(PrintService.ScanItem si) {
    for( CharQuestion i : _chars) {
      if( i.matches(si)) return i;
    }
    return null;
  }
  
  /**
   * Looks through the QuestionSet and finds the match
   * to our ScanItem there.
   * 
   * @param si
   * @return
   */
  public BooleanQuestion getBooleanQuestion(PrintService.ScanItem si) {
    for( BooleanQuestion i : _bools) {
      if( i.matches(si)) return i;
    }
    return null;
  }
  
  public ScannableNoteUnit getScannableNoteUnit()
  {
    return _snu;
  }
  
  /**
   * Creates a byte array representation of the questionset
   * @param questions
   * @return
   * @throws Exception
   */
  public static byte[] createByteArray(QuestionSet questions) throws Exception
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DeflaterOutputStream dos = new DeflaterOutputStream(baos);
    ObjectOutputStream oos = new ObjectOutputStream(dos);
    
    oos.writeObject(questions);
    
    oos.close();
    dos.close();
    baos.close();
    
    return baos.toByteArray();
  }
  
  public static QuestionSet readByteArray(byte[] deflatedarray) throws Exception
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(deflatedarray);
    InflaterInputStream iis = new InflaterInputStream(bais);
    ObjectInputStream ois = new ObjectInputStream(iis);
    
    QuestionSet questions = (QuestionSet) ois.readObject();
    
    ois.close();
    iis.close();
    bais.close();
    
    return questions;
  }
}
