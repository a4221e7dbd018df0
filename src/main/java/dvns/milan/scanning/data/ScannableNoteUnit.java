/*
 * Collects the scanned pages that belong to one note form, checks each added page against the form
 * id and the expected page count, and records when pages last changed and when they were last
 * handled, so callers can tell whether new pages arrived since the last handling. Pages are kept
 * in arrival order and looked up by page number. Both getStatus and createInfoZip walk page
 * numbers 1 up to the expected count through findAllPages. The unit persists through a versioned
 * Externalizable layout and can export a zip holding a text summary plus every page image as PNG.
 */
package dvns.milan.scanning.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ScannableNoteUnit implements Externalizable {

	public static final long serialVersionUID = 1L;

	private int _noteId;
	
	private byte _numPages;
	
	private List<ScannedPage> _pages;
	
	private Date _lastModified;
	
	private Date _lastHandled;
	
	/**
	 * Required by Externalizable; every field stays null or zero until readExternal fills it, so
	 * the other methods depend on that call coming first.
	 */
	public ScannableNoteUnit()
	{
		
	}
	
	public ScannableNoteUnit(int noteId, byte numPages)
	{
		// The page count is a byte, so a valid unit expects from 1 to 127 pages; zero and negative
		// counts are rejected.
		if (numPages < 1)
		{
			throw new IllegalArgumentException("numpages must be at least 1!");
		}
		_noteId = noteId;
		_numPages = numPages;
		_lastModified = new Date();
		// Both times start equal, so a new unit reports needsHandling() false until a page is
		// added or touch() is called.
		_lastHandled = _lastModified;
		_pages = new ArrayList<ScannedPage>();
	}
	
	public int getId()
	{
		return _noteId;
	}
	
	/**
	 * A page is accepted only if its parsed form id and page count match this unit. Its own page
	 * number is not checked here, so duplicate or out-of-range numbers are stored and only show up
	 * in getStatus or the zip summary.
	 */
	public void addPage(ScannedPage sp) throws Exception
	{
		if (sp.getServiceNoteFormId() != _noteId)
		{
			throw new IllegalArgumentException("Was given a ScannedPage that belongs to "+sp.getServiceNoteFormId()+", but was asked "+
					"to add to " + _noteId);
		}
		if (sp.getNumPages() != _numPages)
		{
			throw new IllegalArgumentException("The given ScannedPage claims to have "+sp.getNumPages()+" but I have " + _numPages +" pages" +
					" instead");
		}
		_pages.add(sp);
		touch();
	}
	
	public void touch()
	{
		_lastModified = new Date();
	}
	
	public void handled()
	{
		_lastHandled = new Date();
	}
	
	public boolean needsHandling()
	{
		// The comparison is strictly less than, so when handled() and touch() fall in the same
		// millisecond the unit counts as handled.
		return ( (_lastHandled.getTime() < _lastModified.getTime()));
	}
	
	public Date getLastModified()
	{
		return _lastModified;
	}
	
	public Date getLastHandled()
	{
		return _lastHandled;
	}
	
	/**
	 * Reads what writeExternal wrote: a version byte, then the id, page count, both dates and the
	 * page list in that exact order. Any version other than 0 throws ClassNotFoundException.
	 */
	public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
		byte version = oin.readByte();
		switch(version)
		{
			case 0:
				_noteId = oin.readInt();
				_numPages = oin.readByte();
				_lastModified = (Date)oin.readObject();
				_lastHandled = (Date)oin.readObject();
				_pages = (ArrayList<ScannedPage>)oin.readObject();
				break;
				default:
					throw new ClassNotFoundException("ScannableNoteUnit does not know about class version " + version );
		}
	}

	/**
	 * The field order here must stay in step with readExternal; a changed layout needs a new
	 * version byte and a matching case there.
	 */
	public void writeExternal(ObjectOutput oout) throws IOException {
		oout.writeByte(0);
		oout.writeInt(_noteId);
		oout.writeByte(_numPages);
		oout.writeObject(_lastModified);
		oout.writeObject(_lastHandled);
		oout.writeObject(_pages);
	}

	public byte getNumPages()
	{
		return _numPages;
	}
	
	/**
	 * Returns the first page stored with this number in arrival order, or null when none was
	 * added, because the loop body returns on its first pass.
	 */
	public ScannedPage getPage(byte pageNum)
	{
		Iterator<ScannedPage> itr = findAllPages(pageNum).iterator();
		while(itr.hasNext())
		{
			return itr.next();
		}
		return null;
	}
	
	/**
	 * Scans every stored page and returns a new list in arrival order, which is empty when nothing
	 * matches.
	 */
	public List<ScannedPage> findAllPages(byte pageNum)
	{
		List<ScannedPage> pages = new ArrayList<ScannedPage>();
		for (ScannedPage page : _pages)
		{
			if (pageNum == page.getPageNumber())
			{
				pages.add(page);
			}
		}
		return pages;
	}
	
	/**
	 * Duplicates are checked across all expected page numbers before missing ones, so a unit with
	 * page 1 twice and page 2 absent reports DuplicatePages. Page numbers outside 1 to
	 * getNumPages() are ignored.
	 */
	public ScannableNoteUnitStatus getStatus()
	{
		for(int i = 1; i <= getNumPages(); i++)
		{
			if (findAllPages((byte) i).size() > 1)
			{
				return ScannableNoteUnitStatus.DuplicatePages;
			}
		}
		for(int i = 1; i <= getNumPages(); i++)
		{
			if (findAllPages((byte) i).size() == 0)
			{
				return ScannableNoteUnitStatus.MissingPages;
			}
		}
		return ScannableNoteUnitStatus.Valid;
	}
	
	public void createInfoZip(File toFile, Logger logger) throws Exception
	{
		// Pads page and copy numbers to three digits, so page 2 copy 3 becomes Image-002-C003.png.
		DecimalFormat df = new DecimalFormat("000");
		FileOutputStream fos = new FileOutputStream(toFile);
		logger.finer("Have fos for zip");
		ZipOutputStream zos = new ZipOutputStream(fos);
		logger.finer("have zos for zip");
		try {
		zos.putNextEntry(new ZipEntry("ScannableNoteUnit.txt"));
		StringBuffer bldr = new StringBuffer();
		bldr.append("NoteForm: ");
		bldr.append(_noteId);
		bldr.append("\r\nNumber of expected pages: ");
		bldr.append(_numPages);
		bldr.append("\r\nActual total number of pages: ");
		bldr.append(_pages.size());
		bldr.append("\r\nCollated pages as follow:\n");
		logger.finer("have initial part of text file");
		// The summary numbers copies from 1 in arrival order, and the image loop below uses the
		// same order and numbering, so each listed name matches a zip entry.
		for(int i = 1; i <= _numPages; i++)
		{
			logger.finer("Working on page " + i);
			List<ScannedPage> pages = findAllPages((byte) i);
			logger.finer("Have " + pages.size() + " number of pages for page " + i);
			bldr.append("Page ");
			bldr.append(i);
			if (pages.size() > 0)
			{
				bldr.append(" has recieved the following images:\r\n");
				logger.finer("has pages");
				for(int j = 1; j <= pages.size(); j++)
				{
					logger.finer("Displaying info for copy " + j);
					bldr.append("Page ");
					logger.finer("Displaying page info for copy " + j);
					bldr.append(i);
					bldr.append(" Copy ");
					logger.finer("Displaying copy info for copy " + j);
					bldr.append(j);
					bldr.append(" : Image-");
					logger.finer("Formating image name  for copy " + j);
					bldr.append(df.format(i));
					bldr.append("-C");
					logger.finer("Formating copy name  for copy " + j);
					bldr.append(df.format(j));
					bldr.append(".png");
					bldr.append("\r\n");
				}
				logger.finer("Have text file portion for page " + i);			
			}//end if
			else
			{
				bldr.append(" has not recieved any images.\r\n");
			}//end else
		}//end for-1
		// The whole summary goes into its single entry and is closed before any image entry opens,
		// since a ZipOutputStream writes one entry at a time.
		zos.write(bldr.toString().getBytes());
		zos.closeEntry();
		logger.finer("closed entry for snu.txt info");
		BufferedImage img = null;
		for(int i = 1; i <= _numPages; i++)
		{
			List<ScannedPage> pages = findAllPages((byte) i);
			for(int j = 0; j < pages.size(); j++)
			{
				String entryName = "Image-" + df.format(i)+"-C"+df.format(j+1)+".png";
				logger.finer("Working on zipping " + entryName);
				zos.putNextEntry(new ZipEntry(entryName));
				img = pages.get(j).getImage();
				logger.finer("have bufferedimg");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Each image is encoded to PNG in memory and then copied into the current entry.
				ImageIO.write(img, "png", baos);
				logger.finer("wrote png");
				baos.close();
				zos.write(baos.toByteArray());
				logger.finer("wrote baos to zos");
				zos.closeEntry();
				logger.finer("Zipped " + entryName);
			}
		}
		logger.finer("closed zip file");
		} finally {
		// Closing the zip stream finishes the archive and also closes the underlying file stream.
		zos.close();
		}
	}
	
}
