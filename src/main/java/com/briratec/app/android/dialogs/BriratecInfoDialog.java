/*
 * Builds simple message dialogs in which the title and message views are shown only when they have
 * text. The int overloads take string resource ids, the String overloads take plain text, and the
 * formatted overloads run String.format on a resource before passing the result on. Static helpers
 * build, configure and show a warning-style dialog in one call. Button setup is layered: the
 * public constructor sets a positive button, setOptionalMode adds a negative one, and
 * setWarningMode clears the positive and sets the negative, so the order of calls decides which
 * buttons end up configured.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.customviews.CustomFontHelper;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.datastructures.Font;

/**
 * This class is used to build simple information dialogs that can be displayed to the user.
 */
public class BriratecInfoDialog extends BriratecAbstractDialog {
    public BriratecInfoDialog(Context context) {
        this(context, R.layout.briratec_info_dialog_layout);
        // Only this public constructor adds the default positive button; subclasses that use the
        // protected constructor with their own layout start without it.
        setPositiveButton(getDefaultButtonListener(this));
    }

    protected BriratecInfoDialog(Context context, int layoutId) {
        super(context, layoutId);
    }

    private void setText(TextView view, int textId) {
        // An id of zero or below means no text: the view keeps its old text but is hidden with
        // GONE, so it takes no layout space.
        if (textId > 0) {
            view.setText(textId);
        }
        view.setVisibility((textId > 0) ? View.VISIBLE : View.GONE);
    }

    private void setTitle(String title) {
        // Goes through the String overload of setText, so an empty title hides the title view.
        setText((TextView) findViewById(R.id.dialog_title), title);
    }

    /**
     * Shown whenever debugOnly is false; when it is true, shown only in debug mode.
     */
    public static void showErrorDialog(Context context, int titleId, String message, boolean debugOnly) {
        // Shows the dialog if the app is in debug mode or if debugOnly is false; for example, with
        // debugOnly true in a non-debug run, nothing is built or shown.
        if (BriratecApplication.isDebugMode() || !debugOnly) {
            BriratecInfoDialog dialog = new BriratecInfoDialog(context);
            // Warning mode clears the positive button and sets the negative one before the title
            // and message are filled in.
            dialog.setWarningMode();
            dialog.setTitle(titleId);
            dialog.setUntranslateableMessage(message);
            dialog.show();
        }
    }

    public static void showNumberFormatExceptionErrorDialog(Context context) {
        BriratecInfoDialog dialog = new BriratecInfoDialog(context);
        dialog.setWarningMode();
        dialog.setMessage(R.string.number_format_exception);
        dialog.show();
    }

    public void addMessage(int messageId) {
        addMessage(getContext().getResources().getString(messageId));
    }

    public void addMessage(String message) {
        TextView view = (TextView) findViewById(R.id.message);

        // If the message view already has text, the newline_append format resource is applied with
        // the current text and the new message as its two arguments. Otherwise the first message
        // goes through setText, which also makes the view visible.
        if (view.getText().length() > 0) {
            view.setText(getContext().getString(R.string.newline_append, view.getText(), message));
        } else {
            setText(view, message);
        }
    }

    public void setMessage(int messageId) {
        setText((TextView) findViewById(R.id.message), messageId);
    }

    public void setMessage(int messageId, Object... arguments) {
        // Looks up the format resource and fills in the arguments, then passes the result to the
        // String overload, so an empty result hides the message view.
        setMessage(String.format(getContext().getString(messageId), arguments));
    }

    /**
     * By default untranslateable message. Method setMessage() can be used for translateable messages.
     *
     * @param message Message that might not change when switching languages.
     */
    public void setMessage(String message) {
        setText(((TextView) findViewById(R.id.message)), message);
    }

    public void setMessageIcon(int icon) {
        // Runs only for a positive drawable id. It puts the icon on the start side, aligns the
        // text to the start and adds 5 pixels of left padding; each call adds another 5, so two
        // calls give 10.
        if (icon > 0) {
            TextView text = (TextView) findViewById(R.id.message);
            text.setGravity(Gravity.START);
            text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            text.setPadding(text.getPaddingLeft() + 5, text.getPaddingTop(), text.getPaddingRight(),
                            text.getPaddingBottom());
        }
    }

    public void setOptionalMode() {
        setNegativeButton(getDefaultButtonListener(this));
    }

    protected void setText(TextView view, String text) {
        view.setText(text);
        // Visibility follows the string length, so an empty string hides the view.
        view.setVisibility((text.length() > 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int titleId) {
        setText((TextView) findViewById(R.id.dialog_title), titleId);
    }

    public void setTitle(int titleId, Object... arguments) {
        setTitle(String.format(getContext().getString(titleId), arguments));
    }

    /**
     * The cast needs dialog_title to be a TypefaceTextView in whichever layout is used; the title
     * is then switched to the Open Sans font.
     */
    void setTitleToLighterWeight() {
        CustomFontHelper.setTypefaceFromName((TypefaceTextView) findViewById(R.id.dialog_title),
                Font.OPEN_SANS.getName(), getContext());
    }

    /**
     * An alias of setMessage(String), so the text goes in as given, with no resource lookup.
     */
    public void setUntranslateableMessage(String message) {
        setMessage(message);
    }

    public void setWarningMode() {
        // Clears the positive button and sets the default negative one, so a warning dialog offers
        // just one default button.
        setPositiveButton(null);
        setNegativeButton(getDefaultButtonListener(this));
    }
}
