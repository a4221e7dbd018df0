/*
 * Loads the chart reviews for one role from the server, each a therapist, a patient and a creation
 * time, and shows them as three-column table rows. Instances come only from load, which reads
 * records until a zero therapist id and sorts them oldest first by creation time.
 */
package dvns.milan.data;

import dvns.gui.table.RenderDateTimeNoTime;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class ChartReview2 implements Serializable, TableObject, HasPatient, Comparable<ChartReview2>
{
  private Therapist _therapist;
  private Patient	_patient;
  private DateTime	_created;

  private ChartReview2(Therapist therapist, Patient patient, DateTime created)
  { _therapist = therapist;
    _patient = patient;
    _created = created;
  }

  public String toString() { return _therapist + ": " + _patient; }

  public Patient getPatient() { return _patient; }

  //-------------------------------------------------------------------------------------

  public int compareTo(ChartReview2 o)	{ return _created.compareTo(o._created); }

  //-------------------------------------------------------------------------------------

  public static int getTableColumnCount()	{ return 3; }

  //-------------------------------------------------------------------------------------

  public static Class getTableColumnClass(int col)
  { switch(col)
    { case 0: return String.class;
      case 1: return String.class;
      case 2: return RenderDateTimeNoTime.class;
    }
    // Columns outside 0 to 2 fall out of the switch to here.
    throw new RuntimeException("Invalid column");
  }

  //-------------------------------------------------------------------------------------

  public static String getTableColumnName(int col)
  { switch(col)
    { case 0: return "Therapist";
      case 1: return "Client";
      case 2: return "Created";
      // Unlike the other column methods, an unknown column returns text instead of throwing.
      default: return "Invalid column";
    }
  }

  //-------------------------------------------------------------------------------------

  public Object getTableField(int col)
  { switch(col)
    { case 0: return _therapist.toString();
      case 1: return _patient.toString();
      case 2: return _created;
      default: return "Invalid column";
    }
  }

  //-------------------------------------------------------------------------------------

  /**
	* Loads the chart reviews for the given role, sorted by creation time
	*/
  public static List<ChartReview2> load(ChartReview.Role role, Session sess, HTTPComm comm) throws Exception
  { comm.getOutput("Milan_GetUserChartReviews", 1).writeByte(role.getId());
    DataInput input = comm.getInput();
    Transaction.processReturnHeader(input, 1);
    List<ChartReview2> uncompleted = new ArrayList<ChartReview2>();
    // Each record is therapist id, patient id, created string and time zone id; Java evaluates the
    // arguments left to right, so the reads happen in that order.
    for(int tId; (tId=input.readInt()) != 0; )
      uncompleted.add(new ChartReview2(sess.getTherapist(tId), sess.getPatient(input.readInt()), DateUtils.UTF2DateTime(input.readUTF(), sess.getTimeZoneById(input.readInt()).getZone())));
    // Sorts using compareTo, so the earliest created review comes first.
    Collections.sort(uncompleted);
    return uncompleted;
  }

}
