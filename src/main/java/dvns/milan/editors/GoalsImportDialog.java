/*
 * Lets the user pick earlier problems or objectives for reuse. showProbs and showObjs fetch cached
 * history for a patient under a wait cursor; they report an empty result and return null, or else
 * open the modal dialog. The constructor picks problem or objective mode from the first item's
 * type and builds the matching table model. Import appends the selected rows to the static list
 * the constructor reset and then disposes, and the show method returns that list once the modal
 * wait ends, so Cancel yields an empty list rather than null.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObjectModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Objective;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.io.CacheTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
* History list admits selection of Objectives or Problems.<br>
* A single class implements both Objective and Problem lists.
*/
public class GoalsImportDialog<T> extends JDialog
{
  /**
   * Static so the static show methods can read the selections after the dialog closes; each
   * constructor replaces only the list for its own mode.
   */
  static private List<Problem> _importedProbs;
  static private List<Objective> _importedObjs;

  /**
   * Only the model for the current mode is created; the other stays unset and is not read, because
   * view and reuse branch on the same flag.
   */
  private TableObjectModel<Problem> _probModel;
  private TableObjectModel<Objective> _objModel;


  private JTable _table;

  /**
  * Cached Problems for the user and diagnosis.<br>
  * Will show dialog for selecting imported problems.
  * @param comp Component
  * @param io MilanIO
  * @param session Session
  * @param patient Id used for the history lookup.
  * @param dx Diagnosis for the history lookup.
  * @return List of problems selected by caller, or null if none were found.
  */
  public static List<Problem> showProbs
  ( final Component comp
  , final MilanIO io
  , final Session session
  , final int patient
  , final Map<String, String> dx
  )
  { List<Problem> items = new ArrayList<>();
    // The finally block restores the default cursor even when the fetch throws.
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try
    { items = CacheTransaction.getProblemCache
      (  session
      , io.getComm()
      , patient
      , dx
      );
    }
    catch (Exception ex)
    { MsgDlg.showError(comp, "Connection error!");
    }
    finally
    { comp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // A failed fetch leaves items empty, so the connection error is followed by the no-history
    // message and null is returned.
    if (items.size() == 0)
    { MsgDlg.showError
      ( comp
      , "No historical problems found for this user/diagnosis pair."
      );
      return null;
    }
    else
    { GoalsImportDialog dlg = new GoalsImportDialog<Problem>((Dialog) comp, items);
      MilanApp.forceFit(dlg, false);
      dlg.setVisible(true);
      // Read after the modal dialog closes: the rows chosen with Import, or an empty list after
      // Cancel or closing the window.
      return _importedProbs;
    }
  }
  /**
  * Cached Objectives for the user and problem.<br>
  * Will show dialog for selecting imported objectives.
  * @param comp Component
  * @param io MilanIO
  * @param session Session
  * @param patient Id used for the history lookup.
  * @param problemId Problem for the history lookup.
  * @return List of objectives selected by caller, or null if none were found.
  */
  public static List<Objective> showObjs
  ( final Component comp
  , final MilanIO io
  , final Session session
  , final int patient
  , final String problemId
  )
  { List<Objective> items = new ArrayList<>();
    comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try
    { items = CacheTransaction.getObjectiveCache
      ( session
      , io.getComm()
      , patient
      , problemId
      );
    }
    catch (Exception ex)
    { MsgDlg.showError(comp, "Connection error!");
    }
    finally
    { comp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // As in showProbs, a failed fetch also ends here with the no-history message and a null
    // result.
    if (items.size() == 0)
    { MsgDlg.showError
      ( comp
      , "No historical objectives found for this user/problem pair."
      );
      return null;
    }
    else
    { GoalsImportDialog dlg = new GoalsImportDialog<Objective>((Dialog) comp, items);
      MilanApp.forceFit(dlg, false);
      dlg.setVisible(true);
      return _importedObjs;
    }
  }
  /**
  * Presents tabular list of Problems/Objectives with selection facility for import.
  * @param parent Parent dialog.
  * @param items List of Problem/Objective objects.
  */
  public GoalsImportDialog(final Dialog parent, List<T> items)
  { super(parent, "Historical items for this user", true);
    boolean isProb = true;
    // Mode is decided from the first item alone, so items must be non-empty; both show methods
    // check this before constructing.
    if (items.get(0) instanceof Objective)
    { isProb = false;
      _importedObjs = new ArrayList<>();
      List<Objective> list = new ArrayList<>();
      // The iterator is cast unchecked, and each element is copied into a typed list for the
      // model.
      Iterator<Objective> iter = (Iterator<Objective>) items.iterator();
      while (iter.hasNext())
      { Objective obj = iter.next();
        list.add(obj);
      }
      _objModel = new TableObjectModel<>(Objective.class, list);
      _table = _objModel.createTable();
    }
    else
    { _importedProbs = new ArrayList<>();
      List<Problem> list = new ArrayList<>();
      Iterator<Problem> iter = (Iterator<Problem>) items.iterator();
      while (iter.hasNext())
      { Problem prob = iter.next();
        list.add(prob);
      }
      _probModel = new TableObjectModel<>(Problem.class, list);
      _table = _probModel.createTable();
    }
    this.init(isProb);
  }
  private void init(final boolean isProb)
  { 
    Container con = this.getContentPane();
    con.setLayout(new GridBagLayout());

    JPanel probsPanel = new JPanel(new GridBagLayout());
    probsPanel.setBorder(BorderFactory.createTitledBorder("Select items to import"));
    // Several rows may be selected for Import, while View insists on exactly one.
    _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _table.setToolTipText
    ( "Use arrow keys or mouse button to select."
    + "  Hold down CTRL key to pick multiple items with mouse."
    );
    _table.addMouseListener
    ( new MouseAdapter()
      { public void mouseClicked(MouseEvent evt)
        { if (evt.getClickCount() == 2 || evt.getButton() == MouseEvent.BUTTON2)
          { view(isProb);
          }
        }
      }
    );
    JScrollPane jspTable = new JScrollPane(_table);
    probsPanel.add
    ( jspTable
    , new GBC
      ( 0
      , 0
      , 1
      , 1 
      , 1.0
      , 1.0 
      , GridBagConstraints.CENTER
      , GridBagConstraints.BOTH
      , GridBagConstants.NO_INSETS
      )
    );
    // Keeps the table's preferred width but fixes its visible height at 200 pixels.
    Dimension d = jspTable.getPreferredSize();
    d = new Dimension(d.width, 200);
    jspTable.setPreferredSize(d);
    jspTable.setSize(d);

    JPanel buttons = new JPanel();
    JButton view = new JButton
    ( new AbstractAction("View")
      { public void actionPerformed(ActionEvent evt)
        { view(isProb);
        }
      }
    );
    view.setMnemonic('V');
    buttons.add(view);
    JButton add = new JButton
    ( new AbstractAction("Import")
      { public void actionPerformed(ActionEvent evt)
        { reuse(isProb);
        }
      }
    );
    add.setMnemonic('I');
    buttons.add(add);
    JButton close = new JButton
    ( new AbstractAction("Cancel")
      { public void actionPerformed(ActionEvent evt)
        { GoalsImportDialog.this.dispose();
        }
      }
    );
    close.setMnemonic('C');
    buttons.add(close);
    
    con.add
    ( probsPanel
    , new GBC
      ( 0
      , 0
      , 1
      , 1 
      , 1.0
      , 1.0 
      , GridBagConstraints.WEST
      , GridBagConstraints.BOTH
      )
     );
    con.add
    ( buttons
    , new GBC
      ( 0
      , 1
      , 1
      , 1 
      , 0.0
      , 0.0 
      , GridBagConstraints.CENTER
      , GridBagConstraints.BOTH
      )
     );
  }
  private void view(boolean isProb)
  { int[] rows = _table.getSelectedRows();
    if (rows.length == 1)
    { String text = null;
      if (isProb)
      { Problem prob = _probModel.getList().get(rows[0]);
        // Problems show their goal and objectives show their name.
        text = prob.getGoal();
      }
      else
      { Objective obj = _objModel.getList().get(rows[0]);
        text = obj.getName();
      }
      
      final JDialog dlg = new JDialog(this, "Text of selected item", true);
      Container con = dlg.getContentPane();
      con.setLayout(new GridBagLayout());
      JPanel detPanel = new JPanel(new GridBagLayout());
      
      JTextArea cmnt = UIUtils.createTextArea(text, 2, 25);
      JScrollPane jspCmnt = new JScrollPane(cmnt);
      // The read-only text view keeps its preferred width but is fixed at 80 pixels high.
      Dimension dim = jspCmnt.getPreferredSize();
      dim = new Dimension(dim.width, 80);
      jspCmnt.setPreferredSize(dim);
      jspCmnt.setSize(dim);

      JLabel cmntLbl = new JLabel();
      cmntLbl.setText("Full text:");

      JPanel buttons = new JPanel();
      JButton close = new JButton
      ( new AbstractAction("Close")
        { public void actionPerformed(ActionEvent evt)
          { dlg.dispose();
          }
        }
      );
      close.setMnemonic('C');
      buttons.add(close);

      cmnt.setEditable(false);
      detPanel.add
      ( cmntLbl
      , new GBC
        ( 0
        , 0
        , 1
        , 1 
        , 1.0
        , 1.0 
        , GridBagConstraints.WEST
        , GridBagConstraints.BOTH
        )
      );
      detPanel.add
      ( jspCmnt
      , new GBC
        ( 1
        , 0
        , 1
        , 1 
        , 1.0
        , 1.0 
        , GridBagConstraints.WEST
        , GridBagConstraints.NONE
        )
      );
      con.add
      ( detPanel
      , new GBC
        ( 0
        , 0
        , 1
        , 1 
        , 1.0
        , 1.0 
        , GridBagConstraints.WEST
        , GridBagConstraints.BOTH
        )
      );
      con.add
      ( buttons
      , new GBC
        ( 0
        , 1
        , 6
        , 1 
        , 1.0
        , 1.0 
        , GridBagConstraints.CENTER
        , GridBagConstraints.BOTH
        )
      );
      
      // The detail dialog is modal, so this call blocks until Close or the window is closed.
      dlg.pack();
      UIUtils.center(dlg);
      dlg.setVisible(true);
    }
    else if (rows.length == 0)
    { MsgDlg.showInfo(this, "No items are selected.");
    }
    else
    { MsgDlg.showError(this, "Single selection required.");
    }
  }
  private void reuse(final boolean isProb)
  { int[] rows = _table.getSelectedRows();
    if (rows.length == 0)
    { MsgDlg.showInfo(this, "No items are selected.");
    }
    else
    { for (int i = 0; i < rows.length; i++)
      { if (isProb)
        { Problem prob = _probModel.getList().get(rows[i]);
          _importedProbs.add(prob);
        }
        else
        { Objective obj = _objModel.getList().get(rows[i]);
          _importedObjs.add(obj);
        }
      }
      // Disposing ends the modal wait in the show method, which then returns the filled list.
      this.dispose();
    }
  }
}
