package dvns.data.filter;

/**
 * Callback method for GenericDataFilter when it passes in an object.
 * (And the callback needs to be done in Asynchronously.)
 */
public interface ObjectFilteredCallback {
 /**
  * Receives each object that passed keep(), one call per object, in iteration order.
  */
 public void ObjectFiltered(Object filtered_obj);
}
