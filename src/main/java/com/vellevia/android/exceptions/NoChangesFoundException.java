/*
 * Business exception with a fixed message resource, used when a contact list has no changes;
 * BugHandler never reports it.
 */
package com.vellevia.android.exceptions;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.BusinessException;

public class NoChangesFoundException extends BusinessException {

    public NoChangesFoundException() {
        super(R.string.v2_contact_list_was_not_changed, "Contact list is not changed");
    }
}
