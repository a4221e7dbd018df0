/*
 * Keeps a bit set of the pages received for one note, where page n maps to bit n-1, and builds the
 * paths under notes/<id> for each page image and its .dots point file.
 */
package dvns.milan.scanning;

import dvns.data.VBitSet;

import java.io.File;

class Note{
	private int _id;
	private VBitSet _pages;
	
	public Note(int id, int npages){
		_id = id;
		_pages = new VBitSet(0, npages);
	}
	public int size(){ return _pages.size(); }
	public boolean hasPage(int pageNum){ return _pages.get(pageNum - 1); }
	public void addPage(int pageNum){ _pages.set(pageNum - 1, true); }
	public File getFile(int pageNum){
		return new File("notes" + File.separatorChar + _id + File.separatorChar + pageNum);
	}
	public File getDotFile(int pageNum){
		return new File("notes" + File.separatorChar + _id + File.separatorChar + pageNum + ".dots");
	}
	public File getDir(){ return new File("notes" + File.separatorChar + _id); }
}
