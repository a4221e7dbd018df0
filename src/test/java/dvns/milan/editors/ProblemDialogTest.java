/*
 * Opens ProblemDialog by reflection on the first problem of plan 1 in chart 1 of an admin session.
 * It then checks, through the private _area combo box and _name text area, that the dialog shows
 * the Other skill area and the problem's own name. The seeded problem's name and its first
 * objective's method label are asserted first, so a change in the seeded data fails before the
 * dialog is built.
 */
package dvns.milan.editors;

import static org.junit.Assert.*;

import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.milan.io.MilanIO;
import dvns.server.StubFixture;

import java.awt.Frame;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.joda.time.LocalDate;
import org.junit.Test;

/**
 * A problem of a plan outside behavioral health opens on the "Other" skill area (id 27) with its
 * own name, as the plan's table shows it; its objective's method 1 reads "None", as the client takes it.
 */
public class ProblemDialogTest
{
	/**
	 * Reads the named private field of ProblemDialog from o; a wrong name throws
	 * NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = ProblemDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void problemOutsideBehavioralHealthOpensOnOtherWithItsName() throws Exception
	{
		StubFixture fx = new StubFixture();
		try
		{
			MilanIO io = fx.io();
			Session s = fx.login(io, "admin", "admin");
			Chart chart = s.getChart(io, 1);
			Problem p = null;
			// If no plan has id 1, p stays null and the next line fails with NullPointerException
			// rather than an assertion.
			for (TxPlan t : chart.getTxPlans())
				if (t.getId() == 1)
					p = t.getProblems().get(0);
			assertEquals("Coping Skills", p.getName());
			assertEquals("None", p.getObjectives().get(0).getTxMethod().getLabel());
			Constructor<ProblemDialog> c = ProblemDialog.class.getDeclaredConstructor(Frame.class, Session.class,
					MilanIO.class, Problem.class, Patient.class, LocalDate.class, boolean.class, boolean.class, boolean.class);
			c.setAccessible(true);
			// A null frame, today's date and three false flags open the dialog.
			ProblemDialog d = c.newInstance(null, s, io, p, chart.getPatient(), new LocalDate(), false, false, false);
			assertEquals("Other", ((JComboBox) field(d, "_area")).getSelectedItem().toString());
			assertEquals("Coping Skills", ((JTextArea) field(d, "_name")).getText());
			d.dispose();
		}
		finally
		{
			fx.close();
		}
	}
}
