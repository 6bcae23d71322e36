/*
 * Wraps AlertDialog.Builder so that a button click runs the caller's listener without the dialog
 * closing by itself. The set*Button overrides and setOnDismissListener only record text, listener
 * and options in fields; none of them passes anything to the base builder. show() is the only way
 * to build: it calls the base create(), adds the recorded buttons with an empty listener, applies
 * the dismiss listener and the outside-touch option, and shows the dialog. Only after that does it
 * put the caller's listeners directly on the button views, and create() throws to force this path.
 */
package com.milelix.shoebox.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

  /**
   * Text and listener pairs, one per button. A button is added only when its text is non-null, and
   * its click is rerouted only when its listener is non-null. Setting the same button again
   * overwrites both.
   */
  private DialogInterface.OnClickListener positiveListener = null;
  private DialogInterface.OnClickListener negativeListener = null;
  private DialogInterface.OnClickListener neutralListener  = null;
  private CharSequence positiveText = null;
  private CharSequence negativeText = null;
  private CharSequence neutralText  = null;
  private DialogInterface.OnDismissListener dismissListener = null;
  /**
   * Null leaves the dialog's default for touches outside it; any other value is applied in show().
   * Package-private, so same-package code sets it directly.
   */
  Boolean canceledOnTouchOutside = null;
  private Context context;

  public CustomAlertDialogBuilder(Context context) {

    super(context);
    this.context = context;
  }

  @Override
  public AlertDialog create() {
    // The base create() would build a dialog without the stored buttons and with their clicks
    // handled by the framework, so building is only allowed through show().
    throw new UnsupportedOperationException(
        "CustomAlertDialogBuilder.create(): use show() instead.."
    );
  }

  @Override
  public AlertDialog show() {

    // Create an AlertDialog by calling super.create()
    AlertDialog dialog = super.create();

    // setButton needs a listener, and this placeholder does nothing. A button with text but no
    // stored listener therefore keeps the dialog's normal behaviour and closes it on click.
    final DialogInterface.OnClickListener dummyListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {}
    };

    // Create the buttons now
    if (positiveText != null) {
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, dummyListener);
    }
    if (negativeText != null) {
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, dummyListener);
    }
    if (neutralText != null) {
      dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText, dummyListener);
    }

    // Setup the dismiss lisenter
    if (dismissListener != null) {
      dialog.setOnDismissListener(dismissListener);
    }

    // Cancel on touch outside
    if (canceledOnTouchOutside != null) {
      dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    // Show the dialog and then set the click listeners of the buttons
    dialog.show();

    // Set the positive button click event
    if (positiveListener != null) {
      // getButton() only returns the button view once the dialog has been shown, which is why this
      // runs after show(). Replacing the view's own click listener bypasses the dialog's click
      // handler, so the dialog stays open unless the listener dismisses it. The listener still
      // receives the dialog and BUTTON_POSITIVE, as in a normal dialog click.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
      });
    }

    // Set the negative button click event
    if (negativeListener != null) {
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
      });
    }

    // Set the neutral button click event
    if (neutralListener != null) {
      dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        }
      });
    }

    return dialog;
  }

  // Override so we can save the listener reference
  @Override
  @SuppressLint("Override")
  public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
    // Stored instead of passed on, because the base builder never builds the dialog; show()
    // attaches it. Returns this builder so calls can be chained.
    dismissListener = onDismissListener;
    return this;
  }

  private CustomAlertDialogBuilder putPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

    this.positiveListener = listener;
    this.positiveText = text;
    return this;
  }

  private CustomAlertDialogBuilder putNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

    this.negativeListener = listener;
    this.negativeText = text;
    return this;
  }

  private CustomAlertDialogBuilder putNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {

    this.neutralListener = listener;
    this.neutralText = text;
    return this;
  }

  /**
   * The string resource is resolved through the constructor's context at call time and then stored
   * like plain text.
   */
  public final CustomAlertDialogBuilder putPositiveButton(int resId, DialogInterface.OnClickListener listener) {
    putPositiveButton(context.getString(resId), listener);
    return this;
  }

  public final CustomAlertDialogBuilder putNegativeButton(int resId, DialogInterface.OnClickListener listener) {
    putNegativeButton(context.getString(resId), listener);
    return this;
  }

  public final CustomAlertDialogBuilder putNeutralButton(int resId, DialogInterface.OnClickListener listener) {
    putNeutralButton(context.getString(resId), listener);
    return this;
  }

  // Override the setPositiveButton() to store the listener and the text without actually creating the button
  @Override
  public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
    // Stores only text and listener, and show() creates the button later. Every other set*Button
    // override does the same for its own button.
    return putPositiveButton(textId, listener);
  }

  @Override
  public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
    return putPositiveButton(text, listener);
  }

  // Override the setNegativeButton() to store the listener and the text without actually creating the button
  @Override
  public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
    return putNegativeButton(textId, listener);
  }

  @Override
  public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
    return putNegativeButton(text, listener);
  }

  // Override the setNeutralButton() to store the listener and the text without actually creating the button
  @Override
  public AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
    return putNeutralButton(textId, listener);
  }

  @Override
  public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
    return putNeutralButton(text, listener);
  }

}
