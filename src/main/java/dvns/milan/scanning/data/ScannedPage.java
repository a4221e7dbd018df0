/*
 * Holds one scanned page image together with its two alignment dots. From the dots it derives a
 * pixels-per-point scale and offsets that map point coordinates onto the image. It later receives
 * the form id, page number and page count read from the page. The image is kept as encoded bytes
 * for externalization and is decoded back into a BufferedImage on first request. Page info can be
 * set only once, and until then all three values read as zero, so ScannableNoteUnit.addPage
 * rejects the page.
 */
package dvns.milan.scanning.data;

import dvns.util.ImageUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ScannedPage implements Externalizable {

	public static final long serialVersionUID = 2L;
	
	/**
	 * Not written by writeExternal; getImage rebuilds it from _imageData after deserialization.
	 */
	private transient BufferedImage _image;
	
	private byte[] _imageData;
	
	private AlignmentDot _ad1;
	
	private AlignmentDot _ad2;
	
	private int _sfid;
	
	private byte _pageid;
	
	private byte _numpages;
	
	private boolean _hasPageInfo;
	
	private float _xdpi;
	
	private float _xppp;
	
	private float _ydpi;
	
	private float _yppp;
	
	private float _xadjust;
	
	private float _yadjust;
	
	private String _orignalFileName;
	
	public ScannedPage()
	{
		//this is for externalization
	}
	
	public ScannedPage(File orignalFile, AlignmentDot ad1, AlignmentDot ad2, BufferedImage page) throws Exception
	{
		_image = page;
		_imageData = ImageUtils.getImageData(_image);
		_ad1 = ad1;
		_ad2 = ad2;
		_sfid = 0;
		_pageid = 0;
		_numpages = 0;
		_hasPageInfo = false;
		// The horizontal resolution is measured from the distance between the dots: dots 1300
		// pixels apart give _xdpi 200 and _xppp about 2.78 pixels per point. The vertical values
		// are fixed, which gives _yppp about 2.72.
		_xdpi = (_ad2.getX() - _ad1.getX()) / 6.5f;
		_xppp = _xdpi / 72f;
		_ydpi = 196f;
		// Both scales must be set before the offsets below, which scale a fixed point distance to
		// pixels and subtract it from the first dot's position.
		_yppp = _ydpi / 72f; 
		//65.5 points in from the left
		_xadjust = _ad1.getX() - 65.5f * _xppp;
		//46 points down from the top
		_yadjust = _ad1.getY() - 46 * _yppp;		
		
		_orignalFileName = "";
		// Without a file the name stays an empty string rather than null, and writeExternal stores
		// it that way.
		if (orignalFile != null && orignalFile.getName() != null)
		{
			_orignalFileName = orignalFile.getName();
		}
	}
	
	/**
	 * Decodes lazily, because readExternal restores only the bytes; later calls return the cached
	 * image.
	 */
	public BufferedImage getImage() throws Exception
	{
		if (_image == null)
		{
			_image = ImageUtils.readImageFromData(_imageData);
		}
		return _image;
	}
	
	public AlignmentDot getAlignmentDot1()
	{
		return _ad1;
	}
	
	public AlignmentDot getAlignmentDot2()
	{
		return _ad2;
	}
	
	public boolean hasPageInfo()
	{
		return _hasPageInfo;
	}
	
	public String getOriginalFileName()
	{
		return _orignalFileName;
	}
	
	/**
	 * Accepts exactly three whitespace-separated numbers: for example, "1234 2 3" sets form id
	 * 1234, page 2 of 3. The two-digit page fields always fit in a byte, but a form id too large
	 * for an int makes parseInt throw NumberFormatException. A failed match leaves the info unset,
	 * so the call can be retried.
	 */
	public void setPageInfo(String imgSnippetText)
	{
		if (_hasPageInfo)
		{
			throw new IllegalStateException("The Page Info has Already Been set, not allowed to update info!");
		}
		if (imgSnippetText.matches("\\d+\\s\\d{1,2}\\s\\d{1,2}"))
		{
			String[] snippets = imgSnippetText.split("\\s");
			//sfid
			_sfid = Integer.parseInt(snippets[0]);
			//page
			_pageid = (byte) Integer.parseInt(snippets[1]);
			//numpages
			_numpages = (byte) Integer.parseInt(snippets[2]);
			_hasPageInfo = true;
		}
		else
		{
			throw new IllegalArgumentException("The Page Info did not match the expected format of \\d+\\s\\d{1,2}\\s\\d{1,2}");
		}
	}

	public int getServiceNoteFormId()
	{
		return _sfid;
	}
	
	public byte getPageNumber()
	{
		return _pageid;
	}
	
	public byte getNumPages()
	{
		return _numpages;
	}
	
	//converts a rectangle in points (x, y, width, height) to pixel units
	public Rectangle translatePointsRect(Rectangle pointsRect)
	{
		float pointsAdjX = _ad1.getY() - 52.5f * _xppp;
		Rectangle pixelsRect = new Rectangle(pointsRect);
		// Each compound assignment multiplies an int by a float and truncates back to int. With
		// _xppp 2.78, an x of 100 points becomes 277 before the offset is added, and that addition
		// truncates too.
		pixelsRect.x *= _xppp;
		pixelsRect.width *= _xppp;
		pixelsRect.y *= _yppp;
		pixelsRect.height *= _yppp;
		//add adjustment here
		pixelsRect.x += _xadjust;		
		pixelsRect.y += _yadjust;		
		return pixelsRect;
	}
	
	public float getPPPX()
	{
		return _xppp;
	}
	
	public float getPPPY()
	{
		return _yppp;
	}

	/**
	 * Must read in exactly the order writeExternal writes. The image bytes are length-prefixed and
	 * read with readFully so the fields after them stay aligned. _image stays null for getImage to
	 * decode.
	 */
	public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
		byte version = oin.readByte();
		switch(version)
		{
		case 0:
			_orignalFileName = (String)oin.readObject();
			_ad1 = (AlignmentDot)oin.readObject();
			_ad2 = (AlignmentDot)oin.readObject();
			_hasPageInfo = oin.readBoolean();
			int imgLen = oin.readInt();
			_imageData = new byte[imgLen];
			oin.readFully(_imageData);
			_numpages = oin.readByte();
			_pageid = oin.readByte();
			_sfid = oin.readInt();
			_xadjust = oin.readFloat();
			_yadjust = oin.readFloat();
			_xdpi = oin.readFloat();
			_ydpi = oin.readFloat();
			_xppp = oin.readFloat();
			_yppp = oin.readFloat();
			break;
		default:
			throw new ClassNotFoundException("ScannedPage does not know about class version " + version);
		}
	}
	
	/**
	 * Writes version 0 with the encoded image bytes, not the BufferedImage.
	 */
	public void writeExternal(ObjectOutput oout) throws IOException {
		oout.writeByte(0);
		oout.writeObject(_orignalFileName);
		oout.writeObject(_ad1);
		oout.writeObject(_ad2);
		oout.writeBoolean(_hasPageInfo);
		oout.writeInt(_imageData.length);
		oout.write(_imageData);
		oout.writeByte(_numpages);
		oout.writeByte(_pageid);
		oout.writeInt(_sfid);
		oout.writeFloat(_xadjust);
		oout.writeFloat(_yadjust);
		oout.writeFloat(_xdpi);
		oout.writeFloat(_ydpi);
		oout.writeFloat(_xppp);
		oout.writeFloat(_yppp);
	}
	
}
