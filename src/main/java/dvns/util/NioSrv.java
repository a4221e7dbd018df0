/*
 * Dispatches framed requests from NioLoop to handlers chosen by a short message id, using a pool
 * of worker threads fed by one shared queue. Each worker takes a transaction, reads the length and
 * id, and passes the body to the handler through data streams. It then writes the handler's output
 * back into the same buffer, framed the same way, and signals the loop to send it. run blocks in
 * the network loop after starting the workers.
 */
package dvns.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NioSrv {
  
  private BlockingQueue<NioLoop.Transaction> _queue;
  
  /**
   * Keyed by message id; an id with no handler gets a reply with an empty body.
   */
  private Map<Short,Handler> _handlers;
  
  public NioSrv(Map<Short,Handler> handlers) {
    _handlers = handlers;
    _queue = new LinkedBlockingQueue<NioLoop.Transaction>();
  }
  
  public void run(int port, int worker_count) throws Exception {
    for (int i = 0; i < worker_count; i++) {
      new Worker().start();
    }
    //the buffer also carries the reply, so it holds the largest message a length short frames
    NioLoop.run(port, _queue, Short.MAX_VALUE + 2);
  }
  
  private class Worker extends Thread {
    public void run() {
      while (true) {
        NioLoop.Transaction t = null;
        try {
          t = _queue.take();
          
          ByteBuffer buf = t.getBuf();
          
          // The loop left position at the message end; flip exposes the bytes just read from index
          // 0.
          buf.flip();
          
          short len = buf.getShort();
          short msgid = buf.getShort();
          
          // len counts the id, so the body is len-2 bytes; for example, len 6 gives 4 body bytes.
          byte[] udta = new byte[len-2];
          
          buf.get(udta);
          
          DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(udta));
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          
          Handler h = _handlers.get(msgid);
          if (h != null) {
            h.run(dis,dos);
          }
          
          buf.clear();
          byte[] resp = baos.toByteArray();
          // The reply header repeats the request's id and counts it in the length.
          buf.putShort((short)(resp.length + 2));
          buf.putShort(msgid);
          buf.put(resp);
          buf.flip();
          
          t.reply();//switches the key to write interest
        } catch (Exception e) {
          e.printStackTrace();
          //no reply is coming: the closed connection tells the client
          if (t != null) {
            t.close();
          }
        }
      }
    }
  }
  
  public interface Handler {
    public void run(DataInputStream i, DataOutputStream o) throws Exception;
  }
  
}
