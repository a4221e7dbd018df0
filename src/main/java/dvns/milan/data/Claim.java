/*
 * Holds one claim, keyed by claim id and sequence, with its status, payor, patient, facility,
 * dates, diagnosis, prior auth id, services and items. It is either built from given values or
 * fetched with Milan_GetClaim. The fetch reads the header fields, then service rows until a
 * non-positive id, then item ids until a non-positive one, and builds each ClaimItem from its id
 * using the same connection. Services are untyped rows laid out as getServiceStruct describes.
 * perform sends a batch of claim actions and shows the failures in dialogs of up to 20 lines.
 */
package dvns.milan.data;

import dvns.gui.MsgDlg;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Claim implements Serializable
{
  private int			_id;
  private int			_claimSeq;
  private int			_fps;
  private int			_pps;
  private int			_paId;
  private LocalDate	_start;
  private LocalDate	_stop;
  private Payor		_currPayor;
  private DiagCode		_diagCode;
  private ClaimStatus	_claimStatus;
  private Patient		_patient;
  private Facility		_facility;
  private List<ClaimItem>		_items;
  /**
   * Each inner list follows getServiceStruct order: int flags, id, 1-based Rv, therapist text,
   * service text, status, formatted start, flags and minutes.
   */
  private List<List<Object>>	_services;			// List of Services (data structs)

  public Claim(int claim, int clmSeq, int fps, int pps, int vpaId, ClaimStatus cs, Payor p, Patient pt, Facility f, DiagCode diag, LocalDate start, LocalDate stop, List<ClaimItem> list, List<List<Object>> svcs)
  { _id = claim;
    _paId = vpaId;
    _claimSeq = clmSeq;
    _fps = fps;
    _pps = pps;
    _diagCode = diag;
    _claimStatus = cs;
    _currPayor = p;
    _patient = pt;
    _facility = f;
    _start = start;
    _stop = stop;
    _items = list;
    _services = svcs;
  }

  //-------------------------------------------------------------------------------------

  public Claim(int claim, int clmSeq, Session s, HTTPComm comm) throws Exception
  { DataOutput output = comm.getOutput("Milan_GetClaim", 1);
    output.writeInt(claim);
    output.writeInt(clmSeq);
    DataInput input = comm.getInput();
    // A NORECORD status becomes a user-facing exception before any field is read.
    if(Transaction.processReturnHeader(input, 1).statusCode == Transaction.StatusCode.NORECORD)
      throw new Exception("Your query returned no results. Please broaden your search and try again.");
    _id = claim;
    _claimSeq = clmSeq;
    _fps = input.readInt();
    _pps = input.readInt();
    // The status byte is 1-based; for example 3 maps to APPROVED.
    _claimStatus = ClaimStatus.values()[input.readByte()-1];
    _currPayor = s.getPayor(input.readInt());
    _patient = s.getPatient(input.readInt());
    _facility = s.getFacility(input.readInt());
    _start = DateUtils.UTF2LocalDate(input.readUTF());
    _stop = DateUtils.UTF2LocalDate(input.readUTF());
    _diagCode = s.getDiagCode(input.readInt());
    _paId = input.readInt();
    _services = new ArrayList<List<Object>>();
    for(int sId; (sId=input.readInt()) > 0; )
    { List<Object> service = new ArrayList<Object>(getServiceStruct().size());
      service.add(new Integer(input.readInt()));  // svcIntFlags
      service.add(new Integer(sId));
      // The incoming value is stored plus one, so 0 becomes 1.
      service.add(new Integer(input.readInt()+1)); // Expects 1-based
      service.add(s.getTherapist(input.readInt()).toString());
      service.add(s.getCodeGroup(input.readInt()).toString());
      service.add(input.readUTF());
      // Start is read as a UTF string plus a time zone id, then printed with its zone in the
      // report format.
      DateTime start = DateUtils.UTF2DateTime(input.readUTF(), s.getTimeZoneById(input.readInt()).getZone());
      service.add(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(start));
      service.add(input.readUTF());
      // Stored as a float of the integer over 60; for example 90 becomes 1.5.
      service.add(new Float(input.readInt()/60f));
      _services.add(service);
    }
    // All item ids are read before any ClaimItem is built, so each ClaimItem, which receives comm,
    // is built only after this response is fully read.
    List<Integer> list = new ArrayList<Integer>();
    for(int item; (item=input.readInt()) > 0; )
      list.add(new Integer(item));
    _items = new ArrayList<ClaimItem>(list.size());
    for(Integer i : list)
      _items.add(new ClaimItem(i.intValue(), s, comm));
  }

  //-------------------------------------------------------------------------------------

  public static void perform(List<List<Object>> actions, Component parent, HTTPComm comm) throws Exception
  { DataOutput output = comm.getOutput("Milan_ClaimAction", 1);
    List<String> errs = new ArrayList<String>();
    for(List<Object> l : actions)
    { output.writeInt((Integer)l.get(0));
      output.writeInt((Integer)l.get(1));
      output.writeUTF((String)l.get(2));
    }
    output.writeInt(0);
    DataInput input = comm.getInput();
    Transaction.processReturnHeader(input, 1);
    for(int claim; (claim=input.readInt()) != 0; )
    { String action = input.readUTF();
      String msg = input.readUTF();
      if(msg.length() > 0)
        errs.add(action + " action for " + claim + " failed: " + msg);
    }
    // Errors are shown in batches of 20 per dialog
    int windowSz = 0;
    String err = "";
    for(String s : errs)
    { if(windowSz < 20)
      { windowSz++;
        err += ("\n" + s);
        continue;
      }
      MsgDlg.showError(parent, err);
      windowSz = 1;
      err = "\n" + s;
    }
    if(windowSz > 0)
      MsgDlg.showError(parent, err);
  }
  
  //-------------------------------------------------------------------------------------

  public int getClaim() { return _id; }
  public int getClaimSeq() { return _claimSeq; }
  public int getPPS() { return _pps; }
  public int getFPS() { return _fps; }
  public int getPriorAuth() { return _paId; }
  public LocalDate getStop() { return _stop; }
  public LocalDate getStart() { return _start; }
  public Payor getCurrPayor() { return _currPayor; }
  public DiagCode getDiagCode() { return _diagCode; }
  public ClaimStatus getClaimStatus() { return _claimStatus; }
  public Patient getPatient() { return _patient; }
  public Facility getFacility() { return _facility; }
  public String toString() { return _id + " " + _claimStatus; }
  public List<ClaimItem> getItems() { return _items; }
  public List<List<Object>> getServices() { return _services; }
  public void setStatus(ClaimStatus cs) { _claimStatus = cs; }
  
  //-------------------------------------------------------------------------------------

  public static List<String[]> getServiceStruct()
  { List<String[]> struct = new ArrayList<String[]>();
    struct.add(new String[] {"IntFlags","INTKEY","40","8"});
    struct.add(new String[] {"Id","INT","80","10"});
    struct.add(new String[] {"Rv","INT","40","3"});
    struct.add(new String[] {"Therapist","CHAR","180","18"});
    struct.add(new String[] {"Service","CHAR","320","32"});
    struct.add(new String[] {"Status","CHAR","80","8"});
    struct.add(new String[] {"Start","CHAR","180","18"});
    struct.add(new String[] {"Flags","CHAR","50","5"});
    struct.add(new String[] {"Minutes","FLOAT","80","8"});
    return struct;
  }

  //-------------------------------------------------------------------------------------

  public enum ClaimStatus
  { DEFUNCT(1,"Defunct"),
    HOLD(2,"Hold"),
    APPROVED(3,"Approved"),
    POSTED(4,"Posted"),
    BILLED(5,"Billed"),
    USERWAIT(6,"UserWait"),
    FINAL(7,"Final"),
    AGING(8,"Aging");

    private int _id;
    private String _desc;


    ClaimStatus(int id, String desc)
    { _id = id;
      _desc = desc;
    }

    public int getId() { return _id; }
    public String toString() { return _desc; }
  }   
}
