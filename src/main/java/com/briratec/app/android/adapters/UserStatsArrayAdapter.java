/*
 * Shows a list of user statistics, one row per Entry, each with an icon, a caption from a string
 * resource, a value text and an optional "/goal" suffix. getView inflates the row layout once per
 * row view and caches its child views and their layout text colours in a Holder on the view's tag.
 * A reused row can therefore be reset to those colours when an entry brings no colour of its own.
 * setArrayList replaces the list as a whole and asks the list to redraw.
 */
package com.briratec.app.android.adapters;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.ArrayList;

public class UserStatsArrayAdapter extends BaseAdapter {
  private ArrayList<Entry> arrayList = new ArrayList<>();

  public UserStatsArrayAdapter(ArrayList<Entry> list) {
    // The caller's entries are added to the adapter's own list, so later changes to the passed
    // list are not seen here; setArrayList, by contrast, keeps the list it is given.
    arrayList.addAll(list);
  }

  @Override public int getCount() {
    return arrayList.size();
  }

  @Override public long getItemId(int i) {
    return 0;
  }

  @Override public Entry getItem(int position) {
    return arrayList.get(position);
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    Holder holder;
    final Entry item = getItem(position);
    if (convertView == null) {
      convertView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_stats_item, parent,
              false);
      holder = new Holder();
      holder.name = (TextView) convertView.findViewById(R.id.captionView);
      holder.value = (TextView) convertView.findViewById(R.id.quantityView);
      holder.imageView = (ImageView) convertView.findViewById(R.id.activity_image);
      holder.activityGoal = (TextView) convertView.findViewById(R.id.goalView);
      // Read before any entry colour is applied, so these hold the layout's own colours and let a
      // reused row undo a colour set for an earlier entry.
      holder.nameColors = holder.name.getTextColors();
      holder.valueColors = holder.value.getTextColors();
      holder.goalColors = holder.activityGoal.getTextColors();
      convertView.setTag(holder);
    } else {
      holder = (Holder) convertView.getTag();
    }
    holder.imageView.setImageResource(item.imageId);
    holder.name.setText(item.nameId);
    holder.value.setText(item.value);
    // An entry without a goal shows an empty string, which also clears text left by a previous
    // entry in a reused row; a goal of "8" shows as "/8".
    String goal = item.activityGoal != null ? "/" + item.activityGoal : "";
    holder.activityGoal.setText(goal);
    // A colour id of 0 means the layout's own colour is used for that text.
    if (item.goalColorId != 0) {
      // The caption takes the goal colour, not the progress colour.
      holder.name.setTextColor(ContextCompat.getColor(parent.getContext(), item.goalColorId));
    } else {
      holder.name.setTextColor(holder.nameColors);
    }
    if (item.progressColorId != 0) {
      holder.value.setTextColor(ContextCompat.getColor(parent.getContext(), item.progressColorId));
    } else {
      holder.value.setTextColor(holder.valueColors);
    }
    // The goal text is coloured only when the entry has a goal and a non-zero goal colour;
    // otherwise it goes back to the layout colour.
    if (item.activityGoal != null && item.goalColorId != 0) {
      holder.activityGoal.setTextColor(
          ContextCompat.getColor(parent.getContext(), item.goalColorId));
    } else {
      holder.activityGoal.setTextColor(holder.goalColors);
    }
    return convertView;
  }

  public void setArrayList(ArrayList<Entry> arrayList) {
    this.arrayList = arrayList;
    notifyDataSetChanged();
  }

  public static class Entry {
    private final int nameId;
    private final String value;
    private final int imageId;
    private final String activityGoal;
    private final int progressColorId;
    private final int goalColorId;

    /**
     * Sets no goal and both colour ids to 0, so such rows always use the layout's colours.
     */
    public Entry(int name, String value, int imageId) {
      this.nameId = name;
      this.value = value;
      this.imageId = imageId;
      this.activityGoal = null;
      this.progressColorId = 0;
      this.goalColorId = 0;
    }

    public Entry(int name, String value, int imageId, String activityGoal, int progressColorId,
        int goalColorId) {
      this.nameId = name;
      this.value = value;
      this.imageId = imageId;
      this.activityGoal = activityGoal;
      this.progressColorId = progressColorId;
      this.goalColorId = goalColorId;
    }

    public int getImageId() {
      return imageId;
    }

    public int getNameId() {
      return nameId;
    }

    public String getValue() {
      return value;
    }
  }

  private static class Holder {
    TextView name;
    TextView value;
    TextView activityGoal;
    ImageView imageView;
    ColorStateList nameColors;
    ColorStateList valueColors;
    ColorStateList goalColors;
  }
}
