package dvns.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A ProgressMonitor that remembers its current progress, so it can be incremented
 *  and have its note updated in a single call, instead of
 * 
 *  mon.increment();
 *  mon.setNote(loop_item.getClass() + " : " + loop_item.toString());
 *  
 *  you can call
 *  
 *  mon.increment("Item: " + loop_item.toString());
 *  
 */
public class IncrementingProgressMonitor extends ProgressMonitor {

	/**
	 * Mirrors the last value passed to setProgress, since ProgressMonitor offers no getter for it.
	 */
	private  int _currentProgress = 0;
	
	public IncrementingProgressMonitor(Component parentComponent, Object message, String note, int min, int max) {
		super(parentComponent, message, note, min, max);
	}
	
	public int getProgress() { return _currentProgress; }
	
	@Override
	public void setProgress(int nv) {
		_currentProgress = nv;
		// ProgressMonitor closes itself once progress reaches the maximum, so increments past it
		// have no further effect.
		super.setProgress(_currentProgress);
	}

	public void setProgress(int nv, String note) {
		setProgress(nv);
		setNote(note);
	}

	public void increment() {
		increment(1);
	}
	
	public void increment(int incremental) {
		// Every increment goes through setProgress, keeping _currentProgress and the monitor in
		// step.
		setProgress(getProgress() + incremental);
	}
	
	public void increment(String newnote) {
		increment();
		setNote(newnote);
	}

	public void increment(int incremental, String newnote) {
		increment(incremental);
		setNote(newnote);
	}
	
	public IncrementingProgressMonitor incrementMax() {
	 return incrementMax(1);
	}
	
	public IncrementingProgressMonitor incrementMax(int incremental) {
	 // Returns this so calls can be chained, e.g. mon.incrementMax().incrementMax(2) raises the
	 // maximum by 3.
	 setMaximum(getMaximum()+incremental);
	 return this;
	}
	
}
