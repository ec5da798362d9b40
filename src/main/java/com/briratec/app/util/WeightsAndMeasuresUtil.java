/*
 * Converts between metric and imperial units for distance, height, weight and fluid volume with
 * fixed factors. It also gives a user's distance goal in the units their profile displays. The
 * height and weight conversions round by formatting the value with DecimalFormat and parsing it
 * back, which is why they declare ParseException.
 */
package com.briratec.app.util;

import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class WeightsAndMeasuresUtil {
    // some constants
    private final static double KM_TO_MI = 0.621371;
    private final static double CM_TO_IN = 0.393701;
    private final static double KG_TO_LB = 2.20462;
    private final static double ML_TO_FL_OZ = 0.0338135;


    public static double convertToImperialMiles(double km) {
        return km * KM_TO_MI;
    }

    public static double convertToImperialInches(double cm) {
        return cm * CM_TO_IN;
    }


    /**
     * Truncates to whole inches before splitting into feet and inches, e.g. 180cm is 70.87in, so
     * 70, giving {5, 10}.
     */
    public static int[] getImperialHeightComponents(double cm) {
        int[] arr = new int[2];
        int inches = (int) convertToImperialInches(cm);

        arr[0] = inches / 12;
        arr[1] = inches % 12;

        return arr;
    }

    public static double convertToMetricCentimeters(double in) throws ParseException {
        double cm = in / CM_TO_IN;
        // Rounds to at most two decimals; the formatter and NumberFormat.getInstance() both use
        // the default locale, so the decimal separator written is the one parsed back.
        DecimalFormat df = new DecimalFormat("#.##");
        String formatted = df.format(cm);
        Number num = NumberFormat.getInstance().parse(formatted);

        return num.doubleValue();
    }

    public static double convertToMetricHeight(int feet, int inches) throws ParseException {
        // E.g. 5 feet 10 inches is 70 inches, and 70 / 0.393701 ≈ 177.7999, formatted as "177.8"
        // and returned as 177.8.
        int totalInches = feet * 12 + inches;
        double cm = totalInches / CM_TO_IN;
        DecimalFormat df = new DecimalFormat("#.##");
        String formatted = df.format(cm);

        Number num = NumberFormat.getInstance().parse(formatted);
        return num.doubleValue();
    }

    public static double convertToImperialWeight(double kg) throws ParseException {
        // Keeps only one decimal, e.g. 70kg is 154.3234lb, returned as 154.3.
        DecimalFormat df = new DecimalFormat("#.#");
        String formatted = df.format(kg * KG_TO_LB);
        Number num = NumberFormat.getInstance().parse(formatted);

        return num.doubleValue();
    }

    public static double convertToMetricWeight(double lb) throws ParseException{
        double kg = lb / KG_TO_LB;
        DecimalFormat df = new DecimalFormat("#.##");
        String formatted = df.format(kg);
        Number num = NumberFormat.getInstance().parse(formatted);

        return num.doubleValue();
    }

    public static double convertToMilliliters(double fl_oz) {
        return fl_oz / ML_TO_FL_OZ;
    }

    public static double convertToFluidOunces(double ml) {
        return ml * ML_TO_FL_OZ;
    }

    public static double convertToMetricKm(double mi) {
        return mi / KM_TO_MI;
    }

    public static double getConvertedGoalDistance(User user) {
        // The stored goal is treated as kilometres and converted to miles only for imperial
        // display; otherwise it is returned unchanged.
        double goalDistance = user.getGoal(Goal.Category.DISTANCE);

        if (user.getProfile().getDisplayUnits() == User.Units.IMPERIAL) {
            goalDistance = convertToImperialMiles(goalDistance);
        }

        return goalDistance;
    }
}
