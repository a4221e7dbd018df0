/*
 * Models one therapist's chart review, with a role and created and completed times, and shows it
 * as a four-column table row. load sends a patient id to the server and reads review records until
 * a zero therapist id. It groups them by the matching PriorAuth from the caller's list and gathers
 * the uncompleted ones into an Info. A review made locally starts flagged for adding, and complete
 * stamps the time and flags completion. send issues whichever request is pending and then clears
 * both flags.
 */
package dvns.milan.data;

import dvns.gui.table.RenderDateTimeNoTime;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ChartReview implements Serializable, TableObject
{
  private Therapist	_therapist;
  private Role		_role;
  private DateTime	_completed;
  private DateTime	_created;
  /**
   * True only for reviews built by the public constructor; send checks it before _needComplete, so
   * the add request wins.
   */
  private boolean	_needAdd;
  /**
   * Set by complete; ignored by send while _needAdd is set, because the add request already tells
   * the server whether _completed is set.
   */
  private boolean	_needComplete;

  /**
   * Chart reviews grouped by prior auth, plus the still uncompleted reviews
   */
  public static class Info implements Serializable
  {
    /**
     * Keyed by PriorAuth objects from the list given to load, so lookups depend on PriorAuth
     * equality.
     */
    public HashMap<PriorAuth, List<ChartReview>>	_map;
    /**
     * Set by load to the prior auth of the last uncompleted review read; stays null when every
     * review is completed.
     */
    private PriorAuth									 _pa;
    /**
     * Holds one uncompleted non-QA review per therapist; a later record for the same therapist
     * replaces the earlier one.
     */
    public Map<Therapist, ChartReview>				 _uncompletedReviews;
    /**
     * The last uncompleted QA review read, or null.
     */
    public ChartReview									 _uncompletedQA;

    public Info() { _map = new HashMap<PriorAuth, List<ChartReview>>();
                    _uncompletedReviews = new HashMap<Therapist, ChartReview>();
                  }

    public void setPriorAuth(PriorAuth pa) { _pa = pa; }
    public PriorAuth getPriorAuth() { return _pa; }
  }

  //-------------------------------------------------------------------------------------

  public ChartReview(Therapist therapist, Role role)
  { _therapist = therapist;
    _role = role;
    // _completed stays null until complete is called.
    _created = new DateTime();
    _needAdd = true;
  }

  //-------------------------------------------------------------------------------------

  private ChartReview(DataInput input, Session s, Therapist therapist) throws Exception
  { _therapist = therapist;
    // The role byte is 1-based, so 1 maps to REVIEW and 2 to QA; this holds only while the enum
    // order matches the ids, and a byte of 0 throws.
    _role = Role.values()[input.readByte()-1];
    // Each timestamp is a UTF string followed by a time zone id, read as completed then created;
    // this order must match the server record.
    _completed = DateUtils.UTF2DateTime(input.readUTF(), s.getTimeZoneById(input.readInt()).getZone());
    _created = DateUtils.UTF2DateTime(input.readUTF(), s.getTimeZoneById(input.readInt()).getZone());
  }

  //-------------------------------------------------------------------------------------

  public Therapist getTherapist() { return _therapist; }
  public Role getRole() { return _role; }
  public DateTime getCompleted() { return _completed; }

  //-------------------------------------------------------------------------------------

  public String toString() { return _therapist + ": " + _role; }

  //-------------------------------------------------------------------------------------

  public void complete()
  { _completed = new DateTime();
    _needComplete = true;
  }

  //-------------------------------------------------------------------------------------

  public void send(int seq, PriorAuth pa, HTTPComm comm) throws Exception
  { if(_needAdd)
    { Transaction.log("Milan_AddChartReview", 1, "Send");
      DataOutput output = comm.getOutput("Milan_AddChartReview", 1);
      output.writeInt(seq);
      output.writeInt(_therapist.getId());
      output.writeInt(pa.getId());
      output.writeByte(_role.getId());
      // Lets a review completed before its first send reach the server in one request.
      output.writeBoolean(_completed != null);
      Transaction.processReturnHeader(comm.getInput(), 1);
    }
    else if(_needComplete)
    { Transaction.log("Milan_CompleteReview", 1, "Send");
      DataOutput output = comm.getOutput("Milan_CompleteReview", 1);
      output.writeInt(pa.getId());
      output.writeInt(_therapist.getId());
      output.writeByte(_role.getId());
      Transaction.processReturnHeader(comm.getInput(), 1);
    }
    // Reached only when no request threw, so a failed send keeps its flags and can be retried.
    _needComplete = false;
    _needAdd = false;
  }

  //-------------------------------------------------------------------------------------

  public static int getTableColumnCount() { return 4; }

  //-------------------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  public static Class getTableColumnClass(int col)
  { switch(col)
    { case 0: return String.class;
      case 1: return String.class;
      case 2: return RenderDateTimeNoTime.class;
      case 3: return RenderDateTimeNoTime.class;
    }
    // Columns outside 0 to 3 fall out of the switch to here.
    throw new RuntimeException("Invalid column");
  }

  //-------------------------------------------------------------------------------------

  public static String getTableColumnName(int col)
  { switch(col)
    { case 0: return "Therapist";
      case 1: return "Role";
      case 2: return "Created";
      case 3: return "Completed";
      default: throw new RuntimeException("Invalid column");
    }
  }

  //-------------------------------------------------------------------------------------

  public Object getTableField(int col)
  { switch(col)
    { case 0: return _therapist.toString();
      case 1: return _role.toString();
      case 2: return _created;
      case 3: return _completed;
      default: throw new RuntimeException("Invalid column");
    }
  }

  //-------------------------------------------------------------------------------------

  /**
	* Loads the chart reviews of a patient, grouped by the matching prior auth
	*/
  public static Info load(int patId, Session sess, List<? extends PriorAuth> listOfPAs, HTTPComm comm) throws Exception
  { comm.getOutput("Milan_GetChartReviews", 1).writeInt(patId);
    DataInput input = comm.getInput();
    Transaction.processReturnHeader(input, 1);
    Info info = new Info();
    // A therapist id of 0 ends the list; each record goes on with a prior auth id and then the
    // fields the private constructor reads.
    for(int tId; (tId=input.readInt()) != 0; )
    { int paId = input.readInt();
      PriorAuth pa = IdUtils.find(listOfPAs, paId);
      // The whole load fails unless the prior auth found has exactly this id.
      if(pa == null || pa.getId() != paId)
        throw new Exception("PA mismatch loading ChartReview for: " + patId + ", " + paId);
      List<ChartReview> reviews = info._map.get(pa);
      if(reviews == null)
      { reviews = new ArrayList<ChartReview>();
        info._map.put(pa, reviews);
      }
      ChartReview cr = new ChartReview(input, sess, sess.getTherapist(tId));
      reviews.add(cr);
      // An uncompleted review makes its prior auth the current one in info, and QA reviews are
      // kept apart from the others.
      if(cr.getCompleted() == null)
      { info._pa = pa;
        if(cr.getRole() == Role.QA)
          info._uncompletedQA = cr;
        else
          info._uncompletedReviews.put(cr.getTherapist(), cr);
      }
    }
    return info;
  }

  //-------------------------------------------------------------------------------------

  public enum Role
  { REVIEW(1,"Review"),
    QA(2,"QA");

    private int _id;
    private String _desc;

    Role(int id, String desc)
    { _id = id;
      _desc = desc;
    }

    public int getId() { return _id; }
    public String toString() { return _desc; }
  }

}
