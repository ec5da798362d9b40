/*
 * Keeps a gem balance made of three parts: the last server state, numbered local transactions
 * waiting for the server, and MYLAND amounts not yet turned into transactions. getSyncData turns
 * the MYLAND amounts into transactions and builds the message. gemsSynced drops the sent
 * transactions once the server accepts them, and updateGems replaces the server state and drops
 * transactions up to the server's transaction id. getGems adds the three parts with clamping,
 * while the add and spend clamps keep totals within int range and keep spending within what was
 * accumulated. Public methods are synchronized on the instance.
 */
package com.briratec.app.model;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GemsData implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final String TAG = "GemsData";

  /**
   * MAX_SIZE has no source name, so transactions of that type are left out of sync messages.
   */
  public static enum Type {
    MYLAND,
    IN_APP_PURCHASE,
    DISABLE_ADS,
    TAPJOY,
    MAX_SIZE,
  }

  /**
   * Serves three roles: the server state, the totals of pending transactions, and the unsent
   * MYLAND amounts.
   */
  private static class GemCounts implements Serializable {
    private static final long serialVersionUID = 1L;

    public GemCounts() {
      resetCounts();
    }

    public int accumulated;
    public int spent;
    public int transactionID;

    public void resetCounts() {
      this.accumulated = 0;
      this.spent = 0;
      this.transactionID = 0;
    }
  }

  private static class GemsTransaction implements Serializable {
    private static final long serialVersionUID = 1L;

    public GemsTransaction(int transactionID, int accumulated, int spent, Type type) {
      gems.transactionID = transactionID;
      gems.accumulated = accumulated;
      gems.spent = spent;
      this.type = type;
    }

    public final GemCounts gems = new GemCounts();
    public final Type type;
  }

  // If true, the gemsState field has meaningful data
  private boolean hasGemsState = false;

  private final GemCounts gemsState = new GemCounts();
  private final GemCounts mylandSource = new GemCounts();
  /**
   * transactionID here is the last id handed out, and accumulated and spent are the sums over the
   * transactions list.
   */
  private final GemCounts gemsTransactionsUpdate = new GemCounts();
  private final List<GemsTransaction> transactions = new ArrayList<>();
  /**
   * Holds the transactions in the last sync message; a non-empty list means a sync is in flight.
   */
  private final List<GemsTransaction> syncingTransactions = new ArrayList<>();

  /**
   * The new transaction takes the next id after the last one issued and clamped amounts, and its
   * amounts join the pending totals.
   */
  private void addGemsTransaction(Type type, int accumulated, int spent) {
    GemsTransaction newTransaction =
        new GemsTransaction(gemsTransactionsUpdate.transactionID + 1, getAddAmount(accumulated), getSpendAmount(spent),
            type);
    transactions.add(newTransaction);
    gemsTransactionsUpdate.transactionID = newTransaction.gems.transactionID;
    gemsTransactionsUpdate.accumulated += newTransaction.gems.accumulated;
    gemsTransactionsUpdate.spent += newTransaction.gems.spent;
  }

  /**
   * Adds right's net to left, keeping the result between 0 and Integer.MAX_VALUE for a
   * non-negative left: left 5 with net -8 gives 0.
   */
  private int applyGems(int left, GemCounts right) {
    int right_gems = right.accumulated - right.spent;
    if (right_gems < 0) {
      if (left + right_gems < 0) {
        right_gems = -left;
      }
    } else {
      if (Integer.MAX_VALUE - left < right_gems) {
        right_gems = Integer.MAX_VALUE - left;
      }
    }
    return left + right_gems;
  }

  /**
   * Caps an addition so the accumulated sum over all three counters stays within int: with that
   * sum at Integer.MAX_VALUE - 10, adding 50 gives 10.
   */
  private int getAddAmount(int amount) {
    if (amount <= 0) {
      return 0;
    }

    long longAmount = 0;
    longAmount += gemsState.accumulated;
    longAmount += gemsTransactionsUpdate.accumulated;
    longAmount += mylandSource.accumulated;

    if (longAmount >= Integer.MAX_VALUE) {
      return 0;
    } else if (Integer.MAX_VALUE - longAmount < amount) {
      return (int) (Integer.MAX_VALUE - longAmount);
    }
    return amount;
  }

  private int getFirstTransactionID() {
    if (transactions.size() == 0) {
      return gemsState.transactionID;
    }
    return transactions.get(0).gems.transactionID;
  }

  private static String getGemsSource(Type t) {
    switch (t) {
      case MYLAND:
        return "MYLAND";
      case IN_APP_PURCHASE:
        return "IN_APP_PURCHASE";
      case DISABLE_ADS:
        return "DISABLE_ADS";
      case TAPJOY:
        return "TAPJOY";
      default:
        return null;
    }
  }

  /**
   * Caps a spend so total spent stays within int and never exceeds total accumulated: with
   * accumulated 100 and spent 90, a request of 30 passes as 10.
   */
  private int getSpendAmount(int amount) {
    if (amount <= 0) {
      return 0;
    }

    long accumulated = 0;
    accumulated += gemsState.accumulated;
    accumulated += gemsTransactionsUpdate.accumulated;
    accumulated += mylandSource.accumulated;

    long spent = 0;
    spent += gemsState.spent;
    spent += gemsTransactionsUpdate.spent;
    spent += mylandSource.spent;

    if (spent >= accumulated) {
      return 0;
    }

    long longAmount = amount;
    if (spent < Integer.MAX_VALUE) {
      if (Integer.MAX_VALUE - spent < amount) {
        longAmount = Integer.MAX_VALUE - spent;
      }
    } else {
      longAmount = 0;
    }

    if (longAmount + spent > accumulated) {
      longAmount = accumulated - spent;
    }

    return (int) longAmount;
  }

  /**
   * Unknown ids are ignored. A removed transaction leaves the pending totals, and if its id is
   * newer than the server state, its amounts and id are folded into the server state so the
   * balance does not change.
   */
  private void removeGemsTransaction(int id) {
    GemsTransaction toRemove = null;
    for (GemsTransaction t : transactions) {
      if (t.gems.transactionID == id) {
        toRemove = t;
        break;
      }
    }
    if (toRemove != null) {
      gemsTransactionsUpdate.accumulated -= toRemove.gems.accumulated;
      gemsTransactionsUpdate.spent -= toRemove.gems.spent;
      if (gemsState.transactionID < toRemove.gems.transactionID) {
        gemsState.accumulated += toRemove.gems.accumulated;
        gemsState.spent += toRemove.gems.spent;
        gemsState.transactionID = toRemove.gems.transactionID;
      }
      transactions.remove(toRemove);
    }
  }

  /**
   * Only MYLAND is counted; other types are ignored.
   */
  public synchronized void addGems(int numGems, Type t) {
    switch (t) {
      case MYLAND: {
        numGems = getAddAmount(numGems);
        mylandSource.accumulated += numGems;
        break;
      }
      default:
        break;
    }
  }

  /**
   * On failure the transactions stay pending and are sent again by the next getSyncData. Either
   * way the in-flight list is emptied.
   */
  public synchronized void gemsSynced(boolean wasSynced) {
    if (wasSynced) {
      for (GemsTransaction t : syncingTransactions) {
        removeGemsTransaction(t.gems.transactionID);
      }
    }
    syncingTransactions.clear();
  }

  /**
   * Get the current gem balance
   *
   * @return The effective server balance with any pending transactions applied
   */
  public synchronized int getGems() {
    // Without a server state only the local parts count, starting from 0.
    int retVal = 0;
    if (hasGemsState) {
      retVal = applyGems(retVal, gemsState);
    }
    retVal = applyGems(retVal, gemsTransactionsUpdate);
    retVal = applyGems(retVal, mylandSource);
    return retVal;
  }

  /**
   * Get the JSON to sync to the server
   * @return the currency message with the pending gem transactions
   */
  public synchronized JSONObject getSyncData() {
    // Unsent MYLAND amounts become numbered transactions first, so they get ids and can be removed
    // once acknowledged.
    // They leave mylandSource before the clamps in addGemsTransaction count them, so they count once.
    if (mylandSource.accumulated > 0) {
      int accumulated = mylandSource.accumulated;
      mylandSource.accumulated = 0;
      addGemsTransaction(Type.MYLAND, accumulated, 0);
    }
    if (mylandSource.spent > 0) {
      int spent = mylandSource.spent;
      mylandSource.spent = 0;
      addGemsTransaction(Type.MYLAND, 0, spent);
    }
    // The in-flight list is rebuilt from the transactions actually written, so a transaction whose
    // JSON failed is not removed on acknowledgement.
    JSONArray sources = new JSONArray();
    syncingTransactions.clear();
    int totalAccumulated = 0;
    int totalSpent = 0;
    for (GemsTransaction t : transactions) {
      String source = getGemsSource(t.type);
      if (source != null) {
        try {
          JSONObject json = new JSONObject();
          json.put("source", source);
          json.put("accumulated", t.gems.accumulated);
          json.put("spent", t.gems.spent);
          json.put("txnId", t.gems.transactionID);
          totalAccumulated += t.gems.accumulated;
          totalSpent += t.gems.spent;
          sources.put(json);
          syncingTransactions.add(t);
        } catch (JSONException e) {
          Log.e(TAG, "Exception in getSyncData()", e);
          Crashlytics.getInstance().core.logException(e);
        }
      }
    }
    JSONObject gems = new JSONObject();
    JSONObject currency = new JSONObject();
    JSONObject retVal = new JSONObject();
    try {
      gems.put("sources", sources);
      gems.put("totalAccumulated", totalAccumulated);
      gems.put("totalSpent", totalSpent);
      currency.put("gems", gems);
      retVal.put("currency", currency);
    } catch (JSONException e) {
      Log.e(TAG, "Exception in getSyncData() part 2", e);
      Crashlytics.getInstance().core.logException(e);
    }
    return retVal;
  }

  /**
   * True only when no sync is in flight and there are pending or unsent amounts.
   */
  public synchronized boolean needsSync() {
    return syncingTransactions.size() <= 0
        && (gemsTransactionsUpdate.accumulated > 0 || gemsTransactionsUpdate.spent > 0 || mylandSource.accumulated > 0 || mylandSource.spent > 0);
  }

  /**
   * Only MYLAND spends are counted, clamped by getSpendAmount.
   */
  public synchronized void removeGems(int numGems, Type t) {
    switch (t) {
      case MYLAND: {
        numGems = getSpendAmount(numGems);
        mylandSource.spent += numGems;
        break;
      }
      default:
        break;
    }
  }

  /**
   * Expects an object holding a gems object with accumulated, spent and txnId. Returns false when
   * parsing fails.
   */
  public synchronized boolean updateGems(String data) {
    boolean retVal = true;
    try {
      JSONObject o = new JSONObject(data);
      o = o.getJSONObject("gems");
      if (o != null) {
        boolean hadGemsState = hasGemsState;
        int balanceBefore = getGems();
        gemsState.accumulated = o.getInt("accumulated");
        gemsState.spent = o.getInt("spent");
        gemsState.transactionID = o.getInt("txnId");
        hasGemsState = true;
        // Transactions up to the server id are already in the server totals. Their ids are not
        // newer than the server state, so removing them folds nothing in.
        for (int i = getFirstTransactionID(); i <= gemsState.transactionID; ++i) {
          removeGemsTransaction(i);
        }
        // Keeps new transaction ids after the server id, so they are not mistaken for acknowledged
        // ones.
        if (gemsTransactionsUpdate.transactionID < gemsState.transactionID) {
          gemsTransactionsUpdate.transactionID = gemsState.transactionID;
        }
        int balanceChange = getGems() - balanceBefore;
      } else {
        retVal = false;
      }
    } catch (JSONException e) {
      Crashlytics.getInstance().core.logException(e);
      retVal = false;
    }
    return retVal;
  }
}
