/*
 * Fetches the list of scanning categories from the server. The request takes no arguments, so only
 * the request name is written before the reply is read. Records are read until a zero id, and each
 * one gives a count, a sort order, a title, forms text and a hide flag. The categories are sorted
 * by id and returned as a read-only list.
 */
package dvns.milan.io;

import dvns.milan.data.ScanningCategory;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanningCategoriesTransaction extends Transaction {
	public static List<ScanningCategory> get(HTTPComm comm) throws Exception {
		// The output stream is not kept, because this request sends no parameters after its name.
		comm.getOutput("Scan_GetCategories", 1);

		DataInput in = comm.getInput();

		processReturnHeader(in, 1);

		List<ScanningCategory> categories = new ArrayList<ScanningCategory>();

		int c;
		
		while ((c = in.readInt()) != 0) {
			int imageCount = in.readInt();
			int sortOrder = in.readInt();
			String title = in.readUTF();
			String forms = in.readUTF();
			
			// Any non-zero byte means hidden. This is looser than the ==1 test used for flags
			// elsewhere.
			boolean hide = in.readByte() != 0;
			
			categories.add(new ScanningCategory(c, imageCount, sortOrder, title, forms, hide));
		}

		// Sort by id
		Collections.sort(categories, new IdUtils.OrderById());

		// The returned list cannot be changed. Callers that need to add or reorder categories must
		// copy it first, or the call throws UnsupportedOperationException.
		return Collections.unmodifiableList(categories);
	}
}
