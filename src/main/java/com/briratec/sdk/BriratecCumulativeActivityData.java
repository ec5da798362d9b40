package com.briratec.sdk;

// Wrapper for all activity data storage
public class BriratecCumulativeActivityData {
    private BriratecDateTime utc;
    private BriratecActivityData cumulativeTotal; // Activity score for the entire period.
    private BriratecActivityMinute[] minutes; // Per-minute activity scores for the period.

    private BriratecCumulativeActivityData() {
    }

    /**
     * Nothing is checked for null, and the caller's minutes array is kept rather than copied.
     */
    public BriratecCumulativeActivityData(BriratecDateTime utc, BriratecActivityData cumulativeTotal, BriratecActivityMinute[] minutes) {
        this.utc = utc;
        this.cumulativeTotal = cumulativeTotal;
        this.minutes = minutes;
    }

    /**
     * Returns the utc time of this data.
     *
     * @return utc time
     */
    public BriratecDateTime getUtc() {
        return utc;
    }

    /**
     * Returns the activity data for the whole period. For a list of activity data for sequential minutes
     * in this period, call {@link #getMinutes()}.
     *
     * @return activity total for this period
     */
    public BriratecActivityData getCumulativeTotal() {
        return cumulativeTotal;
    }

    /**
     * Returns the held array, so any change a caller makes to it is visible here.
     */
    public BriratecActivityMinute[] getMinutes() {
        return minutes;
    }

    // Stringified form for debugging
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Needs utc and cumulativeTotal to be non-null. Only minutes may be null, and it is
        // printed as " null".
        stringBuilder.append(this.utc.toString())
                .append(" ")
                .append(this.cumulativeTotal.toString())
                .append(" Mins:");
        if (this.minutes != null) {
            for (BriratecActivityMinute minute : this.minutes) {
                // Prints only each minute's UTC time followed by a comma. Its activity values are
                // left out.
                stringBuilder.append(minute.getUtcTime().toString())
                        .append(",");
            }
        } else {
            stringBuilder.append(" null");
        }
        return stringBuilder.toString();
    }
}
