/*
 * Builds and shows the app's standard dialogs: yes/no questions, warnings, the no-internet notice,
 * generic errors and an indeterminate progress dialog. Each uses TextView titles and messages with
 * black, centered text. Except showYesNoDialog, which builds and shows on the calling thread, the
 * methods post the show step through the Activity's runOnUiThread, so background threads can call
 * them. Exceptions are caught and sent to Logger and, in most paths, BugHandler, instead of
 * reaching the caller. Shared static state ties calls together: showWaitingDialog replaces a
 * progress-dialog reference that closeWaitingDialog clears, and a flag plus a weak owner reference
 * keep one no-internet dialog up at a time.
 */
package com.vellevia.android.base.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;

public class Dialogs
{
	/**
	 * Passed to CommonUtils.cancelTask by closeWaitingDialog. Both showWaitingDialog and
	 * closeWaitingDialog reset it to null once their UI-thread step runs.
	 */
	private static AsyncTask showWaitingDialogTask;

	/**
	 * The only tracked progress dialog. A second showWaitingDialog call dismisses the previous
	 * dialog before replacing this reference, and closeWaitingDialog then dismisses the latest one.
	 */
	public static ProgressDialog waitindDialog;
	public static ProgressDialog waitindDialog2;

	/**
	 * True from the moment a no-internet dialog is about to be shown until its OK button is
	 * clicked or its show() throws. Every read and write is guarded by the Dialogs.class lock.
	 */
	private static boolean NO_INTERNET_SHOWN = false;

	/**
	 * Weak so that this static field does not keep a finished Activity in memory. It records which
	 * Activity last showed the no-internet dialog.
	 */
	private static WeakReference<Activity> noInternetOwner;

	/**
	 * Returns true when no owner was ever recorded, when the referenced Activity has been garbage
	 * collected, or when CommonUtils reports it destroyed. In those cases a set NO_INTERNET_SHOWN
	 * flag is treated as stale.
	 */
	private static boolean isNoInternetOwnerGone()
	{
		Activity owner = noInternetOwner == null ? null : noInternetOwner.get();
		return owner == null || CommonUtils.isDestroyed(owner);
	}

	/**
	 * Show a Yes/No dialog.<br/>
	 * Whenever a button is clicked, the corresponding runnable is executed from the dialog's click listener.
	 *
	 * @param title Message to be shown as title
	 * @param question Question to be shown in the text portion
	 * @param answerYes Label for the Yes button
	 * @param answerNo Label for the No button
	 * @param onYes Runnable to be executed when Yes button is clicked
	 * @param onNo Runnable to be executed when No button is clicked
	 * @param ctx Context to show the dialog from
	 */
	public static void showYesNoDialog(final String title, String question, final String answerYes, final String answerNo, final Runnable onYes, final Runnable onNo, final Activity ctx)
	{
		try
		{
			// One listener serves both buttons; the which value tells them apart. A null runnable
			// makes that button only close the dialog.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							if (onYes != null)
								onYes.run();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							if (onNo != null)
								onNo.run();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			// setPadding takes pixels, so the 10 is not density-scaled, while setTextSize(20) with
			// no unit is read as scaled pixels.
			TextView titleV = new TextView(ctx);
			titleV.setText(title);
			titleV.setPadding(10, 10, 10, 10);
			titleV.setGravity(Gravity.CENTER);
			titleV.setTextSize(20);
			titleV.setTypeface(TypeFaces.createDefaultRegular(ctx));

			// The dialog must be shown before the lookup below, because an AlertDialog only
			// installs its message view once its content has been created.
			final AlertDialog dialog = builder.setCustomTitle(titleV).setMessage(question).setPositiveButton(answerYes, dialogClickListener).setNegativeButton(answerNo, dialogClickListener).show();

			// The platform's own message view is restyled after showing; if it is absent, the
			// styling is skipped and only a log line is written.
			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			if (messageText != null)
			{
				messageText.setTypeface(TypeFaces.createDefaultRegular(ctx));
				messageText.setGravity(Gravity.CENTER);
			}
			else if (Logger.LOG)
				Logger.Log(Dialogs.class, "showYesNoDialog", "THERE IS NO android.R.id.message !!!");

			dialog.show();
		}
		catch (Exception e)
		{
			if (Logger.LOG)
				Logger.report(Dialogs.class, "showYesNoDialog", e);
		}
	}

	public static void showWarningDialog(final String dialogTitle, final String dialogMessage, Activity ctx)
	{
		showWarningDialog(dialogTitle, dialogMessage, null, ctx);
	}

	/**
	 * The dialog is not cancelable, so the OK button is the only way to dismiss it, and onClose
	 * runs exactly when the user taps OK. The builder and views are set up on the calling thread,
	 * and only create().show() is deferred.
	 */
	public static void showWarningDialog(final String dialogTitle, final String dialogMessage, final Runnable onClose, final Activity ctx)
	{
		try
		{
			// Reading the resource string through ctx means a null ctx fails here, and the outer
			// catch reports it instead of throwing.
			final String okText = ctx.getResources().getString(R.string.v2_ok);
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			TextView message = new TextView(ctx);
			message.setText(dialogMessage);
			message.setTypeface(TypeFaces.createDefaultRegular(ctx));
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			message.setTextColor(Color.BLACK);
			message.setPadding(10, 10, 10, 10);
			message.setGravity(Gravity.CENTER_HORIZONTAL);
			builder.setView(message);

			TextView title = new TextView(ctx);
			title.setTypeface(TypeFaces.createDefaultRegular(ctx));
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			title.setPadding(10, 10, 10, 10);
			title.setTypeface(null);
			title.setTextColor(Color.BLACK);
			title.setText(dialogTitle);
			builder.setCustomTitle(title);

			builder.setCancelable(false).setPositiveButton(okText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (onClose != null)
						onClose.run();
				}
			});

			// The dialog is created and shown on the UI thread.
			ctx.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						builder.create().show();
					}
					catch (Exception e)
					{
						if (Logger.LOG)
							Logger.report(Dialogs.class, "showWarningDialog", e, "Message: ", dialogMessage);
					}
				}
			});
		}
		catch (Exception e)
		{
			BugHandler.sendException(e);
			if (Logger.LOG)
				Logger.report(Dialogs.class, "showWarningDialog", e, "Message: ", dialogMessage);
		}
	}

	/**
	 * Same layout as the four-argument variant, but the title is always the localized warning
	 * string and the OK button runs nothing. Failures inside the posted runnable are also sent to
	 * BugHandler.
	 */
	public static void showWarningDialog(final String message, final Activity ctx)
	{
		try
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			TextView messageV = new TextView(ctx);
			messageV.setTypeface(TypeFaces.createDefaultRegular(ctx));
			messageV.setText(message);
			messageV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			messageV.setTextColor(Color.BLACK);
			messageV.setGravity(Gravity.CENTER_HORIZONTAL);
			messageV.setPadding(10, 10, 10, 10);
			builder.setView(messageV);

			TextView title = new TextView(ctx);
			title.setTypeface(TypeFaces.createDefaultRegular(ctx));
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			title.setTypeface(null);
			title.setTextColor(Color.BLACK);
			title.setText(ctx.getResources().getString(R.string.v2_warning));
			builder.setCustomTitle(title);

			builder.setCancelable(false).setPositiveButton(ctx.getResources().getString(R.string.v2_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});

			ctx.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						builder.create().show();
					}
					catch (Exception e)
					{
						BugHandler.sendException(e);
						if (Logger.LOG)
							Logger.report(Dialogs.class, "showWarningDialog", e, "Message: ", message);
					}
				}
			});
		}
		catch (Exception e)
		{
			BugHandler.sendException(e);
			if (Logger.LOG)
				Logger.report(Dialogs.class, "showWarningDialog", e, "Message: ", message);
		}
	}

	/**
	 * Shows the no internet default message.
	 * @param act Activity to show the dialog.
	 */
	public static void simpleNoInternet(final Activity act)
	{
		simpleNoInternet(act, false);
	}

	/**
	 * Shows the no internet connection available message.
	 * @param act Context to show the dialog.
	 * @param enforcedEvenForSingleConversation Set to true to ignore the {@link SingleConversationActivityCursor}
	 */
	public static void simpleNoInternet(final Activity act, boolean enforcedEvenForSingleConversation)
	{
		try
		{
			synchronized (Dialogs.class)
			{
				if (act == null || (NO_INTERNET_SHOWN && !isNoInternetOwnerGone()))
					return;

				if (SingleConversationActivityCursor.class.isInstance(act) && !enforcedEvenForSingleConversation)
					return;
			}

			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The Activity can be destroyed between posting and running; showing a
						// dialog on a destroyed window would fail, so the call is dropped.
						if (CommonUtils.isDestroyed(act))
							return;

						synchronized (Dialogs.class)
						{
							// The flag and owner are recorded before building, so calls arriving
							// while this dialog is on screen are rejected by the early check.
							NO_INTERNET_SHOWN = true;
							noInternetOwner = new WeakReference<Activity>(act);
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						TextView title = new TextView(act);
						title.setTypeface(TypeFaces.createDefaultRegular(act));
						title.setGravity(Gravity.CENTER_HORIZONTAL);
						title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						title.setTypeface(null);
						title.setTextColor(Color.BLACK);
						title.setText(act.getResources().getString(R.string.v2_nointernet_title));
						builder.setCustomTitle(title);

						TextView message = new TextView(act);
						message.setTypeface(TypeFaces.createDefaultRegular(act));
						message.setText(act.getResources().getString(R.string.v2_nointernet_message));
						message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
						message.setTextColor(Color.BLACK);
						message.setGravity(Gravity.CENTER_HORIZONTAL);
						builder.setView(message);

						builder.setCancelable(false).setPositiveButton(act.getResources().getString(R.string.v2_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// The dialog is not cancelable, so this OK click clears the flag
								// and lets the next no-internet dialog appear.
								synchronized (Dialogs.class)
								{
									NO_INTERNET_SHOWN = false;
								}
							}
						});

						AlertDialog alert = builder.create();

						try
						{
							alert.show();
						}
						catch (Exception e)
						{
							// If show() throws, the flag is cleared again; otherwise it would stay
							// true with no dialog to click and block later notices for as long as
							// this owner lives.
							synchronized (Dialogs.class)
							{
								NO_INTERNET_SHOWN = false;
							}
							BugHandler.sendException(e);
							if (Logger.LOG)
								Logger.report(Dialogs.class, "simpleNoInternet", e, "Message: ", act.getResources().getString(R.string.v2_nointernet_message));
						}
					}
					catch (Exception e)
					{
						BugHandler.sendException(e);
						if (Logger.LOG)
							Logger.report(Dialogs.class, "simpleNoInternet", e, "Message: ", act.getResources().getString(R.string.v2_nointernet_message));
					}
				}
			});
		}
		catch (Exception e)
		{
			BugHandler.sendException(e);
			if (Logger.LOG)
				Logger.report(Dialogs.class, "simpleNoInternet", e, "Message: ", act.getResources().getString(R.string.v2_nointernet_message));
		}
	}

	/**
	 * Generic error dialog.<br/>
	 * @param act Context to show the dialog.
	 * @param message Message to be shown.
	 */
	public static void simpleErrorDialog(final Activity act, final String message)
	{
		// The message is logged before any work, so it is recorded even when act is null and the
		// runOnUiThread call below throws into the outer catch.
		if (Logger.LOG)
			Logger.Log(Dialogs.class, "simpleErrorDialog", "Message: ", message);

		try
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (CommonUtils.isDestroyed(act))
							return;

						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						TextView messageV = new TextView(act);
						messageV.setTypeface(TypeFaces.createDefaultRegular(act));
						messageV.setText(message);
						messageV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
						messageV.setTextColor(Color.BLACK);
						messageV.setGravity(Gravity.CENTER_HORIZONTAL);
						builder.setView(messageV);

						TextView title = new TextView(act);
						title.setTypeface(TypeFaces.createDefaultRegular(act));
						title.setGravity(Gravity.CENTER_HORIZONTAL);
						title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						title.setTypeface(null);
						title.setTextColor(Color.BLACK);
						// The title is a fixed literal rather than a resource, so it is not
						// localized, unlike the OK label.
						title.setText("Vellevia");
						builder.setCustomTitle(title);

						builder.setCancelable(false).setPositiveButton(act.getResources().getString(R.string.v2_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
					catch (Exception e)
					{
						BugHandler.sendException(e);
						if (Logger.LOG)
							Logger.report(Dialogs.class, "simpleErrorDialog", e, "Message: ", message);
					}
				}
			});
		}
		catch (Exception error)
		{
			// The outer failure report carries the message in a one-entry map, so the text that
			// could not be shown still reaches BugHandler.
			BugHandler.sendExceptionMap(new HashMap<String, String>(Collections.singletonMap("MESSAGE", message)), error);
			if (Logger.LOG)
				Logger.report(Dialogs.class, "simpleErrorDialog", error, "Message: ", message);
		}
	}

	/**
	 * Shows an indeterminate progress dialog.
	 * @param message Message to be shown with the progress indicator.
	 * @param act Activity to show the dialog from.
	 */
	public static void showWaitingDialog(final String message, final Activity act)
	{
		try
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (!CommonUtils.isDestroyed(act))
						{
							// Only one progress dialog is tracked, so a visible earlier one is
							// dismissed before the reference is overwritten; otherwise it would
							// stay on screen with nothing left to close it.
							if (waitindDialog != null && waitindDialog.isShowing())
								waitindDialog.dismiss();
							// ProgressDialog.show already displays the dialog. The calls that
							// follow make it indeterminate and non-cancelable, so back presses
							// cannot hide it and only closeWaitingDialog removes it.
							waitindDialog = ProgressDialog.show(act, act.getResources().getString(R.string.app_name), message, true);
							waitindDialog.setIndeterminate(true);
							waitindDialog.setCancelable(false);
							waitindDialog.show();
						}

						// Cleared even when the Activity was destroyed and no dialog was shown.
						showWaitingDialogTask = null;
					}
					catch (Exception e)
					{
						BugHandler.sendException(e);
						if (Logger.LOG)
							Logger.report(Dialog.class, "showWaitingDialog", e);
					}
				}
			});
		}
		catch (Exception e)
		{
			BugHandler.sendExceptionMap(new HashMap<String, String>(Collections.singletonMap("MESSAGE", message)), e);
			if (Logger.LOG)
				Logger.report(Dialogs.class, "showWaitingDialog", e, "Message: " + message);
		}
	}

	/**
	 * Closes the current indeterminate progress dialog.
	 * @param act Activity to close the dialog in.
	 */
	public static void closeWaitingDialog(final Activity act)
	{
		try
		{
			act.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// When the Activity is already destroyed, neither the cancel nor the
						// dismiss runs, but both references are still cleared below, so the next
						// showWaitingDialog starts from an empty state.
						if (!CommonUtils.isDestroyed(act))
						{
							CommonUtils.cancelTask(showWaitingDialogTask);

							if (waitindDialog != null && waitindDialog.isShowing())
								waitindDialog.dismiss();
						}

						showWaitingDialogTask = null;
						waitindDialog = null;
					}
					catch (Exception e)
					{
						BugHandler.sendException(e);
						if (Logger.LOG)
							Logger.report(Dialogs.class, "closeWaitingDialog", e);
					}
				}
			});
		}
		catch (Exception e)
		{
			BugHandler.sendException(e);
			if (Logger.LOG)
				Logger.report(Dialogs.class, "closeWaitingDialog", e);
		}
	}

	/**
	 * Shows the two-argument warning with a fixed literal message under the localized warning
	 * title, with an OK button that does nothing.
	 */
	public static void notYetImplemented(Activity context)
	{
		showWarningDialog("NOT YET IMPLEMENTED!!", context);
	}
}
