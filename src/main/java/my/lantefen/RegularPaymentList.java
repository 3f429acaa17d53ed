/*
 * Keeps regular payments in a lazily created ArrayList and finds them by start date or replaces
 * them by id.
 */
package my.lantefen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RegularPaymentList {

	private List<RegularPaymentDate> _rpdList = null;

	public List<RegularPaymentDate> getList() {
		if (_rpdList == null)
		     _rpdList = new ArrayList<>();
		return _rpdList;
	}

	public void addRegularPaymentDay(RegularPaymentDate regularPaymentDay) {
		getList().add(regularPaymentDay);
	}

	public void deleteRegularPaymentDay(RegularPaymentDate regularPaymentDay) {
		getList().remove(regularPaymentDay);
		((ArrayList<RegularPaymentDate>) getList()).trimToSize();
	}

	/**
	 * Dates match with Objects.equals, so null matches null; with no match a new empty
	 * RegularPaymentDate is returned, never null.
	 */
	public RegularPaymentDate getRegularPaymentDate(Date startDate) {
		for (RegularPaymentDate item : getList()) {
			if (Objects.equals(item.getStartDate(), startDate)) {
				return item;
			}
		}
		return new RegularPaymentDate();
	}

	public void setRegularPaymentDate(int ind, RegularPaymentDate item) {
       getList().set(ind,item);
	}

	/**
	 * ln tracks the index of the first entry with the same id; with no match the list is
	 * unchanged.
	 */
	public void updRegularPaymentDate(RegularPaymentDate item) {
    int ln = - 1;
    boolean found = false;
	for (RegularPaymentDate rp : getList()) {
		ln = ln + 1;
		if (rp.getId() == item.getId()) {
			found = true;
			break;
		}
	}
	if (found)  setRegularPaymentDate(ln, item);
	}
	
	public boolean isEmpty() {
		return getList().isEmpty();
	}

}
