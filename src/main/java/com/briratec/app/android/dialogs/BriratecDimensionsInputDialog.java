package com.briratec.app.android.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.User;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Dialog for entering height, stride or weight. Input is shown in the user's units, but the
 * listener always receives a range-checked metric value.
 */
public class BriratecDimensionsInputDialog extends BriratecInputDialog {
    private ReturnValueListener listener;

    /**
     * Creates a dialog for input of body dimensions like height and weight.
     *
     * @param type         the type of dimension to input (e.g. height, weight, etc...)
     * @param currentSetting the current metric value of the dimension
     * @param listener     that is called when the user finishes entering the
     *                     dimension and it passes validation; receives the metric
     *                     value of the input
     */
    public BriratecDimensionsInputDialog(
            final Context context,
            final DimensionType type,
            final User.Units unitSetting,
            final double currentSetting,
            final ReturnValueListener listener) {

        super(context);
        this.listener = listener;
        // The title fills the type's format string with the unit name chosen by unitSetting.
        setTitle(type.titleFormatter,
                getContext().getString(
                        unitSetting
                                == User.Units.IMPERIAL ? type.titleImperialUnits :
                                type.titleMetricUnits
                )
        );

        switch (type) {
            case HEIGHT:
                setUpHeight(unitSetting, currentSetting);
                break;
            case STRIDE:
                setUpStride(unitSetting, currentSetting);
                break;
            case WEIGHT:
                setUpWeight(unitSetting, currentSetting);
                break;
            // Only logged, so an unhandled type gets no input field from this class.
            default:
                Crashlytics.getInstance().core.logException(new
                        BriratecUnexpectedCodePathException("Unknown DimensionType"));
                break;
        }
    }

    /**
     * Leaves listener unset, for subclasses that build their own contents.
     */
    protected BriratecDimensionsInputDialog(Context context) {
        super(context);
    }

    private void setUpHeight(
            final User.Units unitSetting,
            final double currentSetting){
        if (unitSetting == User.Units.IMPERIAL) {
            //Get the feet and inches components.
            final int[] imperialComponents = WeightsAndMeasuresUtil
                    .getImperialHeightComponents(currentSetting);

            
            // A zero component shows as an empty field rather than "0".
            String mFeetText = imperialComponents[0] == 0 ? "" : String.valueOf(imperialComponents[0]);
            String mInchesText = imperialComponents[1] == 0 ? "" : String.valueOf(imperialComponents[1]);


            //If the user's imperial preference is turned on, set up
            //the dialog with two input fields.
            //Feet input field with a header.
            final EditText feetInput = getNewEditTextFieldWithHeader(getContext()
                    .getString(R.string.LOGIN_FEET), mFeetText);

            //Use the phone keypad for numeric input.
            feetInput.setInputType(InputType.TYPE_CLASS_PHONE);


            feetInput.setText(mFeetText);
            feetInput.setContentDescription(getContext().getString(R.string
                    .set_height_feet_cont_desc));

            //Inches input field with a header.

            final EditText inchesInput = getNewEditTextFieldWithHeader(getContext().getString(R.string.LOGIN_INCHES),
                    //Get the inches text from the calculation above.
                    String.valueOf(mInchesText));

            //Use the phone keypad for numeric input.
            inchesInput.setInputType(InputType.TYPE_CLASS_PHONE);

            inchesInput.setText(mInchesText);
            inchesInput.setContentDescription(getContext().
                    getResources().getString(R.string
                    .set_height_inch_cont_desc));

            setPositiveButton(view -> {
                try {
                    //Get the value entered by the user.
                    final NumberFormat formatter = NumberFormat.getInstance();
                    // Parsing uses the default locale and intValue truncates, so "5.9" becomes 5.
                    // Empty or non-numeric text throws ParseException and leads to the error
                    // dialog.
                    int feet = formatter.parse(feetInput.
                            getText().toString()).intValue();
                    int inches = formatter.parse(inchesInput.
                            getText().toString()).intValue();

                    // Feet must be 1 to 8 and inches 0 to 11, e.g. 5 ft 11 in, before the metric
                    // value is checked against 50 to 274 cm.
                    if (feet >= AndroidConstants.MIN_USER_FEET && feet < AndroidConstants.MAX_USER_FEET
                            && inches < AndroidConstants.MAX_USER_INCHES && inches >= AndroidConstants.MIN_USER_INCHES) {
                        //Convert the user's inputed feet and inches to a metric value.
                        double metricHeight = WeightsAndMeasuresUtil
                                .convertToMetricHeight(feet, inches);

                        // HEIGHT must be between 50cm and 274cm
                        if (metricHeight >= AndroidConstants.MIN_USER_HEIGHT_CM && metricHeight <= AndroidConstants.MAX_USER_HEIGHT_CM) {
                            //Report the metric value to the listener.
                            listener.onValidInputSubmitted(DimensionType.HEIGHT, metricHeight);
                        } else {
                            // Range failures reuse ParseException so one catch shows the same
                            // error dialog.
                            throw new ParseException(null, 0);
                        }
                    } else {
                        throw new ParseException(null, 0);
                    }
                } catch (ParseException e) {
                    // The error dialog is separate, so it stays up while finally dismisses this
                    // one. The user must reopen this dialog to retry.
                    showNumberFormatExceptionDialog(getContext());
                } finally {
                    //Dismiss the dialog no matter what.
                    dismiss();
                }
            });

        } else {
            //Otherwise, if the user's imperial preference is turned off, set
            //up the dialog with a single metric value field input.
            final EditText heightInput = getNewEditTextFieldWithHeader(getContext()
                    .getString(R.string.centimeters_hint), String.valueOf(currentSetting));

            //Use the phone keypad for numeric input.
            heightInput.setInputType(InputType.TYPE_CLASS_PHONE);

            // Zero or negative shows an empty field instead of "0.0". Positive values show as a
            // double, e.g. "170.0".
            if (currentSetting <= 0) heightInput.setText("");
            else heightInput.setText(String.valueOf(currentSetting));

            heightInput.setContentDescription(getContext().getString(R.string.set_centimeter_cont_desc));

            setPositiveButton(view -> {
                try {
                    // parse() reads a leading number and ignores what follows, so "170cm" gives
                    // 170.
                    final double metricHeight = NumberFormat.getInstance()
                            .parse(heightInput.getText().toString()).doubleValue();
                    // HEIGHT must be between 50cm and 274cm
                    if (metricHeight < AndroidConstants.MIN_USER_HEIGHT_CM || metricHeight > AndroidConstants.MAX_USER_HEIGHT_CM) {
                        throw new ParseException(null, 0);
                    } else {
                        //Report the metric value to the listener.
                        listener.onValidInputSubmitted(DimensionType.HEIGHT, metricHeight);
                    }
                } catch (ParseException e) {
                    showNumberFormatExceptionDialog(getContext());
                } finally {
                    //Dismiss the dialog no matter what.
                    dismiss();
                }
            });
        }
    }

    private void setUpStride(
            final User.Units unitSetting,
            final double currentSetting){
        if (unitSetting == User.Units.IMPERIAL) {
            // Get the feet and inches components.
            final int[] imperialComponents = WeightsAndMeasuresUtil
                    .getImperialHeightComponents(currentSetting);

            // Unlike height, zero components appear as "0".
            String mFeetText = String.valueOf(imperialComponents[0]);
            String mInchesText = String.valueOf(imperialComponents[1]);


            //If the user's imperial preference is turned on, set up
            //the dialog with two input fields.
            //Feet input field with a header.
            final EditText feetInput = getNewEditTextFieldWithHeader(getContext()
                    .getString(R.string.LOGIN_FEET), mFeetText);

            //Use the phone keypad for numeric input.
            feetInput.setInputType(InputType.TYPE_CLASS_PHONE);


            feetInput.setText(mFeetText);
            feetInput.setContentDescription(getContext().getString(R.string
                    .set_stride_feet_cont_desc));

            //Inches input field with a header.

            final EditText inchesInput = getNewEditTextFieldWithHeader(
                    getContext().getString(R.string.LOGIN_INCHES),
                    //Get the inches text from the calculation above.
                    String.valueOf(mInchesText));

            //Use the phone keypad for numeric input.
            inchesInput.setInputType(InputType.TYPE_CLASS_PHONE);

            inchesInput.setText(mInchesText);
            inchesInput.setContentDescription(getContext().getString(R.string
                    .set_stride_inch_cont_desc));

            setPositiveButton(view -> {
                try {
                    //Get the value entered by the user.
                    final NumberFormat formatter = NumberFormat.getInstance();
                    int feet = formatter.parse(feetInput.getText().toString()).intValue();

                    // Neither field is range-checked on its own. Negative or large inches pass as
                    // long as the converted total is above 0 and at most 275 cm.
                    int inches = formatter.parse(inchesInput.getText().toString()).intValue();

                    //Convert the user's inputed feet and inches to a metric value.
                    double metricStride = WeightsAndMeasuresUtil.convertToMetricHeight(feet, inches);

                    //Stride must be above 0cm and at most 275cm
                    if (metricStride > 0 && metricStride <= AndroidConstants.MAX_USER_STRIDE_CM) {
                        //Report the metric value to the listener.
                        listener.onValidInputSubmitted(DimensionType.STRIDE, metricStride);
                    } else {
                        throw new ParseException(null, 0);
                    }
                } catch (ParseException e) {
                    showNumberFormatExceptionDialog(getContext());
                } finally {
                    //Dismiss the dialog no matter what.
                    dismiss();
                }
            });

        } else {
            //Otherwise, if the user's imperial preference is turned off, set
            //up the dialog with a single metric value field input.
            final EditText strideInput = getNewEditTextFieldWithHeader(
                    getContext().getString(R.string.centimeters_hint),
                    String.valueOf(currentSetting));

            //Use the phone keypad for numeric input.
            strideInput.setInputType(InputType.TYPE_CLASS_PHONE);

            // Shows the setting even when it is zero, e.g. "0.0".
            strideInput.setText(String.valueOf(currentSetting));
            strideInput.setContentDescription(getContext().getString(R.string.set_stride_cm_cont_desc));

            setPositiveButton(view -> {
                try {
                    final double metricStride = NumberFormat.getInstance()
                            .parse(strideInput.getText().toString()).doubleValue();
                    // Stride must be above 0cm and at most 275cm
                    if (metricStride <= 0 || metricStride > AndroidConstants.MAX_USER_STRIDE_CM) {
                        throw new ParseException(null, 0);
                    } else {
                        //Report the metric value to the listener.
                        listener.onValidInputSubmitted(DimensionType.STRIDE, metricStride);
                    }
                } catch (ParseException e) {
                    showNumberFormatExceptionDialog(getContext());
                } finally {
                    dismiss();
                }
            });
        }
    }

    private void setUpWeight(
            final User.Units unitSetting,
            final double currentSetting){
        // The stored weight is metric. For imperial users it is converted for display only.
        double weight = currentSetting;
        String weightText = "";

        // If conversion fails, it is logged and the field starts empty.
        try {
            if (unitSetting == User.Units.IMPERIAL) {
                weight = WeightsAndMeasuresUtil.convertToImperialWeight(weight);
            }
            // Zero or negative leaves the field empty.
            if (weight > 0) {
                weightText = String.valueOf(weight);
            }
        } catch (ParseException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        final EditText weightInputField = getNewEditTextField(0, R.drawable.icon_scale);
            weightInputField.setInputType(InputType.TYPE_CLASS_PHONE);
        weightInputField.setText(weightText);
        // Puts the cursor after the prefilled text so typing appends to it.
        weightInputField.setSelection(weightText.length());
        weightInputField.setContentDescription(getContext().getString(R.string.set_weight_cont_desc));

        setPositiveButton(view -> {
            try {
                // Entered in the user's units and converted to metric first, so the 22 to 295 kg
                // limits apply to both unit settings.
                final double enteredWeight = NumberFormat.getInstance().parse(weightInputField
                        .getText().toString()).doubleValue();

                double metricWeight;
                if (unitSetting == User.Units.IMPERIAL) {
                    metricWeight = WeightsAndMeasuresUtil.convertToMetricWeight(enteredWeight);
                } else {
                    metricWeight = enteredWeight;
                }
                // WEIGHT must be between 22kg and 295kg
                if (metricWeight < AndroidConstants.MIN_USER_WEIGHT_KG || metricWeight > AndroidConstants.MAX_USER_WEIGHT_KG) {
                    throw new ParseException(null, 0);
                } else {
                    //Report the metric value to the listener.
                    listener.onValidInputSubmitted(DimensionType.WEIGHT, metricWeight);
                }

            } catch (ParseException e) {
                showNumberFormatExceptionDialog(getContext());
            } finally {
                dismiss();
            }
        });
    }

    /**
     * Warning-style dialog with one generic message, shown for both unparsable text and
     * out-of-range values.
     */
    private void showNumberFormatExceptionDialog(Context context){
        final BriratecInfoDialog dialog = new BriratecInfoDialog(context);
        dialog.setWarningMode();
        dialog.setMessage(R.string.number_format_exception);
        dialog.show();
    }

    public interface ReturnValueListener {
        void onValidInputSubmitted(DimensionType type, double value);
    }

    /**
     * Each type holds string resources for the title format, the imperial unit name and the metric
     * unit name.
     */
    public enum DimensionType {
        HEIGHT(R.string.enter_height, R.string.feet_and_inches, R.string.centimeters),
        WEIGHT(R.string.enter_weight, R.string.pounds, R.string.kilograms),
        STRIDE(R.string.enter_stride, R.string.feet_and_inches, R.string.centimeters);

        final int titleFormatter;
        final int titleImperialUnits;
        final int titleMetricUnits;

        DimensionType(int titleFormatter, int titleImperialUnits, int titleMetricUnits) {
            this.titleFormatter = titleFormatter;
            this.titleImperialUnits = titleImperialUnits;
            this.titleMetricUnits = titleMetricUnits;
        }
    }
}
