/*
 * Check hook that throws InterruptDueToFutureCallException to stop a running process.
 */
package com.vellevia.android.exceptions;

public interface CheckWhetherProcessShouldBeInterrupted {

    public void check() throws InterruptDueToFutureCallException;

}
