/*
 * Shows a list of predefined messages under a header in a borderless dialog and reports the tapped
 * message through a listener. newInstance stores the header and messages in the fragment
 * arguments, and onCreate reads them back, so they survive re-creation of the fragment.
 * onCreateView builds the list from those fields, but the listener is a plain field and is
 * attached only if it was set before the view is created. show replaces any earlier dialog added
 * under the same tag.
 */
package com.briratec.app.android.chat;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.ArrayList;
import java.util.List;

public class CannedMessagesDialog extends DialogFragment {

    private final static String DIALOG_HEADER = "DIALOG_HEADER";
    private final static String DIALOG_MESSAGES = "DIALOG_MESSAGES";

    private static final String TAG = CannedMessagesDialog.class.getSimpleName();

    private String header;
    private List<String> messages;

    private CannedMessagesDialog.OnClickCannedMessageListener onClickCannedMessageListener;

    /**
     * messages is cast to ArrayList for the bundle, so passing any other List implementation
     * throws ClassCastException.
     */
    public static CannedMessagesDialog newInstance(String header, List<String> messages) {
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_HEADER, header);
        bundle.putStringArrayList(DIALOG_MESSAGES, (ArrayList<String>) messages);
        CannedMessagesDialog dialog = new CannedMessagesDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header = getArguments().getString(DIALOG_HEADER);
        messages = getArguments().getStringArrayList(DIALOG_MESSAGES);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title and makes the decor transparent, so only the background of the
        // inflated layout is visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setBackground(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_canned_messages, container, false);

        TextView headerTv = ((TextView) root.findViewById(R.id.dialog_header));
        headerTv.setText(header);

        ListView messageList = ((ListView) root.findViewById(R.id.dialog_messages));
        messageList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_canned_messages_item, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View root = super.getView(position, convertView, parent);

                // The last row gets its own bottom background, and every other row uses the shared
                // option selector.
                if (position == messages.size() - 1) {
                    root.setBackgroundResource(R.drawable.dialog_bottom_item_rounded_pressed_background);
                } else {
                    root.setBackgroundResource(R.drawable.option_background_selector);
                }

                return root;
            }
        });

        // Checked only once, here. A listener set after the view exists is not attached to the
        // list.
        if (onClickCannedMessageListener != null) {
            messageList.setOnItemClickListener((parent, view, position, id) -> onClickCannedMessageListener.onClick(messages.get(position)));
        }

        root.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());

        return root;
    }

    public void setOnClickCannedMessageListener(CannedMessagesDialog.OnClickCannedMessageListener onClickCannedMessageListener) {
        this.onClickCannedMessageListener = onClickCannedMessageListener;
    }

    public interface OnClickCannedMessageListener {
        void onClick(String message);
    }

    /**
     * Removes any previous dialog with the same tag in the same transaction and adds this one to
     * the back stack, so showing it twice does not stack two copies.
     */
    public void show(FragmentManager manager) {
        final FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        show(ft, TAG);
    }

}
