/*
 * Runs a server that maps each message code to a handler sharing three structures: a tree of page
 * files waiting for work, a map of notes still missing pages, and a queue of finished notes.
 * ADD_DIR moves a folder under pages and adds its files to the tree. GET_WORK hands out a queued
 * note directory first, otherwise the next page file. PAGE_FINI files a processed page into its
 * note, queueing the note once every page is present. ROT_ERR moves a page into roterrors, and
 * code EXIT is answered by echoing the received string back.
 */
package dvns.milan.scanning;

import dvns.util.NioSrv;

import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 *
 * The OMRBoss hands out page files to workers and collects
 * the finished pages into notes, queueing each note once
 * all of its pages have arrived.
 *
 * Requests are identified by message codes and carry paths.
 *
 */


public class OMRBoss{

  public static final short EXIT       = 0;
  public static final short ADD_DIR    = 1;
  public static final short GET_WORK   = 2;
  public static final short ROT_ERR    = 3;
  public static final short PAGE_FINI  = 4;

  /**
   * Canonicalises the path and accepts it only if it lies inside the pages folder; the trailing
   * separator in the prefix also rejects siblings such as pagesX, and "pages/../x" resolves
   * outside and throws.
   */
  private static File pageFile(String path) throws Exception{
    File f = new File(path);
    File base = new File("pages").getCanonicalFile();
    if(!f.getCanonicalPath().startsWith(base.getPath() + File.separator))
      throw new Exception("Not a page file: " + path);
    return f;
  }
  private static class EchoRequest implements NioSrv.Handler {
    public void run(DataInputStream is, DataOutputStream os) throws Exception{
      String s = is.readUTF();
      System.out.println("echo request: '" + s + "'");
      os.writeUTF(s);
    }
  }
  private static class AddDirectory implements NioSrv.Handler {
    private WidthFirstTree<File> _wft;
    public AddDirectory(WidthFirstTree<File> wft){ _wft = wft; }
    public void run(DataInputStream is, DataOutputStream os) throws Exception{
      File toProcess, alreadyProcessed;
      toProcess = new File(is.readUTF());
      // The directory must sit below the current working folder before it is moved.
      if(!toProcess.getCanonicalPath().startsWith(new File(".").getCanonicalPath() + File.separator))
        throw new Exception("Not in the working folder: " + toProcess.getPath());
      // After the move its files live under pages, so later pageFile checks on them pass.
      alreadyProcessed = new File("pages" + File.separatorChar + toProcess.getName());
      if(!toProcess.renameTo(alreadyProcessed)) throw new Exception("Rename failed.");
      File[] files = alreadyProcessed.listFiles();
      // Locked because GetWork iterates the same tree.
      synchronized(_wft){ _wft.add(files); }
      // Replies with how many files were queued.
      os.writeInt(files.length);
    }
  }
  private static class GetWork implements NioSrv.Handler {
    private WidthFirstTree<File> _wft;
    private Map<Integer, Note> _noteQueue;
    /**
     * Kept across requests so successive calls walk the tree; once it runs out it is cleared, and
     * the next request starts a fresh iterator over whatever the tree then holds.
     */
    private Iterator<File> _it;
    public GetWork(WidthFirstTree<File> wft, Map<Integer, Note> noteQueue){ _wft = wft; _noteQueue = noteQueue; }
    public void run(DataInputStream is, DataOutputStream os) throws Exception{
      String s = ""; Iterator<Integer> it;
      synchronized(_noteQueue){
        it = _noteQueue.keySet().iterator();
        // Finished notes take priority over pages; HashMap order decides which one is handed out.
        if(it.hasNext()) s = _noteQueue.remove(it.next()).getDir().getPath();
      }
      if(!s.equals("")){
        os.writeByte(1);            // a finished note directory
        os.writeUTF(s);
        return;
      }
      synchronized(_wft){
        if(_it == null) _it = _wft.iterator();
        if(!_it.hasNext()) _it = null;
        else s = _it.next().getPath();
      }
      // Sends an empty path once the iterator is exhausted.
      os.writeByte(2);              // a page file, or empty when none is left
      os.writeUTF(s);
    }
  }
  private static class RotateError implements NioSrv.Handler {
    public void run(DataInputStream is, DataOutputStream os) throws Exception{
      File broken = pageFile(is.readUTF());
      File copy = new File("roterrors" + File.separatorChar + broken.getName());
      if(!broken.renameTo(copy)) throw new Exception("Rename failed.");
    }
  }
  private static class PageFinished implements NioSrv.Handler {
    private Map<Integer, Note> _partialNotes, _noteQueue;
    public PageFinished(Map<Integer, Note> noteMap, Map<Integer, Note> noteQueue){
      _partialNotes = noteMap; _noteQueue = noteQueue;
    }
    public void run(DataInputStream is, DataOutputStream os) throws Exception{
      // Request layout: page path, int note id, byte page number, byte page count, then two float
      // points.
      File fileImg = pageFile(is.readUTF());
      Integer noteId = is.readInt();
      byte pageNum = is.readByte();
      byte numPages = is.readByte();
      Point2D.Float a = new Point2D.Float(is.readFloat(), is.readFloat());
      Point2D.Float b = new Point2D.Float(is.readFloat(), is.readFloat());

      // The whole update runs under the note queue lock, which GetWork also takes.
      synchronized(_noteQueue){
        // A page for an already queued note is moved to duplicates.
        Note note = _noteQueue.get(noteId);
        if(note != null){
          System.out.println(noteId + " done, but got page " + pageNum);
          duplicate(fileImg); return;
        }
        note = _partialNotes.get(noteId);
        if(note == null){
          System.out.println("check database!");
          Map<Integer, Note> map;
          note = new Note(noteId, numPages);
          note.getDir().mkdir();
          addPage(note, pageNum, fileImg, a, b);
          // A one-page note is complete on arrival and goes straight to the queue; e.g. numPages 3
          // puts it in the partial map.
          map = (numPages == (byte)1) ? _noteQueue : _partialNotes;
          map.put(noteId, note);
        }
        else if(!note.hasPage(pageNum)) {
          addPage(note, pageNum, fileImg, a, b);
          boolean finished = true;
          // Checks pages 1 through size; e.g. pages {1,3} of 3 leaves it partial.
          for(int i = 1; i <= note.size(); i++) 
            if(!note.hasPage(i)) { finished = false; break; }
          if(finished){
            _partialNotes.remove(noteId);
            _noteQueue.put(noteId, note);
            // Records the page count in an npages file inside the note directory.
            PrintWriter npages = new PrintWriter(note.getDir().getPath() + File.separator + "npages");
            npages.println(note.size());
            npages.close();
          }
        }
        else{
          System.out.println(noteId + " has page " + pageNum);
          duplicate(fileImg); 
        }
      }
    }
    private static void duplicate(File f) throws Exception{
      File d = new File("duplicates" + File.separatorChar + f.getName());
      if(!f.renameTo(d)) throw new Exception("Rename failed.");
    }
    /**
     * Marks the page, moves the image to notes/<id>/<page> and writes the two points as four
     * floats to the matching .dots file.
     */
    private static void addPage(Note note, int pageNum, File fileImg, Point2D.Float a, Point2D.Float b) throws Exception{
      note.addPage(pageNum);
      if(!fileImg.renameTo(note.getFile(pageNum))) throw new Exception("Rename failed.");
      FileOutputStream fos = new FileOutputStream(note.getDotFile(pageNum));
      DataOutputStream dos = new DataOutputStream(fos);
      dos.writeFloat(a.x); dos.writeFloat(a.y);
      dos.writeFloat(b.x); dos.writeFloat(b.y);
      dos.close();
    }
  }
  public static void main(String[] args) throws Exception{
    Map<Short, NioSrv.Handler> handlers = new HashMap<Short, NioSrv.Handler>();
    WidthFirstTree<File> wft = new WidthFirstTree<File>();
    // noteMap holds partial notes, used only by PageFinished; noteQueue is shared with GetWork.
    Map<Integer, Note> noteMap = new HashMap<Integer, Note>(), noteQueue = new HashMap<Integer, Note>();
    handlers.put(EXIT, new EchoRequest());
    handlers.put(ADD_DIR, new AddDirectory(wft));
    handlers.put(GET_WORK, new GetWork(wft, noteQueue));
    handlers.put(ROT_ERR, new RotateError());
    handlers.put(PAGE_FINI, new PageFinished(noteMap, noteQueue));
    NioSrv server = new NioSrv(handlers);
    // Listens on port 1111; the second argument is passed through to NioSrv as given.
    server.run(1111, 6);
  }
}
