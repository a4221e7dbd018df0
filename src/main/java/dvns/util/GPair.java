/*
 * Mutable pair of two values of independent types. The a/b and left/right accessors read and write
 * the same two fields, so either naming can be mixed.
 */
package dvns.util;

public class GPair<T,K> {
    
    private T _a;
    private K _b;

    public GPair(T a, K b) {
        _a = a;
        _b = b;
    }
    
    /**
     * Both elements start as null.
     */
    public GPair() {
        _a = null;
        _b = null;
    }
    public void seta(T a) {
        _a = a;
    }

    public void left(T a) {
        _a = a;
    }

    public T geta() {
        return _a;
    }

    
    public T left() {
        return _a;
    }

    public void setb(K b) {
            _b = b;
    }

    public void right(K b) {
            _b = b;
    }

    public K getb() {
        return _b;
    }

    public K right() {
        return _b;
    }

    @Override
    public String toString() {
        // Null elements are printed as "null".
        return "(" + String.valueOf(_a) + ", " + String.valueOf(_b) + ")";
    }    
    
}
