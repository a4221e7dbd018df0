/*
 * Background thread that runs one scanning session. It lowers its own priority and takes the
 * Morena library lock, then scans according to the ScannerConfig mode (only TWAIN actually scans).
 * Each acquired image goes into the queue as PNG ImageData. It then closes Morena, releases the
 * lock, and calls the supplied action on the Swing event thread with the command
 * "ScanningStopped". Two separate lock objects guard the stop flag and the scanning flag, so other
 * threads can poll isScanning() and call stopScanning() while run() works.
 */
package dvns.scan.morena;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import dvns.gui.MsgDlg;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class ScanningThread extends Thread {
	/**
	 * Set only by stopScanning() and never cleared, so a stop request lasts for the rest of this
	 * thread's life.
	 */
	private boolean _stop;
	private final Object _stoplock;
	
	/**
	 * True from lock acquisition until scanningStopped(); read and written only under
	 * _scanninglock.
	 */
	private boolean _isScanning;
	private final Object _scanninglock;
	
	
	private ScannerConfig _sc;
	private ImageDataQueue _que;
	private AbstractAction _action;
	private Map<String,Object> _extra;
	
	
	
	public ScanningThread(ScannerConfig sc,ImageDataQueue que, AbstractAction aa,Map<String,Object> extra){
		_sc=sc;
		_que=que;
		_action=aa;
		_extra=extra;
		
		_stop=false;
		_isScanning=false;
		_stoplock=new Object();
		_scanninglock=new Object();
	}
	
	private Logger getLogger(){
		return Logger.getLogger("dvns.scan.morena.ScanningThread");
	}
	
	public boolean isScanning(){ synchronized(_scanninglock){ return _isScanning; } }
	/**
	 * Runs whether or not the lock was obtained. The event's source is the anonymous Runnable,
	 * because "this" there refers to it.
	 */
	private void scanningStopped(){
		synchronized(_scanninglock){
			_isScanning=false;
		}
		//notify the action's actionPerformed()
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					_action.actionPerformed(new ActionEvent(this,0,"ScanningStopped"));
				}
			});
	}
	
	
	
	private void scanningStarted(){
		synchronized(_scanninglock){
			_isScanning=true;
		}
	}
	
	/**
	 * Polled once before the first image and after each image, so a stop takes effect only after
	 * the current image finishes.
	 */
	public boolean continueScanning(){
		synchronized(_stoplock){
			return !_stop;
		}
	}
	
	public void stopScanning(){
		synchronized(_stoplock){
			_stop=true;
		}
	}
	
	public void run(){
		//lower the priority by one step
		int pri=getPriority();
		// Lowered one step unless already at the minimum; a SecurityException from setPriority is
		// ignored and the scan proceeds.
		if(pri>Thread.MIN_PRIORITY) pri--;
		try{
			setPriority(pri);
		} catch(Exception e){
			/* who cares. */
		}
		getLogger().log(Level.INFO, "Thread Lowered priority" );
		
		MorenaLibraryManager ml=MorenaLibraryManager.manager();
		  // When the lock is refused, scanningStarted() is skipped but listeners still get
		  // "ScanningStopped".
		  if(ml.obtainLock()){
				scanningStarted();
				getLogger().log(Level.INFO, "Thread set status as started");
				if(_sc.getScanningMode()==ScannerConfig.ScanningModeType.TWAIN){
					getLogger().log(Level.INFO, "Thread Entering TWAIN mode.");
					scanTWAIN();
				} else if(_sc.getScanningMode()==ScannerConfig.ScanningModeType.SANE){
					getLogger().log(Level.INFO, "Thread Entering SANE mode.");
					scanSANE();
				} else {
					getLogger().log(Level.SEVERE, "Thread Do not know how to scan non SANE/TWAIN mode");
				}
				
				
				try{
					getLogger().log(Level.INFO, "Thread closing Morena");
					// Closed after the scan whatever the mode, in its own try, so the lock is
					// released even if closing fails.
					Morena.close();
				} catch(final Throwable e){
					e.printStackTrace();
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							MsgDlg.showException(null, e, "Unable to close the Scanning Library");
						}
					});
				}
				try{
					getLogger().log(Level.INFO, "Thread releasing lock.");
					ml.releaseLock();	
				}catch(Exception e){
					getLogger().log(Level.INFO, "Error releasing lock");
					e.printStackTrace();
				}
				
				
				
				scanningStopped();
			} else {
				getLogger().log(Level.WARNING, "Unable to obtain lock");
				scanningStopped();
			}
	}
	
	private void scanSANE(){
		getLogger().log(Level.SEVERE, "SANE Scan support not currently available");
	}
	
	private void scanTWAIN(){
		
		// run() already holds the lock here; without it, obtainConfiguredTwainSource throws and
		// the catch below shows a dialog.
		try{
			//We should already hold the library lock here, so we just need to go.
			TwainSource src=this._sc.obtainConfiguredTwainSource();
			
			MorenaImage i;
			BufferedImage bi;
			boolean cont, more,got;
			more=true;
			got=true;
			cont=this.continueScanning();
			if(src!=null){
				String srcname=src.toString();
				// Pixel type and bit depth are read once and reused to convert every image in this
				// session.
				int ptype=src.getPixelType();
				int bdepth=src.getBitDepth();
				getLogger().log(Level.INFO, "scanTwain() has pixeltype of "+ptype+" and bitdepth of "+bdepth);
				src.setVisible(false);
				// The first zero-size image, null BufferedImage or null ImageData sets got to
				// false and ends the loop; images queued before it stay in the queue, e.g. pages 1
				// and 2 kept when page 3 fails.
				while(cont && more && got){
					i=new MorenaImage(src);
					if(i.getWidth()>0 && i.getHeight()>0){
						bi=ImageUtils.obtainBufferedImage(i, ptype, bdepth);
						if(bi!=null){
							ImageData id=ImageUtils.obtainImageData("png", bi,_extra);
							if(id!=null){
								id.setSource(srcname);
								_que.addGray(id);
							} else {
								//Image data is null
								getLogger().log(Level.SEVERE, "Unable to obtain ImageData");
								got=false;
							}
						} else {
							//We didn't get a buffered image;
							getLogger().log(Level.SEVERE, "Unable to obtain BufferedImage");
							got=false;
						}
					} else {
						getLogger().log(Level.SEVERE, "Got zero sized MorenaImage");
						got=false;
					}
					// Still queried after a failed image; the loop ends anyway because got is
					// false.
					more=src.hasMoreImages();
					cont=this.continueScanning();
				}
				getLogger().log(Level.INFO, "TWAIN Scan ended with Continue="+cont+",moreImages="+more+",gotImage="+got);
			} else {
				getLogger().log(Level.SEVERE, "TWAIN SOURCE WAS NULL");
			}
		} catch(final Throwable t){
			System.err.println("Error while scanning TWAIN Images");
			t.printStackTrace();
			getLogger().log(Level.SEVERE, "Error while scanning TWAIN Images", t);
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					MsgDlg.showException(null, t, "TWAIN Scanning Error.");
				}
			});
		}
		finally {
			try{
				// TWAIN is closed here on every path, including null sources and errors, before
				// run() closes Morena.
				TwainManager.close();
			} catch(Throwable e){
				System.err.println("Error closing TWAIN Library");
				e.printStackTrace();
				getLogger().log(Level.SEVERE, "Error closing TWAIN Library", e);
			}
		}
	}
}
