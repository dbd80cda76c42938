/*
 * Business exception with a fixed message resource and text, thrown to stop a process;
 * BugHandler.isExcluded keeps it out of reports.
 */
package com.vellevia.android.exceptions;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.BusinessException;

public class InterruptDueToFutureCallException extends BusinessException {

    public InterruptDueToFutureCallException() {
        super(R.string.v3_1_interrupted_due_to_future_call, "Interrupted due to future call!");
    }

}
