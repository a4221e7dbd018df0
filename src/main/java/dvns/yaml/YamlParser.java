/*
 * Turns one record of indented, YAML-like text, ended by a blank line or end of input, into Java
 * objects in two passes. buildTree reads line by line, buildNewNode's ordered regular expressions
 * turn each line into a node subtype, and a stack keyed on depth (twice the indentation) hangs
 * each node under its nearest shallower node. walkMaster then walks the tree depth-first. Leaves
 * yield name-to-value maps, collection nodes build lists and maps, and object nodes either pass
 * their merged child map to a Map-taking constructor or pick an enum constant by index. An id map
 * shared across the walk records anchored objects and collections so later references resolve to
 * the same instance, and the static get helpers remove the keys they convert so constructors
 * consume their fields.
 */
package dvns.yaml;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YamlParser
{
    /**
     * Name of the system property read by the constructor; t, true or 1, in any letter case, turns
     * on trace output to standard error.
     */
    public static final String YAMLDEBUGPROP = "dvns.yaml.YamlParser.DEBUGGING";
    /**
     * Set once per instance in the constructor; parse passes it on as buildTree's debug flag,
     * while node classes and line classifiers read it directly.
     */
    private boolean DEBUGGING = false;

    /**
     * Counts lines across every buildTree call on this instance, including the blank line that
     * ends a record, so it keeps rising when several records are read from one reader.
     */
    public long _lineCount;

    public YamlParser() 
    {
        String s = System.getProperty(YAMLDEBUGPROP);
        if (s!=null && (s.toLowerCase().equals("t") || s.toLowerCase().equals("true") || s.toLowerCase().equals("1")))
        {
            DEBUGGING = true;
            System.err.println("Detected YAMLDEBUGPROP as SET!");
        }
        _lineCount = 0;
    } 

    /**
     * Removes the key as well as reading it, so a constructor using these helpers leaves behind
     * only keys it never read, which getNewObject reports. A missing key gives 0; a non-String
     * value fails with ClassCastException and bad digits with NumberFormatException.
     */
    public static int getInt(Map map, String key)
    {
        String s = (String)map.remove(key);
        if (s==null) return(0);
        return(new Integer(s));
    }

    /**
     * Same removal rule as getInt; a missing key gives 0.0F.
     */
    public static float getFloat(Map map, String key)
    {
        String s = (String)map.remove(key);
        if (s==null) return(0.0F);
        return(new Float(s));
    }

    /**
     * A missing key gives false; Boolean's String constructor yields true only for the text true
     * in any letter case, so yes or 1 give false.
     */
    public static boolean getBoolean(Map map, String key)
    {
        String s = (String)map.remove(key);
        if (s==null) return(false);
        return(new Boolean(s));
    }

    /**
     * Unlike getBoolean, only the exact lowercase text true becomes true, so True gives false. A
     * missing key returns null rather than an empty array.
     */
    public static boolean[] getBooleanArray(Map map, String key)
    {
        List list = (List)map.remove(key);
        if (list==null) return(null);
        boolean[] ret = new boolean[list.size()];
        for (int i=0; i<list.size(); i++)
        {
            if (((String)list.get(i)).equals("true")) ret[i] = true;
            else ret[i] = false;
        }
        return(ret);
    }

    /**
     * Each list element is parsed as an int; one bad element aborts the whole conversion with
     * NumberFormatException, and a missing key gives null.
     */
    public static int[] getIntArray(Map map, String key)
    {
        List list = (List)map.remove(key);
        if (list==null) return(null);
        int[] ret = new int[list.size()];
        for (int i=0; i<list.size(); i++)
        {
            ret[i] = new Integer((String)list.get(i));
        }
        return(ret);
    }

    /**
     * Each element must parse within -128 to 127, else NumberFormatException.
     */
    public static byte[] getByteArray(Map map, String key)
    {
        List list = (List)map.remove(key);
        if (list==null) return(null);
        byte[] ret = new byte[list.size()];
        for (int i=0; i<list.size(); i++)
        {
            ret[i] = new Byte((String)list.get(i));
        }
        return(ret);
    }

    /**
     * Builds a jagged array, one row per inner list of Strings. Because toArray reuses the
     * supplied one-element array when the list fits, an empty inner list becomes a row of length 1
     * holding null.
     */
    public static String[][] getStringAoA(Map map, String key)
    {
        List list = (List)map.remove(key);
        if (list==null) return(null);
        String[][] ret = new String[list.size()][];
        for (int i=0; i<list.size(); i++)
        {
            ret[i] = (String[])((List)list.get(i)).toArray(new String[1]);
        }
        return(ret);
    }

    /**
     * Returns the object built from the record's first line, or null when the reader is already at
     * end of input. Class loading, reflection and malformed-line failures propagate to the caller.
     */
    public Object parse(BufferedReader buffR) throws Exception
    {
        Object top = null;
        boolean debug = false;
        if (DEBUGGING) debug = true;
        if (debug) System.err.println("Commencing YAML PARSE Building Tree");
        YamlParserNode dummyHead = buildTree(buffR, debug);
        if (dummyHead==null) return(null);
        if (debug) System.err.println("YAML PARSE Walking Master");
        top = dummyHead.walkMaster(debug);
        return(top);
    }

    /**
     * The first line becomes a ROOT object node, and every later line up to a blank line or end of
     * input is attached beneath it. Throws IOException when any line matches no pattern; returns
     * null only when the reader yields no line at all.
     */
    public YamlParserNode buildTree(BufferedReader buffR, boolean debug) throws IOException
    {
        YamlParserNode oneNewObject = new YamlParserNode();
 
        // Holds the open ancestor chain, shallowest at the bottom; a new node's parent is the top
        // entry once every entry at the same or greater depth is popped.
        Stack<YamlParserNode> stack = new Stack<YamlParserNode>();

        String s0 = buffR.readLine();
        if (s0==null) return(null);
        _lineCount++;
        if (debug) System.err.println("Line "+_lineCount+": "+s0);

        // find, not matches, so the id and type may sit anywhere on the line; e.g. a line
        // containing id1 !beans:Root gives id 1 and type beans:Root.
        Matcher area1 = split1.matcher(s0);
        if (area1.find())
        {
            String n0 = area1.group(1);
            String n1 = area1.group(2);
            // Depth -1 lies below the depth of ordinary lines, which start at 0, so the root stays
            // at the stack bottom and adopts top-level lines.
            YamlParserNode dummyHead = new ObjectNode(-1, n0,n1, "ROOT");
            stack.push(dummyHead);

            while((s0 = buffR.readLine())!=null)
            {
                _lineCount++;
                // Stopping at the blank line leaves the reader just past it, so a following parse
                // call starts on the next record.
                if (s0.length()==0)
                {
                    if (debug) System.err.println("End of Record( blank line...) at line " + _lineCount);
                    break;
                }
                if (debug) System.err.println("Line "+_lineCount+": "+s0);
                
                YamlParserNode kid = buildNewNode(s0);
                if (kid==null) throw new IOException("corrupt line: "+s0);
                if (debug) System.err.println("->" + kid);
                int ndepth = kid.depth;
                // Pops earlier siblings and their descendants; e.g. with stack ROOT(-1), items(0),
                // element(2), a new line at depth 2 pops the old element and becomes a child of
                // items.
                while (ndepth <= (stack.peek()).depth)
                {
                    stack.pop();
                }
                YamlParserNode dad = stack.peek();
                dad.children.add(kid);
                stack.push(kid);
                // Nodes built with a ready-made child, a row's first element or the value under a
                // PairRefKey, also push that child so following deeper lines attach to it rather
                // than to the wrapper.
                int kids = kid.children.size();
                if (kids>=1) stack.push(kid.children.get(kids-1));
                // Holds the parent's type from before this child could set it; it appears only in
                // the trace.
                String dtype = "";
                // The first child of an undecided collection fixes it as List, 2DList or Map;
                // later children leave the type alone.
                if (dad instanceof CollectionNode) 
                {
                    dtype = ((CollectionNode)dad).collectionType;
                    ((CollectionNode)dad).calculateCollectionType(kid);
                    // A row from a - - line is marked 2DList so its parent becomes a 2DList; after
                    // that the row is reset to List so it walks as a plain list of its elements.
                    // == works because collectionType only holds string literals assigned in this
                    // class.
                    if (kid instanceof CollectionNode)
                    {
                        CollectionNode kidd = (CollectionNode)kid;
                        if (kidd.collectionType=="2DList") kidd.collectionType="List";
                    }
                }
                if (debug) System.err.println("  " + kid + " " + ndepth + " " + dtype );
            }

            return(dummyHead);
        }
        else
        {
            throw new IOException("corrupt opening line: "+s0);
        }
    }       

    /**
     * Returns the first node a classifier produces, or null if none matches. Order matters because
     * broad patterns also match narrow forms: attr would take name: [], name: &id0 or a timestamp
     * line as plain text, and attrEl would take - - x or - *id3 as a single value, so each narrow
     * form is tried first.
     */
    public YamlParserNode buildNewNode(String s0) 
    {
        YamlParserNode ynode = null;
        
        if ((ynode =   realObject(s0)) != null) return(ynode);
        if ((ynode =   realObjListEl(s0)) != null) return(ynode);
        if ((ynode =   refObj(s0)) != null) return(ynode);
        if ((ynode =   attr2DArrayEl(s0)) != null) return(ynode);
        if ((ynode =   refObjListEl(s0)) != null) return(ynode);
        if ((ynode =   emptyList(s0)) != null) return(ynode);
        if ((ynode =   emptyMap(s0)) != null) return(ynode);
        if ((ynode =   attrEl(s0)) != null) return(ynode);
        if ((ynode =   dateAttr(s0)) != null) return(ynode);
        if ((ynode =   attrNull(s0)) != null) return(ynode);
        if ((ynode =   attr(s0)) != null) return(ynode);
        if ((ynode =   collection(s0)) != null) return(ynode);
        if ((ynode =   pairKey(s0)) != null) return(ynode);
        if ((ynode =   pairPairVal(s0)) != null) return(ynode);
        if ((ynode =   pairObjectVal(s0)) != null) return(ynode);
        if ((ynode =   pairObjectRefVal(s0)) != null) return(ynode);
        if ((ynode =   pairListVal(s0)) != null) return(ynode);
        if ((ynode =   pairAttrVal(s0)) != null) return(ynode);

        return(ynode);
    }

    /**
     * One classified line; depth orders nesting, id keys the shared id map, and children are
     * filled by buildTree. Subclasses override walk to return a map from the node's name, or the
     * marker "for collection" when unnamed, to its built value.
     */
    private class YamlParserNode 
    {
       	public int depth;
        public String id;
        public String type;
        /**
         * Dotted package taken from the type string; empty when the node has no type.
         */
        public String packageName;
        public String name;
        /**
         * Raw text for most leaves, a Date for timestamp lines, or null.
         */
        public Object value;
        /**
         * Index into the enum's values() array, set only when an enum-prefixed type ends in :n.
         */
        public int enumValue;
        public List<YamlParserNode> children;

        @Override
        public String toString()
        {
            return("YamlParserNode:" +
                   depth + "," +
                   id + "," +
                   type + "," +
                   packageName + "," +
                   name + "," +
                   value + "," +
                   enumValue + "," +
                   children.size()
                );
        }
        public YamlParserNode()
        {
        }
        /**
         * Splits a type string at its first colon into package and class; a non-null type without
         * a colon fails with StringIndexOutOfBoundsException. For an enum package the text after
         * the last colon is the constant index, e.g. enum:colors/Hue:2 gives class colors.Hue and
         * enumValue 2. Only the package's slashes become dots otherwise.
         */
        public YamlParserNode(int depth, String id, String type, String name, Object value) 
        {
            if (type!=null)
            {
                int i = type.indexOf(':');
                packageName = type.substring(0, i);
                type = type.substring(i+1);

                if (packageName.startsWith("enum"))
                {
                    i = type.lastIndexOf(':');
                    if (i >= 0) 
                    {
                        String n0 = type.substring(i + 1);
                        type = type.substring(0,i);
                        enumValue = new Integer(n0);
                        if (type!=null) type=type.replace('/','.').replace(':','.');
                    }
                }
            }
            if (packageName!=null)
                this.packageName = packageName.replace('/','.');
            else 
                this.packageName = "";
            this.depth = depth;
            this.id = id;
            this.type = type;
            this.name = name;
            this.value = value;
            children = new ArrayList<YamlParserNode>();
        }
        /**
         * Enum and java.object packages act as markers, so the type alone is the class name;
         * otherwise the two are joined, e.g. package beans.sub with type Simple gives
         * beans.sub.Simple.
         */
        public String getQualifiedClass()
        {
            if (packageName.startsWith("enum") || packageName.startsWith("java.object")) return(type);
            else return(packageName+"."+type);
        }
        /**
         * For the enum package it takes the constant at enumValue from the static values(),
         * logging and rethrowing when the index is out of range. Otherwise the class needs a
         * public constructor taking a Map; it receives the merged child data, and keys still
         * present afterwards are reported as unconsumed.
         */
        public Object getNewObject(HashMap<Object, Object> data, boolean debug, String lead) throws Exception 
        {
            Object realDataObject = null;
            String qfName = getQualifiedClass();
            Class def = Class.forName(qfName);
            boolean makeEnum = packageName.equals("enum");
            if (makeEnum)
            {
	            Method m = def.getMethod("values");
                // values() is static, so the receiver passed to invoke is ignored.
                Object[] ret = (Object[])m.invoke(def);
                try {
                   realDataObject = ret[enumValue];
                } catch (ArrayIndexOutOfBoundsException e){
                   System.err.println(getQualifiedClass() + " has no enum: " + enumValue);
                   throw(e);
                }
            }
            else
            {
                if (debug)
                {
	                System.err.println(lead+"trying to make new '"+getQualifiedClass()+"' using '"+def+"' using map:");
	                for (Object dkey: data.keySet())
	                    {
	                        Object dval = data.get(dkey);
	                        System.err.println(lead+"  '" + dkey + "'->'"+  dval  +"'");
	                    }
	            }
                Constructor ctor = def.getConstructor(Map.class);
                realDataObject = ctor.newInstance(data);
                if (debug) System.err.println(lead + " unconsumed " + data);
                if (!data.isEmpty())
                {
                	System.err.println(getQualifiedClass() + " did not consume all keys "+ data);
                }
            }
            return(realDataObject);
        }

        /**
         * Seeds id 0 as null so every &id0 or *id0 reference resolves to null, then walks this
         * node, the ROOT object from buildTree. That walk returns a single-entry map from ROOT to
         * the built object, so its only value is the result.
         */
        public Object walkMaster(boolean debug) throws Exception 
        {
            HashMap<String,Object> empty = new HashMap<String,Object>();
            empty.put("0",null);
            HashMap<Object,Object> ret = walk(empty, debug,"");
            return(ret.values().iterator().next());
        }

        /**
         * Fallback for nodes without an override; it logs and contributes nothing to the parent's
         * data.
         */
        public HashMap<Object,Object> walk(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            System.err.println("generic walk called in error by "+this);
            return(new HashMap<Object,Object>());
        }

    }

    /**
     * Node for a key line with nested entries, a - - row, an empty [] or {}, or a collection pair
     * value; collectionType decides whether children become a list, a list of rows or a map.
     */
    private class CollectionNode extends YamlParserNode 
    {
        public CollectionNode(int depth, String id, String name) 
        {
            super(depth, id, null, name, null);
        }

        public String collectionType;
        public boolean namedById;

        public void setCollectionType(String t) {collectionType = t;}
        /**
         * Decides from the first child only and never replaces a type already set, including one
         * from setCollectionType. Pair keys and named children mean Map, an unnamed child means
         * List, and a child row marked 2DList makes this a 2DList. E.g. items: followed by - a
         * gives an unnamed leaf, so items becomes a List.
         */
        public void calculateCollectionType(YamlParserNode kid)
        {
            if (collectionType!=null) return;
            if (kid instanceof PairNodeKey || kid instanceof PairRefKey)
            {
                collectionType="Map";
            }
            else if (kid instanceof CollectionNode)
            {
                CollectionNode kidd = (CollectionNode)kid;
                if (kidd.collectionType=="2DList") collectionType="2DList";
                else if (kid.name==null) collectionType="List";
                else collectionType="Map";
            }
            else if (kid.name==null) collectionType="List";
            else collectionType="Map";
        }

        /**
         * An undecided type, as for a key line with no children, falls through to walkHash and
         * yields an empty map under the name.
         */
        @Override
        public HashMap<Object,Object> walk(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            if (DEBUGGING) System.err.println(this+"("+name+":"+collectionType+")" + " has id " + id + " "  + children);

            if (collectionType=="List") return(walkList(idmap,debug,lead));
            else if (collectionType=="2DList") return(walk2DList(idmap,debug,lead));
            else return(walkHash(idmap,debug,lead));
        }

        /**
         * Children are expected to be unnamed so each walk stores its value under "for
         * collection"; a named child contributes null to the list. A numeric name becomes an
         * Integer key, e.g. name 3 gives key 3.
         */
        public HashMap<Object,Object> walkList(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            if (debug) System.err.println(lead+name + " list");

            ArrayList<Object> newarrl = new ArrayList<Object>();
            for (YamlParserNode oneChild : children)
            {
                HashMap<Object,Object> oneChildData = oneChild.walk(idmap, debug, lead+"  ");
                Object realDataObject = oneChildData.get("for collection");
                newarrl.add(realDataObject);
            }

            HashMap<Object,Object> this_realDataObject = new HashMap<Object,Object>();
            if (name!=null)
            {
                try {
                    this_realDataObject.put(new Integer(name), newarrl);
                } catch (NumberFormatException e){
                    this_realDataObject.put(name, newarrl);
                }
            }
            else
            {
                this_realDataObject.put("for collection", newarrl);
            }
            // Registering this very list lets later *id references share the same instance.
            if (id!=null) idmap.put(id, newarrl);
            return(this_realDataObject);
        }

        /**
         * Same steps as walkList; each child is a row buildTree reset to List, so every "for
         * collection" entry is itself a list and the result is a list of lists.
         */
        public HashMap<Object,Object> walk2DList(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            if (debug) System.err.println(lead+name + " 2D list");

            HashMap<Object,Object> this_realDataObject = new HashMap<Object,Object>();

            ArrayList<Object> newarrl = new ArrayList<Object>();
            for (YamlParserNode oneChild : children)
            {
                HashMap<Object,Object> oneChildData = oneChild.walk(idmap, debug, lead+"  ");
                Object realDataObject = oneChildData.get("for collection");
                newarrl.add(realDataObject);
            }

            if (name!=null) 
            {
                try {
                    this_realDataObject.put(new Integer(name), newarrl);
                } catch (NumberFormatException e){
                    this_realDataObject.put(name, newarrl);
                }
            }
            else
            {
                this_realDataObject.put("for collection", newarrl);
            }
            if (id!=null) idmap.put(id, newarrl);
            return(this_realDataObject);
        }

        /**
         * Merges every child's entries into one map. A child result with a non-null "for
         * collection" entry, as from pair keys or anchored unnamed maps, contributes the entries
         * of that inner map; named children contribute their own entries directly.
         */
        public HashMap<Object,Object> walkHash(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            if (debug) System.err.println(lead+name + children + " collection B " + id);

            HashMap<Object,Object> data = new HashMap<Object,Object>();
            for (YamlParserNode oneChild : children)
            {
                HashMap<Object,Object> oneChildData = oneChild.walk(idmap, debug, lead+"  ");
                if (debug) System.err.println(lead+"  hasher child data: "+oneChildData);
                if (oneChildData.get("for collection")!=null)
                {
                    Object realDataObject = oneChildData.get("for collection");
                    try
                    {
                        data.putAll((Map<Object,Object>)realDataObject);
                    }
                    catch (ClassCastException e)
                    {
                        // A non-map inner value, such as an unnamed element, is logged and kept
                        // under its "for collection" key instead.
                        System.err.println("Have realDataObject for oneChildData.get(): "+realDataObject + " a " + realDataObject.getClass() + " WAS EXPECTING A MAP!");
                        if (debug) e.printStackTrace();
                        data.putAll(oneChildData);
                    }
                }
                else
                {
                    data.putAll(oneChildData);
                }
            }
            HashMap<Object,Object> this_realDataObject = new HashMap<Object,Object>();
            // A named map is returned under its name, numeric names as Integer keys. An unnamed
            // map with an id is registered and wrapped under "for collection" so a parent map
            // merges its entries; one without an id returns the merged data itself.
            if (name!=null) 
            {
                try {
                    this_realDataObject.put(new Integer(name), data);
                } catch (NumberFormatException e){
                    this_realDataObject.put(name, data);
                }
            }
            else if (id!=null) 
            {
                idmap.put(id, data);
                this_realDataObject.put("for collection", idmap.get(id));
            }
            else 
            {
                this_realDataObject = data;
            }
            return(this_realDataObject);
        }
    }

    /**
     * Node for an anchored, typed object whose children supply the constructor's map.
     */
    private class ObjectNode extends YamlParserNode 
    {
        public ObjectNode(int depth, String id, String type, String name) 
        {
            super(depth, id, type, name, null);
        }

        /**
         * Children are walked first and merged, so a later child with the same key overwrites an
         * earlier one. The object enters the id map only after its children are walked, so a
         * reference to its own id among them sees whatever the map held before.
         */
        @Override
        public HashMap<Object,Object> walk(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            String n = this.name;
            if (n==null) n = "for collection";
            if (debug) System.err.println(lead+n);

            HashMap<Object,Object> data = new HashMap<Object,Object>();
            for (YamlParserNode oneChild : children)
            {
                HashMap<Object,Object> oneChildData = oneChild.walk(idmap, debug, lead+"  ");
                data.putAll(oneChildData);
            }
            Object realDataObject = getNewObject(data, debug, lead);
            HashMap<Object,Object> this_realDataObject = new HashMap<Object,Object>();
            this_realDataObject.put(n, realDataObject);
            idmap.put(id, realDataObject);
            return(this_realDataObject);
        }
    }

    /**
     * Lookup depends on walk order: an id whose anchored node is walked later, or never, yields
     * null, as the seeded id 0 does.
     */
    private class ReferenceNode extends YamlParserNode 
    {
        public ReferenceNode(int depth, String id, String name) 
        {
            super(depth, id, null, name, null);
        }

        @Override
        public HashMap<Object,Object> walk(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            String n = this.name;
            if (n==null) n = "for collection";
            if (debug) System.err.println(lead + n);
            Object objectSet = idmap.get(id);
            HashMap<Object,Object> this_realDataObject = new HashMap<Object,Object>();
            this_realDataObject.put(n, objectSet);
            return(this_realDataObject);
        }
    }

    /**
     * Leaf contributing one entry, its name or "for collection" when unnamed, mapped to its text
     * or Date.
     */
    private class RegularNode extends YamlParserNode 
    {
        public RegularNode(int depth, String name, Object value) 
        {
            super(depth, null, null, name, value);
        }

        @Override
        public HashMap<Object,Object> walk(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            String n = this.name;
            if (n==null) n = "for collection";
            if (debug) System.err.println(lead + n);
            HashMap<Object,Object> this_realDataObject = new HashMap<Object,Object>();
            this_realDataObject.put(n, value);
            return(this_realDataObject);
        }
    }

    /**
     * Map entry whose key is a new object built from the lines nested under a ? line.
     */
    private class PairNodeKey extends YamlParserNode
    {
        public PairNodeKey(int depth, String type) 
        {
            super(depth, null, type, null, null);
        }

        /**
         * Children at the first child's depth are the key's fields; a child at any other depth is
         * the value, and the last such child wins. E.g. a ? line indented 2 has depth 2, its
         * fields indented 4 have depth 8, and a following : &id7 !pkg:V line indented 2 has depth
         * 5, so it hangs under the key yet is walked as the value.
         */
        @Override
        public HashMap<Object,Object> walk(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            if (debug) System.err.println(lead+"objkey " + children + " pnk");
            
            HashMap<Object,Object> dObject = new HashMap<Object,Object>();
            HashMap<Object,Object> keyedObjectValue = new HashMap<Object,Object>();
            int deeper = -1;
            for (YamlParserNode oneChild : children)
            {
                if (deeper<0) deeper = oneChild.depth;
                if (oneChild.depth==deeper)
                {
                    HashMap<Object,Object> oneChildData = oneChild.walk(idmap, debug, lead+"  ");
                    dObject.putAll(oneChildData);
                }
                else
                {
                    keyedObjectValue = oneChild.walk(idmap, debug, lead+"  ");
                }
            }
            // The key is built like an object node's value but is not entered in the id map.
            Object key = getNewObject(dObject, debug, lead);
            if (DEBUGGING) System.err.println(lead + "-+- " + key + " => " + keyedObjectValue);
            Object val = null;
            // An unnamed value arrives under "for collection" and is unwrapped; a named value
            // keeps its whole map. With no value child the value becomes an empty map.
            try {
                if (keyedObjectValue.get("for collection")!=null)
                    val = keyedObjectValue.values().iterator().next();
                else
                    val = keyedObjectValue;
            } catch (NullPointerException e){

            }
            if (DEBUGGING) System.err.println(lead + "    -!- " + val);
            HashMap<Object,Object> pairMap = new HashMap<Object,Object>();
            HashMap<Object,Object> wrappedKeyed = new HashMap<Object,Object>();
            pairMap.put(key,val);
            // The "for collection" wrapper makes walkHash merge this pair as one entry of the
            // enclosing Map.
            wrappedKeyed.put("for collection",pairMap);
            if (DEBUGGING) System.err.println(lead + "    -@- " + wrappedKeyed);
            return(wrappedKeyed);
        }
    }
    /**
     * Map entry whose key is an existing object named by a *id reference, with the value as child.
     */
    private class PairRefKey extends YamlParserNode
    {
        public PairRefKey(int depth, String ref) 
        {
            super(depth, ref, null, null, null);
        }

        /**
         * The key is looked up by id, so its anchor must have been walked earlier. A String key
         * holding digits becomes an Integer, e.g. "12" becomes 12. Unlike PairNodeKey the result
         * is the bare key-to-value map, which walkHash merges directly; an unnamed value is
         * unwrapped, a named one keeps its whole map.
         */
        @Override
        public HashMap<Object,Object> walk(HashMap<String,Object> idmap, boolean debug, String lead) throws Exception 
        {
            
            HashMap<Object,Object> keyedObjectValue = new HashMap<Object,Object>();
            for (YamlParserNode oneChild : children)
            {
                HashMap<Object,Object> oneChildData = oneChild.walk(idmap, debug, lead+"  ");
                keyedObjectValue.putAll(oneChildData);
            }
            Object key = idmap.get(id);
            Object val = keyedObjectValue.values().iterator().next();
            Object canCollect = keyedObjectValue.keySet().iterator().next();
            HashMap<Object,Object> wrappedKeyed = new HashMap<Object,Object>();
            if (debug) System.err.println(lead + "+++ " + key + " => ( " + canCollect + " => ) " + val+".");
            if (key instanceof String)
            {
                String kstr = (String)key;
                try {
                   key = new Integer(kstr);
                } catch (NumberFormatException e){
                }
            }
            if (keyedObjectValue.get("for collection")!=null) wrappedKeyed.put(key, val);
            else wrappedKeyed.put(key, keyedObjectValue);
            return(wrappedKeyed);
        }
    }

    /**
     * Opening-line pattern: the text after id up to whitespace is the root id, and everything
     * after ! is its type.
     */
    private static Pattern split1 = Pattern.compile("id(\\S+)\\s+!(.*)");
    private static Pattern realObj = Pattern.compile("^(\\s*)([^*\\s:]+):\\s+&id(\\S+)\\s+!(.*)");
    /**
     * Depth is twice the indentation, e.g. 3 spaces give 6. Anchor id 0 becomes a reference the
     * walk resolves to null; any other id gives an object node of the stated type.
     */
    public YamlParserNode realObject(String s0)
    {
        Matcher m = realObj.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            String n2 = m.group(3);
            String n3 = m.group(4);
            int depth = 2*n0.length();
            if (n2.equals("0")) 
            {
                if (DEBUGGING) System.err.println("      realObject making ReferenceNode");
                return(new ReferenceNode(depth, n2, n1));
            }
            else
            {
                if (DEBUGGING) System.err.println("      realObject making ObjectNode");
                return(new ObjectNode(depth, n2, n3, n1));
            }
        }
        else return(null);
    }

    private static Pattern realObjListEl = Pattern.compile("^(\\s*)-\\s+&id(\\S+)\\s+!(.*)");
    /**
     * Depth is twice the indentation plus 2, so an element sits below a key line at the same
     * indentation: items: at indent 0 has depth 0, while - &id5 !pkg:T at indent 0 has depth 2.
     */
    public YamlParserNode realObjListEl(String s0)
    {
        Matcher m = realObjListEl.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n2 = m.group(2);
            String n3 = m.group(3);
            int depth = 2*n0.length()+2;
            if (n2.equals("0")) 
            {
                if (DEBUGGING) System.err.println("      realObjListEl making ReferenceNode " + n2);
                return(new ReferenceNode(depth, n2, null));
            }
            else
            {
                if (DEBUGGING) System.err.println("      realObjListEl making ObjectNode");
                return(new ObjectNode(depth, n2, n3, null));
            }
        }
        else return(null);
    }

    private static Pattern refObj = Pattern.compile("^(\\s*)([^*\\s:]+):\\s+\\*id(\\S+)");
    /**
     * A field pointing at an object anchored elsewhere, resolved at walk time.
     */
    public YamlParserNode refObj(String s0)
    {
        Matcher m = refObj.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            String n2 = m.group(3);
            int depth = 2*n0.length();
            if (DEBUGGING) System.err.println("      refObj making ReferenceNode");
            return(new ReferenceNode(depth, n2, n1));
        }
        else return(null);
    }

    private static Pattern attr2DArrayEl = Pattern.compile("^(\\s*)-\\s+-\\s+(.*)");
    /**
     * Opens one row of a list of rows with x as first element. The row takes 2 times indent plus 2
     * and the element 4 more; e.g. - - a at indent 0 gives row 2 and element 6, and a following -
     * b at indent 2 also gives 6, so b pops a and joins the same row.
     */
    public YamlParserNode attr2DArrayEl(String s0)
    {
        Matcher m = attr2DArrayEl.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n2 = m.group(2);
            int depth = 2*n0.length()+2;
            CollectionNode ret = new CollectionNode(depth, null, null);
            ret.setCollectionType("2DList");
            YamlParserNode el = new RegularNode(depth+4, null, n2);
            if (DEBUGGING) System.err.println("      attr2DArrayEl making CollectionNode with first child "+el+" at "+el.depth);
            ret.children.add(el);
            return(ret);
        }
        else return(null);
    }

    private static Pattern refObjListEl = Pattern.compile("^(\\s*)-\\s+(\\*|&)id(\\S+)");
    /**
     * Both a *id reference and a bare &id element become a reference resolved at walk time.
     */
    public YamlParserNode refObjListEl(String s0)
    {
        Matcher m = refObjListEl.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n2 = m.group(3);
            int depth = 2*n0.length()+2;
            if (DEBUGGING) System.err.println("      refObjListEl making ReferenceNode " + n2);
            return(new ReferenceNode(depth, n2, null));    
        }
        else return(null);
    }

    private static Pattern attrEl = Pattern.compile("^(\\s*)-\\s+(.*)");
    /**
     * Any other - value element becomes an unnamed leaf holding the raw text after the dash.
     */
    public YamlParserNode attrEl(String s0)
    {
        Matcher m  = attrEl.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n2 = m.group(2);
            int depth = 2*n0.length()+2;
            if (DEBUGGING) System.err.println("      attrEl making RegularNode " + n2);
            return(new RegularNode(depth, null, n2));
        }
        else return(null);
    }

    private static Pattern dateAttr = Pattern.compile("^(\\s*)([^*\\s:]+):\\s+!!timestamp '([^']*)'");
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS: ZZZZ");
    /**
     * Text that fails to parse is reported with a stack trace and the field's value becomes null,
     * so the record still completes.
     */
    public YamlParserNode dateAttr(String s0)
    {
        Matcher m = dateAttr.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            String n2 = m.group(3);
            int depth = 2*n0.length();
            Date date = null;
            try {
                date = dateFormat.parse(n2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (DEBUGGING) System.err.println("      dateAttr making RegularNode");
            return(new RegularNode(depth, n1, date));
        }
        else return(null);
    }

    private static Pattern attrNull = Pattern.compile("^(\\s*)([^*\\s:]+):\\s*&id0");
    /**
     * A field written as &id0 with no type, read as null through the id 0 entry seeded by
     * walkMaster.
     */
    public YamlParserNode attrNull(String s0)
    {
        Matcher m = attrNull.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            int depth = 2*n0.length();
            if (DEBUGGING) System.err.println("      attrNull making ReferenceNode");
            return(new ReferenceNode(depth, "0", n1));
        }
        else return(null);
    }
    private static Pattern attr = Pattern.compile("^(\\s*)([^*\\s:]+):\\s+(.*)");
    /**
     * Generic name: value field; the value stays raw text for the constructor to convert.
     */
    public YamlParserNode attr(String s0)
    {
        Matcher m = attr.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            String n2 = m.group(3);
            int depth = 2*n0.length();
            if (DEBUGGING) System.err.println("      attr making RegularNode");
            return(new RegularNode(depth, n1, n2));
        }
        else return(null);
    }
    private static Pattern emptyList = Pattern.compile("^(\\s*)([^*\\s:]+):\\s+\\[\\]$");
    /**
     * Typed List up front, so it walks to an empty ArrayList under its name.
     */
    public YamlParserNode emptyList(String s0)
    {
        Matcher m = emptyList.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            int depth = 2*n0.length();
            if (DEBUGGING) System.err.println("      emptyList making CollectionNode");
            CollectionNode ret = new CollectionNode(depth, null, n1);
            ret.setCollectionType("List");
            return(ret);
        }
        else return(null);
    }
    private static Pattern emptyMap = Pattern.compile("^(\\s*)([^*\\s:]+):\\s+\\{\\}$");
    /**
     * Typed Map up front, so it walks to an empty map under its name.
     */
    public YamlParserNode emptyMap(String s0)
    {
        Matcher m = emptyMap.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            int depth = 2*n0.length();
            if (DEBUGGING) System.err.println("      emptyList making CollectionNode");
            CollectionNode ret = new CollectionNode(depth, null, n1);
            ret.setCollectionType("Map");
            return(ret);
        }
        else return(null);
    }
    private static Pattern collection = Pattern.compile("^(\\s*)([^*\\s:]+):\\s*$");
    /**
     * A key line ending at the colon; its type stays open until buildTree sees the first nested
     * line.
     */
    public YamlParserNode collection(String s0)
    {
        Matcher m = collection.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n1 = m.group(2);
            int depth = 2*n0.length();
            if (DEBUGGING) System.err.println("      collection making CollectionNode");
            return(new CollectionNode(depth, null, n1));
        }
        else return(null);
    }

    private static Pattern pairKey = Pattern.compile("^(\\s*)\\?\\s+!(.*)");
    /**
     * Depth is twice the indentation minus 2, e.g. indent 4 gives 6.
     */
    public YamlParserNode pairKey(String s0)
    {
        Matcher m = pairKey.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n2 = m.group(2);
            int kdepth = 2*n0.length();
            int depth = kdepth-2;
            if (DEBUGGING) System.err.println("      pairKey making PairNodeKey");
            return(new PairNodeKey(depth, n2));
        }
        else return(null);
    }

    private static Pattern pairPairVal = Pattern.compile("^(\\s*):\\s+\\?\\s*!(.*)");
    /**
     * A pair value that is itself a keyed object, at depth 2 times indent plus 2. E.g. indent 2
     * gives 6: under an outer key at depth 2 but shallower than its fields at 8, so the outer walk
     * takes it as the value.
     */
    private YamlParserNode pairPairVal(String s0)
    {
        Matcher m = pairPairVal.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);
            String n2 = m.group(2);
            int depth = 2*n0.length()+2;
            if (DEBUGGING) System.err.println("      pairPairVal making PairNodeKey");
            return(new PairNodeKey(depth, n2));
        }
        else return(null);
    }

    /**
     * Pair value line : &idN !type, optionally preceded by *idK naming an existing object as the
     * key.
     */
    private static Pattern pairObjectVal = Pattern.compile("^(\\s*)(\\*id(\\S+))?\\:\\s+&id(\\S+)\\s+!(.*)");
    /*
    - ? !beans.Simple
        Blip: foo
        id: &id2 1234
        Blop: bar
        marker: true
        name: bar
      : &id12 !beans.ControlAlpha
        n1: 1234
        n2: 987654321
        name: cb
    */
    public YamlParserNode pairObjectVal(String s0)
    {
        Matcher m = pairObjectVal.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);   // length of space, when no *id
            String n1 = m.group(3);   // *id
            String n2 = m.group(4);   // & id
            String n3 = m.group(5);   //  type
            int depth = 2*n0.length();
            String s = "";
            YamlParserNode kid = null;
            if (n2.equals("0")) 
            {
                s = "ReferenceNode";
                kid = new ReferenceNode(depth, n2, null);
            }
            else
            {
                s = "ObjectNode";
                kid = new ObjectNode(depth, n2, n3, null);
            }

            // With a *id key the value becomes a PairRefKey's child at the same depth. Without one
            // the value goes one deeper than 2 times indent so its depth differs from a
            // PairNodeKey's field lines; e.g. indent 2 gives 5 against fields at 8.
            if (n1!=null) 
            {
                YamlParserNode el = new PairRefKey(depth, n1);
                el.children.add(kid);
                if (DEBUGGING) System.err.println("      pairObjectVal making PairRefKey with child "+s);
                return(el);
            }
            else 
            {
                kid.depth = depth+1;
                if (DEBUGGING) System.err.println("      pairObjectVal making "+s);
                return(kid);
            }
        }
        else return(null);
    }

    /**
     * Pair value : *idN, optionally keyed by *idK; the value always resolves through the id map.
     */
    private static Pattern pairObjectRefVal = Pattern.compile("^(\\s*)(\\*id(\\S+))?\\:\\s+\\*id(\\S+)");
    public YamlParserNode pairObjectRefVal(String s0)
    {
        Matcher m = pairObjectRefVal.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1);   // length of space, when no *id
            String n1 = m.group(3);   // *id
            String n2 = m.group(4);   // & id
            int depth = 2*n0.length();
            String s = "";
            YamlParserNode kid = null;

            s = "ReferenceNode";
            kid = new ReferenceNode(depth, n2, null);

            if (n1!=null) 
            {
                YamlParserNode el = new PairRefKey(depth, n1);
                el.children.add(kid);
                if (DEBUGGING) System.err.println("      pairObjectRefVal making PairRefKey with child "+s);
                return(el);
            }
            else 
            {
                // Same one-deeper placement as pairObjectVal, for the same reason.
                kid.depth = depth+1;
                if (DEBUGGING) System.err.println("      pairObjectRefVal making "+s);
                return(kid);
            }
        }
        else return(null);
    }

    private static Pattern pairListVal = Pattern.compile("^(\\s*)(\\*id(\\S+))?\\:\\s*((.)id(\\S+))?$");
    /**
     * Pair value ending after the colon: : &idN opens a collection registered under N, : *idN
     * reuses one anchored elsewhere, and a bare : opens an unnamed collection whose nested lines
     * decide its type. Any character other than & before id is taken as a reference.
     */
    public YamlParserNode pairListVal(String s0)
    {
        Matcher m = pairListVal.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1); // spaces
            String n1 = m.group(3); //  *id
            String n2 = m.group(5); //  & / *
            String n3 = m.group(6); //   idREF
            int depth = 2*n0.length();
            YamlParserNode kid = new CollectionNode(depth, null, null);
            if (n2!=null) 
            {
                if (n2.equals("&"))
                {
                    if (DEBUGGING) System.err.println("        storing id "+n3);
                    kid.id=n3;
                }
                else
                {
                    if (DEBUGGING) System.err.println("        substitute ReferenceNode "+n3);
                    if (DEBUGGING) System.err.println("        with depth " + depth);
                    kid = new ReferenceNode(depth, n3, null);
                }
            }
            if (n1!=null) 
            {
                YamlParserNode el = new PairRefKey(depth, n1);
                kid.depth++;
                el.children.add(kid);
                if (DEBUGGING) System.err.println("      pairListVal making PairRefKey with child CollectionNode");
                return(el);
            }
            else 
            {
                // Without a key the value keeps depth 2 times indent, without the +1 the other
                // pair value lines add.
                if (DEBUGGING) System.err.println("      pairListVal making CollectionNode");
                return(kid);
            }
        }
        else return(null);
    }

    private static Pattern pairAttrVal = Pattern.compile("^(\\s*)(\\*id(\\S+))?\\:\\s+(.*)");
    /**
     * Any colon line with text matches here, so it stays last in buildNewNode. Without a key the
     * leaf goes one deeper, as in pairObjectVal, so a PairNodeKey's walk takes it as the value.
     */
    public YamlParserNode pairAttrVal(String s0)
    {
        Matcher m = pairAttrVal.matcher(s0);
        if (m.find())
        {
            String n0 = m.group(1); // spaces
            String n1 = m.group(3); // *id
            String n2 = m.group(4); // v
            int depth = 2*n0.length();
            YamlParserNode kid = new RegularNode(depth, null, n2);
            if (n1!=null) 
            {
                YamlParserNode el = new PairRefKey(depth, n1);
                el.children.add(kid);
                if (DEBUGGING) System.err.println("      pairAttrVal making PairRefKey with child RegularNode");
                return(el);
            }
            else 
            {
                kid.depth = depth+1;
                if (DEBUGGING) System.err.println("      pairAttrVal making RegularNode");
                return(kid);
            }
        }
        else return(null);
    }
}
