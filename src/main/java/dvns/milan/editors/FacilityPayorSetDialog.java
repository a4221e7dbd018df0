/*
 * Edits one facility–payor set in a modal dialog and hands back a newly built set. show picks a
 * Dialog or Frame owner, and init builds the form from the session's facilities, payors and rate
 * sets, each sorted case-insensitively by toString. init then fills the form from the passed set
 * and enables it only for an online system session. The OK handler checks three required
 * selections and builds a FacilityPayorSet that keeps the old set, client and facility ids; it
 * stores the set in the static Result only if the dates parse and validate returns null. Because
 * _result and _session are static, each new dialog replaces them, and show reads _result after the
 * modal wait ends.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.joda.time.LocalDate;

public class FacilityPayorSetDialog  extends JDialog
{
  /**
   * Static so the static show method can still read the outcome after the instance is disposed;
   * init replaces it each time a dialog is built.
   */
  static private Result _result;
  /**
   * Assigned by init and read there for the user's facility list and for the system and online
   * checks that decide editability.
   */
  static private Session _session;
  
  /**
   * Holds the dialog's outcome. It starts as the set passed in and becomes the newly built set on
   * OK, or null on Cancel or when the window is closed.
   */
  class Result
  { private FacilityPayorSet _fps = null;
    public Result()
    { _fps = null;
    }
    public Result(FacilityPayorSet fps)
    { _fps = fps;
    }
    public void setResult(FacilityPayorSet fps)
    { _fps = fps;
    }
    public FacilityPayorSet getResult()
    { return _fps;
    }
  }
  
  /**
   * Opens the modal dialog and blocks until it closes. Closing the window without pressing OK
   * returns null, as Cancel does.
   */
  static public FacilityPayorSet show
  ( Component parent
  , Session session
  , FacilityPayorSet fps
  )
  { FacilityPayorSetDialog dlg = new FacilityPayorSetDialog();
    // A null parent takes the Frame branch and gives an ownerless dialog. A JComponent parent is
    // resolved to its top-level ancestor and show is called again with it. Any other component, or
    // an ancestor that is neither a Dialog nor a Frame, ends in the RuntimeException.
    if (parent instanceof Dialog)
    { dlg = new FacilityPayorSetDialog((Dialog) parent, session, fps);
    }
    else if (parent == null || parent instanceof Frame)
    { dlg = new FacilityPayorSetDialog((Frame) parent, session, fps);
    }
    else if  (parent instanceof JComponent)
    { JComponent c = (JComponent) parent;
      return show(c.getTopLevelAncestor(), session, fps);
    }
    else
    { throw new RuntimeException("Invalid parent component");
    }
    MilanApp.forceFit(dlg, false);
    // Closing from the title bar counts as a cancel; the two buttons set the result themselves
    // before disposing.
    dlg.addWindowListener(new WindowAdapter()
    { public void windowClosing(WindowEvent ev)
      { _result.setResult(null);
      }
    });
    // The dialog is modal, so this call returns only after a button action disposes it or the
    // window is closed.
    dlg.setVisible(true);
    // The set built by OK, or null after Cancel, Close or closing the window.
    return _result.getResult();
  }

  private FacilityPayorSetDialog(){}

  /**
   * Both owner constructors make the dialog modal with the same title and leave all building to
   * init; the no-argument one builds nothing and is replaced inside show.
   */
  private FacilityPayorSetDialog(Dialog owner, Session session, FacilityPayorSet fps)
  { super(owner, "Edit Facility Payor", true);
    this.init(session, fps);
  }
  private FacilityPayorSetDialog(Frame owner, Session session, FacilityPayorSet fps)
  { super(owner, "Edit Facility Payor", true);
    this.init(session, fps);
  }
  
  /**
   * Every control is a local captured by the OK handler, so values are read only when OK is
   * pressed; seeding Result with the passed set lets that handler carry the set's ids into the new
   * one.
   */
  private void init(Session session, final FacilityPayorSet fps)
  { _session = session;
    _result = new Result(fps);
    
    // The entries are copied into new lists before sorting, so the session's own collections keep
    // their order.
    List<Facility> fac = new ArrayList<>(10);
    fac.addAll(_session.getUserFacilities());
    Collections.sort(fac, new OrderByToStringIgnoreCase());
    List<Payor> payor = new ArrayList<>();
    payor.addAll(session.getPayors());
    Collections.sort(payor, new OrderByToStringIgnoreCase());
    List<Lookup> rset = new ArrayList<>();
    rset.addAll(session.getRateSets());
    Collections.sort(rset, new OrderByToStringIgnoreCase());
    
    JPanel editPanel = new JPanel(new GridBagLayout());
    // These counts size the check box arrays; box i stands for enum constant i, and the arrays are
    // later packed into VBitSets in that order.
    int nFlags = FacilityPayorSet.Flags.values().length;
    int nPAFlags = FacilityPayorSet.PAFlags.values().length;

    final JComboBox _payor = new JComboBox(payor.toArray());
    final JComboBox _billFac = new JComboBox(fac.toArray());
    final JComboBox _paDurs = new JComboBox(FacilityPayorSet.PADurations.values());
    final JComboBox _rTypes = new JComboBox(FacilityPayorSet.RenderType.values());
    final JComboBox _fullChart = new JComboBox(Patient.FullChart.values());
    final JComboBox _rateSet = new JComboBox(rset.toArray());
    // Priority starts at 1 and stays within 1..999 in steps of 1, so the value read back is always
    // an Integer in that range.
    final JSpinner _priority = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    final JTextField _codesMH = UIUtils.createTextField(0);
    final JTextField _codesSA = UIUtils.createTextField(0);
    final JTextField _taxonomy = UIUtils.createTextField(0);
    final JTextField _account1 = UIUtils.createTextField(0);
    final JTextField _account2 = UIUtils.createTextField(0);
    final JTextField _account3 = UIUtils.createTextField(0);
    final JTextField _account4 = UIUtils.createTextField(0);
    final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
    final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");
    final JCheckBox[] _flags = new JCheckBox[nFlags];
    final JCheckBox[] _paFlags = new JCheckBox[nPAFlags];
    
    JPanel flagsPanel = new JPanel();
    flagsPanel.setLayout(new GridBagLayout());
    // x is i % nFlags and y is i / nFlags, and i never reaches nFlags, so every box sits on row 0
    // at column i; with 4 flags, box 2 goes to (2, 0).
    for(int i = 0; i < nFlags; i++)
    { _flags[i] = new JCheckBox(FacilityPayorSet.Flags.values()[i] + "");
      flagsPanel.add
      ( _flags[i]
      , new GBC
        ( i % nFlags  // x
        , i / nFlags  // y
        , 1         // cx
        , 1         // cy
        , 0.0       // weightx
        , 0.0       // weighty
        , GridBagConstraints.WEST
        , GridBagConstraints.NONE
        )
      ); 
    }
    // For a non-system session the last flag's box is only hidden; it still exists, and its state
    // is still packed into the rebuilt flag set.
    if (!_session.isSystem())
    { _flags[nFlags - 1].setVisible(false);
    }
    
    JPanel paFlagsPanel = new JPanel();
    paFlagsPanel.setLayout(new GridBagLayout());
    // Same one-row layout as the general flags: PA flag box i lands at column i of row 0.
    for(int i = 0; i < nPAFlags; i++)
    { _paFlags[i] = new JCheckBox(FacilityPayorSet.PAFlags.values()[i] + "");
      paFlagsPanel.add
      ( _paFlags[i]
      , new GBC
        ( i % nPAFlags  // x
        , i / nPAFlags  // y
        , 1         // cx
        , 1         // cy
        , 0.0       // weightx
        , 0.0       // weighty
        , GridBagConstraints.WEST
        , GridBagConstraints.NONE
        )
      ); 
    }
    
    // The grid holds six columns of label/field pairs. Fields get weightx 1.0 and fill
    // horizontally, so extra width goes to them, while labels keep their natural size.
    editPanel.add
    ( new JLabel("Payor")
    , new GBC
      ( 0 // x
      , 0 // y
      , 1 // cx
      , 1 // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _payor
    , new GBC
      ( 1 // x
      , 0 // y
      , 1 // cx
      , 1 // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("PA Durations")
    , new GBC
      ( 2 // x
      , 0 // y
      , 1 // cx
      , 1 // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _paDurs
    , new GBC
      ( 3 // x
      , 0 // y
      , 1 // cx
      , 1 // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("FullChart")
    , new GBC
      ( 4 // x
      , 0 // y
      , 1 // cx
      , 1 // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _fullChart
    , new GBC
      ( 5 // x
      , 0 // y
      , 1 // cx
      , 1 // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    editPanel.add
    ( new JLabel("RateSet")
    , new GBC
      ( 0 // x
      , 1 // y
      , 1 // cx
      , 1 // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _rateSet
    , new GBC
      ( 1 // x
      , 1 // y
      , 1 // cx
      , 1 // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("Priority")
    , new GBC
      ( 2 // x
      , 1 // y
      , 1 // cx
      , 1 // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _priority
    , new GBC
      ( 3 // x
      , 1 // y
      , 1 // cx
      , 1 // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("Taxonomy")
    , new GBC
      ( 4  // x
      , 1  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _taxonomy
    , new GBC
      ( 5  // x
      , 1  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    editPanel.add
    ( new JLabel("NPI")
    , new GBC
      ( 0  // x
      , 2  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _account1
    , new GBC
      ( 1  // x
      , 2  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("FEIN")
    , new GBC
      ( 2  // x
      , 2  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _account2
    , new GBC
      ( 3  // x
      , 2  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("Account3")
    , new GBC
      ( 4  // x
      , 2  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _account3
    , new GBC
      ( 5  // x
      , 2  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    editPanel.add
    ( new JLabel("Account4")
    , new GBC
      ( 0  // x
      , 3  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _account4
    , new GBC
      ( 1  // x
      , 3  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("Effective")
    , new GBC
      ( 2  // x
      , 3  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _effective
    , new GBC
      ( 3  // x
      , 3  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("Expires")
    , new GBC
      ( 4  // x
      , 3  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _expires
    , new GBC
      ( 5  // x
      , 3  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    editPanel.add
    ( new JLabel("MH Codes")
    , new GBC
      ( 0  // x
      , 4  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _codesMH
    , new GBC
      ( 1  // x
      , 4  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    editPanel.add
    ( new JLabel("A/D Codes")
    , new GBC
      ( 2  // x
      , 4  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _codesSA
    , new GBC
      ( 3  // x
      , 4  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    editPanel.add
    ( new JLabel("Billing Facility")
    , new GBC
      ( 4  // x
      , 4  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _billFac
    , new GBC
      ( 5  // x
      , 4  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    // Row 5 holds only RenderType, at columns 2 and 3, which leaves the first pair of columns
    // empty.
    editPanel.add
    ( new JLabel("RenderType")
    , new GBC
      ( 2  // x
      , 5  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( _rTypes
    , new GBC
      ( 3  // x
      , 5  // y
      , 1  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    editPanel.add
    ( new JLabel("Flags")
    , new GBC
      ( 0  // x
      , 6  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    // The flag panels start at column 1 and span three columns, under the first three field and
    // label columns.
    editPanel.add
    ( flagsPanel
    , new GBC
      ( 1  // x
      , 6  // y
      , 3  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    editPanel.add
    ( new JLabel("PA Flags")
    , new GBC
      ( 0  // x
      , 7  // y
      , 1  // cx
      , 1  // cy
      , 0.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.NONE
      )
    );
    editPanel.add
    ( paFlagsPanel
    , new GBC
      ( 1  // x
      , 7  // y
      , 3  // cx
      , 1  // cy
      , 1.0 //weightx
      , 0.0 //weighty
      , GridBagConstraints.WEST
      , GridBagConstraints.HORIZONTAL
      )
    );
    
    // With no set passed in, the combos keep their first item (or null when a list is empty),
    // priority stays 1 and the text fields stay empty.
    if (fps != null)
    { fps.getFlags().set(_flags);
      fps.getPAFlags().set(_paFlags);
      _payor.setSelectedItem(fps.getPayor());
      _paDurs.setSelectedItem(fps.getPADurations());
      _rTypes.setSelectedItem(fps.getRenderType());
      _fullChart.setSelectedItem(fps.getFullChart());
      _rateSet.setSelectedItem(fps.getRateSet());
      _priority.setValue(fps.getPriority());
      // The billing facility is stored as an id and looked up through the session to find its
      // combo item; OK reverses this with getId. An item not in the uneditable combo leaves the
      // current selection unchanged.
      _billFac.setSelectedItem(session.getFacility(fps.getBillFacility()));
      _effective.setLocalDate(fps.getEffective());
      _expires.setLocalDate(fps.getExpires());
      _taxonomy.setText(fps.getTaxonomy());
      _account1.setText(fps.getAccount1());
      _account2.setText(fps.getAccount2());
      _account3.setText(fps.getAccount3());
      _account4.setText(fps.getAccount4());
      _codesMH.setText(fps.getPACodesMH());
      _codesSA.setText(fps.getPACodesSA());
    }

    // Only an online system session may edit. Otherwise every control is disabled, except that
    // text fields are made read-only, so their text can still be selected and copied.
    final boolean editable = _session.isOnline() && _session.isSystem();
    for (int i = 0; i < _flags.length; i++)
    { _flags[i].setEnabled(editable);
    }
    for (int i = 0; i < _paFlags.length; i++)
    { _paFlags[i].setEnabled(editable);
    }
    _payor.setEnabled(editable);
    _paDurs.setEnabled(editable);
    _rTypes.setEnabled(editable);
    _fullChart.setEnabled(editable);
    _rateSet.setEnabled(editable);
    _priority.setEnabled(editable);
    _billFac.setEnabled(editable);
    _effective.setEnabled(editable);
    _expires.setEnabled(editable);
    _taxonomy.setEditable(editable);
    _account1.setEditable(editable);
    _account2.setEditable(editable);
    _account3.setEditable(editable);
    _account4.setEditable(editable);
    _codesMH.setEditable(editable);
    _codesSA.setEditable(editable);

    JPanel buttonPanel = new JPanel();

    JButton okButton = new JButton
    ( new AbstractAction("OK")
      { public void actionPerformed(ActionEvent e)
        { if (_billFac.getSelectedItem() == null)
          { MsgDlg.showError(null, "Billing Facility not selected");
            return;
          }
          if (_rateSet.getSelectedItem() == null)
          { MsgDlg.showError(null, "RateSet not selected");
            return;
          }
          if (_rTypes.getSelectedItem() == null)
          { MsgDlg.showError(null, "RenderType not selected");
            return;
          }
          // The set, client and facility ids come from the set given to show, so OK relies on that
          // set being non-null.
          int id = _result.getResult().getSet();
          int client = _result.getResult().getClient();
          int fac = _result.getResult().getFacility();
          // The spinner model holds Integers, so this cast and unboxing always succeed.
          int priority = (Integer) _priority.getValue();
          int billFac = ((Facility) _billFac.getSelectedItem()).getId();
          Payor payor = (Payor) _payor.getSelectedItem();
          Lookup rSet = (Lookup) _rateSet.getSelectedItem();
          Patient.FullChart fChart = (Patient.FullChart) _fullChart.getSelectedItem();
          FacilityPayorSet.PADurations paDurs = (FacilityPayorSet.PADurations) _paDurs.getSelectedItem();
          FacilityPayorSet.RenderType rType = (FacilityPayorSet.RenderType) _rTypes.getSelectedItem();
          LocalDate expires = null;
          LocalDate effective = null;
          // A date parse failure keeps its message as the error. The set is still built, but it is
          // then discarded and validate is skipped.
          Object error = null;
          try
          { expires  = _expires.getDate();
            effective = _effective.getDate();
          }
          catch (Exception dex)
          { error = dex.getMessage();
          }
          // Arguments follow the constructor's positional order, with the PA flag set before the
          // general flag set; the final true marks the new set clean.
          FacilityPayorSet set = new FacilityPayorSet
          ( fac
          , client
          , billFac
          , priority
          , id
          , rSet
          , effective
          , expires
          , _account1.getText()
          , _account2.getText()
          , _account3.getText()
          , _account4.getText()
          , _codesMH.getText()
          , _codesSA.getText()
          , _taxonomy.getText()
          , payor
          , fChart
          , paDurs
          , rType
          , new VBitSet(_paFlags)
          , new VBitSet(_flags)
          , true  // clean
          );
          // validate runs only when both dates parsed. Any non-null value it returns is shown as
          // the error, and the dialog stays open for correction.
          if (error == null)
          { error = set.validate();
          }
          if (error == null)
          { _result.setResult(set);
            FacilityPayorSetDialog.this.dispose();
          }
          else
          { MsgDlg.showError(FacilityPayorSetDialog.this, error);
          }
        }
      }
    );
    okButton.setMnemonic('S');
    // Read-only sessions get no OK button, so their only way out is Close, which returns null.
    if (editable)
    { buttonPanel.add(okButton);
    }

    String closeName = (editable ? "Cancel" : "Close");
    JButton cancelButton = new JButton
    ( new AbstractAction(closeName)
      { public void actionPerformed(ActionEvent e)
        { _result.setResult(null);
          FacilityPayorSetDialog.this.dispose();
        }
      }
    );
    cancelButton.setMnemonic('C');
    buttonPanel.add(cancelButton);
    
    // Enter triggers Cancel, not OK, so saving always needs a click on OK or its mnemonic.
    this.getRootPane().setDefaultButton(cancelButton);

    Container con = this.getContentPane();
    con.setLayout(new GridBagLayout());
    con.add
    ( editPanel
    , new GBC
      ( 0
      , 0
      , 1
      , 1 
      , 1.0
      , 0.0 
      , GridBagConstraints.WEST
      , GridBagConstraints.BOTH
      )
     );
    // The buttons go in row 2; row 1 holds nothing, so GridBagLayout gives it no height.
    con.add
    ( buttonPanel
    , new GBC
      ( 0
      , 2
      , 1
      , 1 
      , 0.0
      , 0.0 
      , GridBagConstraints.WEST
      , GridBagConstraints.BOTH
      )
     );
  }
}
