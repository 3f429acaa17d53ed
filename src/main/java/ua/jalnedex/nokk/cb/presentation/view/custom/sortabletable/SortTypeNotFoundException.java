/*
 * Unchecked error thrown by TextViewSortType when the sortType XML attribute is absent.
 */
package ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable;

class SortTypeNotFoundException extends RuntimeException {
    SortTypeNotFoundException(String message) {
        super(message);
    }
}
