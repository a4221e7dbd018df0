/*
 * Lets code get the therapist an object is linked to.
 */
package dvns.milan.data;

public interface HasTherapist {

	public Therapist getTherapist();
}
