/*
 * Holds one assessment record with nine scored domains (feelings, thinking, substance use,
 * medical, family, interpersonal, role, socio-legal, self-care), plus a communication section,
 * free-text evidence, VBitSet problem sets, and drug and medication lists. The constructor fills
 * every field, and the getters return the stored references. Two checks run before upload.
 * validate requires the scores to be all entered or all missing and checks the drugs, medications
 * and two short descriptions, while validateForPA applies stricter rules for charts that need
 * them. send writes the record in a fixed order to an HTTPComm stream and stores the id from the
 * reply.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Implements Id through getId. An _id of 0 marks a record not yet sent, and send replaces it with
 * the id from the reply.
 */
public class CAR implements Id, Serializable
{
    /**
     * Who the client lives with. getId gives a zero-based code that send writes one higher, and
     * toString gives the display label.
     */
    public enum Resides {
        BIOLOGICAL(0, "Biological"),
        ADOPTIVE(1, "Adoptive"),
        FOSTER(2, "Foster"),
        ALONE(3, "Alone"),
        OTHER(4, "Other");
        
        private int _id;
        private String _desc;
        
        private Resides(int id, String desc) {
            _id = id;
            _desc = desc;
        }
        
        public int getId() {
            return _id;
        }
        
        @Override
        public String toString() {
            return _desc;
        }
    }
    
    /**
     * Functional role of the client. validateForPA requires a description for OTHER, and send
     * writes getId() + 1, so EMPLOYMENT (0) goes out as 1.
     */
    public enum Role {
        EMPLOYMENT(0, "Employment/Volunteer"),
        SCHOOL(1, "School/Daycare"),
        HOME(2, "Home management"),
        OTHER(3, "Other");
        
        private int _id;
        private String _desc;
        
        private Role(int id, String desc) {
            _id = id;
            _desc = desc;
        }

        public int getId() {
            return _id;
        }
        
        @Override
        public String toString() {
            return _desc;
        }
    }
    
    /**
     * Stays 0 until send succeeds; send refuses to run again once it is nonzero.
     */
    private int _id;
    /**
     * Set by the constructor, but send overwrites it with the current date before writing it.
     */
    private LocalDate _effective;
    /**
     * In each score field, validate treats -1 or lower as not entered, and validateForPA also
     * rejects 0 and anything above 49.
     */
    private int _feelingsScore;
    private VBitSet _feelingsProb;
    private String _feelingsDescr;
    private int _thinkingScore;
    /**
     * validateForPA rejects -1 as unanswered; _mmse and _iq are written by send but never checked
     * in this class.
     */
    private int _oriented;
    private int _mmse;
    private int _iq;
    private VBitSet _thinkingProb;
    private String _thinkingDescr;
    private int _drugScore;
    private String _drugDescr;
    private int _medicalScore;
    private String _medicalDescr;
    private String _medicalImpact;
    private int _familyScore;
    private Resides _resides;
    private String _residesDescr;
    private VBitSet _familyProb;
    private String _familyDescr;
    private int _interpersonalScore;
    private VBitSet _interpersonalProb;
    private String _interpersonalDescr;
    private int _roleScore;
    private Role _role;
    private String _roleDescr;
    private String _roleEffect;
    private String _roleEffectDescr;
    private int _socioLegalScore;
    private VBitSet _socioLegalProb;
    private String _socioLegalDescr;
    private int _selfCareScore;
    private VBitSet _selfCareProb;
    private String _selfCareDescr;
    private VBitSet _commProb;
    private String _commDescr;
    /**
     * validate and send iterate both lists and equals compares them, so validate and send need
     * them non-null.
     */
    private List<Drug> _drugs;
    private List<Medication> _meds;
    
    /**
     * Stores each argument as given, with no checks. The lists and bit sets are not copied, so
     * later changes to those objects show through this record.
     */
    public CAR(int id, int feelingsScore, VBitSet feelingsProb, String feelingsDescr,
               int thinkingScore, int oriented, int mmse, int iq,
               VBitSet thinkingProb, String thinkingDescr,
               int drugScore, String drugDescr, int medicalScore,
               String medicalDescr, String medicalImpact, int familyScore,
               Resides resides, String residesDescr, VBitSet familyProb,
               String familyDescr, int interpersonalScore, VBitSet interpersonalProb,
               String interpersonalDescr, int roleScore, Role role, String roleDescr,
               String roleEffect, String roleEffectDescr, int socioLegalScore,
               VBitSet socioLegalProb, String socioLegalDescr, int selfCareScore,
               VBitSet selfCareProb, String selfCareDescr, VBitSet commProb,
               String commDescr, LocalDate effective, List<Drug> drugs, List<Medication> meds)
    {
        _id = id;
        _effective = effective;
        _feelingsScore = feelingsScore;
        _feelingsProb = feelingsProb;
        _feelingsDescr = feelingsDescr;
        _thinkingScore = thinkingScore;
        _oriented = oriented;
        _mmse = mmse;
        _iq = iq;
        _thinkingProb = thinkingProb;
        _thinkingDescr = thinkingDescr;
        _drugScore = drugScore;
        _drugDescr = drugDescr;
        _medicalScore = medicalScore;
        _medicalDescr = medicalDescr;
        _medicalImpact = medicalImpact;
        _familyScore = familyScore;
        _resides = resides;
        _residesDescr = residesDescr;
        _familyProb = familyProb;
        _familyDescr = familyDescr;
        _interpersonalScore = interpersonalScore;
        _interpersonalProb = interpersonalProb;
        _interpersonalDescr = interpersonalDescr;
        _roleScore = roleScore;
        _role = role;
        _roleDescr = roleDescr;
        _roleEffect = roleEffect;
        _roleEffectDescr = roleEffectDescr;
        _socioLegalScore = socioLegalScore;
        _socioLegalProb = socioLegalProb;
        _socioLegalDescr = socioLegalDescr;
        _selfCareScore = selfCareScore;
        _selfCareProb = selfCareProb;
        _selfCareDescr = selfCareDescr;
        _commProb = commProb;
        _commDescr = commDescr;
        _drugs = drugs;
        _meds = meds;
    }
    
    /**
     * Required by Id; returns 0 until send stores the id from the reply header.
     */
    @Override
    public int getId()
    {
        return _id;
    }

    public LocalDate getEffective() {
        return _effective;
    }

    public int getFeelingsScore() {
        return _feelingsScore;
    }

    public VBitSet getFeelingsProb() {
        return _feelingsProb;
    }

    public String getFeelingsDescr() {
        return _feelingsDescr;
    }

    public int getThinkingScore() {
        return _thinkingScore;
    }
    
    public int getOriented() {
        return _oriented;
    }
    
    public int getMMSE() {
        return _mmse;
    }
    
    public int getIQ() {
        return _iq;
    }

    public VBitSet getThinkingProb() {
        return _thinkingProb;
    }

    public String getThinkingDescr() {
        return _thinkingDescr;
    }

    public int getDrugScore() {
        return _drugScore;
    }

    public String getDrugDescr() {
        return _drugDescr;
    }

    public int getMedicalScore() {
        return _medicalScore;
    }

    public String getMedicalDescr() {
        return _medicalDescr;
    }
    
    public String getMedicalImpact() {
        return _medicalImpact;
    }

    public int getFamilyScore() {
        return _familyScore;
    }

    public Resides getResides() {
        return _resides;
    }

    public String getResidesDescr() {
        return _residesDescr;
    }
    
    public VBitSet getFamilyProb() {
        return _familyProb;
    }

    public String getFamilyDescr() {
        return _familyDescr;
    }

    public int getInterpersonalScore() {
        return _interpersonalScore;
    }

    public VBitSet getInterpersonalProb() {
        return _interpersonalProb;
    }

    public String getInterpersonalDescr() {
        return _interpersonalDescr;
    }

    public int getRoleScore() {
        return _roleScore;
    }
    
    public Role getRole() {
        return _role;
    }
    
    public String getRoleDescr() {
        return _roleDescr;
    }
    
    public String getRoleEffect() {
        return _roleEffect;
    }

    public String getRoleEffectDescr() {
        return _roleEffectDescr;
    }

    public int getSocioLegalScore() {
        return _socioLegalScore;
    }
    
    public VBitSet getSocioLegalProb() {
        return _socioLegalProb;
    }
    
    public String getSocioLegalDescr() {
        return _socioLegalDescr;
    }

    public int getSelfCareScore() {
        return _selfCareScore;
    }

    public VBitSet getSelfCareProb() {
        return _selfCareProb;
    }
    
    public String getSelfCareDescr() {
        return _selfCareDescr;
    }
    
    public VBitSet getCommProb() {
        return _commProb;
    }
    
    public String getCommDescr() {
        return _commDescr;
    }

    /**
     * Returns the stored list itself, so adding entries changes what validate, send and equals
     * see.
     */
    public List<Drug> getDrugs() {
        return _drugs;
    }
    
    public List<Medication> getMeds() {
        return _meds;
    }
    
    /**
     * Returns null when the record passes, otherwise a String or a StringBuffer describing the
     * first problem found. Checks stop at the first failure, so the caller gets one message at a
     * time. For charts NONE and OPTIONAL nothing is checked and null is returned.
     */
    public Object validateForPA(Patient.FullChart chart)
    {
        // Only a chart other than NONE or OPTIONAL requires the full set of fields below.
        if(chart != Patient.FullChart.NONE && chart != Patient.FullChart.OPTIONAL) {
            // A score of 0 or below counts as missing here, stricter than validate, which accepts
            // 0 as entered.
            if(_feelingsScore <= 0) {
                return "Please enter score for Feelings/Mood/Affect";
            }
            if(_thinkingScore <= 0) {
                return "Please enter score for Thinking/Mental Process";
            }
            if(_drugScore <= 0) {
                return "Please enter score for Substance Use";
            }
            if(_medicalScore <= 0) {
                return "Please enter score for Medical/Physical";
            }
            if(_familyScore <= 0) {
                return "Please enter score for Family";
            }
            if(_interpersonalScore <= 0) {
                return "Please enter score for Interpersonal";
            }
            if(_roleScore <= 0) {
                return "Please enter score for Role";
            }
            if(_socioLegalScore <= 0) {
                return "Please enter score for Socio-Legal";
            }
            if(_selfCareScore <= 0) {
                return "Please enter score for Self-Care/Basic Needs";
            }
            // With the checks above this keeps every score in 1..49; for example, a family score
            // of 50 passes the family check but is rejected here.
            if(_drugScore > 49 || _medicalScore > 49 || _familyScore > 49 || _interpersonalScore > 49 ||
               _roleScore > 49 || _socioLegalScore > 49 || _selfCareScore > 49 || _feelingsScore > 49 ||
               _thinkingScore > 49) {
                return "At least one CAR score is 50 or greater; scores over 49 will cause rejection of the PA.";
            }
            if(_oriented == -1) {
                return "Please enter how client oriented for Thinking/Mental Process";
            }
            if(_resides == null) {
                return "Please indicate with whom client resides";
            }
            // A description is demanded only when OTHER is chosen; any other choice may leave it
            // empty.
            if(_resides == Resides.OTHER && _residesDescr.length() == 0) {
                return "Please describe with whom client currently resides";
            }
            if(_role == null) {
                return "Please select functional role";
            }
            if(_role == Role.OTHER && _roleDescr.length() == 0) {
                return "Please enter description of \"Other\" role";
            }
            // These four texts get their own empty-field messages before the generic length checks
            // below run on them.
            if(_medicalDescr == null || _medicalDescr.length() == 0) {
                return "Please enter any medical conditions not listed in Axis III";
            }
            if(_medicalImpact == null || _medicalImpact.length() == 0) {
                return "Please enter medical impact/limitations";
            }
            if(_roleEffect == null || _roleEffect.length() == 0) {
                return "Please enter effectiveness of Role Performance";
            }
            if(_roleEffectDescr == null || _roleEffectDescr.length() == 0) {
                return "Please enter evidence for Role Performance";
            }
            // One buffer is shared by the calls below. Whenever Validator.require returns true,
            // that buffer is returned as the error and no later field is checked.
            StringBuffer buffer = new StringBuffer();
            // Each field gets its own maximum: 1200 for role effectiveness and the two medical
            // texts, 2000 for feelings evidence, and 1500 for the remaining evidence fields.
            if(Validator.require(_roleEffect, 1200, "Effectiveness of Role Performance", buffer)) {
                return buffer;
            }
            if(Validator.require(_medicalDescr, 1200, "Medical conditions list", buffer)) {
                return buffer;
            }
            if(Validator.require(_medicalImpact, 1200, "Medical impact/limitations", buffer)) {
                return buffer;
            }
            if(Validator.require(_commDescr, 1500, "Evidence for Communication", buffer)) {
                return buffer;
            }
            if(Validator.require(_feelingsDescr, 2000, "Evidence for Feelings/Mood/Affect", buffer)) {
                return buffer;
            }
            if(Validator.require(_thinkingDescr, 1500, "Evidence for Thinking/Mental Process", buffer)) {
                return buffer;
            }
            if(Validator.require(_drugDescr, 1500, "Evidence for Substance Use", buffer)) {
                return buffer;
            }
            if(Validator.require(_familyDescr, 1500, "Evidence for Family", buffer)) {
                return buffer;
            }
            if(Validator.require(_interpersonalDescr, 1500, "Evidence for Interpersonal", buffer)) {
                return buffer;
            }
            if(Validator.require(_roleEffectDescr, 1500, "Evidence for Role Performance", buffer)) {
                return buffer;
            }
            if(Validator.require(_socioLegalDescr, 1500, "Evidence for Socio-Legal", buffer)) {
                return buffer;
            }
            if(Validator.require(_selfCareDescr, 1500, "Evidence Self-Care/Basic Needs", buffer)) {
                return buffer;
            }
        }
        return null;
    }
    
    /**
     * Returns null on success or the first error found: a String, whatever a Drug or Medication
     * validate returned, or a StringBuffer filled through Validator.limit. Passing true skips
     * every check and returns null.
     */
    public Object validate(boolean skipValidation)
    {
        if(skipValidation) {
            return null;
        }
        // "entered" counts the scores that were entered and "missing" those left at a negative
        // value. Only a mix of the two is an error. All nine entered passes, and all nine missing
        // also passes, so a record with no scores at all is accepted here.
        int entered = 0;
        int missing = 0;
        if(_feelingsScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_thinkingScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_drugScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_medicalScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_familyScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_interpersonalScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_roleScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_socioLegalScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        if(_selfCareScore > -1) {
            ++entered;
        } else {
            ++missing;
        }
        // For example, 8 entered and 1 missing is rejected. 0 entered and 9 missing is accepted.
        if(entered > 0 && missing > 0) {
            return "Not all CAR scores have been entered";
        }
        // Each drug and then each medication is checked in list order, and the first non-null
        // result is returned unchanged.
        Iterator<Drug> it = _drugs.iterator();
        while(it.hasNext()) {
            Object err = it.next().validate();
            if(err != null) {
                return err;
            }
        }
        Iterator<Medication> it2 = _meds.iterator();
        while(it2.hasNext()) {
            Object err = it2.next().validate();
            if(err != null) {
                return err;
            }
        }
        // The two short descriptions are checked last against a limit of 25, through
        // Validator.limit rather than the require call used in validateForPA.
        StringBuffer buffer = new StringBuffer();
        if(Validator.limit(_roleDescr, 25, "Description of \"Other\" role", buffer)) {
            return buffer;
        }
        if(Validator.limit(_residesDescr, 25, "Description of where client resides", buffer)) {
            return buffer;
        }
        return null;
    }

    /**
     * Writes a new record and returns true, or returns false without writing when _id is already
     * nonzero. The writes form a fixed layout, so reordering or adding one changes what the other
     * side reads. writeUTF and the calls on _role, _resides, the bit sets and the lists need all
     * of those non-null. Stream or reply errors propagate as exceptions.
     */
    public boolean send(int patientId, HTTPComm comm) throws Exception
    {
        if(_id != 0) {
            return false;
        }
        // The log entry and the output stream use the same transaction name and version 1.
        Transaction.log("CMH_AddCAR", 1, "Send");
        DataOutput out = comm.getOutput("CMH_AddCAR", 1);
        // The effective date becomes today; that date is both written below and kept on the
        // record.
        if(_id == 0) {
            _effective = new LocalDate();
        }
        // The integers come first: the patient id, then the scores and the thinking extras. Their
        // order differs from field order, with self-care written before socio-legal.
        out.writeInt(patientId);
        out.writeInt(_feelingsScore);
        out.writeInt(_thinkingScore);
        out.writeInt(_oriented);
        out.writeInt(_mmse);
        out.writeInt(_iq);
        out.writeInt(_drugScore);
        out.writeInt(_medicalScore);
        out.writeInt(_familyScore);
        out.writeInt(_interpersonalScore);
        out.writeInt(_roleScore);
        out.writeInt(_selfCareScore);
        out.writeInt(_socioLegalScore);
        // Enum codes go out one above getId, so Role.HOME (2) is written as 3 and Resides.ALONE
        // (3) as 4.
        out.writeInt(_role.getId() + 1);
        out.writeInt(_resides.getId() + 1);
        // The texts follow, with feelings evidence last, then the effective date in the form
        // produced by DateUtils.formatSQLDate.
        out.writeUTF(_thinkingDescr);
        out.writeUTF(_drugDescr);
        out.writeUTF(_medicalDescr);
        out.writeUTF(_medicalImpact);
        out.writeUTF(_residesDescr);
        out.writeUTF(_familyDescr);
        out.writeUTF(_interpersonalDescr);
        out.writeUTF(_roleDescr);
        out.writeUTF(_roleEffect);
        out.writeUTF(_roleEffectDescr);
        out.writeUTF(_socioLegalDescr);
        out.writeUTF(_selfCareDescr);
        out.writeUTF(_commDescr);
        out.writeUTF(_feelingsDescr);
        out.writeUTF(DateUtils.formatSQLDate(_effective));
        // Each problem set writes itself to the same stream, in this fixed sequence.
        _feelingsProb.send(out);
        _familyProb.send(out);
        _interpersonalProb.send(out);
        _socioLegalProb.send(out);
        _selfCareProb.send(out);
        _commProb.send(out);
        _thinkingProb.send(out);
        // Each list is preceded by its size; for example, two drugs write 2 followed by each
        // drug's own data.
        out.writeInt(_drugs.size());
        Iterator<Drug> it2 = _drugs.iterator();
        while(it2.hasNext()) {
            it2.next().send(out);
        }
        out.writeInt(_meds.size());
        Iterator<Medication> it3 = _meds.iterator();
        while(it3.hasNext()) {
            it3.next().send(out);
        }
        // The reply header's detailCode becomes the record id, so a second call returns false. If
        // reading the reply throws, _id stays 0 while _effective has already been changed.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        return true;
    }
    
    /**
     * XOR of the feelings and thinking scores. Both are compared in equals, so equal records
     * always hash alike; for example, scores 3 and 5 give 6.
     */
    @Override
    public int hashCode()
    {
        return _feelingsScore ^ _thinkingScore;
    }
    
    /**
     * Compares every field except _id and _effective, so a saved record and an unsent copy with
     * the same content are equal. Null or an object of another type is never equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof CAR)) {
            return false;
        }
        CAR c = (CAR)o;
        if(_feelingsScore != c._feelingsScore) {
            return false;
        }
        // Each object field uses the same test: both null matches, one null does not, and
        // otherwise the field's own equals decides.
        if(_feelingsProb == null && c._feelingsProb != null ||
           _feelingsProb != null && !_feelingsProb.equals(c._feelingsProb)) {
            return false;
        }
        if(_feelingsDescr == null && c._feelingsDescr != null ||
           _feelingsDescr != null && !_feelingsDescr.equals(c._feelingsDescr)) {
            return false;
        }
        if(_thinkingScore != c._thinkingScore) {
            return false;
        }
        if(_oriented != c._oriented) {
            return false;
        }
        if(_mmse != c._mmse) {
            return false;
        }
        if(_iq != c._iq) {
            return false;
        }
        if(_thinkingProb == null && c._thinkingProb != null ||
           _thinkingProb != null && !_thinkingProb.equals(c._thinkingProb)) {
            return false;
        }
        if(_thinkingDescr == null && c._thinkingDescr != null ||
           _thinkingDescr != null && !_thinkingDescr.equals(c._thinkingDescr)) {
            return false;
        }
        if(_drugScore != c._drugScore) {
            return false;
        }
        if(_drugDescr == null && c._drugDescr != null ||
           _drugDescr != null && !_drugDescr.equals(c._drugDescr)) {
            return false;
        }
        if(_medicalScore != c._medicalScore) {
            return false;
        }
        if(_medicalDescr == null && c._medicalDescr != null ||
           _medicalDescr != null && !_medicalDescr.equals(c._medicalDescr)) {
            return false;
        }
        if(_medicalImpact == null && c._medicalImpact != null ||
           _medicalImpact != null && !_medicalImpact.equals(c._medicalImpact)) {
            return false;
        }
        if(_familyScore != c._familyScore) {
            return false;
        }
        // The enum fields use the same null-aware pattern, though equals on an enum is identity.
        if(_resides == null && c._resides != null ||
           _resides != null && !_resides.equals(c._resides)) {
            return false;
        }
        if(_residesDescr == null && c._residesDescr != null ||
           _residesDescr != null && !_residesDescr.equals(c._residesDescr)) {
            return false;
        }
        if(_familyProb == null && c._familyProb != null ||
           _familyProb != null && !_familyProb.equals(c._familyProb)) {
            return false;
        }
        if(_familyDescr == null && c._familyDescr != null ||
           _familyDescr != null && !_familyDescr.equals(c._familyDescr)) {
            return false;
        }
        if(_interpersonalScore != c._interpersonalScore) {
            return false;
        }
        if(_interpersonalProb == null && c._interpersonalProb != null ||
           _interpersonalProb != null && !_interpersonalProb.equals(c._interpersonalProb)) {
            return false;
        }
        if(_interpersonalDescr == null && c._interpersonalDescr != null ||
           _interpersonalDescr != null && !_interpersonalDescr.equals(c._interpersonalDescr)) {
            return false;
        }
        if(_roleScore != c._roleScore) {
            return false;
        }
        if(_role == null && c._role != null ||
           _role != null && !_role.equals(c._role)) {
            return false;
        }
        if(_roleDescr == null && c._roleDescr != null ||
           _roleDescr != null && !_roleDescr.equals(c._roleDescr)) {
            return false;
        }
        if(_roleEffect == null && c._roleEffect != null ||
           _roleEffect != null && !_roleEffect.equals(c._roleEffect)) {
            return false;
        }
        if(_roleEffectDescr == null && c._roleEffectDescr != null ||
           _roleEffectDescr != null && !_roleEffectDescr.equals(c._roleEffectDescr)) {
            return false;
        }
        if(_socioLegalScore != c._socioLegalScore) {
            return false;
        }
        if(_socioLegalProb == null && c._socioLegalProb != null ||
           _socioLegalProb != null && !_socioLegalProb.equals(c._socioLegalProb)) {
            return false;
        }
        if(_socioLegalDescr == null && c._socioLegalDescr != null ||
           _socioLegalDescr != null && !_socioLegalDescr.equals(c._socioLegalDescr)) {
            return false;
        }
        if(_selfCareScore != c._selfCareScore) {
            return false;
        }
        if(_selfCareProb == null && c._selfCareProb != null ||
           _selfCareProb != null && !_selfCareProb.equals(c._selfCareProb)) {
            return false;
        }
        if(_selfCareDescr == null && c._selfCareDescr != null ||
           _selfCareDescr != null && !_selfCareDescr.equals(c._selfCareDescr)) {
            return false;
        }
        if(_commProb == null && c._commProb != null ||
           _commProb != null && !_commProb.equals(c._commProb)) {
            return false;
        }
        if(_commDescr == null && c._commDescr != null ||
           _commDescr != null && !_commDescr.equals(c._commDescr)) {
            return false;
        }
        // The lists compare through List.equals, so the drug and medication entries must match one
        // by one in the same order.
        if(_drugs == null && c._drugs != null ||
           _drugs != null && !_drugs.equals(c._drugs)) {
            return false;
        }
        if(_meds == null && c._meds != null ||
           _meds != null && !_meds.equals(c._meds)) {
            return false;
        }
        return true;
    }
}
