/*
 * Shows one- or two-button alert dialogs that outside taps cannot close. The Context-based helpers
 * use the AndroidX AlertDialog, skip only a null title or message, and dismiss on the positive
 * button. The Activity-based helpers use the framework AlertDialog, skip null or empty text, and
 * pass button presses straight to the caller's listeners.
 */
package com.calvazo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DialogUtils
{
    public static void showDialog(Context context, String title,String message,String button,Callback callback)
    {
        // Each dialog runs its own callback.
        // AndroidX AlertDialog needs a context with an AppCompat theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only null is skipped here, so an empty string still sets an empty message.
        if (message != null)
        {
            builder.setMessage(message);
        }
        if (title != null)
        {
            builder.setTitle(title);
        }
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The callback runs before the dialog is dismissed; with a null callback the
                // button just closes the dialog.
                if(callback != null)
                {
                    callback.onConfirm();
                }
                dialog.dismiss();
            }
        });
        AlertDialog d = builder.show();
        // Applied to the dialog returned by show(); the back key can still cancel it.
        d.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns the configured builder without showing it, so the caller can add more buttons or
     * options before calling show(); its positive button only dismisses.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, String title,String message,String button)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (message != null)
        {
            builder.setMessage(message);
        }
        if (title != null)
        {
            builder.setTitle(title);
        }
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        return builder;
    }


    public static void showDialog(Activity activity, String title, String message, String button, DialogInterface.OnClickListener listener)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        if(!(title == null || title.equals("")))
        {
            builder.setTitle(title);
        }
        if(!(message == null || message.equals("")))
        {
            builder.setMessage(message);
        }

        // The caller's listener runs when the button is pressed, and the framework then dismisses
        // the dialog.
        builder.setPositiveButton(button, listener);

        android.app.AlertDialog exitDia = builder.create();
        exitDia.show();
        exitDia.setCanceledOnTouchOutside(false);
    }

    public static void showDialogWithNegative(Activity activity,String title,String message,String button,String negativeButton, DialogInterface.OnClickListener listener,DialogInterface.OnClickListener negativeListener)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        if(!(title == null || title.equals("")))
        {
            builder.setTitle(title);
        }
        if(!(message == null || message.equals("")))
        {
            builder.setMessage(message);
        }

        builder.setPositiveButton(button, listener);
        // Each button closes the dialog after its listener runs; a null listener just closes it.
        builder.setNegativeButton(negativeButton, negativeListener);

        android.app.AlertDialog exitDia = builder.create();
        exitDia.show();
        exitDia.setCanceledOnTouchOutside(false);
    }

    /**
     * Notified only by the Context-based showDialog, when its positive button is pressed.
     */
    public interface Callback
    {
        void onConfirm();
    }
}
