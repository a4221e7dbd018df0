/*
 * Defines prior authorization levels read from the server and chooses which level fits a prior
 * authorization. A level's criteria text is parsed on first use into tests, each made of regex
 * count conditions. criteriaMatches turns the patient, program type and latest CAR and ASI scores
 * into a comma-separated list of facts, and the tests are checked against that list. calcBestLevel
 * first returns fixed levels chosen by prior authorization type and program type. Otherwise it
 * gathers every session level whose criteria match and returns the first of them in a fixed id
 * order.
 */
package dvns.milan.data;

import dvns.util.HTTPComm;

import java.io.DataInput;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

public
class
PALevel
implements
	dvns.data.Id,
	java.io.Serializable, Comparable<PALevel>{
	
	private int _id;
	private String _name;
	private String _criteria;
	private boolean _stillValid;
	

	/**
	 * Id that NOTSET(Session) looks for among the session's levels.
	 */
	public static final int NOTSET = 255; 
	
	//Stuff to deal with the level's criteria
	private List<CriteriaTest> _tests;
	
	/**
	 * Copies id, name and criteria only. _tests is left null so the copy parses its own tests on
	 * first use.
	 */
	public
	PALevel(PALevel paLevel){
	    this._id = paLevel.getId();
	    this._name = paLevel.getName();
	    this._criteria = paLevel.getCriteria();
	    this._tests = null;
	}
	
	private
	PALevel(int id,DataInput in)
	throws java.io.IOException{
		this._id=id;
		this._name=in.readUTF();
		this._criteria=in.readUTF();
		this._stillValid=true;
		this._tests = null;
	}
	
	/**
	 * Returns false only for id 13.
	 */
	public
	static
	boolean
	tprRequired(int id){
		if(id == 13) return false;
		return true;
	}
	
	public
	int
	getId(){
		return(this._id);
	}
	
	
	public
	String
	getName(){
		return(this._name);
	}
	
	public
	String
	getCriteria(){
		return(this._criteria);
	}
	
	
	public
	String
	toString(){
		return(this._name);
	}
	
	
	public
	int
	hashCode(){
		return(this._id);
	}

	
	/**
	 * Equality uses only the id, matching hashCode.
	 */
	public
	boolean
	equals(Object obj){
		if(obj==null){
			return(false);
		}
		PALevel level=(PALevel)obj;
		if(level._id==this._id){
			return(true);
		}else{
			return(false);
		}
	}
	
    /**
     * The request carries no parameters. Records are an id followed by name and criteria, and an
     * id of zero or less ends them. The list is sorted by id here, although compareTo orders by
     * name, and the caller receives it read-only.
     */
    public
    static
    List<PALevel>
    load(
        HTTPComm        comm
    )
    throws Exception{
        comm.getOutput(
            "Milan_GetPriorAuthLevels",
            1
        );
        DataInput in = comm.getInput();
        dvns.util.Transaction.processReturnHeader(
            in,
            1
        );
        
        List<PALevel> list = new ArrayList<PALevel>();
        int id;
        while((id=in.readInt())>0){
            list.add(
                new PALevel(
                    id,
                    in
                )
            );
        }
        
        Collections.sort(list,new dvns.util.IdUtils.OrderById());
        
        return(
            Collections.<PALevel>unmodifiableList(list)
        );
    }

	/**
	 * Orders by name, then by id when names are equal.
	 */
	@Override
	public int compareTo(PALevel o) {
		if(o == null){
			return Integer.MIN_VALUE;
		}
		int cmp = this.toString().compareTo(o.toString());
		if(cmp != 0){
			return cmp;
		}
		return this._id - o._id;
	}


	/**
	 * A criteria line of the form TEST:name:description starts a test. Because the name cannot
	 * contain a colon, TEST:a:b:c gives the name a and the description b:c.
	 */
	private static class CriteriaTest implements java.io.Serializable{
		private static Pattern PATTERN = Pattern.compile("TEST:(([A-Za-z0-9_-]|-)+):(.+)");
		private String _name;
		private String _description;
		private List<RECondition> _conditions;
		
		public static boolean isCriteriaTest(String text){
			return PATTERN.matcher(text.trim()).matches();
		}
		
		public static CriteriaTest obtainCriteriaTest(String text){
			if(!isCriteriaTest(text.trim())) return null;
			Matcher m = PATTERN.matcher(text.trim());
			if(!m.matches()) return null;
			String name = m.group(1);
			String desc = m.group(3);
			return new CriteriaTest(name, desc);
		}
		
		private CriteriaTest(String name, String desc){
			_name = name;
			_description = desc;
			_conditions = new ArrayList<PALevel.RECondition>();
		}
		
		public String getName(){ return _name; }
		public String getDesc(){ return _description; }
		public void addRECondition(RECondition c){ _conditions.add(c); }
		
		/**
		 * Every condition must hold. A test with no conditions always matches, so a TEST line with
		 * no RE lines makes its level match anything.
		 */
		public boolean matches(String text){
			boolean ret = true;
			String[] lines = text.split(",");
			List<String> parts = new ArrayList<String>();
			for(String p:lines)	parts.add(p);
			for(RECondition c:_conditions)
				ret &= c.matches(parts);
			return ret;
		}
	}
	
	private static class RECondition implements java.io.Serializable{
		/**
		 * Lines take the form RE>=n;regex or RE==n;regex. For example, RE>=2;CAR[1-9]=(3\d|4\d|50)
		 * holds when at least two CAR facts are 30 or more. The regex is compiled once in the
		 * constructor, so a bad pattern fails while tests are being built.
		 */
		private static Pattern PATTERN = Pattern.compile("RE(>|=)=(\\d+);(.+)");
		private int _cnt;
		private MODE _mode;
		private String _pattern;
		private Pattern _compiled;
		
		public static boolean isRECondition(String text){
			return PATTERN.matcher(text.trim()).matches();
		}
		
		public static RECondition obtainRECondition(String text){
			if(!isRECondition(text.trim())) return null;
			Matcher m = PATTERN.matcher(text.trim());
			if(!m.matches()) return null;
			String m1 = m.group(1);
			String cntStr = m.group(2);
			String pat = m.group(3);
			MODE md = null;
			if(m1.equals(">")) md = MODE.GreaterEqual;
			if(m1.equals("=")) md = MODE.Equal;
			if(md==null) return null;
			int cnt = Integer.parseInt(cntStr);
			return new RECondition(md, cnt, pat);
		}
		
		private RECondition(MODE md,int cnt,String pat){
			_cnt = cnt;
			_mode = md;
			_pattern = pat;
			_compiled = Pattern.compile(_pattern);
		}
		
		/**
		 * Counts the facts that the regex matches as a whole, not as a substring.
		 */
		private boolean matches(List<String> parts){
			int count = 0;
			for(String s:parts){
				if(_compiled.matcher(s).matches())
					count ++;
			}
			return _mode.isValid(count, _cnt);
		}
	}
	
	private static enum MODE{
		GreaterEqual,
		Equal;
		
		protected boolean isValid(int count,int cnt){
			if(this == GreaterEqual) return (count >= cnt);
			if(this == Equal) return (count == cnt);
			throw new RuntimeException("Do not know how to test " + this + ".isValid(" + count + "," + cnt + ")");
		}
	}
	
	/**
	 * Returns a fresh copy of the session's level with id NOTSET, or null when the session has
	 * none.
	 */
	public static PALevel NOTSET(Session s){
		for(PALevel l:s.getPALevels()){
			if(l.getId() == PALevel.NOTSET)
				return new PALevel(l);
		}
		return null;
	}
	
	
	/**
	 * Uses the prior authorization's own program type.
	 */
	public boolean criteriaMatches(PriorAuth pa,Chart c){
		return criteriaMatches(pa, c, pa.getProgramType());
	}
	
	/**
	 * Builds facts such as Patient.isAdult,Patient.isMentalHealth,CAR1=35,ASI_Drug=6. If a
	 * non-null program type sets none of the checked flags, the list holds an empty entry at that
	 * point.
	 */
	public boolean criteriaMatches(PriorAuth pa,Chart c,ProgramType pt){
		StringBuffer buf = new StringBuffer();
		Patient pat = c.getPatient();
		boolean isAdult = false;
		// Age is judged at the prior authorization's effective date, not today.
		if(Patient.isOver18(pa.getEffective().toLocalDate(), pat.getDoB())){
			isAdult = true;
			buf.append("Patient.isAdult");
		} else buf.append("Patient.isChild");
		// The rehab fact is added only when the effective date is on or after a fixed cutoff.
		if(pat.hasRehab() && !pa.getEffective().toLocalDate().isBefore(new LocalDate(2014,2,1))){
			buf.append(",Patient.hasRehab");
		}
		buf.append(",");
		if(pt!=null){
			if(pt.isIntegrated()) buf.append("Patient.isMentalHealth,Patient.isSubstanceAbuse,Patient.isIntegrated");
			else if(pt.isMentalHealth()) buf.append("Patient.isMentalHealth");
			else if(pt.isSubstanceAbuse()) buf.append("Patient.isSubstanceAbuse");
			else if(pt.isPHP()) buf.append("Patient.isPHP");
			else if(pt.isPsych()) buf.append("Patient.isPsych");
			else if(pt.isTFC()) buf.append("Patient.isTFC");
		}else buf.append("HaveNULLProgramType");
		// The prior authorization's own CAR is preferred; otherwise the last one in the chart's
		// list is used.
		CAR car = pa.getCAR();
		if(car == null){
			List<CAR> cars = c.getCARs();
			if(cars != null && cars.size() > 0)
				car = cars.get(cars.size() - 1);
		}
		if(car != null){
			int[] scores = new int[9];
			scores[0] = car.getFeelingsScore();
			scores[1] = car.getThinkingScore();
			scores[2] = car.getDrugScore();
			scores[3] = car.getMedicalScore();
			scores[4] = car.getFamilyScore();
			scores[5] = car.getInterpersonalScore();
			scores[6] = car.getRoleScore();
			scores[7] = car.getSocioLegalScore();
			scores[8] = car.getSelfCareScore();
			// Negative scores are left out, and scores above 50 are capped at 50. Padding to two
			// digits gives 7 as CAR1=07 and 63 as CAR1=50, so regexes can test digits in fixed
			// positions.
			DecimalFormat df = new DecimalFormat("00");
			for(int i=0;i<scores.length;i++){
				if(scores[i] < 0) continue;
				if(scores[i] > 50) scores[i] = 50;
				buf.append(",CAR").append(i+1).append("=");
				buf.append(df.format(scores[i]));
			}
		}else buf.append(",HaveNULLCar");
		ASI asi = pa.getASI();
		if(asi == null){
			List<ASI> asis = c.getASIs();
			if(asis != null && asis.size() > 0)
				asi = asis.get(asis.size() - 1);
		}
		if(asi != null){
			Map<String,Integer> asiMap = new HashMap<String,Integer>();
			asiMap.put("ASI_Medical", asi.getASIMedical());
			asiMap.put("ASI_Employment", asi.getASIEmploy());
			asiMap.put("ASI_Alcohol", asi.getASIAlcoholUse());
			asiMap.put("ASI_Drug", asi.getASIDrugUse());
			asiMap.put("ASI_Legal", asi.getASILegalStatus());
			asiMap.put("ASI_Family", asi.getASIFamily_Social());
			asiMap.put("ASI_Psychiatric", asi.getASIPsychStatus());
			asiMap.put("TASI_Chemical", asi.getTASIChemical());
			asiMap.put("TASI_School", asi.getTASISchool());
			asiMap.put("TASI_Employment", asi.getTASIEmpSup());
			asiMap.put("TASI_Family", asi.getTASIFamily());
			asiMap.put("TASI_Peer", asi.getTASIPeerSoc());
			asiMap.put("TASI_Legal", asi.getTASILegal());
			asiMap.put("TASI_Psychiatric", asi.getTASIPsychiatric());
			// ASI_ scores are added only for adults and capped at 9; TASI_ scores only for
			// children and capped at 4; negative scores are skipped. HashMap order is unspecified,
			// which does not matter because conditions only count matching facts.
			for(String s:asiMap.keySet()){
				int score = asiMap.get(s);
				boolean add = false;
				if(s.startsWith("ASI_")){
					if(isAdult && score >= 0){
						add = true;
						if(score > 9)
							score = 9;
					}
				}
				if(s.startsWith("TASI_")){
					if(!isAdult && score >= 0){
						add = true;
						if(score > 4)
							score = 4;
					}
				}
				if(add){
					buf.append(",").append(s).append("=").append(score);
				}
			}
		}else buf.append(",HaveNULLAsi");
		
		return criteriaMatches(buf.toString());
	}
	
	/**
	 * Prior authorization type is checked before program type. A TFC program returns level 13 for
	 * INITIAL and level 12 otherwise. Levels with empty or ANY criteria match every case in the
	 * loop.
	 */
	public
	static
	PALevel
	calcBestLevel(Session session,PriorAuth pa,Chart c,ProgramType prgType){
		List<PALevel> matches = new ArrayList<PALevel>();
		if(pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT || pa.getPAType() == PriorAuth.PAType.PREAUTH)
			return session.getPALevel(18);
		if(prgType!=null){
			if(prgType.isPsych()) return session.getPALevel(11);
			if(prgType.isPHP())   return session.getPALevel(23);
			if(prgType.isMaint()) return session.getPALevel(15);
			if(prgType.isTFC()){
				if(pa.getPAType()==PriorAuth.PAType.INITIAL)
					return session.getPALevel(13);
				return session.getPALevel(12);
			}
		}
		for(PALevel l:session.getPALevels()){
			if(l.criteriaMatches(pa, c,prgType)){
				matches.add(l);
			}
		}
		// First matching level in this priority order wins
		PALevel l = session.getPALevel(28);
		if(matches.contains(l)) return l;
		l = session.getPALevel(4);
		if(matches.contains(l)) return l;
		l = session.getPALevel(27);
		if(matches.contains(l)) return l;
		l = session.getPALevel(3);
		if(matches.contains(l)) return l;
		l = session.getPALevel(26);
		if(matches.contains(l)) return l;
		l = session.getPALevel(2);
		if(matches.contains(l)) return l;
		l = session.getPALevel(25);
		if(matches.contains(l)) return l;
		l = session.getPALevel(1);
		if(matches.contains(l)) return l;
		l = session.getPALevel(6);
		if(matches.contains(l)) return l;
		l = session.getPALevel(12);
		if(matches.contains(l)) return l;
		l = session.getPALevel(18);
		if(matches.contains(l)) return l;
		
		// Null is returned when none of the listed ids matched, even if other levels did.
		return null;
		
	}

	/**
	 * Tests are built once, under the instance lock. Having no tests means empty or ANY criteria,
	 * which match everything; otherwise any single test that passes is enough.
	 */
	private synchronized boolean criteriaMatches(String text){
		if(_tests == null) buildTests();
		boolean ret = false;
		if(_tests.size()<1) return true;
		for(CriteriaTest test:_tests){
			ret |= test.matches(text);
		}
		return ret;
	}
	
	/**
	 * Criteria are split on newlines and blank lines are dropped. ANY counts only when it is the
	 * sole line and equals ANY exactly. RE lines before the first valid TEST line, and lines of
	 * neither form, are ignored.
	 */
	private synchronized void buildTests(){
		_tests = new ArrayList<PALevel.CriteriaTest>();
		String[] lines = _criteria.split("\n");
		List<String> parts = new ArrayList<String>();
		for(String line:lines)
			if(line.trim().length() > 0)
				parts.add(line);
		if(parts.size() < 1) return;
		if(parts.size() == 1 && parts.get(0).equals("ANY")) return;
		CriteriaTest currentTest = null;
		for(String part:parts){
			if(CriteriaTest.isCriteriaTest(part)){
				currentTest = CriteriaTest.obtainCriteriaTest(part);
				if(currentTest != null) _tests.add(currentTest);
			}
			else if(RECondition.isRECondition(part)){
				if(currentTest != null){
					RECondition c = RECondition.obtainRECondition(part);
					if(c != null) currentTest.addRECondition(c);
				}
			}
		}
	}
}
