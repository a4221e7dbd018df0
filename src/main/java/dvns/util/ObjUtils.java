package dvns.util;

public class ObjUtils {
  
  public static boolean equals(Object o1, Object o2) {
    if (o1==o2) return true;
    //ok, we know they aren't both null (we checked that above) but one could be null
    if (o1==null&&o2!=null) return false;
    if (o1!=null&&o2==null) return false;
    return o1.equals(o2);
  }
  
  public static boolean equals(boolean b1, boolean b2) {
    return b1 == b2;
  }
  public static boolean equals(byte b1, byte b2) {
    return b1 == b2;
  }
  public static boolean equals(short s1, short s2) {
    return s1 == s2;
  }
  public static boolean equals(int i1, int i2) {
    return i1 == i2;
  }
  public static boolean equals(long l1, long l2) {
    return l1 == l2;
  }
  
}
