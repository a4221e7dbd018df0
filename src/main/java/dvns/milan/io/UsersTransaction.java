/*
 * Loads two user lists from one server reply: full user records first, then short records that
 * carry only name parts. Both sections end with a zero id and are sorted by id. The method returns
 * them as a two-element list whose second element is unmodifiable.
 */
package dvns.milan.io;

import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class UsersTransaction extends Transaction
{
	public static List<List<User>> get(Session session, HTTPComm comm) throws Exception
	{
		List<List<User>> lists = new ArrayList<List<User>>();
		List<User> list2 = new ArrayList<User>();

		log("Milan_GetUsers", 1);
		comm.getOutput("Milan_GetUsers", 1);
		DataInput i = comm.getInput();
		processReturnHeader(i, 1);
		List<User> l = new ArrayList<User>();
		int id;
		List<State> states = session.getStates();
		
		while ((id = i.readInt()) != 0)
		{
			int supvisor = i.readInt();
			// These enum codes are zero-based ordinals, unlike the one-based codes elsewhere, so 0
			// selects the first constant.
			User.MainRole role = User.MainRole.values()[i.readInt()];
			User.Access access = User.Access.values()[i.readInt()];
			User.Theme theme = User.Theme.values()[i.readInt()];
			boolean active = i.readInt() > 0;			
			String first = i.readUTF();
			String middle = i.readUTF();
			String last = i.readUTF();
			String suffix = i.readUTF();
			String loginCode = i.readUTF();
			String email = i.readUTF();
			String adrFirst = i.readUTF();
			String adrSecond = i.readUTF();
			String adrCity = i.readUTF();
			String stateCode = i.readUTF();
			String adrZip = i.readUTF();
			String cellPhone = i.readUTF();
			LocalDate dtHired = DateUtils.UTF2LocalDate(i.readUTF());
			LocalDate dtFired = DateUtils.UTF2LocalDate(i.readUTF());
			boolean hasSupvisor = false;
			
			State st = null;
			// Matches the state by code against the session's states; no match leaves it null, and
			// when several match the last one wins.
			for (State fromList : states)
			{
				if (fromList.getCode().equals(stateCode))
					st = fromList;
			}
			// Keeps only whether the supervisor id is positive, not the id itself.
			if (supvisor > 0)
				hasSupvisor = true;
			// Every user gets the logged-in user's client, and an empty string fills the argument
			// after the email.
			l.add(new User(id, st, first, middle, last, suffix, loginCode, email, "", adrFirst, adrSecond, adrCity, adrZip, cellPhone, dtHired, dtFired, role, access, theme, active,  session.getUser().getClient(), hasSupvisor, false));
		}
		Collections.sort(l, new IdUtils.OrderById());
		lists.add(l);

		while ((id = i.readInt()) != 0)
		{
			String first = i.readUTF();
			String last = i.readUTF();
			String suffix = i.readUTF();
			list2.add(new User(id, first, "", last, "", "", suffix));
		}
		Collections.sort(list2, new IdUtils.OrderById());
		lists.add(Collections.unmodifiableList(list2));

		return (lists);
	}
}
