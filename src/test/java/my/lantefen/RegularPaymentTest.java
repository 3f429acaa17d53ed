/*
 * Checks a regular-payment record and its lookup in a template: the record is empty until a start
 * date and id are set, and the template returns the very record added for that start date.
 */
package my.lantefen;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RegularPaymentTest {

    /** A template's regular payment is found by its start date; a new record counts as empty. */
    @Test
    public void paymentIsFoundByStartDateAndNewOneIsEmpty() {
        RegularPaymentDate rpd = new RegularPaymentDate();
        assertTrue(rpd.isEmpty());
        rpd.setStartDate(new Date(1700000000000L));
        rpd.setId(5);
        assertFalse(rpd.isEmpty());
        TemplateItem t = new TemplateItem();
        t.getRegularPayments().addRegularPaymentDay(rpd);
        assertSame(rpd, t.getRegularPayments().getRegularPaymentDate(new Date(1700000000000L)));
        // A date 1000 ms later finds no record, yet the lookup returns a non-null, empty record.
        assertTrue(t.getRegularPayments().getRegularPaymentDate(new Date(1700000001000L)).isEmpty());
    }
}
