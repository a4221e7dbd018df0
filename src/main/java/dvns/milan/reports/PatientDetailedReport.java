/*
 * Extends the shared patient report screen with an active-client filter and three "extra result"
 * combos, bound to the "Patient" query type. readScreen turns each chosen extra-result display
 * name into the token placed in the Query, alongside the selected filter ids, date, name and ID
 * text. runQuery restores a saved Query onto the filters, resets the results and calls search.
 * clear and defaults extend the superclass versions for the added combos.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class PatientDetailedReport extends PatientReport
{

  private JComboBox _active;
  private JComboBox _extra1;
  private JComboBox _extra2;
  private JComboBox _extra3;

  /**
   * Display names offered in each extra-result combo; the constructor sorts this array in place,
   * so indices used in clear refer to sorted order, not the order written here.
   */
  private String[] _extraFields = new String[] {"RName",
                                                "Patient1",
                                                "Patient2",
                                                "Admitted",
                                                "Discharged",
                                                "Post Discharge Contact",
                                                "Address",
                                                "Guardian",
                                                "GuardianshipType",
                                                "SSN",
                                                "Phone",
                                                "DOB",
                                                "Misc",
                                                "Flags",
                                                "Race",
                                                "QATherapist",
                                                "Alerts",
                                                "CDCAlert",
                                                "Comments",
                                                "Client Rights Updated",
                                                "Estimated Discharge Date",
                                                "Primary Axis I Diagnosis",
                                                "Referral Type"};

  public PatientDetailedReport(ReportsPanel reportsPnl,Session session,
                               MilanIO milanIO)
  {
    super(reportsPnl,session,milanIO,getQueryType(session),0,false);

    // Must run before the combos are built so they list names alphabetically; with these 23 names,
    // index 5 is Comments, 7 is Discharged and 20 is Race.
    Arrays.sort(_extraFields);

    _extra1 = new JComboBox(_extraFields);
    _extra2 = new JComboBox(_extraFields);
    _extra3 = new JComboBox(_extraFields);
    // Created after super(...) returns; defaults below needs _active to exist before it sets its
    // index.
    _active = new JComboBox(Lookup.YesNoBoth.values());

    add(new JLabel("Active Client?"), new GBC(2,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_active, new GBC(3,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(new JLabel("Extra Result 1 "),        new GBC(0,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_extra1, new GBC(1,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(new JLabel("Extra Result 2 "),        new GBC(2,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_extra2, new GBC(3,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(new JLabel("Extra Result 3 "),        new GBC(4,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_extra3, new GBC(5,3,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

    defaults();
  }

  /**
   * Any exception while building the query type is swallowed and null is handed to the superclass.
   */
  private static QueryType getQueryType(Session session)
  {
    try
    {
      return new QueryType(new ReportStruct(),"Patient");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  @Override
  public boolean runQuery(Query query)
  {
    // Clearing first leaves unmatched filters and null date or text at their cleared values; the
    // three extra combos aren't read from the query, so they stay at clear's picks.
    clear();

    // Selects the entry whose id equals the stored parameter; if several match the last one wins.
    for (int i=0;i<_therapist.getItemCount();i++)
    {
      if (query.getIntParam2()==((Therapist)_therapist.getItemAt(i)).getId()) _therapist.setSelectedIndex(i);
    }
    for (int i=0;i<_facility.getItemCount();i++)
    {
      if (query.getIntParam4()==((Facility)_facility.getItemAt(i)).getId()) _facility.setSelectedIndex(i);
    }
    for (int i=0;i<_payor.getItemCount();i++)
    {
      if (query.getIntParam5()==((Payor)_payor.getItemAt(i)).getId()) _payor.setSelectedIndex(i);
    }
    for (int i=0;i<_program.getItemCount();i++)
    {
      if (query.getIntParam6()==((Program)_program.getItemAt(i)).getId()) _program.setSelectedIndex(i);
    }
    for (int i=0;i<_region.getItemCount();i++)
    {
      if (query.getIntParam7()==((Region)_region.getItemAt(i)).getId()) _region.setSelectedIndex(i);
    }
    for (int i=0;i<_active.getItemCount();i++)
    {
      if (query.getIntParam8()==((Lookup.YesNoBoth)_active.getItemAt(i)).getId()) _active.setSelectedIndex(i);
    }

    if (query.getDateParam1()!=null) _date.setDateTime(query.getDateParam1());
    if (query.getStrParam1()!=null)
    {
      _name.setText(query.getStrParam1());
    }
    if (query.getStrParam5()!=null)
    {
      _milanID.setText(query.getStrParam5());
    }

    // Empties the previous results and disables view and print before search runs; search's
    // outcome is returned.
    _totalRows.setText("Results: 0");
    _tableModel.setValues(new ArrayList());
    _view.setEnabled(false);
    _print.setEnabled(false);

    return search();
  }


  @Override
  protected Query readScreen() throws Exception
  {
    int payorId = ((Payor)_payor.getSelectedItem()).getId();
    int clientId = _session.getUser().getClient().getId();
    int regionId = ((Region)_region.getSelectedItem()).getId();
    int programId = ((Program)_program.getSelectedItem()).getId();
    int therapistId = _therapist.getSelectedItemId();
    int facilityId = _facility.getSelectedItemId();
    // Each cast assumes a selection exists; an empty combo makes getSelectedItem return null and
    // the following call throw, which propagates to the caller.
    int active = ((Lookup.YesNoBoth)_active.getSelectedItem()).getId();
    // Five display names contain spaces and map to fixed tokens; every other name is sent
    // unchanged, e.g. "Referral Type" becomes "ReferralType" while "SSN" stays "SSN". The same
    // chain repeats for extra2 and extra3, so a new spaced name must be added to all three.
    String extra1;
    if (((String)_extra1.getSelectedItem()).equals("Post Discharge Contact"))
    {
      extra1 = "PostDischarge";
    }
    else if (((String)_extra1.getSelectedItem()).equals("Client Rights Updated"))
    {
      extra1 = "Rights";
    }
    else if (((String)_extra1.getSelectedItem()).equals("Estimated Discharge Date"))
    {
      extra1 = "DisDate";
    }
    else if (((String)_extra1.getSelectedItem()).equals("Primary Axis I Diagnosis"))
    {
      extra1 = "PriDiagnosis";
    }
    else if (((String)_extra1.getSelectedItem()).equals("Referral Type"))
    {
      extra1 = "ReferralType";
    }
    else
    {
      extra1 = (String)_extra1.getSelectedItem();
    }
    String extra2;
    if (((String)_extra2.getSelectedItem()).equals("Post Discharge Contact"))
    {
      extra2 = "PostDischarge";
    }
    else if (((String)_extra2.getSelectedItem()).equals("Client Rights Updated"))
    {
      extra2 = "Rights";
    }
    else if (((String)_extra2.getSelectedItem()).equals("Estimated Discharge Date"))
    {
      extra2 = "DisDate";
    }
    else if (((String)_extra2.getSelectedItem()).equals("Primary Axis I Diagnosis"))
    {
      extra2 = "PriDiagnosis";
    }
    else if (((String)_extra2.getSelectedItem()).equals("Referral Type"))
    {
      extra2 = "ReferralType";
    }
    else
    {
      extra2 = (String)_extra2.getSelectedItem();
    }
    String extra3;
    if (((String)_extra3.getSelectedItem()).equals("Post Discharge Contact"))
    {
      extra3 = "PostDischarge";
    }
    else if (((String)_extra3.getSelectedItem()).equals("Client Rights Updated"))
    {
      extra3 = "Rights";
    }
    else if (((String)_extra3.getSelectedItem()).equals("Estimated Discharge Date"))
    {
      extra3 = "DisDate";
    }
    else if (((String)_extra3.getSelectedItem()).equals("Primary Axis I Diagnosis"))
    {
      extra3 = "PriDiagnosis";
    }
    else if (((String)_extra3.getSelectedItem()).equals("Referral Type"))
    {
      extra3 = "ReferralType";
    }
    else
    {
      extra3 = (String)_extra3.getSelectedItem();
    }

    // Argument order must stay in step with runQuery: therapist returns as intParam2, facility 4,
    // payor 5, program 6, region 7, active 8, name as strParam1 and ID text as strParam5, with the
    // three extra tokens in the slots between them.
    return new Query(new QueryType(new ReportStruct(),"Patient"),0,therapistId,
                     clientId,facilityId,payorId,programId,regionId,active,
                     _date.getDateTime(),null,null,null,_name.getText(),extra1,
                     extra2,extra3,_milanID.getText(),_session.getTimeZones());
  }

  @Override
  protected void clear()
  {
    super.clear();
    _active.setSelectedIndex(0);
    // These indices pick Race, Discharged and Comments from the sorted list; adding or renaming a
    // field shifts them.
    _extra1.setSelectedIndex(20);
    _extra2.setSelectedIndex(7);
    _extra3.setSelectedIndex(5);
  }

  @Override
  protected void defaults()
  {
    super.defaults();
    // Overrides clear's first YesNoBoth constant with the second, so a newly built screen starts
    // there while runQuery starts from the first until intParam8 is applied.
    _active.setSelectedIndex(1);
  }

}
