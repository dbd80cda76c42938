/*
 * Business exception raised when a recipient selection goes over a limit. It carries that maximum
 * for callers and uses a fixed message resource; BugHandler.isExcluded keeps it out of reports.
 */
package com.vellevia.android.exceptions;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.BusinessException;

public class LimitedNumberOfRecipientsException extends BusinessException {

    private static final long serialVersionUID = -8326524968606965180L;

    /**
     * The limit that was exceeded, fixed at construction.
     */
    private final int maximumNumberOfRecipients;

    public LimitedNumberOfRecipientsException(int maximumNumberOfRecipients) {
        super(R.string.v2_recipients_limited, "You may select only a limited number of recipients");
        this.maximumNumberOfRecipients = maximumNumberOfRecipients;
    }

    public int getMaximumNumberOfRecipients() {
        return maximumNumberOfRecipients;
    }
}
