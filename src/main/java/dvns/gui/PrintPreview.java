package dvns.gui;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfWriter;

import dvns.util.print.PrintSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

/**
 * A class derived from JDialog that shows a preview of a print job, with page navigation,
 * zooming, printing and export to PDF (through the com.lowagie.text library).
 */
public class PrintPreview extends JDialog {

    private JLabel _pageNum = new JLabel();
    private Viewer _viewer;
    static double dim = 1.00;
    int viewP = 100;
    JLabel pText = new JLabel("   " + viewP + "% ");

    /**
     * Shows the preview with an empty printer attribute set, so the print dialog starts with no
     * preselected options.
     */
    public static void show (Component parent, Pageable doc) {
        show(parent, doc, new HashPrintRequestAttributeSet());
    }

    /**
     * Builds a modal preview owned by the window that contains parent, blocking until the dialog
     * is closed. A null parent yields an unowned dialog centred on screen. A JComponent is
     * resolved to its top-level ancestor and handled again. Any other component type throws.
     */
    public static void show (Component parent, Pageable doc, PrintRequestAttributeSet printerAttributes) {
        PrintPreview dlg;
        if (parent instanceof Dialog) {
            dlg = new PrintPreview((Dialog)parent, doc, printerAttributes);
        }
        else if (parent == null || parent instanceof Frame) {
            // A null parent also lands here, because the Frame constructor accepts a null owner.
            dlg = new PrintPreview((Frame)parent, doc, printerAttributes);
        }
        else if (parent instanceof JComponent) {
            // Recurses with the top-level ancestor. If the component is not yet in a window, the
            // ancestor is null and an unowned dialog is created.
            PrintPreview.show(((JComponent)parent).getTopLevelAncestor(), doc, printerAttributes);
            return;
        }
        else {
            throw new RuntimeException("Invalid parent component");
        }

        // Packing first gives the dialog its size, so the centring and relative placement below
        // use the real bounds.
        dlg.pack();
        if (parent == null)
            UIUtils.center(dlg);
        else
            dlg.setLocationRelativeTo(parent);

        dlg.setVisible(true);
    }

    /**
     * Create a print preview dialog given a Pageable object.
     * @param owner Frame object to which this dialog is modal.
     * @param doc Pageable object representing the document to preview.
     */
    public PrintPreview(Frame owner, Pageable doc) {
        super(owner, "Print Preview", true);
        init(doc, new HashPrintRequestAttributeSet());
    }

    /**
     * Create a print preview dialog given a Pageable object.
     * @param owner Dialog object to which this dialog is modal.
     * @param doc Pageable object representing the document to preview.
     */
    public PrintPreview (Dialog owner, Pageable doc) {
        // Follows the owner's modality, so a preview from a non-modal dialog does not block it.
        super(owner, "Print Preview", owner.isModal());
        init(doc, new HashPrintRequestAttributeSet());
    }

    /**
     * Create a print preview dialog given a Pageable object.
     * @param owner Frame object to which this dialog is modal.
     * @param doc Pageable object representing the document to preview.
     * @param printerAttributes printer attributes to use in this class
     */
    public PrintPreview (Frame owner, Pageable doc, PrintRequestAttributeSet printerAttributes) {
        super(owner, "Print Preview", true);
        init(doc, printerAttributes);
    }

    /**
     * Create a print preview dialog given a Pageable object.
     * @param owner Dialog object to which this dialog is modal.
     * @param doc Pageable object representing the document to preview.
     * @param printerAttributes printer attributes to use in this class
     */
    public PrintPreview (Dialog owner, Pageable doc, PrintRequestAttributeSet printerAttributes) {
        // Follows the owner's modality, so a preview from a non-modal dialog does not block it.
        super(owner, "Print Preview", owner.isModal());
        init(doc, printerAttributes);
    }

    /**
     * Initialize this object based on the parameters passed to the constructor. Initializes all
     * of the swing components used to control the print preview function.
     */
    public void init (final Pageable doc, final PrintRequestAttributeSet printerAttributes) {
        // Disposing on close releases the dialog, so a new one is built for each preview.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        dim = 1.00;
        // The viewer reads page 0's format at once, so doc must have at least one page.
        _viewer = new Viewer(doc, printerAttributes);
        final JScrollPane scroll = new JScrollPane(_viewer);

        JToolBar toolbar = new JToolBar();
        toolbar.add(_pageNum);
        toolbar.addSeparator();
        toolbar.add(new JButton(new AbstractAction("<<") {
            public void actionPerformed (ActionEvent e) {
                first();
            }
        }));
        toolbar.add(new JButton(new AbstractAction("<") {
            public void actionPerformed (ActionEvent e) {
                prev();
            }
        }));
        toolbar.add(new JButton(new AbstractAction(">") {
            public void actionPerformed (ActionEvent e) {
                next();
            }
        }));
        toolbar.add(new JButton(new AbstractAction(">>") {
            public void actionPerformed (ActionEvent e) {
                last();
            }
        }));
        toolbar.addSeparator();
        toolbar.add(new JButton(new AbstractAction("Print") {
            public void actionPerformed (ActionEvent e) {
                _viewer.print();
            }
        }));
        toolbar.add(new JButton(new AbstractAction("PDF") {
            public void actionPerformed (ActionEvent e) {
                _viewer.printPDF();
            }
        }));
        toolbar.add(new JButton(new AbstractAction("Close") {
            public void actionPerformed (ActionEvent e) {
                dispose();
            }
        }));

        toolbar.add(pText);

        toolbar.add(new JButton(new AbstractAction("-") {
            public void actionPerformed (ActionEvent e) {
                // Zooming out stops once dim reaches the increment. Starting at 1.00 with a step
                // of .25, it goes 0.75, 0.50, 0.25 and then refuses, so the smallest scale is
                // 0.25.
                if (dim > increment) {
                    PrintPreview.this.dim -= increment;
                    // Invalidating the scroll pane lets it take the viewer's new size and update
                    // the scrollbars.
                    scroll.invalidate();
                    viewP = (int)Math.round(dim * 100);
                    _viewer.setScale(dim);
                }
                else {
                    System.out.println("Minimum Size");
                }
                updateViewText();
                repaint();
                _viewer.repaint();
            }
        }));

        toolbar.add(new JButton(new AbstractAction("+") {
            public void actionPerformed (ActionEvent e) {
                // Zooming in has no upper bound, and each press adds .25 to the scale.
                dim += increment;
                viewP = (int)Math.round(dim * 100);
                repaint();
                updateViewText();
                _viewer.setScale(dim);
                scroll.invalidate();
            }
        }));

        Container contentPane = getContentPane();
        contentPane.add(toolbar, BorderLayout.PAGE_START);
        scroll.setViewportBorder(BorderFactory.createLineBorder(Color.black));
        // Sets the label before the dialog is shown, so it reads "1/N" from the start.
        updatePageNum();
        contentPane.add(scroll, BorderLayout.CENTER);
    }

    private void updateViewText () {
        pText.setText("   "+(viewP)+"% ");

    }


    /**
     * This method updates the label that displays which page is currently being displayed.
     */
    private void updatePageNum () {
        // Shows the one-based current page over the total, for example "3/10".
        _pageNum.setText(_viewer.getCurrentPage() + "/" + _viewer.getNumPages());
    }

    /**
     * This method is used to display the first page in this document.
     */
    private void first () {
        _viewer.first();
        updatePageNum();
    }

    /**
     * This method is used to display the previous page in this document.
     */
    private void prev () {
        _viewer.prev();
        updatePageNum();
    }

    /**
     * This method is used to display the next page in this document.
     */
    private void next () {
         _viewer.next();
        updatePageNum();
    }

    /**
     * This method is used to display the last page in this document.
     */
    private void last () {
         _viewer.last();
        updatePageNum();
    }

    /**
     * The step is applied to dim by both zoom buttons and also serves as the zoom-out floor.
     */
    private double increment = .25;

    /**
     * Nested class implementation of a JComponent that displays a single page of a document at
     * a time, drawn at the current scale.
     */
    public static class Viewer extends JComponent {
        private Pageable _doc;
        private PrintRequestAttributeSet _attrs;
        private int _crnt      = 0;
        private double _scale  = 1.0;
        private boolean _portrait;

        public Viewer (final Pageable doc, final PrintRequestAttributeSet attrs) {
            _doc = doc;
            _attrs = attrs;
            PageFormat fmt = doc.getPageFormat(0);
            // Only page 0 decides the orientation; a square page counts as landscape.
            _portrait = fmt.getHeight() > fmt.getWidth();
        }

        /**
         * This method displays the first page in the document.
         */
        public void first () {
            // Repaints only when the page actually changes, and every navigation method follows
            // the same rule.
            if (_crnt > 0) {
                _crnt = 0;
                repaint();
            }
        }

        /**
         * This method displays the previous page in the document.
         */
        public void prev () {
            if (_crnt > 0) {
                --_crnt;
                repaint();
            }
        }

        /**
         * This method displays the next page in the document.
         */
        public void next () {
            // Stops at the last index, which is the page count minus one.
            if (_crnt < _doc.getNumberOfPages() - 1) {
                ++_crnt;
                repaint();
            }
        }

        /**
         * This method displays the last page in the document.
         */
        public void last () {
            if (_crnt < _doc.getNumberOfPages() - 1) {
                _crnt = _doc.getNumberOfPages() - 1;
                repaint();
            }
        }

        /**
         * This method returns the current page to be displayed (one based).
         * @return the current page displayed
         */
        public int getCurrentPage () {
            return _crnt + 1;
        }

        /**
         * This method returns the total number of pages in the current document.
         * @return the total number of pages.
         */
        public int getNumPages () {
            return _doc.getNumberOfPages();
        }

        /**
         * This method is called when the user pushes the print button and actually sends the print
         * job to a designated printer for output.
         */
        public void print () {
            try {
                PrinterJob job = PrinterJob.getPrinterJob();
                // Sets the job's default page from page 0; each page's own format still comes from
                // the Pageable.
                job.defaultPage(_doc.getPageFormat(0));
                job.setPageable(_doc);
                // Printing happens only when the user confirms the dialog; a cancel does nothing.
                if (job.printDialog(_attrs))
                    job.print(_attrs);
            }
            catch (NullPointerException npe) {
                MsgDlg.showWarning(this,
                    "PrintSystem had a null error\n" +
                    "This is common on Linux with newer Cups and older java versions.\n" +
                    "Falling back to less complient print method with workaround.",
                    "Print Error in Standard Print Dialog");
                try {
                    PrintService ps = PrintSetup.show(this, _attrs);
                    // A null service means the user cancelled the fallback setup, so nothing is
                    // printed.
                    if (ps != null) {
                        PrinterJob job = PrinterJob.getPrinterJob();
                        job.defaultPage(_doc.getPageFormat(0));
                        job.setPageable(_doc);
                        job.setPrintService(ps);
                        job.print(_attrs);
                    }
                }
                catch (Exception e) {
                    MsgDlg.showException(this, e, "Print Error");
                }
            }
            catch (Exception x) {
                MsgDlg.showException(this, x, "Print Error");
            }
        }

        /**
         * This method exports the document to a PDF file chosen by the user, using
         * letter page size (rotated for landscape documents).
         */
        public void printPDF () {
            FileOutputStream fos = null;
            try {
                String dateFormat = "yyMMddHHmm";
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                // Suggests a timestamped name, for example ending in "2403151430.pdf".
                File f = new File("Milan-" + sdf.format(now) + ".pdf");
                JFileChooser fc = new JFileChooser();
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                fc.setDialogTitle("Export Report to File:");
                fc.setMultiSelectionEnabled(false);
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setSelectedFile(f);
                fc.addChoosableFileFilter(new FileFilter() {
                    public boolean accept (File f) {
                        if (f.isDirectory())
                            return true;
                        // Matches the extension without regard to case, so ".PDF" and ".pdf" both
                        // show; directories stay visible for navigation.
                        return f.getName().matches(".*\\.[Pp][Dd][Ff]");
                    }
                    public String getDescription() {
                        return "PDF files";
                    }
                });
                if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                    return;
                if (fc.getSelectedFile().exists()) {
                    if (JOptionPane.showConfirmDialog(this, "Replace file?", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                        return;
                }
                fos = new FileOutputStream(fc.getSelectedFile());
                Document pdfDoc = new Document(PageSize.LETTER);
                if (_doc.getPageFormat(0).getOrientation() == PageFormat.LANDSCAPE)
                    pdfDoc = new Document(PageSize.LETTER.rotate());


                PdfWriter writer = PdfWriter.getInstance(pdfDoc, fos);
                pdfDoc.open();

                DefaultFontMapper mapper = new DefaultFontMapper();
                for (int i = 0; i < _doc.getNumberOfPages(); ++i) {
                    // The document opens with a first page, so a new page is started only before
                    // the second page onward.
                    if (i > 0)
                        pdfDoc.newPage();
                    PageFormat pf = _doc.getPageFormat(i);
                    Graphics2D g2 = writer.getDirectContent().createGraphics((float)pf.getWidth(), (float)pf.getHeight(), mapper);
                    _doc.getPrintable(i).print(g2, pf, i);
                    // Each page's graphics must be disposed before the next page is started, to
                    // flush the drawing into the PDF content.
                    g2.dispose();
                }

                // Closing the document finalises the PDF before the writer is closed.
                pdfDoc.close();
                writer.close();
            }
            catch (Exception x) {
                MsgDlg.showException(this, x, "Print Error");
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * This method is called every time the component is repainted. It will repaint with the correct
         * scaling information passed in.
         * @param g Graphics object to repaint.
         */
        public void paintComponent (Graphics g) {
            // Works on a copy, so the scale and hints set here do not leak into the caller's
            // Graphics.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            clearBackground(g2);
            PageFormat pf = _doc.getPageFormat(_crnt);
            // This rectangle is built but never applied to the graphics, so the page may draw
            // outside its imageable area.
            Rectangle2D clip = new Rectangle2D.Double(
                pf.getImageableX(),
                pf.getImageableY(),
                pf.getImageableWidth(),
                pf.getImageableHeight());
                // The page draws in points, and the scale maps them to pixels; at 1.0 a point is a
                // pixel.
                g2.scale(_scale, _scale);
                try {
                    _doc.getPrintable(_crnt).print(g2, pf, _crnt);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure, the half-drawn page is wiped and the exception text is drawn an
                    // inch in from the corner.
                    clearBackground(g2);
                    g2.drawString(ex.toString(), 72, 72);
                }
                g2.dispose();
        }

        /**
         * This method will clear the entire background even if this object doesn't fill the entire
         * window. This prevents ghost images when the user scrolls to another page.
         * @param g2 Graphics2D object to draw white background
         */
        private void clearBackground (Graphics2D g2) {
            g2.setColor(Color.white);
            Dimension d = getSize();
            g2.fillRect(0, 0, d.width, d.height);
            g2.setColor(Color.black);
        }

        /**
         * This method calculates the pixel size of a letter page at 72 dpi multiplied by
         * the current scale, swapping width and height for landscape documents.
         * @return Dimension object with the scaled page size in it.
         */
        private Dimension calcSize () {
            // A letter page at 72 dpi is 612 by 792; at scale 0.75 that gives 459 by 594, rounded
            // up.
            int w = (int)Math.ceil(_scale * 72 * 8.5);
            int h = (int)Math.ceil(_scale * 72 * 11);
            // Width and height are swapped for landscape documents.
            return _portrait ? new Dimension(w, h) : new Dimension(h, w);
        }

        /**
         * This method sets the size of the component based on the scale parameter.
         * @param scale the zoom factor.
         */
        public void setScale (double scale) {
            _scale = scale;
            // setSize applies the new size at once; the fixed min, max and preferred sizes keep
            // layout managers at the same value.
            setSize(calcSize());
        }

        /**
         * @return the minimum size of this component based on the scale that is used.
         */
        public Dimension getMinimumSize () {
            return calcSize();
        }

        /**
         * @return the max size of this component based on the scale that is used.
         */
        public Dimension getMaximumSize () {
            return getMinimumSize();
        }

        /**
         * @return the preferred size of this component based on the scale that is used.
         */
        public Dimension getPreferredSize () {
            return getMinimumSize();
        }
    }
}
