/*
 * Backs a RecyclerView that lists journal reminder types grouped under optional headers. A header
 * tied to a ReminderCategory carries a switch that turns every journal type in that category on or
 * off. The constructor seeds the on/off maps, either from stored disabled category names or from
 * the first alarm of each enabled journal type. addCategory then appends rows in call order, and
 * updateAlarmCollection merges in the alarms each reminder row shows. A header switch change
 * writes through AlarmTable, saves, asks the background service to resync alarms and rebinds the
 * whole list.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmCollection;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RemindersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "RemindersAdapter";

    /**
     * Built with no initial data; it is filled only through updateAlarmCollection and read by
     * every ReminderHolder when it binds.
     */
    private final AlarmCollection alarmCollection;
    /**
     * Header switch state per category. setChecked unboxes this value, so a header's category must
     * have an entry before that header binds.
     */
    private final Map<ReminderCategory, Boolean> categoryEnabled;
    /**
     * On/off state per journal type. addCategory fills in true only for types not already present,
     * so values loaded in the constructor survive.
     */
    private final Map<JournalType, Boolean> journalTypeEnabled;
    /**
     * Flat row list mixing Header and JournalType objects, and adapter position i is index i here.
     * addCategory adds only these two types, which the instanceof check in getItemViewType relies
     * on.
     */
    private final List<Object> listData;

    public RemindersAdapter(Context context) {
        this.alarmCollection = new AlarmCollection(null, null);
        categoryEnabled = new HashMap<>();
        journalTypeEnabled = new HashMap<>();
        listData = new ArrayList<>();

        // Per-category reminder settings only apply to the nursery flavor
        if ("briratec".equals("nursery")) {
            try {
                // The stored value is a JSON array of category names, as written by saveReminders.
                // Null means nothing has been saved yet, so every category starts enabled.
                String categoryString = SharedPreferencesUtil.getDisabledJournalReminderCategories(context);
                if (categoryString != null) {
                    JSONArray disabledJsonCategories = new JSONArray(categoryString);

                    for (ReminderCategory category : ReminderCategory.values()) {

                        boolean disabled = false;

                        // Scans the stored names. On a match, the category and all of its journal
                        // types are marked off and the scan stops.
                        for (int index = 0; index < disabledJsonCategories.length(); index++){
                            if (disabledJsonCategories.get(index).equals(category.getCategoryName())) {
                                categoryEnabled.put(category, false);
                                for (JournalType type : category.getJournalTypes()) {
                                    journalTypeEnabled.put(type, false);
                                }
                                disabled = true;
                                break;
                            }
                        }

                        // Categories missing from the stored list default to on. Their journal
                        // types are left unset here and get true later in addCategory.
                        if (!disabled) {
                            categoryEnabled.put(category, true);
                        }
                    }

                } else {
                    for (ReminderCategory category : ReminderCategory.values()) {
                        categoryEnabled.put(category, true);
                    }
                }
            } catch (JSONException e) {
                // A malformed stored string is reported and swallowed. Categories handled before
                // the failure keep their entries, and the rest stay unset.
                Crashlytics.getInstance().core.logException(e);
                Log.e(TAG, "There was a problem converting disabled category reminders string to JSONArray.");
            }

        } else {
            // Each journal type whose feature is enabled takes its state from the first alarm
            // AlarmTable returns for it. Types with no alarms stay unset and default to on in
            // addCategory.
            for (JournalType type : JournalType.values()) {
                if (type.getFeature().isEnabled()) {
                    List<Alarm> alarms = AlarmTable.getInstance().getJournalAlarmsToShow(context, type);
                    if (alarms.size() > 0) {
                        Alarm alarm = alarms.get(0);
                        // The key comes from the alarm's sub type rather than from the loop
                        // variable.
                        journalTypeEnabled.put(JournalType.getTypeFromKey(alarm.getSubType()), alarm.isOn());
                    }
                }
            }
        }
    }

    /**
     * Saves the disabled category names (nursery only) and always asks the background service to
     * resync alarms. The context must be a BriratecMainActivity or the cast throws.
     */
    private void saveReminders(Context context) {
        if ("briratec".equals("nursery")) {
            JSONArray disabledCategories = new JSONArray();
            for (ReminderCategory category : ReminderCategory.values()) {
                if (!categoryEnabled.get(category)) {
                    disabledCategories.put(category.getCategoryName());
                }
            }
            SharedPreferencesUtil.setDisabledJournalReminderCategories(context, disabledCategories);
        }
        // This runs for both branches, after any preferences are written, and carries
        // Messages.SYNC_ALARMS as the message obj.
        Message message = Message.obtain();
        message.obj = Messages.SYNC_ALARMS;
        ((BriratecMainActivity)context).sendMessageToBackgroundService(message);
    }

    /**
     * Appends one section: an optional header (null adds none) followed by its journal type rows,
     * in the given order. Sections appear in the order of calls. Nothing is notified here, so the
     * RecyclerView learns of new rows only on its next refresh.
     */
    public synchronized void addCategory(Header header, List<JournalType> types) {
        if (header != null) {
            listData.add(header);
        }

        for (JournalType type : types) {
            listData.add(type);
            if (!journalTypeEnabled.containsKey(type)) {
                journalTypeEnabled.put(type, true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only Header objects become header rows, and everything else is a JournalType row. The
        // ordinal returned here is turned back into a ViewType by index in onBindViewHolder and
        // onCreateViewHolder.
        if (listData.get(position) instanceof Header) {
            return ViewType.HEADER.ordinal();
        }
        return ViewType.REMINDER.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        ViewType viewType = ViewType.values()[getItemViewType(position)];

        switch (viewType) {
            case HEADER:
                ((HeaderHolder) holder).bindHeader((Header) listData.get(position));
                // The header's category decides whether a switch is shown. Null gives a plain
                // title row.
                final ReminderCategory category = ((Header) listData.get(position)).categoryName;
                ((HeaderHolder) holder).mSwitch.setOnCheckedChangeListener(null);

                // The old listener was cleared just above. Without that, setChecked on a recycled
                // holder would fire a listener bound to another category and overwrite its state.
                if (category != null) {
                    ((HeaderHolder) holder).mSwitch.setVisibility(View.VISIBLE);
                    ((HeaderHolder) holder).mSwitch.setChecked(categoryEnabled.get(category));
                    ((HeaderHolder) holder).mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // Flipping a category sets every one of its journal types the same way,
                        // both in memory and in AlarmTable. It then saves and rebinds all rows so
                        // the reminder cards reflect the new alarm state.
                        categoryEnabled.put(category, isChecked);
                        for (JournalType type : category.getJournalTypes()) {
                            journalTypeEnabled.put(type, isChecked);
                            AlarmTable.getInstance().turnOnOrOffJournalAlarms(context, type, isChecked);
                        }
                        saveReminders(context);
                        notifyDataSetChanged();
                    });
                } else {
                    ((HeaderHolder) holder).mSwitch.setVisibility(View.GONE);
                }
                break;

            case REMINDER:
                // Reminder rows read their alarms from the shared alarmCollection, not from the
                // on/off maps.
                JournalType data = (JournalType) listData.get(position);
                ((ReminderHolder) holder).bindType(data, alarmCollection);
                break;

            default:
                // Reached only if ViewType gains a constant without a case here.
                throw new IllegalArgumentException("Unrecognized viewType of type: " + viewType);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // viewType is the ordinal produced by getItemViewType, mapped back by index.
        ViewType type = ViewType.values()[viewType];

        switch (type) {
            case HEADER:
                View headerView = layoutInflater.inflate(R.layout.list_item_header_with_toggle, parent, false);
                return new HeaderHolder(headerView);

            case REMINDER:
                View reminderView = layoutInflater.inflate(R.layout.reminder_adapter_reminder_item, parent, false);
                return new ReminderHolder(reminderView);

            default:
                throw new IllegalArgumentException("Unhandled viewType " + type + ".");
        }
    }

    /**
     * Merges new per-type alarm lists into the collection read by every ReminderHolder. No notify
     * happens here, so visible rows show the merged alarms on their next bind.
     */
    public void updateAlarmCollection(Map<JournalType, List<Alarm>> reminders) {
        alarmCollection.mergeReminders(reminders);
    }

    private enum ViewType {
        HEADER, REMINDER
    }

    /**
     * mSwitch is set up by onBindViewHolder rather than bindHeader, because its checked state and
     * listener depend on the adapter's maps.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder {
        private final ImageView mIcon;
        private final TextView mHeaderView;
        private final SwitchCompat mSwitch;
        HeaderHolder(View view) {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.relation_icon);
            mHeaderView = (TextView) view.findViewById(R.id.header);
            mSwitch = (SwitchCompat) view.findViewById(R.id.header_switch);
        }
        void bindHeader(Header header) {
            mIcon.setImageResource(header.getImageId());
            mHeaderView.setText(header.getTitleId());
        }
    }

    /**
     * Row model built only through Builder. Image and title are resource ids, and categoryName
     * links the row to a toggle switch.
     */
    public static class Header {
        private final int imageId;
        private final int titleId;
        private final ReminderCategory categoryName;

        private Header(Builder builder) {
            imageId = builder.imageId;
            titleId = builder.titleId;
            categoryName = builder.categoryName;
        }

        int getImageId() {
            return imageId;
        }

        public int getTitleId() {
            return titleId;
        }

        /**
         * Unset fields keep Java defaults: 0 for both ids and null for categoryName, which yields
         * a header without a switch.
         */
        public static class Builder {
            private int imageId;
            private int titleId;
            private ReminderCategory categoryName;

            public Header build() {
                return new Header(this);
            }

            public Builder categoryName(ReminderCategory categoryName) {
                this.categoryName = categoryName;
                return this;
            }

            public Builder imageId(int imageId) {
                this.imageId = imageId;
                return this;
            }

            public Builder titleId(int titleId) {
                this.titleId = titleId;
                return this;
            }
        }
    }

    private static class ReminderHolder extends RecyclerView.ViewHolder {
        private final ReminderCardView reminderCardView;
        private final ImageView imageView;
        private final TextView titleView;
        private final TextView daysOfWeekView;

        ReminderHolder(View view) {
            super(view);
            reminderCardView = (ReminderCardView) view.findViewById(R.id.reminder_card);
            imageView = (ImageView) view.findViewById(R.id.type_image);
            titleView = (TextView) view.findViewById(R.id.log_dashboard_alarm_title);
            daysOfWeekView = (TextView) view.findViewById(R.id.log_dashboard_alarm_reminder_days);
        }

        /**
         * Hands the type's alarms to the card and shows the days line only when at least one alarm
         * exists. It flags the card unsynced if any alarm is not synced to the device. For
         * example, alarms [synced, unsynced] give true, and an empty list gives false and hides
         * the days line.
         */
        void bindType(JournalType type, AlarmCollection alarmCollection) {
            List<Alarm> alarms = alarmCollection.getReminders(type);
            reminderCardView.updateJournalType(type, alarms);
            imageView.setImageResource(type.getSmallIconId());
            titleView.setText(type.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED));

            daysOfWeekView.setVisibility(alarms.size() > 0 ? View.VISIBLE : View.GONE);

            boolean unsynced = false;

            if (alarms.size() > 0) {
                for (Alarm alarm : alarms) {
                    unsynced = unsynced || !alarm.isSyncedToDevice();
                }
            }

            reminderCardView.setUnsyncedMessage(unsynced);
        }
    }
}
