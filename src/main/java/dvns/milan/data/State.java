/*
 * Holds one state's name, upper-cased code and valid-residence flag, and loads the full list of
 * states from the server. load sends a Milan_GetStates request, checks the reply header, then
 * reads records until it meets an id of zero. The protected constructor reads each record's
 * fields. The list is sorted with IdUtils.OrderById and returned unmodifiable, while compareTo
 * orders by name.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class State implements Serializable, Id, Comparable<State> {

   private int _id;
   private String _name;
   private String _code;
   private boolean _validResidence;


   /**
    * Reads name, code and flag as three UTF strings in that order. The flag is true only for the
    * text "true" in any letter case.
    */
   protected State(int id, DataInput in)
         throws Exception
   {
      _id = id;
      _name = in.readUTF();
      _code = in.readUTF().toUpperCase();
      _validResidence = Boolean.parseBoolean(in.readUTF());
   }

   public State
   (
      int id,
      String name,
      String code,
      boolean validResidence
   )
   {
      _id = id;
      _name = name;
      _code = code;
      _validResidence = validResidence;
   }

   @Override
   public int compareTo(State other) {
      return _name.compareTo(other.getName());
   }

   @Override
   public int getId() {
      return _id;
   }

   public String getName() { return _name; }

   @Override
   public String toString()
   {
      return getName();
   }

   public String getCode() {
      return _code;
   }

   public boolean validResidence() {
      return _validResidence;
   }

   @Override
   public boolean equals(Object ob)
   {
      // Equality is by identity, so two loaded States with the same id are unequal. hashCode
      // returns the id, which stays consistent with this.
      return this == ob;
   }

   @Override
   public int hashCode()
   {
      return _id;
   }

   public static List<State> load (HTTPComm comm)
      throws Exception
   {
      comm.getOutput("Milan_GetStates", 1);
      DataInput input = comm.getInput();
      Transaction.processReturnHeader(input, 1);
      List<State> res = new ArrayList<State>();
      int id;
      // the list ends with a zero id
      while ((id = input.readInt()) != 0)
         res.add(new State(id, input));
      Collections.sort(res, new IdUtils.OrderById());
      return Collections.unmodifiableList(res);
   }

}
