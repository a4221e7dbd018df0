package dvns.data;

/**
 * Anything the server identifies by an int id. IdUtils keeps lists of these sorted by it.
 */
public interface Id {

	public int getId();
}
