/*
 * An IItem with the category flag set by both constructors; posInList starts at -1.
 */
package my.lantefen;

import my.IxveRa.AnsObject;

public class CategoryItem extends IItem {
	public int posInList = -1;

	public CategoryItem() {
		setIsCategory(true);
	}

	public CategoryItem(AnsObject ansObject) throws Exception {
		super(ansObject);
		setIsCategory(true);
	}

}
