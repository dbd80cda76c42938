/*
 * Sends error reports, events and transactions to the Mint crash-reporting SDK; the static
 * Logger.LOG flag decides whether exceptions go to the local log or to Mint. init starts a Mint
 * session only when StaticTools.DEBUG is off. The three send methods first drop expected failures
 * through isExcluded. The instance method handleBusinessException reacts to business errors in the
 * UI: error code 3 logs the user out, and any other code shows an error dialog.
 */
package com.vellevia.android.exceptions;

import android.app.Activity;
import android.content.Context;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.LogoutUserException;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.tasks.LogoutTask;
import com.splunk.mint.Mint;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class BugHandler {

    /**
     * Names and cancel messages meant for the transaction methods below.
     */
    public static final String MINT_TRANSACTION_CANCEL_NPE = "NPE";
    public static final String MINT_TRANSACTION_CANCEL_NO_INTERNET = "no internet";
    public static final String MINT_TRANSACTION_NAME_SEND_VELLEVIA = "sendVellevia";

    public void handleBusinessException(Context ctx, BusinessException be) {
        // For code 3, the logout runs through a LogoutTask bound to the activity when ctx is a
        // BetterActivity, and without an activity otherwise.
        if (be.getErrorCode().equals("3")) {
            if (ctx instanceof BetterActivity) {
                final BetterActivity _activity = (BetterActivity) ctx;
                new LogoutTask() {

                    @Override
                    protected BetterActivity getActivity() {
                        return _activity;
                    }
                }.executeIt();
            } else {
                LogoutTask.logoutWithoutActivity();
            }
        } else {
            // A context that is not an Activity gets no dialog, so the error is not shown.
            if (ctx instanceof Activity) {
                final Activity _activity = (Activity) ctx;
                Dialogs.simpleErrorDialog(_activity, be.getDescription(_activity));
            }
        }
    }

    public static void init(Context context) {
        if (!StaticTools.DEBUG) {
            Mint.disableNetworkMonitoring();
            Mint.initAndStartSession(context, "b7beb114");
        }
        // Debug mode depends on Logger.LOG, not on DEBUG, so it can be enabled on a session
        // started above.
        if (Logger.LOG) {
            Mint.enableDebug();
        }
    }

    public static void onLogin(String userName) {
        // The user identifier is sent only when reporting to Mint, never in local-logging mode.
        if (!Logger.LOG) {
            Mint.setUserIdentifier(userName);
        }
    }

    public static void onLogout() {
        if (!Logger.LOG) {
            Mint.setUserIdentifier("LOGGED_OUT");
        }
    }

    public static void sendException(Exception e) {
        // With LOG on the exception is only logged locally, and the exclusion filter is skipped.
        if (Logger.LOG) {
            Logger.report(BugHandler.class, "sendException", e);
        } else if (!isExcluded(e)) {
            // Wrapping in an exception named "Handled" marks the report as caught, with the
            // original kept as the cause.
            Mint.logException(new Exception("Handled", e));
            Mint.flush();
            // Reported exceptions also go to Statistics, which receives no map here.
            Statistics.onException(e.getMessage(), null, e);
        }
    }

    // exceptions that are never reported
    private static final Class<?>[] EXCLUDED = new Class<?>[]{
            UnknownHostException.class,
            EOFException.class,
            InterruptedIOException.class,
            InterruptDueToFutureCallException.class,
            LimitedNumberOfRecipientsException.class,
            LogoutUserException.class,
            NoChangesFoundException.class
    };

    /**
     * True for instances, including subclasses, of any EXCLUDED class, and for BusinessExceptions
     * flagged as connection errors or forced logouts. If the check itself throws, the result is
     * false, so the exception is still reported.
     */
    public static boolean isExcluded(Exception e) {
        try {
            for (Class<?> excludedExceptionClass : EXCLUDED) {
                if (excludedExceptionClass.isInstance(e)) {
                    return true;
                }
            }
            boolean nbe = BusinessException.class.isInstance(e);
            if (nbe) {
                BusinessException be = (BusinessException) e;
                if (be.isConnectionError()) {
                    return true;
                }
                if (be.isEnforceLogout()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e1) {
            if (Logger.LOG) {
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            }
            return false;
        }
    }

    /**
     * Unlike sendException, nothing is logged locally when LOG is on; the map is sent to both Mint
     * and Statistics.
     */
    public static void sendExceptionMap(HashMap<String, String> map, Exception e) {
        if (!Logger.LOG) {
            if (!isExcluded(e)) {
                Mint.logExceptionMap(map, new Exception("Handled", e));
                Mint.flush();
                Statistics.onException(e.getMessage(), map, e);
            }
        }
    }

    /**
     * Goes only to Mint, with group and item as context, and not to Statistics.
     */
    public static void sendExceptionMessage(String group, String item, Exception e) {
        if (!Logger.LOG) {
            if (!isExcluded(e)) {
                Mint.logExceptionMessage(group, item, e);
                Mint.flush();
            }
        }
    }

    public static void sendEvent(String event) {
        if (!Logger.LOG) {
            Mint.logEvent(event);
            Mint.flush();
        }
    }

    public static void closeSession(Context ctx) {
        if (!Logger.LOG) {
            Mint.closeSession(ctx);
        }
    }

    /**
     * The transaction and breadcrumb methods call Mint whatever the value of LOG or DEBUG.
     */
    public static void onStartTransaction(String transactionName) {
        Mint.transactionStart(transactionName);
    }

    public static void onCancelTransaction(String transactionName, String message) {
        Mint.transactionCancel(transactionName, message);
    }

    public static void onStopTransaction(String transactionName) {
        Mint.transactionStop(transactionName);
    }

    public static void leaveBreadcrumb(String message) {
        Mint.leaveBreadcrumb(message);
    }
}
