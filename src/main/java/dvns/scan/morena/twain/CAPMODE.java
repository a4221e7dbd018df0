/*
 * Access levels a capability reaches after probing its source's methods.
 */
package dvns.scan.morena.twain;

public enum CAPMODE {
    UNSUPPORTED,
    RO,
    RW,
    UNKNOWN
}
