/*
 * Carries an error as either a String code or an Integer string-resource id, plus a description,
 * and turns either kind into user-facing text. String codes come through the public constructors.
 * Integer codes come through the protected constructors or newInstance, which also reports
 * UNEXPECTED errors to BugHandler when created. The check methods let callers choose the logout,
 * connection-error or no-dialog paths.
 */
package com.vellevia.android.base.tools;

import android.content.Context;

import com.vellevia.android.R;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;

public class BusinessException extends Exception {

    // default codes
    public static final int CONNECTION_ERROR = R.string.v2_CONNECTION_ERROR;
    /**
     * Integer codes are string resource ids, so getDescription can show their text directly.
     */
    public static final int UNEXPECTED = R.string.v2_UNEXPECTED;
    public static final int MAIN_THREAD_NOT_ALLOWED = R.string.v2_MAIN_THREAD_NOT_ALLOWED;
    public static final int CHECK_SD_CARD = R.string.v2_CHECK_SD_CARD;
    public static final int NO_SPACE_LEFT_ON_DEVICE = R.string.v2_NO_SPACE_LEFT_ON_DEVICE;
    public static final int INTERRUPTED_DUE_TO_FUTURE_CALL = R.string.v3_1_interrupted_due_to_future_call;
    public static final int LIMITED_RECIPIENTS = R.string.v2_recipients_limited;
    public static final int NO_CHANGES_FOUND = R.string.v2_contact_list_was_not_changed;
    
    public static final String USED_RECEIPT = "17";
    public static final String INVALID_RECEIPT = "15";
    
    private static final long serialVersionUID = -1330649480935930716L;

    /**
     * Each constructor sets one of these two codes and leaves the other null.
     */
    private final String errorCodeSTR;
    private final Integer errorCode;

    private final String description;


    public BusinessException( final String errorCode, final String description ) {
        super( description );
        this.errorCodeSTR = errorCode;
        this.description = description;

        this.errorCode = null;
    }

    public BusinessException( final String errorCode, final String description, final Throwable cause ) {
        super( description, cause );
        this.errorCodeSTR = errorCode;
        this.description = description;

        this.errorCode = null;
    }

    protected BusinessException( final Integer errorCode, final String description ) {
        super( description );
        this.errorCodeSTR = null;
        this.errorCode = errorCode;
        this.description = description;
    }

    protected BusinessException( final Integer errorCodes, final String description, final Throwable cause ) {
        super( description, cause );
        this.errorCodeSTR = null;
        this.errorCode = errorCodes;
        this.description = description;
    }

    /**
     * For the UNEXPECTED code, the exception is reported to BugHandler, and with logging on also
     * passed to DebugUtils, before being returned unthrown. Other codes are only constructed.
     */
    public static BusinessException newInstance( final Integer errorCodes, final String description ) {
        final BusinessException businessException = new BusinessException( errorCodes, description );
        if ( errorCodes != null && errorCodes.intValue() == UNEXPECTED ) {
            if ( Logger.LOG ) DebugUtils.throwIllegalStateInCaseOfDebug( businessException );
            BugHandler.sendException( businessException );
        }
        return businessException;
    }

    public static BusinessException newInstance( final Integer errorCodes, final String description, final Throwable cause ) {
        final BusinessException businessException = new BusinessException( errorCodes, description, cause );
        if ( errorCodes != null && errorCodes.intValue() == UNEXPECTED ) {
            if ( Logger.LOG ) DebugUtils.throwIllegalStateInCaseOfDebug( businessException );
            BugHandler.sendException( businessException );
        }
        return businessException;
    }

    
    /**
     * Always takes the reporting path of newInstance, since the code is UNEXPECTED.
     */
    public static BusinessException newUnexpected( final String message, final Throwable original ) {
        return newInstance( UNEXPECTED, message, original );
    }


    /**
     * The Integer code wins when set, otherwise the String code is returned, so an equals("3")
     * test matches only String codes.
     */
    public Object getErrorCode() {
        return errorCode == null ? errorCodeSTR : errorCode;
    }


    @Override
    public String getMessage() {
        return super.getMessage();
    }


    /**
     * Integer codes resolve through ctx.getString and ignore the stored description. String codes
     * return the description given at construction; ctx is used only in the Integer case.
     */
    public String getDescription( final Context ctx ) {
        return errorCode == null ? description : ctx.getString( errorCode.intValue() );
    }


    public boolean isConnectionError() {
        return errorCode != null && errorCode.intValue() == CONNECTION_ERROR;
    }

    /**
     * Same "3" test that APICall.handleBusinessException uses to trigger a logout.
     */
    public boolean isEnforceLogout() {
        return errorCodeSTR != null && errorCodeSTR.equals( "3" );
    }

    public boolean skipAutomaticDialog() {
        // The null check comes first because errorCode is unboxed for the == comparison.
        return errorCode != null && errorCode == R.string.v2_connecting_different_facebook_user_message;
    }

}
