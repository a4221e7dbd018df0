/*
 * Requests lookup tables from the server for a list of types and returns one sorted, read-only
 * list per type, in the same order as the types were given. The request is the type codes ended by
 * a 0. After the reply header, the reply holds one run of id and name pairs for each type, each
 * run ended by an id of 0.
 */
package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LookupTransaction extends Transaction {

	public static List<List<Lookup>> get(List<Lookup.LookupType> types, HTTPComm comm) throws Exception {
		log("Milan_GetLookups", 1, "types.size()=" + types.size()) ;
		DataOutput out = comm.getOutput("Milan_GetLookups", 1) ;

		/**
		 * Make a list of the result, reserving space for one list per type.
		 */
		List<List<Lookup>> result = new ArrayList<List<Lookup>>(types.size()) ;

		for (Lookup.LookupType type: types) {
			out.writeInt(type.getType()) ;
		}

		out.writeInt(0) ;

		DataInput in = comm.getInput() ;
		processReturnHeader(in, 1) ;

		for (Lookup.LookupType type: types) {
			List<Lookup> l = new ArrayList<Lookup>(10) ;
			int id ;
			// Runs are read in the order of the types list, so the server's sections must follow
			// that order; a type with no entries arrives as a lone 0 and yields an empty list.
			while ((id = in.readInt()) != 0) {
				String name = in.readUTF() ;
				l.add(new Lookup(type, id, name, false)) ;
			}
			Collections.sort(l, new IdUtils.OrderById()) ;
			result.add(Collections.unmodifiableList(l)) ;
		}

		return result ;
	}
}
