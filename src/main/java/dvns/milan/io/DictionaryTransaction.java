/*
 * Reads and extends the server-side word dictionary. get collects UTF words until it reads an
 * empty string, and send posts one word and then only checks the reply header. The class does not
 * extend Transaction, so it calls log and processReturnHeader through the class name.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;

public class DictionaryTransaction 
{
    public static java.util.List<String> get(HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetDictionary", 1);
        java.io.DataOutput dos = comm.getOutput("Milan_GetDictionary", 1);
        DataInput dis = comm.getInput();
        Transaction.processReturnHeader(dis, 1);
        java.util.List<String>  list = new ArrayList();
        String word = "";
        // An empty string is the terminator, so it ends the read and is never added as a word.
        while ((word = dis.readUTF()).length() > 0)
            list.add(word);
        
        return list;
    }
    
    public static void send(String str, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_AddDictionary", 1);
        java.io.DataOutput dos = comm.getOutput("Milan_AddDictionary", 1);
        dos.writeUTF(str);
        DataInput dis = comm.getInput();
        Transaction.processReturnHeader(dis, 1);
    }
}
