/*
 * Adds an active-client filter to the shared patient report screen and binds it to the
 * "PatientAging" query type. readScreen packs the on-screen filters and the session user's client
 * id into a Query. runQuery does the reverse: it clears the form, copies a saved Query's values
 * back onto the controls, empties the results and calls search.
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

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class PatientAgingReport extends PatientReport
{

  /**
   * Assigned by a field initializer, so it is still null while the superclass constructor runs and
   * exists only once super(...) returns.
   */
  private JComboBox _active       = new JComboBox(Lookup.YesNoBoth.values());

  public PatientAgingReport(ReportsPanel reportsPnl,Session session,
                               MilanIO milanIO)
  {
    super(reportsPnl,session,milanIO,getQueryType(session),0,false);

    add(new JLabel("Active Client?"), new GBC(2,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
    add(_active, new GBC(3,2,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

    defaults();
  }

  private static QueryType getQueryType(Session session)
  {
    try
    {
      return new QueryType(new ReportStruct(),"PatientAging");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  @Override
  public boolean runQuery(Query query)
  {
    // Clearing first means any filter the query doesn't match, and any null date or text, keeps
    // its cleared value rather than a leftover from the last search.
    clear();

    // Selects the entry whose id equals the stored parameter; if several match the last one wins,
    // and if none match the cleared selection stays.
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
    int active = ((Lookup.YesNoBoth)_active.getSelectedItem()).getId();

    // Argument order must stay in step with runQuery: therapist returns as intParam2, facility 4,
    // payor 5, program 6, region 7, active 8, name as strParam1 and ID text as strParam5.
    return new Query(new QueryType(new ReportStruct(),"PatientAging"),0,therapistId,
                     clientId,facilityId,payorId,programId,regionId,active,
                     _date.getDateTime(),null,null,null,_name.getText(),"","","",
                     _milanID.getText(),_session.getTimeZones());
  }

  @Override
  protected void clear()
  {
    super.clear();
    _active.setSelectedIndex(0);
  }

  @Override
  protected void defaults()
  {
    super.defaults();
    // clear picks the first YesNoBoth constant and defaults the second, so a new screen starts on
    // the second while runQuery starts from the first until intParam8 overrides it.
    _active.setSelectedIndex(1);
  }

}
