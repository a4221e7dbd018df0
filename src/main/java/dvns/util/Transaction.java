/*
 * Logs transaction messages and reads a server return header from a DataInput: version, status
 * code, detail code, then a counted list of UTF strings. processReturnHeader uses isFatal to
 * reject failing statuses, logging and showing each message first, and only then checks the
 * version. StatusCode pairs each numeric status with a display name, which getStatusCode looks up.
 */
package dvns.util;

import dvns.gui.MsgDlg;

import java.io.DataInput;
import java.util.logging.Logger;

public class Transaction {

  
  public static void log(String msg, int version) {
    log(msg,version,"");    
  }

  public static void log(String msg, int version, String extra) {
    // When this system property names a logger, messages go there at INFO level with the version;
    // otherwise they go to standard output without it.
    String logname = System.getProperty("dvns.util.Transaction.LoggerName");
    
    // A blank extra adds nothing; otherwise one space separates it from the rest.
    if (extra.trim().length() > 0) extra = " " + extra.trim();
    else extra = "";
    
    if (logname != null) {
      Logger.getLogger(logname).info("Transaction: " + msg + ",ver=" + version + extra);
    } else {
      System.out.println("Transaction: " + msg + extra);
    }
  }

  
  public static class ReturnHeader {

    public int serverVersion;
    public int statusCode;

    public int detailCode;
    public String[] messages;

    public String getMessage(int idx) {
      return messages[idx];
    }

    public int messageCount() {
      return messages.length;
    }
  }

  public static boolean isFatal(ReturnHeader header) {
    // Codes 1 through 5 and any negative code are fatal; 0 and anything from 6 up, including
    // unknown higher codes, are not.
    return header.statusCode != StatusCode.SUCCESS && header.statusCode < StatusCode.NORECORD;
  }

  public static String getStatusCode(ReturnHeader header) {
    // CODETYPES indexes match the constant values, so 6 gives "No Record"; out-of-range codes get
    // a placeholder naming the number.
    if (header.statusCode >= 0 && StatusCode.CODETYPES.length > header.statusCode) {
      return StatusCode.CODETYPES[header.statusCode];
    }
    return "UNKNOWN STATUSCODE(" + header.statusCode + ")";
  }

  public static class StatusCode {

    public static final int SUCCESS = 0;
    public static final int OFFLINERESERVED = 1;
    public static final int FAILEDVALIDATION = 2;
    public static final int INVALIDACCESS = 3;
    public static final int SERVERERROR = 4;
    public static final int COLLISION = 5;
    public static final int NORECORD = 6;
    public static final int RECORDLIMIT = 7;
    public static final int INVALIDSERVICE = 8;
    public static final int FAILEDSIGNATURE = 9;
    public static final String[] CODETYPES = new String[]{
              "Success",
              "OffLine Reserved",
              "Validation Failed",
              "Invalid Access",
              "Server Error",
              "Collision Detected",
              "No Record",
              "Record Limit Hit",
              "Invalid Service",
              "Signature Failed"
            };
  }

  public static ReturnHeader processReturnHeader(DataInput in, int expected_vers) throws Exception {
    ReturnHeader rtn = new Transaction.ReturnHeader();
    rtn.serverVersion = in.readInt();
    rtn.statusCode = in.readInt();
    rtn.detailCode = in.readInt();
    int msgs = in.readInt();
    // A negative count is rejected before the array is allocated.
    if (msgs < 0) throw new Exception("Got a negative number of messsages!");
    rtn.messages = new String[msgs];
    for (int i = 0; i < msgs; i++) {
      rtn.messages[i] = in.readUTF();
    }
    // The status is checked before the version, so a fatal reply reports its status even when its
    // version is also wrong.
    if (isFatal(rtn)) {
      for (int i = 0; i < rtn.messages.length; i++) {
        DVNSLogger.severe("transaction", rtn.messages[i]);
        MsgDlg.showError(null, rtn.messages[i], "Transaction Error");
      }
      throw new Exception("Server did not return SUCCESS (" + rtn.statusCode + ")");
    }
    if (rtn.serverVersion != expected_vers) {
      throw new Exception("Unsupported Transaction Version: " + rtn.serverVersion);
    }

    return rtn;
  }
}
