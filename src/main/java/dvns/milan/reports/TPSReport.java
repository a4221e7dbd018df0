/*
 * Builds a Swing report panel that searches charts by facility and admission/discharge range and
 * exports chosen rows as one PDF per patient. The constructor builds the facility list, date
 * editors, result table and buttons, then applies defaults. search turns the screen into a Query,
 * runs it through MilanIO and fills the table, enabling export only when rows came back. export
 * loads a Chart for each selected row, asks for a directory, and writes a cover page, a
 * protected-health-information notice, pages for qualifying prior authorizations and pages for
 * services found by a second query. Each of those pages is drawn through a Graphics2D onto the
 * PDF.
 */
package dvns.milan.reports;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfWriter;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Report panel whose searching is driven by its own buttons; _query holds the most recent query,
 * set by clear and search.
 */
public class TPSReport extends JPanel implements Report
{
	protected Session _session;
	protected Query _query;
	protected MilanIO _milanIO;
	protected DateTimeEditor _start, _end;
	protected List<Facility> _facilities;
	protected LinkBox _facility;

	protected TableListModel _tableModel;
	protected Frame _parent;
	protected JTable _table;
	protected JButton _export, _clear, _defaults, _search;
	protected JLabel _totalRows;
	protected JComboBox _payor;
	protected ServiceIO _serviceIO;

	public TPSReport(ReportsPanel rp, Session session, MilanIO milanIO)
	{
		super();
		_session = session;
		_parent = rp.getDlgParent();
		_milanIO = milanIO;
		_serviceIO = new ServiceIO(session, milanIO);

		_totalRows = new JLabel("");
		// Index 0 holds the placeholder from Facility.getBogus(); the user's facilities follow it.
		_facilities = new ArrayList<Facility>(10);
		_facilities.add(Facility.getBogus());
		_facilities.addAll(_session.getUserFacilities());
		// Only the sublist from index 1 is sorted, so the placeholder stays first and index 0
		// keeps selecting it.
		Collections.sort(_facilities.subList(1, _facilities.size()));
		_facility = new LinkBox<Facility>(_facilities, true);

		// Both editors start empty and take their time-zone handling from the session's zone
		// settings.
		_start = new DateTimeEditor(null, null, null, false, false, false, session.isDifferentTimeZone(), "Admitted",
				session.getUserCustomTZ(), session.getFacZones());
		_end = new DateTimeEditor(null, null, null, false, false, false, session.isDifferentTimeZone(), "Discharged",
				session.getUserCustomTZ(), session.getFacZones());

		// The query type is built here only to give the table model its column structure from the
		// R1 struct.
		Query.QueryType qt = null;
		try
		{
			qt = new Query.QueryType(new ReportStruct(), "TPSReport");
		}
		catch (Exception e)
		{
		}
		_table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);

		// Middle-button detection uses the button of the click event, so a single middle click is
		// enough.
		_table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// a double-click or middle click exports the selected rows
				if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) // middle mousey
					export();
			}
		});
		_clear = new JButton(new AbstractAction("Clear")
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						clear();
					}
				});

		_defaults = new JButton(new AbstractAction("Defaults")
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						defaults();
					}
				});

		_search = new JButton(new AbstractAction("Search")
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						search();
					}
				});

		_export = new JButton(new AbstractAction("Export to PDF")
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						export();
					}
				});

		_clear.setMnemonic('C');
		_defaults.setMnemonic('D');
		_search.setMnemonic('S');
		_export.setMnemonic('P');

		// Row 0 holds the filters across two columns, row 1 the search buttons on the left and
		// export on the right, row 2 the table, which takes the vertical weight, and row 3 the
		// result count.
		setLayout(new GridBagLayout());

		JPanel p1 = new JPanel();
		p1.setLayout(new GridBagLayout());
		Insets insets = new Insets(0, 3, 0, 3);
		int i = 0;
		p1.add(new JLabel("Facility"), new GBC(i++, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, insets, 0, 0));
		p1.add(_facility, new GBC(i++, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, insets, 0, 0));
		p1.add(new JLabel("Admitted"), new GBC(i++, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, insets, 0, 0));
		p1.add(_start, new GBC(i++, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, insets, 0, 0));
		p1.add(new JLabel("Discharged"), new GBC(i++, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, insets, 0, 0));
		p1.add(_end, new GBC(i++, 0, 1, 1, 1, 0, GBC.WEST, GBC.BOTH, insets, 0, 0));

		JPanel p2 = new JPanel();
		p2.add(_search);
		p2.add(_defaults);
		p2.add(_clear);

		JPanel p3 = new JPanel();
		p3.add(_export);

		JScrollPane scroll = new JScrollPane(_table);

		JPanel p4 = new JPanel();
		p4.add(_totalRows);

		int y = 0;
		add(p1, new GBC(0, y++, 2, 1, 0, 0, GBC.WEST, GBC.BOTH, insets, 0, 0));
		add(p2, new GBC(0, y, 1, 1, 0, 0, GBC.WEST, GBC.NONE, insets, 0, 0));
		add(p3, new GBC(1, y++, 1, 1, 0, 0, GBC.EAST, GBC.NONE, insets, 0, 0));
		add(scroll, new GBC(0, y++, 2, 1, 1, .5, GBC.WEST, GBC.BOTH, insets, 0, 0));
		add(p4, new GBC(1, y++, 3, 1, 0, 0, GBC.EAST, GBC.NONE));

		// Runs last because clear touches _export, _table's model and the editors, which must
		// already exist.
		defaults();
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	/**
	 * The callback is ignored; this panel reports nothing back.
	 */
	@Override
	public void setCallBack(CallBack cb)
	{
	}

	/**
	 * Always answers false and ignores the given query; searches run only through search().
	 */
	@Override
	public boolean runQuery(Query query)
	{
		return false;
	}

	// /////////////////////////////////////////////////////////
	// PRIVATE
	// /////////////////////////////////////////////////////////

	private Query readScreen() throws Exception
	{
		// The id of the selected facility, so the placeholder at index 0 gives its own id.
		int facId = _facility.getSelectedItemId();

		// Only the facility and the two date-times come from the screen; the other ids are zero
		// and the string filters empty.
		return new Query(new Query.QueryType(new ReportStruct(), "TPSReport"), 0, facId, 0, 0, 0, 0, 0, 0, _start.getDateTime(),
				_end.getDateTime(), null, null, "", "", "", "", "", _session.getTimeZones());
	}

	private void clear()
	{
		// Resets to the bogus query so no earlier search stays attached to the panel.
		_query = Query.getBogus();
		_facility.setSelectedIndex(0);
		_start.setDateTime(null);
		_end.setDateTime(null);
		_totalRows.setText("");
		_tableModel.setValues(new ArrayList<List<Object>>());
		// Two entries means the placeholder plus a single real facility, so that facility is
		// preselected.
		if (_facilities.size() == 2)
			_facility.setSelectedIndex(1);
		_export.setEnabled(false);
	}

	/**
	 * Clears everything, then sets only the admission start to fourteen days before now, leaving
	 * the discharge bound empty.
	 */
	private void defaults()
	{
		clear();
		MutableDateTime mdt = new MutableDateTime();
		mdt.addDays(-14);
		_start.setDateTime(mdt.toDateTime());
	}

	/** perform a search */
	public void search()
	{
		// Starts empty so that a failed query still clears the table and leaves export disabled.
		List<List<Object>> result1 = new ArrayList<List<Object>>();
		try
		{
			// construct a query from the UI information
			try
			{
				_query = readScreen();
			}
			catch (Exception e)
			{
				MsgDlg.showError(this, e.getMessage());
				// An invalid screen shows the message and returns before the table is touched.
				return;
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_milanIO.runQuery(_query, false);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			result1 = _query.getResult1();
		}
		catch (Exception e)
		{
			// The wait cursor is reset here too, because the exception skips the reset after
			// runQuery.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(_parent, e);
		}

		_totalRows.setText("");
		_tableModel.setValues(result1);
		_export.setEnabled(false);
		// For example, three returned rows enable export and show "Results: 3"; zero rows keep it
		// disabled with an empty label.
		if (result1.size() > 0)
		{
			_export.setEnabled(true);
			_totalRows.setText("Results: " + result1.size());
		}
	}

	private void export()
	{
		// With no rows selected the chooser still appears, but the chart list is empty and no file
		// is written.
		int[] rows = _table.getSelectedRows();
		List<Chart> charts = new ArrayList<Chart>();
		// These wide bounds serve as the prior-authorization filter range and as the service
		// query's date range.
		LocalDate dateStart = new LocalDate(1900, 1, 1);
		LocalDate dateEnd = new LocalDate(9999, 12, 31);
		try
		{
			for (int r = 0; r < rows.length; r++)
			{
				// Column 0 of each selected row is read as the chart id passed to the session.
				int id = (Integer) _tableModel.getValueAt(rows[r], 0);
				charts.add(_session.getChart(_milanIO, id));
			}
			// make them choose a directory location for printing
			JFileChooser fc = UIUtils.JFC("", "Export Report to Local Directory", "", 0);
			int ret = fc.showSaveDialog(this);
			if (ret != JFileChooser.APPROVE_OPTION)
				return;
			// The chosen file is used as the output directory.
			File dir = fc.getSelectedFile();
			for (Chart chart : charts)
			{
				// Non-word characters are stripped from the patient's name, so a name "Ann B" with
				// id 42 gives "Milan-AnnB-42.pdf".
				String filename = dir.getPath() + "/Milan-" + chart.getPatient().toString().replaceAll("[\\W]", "")
						+ "-" + chart.getPatient().getId() + ".pdf";
				File file = new File(filename);
				// The chooser's selected file is reused as the target the output stream opens
				// below.
				fc.setSelectedFile(file);
				System.out.println("Chart: " + chart);
				System.out.println("Chart PT ID: " + chart.getPatient().getId());
				if (file.exists())
				{
					int resp = JOptionPane.showConfirmDialog(this, "Replace file named \"" + filename + "\"?", "Confirm",
							JOptionPane.YES_NO_OPTION);
					// Declining the replacement returns from export, so remaining charts are not
					// exported while files already written stay.
					if (resp != JOptionPane.YES_OPTION)
						return;
				}
				// Generate Chart summary info.
				FileOutputStream out = new FileOutputStream(fc.getSelectedFile());
				// The finally block closes the stream even when building the PDF throws.
				try
				{
				// Step 1: Create a Document.
				Document document = new Document(PageSize.LETTER);
				// Step 2: Get a PdfWriter
				PdfWriter writer = PdfWriter.getInstance(document, out);
				// Step 3: Open the document
				document.open();
				// One font mapper is shared by every Graphics2D created on this document.
				DefaultFontMapper mapper = new DefaultFontMapper();

				// Initialize document info
				String user = _session.getUser().getClient().getTitle();
				String patientStr = chart.getPatient().toString();
				int patient = chart.getPatient().getId();

				// The export time uses the JVM's default zone.
				LocalDateTime now2 = DateTime.now().withZone(DateTimeZone.getDefault()).toLocalDateTime();
				String nowStr = DateTimeFormat.forPattern("MMMM-dd-yyyy HH:mm:ss").print(now2);
				String phi = "This document contains protected health information subject to the provisions\n"
								+ "of the Health Insurance Portability and Accountability Act of 1996 (HIPAA).\n"
								+ "Unauthorized disclosure and/or other misuse of this information is strictly prohibited.";

				// The title page carries the client title, patient name and id, and the export
				// time.
				document.add(new Paragraph(user + "\n\n\n\n" + "Treatment" + "Plan/Service Report for:\n" + patientStr
						+ " (Milan ID " + patient + ")\n\n" + "Exported on " + nowStr + "\n" + "from Milan Medical",
						FontFactory.getFont(FontFactory.HELVETICA, 24, Font.BOLDITALIC, new Color(0x0, 0x0, 0x0))));

				document.add(new Paragraph("\n\n\n\n\n" + phi, FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD,
						new Color(0x0, 0x0, 0x0))));

				// A prior authorization is printed only when it has an effective date, its
				// effective or expiry date lies strictly inside the range, it is not PREAUTH, its
				// program type is OPBH or IPBH, and its treatment-plan requirement is nonzero.
				if (!chart.getPAs().isEmpty())
				{
					for (PriorAuth pa : chart.getPAs())
					{
						if (pa.getEffective() == null)
							continue;
						// Either the effective date or a non-null expiry strictly after the lower
						// bound keeps it; the next check mirrors this for the upper bound.
						if (!(pa.getEffective().toLocalDate().isAfter(dateStart)
								|| (pa.getExpires() != null && pa.getExpires().isAfter(dateStart))))
							continue;
						if (!(pa.getEffective().toLocalDate().isBefore(dateEnd)
								|| (pa.getExpires() != null && pa.getExpires().isBefore(dateEnd))))
							continue;
						if (pa.getPAType() == PriorAuth.PAType.PREAUTH)
							continue;
						if (!pa.getProgramType().isOPBH() && !pa.getProgramType().isIPBH())
							continue;
						if (pa.getTxPlanReq() == 0)
							continue;
						// Print the prior authorization pages
						try
						{
							// Each printable page gets a fresh PDF page and a Graphics2D sized to
							// its PageFormat; a failure adds an error page and continues with the
							// next authorization.
							PrintPriorAuth prn = new PrintPriorAuth(_session, chart, pa);
							for (int i = 0; i < prn.getNumberOfPages(); i++)
							{
								document.newPage();
								PageFormat pf = prn.getPageFormat(i);
								Graphics2D g2d = writer.getDirectContent().createGraphics((float) pf.getWidth(),
										(float) pf.getHeight(), mapper);
								prn.getPrintable(i).print(g2d, pf, i);
								g2d.dispose();
							}
						}
						catch (Exception ex)
						{
							document.newPage();
							document.add(new Paragraph("\n\n\nPA #" + pa.getId()
									+ " could not be printed due to the following error:\n" + ex.getMessage()));
						}
					}
				}

				// Print the patient's services
				List<Service> services = new ArrayList<Service>();
				try
				{
					ServiceIO sio = new ServiceIO(_session, _milanIO);
					services = new ArrayList<Service>();
					Query.QueryType q0 = new Query.QueryType(new ReportStruct(), "NoteDetailAdmin");
					System.out.println("Patient Chart ID:" + chart.getPatient().getId());
					// The NoteDetailAdmin query is keyed by the patient id and bounded by the same
					// wide date range.
					Query query = new Query(q0, chart.getPatient().getId(), 0, 0, 0, 0, 0, 0, 1, null, null, dateStart.toDateTimeAtStartOfDay(), dateEnd.toDateTimeAtStartOfDay(), "", "", "", "", "", _session.getTimeZones());
					System.out.println("Query: " + query);
					_milanIO.runQuery(query, true);
					List<List<Object>> result1 = query.getResult1();
					if(result1.size() >0)
					{
						List<Integer> svcIds = new ArrayList<Integer>();
						for (int i = 0; i < result1.size(); i++)
							services.add(sio.loadService(Integer.parseInt(result1.get(i).get(1).toString())));
						for (Service service : services)
						{
							try
							{
								// Services are rendered the same way as authorizations, with an
								// error page replacing any service that fails.
								PrintService prn = new PrintService(_session, chart, service);
								for (int i = 0; i < prn.getNumberOfPages(); i++)
								{
									document.newPage();
									PageFormat pf = prn.getPageFormat(i);
									Graphics2D g2d = writer.getDirectContent().createGraphics((float) pf.getWidth(),
											(float) pf.getHeight(), mapper);
									prn.getPrintable(i).print(g2d, pf, i);
									g2d.dispose();
								}
							}
							catch (Exception ex)
							{
								document.newPage();
								document.add(new Paragraph("\n\n\nService #" + service.getId()
										+ " could not be printed due to the following error:\n" + ex.getMessage()));
							}
						}
					}
				}
				catch (Exception e)
				{
					// Errors while loading services add an error page and are logged to the console,
					// so the PDF is still closed with whatever pages were already written.
					e.printStackTrace();
					// A failure here ends service output for this chart, but the document is still
					// closed below.
					document.newPage();
					document.add(new Paragraph("\n\n\nServices could not be printed due to the following error:\n"
							+ e.getMessage()));
				}

				// Step 5: Close the document.
				document.close();
				writer.close();
				}
				finally
				{
					out.close();
				}
			}
		}
		catch (Exception e)
		{
			// Failures loading charts, opening a file or writing a PDF show one error dialog and
			// stop the remaining charts.
			MsgDlg.showException(this, e, "Print Error");
		}
	}
}
