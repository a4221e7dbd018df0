/*
 * Models one value in a service record as free text, a single-line entry, an image, a set of
 * checkboxes or a single radio choice. Each kind can lazily build a Swing editor or viewer,
 * produce a print item and turn its value into bytes. The text, single-line, check and radio kinds
 * keep their value in plain fields until an editor exists, then read it from the live widgets;
 * releaseUI copies widget state back into the fields and drops the widgets. Check and Radio store
 * their value as an integer, a colon and the Other text, and take a label grid where <br>
 * separates rows and commas separate labels. load rebuilds a field from a tag byte, a two-byte
 * length and a payload.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.gui.ImageViewer;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.ImageUtils;
import dvns.util.StringUtils;
import dvns.util.gridprint.PrintImage;
import dvns.util.gridprint.PrintItem;
import dvns.util.gridprint.TextItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import org.joda.time.LocalDate;

public abstract class ServiceField implements Serializable
{
	/**
	 * Each constant carries the one-byte tag that send writes after the payload. load maps a tag
	 * back to a constant by indexing values() with tag minus one, so the ids must stay 1 to 5 in
	 * declaration order.
	 */
	public enum Type
	{
		TEXT((byte)1),
		IMAGE((byte)2),
		CHECK((byte)3),
		RADIO((byte)4),
		CHAR((byte)5);
		
		private byte _id;
		
		private Type(byte id)
		{
			_id = id;
		}
		
		public byte getId()
		{
			return _id;
		}
	}

	/**
	 * Builds a field from the stream. For CHECK and RADIO the payload holds only the selection
	 * string; the labels come from the session's code field at position index for the given lookup
	 * and date.
	 */
	public static ServiceField load(DataInputStream dis, int index, Session session, 
	    Facility facility, Lookup lookup, LocalDate date)
		throws Exception
	{
		// Example: tag 4 gives values()[3], which is RADIO. A tag of 0 or above 5 throws
		// ArrayIndexOutOfBoundsException.
		ServiceField.Type type = ServiceField.Type.values()[dis.readByte() - 1];
		// The mask reads the length as unsigned, so it ranges from 0 to 65535.
		int size = dis.readShort() & 0xFFFF;
		byte[] data = new byte[size];
		dis.readFully(data);
		switch(type)
		{
		case TEXT: return new ServiceField.Text(StringUtils.decodeString(data));
		case CHAR: return new ServiceField.Char(StringUtils.decodeString(data));
		case IMAGE: return new ServiceField.Img(data);
		case CHECK:
		{
			CodeField field = session.getCodeFields(lookup, date).get(index);
			return new ServiceField.Check(field.getParams(), StringUtils.decodeString(data));
		}
		case RADIO:
		{
			CodeField field = session.getCodeFields(lookup, date).get(index);
			return new ServiceField.Radio(field.getParams(), StringUtils.decodeString(data));
		}
		}
		return null;
	}

	/**
	 * The base class has no editor and returns null; the text, single-line, check and radio kinds
	 * override this.
	 */
	public JComponent getEditor()
    {
	    return null;
    }

	public void setEditable(boolean editable)
    {
    }
	
	public JComponent getViewer()
	{
		return null;
	}
	
	public String[][] getLabels()
	{
		return null;
	}

	public abstract int getFill();
	public abstract float getWeight();

	public abstract void releaseUI();

	public abstract PrintItem getPrintItem(Font font, 
	    FontRenderContext frc);

	public abstract void setToolTipText(String text);
	
	/**
	 * By default a field converts to itself; Img overrides this to turn an image into typed text.
	 */
	public ServiceField convert(Component parent)
	{
		return this;
	}

	public boolean isEmpty()
	{
		return false;
	}
	
	/**
	 * Writes a two-byte length, the payload and then the type tag. getBytes on Check and Radio
	 * also syncs their fields from any open editor.
	 */
	public void send(DataOutputStream dos) throws Exception
	{
		byte[] data = getBytes();
		dos.writeShort(data.length);
		dos.write(data);
		dos.writeByte(this.getType().getId());
	}
	
	protected abstract byte[] getBytes() throws Exception;

	public abstract void clear();
	public abstract ServiceField.Type getType();
	
	public abstract ServiceField clone();
	
	public static class Check extends ServiceField
	{
		/**
		 * One flag per label, counted across all rows in row-major order, which is the order
		 * getEditor and getPrintItem use for index n; _strVal holds the Other text.
		 */
		private VBitSet            _vbsVal;
		private String             _strVal;

		private String[][]		   _labels;
		/**
		 * The editor widgets stay null until getEditor builds them and are dropped again by
		 * releaseUI.
		 */
		private JPanel             _editor;
		private JTextField         _other;
		private List<JCheckBox>    _components;
		
		public Check(String labels)
		{
			// "0:" is the same string readValue yields for a blank field and isEmpty tests for.
			this(labels, "0:");
		}

		/**
		 * Example: labels "A,B<br>C,Other" give [[A,B],[C,Other]] and n = 4. Value "3:x" seeds the
		 * bit set with 3 and sets _strVal to "x". Both "3" and "3:" leave _strVal empty, because
		 * split drops the trailing empty part.
		 */
		public Check(String labels, String value)
		{
			String[] group = labels.split("<br>");
			_labels = new String[group.length][];
			int n = 0;
			for(int i = 0; i < group.length; i++)
			{
				_labels[i] = group[i].split(",");
				n += _labels[i].length;
			}
			String[] values = value.split(":");
			_vbsVal = new VBitSet(new Integer(values[0]).intValue(), n);
			if(values.length > 1)
				_strVal = values[1];
			else
				_strVal = "";
		}

		/**
		 * Takes a ready-made label grid, as clone does; the array reference is stored as given, so
		 * clones share it.
		 */
		public Check(String[][] labels, String value)
		{
			_labels = labels;
			int n = 0;
			for(String[] label : labels)
				n += label.length;
			String[] values = value.split(":");
			_vbsVal = new VBitSet(new Integer(values[0]).intValue(), n);
			if(values.length > 1)
				_strVal = values[1];
			else
				_strVal = "";
		}

		public String[][] getLabels()
		{
			return _labels;
		}
		
		/**
		 * Built once and cached: one row panel per label row, one checkbox per label, each
		 * checkbox ticked from flag n.
		 */
		@Override
		public JPanel getEditor()
        {
			if(_editor == null)
			{
				// A single Other text field is created for the whole editor. It is placed only in
				// a row that has an Other label and starts read-only.
				_other = UIUtils.createTextField(25);
				_other.setText(_strVal);
				_other.setEditable(false);
				_editor = new JPanel(new GridBagLayout());
				_editor.setBorder(new LineBorder(Color.LIGHT_GRAY));
				_components = new ArrayList<JCheckBox>();
				int n = 0;
				for(int i = 0; i < _labels.length; i++)
				{
					boolean other = false;
					JPanel panel = new JPanel(new GridBagLayout());
					_editor.add(panel, new GBC(0, i, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
					for(int j = 0; j < _labels[i].length; j++, n++)
					{
						JCheckBox cbx = new JCheckBox(_labels[i][j], _vbsVal.get(n));
						panel.add(cbx, new GBC(j, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
						_components.add(cbx);
						cbx.addActionListener(new ActionListener()
                        {
	                        public void actionPerformed(ActionEvent e)
	                        {
	                        	JCheckBox c = (JCheckBox)e.getSource();
	                        	// Ticking Other unlocks its text, and unticking it both locks and
	                        	// clears the text.
	                        	if(c.getText().equals("Other"))
	                        		_other.setEditable(c.isSelected());
	                        	if(c.getText().equals("Other") && c.isSelected() == false)
	                        		_other.setText("");
	                        }
                        });
						if(_labels[i][j].equals("Other"))
						{
							other = true;
							_other.setEditable(_vbsVal.get(n));
						}
					}
					// The last cell of each row has weight 1 and soaks up spare width, so the
					// checkboxes stay packed on the left.
					if(other)
						panel.add(_other, new GBC(_labels[i].length, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
					else
						panel.add(new JLabel(), new GBC(_labels[i].length, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
				}
			}
			return _editor;
        }

		public int getFill()
		{
			return GBC.HORIZONTAL;
		}
		
		public float getWeight()
		{
			return 0;
		}
		
		/**
		 * Returns the stored value unless an editor exists. In that case it first copies every
		 * checkbox state and the Other text into the fields, so calling it has a side effect.
		 */
		private String readValue()
		{
			String value = _vbsVal.intValue() + ":" + _strVal;
			if(_editor != null)
			{
				for(int i = 0; i < _components.size(); i++)
					_vbsVal.set(i, _components.get(i).isSelected());
				// Colons become semicolons because a colon separates the number from the text and
				// the constructors split on it.
				_strVal = _other.getText().replace(":", ";");
				// If Other is ticked but its text is blank, the result collapses to "0:" and the
				// field counts as empty, even though the flags were already updated.
				if(!_strVal.equals("") || !_other.isEditable())
					value = _vbsVal.intValue() + ":" + _strVal;
				else
					value = "0:";
			}
			return value;
		}
		
		public void releaseUI()
        {
			// Called for its side effect of saving widget state into the fields before the widgets
			// are released; without it, edits would be lost.
			readValue();
			_editor = null;
			_other = null;
			_components = null;
        }

		/**
		 * Prints from the stored fields, not the widgets, so it shows the state as of the last
		 * readValue. Example: with [[A,B],[C,Other]], B and Other ticked and text "x", the result
		 * is "B,Other: x"; with nothing ticked it prints "N/A".
		 */
		public TextItem getPrintItem(Font defaultFont, FontRenderContext frc)
        {			
			StringBuffer sb = new StringBuffer();
			int n = 0;
			for(int i = 0; i < _labels.length; i++)
			{
				for(int j = 0; j < _labels[i].length; j++, n++)
				{
					if(_vbsVal.get(n))
					{
						if(sb.length() > 0)
							sb.append(",");
						sb.append(_labels[i][j]);
						if(_labels[i][j].equals("Other"))
							sb.append(": " + _strVal);
					}
				}
			}
			if(sb.length() == 0)
				sb.append("N/A");
			return new TextItem(defaultFont, frc, sb.toString());
        }

		/**
		 * Requires getEditor to have run, since it works on the widgets directly.
		 */
		public void setEditable(boolean editable)
        {
			_other.setEditable(false);
			for(JCheckBox cbx : _components)
			{
				cbx.setEnabled(editable);
				if(cbx.getText().equals("Other") && cbx.isSelected())
					_other.setEditable(true);
			}
        }

		/**
		 * Touches only the widgets; with no editor open, the stored value is unchanged.
		 */
		public void clear()
		{
			if(_editor != null)
			{
				_other.setText("");
				for(int i = 0; i < _components.size(); i++)
					_components.get(i).setSelected(false);
			}
		}

		public void setToolTipText(String text)
        {
			_editor.setToolTipText(text);
        }

		public boolean isEmpty()
		{
			return readValue().equals("0:");
		}

		/**
		 * Copies the current value string, syncing from the editor first; the label grid is
		 * shared.
		 */
		public ServiceField.Check clone()
        {
	        return new ServiceField.Check(_labels, readValue());
        }

		protected byte[] getBytes() throws UnsupportedEncodingException
        {
	        return StringUtils.encodeString(readValue());
        }

		public ServiceField.Type getType()
        {
	        return ServiceField.Type.CHECK;
        }
	}
	
	public static class Radio extends ServiceField
	{
		/**
		 * Index of the chosen label across all rows in row-major order, or -1 when nothing is
		 * chosen.
		 */
		private int            _intVal;
		private String         _strVal;

		private String[][]     _labels;
		private JPanel         _editor;
		private JTextField     _other;
		private List<JRadioButton> _components;
		
		public Radio(String labels)
		{
			// "-1:" means no choice and is the string isEmpty tests for.
			this(labels, "-1:");
		}
		
		public Radio(String labels, String value)
		{
			String[] group = labels.split("<br>");
			_labels = new String[group.length][];
			for(int i = 0; i < group.length; i++)
				_labels[i] = group[i].split(",");
			String[] values = value.split(":");
			_intVal = new Integer(values[0]).intValue();
			if(values.length > 1)
				_strVal = values[1];
			else
				_strVal = "";
		}
		
		public Radio(String[][] labels, String value)
		{
			_labels = labels;
			String[] values = value.split(":");
			_intVal = new Integer(values[0]).intValue();
			if(values.length > 1)
				_strVal = values[1];
			else
				_strVal = "";
		}
		
		public String[][] getLabels()
		{
			return _labels;
		}
		
		public JPanel getEditor()
        {
			if(_editor == null)
			{
				_other = UIUtils.createTextField(25);
				_other.setText(_strVal);
				_other.setEditable(false);
				_editor = new JPanel(new GridBagLayout());
				_editor.setBorder(new LineBorder(Color.LIGHT_GRAY));
				_components = new ArrayList<JRadioButton>();
				// One ButtonGroup spans all rows, so only one button can be selected.
				ButtonGroup group = new ButtonGroup();
				int n = 0;
				for(int i = 0; i < _labels.length; i++)
				{
					boolean other = false;
					JPanel panel = new JPanel(new GridBagLayout());
					_editor.add(panel, new GBC(0, i, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
					for(int j = 0; j < _labels[i].length; j++, n++)
					{
						// A button starts selected when its flat index equals the stored choice.
						JRadioButton rb = new JRadioButton(_labels[i][j], _intVal == n);
						panel.add(rb, new GBC(j, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
						group.add(rb);
						_components.add(rb);
						rb.addActionListener(new ActionListener()
                        {
	                        public void actionPerformed(ActionEvent e)
	                        {
	                        	JRadioButton r = (JRadioButton)e.getSource();
	                        	// Choosing any button other than Other clears and locks the Other
	                        	// text.
	                        	if(!r.getText().equals("Other") || !r.isSelected())
	                        	{
	                        		_other.setText("");
	                        		_other.setEditable(false);
	                        	}
	                        	else
	                        		_other.setEditable(true);
	                        }
                        });
						if(_labels[i][j].equals("Other"))
						{
							other = true;
							_other.setEditable(_intVal == n);
						}
					}
					if(other)
						panel.add(_other, new GBC(_labels[i].length, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
					else
						panel.add(new JLabel(), new GBC(_labels[i].length, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, GridBagConstants.NO_INSETS));
				}
			}
			return _editor;
        }

		public int getFill()
        {
	        return GBC.HORIZONTAL;
        }

		public float getWeight()
        {
	        return 0;
        }
		
		/**
		 * Takes the first selected button's position as the choice, or -1 if none is selected.
		 * Blank Other text while Other is chosen turns the result into "-1:".
		 */
		private String readValue()
		{
			String value = _intVal + ":" + _strVal;
			if(_editor != null)
			{
				_intVal = -1;
				for(int i = 0; i < _components.size(); i++)
				{
					if(_components.get(i).isSelected())
					{
						_intVal = i;
						break;
					}
				}
				_strVal = _other.getText().replace(":", ";");
				if(!_strVal.equals("") || !_other.isEditable())
					value = _intVal + ":" + _strVal;
				else
					value = "-1:";
			}
			return value;
		}

		public void releaseUI()
        {
			readValue();
			_editor = null;
			_other = null;
			_components = null;
        }

		/**
		 * Converts the flat index back to a row and column. Example: [[A,B],[C,Other]] with
		 * _intVal 3 steps j to 1, wraps to row 1 column 0, steps to column 1, and prints "Other: "
		 * plus the text.
		 */
		public TextItem getPrintItem(Font defaultFont, FontRenderContext frc)
        {			
			if(_intVal == -1)
				return new TextItem(defaultFont, frc, "N/A");
			int n = 0;
			int i = 0;
			int j = 0;
			while(n < _intVal)
			{
				if(++j == _labels[i].length)
				{
					i++;
					j = 0;
				}
				n++;
			}
			String text = _labels[i][j];
			if(text.equals("Other"))
				text = "Other: " + _strVal;
			return new TextItem(defaultFont, frc, text);
        }

		/**
		 * Requires getEditor to have run, since it works on the widgets directly.
		 */
		public void setEditable(boolean editable)
        {
			_other.setEditable(false);
			for(JRadioButton rb : _components)
			{
				rb.setEnabled(editable);
				if(rb.getText().equals("Other") && rb.isSelected())
					_other.setEditable(true);
			}
        }

		/**
		 * Only resets the widgets; a field with no editor open keeps its stored choice.
		 */
		public void clear()
		{
			if(_editor != null)
			{
				_other.setText("");
				for(int i = 0; i < _components.size(); i++)
					_components.get(i).setSelected(false);
			}
		}

		public void setToolTipText(String text)
        {
			_editor.setToolTipText(text);
        }

		/**
		 * Syncs from the editor as a side effect, like every caller of readValue.
		 */
		public boolean isEmpty()
		{
			return readValue().equals("-1:");
		}

		public ServiceField.Radio clone()
        {
	        return new ServiceField.Radio(_labels, readValue());
        }

		protected byte[] getBytes() throws UnsupportedEncodingException
        {
	        return StringUtils.encodeString(readValue());
        }

		public ServiceField.Type getType()
        {
	        return ServiceField.Type.RADIO;
        }
	}
	
	public static class Img extends ServiceField
	{
		/**
		 * Both fields are transient, so Java serialization goes through writeObject and readObject
		 * below.
		 */
		private transient BufferedImage _img;
		private transient JScrollPane    _viewer;
		
		public Img(byte[] data) throws Exception
		{
			_img = ImageUtils.readImageFromData(data);
		}

		public Img()
        {
			_img = null;
        }

		public Img(BufferedImage img)
        {
			_img = img;
        }
		
		/**
		 * The viewer is cached until releaseUI and uses the same scale factor as getPrintItem.
		 */
		public JComponent getViewer()
        {
			if(_viewer != null)
				return _viewer;
			ImageViewer imageViewer = new ImageViewer(_img);
			imageViewer.setUserScale(0.36f);
			imageViewer.setAutoScaleViewAll(false);
			_viewer = new JScrollPane(imageViewer);
			return _viewer;
        }

		public int getFill()
		{
			return GBC.BOTH;
		}
		
		public float getWeight()
		{
			return 1.0f;
		}

		public void releaseUI()
        {
			_viewer = null;
        }

		public PrintImage getPrintItem(Font defaultFont, FontRenderContext frc)
        {
	        return new PrintImage(_img, 0.36f);
        }
		
		/**
		 * Shows the image above a text area in a dialog. The result is a Text field built from
		 * what was typed when OK is pressed.
		 */
		public ServiceField.Text convert(Component parent)
		{
			final JDialog dialog = UIUtils.createDialog(parent, "Convert To Text", true);
			dialog.setLayout(new GridBagLayout());
			ImageViewer imageViewer = new ImageViewer(_img);
			imageViewer.setUserScale(0.36f);
			imageViewer.setAutoScaleViewAll(false);
			dialog.add(imageViewer, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			
			final JTextArea textArea = UIUtils.createTextArea(3, 40);
			dialog.add(new JScrollPane(textArea), new GBC(0, 1, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));

			JPanel panel = new JPanel();
			// A holder object is needed because the anonymous action can only capture final
			// locals, yet it must hand back the new field.
			class Result
			{
				public ServiceField.Text text;
			}
			final Result result = new Result();
			panel.add(new JButton(new AbstractAction("OK")
			{
				public void actionPerformed(ActionEvent ae)
				{
					result.text = new ServiceField.Text(textArea.getText());
					dialog.dispose();
				}
			}));
			panel.add(new JButton(new AbstractAction("Cancel")
			{
				public void actionPerformed(ActionEvent ae)
				{
					dialog.dispose();
				}
			}));
			dialog.add(panel, new GBC(0, 2, 1, 1, 0, 0, GBC.CENTER, GBC.NONE));
			
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			MilanApp.forceFit(dialog, false);
			dialog.setVisible(true);
			// Stays null unless OK was pressed, as with Cancel or closing the window.
			return result.text;
		}

		public void clear()
        {
        }

		/**
		 * Requires getViewer to have built the viewer first.
		 */
		public void setToolTipText(String text)
        {
			_viewer.setToolTipText(text);
        }

		/**
		 * Returns this same instance, so every copy shares one image and viewer.
		 */
		public ServiceField.Img clone()
        {
	        return this;
        }

		protected byte[] getBytes() throws Exception
        {
	        return ImageUtils.getImageData(_img);
        }

		public ServiceField.Type getType()
        {
	        return ServiceField.Type.IMAGE;
        }

	    /**
	     * Writes the image bytes with a two-byte length. Data over 0xFFFF bytes is refused because
	     * readObject reads the length back as an unsigned short, and any failure is rethrown as an
	     * IOException carrying only the message.
	     */
	    private void writeObject(ObjectOutputStream oos) 
	        throws IOException 
	    {
	    	try
	    	{
		    	byte[] data = getBytes();
		    	if(data.length > 0xFFFF)
		    		throw new IOException("Image data too large");
		        oos.writeShort(data.length);
		    	oos.write(data);
	    	}
	    	catch(Exception e)
	    	{
	    		throw new IOException(e.getMessage());
	    	}
	    }

	    /**
	     * Reads the unsigned two-byte length and then exactly that many bytes before decoding the
	     * image.
	     */
	    private void readObject(ObjectInputStream ois) 
	        throws ClassNotFoundException, IOException 
	    {
	    	try
	    	{
		        int n = ois.readShort() & 0xFFFF;
		        byte[] data = new byte[n];
		        ois.readFully(data);
	            _img = ImageUtils.readImageFromData(data);
	    	}
	    	catch(Exception e)
	    	{
	    		throw new IOException(e.getMessage());
	    	}
	    }
	}
	
	public static class Char extends ServiceField
	{
		/**
		 * The stored text, used while no editor exists.
		 */
		private String        _char;
		private JTextField    _editor;

		public Char()
        {
	        this("");
        }
		
		public Char(String item)
        {
			_char = item;
        }
		
		public JTextField getEditor()
        {
			if(_editor != null)
				return _editor;
			_editor = UIUtils.createTextField(25);
			_editor.setText(_char);
			return _editor;
        }

		public int getFill()
		{
			return GBC.HORIZONTAL;
		}
		
		public float getWeight()
		{
			return 0.0f;
		}

		/**
		 * Requires an open editor; copies its text back before dropping it.
		 */
		public void releaseUI()
        {
			_char = _editor.getText();
			_editor = null;
        }
		
		/**
		 * Prefers live editor text over the stored value, so reads reflect unsaved typing.
		 */
		private String getText()
		{
			return _editor == null ? _char : _editor.getText();
		}
		
		public TextItem getPrintItem(Font defaultFont, FontRenderContext frc)
        {
	        String text = getText();
	        if(text.equals(""))
	        	text = "N/A";
	        return new TextItem(defaultFont, frc, text);
        }
		
		/**
		 * setEditable, clear and setToolTipText all require getEditor to have run first.
		 */
		public void setEditable(boolean editable)
		{
			_editor.setEditable(editable);
		}

		public void clear()
        {
			_editor.setText("");
        }


		public void setToolTipText(String text)
        {
			_editor.setToolTipText(text);
        }

		public boolean isEmpty()
        {
	        return getText().length() == 0;
        }

		public ServiceField.Char clone()
        {
	        return new ServiceField.Char(getText());
        }

		protected byte[] getBytes() throws UnsupportedEncodingException
		{
			return StringUtils.encodeString(getText());
		}

		public ServiceField.Type getType()
        {
	        return ServiceField.Type.CHAR;
        }
		
		public String toString()
		{
			return getText();
		}
	}
	
	/**
	 * Multi-line text shown in a scrolling text area; it grows both ways in layout because of its
	 * fill and weight.
	 */
	public static class Text extends ServiceField
	{
		private String               _text;
		private JScrollPane          _editor;
		
		public Text()
        {
	        this("");
        }

		public Text(String item)
        {
			_text = item;
        }
		
		public JScrollPane getEditor()
        {
			if(_editor != null)
				return _editor;
			JTextArea ta = UIUtils.createTextArea(3, 30);
			_editor = new JScrollPane(ta);
			ta.setText(_text);
			return _editor;
        }

		public int getFill()
		{
			return GBC.BOTH;
		}
		
		public float getWeight()
		{
			return 1.0f;
		}

		/**
		 * Requires an open editor; saves the area's text before dropping the scroll pane.
		 */
		public void releaseUI()
        {
			_text = getTextArea().getText();
			_editor = null;
        }

		/**
		 * Extracts the text area from the scroll pane's viewport, which getEditor filled; this
		 * needs the editor to exist.
		 */
		private JTextArea getTextArea()
        {
	        return (JTextArea)_editor.getViewport().getView();
        }
		
		private String getText()
		{
			return _editor == null ? _text : getTextArea().getText();
		}
		
		public TextItem getPrintItem(Font defaultFont, FontRenderContext frc)
        {
	        String text = getText();
	        if(text.equals(""))
	        	text = "N/A";
	        return new TextItem(defaultFont, frc, text);
        }
		
		public void setEditable(boolean editable)
		{
	        getTextArea().setEditable(editable);
		}

		public void clear()
        {
			getTextArea().setText("");
        }

		public void setToolTipText(String text)
        {
			getTextArea().setToolTipText(text);
        }

		/**
		 * A value that is literally "N/A" also counts as empty, matching the placeholder
		 * getPrintItem prints for blank text.
		 */
		public boolean isEmpty()
        {
	        return getText().length() == 0 || getText().equals("N/A");
        }

		public ServiceField.Text clone()
        {
	        return new ServiceField.Text(getText());
        }

		protected byte[] getBytes() throws UnsupportedEncodingException
		{
			return StringUtils.encodeString(getText());
		}

		public ServiceField.Type getType()
        {
	        return ServiceField.Type.TEXT;
        }
		
		public String toString()
		{
			return getText();
		}
	}
}
