/*
 * Detects TWAIN scanners and keeps the chosen scanning mode, whether TWAIN is available, the list
 * of detected sources and the selected source. obtainScanningInfo takes the Morena library lock
 * and asks TWAIN for its sources. It sets each one to grayscale, 300 and 8-bit depth, wraps it in
 * a TwainSourceInfo, selects the first and switches to TWAIN mode, then closes TWAIN and releases
 * the lock. Later, obtainConfiguredTwainSource must be called by the lock holder; it lists the
 * sources again and returns the one the stored selection matches. Setters log a change notice, and
 * the mode, availability and selection setters do so only when the value really changes.
 */
package dvns.scan.morena;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import dvns.gui.MsgDlg;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class ScannerConfig {
	private ScanningModeType _scanningmode=ScanningModeType.NONE;
	private boolean _isTwainAvailable=false;
	/**
	 * Set to an empty array in the constructor, so callers get an array rather than null before
	 * any detection has run.
	 */
	private TwainSourceInfo[] _availableTwains;
	private TwainSourceInfo _selectedTwainSource=null;
	
	
	public enum ScanningModeType {NONE,TWAIN,SANE};
	
	
	public ScannerConfig() {
		this._availableTwains=new TwainSourceInfo[0];
	}
	
	
	/**
	 * All three must hold; a config that found no TWAIN, or has no selection, is never valid.
	 */
	public boolean validToScan(){
		return _isTwainAvailable && _scanningmode==ScanningModeType.TWAIN && _selectedTwainSource!=null;
	}

	/**
	 * Checks run in order: mode, then selection, then lock ownership. Returns null when no listed
	 * source matches the selected info, for example if the device is gone since detection.
	 */
	public TwainSource obtainConfiguredTwainSource() throws TwainException, Exception{
		if(this.getScanningMode()!=ScanningModeType.TWAIN)
			throw new Exception("Not in TWAIN Mode!");
		if(this.getSelectedTwainSource()==null)
			throw new Exception("No TWAIN source selected");
		if(!MorenaLibraryManager.manager().hasLock())
			throw new Exception("Not the locking thread for accessing Morena");
		
		// Sources are listed again because obtainScanningInfo closed TwainManager after detection;
		// the stored info is matched against this fresh list.
		TwainSource[] srcs=TwainManager.listSources();
		TwainSourceInfo tosi=this.getSelectedTwainSource();
		for(TwainSource ts:srcs){
			if(tosi.matches(ts)){
				tosi.configure(ts);
				return ts;
			}
		}
		return null;
	}
	
	
	public void obtainScanningInfo(){
		// Defaults to showing an error dialog on failure.
		this.obtainScanningInfo(true);
	}
	private Logger getLogger(){
		return Logger.getLogger("dvns.scan.morena.ScannerConfig");
	}
	
	public void obtainScanningInfo(boolean showMsgDlg){
		getLogger().log(Level.INFO, "Obtaining Scanning Information: (popup warning="+showMsgDlg+")" );
		MorenaLibraryManager ml=MorenaLibraryManager.manager();
		// If the lock is not obtained, no field changes and only a warning is logged.
		if(ml.obtainLock()){
			try{
				
					this.setIsTwainAvailable(TwainManager.isAvailable());

					if(this.getIsTwainAvailable()){
						//TWAIN is available
						TwainSource[] srcs = TwainManager.listSources();
						List<TwainSourceInfo> l=new ArrayList<TwainSourceInfo>();
						
						// With TWAIN available but zero sources, the source list, selection and
						// mode keep their previous values.
						if(srcs.length>0){
							//Optimize the sources. 
							for(TwainSource src:srcs){
								// Each setting has its own try, so one unsupported setting does
								// not skip the others or drop the source.
								try{ src.setGrayScaleMode(); }
									catch(Exception e){e.printStackTrace();}
								try{ src.setResolution(300d); }
									catch(Exception e){e.printStackTrace();}
								try{ src.setBitDepth(8); }
									catch(Exception e){e.printStackTrace();}
								TwainSourceInfo tsi=new TwainSourceInfo(src);
								tsi.optimize();
								l.add(tsi);
							}
							this.setAvailableTwainSources(l.toArray(new TwainSourceInfo[0]));
							// The first detected source becomes the default selection.
							this.setSelectedTwainSource(l.get(0));
							this.setScanningMode(ScanningModeType.TWAIN);
						}
					} else {
						this.setAvailableTwainSources(new TwainSourceInfo[0]);
						this.setScanningMode(ScanningModeType.NONE);
						this.setSelectedTwainSource(null);
					}
			} catch(Throwable t){
				// Catches Throwable, so Errors also reset the state. The available source list is
				// left as it was.
				handleThrowable("Error while checking for twain", t, showMsgDlg);
				this.setIsTwainAvailable(false);
				this.setScanningMode(ScanningModeType.NONE);
				this.setSelectedTwainSource(null);
			} finally {
				getLogger().log(Level.INFO, "In final block." );
				// Close and release each have their own try, so a failure while closing TWAIN
				// still lets the lock be released.
				try{
					getLogger().log(Level.INFO, "Attempting to close TWAIN library." );
					TwainManager.close();
				} catch(Throwable t){
					handleThrowable("Error while closing library", t, showMsgDlg);
				}
				try{
					getLogger().log(Level.INFO, "Attempting to release library lock." );
					ml.releaseLock();
				}catch(Throwable t){
					handleThrowable("Error while releasing the lock", t, showMsgDlg);
				}
			}
		} else getLogger().log(Level.WARNING, "ScannerConfig was unable to obtain the lock for morena library" );
	}
	
	private void handleThrowable(final String msg,final Throwable t, boolean showMsgDlg){
		System.err.println(msg);
		System.err.println("Exception Type: "+t.getClass() );
		System.err.println("Message: "+t.getMessage() );
		t.printStackTrace();
		getLogger().log(Level.SEVERE, msg, t );
		
		if(showMsgDlg){
			// The dialog is posted to the Swing event thread because this can run on a background
			// thread.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					MsgDlg.showException(null, t, "Error detecting TWAIN Scanner:\n"+msg);
				}
			});
		}
	}
	
	private void updateListeners(String prop){
		// Only logs; no listeners are called.
		getLogger().log(Level.INFO, "Need to notify listeners that '"+prop+"' has changed");
	}
	
	public ScanningModeType getScanningMode(){ return _scanningmode; }
	public void setScanningMode(ScanningModeType smt){
		boolean b=false;
		if(smt!=_scanningmode) {
			b=true;
			_scanningmode=smt;
		}
		if(b) updateListeners("ScanningMode");
	}
	
	public boolean getIsTwainAvailable(){ return _isTwainAvailable; }
	private void setIsTwainAvailable(boolean isTwainAvailable){
		boolean b=false;
		if(isTwainAvailable!=_isTwainAvailable){
			b=true;
			_isTwainAvailable=isTwainAvailable;
		}
		if(b) updateListeners("IsTwainAvailable");
	}
	
	public TwainSourceInfo getSelectedTwainSource(){ return _selectedTwainSource; }
	public void setSelectedTwainSource(TwainSourceInfo tsi){
		boolean b=false;
		// Changes on null to non-null, non-null to null, or unequal by equals(); two nulls, or
		// equal infos, leave the field and send no notice.
		if(this._selectedTwainSource==null && tsi!=null ||
				this._selectedTwainSource!=null && tsi==null ||
				this._selectedTwainSource!=null && !this._selectedTwainSource.equals(tsi)){
			b=true;
			_selectedTwainSource=tsi;
		}
		if(b) updateListeners("SelectedTwainSource");
	}
	
	public TwainSourceInfo[] getAvailableTwainSources(){ return this._availableTwains; }
	private void setAvailableTwainSources(TwainSourceInfo[] tsi){
		this._availableTwains=tsi;
		// Unlike the other setters, this notifies on every call, even with the same array.
		this.updateListeners("AvailableTwainSources");
	}
}
