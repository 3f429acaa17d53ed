/*
 * Unchecked error thrown by TextViewSortType when a BY_DATE column has no date pattern.
 */
package ua.jalnedex.nokk.cb.presentation.view.custom.sortabletable;

class DatePatternNotFoundException extends RuntimeException {
    DatePatternNotFoundException(String message) {
        super(message);
    }
}
