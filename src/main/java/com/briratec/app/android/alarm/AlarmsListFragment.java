/*
 * Lists the regular alarms read from AlarmTable, lets the user add or open one, and pushes them to
 * the tracker by posting a SYNC_ALARMS message to the background service. While a sync runs, a
 * progress dialog covers the screen. Outside code reports the outcome through handleSyncResult,
 * which closes the dialog and refreshes the adapter. Back navigation is held up while any alarm is
 * not yet synced to the device, and the user is offered a save first. The quitAfterSave flag lets
 * a successful save finish that exit.
 */
package com.briratec.app.android.alarm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecBluetoothManager;

import java.util.ArrayList;

@Deprecated
public class AlarmsListFragment extends ListFragment implements BackableFragment
{
    public static final String FRAGMENT_TAG = "fragment_ALARMS";
    /**
     * Created in setUpBusyDialog during onActivityCreated; beginSave and handleSyncResult rely on
     * it existing by then.
     */
    private BriratecProgressDialog busyDialog;
    private AlarmAdapter alarmAdapter;

    /**
     * Whether to leave this screen once the pending save has succeeded
     */
    private boolean quitAfterSave;

    /**
     * Refuses to start while the current user's tracker peripheral is updating, showing an info
     * dialog and leaving the shared sync flag untouched. Otherwise it sets the flag, redraws,
     * posts the message and shows the busy dialog; the result only arrives later through
     * handleSyncResult.
     */
    private void beginSave()
    {
        User           user      = ((BriratecMainActivity) getActivity()).getCurrentUser();

        if (BriratecBluetoothManager.getInstance(getActivity()).getPeripheral(
            user.getTrackerId()).isUpdating())
        {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setMessage(R.string.ota_block_alarm);
            dialog.show();
            return;
        }

        AlarmUtil.setDeviceSyncInProgress(true);
        notifyDataSetChanged(); // go into disable sync button mode
        Message msg = Message.obtain();
        msg.obj = Messages.SYNC_ALARMS;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
        busyDialog.show();
    }

    /**
     * The save button is visible only with at least one alarm listed; a count of 0 hides it with
     * GONE, so it also takes no layout space.
     */
    private void determineShowSave()
    {
        if (alarmAdapter.getCount() > 0)
        {
            getView().findViewById(R.id.save).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.save).setVisibility(View.GONE);
        }
    }

    private void setClickables()
    {
        // Opens the alarm editor with null data, unlike onListItemClick, which passes the chosen
        // alarm.
        getView().findViewById(R.id.add_alarm).setOnClickListener(new AlarmAddListener()
        {
            @Override
            protected void onSufficientSpaceAvailable()
            {
                ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, null);
            }
        });
        getView().findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                beginSave();
            }
        });
    }

    private void setUpBusyDialog()
    {
        busyDialog = new BriratecProgressDialog(getActivity());
        busyDialog.setMessage(R.string.syncing_alarm);
        // Back cannot dismiss the dialog by itself; the key listener below handles Back by leaving
        // the screen and then dismissing.
        busyDialog.setCancelable(false);
        busyDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // After the fragment is detached getActivity returns null, so the key is not
                // consumed there.
                if (keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null)
                {
                    ((BriratecMainActivity) getActivity()).goBack();
                    busyDialog.dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * @param wasSuccessful true if the alarm sync succeeded, false otherwise
     */
    public void handleSyncResult(boolean wasSuccessful)
    {
        // Both branches end by dismissing the busy dialog. On failure only a redraw happens, and
        // quitAfterSave keeps whatever value it had.
        if (wasSuccessful)
        {
            alarmAdapter.notifySuccessfulSync();
            determineShowSave();

            // True only when the save was chosen from the unsaved-alarms prompt in onBackPressed.
            if (quitAfterSave)
            {
                // try to leave now that we are saved
                ((BriratecMainActivity) getActivity()).goBack();
            }
        }
        else
        {
            notifyDataSetChanged(); // revert the sync button
        }

        busyDialog.dismiss();
    }

    /**
     * Public so outside code can refresh the rows and the save button's visibility in one call.
     */
    public void notifyDataSetChanged()
    {
        alarmAdapter.notifyDataSetChanged();
        determineShowSave();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Reset on each creation so leaving after a save happens only once the user asks for it
        // from the back prompt.
        quitAfterSave = false; // first try, we always want to give the user an opportunity to save.
        ((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.VIBRATING_ALARM_SUMMARY_TITLE);
        alarmAdapter = new AlarmAdapter(getActivity(), new ArrayList<>());
        alarmAdapter.setSyncButtonClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                beginSave();
            }
        });
        alarmAdapter.addAll(AlarmTable.getInstance().getRegularAlarmsToShow(getActivity()));
        // getView is already available here because onCreateView runs before onActivityCreated.
        determineShowSave();
        setListAdapter(alarmAdapter);
        setClickables();
        setUpBusyDialog();

        // A sync started earlier may still be running when the fragment is created again, so the
        // busy dialog is shown again.
        if (AlarmUtil.isSyncInProgress())
        {
            busyDialog.show();
        }
    }

    @Override
    public boolean onBackPressed(final BriratecMainActivity context)
    {
        // The first unsynced alarm found shows the prompt and returns true, which consumes the
        // back press. An empty list or a fully synced one returns false, so the activity goes back
        // as usual.
        for (int i = 0; i < alarmAdapter.getCount(); i++)
        {
            if (alarmAdapter.getItem(i).isSyncedToDevice() == false)
            {
                // found an item that has not been saved. Pop up dialog telling
                // the user they have pending alarms! Ask if they want to save.
                final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                dialog.setMessage(R.string.unsaved_alarms_warning);
                dialog.setNegativeButton(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // user leaves without saving the alarms
                        dialog.dismiss();
                        context.goBack();
                    }
                });
                dialog.setPositiveButton(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // users chooses to save first
                        dialog.dismiss();
                        // Set before beginSave so handleSyncResult sees it. If beginSave stops
                        // because the device is updating, the flag stays true.
                        quitAfterSave = true;
                        beginSave();
                    }
                });
                dialog.show();
                return true;
            }
        }
        return false; // all is saved, so its ok to exit.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.alarm_list_layout, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Bundle data = new Bundle();
        // The selected alarm is handed to the ALARM_SET screen under the key "serializable".
        data.putSerializable("serializable", alarmAdapter.getItem(position));
        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ALARM_SET, data);
    }
}
