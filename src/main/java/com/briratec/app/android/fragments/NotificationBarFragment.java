/*
 * Shows a one-line banner about missing network access, a missing Bluetooth permission or
 * Bluetooth being off. update() picks one message by priority, sets it as the banner text and
 * returns whether any message applies.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.NetworkUtil;

public class NotificationBarFragment extends Fragment {

    TextView notificationText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.notification_bar, container, false);
        notificationText = (TextView) layout.findViewById(R.id.notification_text);

        return layout;
    }


    public boolean update() {
        // -1 marks "no message"; any chosen string resource id is greater than it.
        int notificationTextId = -1;

        // Before the view exists, nothing is checked and update returns false.
        if (getView() != null) {
            // Network loss is checked first. If Bluetooth is also unauthorized or off, the
            // combined message is used. The missing permission comes next, then Bluetooth being
            // off.
            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                if (BluetoothUtil.isAuthorized(getContext()) && BluetoothUtil.isBluetoothOn()) {
                    // only no internet access, show internet notification
                    notificationTextId = R.string.NO_NETWORK_HEADER;
                } else {
                    // both network and bluetooth access not available, show both notification
                    notificationTextId = R.string.NO_NETWORK_BLUETOOTH_HEADER;
                }
            } else if (!BluetoothUtil.isAuthorized(getContext())) {
                notificationTextId = R.string.bluetooth_missing_permission;
            } else if (!BluetoothUtil.isBluetoothOn()) {
                notificationTextId = R.string.NO_BLUETOOTH_HEADER;
            }

            if (notificationTextId > -1) {
                notificationText.setText(notificationTextId);
            }
        }

        // When nothing applies, false is returned and the text is not cleared, so the previous
        // message stays in the view.
        return notificationTextId > -1;
    }
}
