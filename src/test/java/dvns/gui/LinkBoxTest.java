package dvns.gui;

import static org.junit.Assert.*;

import dvns.data.LinkItem;

import java.util.Arrays;

import org.junit.Test;

public class LinkBoxTest {

	@Test
	public void selectedItemIdIsZeroWhenNothingSelected() {
		LinkBox<LinkItem> box = new LinkBox<LinkItem>(Arrays.asList(new LinkItem(0, " *ANY*"), new LinkItem(7, "Smith")), true);
		box.setSelectedIndex(1);
		assertEquals(7, box.getSelectedItemId());
		box.setSelectedItem(null);
		assertEquals(0, box.getSelectedItemId());
	}
}
