/*
 * Loads one CDC transaction record from the server by id and resolves each id it reads into
 * objects held by the Session and the patient's Chart. getFakePA() then repackages that record as
 * a PriorAuth so it can be handled like one. The HTTPComm given at construction is kept for later
 * date updates through setTransDate() and writeNewDate(). The static perform() sends a batch of
 * actions for several records in one request and reports any failures in error dialogs.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Gender;
import dvns.gui.MsgDlg;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class APSCDC implements Serializable
{
    private int _id;
    private int _transType;

    /**
     * Raw set numbers read from the server. The payor-set getters look them up in the session's
     * lists, and zero or less means there is no set.
     */
    private int _FPSint;
    private int _PPSint;

    private Patient _patient;
    private Payor _payor;
    private Facility _facility;

    private DateTime _transDate;
    private Therapist _therapist;
    private Gender _gender;

    private CAR _CAR;
    private ASI _ASI;
    private Basic2 _CDC;
    private Basic1 _patientInfo;

    private LocalDate _DOB;

    private Residence _residence;
    private PatientPayorSet _PPS;
    private FacilityPayorSet _FPS;

    private String _SSN;
    private APSName _name;
    private Diagnosis _diagnosis;
    private String _status;
    private String _comments;

    private Session _session;
    private CustomTimeZone _transTZ;
    private HTTPComm _comm;

    /**
     * Every field read below must stay in the exact order the server writes it, since the stream
     * carries no field tags. Chart-owned objects are found by id in the chart's lists, and
     * session-owned objects are found through the session.
     */
    public APSCDC(int id, Session session, Chart chart, HTTPComm comm) throws Exception
    {
        DataOutput output=comm.getOutput("Milan_GetAPSCDC",1);
        output.writeInt(id);

        DataInput input=comm.getInput();

        Transaction.processReturnHeader(input,1);

        _comm=comm;
        _id=id;
        _session=session;
        _patient=session.getPatient(input.readInt());
        _payor=session.getPayor(input.readInt());
        _facility=session.getFacility(input.readInt());
        _transType=input.readInt();
        _diagnosis=IdUtils.find(chart.getDiagnoses(),input.readInt());
        _patientInfo=IdUtils.find(chart.getBasic1s(),input.readInt());
        _CDC=IdUtils.find(chart.getBasic2s(),input.readInt());
        _CAR=IdUtils.find(chart.getCARs(),input.readInt());
        _ASI=IdUtils.find(chart.getASIs(),input.readInt());
        _residence=IdUtils.find(chart.getResidences(),input.readInt());
        _therapist=IdUtils.find(session.getTherapists(),input.readInt());
        _PPSint=input.readInt();
        _FPSint=input.readInt();
        _transTZ=session.getTimeZoneById(input.readInt());
        // The transaction time is parsed in the time zone sent just before it, so the zone id has
        // to be read first.
        _transDate=DateUtils.UTF2DateTime(input.readUTF(),_transTZ.getZone());

        _DOB=DateUtils.UTF2LocalDate(input.readUTF());
        _SSN=input.readUTF();
        _status=input.readUTF();
        _comments=input.readUTF();
        _name=new APSName(input);
        // The gender byte is 1-based, so 1 maps to the first Gender constant.
        _gender=Gender.values()[input.readByte()-1];
    }

    public int getId()
    {
        return _id;
    }

    public int getTransType()
    {
        return _transType;
    }

    public Patient getPatient()
    {
        return _patient;
    }

    public Payor getPayor()
    {
        return _payor;
    }

    public Facility getFacility()
    {
        return _facility;
    }

    public DateTime getTransDate()
    {
        return _transDate;
    }

    public LocalDate getDOB()
    {
        return _DOB;
    }

    public String getSSN()
    {
        return _SSN;
    }

    public Residence getResidence()
    {
        return _residence;
    }

    public APSName getName()
    {
        return _name;
    }
    
    public Gender getGender()
    {
        return _gender;
    }

    /**
     * Returns the facility's time zone, or the session user's zone when there is no facility. The
     * stored _transTZ is not used here.
     */
    public CustomTimeZone getTransDateTZ()
    {
        CustomTimeZone result=null;
        
        if (_facility==null)
        {
            result=_session.getUserCustomTZ();
        } else
        {
            result=_facility.getTimeZone();
        }

        return result;
    }

    /**
     * Scans every set and keeps the last one that matches, so a later duplicate in the session
     * list wins. The payor is matched by object identity.
     */
    public FacilityPayorSet getFacilityPayorSet(Session session)
    {
        FacilityPayorSet result=null;

        for(FacilityPayorSet set : session.getFacilityPayorSets())
        {
            if(     (_FPSint>0)
                 && (set.getFacility()==_facility.getId())
                 && (set.getSet()==_FPSint)
                 && (set.getPayor()==_payor)
              )
            {
                result=set;
            }
        }

        return result;
    }

    /**
     * Same last-match scan as the facility version, but the payor is matched by id rather than by
     * identity, and null sets or a null payor never match.
     */
    public PatientPayorSet getPatientPayorSet(Session session)
    {
        PatientPayorSet result=null;

        for(PatientPayorSet set : session.getPatientPayorSets())
        {
            if(     (set!=null)
                    && (_payor!=null)
                    && (_PPSint>0)
                    && (set.getPatient()==_patient.getId())
                    && (set.getSet()==_PPSint)
                    && (set.getPayor().getId()==_payor.getId())
                    )
            {
                result=set;
            }
        }

        return result;        
    }

    public Basic1 getPatientInfo()
    {
        return _patientInfo;
    }

    public Basic2 getCDC()
    {
        return _CDC;
    }

    public CAR getCAR()
    {
        return _CAR;
    }

    public ASI getASI()
    {
        return _ASI;
    }

    public String getStatus()
    {
        return _status;
    }

    public String getCDCComments()
    {
        return _comments;
    }

    public Diagnosis getDiagnosis()
    {
        return _diagnosis;
    }
    
    /**
     * Builds an unsaved PriorAuth of revision CDCV1 from this record. The numeric ids are zeros
     * and empty strings fill the text fields. The training flag is true only when the session
     * points at the training database.
     */
    public PriorAuth getFakePA(Session session)
    {
        return new PriorAuth(
                0
            ,   0
            ,   0
            ,   0
            ,   0
            ,   getTransDateTZ()
            ,   getTransDateTZ()
            ,   getDOB()
            ,   null
            ,   getTransDate()
            ,   null
            ,   null
            ,   getTransDate()
            ,   null
            ,   ""
            ,   ""
            ,   ""
            ,   getSSN()
            ,   null
            ,   getPayor()
            ,   null
            ,   null
            ,   null
            ,   getFacility()
            ,   null
            ,   null
            ,   null
            ,   getDiagnosis()
            ,   getResidence()
            ,   null
            ,   false
            ,   false
            ,   getName()
            ,   getGender()
            ,   getPatientPayorSet(session)
            ,   getFacilityPayorSet(session)
            ,   ""
            ,   PriorAuth.PARevision.CDCV1
            ,   null
            ,   null
            ,   getPatientInfo()
            ,   getCDC()
            ,   getCAR()
            ,   getASI()
            ,   null
            ,   null
            ,   null
            ,   getPatient()
            ,   session.getDatabase()== Session.Database.TRAINING
            ,   getTransType()
        );
    }

    /**
     * The new date and zone are stored locally before the server write. If that write fails, the
     * previous local values are put back and the error is thrown to the caller.
     */
    public void setTransDate(DateTime dateTime, CustomTimeZone timeZone) throws Exception
    {
        DateTime oldDate=_transDate;
        CustomTimeZone oldTZ=_transTZ;
        _transDate=dateTime;
        _transTZ=timeZone;

        try
        {
            writeNewDate();
        } catch(Exception e)
        {
            _transDate=oldDate;
            _transTZ=oldTZ;
            throw e;
        }
    }

    public void writeNewDate() throws Exception
    {
        DataOutput output=_comm.getOutput("Milan_APSCDCSetDate",1);

        output.writeInt(_id);
        output.writeUTF(DateUtils.formatSQLDateTime(_transDate));
        // A fixed zone id of 4 is sent when no transaction zone is set.
        output.writeInt(_transTZ==null?4:_transTZ.getId());

        Transaction.processReturnHeader(_comm.getInput(),1);
    }
    
    /**
     * One requested action for one record. perform() sends the id, the action code and the info,
     * and does not send the type.
     */
    public static class PAExtraPerformItem implements Serializable
    {
        private int _id;
        private String _info;
        private PAExtra.Type _type;
        private PAExtraPerformAction _action;
        
        public PAExtraPerformItem(int id, PAExtraPerformAction action, String info, PAExtra.Type type)
        {
            _id=id;
            _info=info;
            _action=action;
            _type=type;
        }
        
        public int getId()
        {
            return _id;
        }
        
        public String getInfo()
        {
            return _info;
        }
        
        public PAExtraPerformAction getAction()
        {
            return _action;
        }
        
        public PAExtra.Type getType()
        {
            return _type;
        }
    }
    
    /**
     * The numeric ids are what goes over the wire. The descriptions are for display only.
     */
    public enum PAExtraPerformAction
    {
        ADDCOMMENT(1,"AddComment"),
        MAKEFINAL(2,"MakeFinal"),
        RESUBMIT(3,"Resubmit"),
        HOLD(4,"Hold");
        
        private int _id;
        private String _desc;
        
        PAExtraPerformAction(int id, String desc)
        {
            _id=id;
            _desc=desc;
        }
        
        public int getId()
        {
            return _id;
        }
        
        public String toString()
        {
            return _desc;
        }
    }
    
    /**
     * Sends every item as an id, action code and info, ends the list with a zero id, then reads
     * back pairs of action name and error until the server sends a zero id. Returns true only if
     * no error came back.
     */
    public static boolean perform(List<PAExtraPerformItem> performList, Component parent, HTTPComm comm) throws Exception
    {
        DataOutput output=comm.getOutput("Milan_APSCDCAction",1);
        
        List<String> errors=new ArrayList<String>();
        
        for(PAExtraPerformItem item : performList)
        {
            output.writeInt(item.getId());
            output.writeInt(item.getAction().getId());
            output.writeUTF(item.getInfo());
        }
        
        // The zero marks the end of the list, so a real item id must never be 0.
        output.writeInt(0); // Termination
        
        DataInput input=comm.getInput();
        
        Transaction.processReturnHeader(input,1);
        
        int id=input.readInt();
        
        while(id!=0)
        {
            String action=input.readUTF();
            String error=input.readUTF();
            
            if (error.length()>0)
            {
                errors.add(action + " action for CDC number " + id + " failed: " + error);
            }
            
            id=input.readInt();
        }
        
        int count=0;
        String message="";
        
        // Errors are shown in batches of 20 per dialog
        for(String error : errors)
        {
            // With 45 errors, the 21st error shows a dialog holding the first 20 and restarts the
            // count at 1. The 41st does the same, and the check below shows the last 5.
            if (count<20)
            {
                count++;
                message=message + "\n" + error;
            } else
            {
                MsgDlg.showError(parent,message);
                count=1;
                message="\n" + error;
            }
        }
        
        // The count is above zero only if at least one error was collected, so an empty error list
        // skips the dialog and returns true.
        if (count>0)
        {
            MsgDlg.showError(parent,message);
            return false;
        }
        
        return true;
    }
}
