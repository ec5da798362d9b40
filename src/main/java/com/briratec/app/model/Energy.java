/*
 * Keeps an energy balance made of created, consumed and earned amounts, whose total is created
 * minus consumed plus earned. Created energy comes from cumulative walking, running and stair
 * totals. updatePebbleCreatedEnergy turns each new set of totals into increments against the last
 * totals it saw, and updateCreatedEnergy weights those increments and adds them. The balance can
 * be read from JSON and written out as JSON together with a data version.
 */
package com.briratec.app.model;

import android.util.Log;

import com.briratec.rest.ServerConstants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Energy implements Serializable {

    private static final String TAG = "Energy";

    /**
     * Weights per unit are walking 1, running 5 and stairs 10, so 10 walking, 3 running and 2
     * stairs create 10 + 15 + 20 = 45.
     */
    private static final int ENERGY_RUN_MULTIPLIER = 5;
    private static final int ENERGY_STAIR_MULTIPLIER = 10;

    private long created;
    private long consumed;
    private long earned;
    private String dataVersion = ServerConstants.ACTIVITY_DATA_VERSION;
    private int lastWalking;
    private int lastRunning;
    private int lastStairs;

    public Energy() {
        super();
        created = 0;
        consumed = 0;
        earned = 0;
    }

    public Energy(long created, long consumed, long earned) {
        super();
        this.created = created;
        this.consumed = consumed;
        this.earned = earned;
    }

    /**
     * Absent keys leave the value at 0. If a read fails, the values read before it are kept and
     * the error is only logged.
     */
    public Energy(JSONObject src) {
        this();
        try {
            if (src.has("energyCreated")) {
                created = src.getInt("energyCreated");
            }
            if (src.has("energyConsumed")) {
                consumed = src.getInt("energyConsumed");
            }
            if (src.has("energyEarned")) {
                earned = src.getInt("energyEarned");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception in constructor", e);
        }
    }

    // adds positive walking, running and stair amounts to the created energy
    private void updateCreatedEnergy(int newWalkingEnergy, int newRunningEnergy, int newStairEnergy) {

        // Non-positive amounts are skipped, so a counter that dropped adds nothing instead of
        // subtracting.
        if (newWalkingEnergy > 0) {
            created += newWalkingEnergy;
        }

        if (newRunningEnergy > 0) {
            created += newRunningEnergy * ENERGY_RUN_MULTIPLIER;
        }

        if (newStairEnergy > 0) {
            created += newStairEnergy * ENERGY_STAIR_MULTIPLIER;
        }
    }

    // used to keep track of pedometer energy based on totals of walking, running and stairs
    public void updatePebbleCreatedEnergy(int totalWalkingEnergy, int totalRunningEnergy, int totalStairEnergy) {

        // incremental changes in values
        final int newWalkingEnergy = totalWalkingEnergy - lastWalking;
        final int newRunningEnergy = totalRunningEnergy - lastRunning;
        final int newStairEnergy = totalStairEnergy - lastStairs;

        // process new incremental changes
        updateCreatedEnergy(newWalkingEnergy, newRunningEnergy, newStairEnergy);

        // save latest values for next round
        lastWalking = totalWalkingEnergy;
        // The totals are stored even when they fell, so after walking drops from 130 to 20 the
        // next increase counts from 20, not 130.
        lastRunning = totalRunningEnergy;
        lastStairs = totalStairEnergy;
    }

    /**
     * There is no sign check, so a negative amount lowers earned.
     */
    public void earnEnergy(int redeemedAmount) {
        earned += redeemedAmount;
    }

    public void consumeEnergy(int spentAmount) {
        consumed += spentAmount;
    }

    public void resetEnergy() {
        created = 0;
        consumed = 0;
        earned = 0;
    }

    /**
     * Rebuilds created from the given totals plus the last stored totals. If the result is below
     * the old value, consumed drops by the same difference so getTotalEnergy is unchanged: created
     * falling from 100 to 70 lowers consumed by 30.
     */
    public void setCreatedEnergy(int totalWalkingEnergy, int totalRunningEnergy, int totalStairEnergy) {
        final long oldCreated = created;
        created = 0;
        updateCreatedEnergy(totalWalkingEnergy, totalRunningEnergy, totalStairEnergy);
        updateCreatedEnergy(lastWalking, lastRunning, lastStairs);
        final boolean energyLost = created < oldCreated;
        if (energyLost) {
            // take the lost created energy out of the consumed energy
            final long difference = oldCreated - created;
            consumed -= difference;
        }
    }

    public long getTotalEnergy() {
        return created - consumed + earned;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getConsumed() {
        return consumed;
    }

    public void setConsumed(long consumed) {
        this.consumed = consumed;
    }

    public long getEarned() {
        return earned;
    }

    public void setEarned(long earned) {
        this.earned = earned;
    }

    public String getDataVersion() {
        return this.dataVersion;
    }

    public void setDataVersion(String dataVersion) {
        this.dataVersion = dataVersion;
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("dataVersion", dataVersion).put("created", created).put("consumed", consumed)
                .put("earned", earned);
    }
}
