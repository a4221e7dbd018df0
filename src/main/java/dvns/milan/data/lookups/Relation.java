/*
 * Builds the relation entries once from a list of Lookup records and keeps them in two static
 * stores: a map from label to entry and an id-sorted read-only list. initialize must run before
 * find, get or getCopy; until then the list is null and the map is empty. Entries are only created
 * inside initialize, one per id, so equality by identity matches equality by id within one load.
 * The predicates classify an entry purely by fixed id values.
 */
package dvns.milan.data.lookups;

import dvns.data.Id;
import dvns.milan.data.Lookup;
import dvns.util.IdUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

//  **********************************************************************
//
//                           Relation
//
//  **********************************************************************

public class Relation implements Id, Comparable<Relation>, Serializable
    {
    // relations are built at runtime from a lookup list via initialize()

    private int _id;
    private String _name;

    /**
     * Keyed by the Lookup label; its size also tells initialize whether it has already run.
     */
    private static HashMap<String, Relation> _nameLookup
            = new HashMap<String, Relation>();
    private static List<Relation> _list;

    private Relation(int id, String name)
        {
        _id = id;
        _name = name;
        }

    /**
     * Returns 0 for the same object and otherwise orders by name as given by toString. Sorting
     * with this ordering is therefore alphabetical, while initialize sorts the static list with
     * IdUtils.OrderById.
     */
    public int compareTo(Relation o)
        {
        if (equals(o))
            {
            return 0;
            }
        return toString().compareTo(o.toString());
        }

    public String toString()
        {
        return _name;
        }

    public int getId()
        {
        return _id;
        }

    /**
     * Tests the id against a fixed value; the label plays no part.
     */
    public boolean isSelf()
        {
        return _id == 18;
        }

    public boolean isSpouse()
        {
        return _id == 1;
        }

    public boolean isChild()
        {
        return _id == 5 ||
                _id == 7 ||
                _id == 9 ||
                _id == 10 ||
                _id == 15 ||
                _id == 17 ||
                _id == 19 ||
                _id == 36 ||
                _id == 43;
        }

    /**
     * True for anything the other three predicates reject, including any id outside their fixed
     * sets.
     */
    public boolean isOther()
        {
        return !isSelf() && !isSpouse() && !isChild();
        }

    /**
     * Identity comparison; since initialize makes exactly one object per id, entries found by id
     * or by name compare equal.
     */
    public boolean equals(Object obj)
        {
        return (this == obj);
        }

    public int hashCode()
        {
        return getId();
        }

    public static void initialize(List<Lookup> source)
        {
        // An empty source leaves the map empty, so a later call with a non-empty source would
        // still build the entries.
        if (_nameLookup.size() > 0)
            {
            // already initialized
            return;
            }
        List<Integer> idCheck = new ArrayList<Integer>();
        List<Relation> proxy = new ArrayList<Relation>();
        for (Lookup lookup : source)
            {
            int id = lookup.getId();
            String name = lookup.getLabel();
            // Duplicate ids or labels throw a RuntimeException rather than replacing an entry. Ids
            // are checked against a separate list because the map is keyed by label.
            if (idCheck.contains(id))
                {
                throw new RuntimeException("Got a duplicate Relation Id of: " + id);
                }
            if (_nameLookup.containsKey(name))
                {
                throw new RuntimeException("Got a duplicate Relation Name of: '" + name + "'");
                }
            idCheck.add(id);
            Relation relation = new Relation(id, name);
            _nameLookup.put(name, relation);
            proxy.add(relation);
            }
        Collections.sort(proxy, new IdUtils.OrderById());
        _list = Collections.unmodifiableList(proxy);
        }

    public static Relation find(int id)
        {
        return IdUtils.find(_list, id);
        }

    public static Relation find(String name)
        {
        // Exact, case-sensitive match on the label; an unknown name gives null.
        return _nameLookup.get(name);
        }

    public static List<Relation> get()
        {
        return _list;
        }

    public static List<Relation> getCopy()
        {
        // A fresh modifiable ArrayList that callers may reorder or edit without affecting the
        // shared list.
        return new ArrayList<Relation>(_list);
        }
    }
