/*
 * Throttles repeated actions. isDelayEnded returns true only once more than delay milliseconds
 * have passed since the stored time, and each true result resets that time to now, which starts
 * the next wait.
 */
package ua.jalnedex.nokk.cb.data.util;

import java.util.Date;

public class RequestDelay {

	private static final int SECOND = 1000;

	public static final int REQUEST_EXECUTION_DELAY = SECOND / 2;
	public static final int PAYMENT_DELAY = SECOND * 30;
	public static final int UNPAID_PAYMENT_DELAY = SECOND * 5;

	private int delay;
	private Date lastRequestDate;

	public RequestDelay(int delay) {
		this.delay = delay;
		this.lastRequestDate = new Date();
	}

	/**
	 * The start time is given in epoch milliseconds, so a time far in the past (for example 0)
	 * makes the first check pass at once.
	 */
	public RequestDelay(int delay, long time) {
		this.delay = delay;
		final Date date = new Date();
		date.setTime(time);
		this.lastRequestDate = date;
	}

	public Date getLastRequestDate() {
		return lastRequestDate;
	}

	public boolean isDelayEnded() {
		boolean delayEnded = false;
		final Date currentDate = new Date();
		// The comparison is strict: with delay 500, a check exactly 500 ms later is false and one
		// at 501 ms is true.
		if (currentDate.getTime() - lastRequestDate.getTime() > delay) {
			delayEnded = true;
		}
		if (delayEnded) {
			lastRequestDate = currentDate;
		}
		return delayEnded;
	}

}
