package dvns.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

/**
 * run(port, queue, buf_size)
 *   accept connections and read into a per-connection buffer
 *   each message starts with a short holding the length of the rest
 *   once the full message is read, the buffer is put in the queue
 *   after a reply, the buffer is written back and reading resumes
 */
public class NioLoop {
  
  public static class Transaction {
    private SelectionKey _key;
    private ByteBuffer _buf;
    
    Transaction(SelectionKey k, ByteBuffer b) {
      _key = k;
      _buf = b;
    }
    
    public ByteBuffer getBuf() {
      return _buf;
    }
    
    public void reply() {
      try {
        _key.interestOps(SelectionKey.OP_WRITE); 
        _key.selector().wakeup();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void close() {
      try {
        _key.channel().close();
        _key.selector().wakeup();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }//end Transaction
  
  public static void run(int port, BlockingQueue<Transaction> queue, int buf_size) throws Exception {
    run(new InetSocketAddress(port),queue,buf_size);
  }

  public static void run(String host, int port, BlockingQueue<Transaction> queue, int buf_size) throws Exception {
    run(new InetSocketAddress(host,port),queue,buf_size);
  }

  public static void run(InetSocketAddress a, BlockingQueue<Transaction> queue, int buf_size) throws Exception {

    Selector sel = Selector.open();

    ServerSocketChannel ssc = ServerSocketChannel.open();
    ssc.configureBlocking(false);
    ssc.socket().bind(a);
    ssc.register(sel, SelectionKey.OP_ACCEPT);
    while (true) {
      int i = sel.select();
      if (i == 0) {
        continue;
      }
      java.util.Set<SelectionKey> keys = sel.selectedKeys();
      Iterator<SelectionKey> iter = keys.iterator();

      while (iter.hasNext()) {

        SelectionKey k = iter.next();
        if (k.isAcceptable()) {
          ServerSocketChannel ss = (ServerSocketChannel) k.channel();
          SocketChannel acc = ss.accept();
          acc.configureBlocking(false);

          acc.register(sel, SelectionKey.OP_READ, ByteBuffer.allocateDirect(buf_size));
        }
        if (k.isReadable() ) {
          SocketChannel c = (SocketChannel)k.channel();

          ByteBuffer b = (ByteBuffer)k.attachment();
          //read no further than this message, so a next one waits in the socket for its turn
          b.limit(b.position() < 2 ? 2 : b.getShort(0) + 2);
          int read;
          try {
            read = c.read(b);
          } catch (IOException e) {
            read = -1;
          }
          if (read == -1){
            System.out.println("uhoh, got unexpected close.");
            c.close();
            iter.remove();
            continue;
          }

          //the length short must cover the message id and fit in the buffer
          if (b.position() >= 2) {
            int len = b.getShort(0);
            if (len < 2 || len + 2 > b.capacity()) {
              System.out.println("invalid message length " + len + ", closing.");
              c.close();
              iter.remove();
              continue;
            }
          }

          //complete message: length short plus that many bytes
          if (b.position() > 2 && b.position() == b.getShort(0)+2) {
            k.interestOps(0);

            queue.put(new Transaction(k,b));
          }
        }

        if (k.isWritable()) {
          SocketChannel c = (SocketChannel)k.channel();

          ByteBuffer b = (ByteBuffer)k.attachment();

          try {
            c.write(b);
          } catch (IOException e) {
            System.out.println("uhoh, got unexpected close.");
            c.close();
            iter.remove();
            continue;
          }

          if (!b.hasRemaining()) {
            b.clear();
            k.interestOps(SelectionKey.OP_READ);
          } else {
            //stay on writeops
          }
        }

        iter.remove();
      }//for each key (async request)

    }

  }

}
