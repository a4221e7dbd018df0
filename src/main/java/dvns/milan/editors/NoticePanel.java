/*
 * Shows the session's notices in a table that can be filtered and acted on. The filter controls
 * call setView, which rebuilds the table from the session's notice list through getNotices and
 * then updateView, which enables each button by how many rows are selected. Each action that
 * changes data first talks to the server through _io.getComm(). It then builds a new list from the
 * session's notices, swaps in or drops the notice with the matching id, stores that list back in
 * the session and calls setView. New, Edit and Purge are always created so updateView can toggle
 * them, but they are only added to the panel for system or ADMIN sessions.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.TableObjectModel;
import dvns.milan.data.Lookup;
import dvns.milan.data.Notice;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.joda.time.DateTime;

public class NoticePanel extends JPanel {

	/**
	 * Holds the notice list that is shared by every action here; the table only ever shows a
	 * filtered, sorted copy of it.
	 */
	private Session _session;
	private MilanIO _io;

	private JTable _items;
	private JButton _view;
	private JButton _delete;
	private JButton _read;
	private JButton _new;
	private JButton _edit;
	private JButton _purge;
	private JButton _refresh;
	private JTextField _subject;
	private JComboBox _viewAll;
	private DateTimeEditor _date;

	private TableObjectModel<Notice> _itemModel;

	private ListSelectionListener _itemListener;

	public NoticePanel(MilanIO io, Session session) {
		super();

		_io = io;
		_session = session;
		_viewAll = new JComboBox(Lookup.YesNo.values());
		_date = new DateTimeEditor(true, "Date");
		_subject = new JTextField(20);

		// Starting on NO hides notices whose status is DELETED until the user asks for them.
		_viewAll.setSelectedItem(Lookup.YesNo.NO);

		setLayout(new GridBagLayout());

		JPanel query = new JPanel(new GridBagLayout());
		query.add(new JLabel("View Deleted"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		query.add(_viewAll, new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		query.add(new JLabel("Date"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		query.add(_date, new GBC(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		query.add(new JLabel("Subject"), new GBC(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		query.add(_subject, new GBC(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		add(query, new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		// notice list
		_itemModel = new TableObjectModel(Notice.class,new ArrayList<Notice>());
		_items = _itemModel.createTable();
		// Column 0 of the Notice table model holds a Notice.Status, which StatusCellRenderer casts
		// and colours.
		_items.getColumnModel().getColumn(0).setCellRenderer(new StatusCellRenderer());

		JPanel itemPane = new JPanel(new GridBagLayout());
		itemPane.setBorder(BorderFactory.createTitledBorder("Notices"));
		JScrollPane scrollPane = new JScrollPane(_items);
		itemPane.add(scrollPane, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, GridBagConstants.NO_INSETS));
		Dimension size = scrollPane.getPreferredSize();
		// Keeps the preferred width but fixes the preferred height at 300 pixels, so the list has
		// a usable height before any rows are loaded.
		size = new Dimension(size.width, 300);
		scrollPane.setPreferredSize(size);
		scrollPane.setSize(size);
		add(itemPane, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));

		// buttons
		JPanel buttons = new JPanel(new GridBagLayout());

		_refresh = new JButton(
				new AbstractAction("Refresh") {
					@Override
					public void actionPerformed(ActionEvent e) {
						refreshNotice();
					}
				});
		_refresh.setMnemonic(KeyEvent.VK_F);
		buttons.add(_refresh);
		_new = new JButton(
				new AbstractAction("New") {
					@Override
					public void actionPerformed(ActionEvent e) {
						newNotice();
					}
				});
		_new.setMnemonic(KeyEvent.VK_N);
		if (session.isSystem() || session.hasPerm(Session.Perm.ADMIN)) {
			buttons.add(_new);
		}

		_view = new JButton(
				new AbstractAction("View") {
					@Override
					public void actionPerformed(ActionEvent e) {
						viewNotice(false);
					}
				});
		_view.setMnemonic(KeyEvent.VK_V);
		buttons.add(_view);

		_read = new JButton(
				new AbstractAction("Mark Read") {
					@Override
					public void actionPerformed(ActionEvent e) {
						setStatus(Notice.Status.READ);
					}
				});
		_read.setMnemonic(KeyEvent.VK_R);
		buttons.add(_read);

		_delete = new JButton(
				new AbstractAction("Mark Deleted") {
					@Override
					public void actionPerformed(ActionEvent e) {
						setStatus(Notice.Status.DELETED);
					}
				});
		_delete.setMnemonic(KeyEvent.VK_D);
		buttons.add(_delete);

		_edit = new JButton(
				new AbstractAction("Edit") {
					@Override
					public void actionPerformed(ActionEvent e) {
						viewNotice(true);
					}
				});
		_edit.setMnemonic(KeyEvent.VK_E);
		if (session.isSystem() || session.hasPerm(Session.Perm.ADMIN)) {
			buttons.add(_edit);
		}

		_purge = new JButton(
				new AbstractAction("Purge") {
					@Override
					public void actionPerformed(ActionEvent e) {
						purgeNotice();
					}
				});

		_purge.setMnemonic(KeyEvent.VK_P);
		if (session.isSystem() || session.hasPerm(Session.Perm.ADMIN)) {
			buttons.add(_purge);
		}

		add(buttons, new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

		_itemListener = new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent listSelectionEvent) {
				updateView();
			}
		};

		_items.getSelectionModel().addListSelectionListener(_itemListener);
		_items.setColumnSelectionAllowed(false);

		_items.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// A double click or a middle-button (BUTTON2) click opens the same
						// read-only view as the View button.
						if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
							viewNotice(false);
						}
					}
				});

		_viewAll.addItemListener(
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						// Selecting a new combo item fires both DESELECTED and SELECTED, so
						// checking for SELECTED rebuilds the list only once per change.
						if (e.getStateChange() == ItemEvent.SELECTED) {
							setView();
						}
					}
				});

		// Document events fire on every keystroke, so the date filter is applied as the user
		// types; an incomplete date makes getDateTime fail, and getNotices then drops the date
		// filter.
		_date.addDocumentListener(
				new DocumentListener() {

					@Override
					public void insertUpdate(DocumentEvent e) {
						setView();
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						setView();
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
						setView();
					}
				});

		// A JTextField fires its action only on Enter, so the subject filter is applied on Enter,
		// not per keystroke.
		_subject.addActionListener(
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setView();
					}
				});

		// Fills the table for the first time and disables every selection button, since nothing is
		// selected yet.
		setView();
	}

	private void setView ( ) {
		_itemModel.setList(getNotices());
		updateView();
	}

	/**
	 * View and Edit need exactly one selected row, while Mark Read, Mark Deleted and Purge accept
	 * one or more; with no selection all five are disabled.
	 */
	private void updateView ( ) {
		int[] selected = _items.getSelectedRows();

		_view.setEnabled(selected.length == 1);
		_edit.setEnabled(selected.length == 1);
		_delete.setEnabled(selected.length > 0);
		_read.setEnabled(selected.length > 0);
		_purge.setEnabled(selected.length > 0);
	}

	/**
	 * Keeps a notice only if it passes three filters in turn: deleted notices are kept only when
	 * View Deleted is YES, the date must fall between the notice's effective and expiry dates, and
	 * the subject must contain the typed text. The subject test ignores case; searching "rent"
	 * matches "Monthly RENT due". An empty subject field matches every notice.
	 */
	private List<Notice> getNotices() {
		DateTime date = null;
		Lookup.YesNo viewAll = (Lookup.YesNo) _viewAll.getSelectedItem();
		String subject = _subject.getText().toUpperCase();

		// A date that cannot be parsed leaves date null, so the date filter is skipped rather than
		// hiding every notice.
		try {
			date = _date.getDateTime();
		} catch (Exception ignored) { }

		List<Notice> notices = new ArrayList<Notice>(10);
		for (Notice notice : _session.getNotices()) {
			String noticeSubject = notice.getSubject().toUpperCase();

			if (viewAll == Lookup.YesNo.YES || notice.getStatus() != Notice.Status.DELETED) {
				if (date == null || DateUtils.between(date, notice.getEffective(), notice.getExpires())) {
					if (subject.length() == 0 || noticeSubject.indexOf(subject) >= 0) {
						notices.add(notice);
					}
				}
			}
		}

		if (notices.size() > 0) {
			// Sorting uses Notice's natural order, so notices that the actions appended to the end
			// of the session list still show up in sorted position.
			Collections.sort(notices);
		}

		return notices;
	}

	private void refreshNotice () {
		try {
			_session.setNotices(Notice.load(_session, _io.getComm()));
			setView();
		}
		catch (Exception e) {
			// setView still runs after a failed load so the table and buttons match whatever the
			// session currently holds.
			MsgDlg.showException(this, e);
			setView();
		}
	}

	/**
	 * Selected row numbers are used directly as indexes into the model list. The model list is not
	 * replaced until setView at the end, so those indexes stay valid for the whole loop. Rows
	 * already in the target status are skipped, and a failure on one row shows an error and
	 * carries on with the others.
	 */
	private void setStatus (Notice.Status status) {
		for (int row : _items.getSelectedRows()) {
			Notice notice = _itemModel.getList().get(row);
			if (notice != null && notice.getStatus() != status) {
				try {
					notice.setStatus(_io.getComm(),status);
					List<Notice> notices = new ArrayList<Notice>(10);
					for (Notice check : _session.getNotices()) {
						if (check.getId() != notice.getId()) {
							notices.add(check);
						}
					}
					// The updated notice is appended after its old entry is removed by id;
					// getNotices re-sorts it for display.
					notices.add(notice);
					_session.setNotices(notices);
				}
				catch (Exception e) {
					MsgDlg.showException(this,e);
				}
			}
		}
		setView();
	}

	/**
	 * Unlike setStatus, a purged notice is dropped from the session list and not re-added. Notices
	 * whose client id is not above zero are only purged from a system session. Nothing is sent
	 * unless the user answers Yes.
	 */
	private void purgeNotice () {
		int answer = JOptionPane.showConfirmDialog(
				this,
				"Do you really want to permanently delete the selected notices for all users?",
				"Really Purge Notices?",JOptionPane.YES_NO_OPTION);

		if (answer == JOptionPane.YES_OPTION) {
			for (int row : _items.getSelectedRows()) {
				Notice notice = _itemModel.getList().get(row);
				if (notice != null && (notice.getClient().getId() > 0 || _session.isSystem())) {
					try {
						notice.setPurged();
						notice.send(_io.getComm());
						List<Notice> notices = new ArrayList<Notice>(10);
						for (Notice check : _session.getNotices()) {
							if (check.getId() != notice.getId()) {
								notices.add(check);
							}
						}
						_session.setNotices(notices);
					}
					catch (Exception e) {
						MsgDlg.showException(this,e);
					}
				}
			}
		}
		setView();
	}

	private void newNotice () {
		// A null notice with edit set to true opens the dialog for a new notice; a null result
		// means the user cancelled.
		Notice notice = NoticeDialog.show(this,_session,null,true);
		if (notice != null) {
			try {
				notice.send(_io.getComm());
				List<Notice> notices = new ArrayList<Notice>(10);
				for (Notice check : _session.getNotices()) {
					// Removing any entry with the same id first keeps a single copy per id in the
					// session list.
					if (check.getId() != notice.getId()) {
						notices.add(check);
					}
				}
				notices.add(notice);
				_session.setNotices(notices);
				setView();
			}
			catch (Exception e) {
				MsgDlg.showException(this,e);
			}
		}
	}

	private void viewNotice (boolean edit) {
		int[] selected = _items.getSelectedRows();

		if (selected.length == 1) {
			// Zero is the value of JOptionPane.YES_OPTION, so a plain view counts as confirmed
			// without asking; only edits show the prompt.
			int confirmed = JOptionPane.YES_OPTION;

			if (edit) {
				confirmed = JOptionPane.showConfirmDialog(
						this,
						"Do you really want to update and flag as new the selected notice for all users?",
						"Really Update Notices?",JOptionPane.YES_NO_OPTION);
			}

			if (confirmed==JOptionPane.YES_OPTION) {
				Notice notice = _itemModel.getList().get(selected[0]);
				if (!edit || (notice.getClient().getId() > 0 || _session.isSystem())) {
					Notice result = NoticeDialog.show(this, _session, notice, edit);
					// A cancelled edit does nothing, but a view goes on even when the dialog
					// returns null.
					if (result != null || !edit) {
						try {
							if (result != null && edit) {
								result.send(_io.getComm());
							}
							else if (!edit && notice.getStatus() == Notice.Status.UNREAD) {
								notice.setStatus(_io.getComm(), Notice.Status.READ);
								result = notice;
							}

							if (result != null) {
								List<Notice> notices = new ArrayList<Notice>(10);
								for (Notice check : _session.getNotices()) {
									if (check.getId() != result.getId()) {
										notices.add(check);
									}
								}
								notices.add(result);
								_session.setNotices(notices);
								setView();
							}
						}
						catch (Exception e) {
							MsgDlg.showException(this, e);
						}
					}
				}
			}
		}
		else {
			MsgDlg.showWarning(this,"A single selection is required.");
		}

	}

	/**
	 * Colours each status cell: selected rows keep the table's selection colours, DELETED is grey,
	 * UNREAD is pink and other statuses are white, all with black text.
	 */
	public class StatusCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent (JTable table, Object value,
														boolean selected, boolean focus,
														int row, int col) {
			// The superclass call sets the cell text from value before the colours are overridden.
			Component component = super.getTableCellRendererComponent(table, value, selected, focus, row, col);

			Notice.Status status = ((Notice.Status) value);

			// Selection is checked first, so a selected row's status colour never hides the
			// highlight.
			if (selected) {
				component.setBackground(table.getSelectionBackground());
				component.setForeground(table.getSelectionForeground());
			}
			else if (status == Notice.Status.DELETED) {
				component.setBackground(new Color(204,204,204));
				component.setForeground(Color.BLACK);
			}
			else if (status == Notice.Status.UNREAD){
				component.setBackground(Color.PINK);
				component.setForeground(Color.BLACK);
			}
			else {
				component.setBackground(Color.WHITE);
				component.setForeground(Color.BLACK);
			}

			return component;
		}
	}

}
