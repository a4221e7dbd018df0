/*
 * Results reported by ScannableNoteUnit.getStatus for a unit's collected pages.
 */
package dvns.milan.scanning.data;

public enum ScannableNoteUnitStatus {

	Valid,
	DuplicatePages,
	MissingPages
	;
}
