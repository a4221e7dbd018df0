package dvns.milan.scanning;

import dvns.gui.ImageViewer;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintService;
import dvns.milan.scanning.data.QuestionSet;
import dvns.milan.scanning.data.ScannableNoteUnit;
import dvns.milan.scanning.data.ScannedPage;
import dvns.util.GBC;
import dvns.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *
 * Class to handle the dialog for entering data from signed fax forms.
 * 
 */
public class SignedFaxProcessingWizard extends JDialog {

   // questions & ScanItems defined in the ServiceForm
   private QuestionSet _questionSet;
   private ServiceForm _sf;
   private Session _session;
   private MilanIO _cio;

   /**
    * Holds the scan items after filtering and sorting; their order sets the order of the rows of
    * entry panels.
    */
   private List< PrintService.ScanItem> _scanItems;
   private JButton _next;
   private JButton _kill;
   private JButton _save;
   /**
    * Only the Cancel action sets this to true; Next, Save and a failed save all leave it false.
    */
   private boolean _cancelled;

   /**
    * Keyed by page number from 1 to the page count; the value is null for a page the note unit has
    * no page for.
    */
   private HashMap<Byte, ScannedPage> _pages;       // all the pages from the fax
   /**
    * Has an image for every key in _pages, including the placeholder for an absent page, so save
    * sends one image per page.
    */
   private HashMap<Byte, BufferedImage> _pageImages;       // all the pages from the fax as images
   private HashMap<FocusDataPanel, PrintService.ScanItem> _scanitemmap;       // mapping between controls and scanitems
   /**
    * Kept in the same order as _scanItems; checkCanSave, save and setPageView all walk this list.
    */
   private List<FocusDataPanel> _components;    // all the data entry components being used

   // swing components
   private ImageViewer _pageView;
   private ImageViewer _questionView;
   private FocusDataPanel _lastPanel;

   private String _signPass;

   public SignedFaxProcessingWizard(ServiceForm sf,
           Session s, MilanIO cio, int curFax, int totalFaxes) throws Exception {


      // create the dialog's title (fax of fax completed)
      super((JFrame) null, "Process Signed Fax Wizard for Form " + sf.getId() + ": " + curFax + " of " + totalFaxes + ".", true);

      // save pointers from the arguments
      _sf = sf;
      // Decodes the form's question bytes; any exception here escapes the constructor, so no
      // dialog is built.
      _questionSet = QuestionSet.readByteArray(_sf.getQuestions());

      this._session = s;
      this._cio = cio;
      _scanItems = new ArrayList< PrintService.ScanItem>();
      _pages = new HashMap<Byte, ScannedPage>();
      _pageImages = new HashMap<Byte, BufferedImage>();
      _scanitemmap = new HashMap<FocusDataPanel, PrintService.ScanItem>();
      _components = new ArrayList<FocusDataPanel>();

      ScannableNoteUnit snu = _questionSet.getScannableNoteUnit();


      // load pages
      int maxWidth = 0;
      // numPages is a byte, so the loop counter is a byte too; after 127 it wraps negative, which
      // ends the loop.
      byte numPages = snu.getNumPages();
      for (byte i = 1; i > 0 && i <= numPages; ++i) {
         ScannedPage page = snu.getPage(i);

         // An absent page stores null in _pages, which sends focusPanelChanged to its blank
         // branch. It still gets a 32x32 image in _pageImages so the list of saved pages has no
         // gaps.
         if (page != null) {
            _pages.put(i, page);
            BufferedImage bi = page.getImage();
            // maxWidth ends as the widest page image and later sets the width of the close-up
            // viewer.
            if (bi.getWidth() > maxWidth) {
               maxWidth = bi.getWidth();
            }

            _pageImages.put(i, bi);
         } else {
            // no image for this page
            BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_INDEXED);
            _pages.put(i, null);
            _pageImages.put(i, bi);
         }
      }

      // copy scanitems
      for (PrintService.ScanItem si : _sf.getItems()) {
         // Items named NOTE are never given an entry panel.
         if (si.getName().equals("NOTE")) {
            continue;
         }

         // IMAGE items are dropped here; any other type must be BOOLEAN, DATETIME or CHAR, or
         // buildScanComponent throws.
         if (si.getType() != PrintService.ScanType.IMAGE) {
            // we could do something with an image, but we're allowing no images right now...
            _scanItems.add(si);
         }
      }

      // sort by page, then y, then x, then name, then ordinal
      Collections.sort(_scanItems, new Comparator< PrintService.ScanItem>() {

         public int compare(PrintService.ScanItem t, PrintService.ScanItem t1) {
            if (t.getPage() != t1.getPage()) {
               return t.getPage() - t1.getPage();
            } else {
               Rectangle2D i1fc = t.getFullRect();
               Rectangle2D i2fc = t1.getFullRect();
               // Rounding the position down puts items whose y differs only by a fraction on the
               // same row, so x decides. For example, y 10.2 and 10.9 both become 10.
               Rectangle i1 = new Rectangle((int) Math.floor(i1fc.getX()),
                       (int) Math.floor(i1fc.getY()),
                       (int) Math.ceil(i1fc.getWidth()),
                       (int) Math.ceil(i1fc.getHeight()));
               Rectangle i2 = new Rectangle((int) Math.floor(i2fc.getX()),
                       (int) Math.floor(i2fc.getY()),
                       (int) Math.ceil(i2fc.getWidth()),
                       (int) Math.ceil(i2fc.getHeight()));


               if (i1.y != i2.y) {
                  return i1.y - i2.y;
               } else if (i1.x != i2.x) {
                  return i1.x - i2.x;
               } else if (!t.getName().equals(t1.getName())) {
                  return t.getName().compareTo(t1.getName());
               } else {
                  // The final tie-break on ordinal orders items that share page, position and
                  // name.
                  return t.getOrdinal() - t1.getOrdinal();
               }
            }
         }
      });


      _cancelled = false;

      // buttons
      _kill = new JButton(new AbstractAction("Cancel") {

         // The flag is set before dispose so that wasCancelled reads true once the modal
         // setVisible call returns.
         public void actionPerformed(ActionEvent ae) {
            _cancelled = true;
            dispose();
         }
      });
      _next = new JButton(new AbstractAction("Next FaxNote") {

         // Closes without saving and leaves _cancelled false, so the caller goes on to the next
         // fax.
         public void actionPerformed(ActionEvent ae) {
            dispose();
         }
      });
      _save = new JButton(new AbstractAction("Save") {

         // save disposes the dialog itself, except when writing panel data fails; then the dialog
         // stays open.
         public void actionPerformed(ActionEvent ae) {
            save();
         }
      });

      // layout
      getContentPane().setLayout(new GridBagLayout());
      JPanel buttonPane = new JPanel(new GridBagLayout());
      buttonPane.add(_save, new GBC(0, 0, 1, 1, 1.0, 0.00, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE));
      buttonPane.add(_next, new GBC(1, 0, 1, 1, 1.0, 0.00, GridBagConstraints.CENTER, GridBagConstraints.NONE));
      buttonPane.add(_kill, new GBC(2, 0, 1, 1, 1.0, 0.00, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE));

      JPanel scrollPane = new JPanel(new GridBagLayout());
      // i is the grid row, shared by the item rows and the filler row added after them.
      int i = 0;
      double maxRowWidth = 0.0;
      double maxItemHeight = 0.0;
      for (final PrintService.ScanItem si : _scanItems) {
         // Throws for an unsupported item type, which aborts the whole constructor.
         final FocusDataPanel itempan = buildScanComponent(si);

         FocusListener fl = new FocusListener() {

            public void focusGained(FocusEvent fe) {
               // The listener is attached to every focus component of the panel, so focusing any
               // part of it refreshes both image views.
               focusPanelChanged(itempan);
            }

            public void focusLost(FocusEvent fe) {
            }
         };

         // all components must set this
         for (Component c : itempan.getFocusComponents()) {
            c.addFocusListener(fl);
         }


         // This label is used only to measure row width; a fresh label with the same text is added
         // to the grid below.
         JLabel label = getScanMessage(si);

         // A property change from a panel means its data may have changed, so the Save state is
         // re-checked.
         itempan.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent pce) {
               checkCanSave();
            }
         });


         _components.add(itempan);
         _scanitemmap.put(itempan, si);


         // maxItemHeight is the tallest item height and maxRowWidth the widest label plus control;
         // both size the panes below.
         Rectangle2D r2d = si.getFullRect();
         if (r2d.getHeight() > maxItemHeight) {
            maxItemHeight = r2d.getHeight();
         }
         if (itempan.getPreferredSize().getWidth() + label.getPreferredSize().getWidth() > maxRowWidth) {
            maxRowWidth = itempan.getPreferredSize().getWidth() + label.getPreferredSize().getWidth();
         }

         // Names go in column 0 at natural size; the panels in column 1 take the spare width.
         scrollPane.add(getScanMessage(si), new GBC(0, i, 1, 1, 0.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE));
         scrollPane.add(itempan, new GBC(1, i++, 1, 1, 1.0, 0.0,
                 GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));

      }

      // filler that takes up the remaining space below the entries
      scrollPane.add(new JLabel(""), new GBC(0, i++, 2, 1, 1.0, 1.0,
              GridBagConstraints.NORTH, GridBagConstraints.BOTH));

      JScrollPane jsp = new JScrollPane(scrollPane);
      jsp.setMinimumSize(new Dimension((int) maxRowWidth + 55, 100));
      // Both viewer sizes use five times the tallest item. For example, a tallest item of 20 gives
      // a height of 100.
      Dimension bottomPane = new Dimension((int) maxRowWidth, (int) maxItemHeight * 5);
      Dimension questionPicDimension = new Dimension(maxWidth, (int) maxItemHeight * 5);

      // Page 1 is shown until some panel gains focus.
      _pageView = new ImageViewer(_pageImages.get((byte) 1));
      // Starts as a blank image sized to the widest page by five item heights; focusPanelChanged
      // replaces it.
      _questionView = new ImageViewer(new BufferedImage(questionPicDimension.width, questionPicDimension.height, BufferedImage.TYPE_BYTE_INDEXED));
      _questionView.setMinimumSize(bottomPane);
      _questionView.setPreferredSize(questionPicDimension);
      _questionView.setMaximumSize(questionPicDimension);
      getContentPane().add(_questionView, new GBC(0, 0, 2, 1, 1.0, 0.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));

      getContentPane().add(jsp, new GBC(0, 1, 1, 1, 0.0, 1.0,
              GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL));

      getContentPane().add(_pageView, new GBC(1, 1, 1, 1, 1.0, 1.0,
              GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH));

      getContentPane().add(buttonPane, new GBC(0, 2, 2, 1, 1.0, 0.00,
              GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL));


      // enable the Save button for prior entered note
      checkCanSave();
   }

   //
   // are things filled out enough to click Save??
   //
   private void checkCanSave() {
      boolean enable = true;
      for (FocusDataPanel pan : _components) {
         // Save is enabled only if every panel reports readyForNext; an empty list leaves it
         // enabled.
         enable &= pan.readyForNext();
      }
      _save.setEnabled(enable);
   }

   private boolean wasCancelled() {
      return _cancelled;
   }

   // note when the main entry panel has gotten focus, so we can show a blipper on the right half of the dialog.
   //
   private void focusPanelChanged(FocusDataPanel comp) {
      _lastPanel = comp;
      // Cast to byte to match the Byte keys that the page maps were filled with.
      byte pg = (byte) _lastPanel.getScanItem().getPageNum();
      ScannedPage psf = _pages.get(pg);
      BufferedImage img = _pageImages.get(pg);
      if (psf != null && img != null) {
         // The item's rectangle is in form coordinates; translatePointsRect maps it onto the
         // scanned page image.
         Rectangle r2d = _lastPanel.getScanItem().getFullRect().getBounds();
         Rectangle rr = psf.translatePointsRect(r2d);

         // X dim:  add 12% size each side, w/ over/underflow protection
         int xx = rr.x;
         int yy = rr.y;
         int ww = rr.width;
         int hh = rr.height;
         // For example, a 200x40 rect gets xofs 24 and yofs 10, giving 248x60 starting 24 left and
         // 10 up. The start is clamped at 0, and the size is cut where it would pass the image's
         // right or bottom edge.
         int xofs = (int) (ww * 0.12);
         xx = xx - xofs;
         if (xx < 0) {
            xx = 0;
         }
         ww = ww + (2 * xofs);
         if (xx + ww > img.getWidth()) {
            ww = img.getWidth() - xx;
         }

         // Y dim:  add 25% height each end, w/ over/underflow protection
         int yofs = (int) (hh * 0.25);
         yy = yy - yofs;
         if (yy < 0) {
            yy = 0;
         }
         hh = hh + (2 * yofs);
         if (yy + hh > img.getHeight()) {
            hh = img.getHeight() - yy;
         }

         BufferedImage cropped = ImageUtils.getSubImage(img, new Rectangle(xx, yy, ww, hh));

         // The full page gets the outline overlay while the top viewer gets only the padded crop.
         setPageView(img, _lastPanel.getScanItem(), psf);
         _questionView.setViewImage(cropped);
      } else {
         // With no page image, both viewers show a 1x1 blank image.
         setPageView(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED), null, null);
         _questionView.setViewImage(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED));
      }

      // Revalidate because the new images can change the viewers' sizes.
      validate();
      repaint();
   }

   private void setPageView(BufferedImage img, PrintService.ScanItem scanItem, ScannedPage psf) {
      if (scanItem != null && psf != null) {
         // Takes the whole page as a TYPE_INT_ARGB image so the half-transparent colours drawn
         // below blend with it.
         BufferedImage cropped = ImageUtils.getSubImage(img, new Rectangle(0, 0, img.getWidth(), img.getHeight()), BufferedImage.TYPE_INT_ARGB);
         Graphics2D g2 = cropped.createGraphics();

         // ...questions for same page
         g2.setStroke(new BasicStroke(psf.getPPPX() * 2.5f));
         g2.setColor(new Color(0.75f, 1.0f, 0.6f, 0.5f));
         // Every other item on the same page gets a thin translucent outline; items on other pages
         // are skipped.
         for (FocusDataPanel pan : _components) {
            if (!pan.getScanItem().equals(scanItem)) {
               if (pan.getScanItem().getPageNum() == scanItem.getPageNum()) {
                  // Each outline is the union of all the item's rects and needs at least one item in
                  // the list.
                  Rectangle r2d = new Rectangle(pan.getScanItem().getItems().get(0).getBounds());
                  for (int i = 1; i < pan.getScanItem().getItems().size(); ++i) {
                     r2d.add(pan.getScanItem().getItems().get(i).getBounds());
                  }
                  Rectangle rr = psf.translatePointsRect(r2d);
                  g2.draw(rr);
               }
            }
         }

         // the item in question
         g2.setStroke(new BasicStroke(psf.getPPPX() * 3.0f));
         g2.setColor(new Color(0.45f, 1.0f, 0.68f));

         // Builds the union of all the item's rects, starting from the first one, so the item must
         // have at least one rect.
         Rectangle rect1 = scanItem.getItems().get(0).getBounds();
         for (int i = 0; i < scanItem.getItems().size(); ++i) {
            rect1.add(scanItem.getItems().get(i).getBounds());
         }
         Rectangle pg1 = psf.translatePointsRect(rect1);
         // The box is extended 4 times getPPPX downward before it is outlined and filled with the
         // translucent colour.
         pg1.height += (int) (4 * psf.getPPPX());
         g2.draw(pg1);
         g2.setColor(new Color(0.75f, 1.0f, 0.6f, 0.5f));
         g2.fill(pg1);

         // done
         _pageView.setViewImage(cropped);
      } else {
         // Without an item or page, the image is shown as given, with no overlay.
         _pageView.setViewImage(img);
      }
   }

   
   private JLabel getScanMessage(PrintService.ScanItem item) throws Exception {
      return new JLabel(item.getName());
   }

   private FocusDataPanel buildScanComponent(PrintService.ScanItem item) throws Exception {
      FocusDataPanel out = null;

      // Each supported type maps to its own panel class; only the DATETIME panel also needs the
      // session.
      switch (item.getType()) {
         case BOOLEAN:
            out = new NonImageBooleanDataPanel(item, _questionSet);
            break;
         case DATETIME:
            out = new NonImageDateTimeDataPanel(_session, item, _questionSet);
            break;
         case CHAR:
            out = new NonImageStringDataPanel(item, _questionSet);
            break;
         default:
            throw new Exception("DO NOT KNOW HOW TO HANDLE ScanItem TYPE '" + item.getType() + "'");
      }

      return out;
   }

   private void save() {

      // push the component's values into the service form
      try {
         // If a panel throws, the error is shown and the method returns before the server call.
         // Panels earlier in the list have already written to _sf.
         for (FocusDataPanel pan : _components) {
            pan.savePanelData(_sf);
         }
      } catch (Exception exp) {
         MsgDlg.showException(this, exp);
         return;
      }

      // push it to the server as well...
      try {
         List<BufferedImage> images = new ArrayList<BufferedImage>();

         List<Byte> keys = new ArrayList<Byte>();
         keys.addAll(_pageImages.keySet());
         // The keys are sorted so the images go to the server in page order, since HashMap order
         // is not defined.
         Collections.sort(keys);
         for (Byte pgnum : keys) {
            images.add(_pageImages.get(pgnum));
         }

         // A non-null string is a rejection message; it is shown, and the dialog still closes.
         String error = _sf.setService(_session, _cio, images);
         if (error != null) {
            MsgDlg.showError(SignedFaxProcessingWizard.this, "Progress note entered but rejected:\n" + error,
                    "Progress note was rejected");
         }
         dispose();
      } catch (Exception exp) {
         // After a server-side exception the dialog also closes, and _cancelled stays false.
         MsgDlg.showException(this, exp);
         dispose();
      }
   }

   public static boolean processSignedFax(ServiceForm sf, Session s, MilanIO cio, int curFax, int totalFaxes) throws Exception {
      SignedFaxProcessingWizard wiz = new SignedFaxProcessingWizard(sf, s, cio, curFax, totalFaxes);
      wiz.pack();
      // The fixed size set after pack overrides the packed size before forceFit is applied.
      wiz.setSize(1600, 1200);
      UIUtils.forceFit(wiz);
      // The dialog is modal, so this call blocks until one of the buttons disposes it.
      wiz.setVisible(true);
      return wiz.wasCancelled();
   }
}
