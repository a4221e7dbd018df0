/*
 * Turns a table model into a printed grid or a comma-separated file, with a TableObjectModel
 * variant and an AbstractColumnModel variant of each that take the same steps. Printing lays a
 * bold title, a bold header row and one row per model row into a PrintContainer grid and appends
 * that grid to a Book. It then lets the user pick a printer or a PDF destination through
 * PrintSetup. Exporting asks for a file and writes the header line followed by one line per row.
 * In every path a cell value first goes through a static render(Object) method on its column class
 * when one exists, and runs of whitespace are collapsed to one space.
 */
package dvns.gui.table;

import dvns.gui.UIUtils;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.TextItem;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.font.FontRenderContext;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Provides a set of utility methods for TableObject/AbstractColumnModel
 * models.
 * 
 * 
 */
public class TableObjectUtils {
  /**
   * A utility method to print an AbstractColumnModel with defaults for an
   * empty title and page orientation of landscape.
   * 
   * 
   */
  public static void print(AbstractColumnModel om) throws Exception {
    print(om, PageFormat.LANDSCAPE, 0, "");
  }

  /**
   * A utility method to print an TableObjectModel with defaults for an
   * empty title and page orientation of landscape.
   * 
   * 
   */
  public static void print(TableObjectModel tom) throws Exception {
    print(tom, PageFormat.LANDSCAPE, 0, "");
  }

  /**
   * A utility method to print an AbstractColumnModel with specified page orientation
   * and a default empty title.
   * 
   * 
   */
  public static void print(AbstractColumnModel om, int orientation) throws Exception {
    print(om, orientation, 0, "");
  }

  /**
   * A utility method to print an TableObjectModel with specified page orientation
   * and a default empty title.
   * 
   * 
   */
  public static void print(TableObjectModel tom, int orientation) throws Exception {
    print(tom, orientation, 0, "");
  }

  /**
   * A utility method to print an TableObjectModel with specified page orientation
   * and assigned title.
   * Title appears left justified atop printed output.
   * 
   * 
   */
  public static void print(TableObjectModel tom, int orientation, int top,
      String title) throws Exception
  {
    Book document = new Book();
    PageFormat pf = new PageFormat();
    pf.setOrientation(orientation);
    // Paper keeps the library's default size, so the imageable area begins 35 points in from the
    // left and top and is 54 points narrower and shorter than the sheet; on a 612 by 792 point
    // letter page that is 558 by 738.
    Paper paper = new Paper();
    // set documents margins
    paper.setImageableArea(35, 35, paper.getWidth() - 54, paper
        .getHeight() - 54);
    pf.setPaper(paper);

    Font font = new Font("Times New Roman", Font.PLAIN, 11);
    Font fontB = new Font("Times New Roman", Font.BOLD, 11);
    FontRenderContext frc = TextItem.createFontRenderContext();
    PrintContainer pc = null;

    // For a non-zero top the container is built with top + 1, which counts grid rows 0 through
    // top, the last of which holds the title.
    if (top == 0) {
      pc = new PrintContainer();
    } else {
      pc = new PrintContainer(top + 1);
    }

    // The title spans three grid columns at row top, the headers follow on the next row and the
    // data after that; with top 0 the title is on row 0, the headers on row 1 and the data from
    // row 2 onward.
    pc.add(new TextItem(fontB, frc, title), new PrintGBC(0, top, 3, 1,
        1.0f, 1.0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
    top += 1;

    for (int col = 0; col < tom.getColumnCount(); col++) {
      pc.add(new TextItem(fontB, frc, tom.getColumnName(col)),
          new PrintGBC(col, top, 1, 1, 1.0f, 1.0f,
              GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    top += 1;

    for (int row = 0; row < tom.getRowCount(); row++) {
      for (int col = 0; col < tom.getColumnCount(); col++) {
        Object value = tom.getValueAt(row, col);
        // If the column class has a public static render(Object), the value is replaced by its
        // result; when the method is missing, getMethod throws and the empty catch keeps the raw
        // value.
        try {
          Method rm = tom.getColumnClass(col).getMethod("render", new Class[] { Object.class });        
          value = rm.invoke(null,new Object[] { value });
        } catch (Exception e) {}

        // Every run of whitespace, newlines and tabs included, becomes one space, so each cell
        // prints on a single line.
        String s = (value == null ? "" : value.toString()).replaceAll("[\\s]+", " ");

        pc.add(new TextItem(font, frc, s), new PrintGBC(col, top, 1, 1,
            1.0f, 1.0f, GridBagConstraints.WEST,
            GridBagConstraints.NONE));
      }
      top += 1;
    }

    // The whole grid is laid out against the page format and appended to the Book before the user
    // is asked where it should go.
    pc.appendToBook(document, pf);

    Component owner = null;

    // Any failure from the dialog, the printer job or the PDF export is passed on to the caller,
    // which reports it.
    PrintRequestAttributeSet atts = new HashPrintRequestAttributeSet();
    // A Destination attribute left in atts by the dialog sends the Book to PrintToPDF even when
    // a service came back; a null service without that attribute prints nothing.
    PrintService ps = PrintSetup.show(owner, atts);
    boolean pdf = atts.containsKey(Destination.class);

    if (ps != null && !pdf) {
      PrinterJob pj = PrinterJob.getPrinterJob();
      pj.setPageable(document);

      try {
        // A failure here is logged and passed on, so the job does not print on another service.
        pj.setPrintService(ps);
      }

      catch (Exception pse) {
        System.out.println("Set printer failed!");
        throw pse;
      }

      pj.print(atts);
    } else if (pdf) {
      PrintToPDF.bookToPDF(owner, document);
    }
  }

  /**
   * A utility method to print an AbstractColumnModel with specified page orientation
   * and assigned title.
   * Title appears left justified atop printed output.
   * 
   * 
   */
  public static void print(AbstractColumnModel om, int orientation, int top,
      String title) throws Exception
  {
    // Takes the same steps as the TableObjectModel version, reading columns, names, values and
    // column classes from the AbstractColumnModel.
    Book document = new Book();
    PageFormat pf = new PageFormat();
    pf.setOrientation(orientation);
    Paper paper = new Paper();
    // set documents margins
    paper.setImageableArea(35, 35, paper.getWidth() - 54, paper.getHeight() - 54);
    pf.setPaper(paper);

    Font font = new Font("Times New Roman", Font.PLAIN, 11);
    Font fontB = new Font("Times New Roman", Font.BOLD, 11);
    FontRenderContext frc = TextItem.createFontRenderContext();
    PrintContainer pc = null;

    if (top == 0) {
      pc = new PrintContainer();
    } else {
      pc = new PrintContainer(top + 1);
    }

    pc.add(new TextItem(fontB, frc, title), new PrintGBC(0, top, 3, 1,
        1.0f, 1.0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
    top += 1;

    for (int col = 0; col < om.getColumnCount(); col++) {
      pc.add(new TextItem(fontB, frc, om.getColumnName(col)),
          new PrintGBC(col, top, 1, 1, 1.0f, 1.0f,
              GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    top += 1;

    for (int row = 0; row < om.getRowCount(); row++) {
      for (int col = 0; col < om.getColumnCount(); col++) {
        Object value = om.getValueAt(row, col);
        try {
          Method rm = om.getColumnClass(col).getMethod("render", new Class[] { Object.class });
          if (rm != null) {
            value = rm.invoke(null, new Object[]{ value });
          }
        } catch (Exception e) {}

        String s = (value == null ? "" : value.toString()).replaceAll("[\\s]+", " ");

        pc.add(new TextItem(font, frc, s), new PrintGBC(col, top, 1, 1,
            1.0f, 1.0f, GridBagConstraints.WEST,
            GridBagConstraints.NONE));
      }
      top += 1;
    }

    pc.appendToBook(document, pf);

    Component owner = null;

    PrintRequestAttributeSet atts = new HashPrintRequestAttributeSet();
    PrintService ps = PrintSetup.show(owner, atts);
    boolean pdf = atts.containsKey(Destination.class);

    if (ps != null && !pdf) {
      PrinterJob pj = PrinterJob.getPrinterJob();
      pj.setPageable(document);

      try {
        pj.setPrintService(ps);
      }

      catch (Exception pse) {
        System.out.println("Set printer failed!");
        throw pse;
      }

      pj.print(atts);
    } else if (pdf) {
      PrintToPDF.bookToPDF(owner, document);
    }
  }

  /**
   * Export an TableObjectModel to a file.
   * 
   * 
   */
  public static void export(Component owner, TableObjectModel tom)
      throws Exception
  {
    // The chooser comes from UIUtils.JFC; any answer other than approve ends the export without
    // touching a file.
    JFileChooser fc = UIUtils.JFC("Export-", "Export to File:", ".csv", 1);
    int retVal = fc.showSaveDialog(owner);

    if (retVal != JFileChooser.APPROVE_OPTION) {
      return;
    }

    // An existing file is written only after this confirmation; any answer but OK returns first.
    if (fc.getSelectedFile().exists()) {
      retVal = JOptionPane.showConfirmDialog(owner,
          "Overwrite existing file?", "Confirm Overwrite",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

      if (retVal != JOptionPane.OK_OPTION) {
        return;
      }
    }

    // The PrintWriter creates the file or truncates it to empty; a file that cannot be opened
    // propagates FileNotFoundException.
    PrintWriter pw = new PrintWriter(fc.getSelectedFile());
    try {

    // col is declared outside the loop so that it ends on the last column, which println writes
    // without a trailing separator; columns A, B and C give the line A, B, C.
    int col = 0;
    for (col = 0; col < tom.getColumnCount()-1; col++) {
      pw.print(tom.getColumnName(col) + ", ");
    }
    pw.println(tom.getColumnName(col));

    for (int row = 0; row < tom.getRowCount(); row++) {
      for (col = 0; col < tom.getColumnCount(); col++) {
        Object value = tom.getValueAt(row, col);

        // This is the same render lookup used by print.
        try {
          Method rm = tom.getColumnClass(col).getMethod("render", new Class[] { Object.class });        
          value = rm.invoke(null,new Object[] { value });
        } catch (Exception e) {}

        String s = (value == null ? "" : value.toString());
        // if contains comma then enclose in quotes
        if (s.indexOf(',') != -1) {
          // Whitespace is collapsed before quoting, so a value holding Smith, a comma, a tab and J
          // is written as the single quoted field "Smith, J".
          s = '"' + s.replaceAll("[\\s]+", " ").replace("\"", "\"\"") + '"';
        }

        // Every cell but the last is followed by a comma and a space, and the repeated collapse
        // also covers values that were never quoted.
        if (col < tom.getColumnCount()-1) {
          pw.print(s.replaceAll("[\\s]+", " ") + ", ");
        } else {
          pw.println(s.replaceAll("[\\s]+", " "));
        }
      }
    }

    } finally {
    pw.close();
    }
  }

  /**
   * Export an AbstractColumnModel to a file.
   * 
   * @param owner (parent) of the JFileChooser
   * @param cm
   * 
   * @throws Exception
   */
  public static void export(Component owner, AbstractColumnModel cm)
      throws Exception
  {
    // Mirrors the TableObjectModel export, reading from the AbstractColumnModel instead.
    JFileChooser fc = UIUtils.JFC("Export-", "Export to File:", ".csv", 1);
    int retVal = fc.showSaveDialog(owner);

    if (retVal != JFileChooser.APPROVE_OPTION) {
      return;
    }

    if (fc.getSelectedFile().exists()) {
      retVal = JOptionPane.showConfirmDialog(owner,
          "Overwrite existing file?", "Confirm Overwrite",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

      if (retVal != JOptionPane.OK_OPTION) {
        return;
      }
    }

    PrintWriter pw = new PrintWriter(fc.getSelectedFile());
    try {

    int col = 0;
    for (col = 0; col < cm.getColumnCount()-1; col++) {
      pw.print(cm.getColumnName(col) + ", ");
    }
    pw.println(cm.getColumnName(col));

    for (int row = 0; row < cm.getRowCount(); row++) {
      for (col = 0; col < cm.getColumnCount(); col++) {
        Object value = cm.getValueAt(row,col);

        try {
          Method rm = cm.getColumnClass(col).getMethod("render", new Class[] { Object.class });
          if (rm != null) {
            value = rm.invoke(null, new Object[]{ value });
          }
        } catch (Exception e) {}

        String s = (value == null ? "" : value.toString());
        // if contains comma then enclose in quotes
        if (s.indexOf(',') != -1) {
          s = '"' + s.replaceAll("[\\s]+", " ").replace("\"", "\"\"") + '"';
        }

        if (col < cm.getColumnCount()-1) {
          pw.print(s.replaceAll("[\\s]+", " ") + ", ");
        } else {
          pw.println(s.replaceAll("[\\s]+", " "));
        }
      }
    }

    } finally {
    pw.close();
    }
  }
}
