/*
 * Header entry for a section title, with an empty item id.
 */
package app.pay.model;

import java.io.Serializable;

public class TitleItem
	extends ItemBase implements Serializable {
	public String title;

	public TitleItem(String title) {
		itemType = "title";
		itemId = "";
		this.title = title;
	}
}
