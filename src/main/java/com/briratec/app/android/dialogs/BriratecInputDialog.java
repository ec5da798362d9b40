/*
 * Collects text input from the user. Each getNewEditTextField variant inflates a row, adds it to
 * edit_text_container followed by a spacer, and returns the EditText so the caller can read its
 * value later. Both constructors pass through the package-private one, which sets the negative
 * button and the lighter title font, and this lets a subclass supply its own layout.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

public class BriratecInputDialog extends BriratecInfoDialog {
    public BriratecInputDialog(Context context) {
        this(context, R.layout.briratec_input_dialog_layout);
    }

    BriratecInputDialog(Context context, int layoutId) {
        super(context, layoutId);
        // The layout comes through the protected parent constructor, so no default positive button
        // is set here; callers add the confirming button themselves.
        setNegativeButton(getDefaultButtonListener(this));
        setTitleToLighterWeight();
    }

    private void addSpaceWasterView() {
        View spaceWaster = new View(getContext());
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Converts 10 dp to pixels and truncates it: at density 2.0 the spacer is 20 px high, and
        // at 1.5 it is 15 px.
        spaceWaster.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                     (int) (10 * metrics.density)));
        ((ViewGroup) findViewById(R.id.edit_text_container)).addView(spaceWaster);
    }

    public EditText getNewEditTextField(int hintId, int imageId) {
        View container = View.inflate(getContext(), R.layout.image_with_edittext_layout, null);
        EditText editText = container.findViewById(R.id.dialog_edit_text);

        // The hint is set only for a positive resource id.
        if (hintId > 0) {
            editText.setHint(hintId);
        }

        ImageView image = container.findViewById(R.id.dialog_image);
        // With a positive image id the icon is shown; without one the image stays as the layout
        // defines it and the field text is centred instead.
        if (imageId > 0) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(imageId);
        } else {
            editText.setGravity(Gravity.CENTER);
        }

        ((ViewGroup) findViewById(R.id.edit_text_container)).addView(container);
        addSpaceWasterView();

        return editText;
    }

    public EditText getNewEditTextFieldWithHeader(String header, String defaultValue) {
        View container = View.inflate(getContext(), R.layout.edittext_with_header_layout, null);
        TextView headerView = container.findViewById(R.id.header);
        headerView.setText(header);
        EditText editText = container.findViewById(R.id.dialog_edit_text);
        editText.setText(defaultValue);
        // The post queues the cursor move to run later on the view's thread, which puts the cursor
        // after the default text once the field is attached.
        editText.post(() -> editText.setSelection(editText.getText().length()));
        ((ViewGroup) findViewById(R.id.edit_text_container)).addView(container);
        addSpaceWasterView();

        return editText;
    }
}
