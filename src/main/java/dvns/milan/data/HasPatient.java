/*
 * Lets code get the patient an object belongs to.
 */
package dvns.milan.data;

public interface HasPatient {
	public Patient getPatient();

}
