/*
 * Id and type tag held by every payment list item.
 */
package app.pay.model;

import java.io.Serializable;

public abstract class ItemBase implements Serializable {
	public String	itemId;
	public String	itemType;
}
