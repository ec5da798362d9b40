package com.briratec.sdk;

import android.util.Log;

import com.briratec.rest.User;
import com.briratec.sdk.data.HeartRateMode;
import com.briratec.sdk.data.Language;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for storing user information of the currently logged on user.
 */
public class BriratecUserProfile implements Serializable {

    /**
     * The minimum age for users.
     */
    public static final int MINIMUM_AGE = 13;
    private static final long serialVersionUID = 3L;
    private final String firstName;
    private final String lastName;
    private final double weightKg;
    private final double heightCm;
    private final double strideCm;
    private final int displayImperial;
    private final BriratecAlarm[] enabledJournals;
    private final int heartRateSetting;
    private final boolean hasFitSettings;
    private final FitSettings fitSettings;
    private final Language language;
    private final String customField;
    private final User.Gender gender;
    private final BriratecDate birthday;
    private static final String TAG = "BriratecUserProfile";

    private BriratecUserProfile(Builder builder) {
        firstName = builder.firstName;
        lastName = builder.lastName;
        weightKg = builder.weight;
        heightCm = builder.height;
        strideCm = builder.strideLength;
        gender = builder.gender;
        // Units are stored as their service id and turned back by User.Units.fromServiceId in
        // getDisplayUnits() and edit(). The two must stay inverse.
        displayImperial = builder.units.serviceId();
        language = builder.language;
        enabledJournals = builder.enabledJournals;
        // The mode is stored as its ordinal and read back through HeartRateMode.values().
        // Reordering or inserting constants changes which mode a stored or serialized profile maps
        // to.
        heartRateSetting = builder.heartRateMode.ordinal();
        // hasFitSettings is derived here and nowhere else. It is true exactly when parsing
        // produced a FitSettings, and equals() and hashCode() both use it.
        hasFitSettings = builder.fitSettings != null;
        fitSettings = builder.fitSettings;
        customField = builder.custom;
        if (builder.birthday != null) {
            // Only a non-null birthday is checked, so a profile without one always builds. Failing
            // the check makes build() throw IllegalStateException instead of returning a profile.
            if (getAge(builder.birthday.toDate()) < MINIMUM_AGE) {
                throw new IllegalStateException("Users must be at least " + MINIMUM_AGE + " years old.");
            }    
        }
        birthday = builder.birthday;
    }

    @SuppressWarnings("unused")
    private BriratecUserProfile() {
        firstName = "test";
        lastName = "test";
        weightKg = 150;
        heightCm = 66;
        strideCm = 20;
        displayImperial = 1;
        enabledJournals = null;
        heartRateSetting = HeartRateMode.getDefault().ordinal();
        hasFitSettings = false;
        fitSettings = null;
        language = Language.BRIRATEC_LANG_ENGLISH_US;
        customField = "";
        gender = User.Gender.FEMALE;
        birthday = null;
    }

    @Override
    public String toString() {
        String userString;
        userString = firstName + " " + lastName + " " + " W: " + weightKg +" kg, H: "
                + heightCm + " cm., Stride: " + strideCm + " cm.,  Imperial " + displayImperial
                +", HrMode: " + HeartRateMode.values()[heartRateSetting]
                +", Lang: " + language + ", Birthday: " + birthday + " ";

        String enabledJournalsString = "{";
        // Null entries are left out of the list, but the count printed below still includes them.
        for (int i = 0; enabledJournals != null && i < enabledJournals.length; i++) {
            if (enabledJournals[i] != null) {
                if (i != 0) {
                    enabledJournalsString += ", ";
                }
                enabledJournalsString += enabledJournals[i].getType().name();
            }
        }

        enabledJournalsString += "}";
        userString += ", numEnabledJournals: " + getNumEnabledJournals()
                + ", enabledJournals: " + enabledJournalsString;

        if (fitSettings != null) {
            userString += ", fitTenacityGoal: " + fitSettings.getFitTenacityGoal()
                    + ", fitIntensityGoal: " + fitSettings.getFitIntensityGoal()
                    + ", fitIntensityMinutes: " + fitSettings.getFitIntensityMinutes()
                    + ", fitIntensityThreshold: " + fitSettings.getFitIntensityThreshold()
                    + ", fitIntensityIdleMinutes: " + fitSettings.getFitIntensityIdleMinutes()
                    + ", fitFrequencyGoal: " + fitSettings.getFitFrequencyGoal()
                    + ", fitFrequencyMinutes: " + fitSettings.getFitFrequencyMinutes()
                    + ", fitFrequencyIntervalMinutes: " + fitSettings.getFitFrequencyIntervalMinutes()
                    + ", fitFrequencySegments: " + fitSettings.getFitFrequencySegments();
        }
        return userString;
    }

    @Override
    @SuppressWarnings("CompareToZero")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BriratecUserProfile briratecUserProfile = (BriratecUserProfile) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the doubleToLongBits values used in hashCode().
        if (Double.compare(briratecUserProfile.weightKg, weightKg) != 0) return false;
        if (Double.compare(briratecUserProfile.heightCm, heightCm) != 0) return false;
        if (Double.compare(briratecUserProfile.strideCm, strideCm) != 0) return false;
        if (displayImperial != briratecUserProfile.displayImperial) return false;
        if (heartRateSetting != briratecUserProfile.heartRateSetting) return false;
        if (hasFitSettings != briratecUserProfile.hasFitSettings) return false;
        if (!firstName.equals(briratecUserProfile.firstName)) return false;
        if (!lastName.equals(briratecUserProfile.lastName)) return false;
        if (language != briratecUserProfile.language) return false;
        if (!customField.equals(briratecUserProfile.customField)) return false;
        if (gender != briratecUserProfile.gender) return false;
        if (birthday != null ? !birthday.equals(briratecUserProfile.birthday) : briratecUserProfile.birthday != null) return false;
        if (!Arrays.equals(enabledJournals, briratecUserProfile.enabledJournals)) return false;
        return !(fitSettings != null ? !fitSettings.equals(briratecUserProfile.fitSettings) : briratecUserProfile.fitSettings != null);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = firstName.hashCode();
        result = 31 * result + lastName.hashCode();
        // This folds the 64 bits of the double into an int by XOR-ing its high and low halves, the
        // same way Double.hashCode does.
        temp = Double.doubleToLongBits(weightKg);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(heightCm);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(strideCm);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + displayImperial;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + heartRateSetting;
        result = 31 * result + customField.hashCode();
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (birthday != null ? birthday.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(enabledJournals);
        result = 31 * result + (hasFitSettings ? 1 : 0);
        result = 31 * result + (fitSettings != null ? fitSettings.hashCode() : 0);
        return result;
    }

    /**
     * Gets the first name field.
     * @return The first name of the user, or "" if unset by the user.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Gets the last name field.
     * @return The last name of the user, or "" if unset by the user.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Gets the weight field.
     * @return The weight of the user in kilograms, or {@code 0.0} if unset. Note that this value
     * is default valued until {@link com.briratec.sdk.BriratecUserProfile.Builder#weight(double)}
     * is called.
     */
    public double getWeightKg() {
        return weightKg;
    }

    /**
     * Gets the height field.
     * @return The height of the user in centimeters, or {@code 0.0} if unset. Note that this value
     * is default valued until {@link com.briratec.sdk.BriratecUserProfile.Builder#height(double)} is
     * called.
     */
    public double getHeightCm() {
        return heightCm;
    }

    /**
     * Gets the heart rate setting field.
     * @return The {@link HeartRateMode} for displaying.
     */
    public HeartRateMode getHeartRateSetting() {
        return HeartRateMode.values()[heartRateSetting];
    }

    /**
     * Gets the stride length field.
     * @return The stride length of the user in centimeters, or {@code 0.0} if unset. Note that
     * this value is default valued until
     * {@link com.briratec.sdk.BriratecUserProfile.Builder#strideLength(double)} is called.
     */
    public double getStrideCm() {
        return strideCm;
    }

    /**
     * Gets the user gender field.
     * @return This user's {@link com.briratec.rest.User.Gender}.
     * @see com.briratec.sdk.BriratecUserProfile.Builder#gender(User.Gender)
     */
    public User.Gender getGender() { return gender; }

    /**
     * Gets the user birthday.
     * @return This user's birthday, or {@code null} if unset.
     */
    public BriratecDate getBirthday() {
        return birthday;
    }

    /**
     * Gets the user display units field.
     * @return This user's {@link com.briratec.rest.User.Units}.
     * @see com.briratec.sdk.BriratecUserProfile.Builder#units(User.Units)
     */
    public User.Units getDisplayUnits() {
        return User.Units.fromServiceId(displayImperial);
    }

    /**
     * Gets the user custom field.
     * @return The custom field the user has set for this value, or "" if unmodified by the user.
     */
    public String getCustomField() {
        return customField;
    }

    /**
     * Gets the user language field.
     * @return This user's language field.
     */
    public Language getLanguage() { return language; }

    /**
     * Allows the editing of `this` BriratecUserProfile.
     * @return Returns a {@link com.briratec.sdk.BriratecUserProfile.Builder} object with all
     * parameters set to the value they currently are.
     */
    public Builder edit() {
        // Every stored value goes back through the Builder setters, so build() on the result
        // re-runs the minimum age check.
        final Builder builder = new Builder()
                .firstName(firstName)
                .lastName(lastName)
                .weight(weightKg)
                .height(heightCm)
                .strideLength(strideCm)
                .gender(gender)
                .units(User.Units.fromServiceId(displayImperial))
                .language(language)
                .heartRateMode(HeartRateMode.values()[heartRateSetting])
                .custom(customField)
                .birthday(birthday)
                .enabledJournals(enabledJournals);
        // The Builder only accepts fit settings as JSON, so the parsed object is copied straight
        // into the field to keep it without re-parsing.
        builder.fitSettings = this.fitSettings;
        return builder;
    }

    /**
     * Creates a FitSettings object from a JSON of fitness settings.
     * @param json The JSON containing the settings to extract.
     * @return A FitSettings object, or {@code null} if the JSON is null or cannot be parsed.
     */
    private static FitSettings parseFitSettings(JSONObject json) {
        FitSettings fitSettings = null;
        try {
            if (json != null) {
                final JSONObject data = json.getJSONObject("data");
                final JSONObject attributes = data.getJSONObject("attributes");
                final long fitTenacityGoal =
                        Integer.valueOf(attributes.getInt("tenacity_goal")).longValue();
                final long fitIntensityGoal =
                        Integer.valueOf(attributes.getInt("intensity_goal")).longValue();
                // byteValue() keeps only the low 8 bits, so values above 127 wrap around. For
                // example, 200 becomes -56.
                final byte fitIntensityThreshold =
                        Integer.valueOf(attributes.getInt("intensity_threshold")).byteValue();
                final byte fitIntensityMinutes =
                        Integer.valueOf(attributes.getInt("intensity_minutes")).byteValue();
                final byte fitIntensityIdleMinutes =
                        Integer.valueOf(attributes.getInt("intensity_idle_minutes")).byteValue();
                // shortValue() keeps only the low 16 bits. For example, 40000 becomes -25536.
                final short fitFrequencyGoal =
                        Integer.valueOf(attributes.getInt("frequency_goal")).shortValue();
                final short fitFrequencyMinutes =
                        Integer.valueOf(attributes.getInt("frequency_minutes")).shortValue();
                final byte fitFrequencyIntervalMinutes =
                        Integer.valueOf(attributes.getInt("frequency_interval_minutes"))
                                .byteValue();
                final byte fitFrequencySegments =
                        Integer.valueOf(attributes.getInt("frequency_segments")).byteValue();

                // The constructor takes intensity minutes before intensity threshold, which is the
                // reverse of the field order. The arguments here follow the parameter order.
                fitSettings = new FitSettings(fitTenacityGoal,
                        fitIntensityGoal,
                        fitIntensityMinutes,
                        fitIntensityThreshold,
                        fitIntensityIdleMinutes,
                        fitFrequencyGoal,
                        fitFrequencyMinutes,
                        fitFrequencyIntervalMinutes,
                        fitFrequencySegments);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException was thrown when creating new BriratecUserProfile.", e);
        }
        return fitSettings;
    }

    private int getGenderId() {
        return gender.serviceId();
    }

    /**
     * This returns the whole years between the given date and now, using the device's default time
     * zone.
     */
    private static int getAge(Date date) {

        // Locale.US fixes the calendar to Gregorian whatever the device locale is. Both calendars
        // use it, so their YEAR values are comparable.
        final Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        final Calendar today = Calendar.getInstance(Locale.US);

        int age = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        // The birthday counts only once its month and day are reached this year. For example, a
        // year difference of 13 with the birthday still later this month gives 12, so build()
        // rejects it.
        if (cal.get(Calendar.MONTH) > today.get(Calendar.MONTH) || (cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
          age--;
        }

        return age;
    }

    @SuppressWarnings("unused")
    private int getLangIndex() {
        return language.ordinal();
    }

    @SuppressWarnings("unused")
    private int getNumEnabledJournals() {
        // A null journal array counts as zero journals.
        if (enabledJournals == null) {
            return 0;
        } else {
            return enabledJournals.length;
        }
    }

    /**
     * Holds the fitness goals parsed from JSON, already narrowed to the widths of its fields.
     */
    private static class FitSettings implements Serializable {
        private final long fitTenacityGoal;
        private final long fitIntensityGoal;
        private final byte fitIntensityThreshold;
        private final byte fitIntensityMinutes;
        private final byte fitIntensityIdleMinutes;
        private final short fitFrequencyGoal;
        private final short fitFrequencyMinutes;
        private final byte fitFrequencyIntervalMinutes;
        private final byte fitFrequencySegments;

        public FitSettings(long fitTenacityGoal,
                           long fitIntensityGoal,
                           byte fitIntensityMinutes,
                           byte fitIntensityThreshold,
                           byte fitIntensityIdleMinutes,
                           short fitFrequencyGoal,
                           short fitFrequencyMinutes,
                           byte fitFrequencyIntervalMinutes,
                           byte fitFrequencySegments) {
            this.fitTenacityGoal = fitTenacityGoal;
            this.fitIntensityGoal = fitIntensityGoal;
            this.fitIntensityThreshold = fitIntensityThreshold;
            this.fitIntensityMinutes = fitIntensityMinutes;
            this.fitIntensityIdleMinutes = fitIntensityIdleMinutes;
            this.fitFrequencyGoal = fitFrequencyGoal;
            this.fitFrequencyMinutes = fitFrequencyMinutes;
            this.fitFrequencyIntervalMinutes = fitFrequencyIntervalMinutes;
            this.fitFrequencySegments = fitFrequencySegments;
        }

        public long getFitTenacityGoal() {
            return fitTenacityGoal;
        }

        public long getFitIntensityGoal() {
            return fitIntensityGoal;
        }

        public byte getFitIntensityMinutes() {
            return fitIntensityMinutes;
        }

        public byte getFitIntensityThreshold() {
            return fitIntensityThreshold;
        }

        public byte getFitIntensityIdleMinutes() {
            return fitIntensityIdleMinutes;
        }

        public short getFitFrequencyGoal() {
            return fitFrequencyGoal;
        }

        public short getFitFrequencyMinutes() {
            return fitFrequencyMinutes;
        }

        public byte getFitFrequencyIntervalMinutes() {
            return fitFrequencyIntervalMinutes;
        }

        public byte getFitFrequencySegments() {
            return fitFrequencySegments;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FitSettings that = (FitSettings) o;
            return fitTenacityGoal == that.fitTenacityGoal
                    && fitIntensityGoal == that.fitIntensityGoal
                    && fitIntensityThreshold == that.fitIntensityThreshold
                    && fitIntensityMinutes == that.fitIntensityMinutes
                    && fitIntensityIdleMinutes == that.fitIntensityIdleMinutes
                    && fitFrequencyGoal == that.fitFrequencyGoal
                    && fitFrequencyMinutes == that.fitFrequencyMinutes
                    && fitFrequencyIntervalMinutes == that.fitFrequencyIntervalMinutes
                    && fitFrequencySegments == that.fitFrequencySegments;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new long[] {fitTenacityGoal, fitIntensityGoal, fitIntensityThreshold,
                    fitIntensityMinutes, fitIntensityIdleMinutes, fitFrequencyGoal, fitFrequencyMinutes,
                    fitFrequencyIntervalMinutes, fitFrequencySegments});
        }
    }

    /**
     * This collects the values for a profile. Unset options keep the defaults given in the field
     * declarations, and build() performs the age check.
     */
    public static class Builder {
        private String firstName = "";
        private String lastName = "";
        private User.Units units = User.Units.IMPERIAL;
        private HeartRateMode heartRateMode = HeartRateMode.getDefault();
        private String custom = "";
        private BriratecDate birthday;
        private User.Gender gender = User.Gender.FEMALE;
        /**
         * Starts as an empty array rather than null. The setter below still accepts null.
         */
        private BriratecAlarm[] enabledJournals = new BriratecAlarm[0];
        private Language language;
        /**
         * Height, stride length and weight stay 0.0 until their setters are called.
         */
        private double height;
        private double strideLength;
        private double weight;
        private FitSettings fitSettings;

        /**
         * The language defaults to the one matching the device locale's language and country. It
         * is replaced only if language() is called.
         */
        public Builder() {
            final Locale locale = Locale.getDefault();
            this.language = Language.getLanguageFromIso(locale.getLanguage(), locale.getCountry());
        }

        /**
         * Set the first name of the user.
         * @param firstName the user's first name
         * @return this builder, allowing method chaining
         */
        public Builder firstName(String firstName) {
            // A null name is ignored and the previous value is kept, so names start as "" and
            // never become null through this setter.
            if (firstName != null) {
                this.firstName = firstName;
            }
            return this;
        }

        /**
         * Set the last name of the user.
         * @param lastName the user's last name
         * @return this builder, allowing method chaining
         */
        public Builder lastName(String lastName) {
            if (lastName != null) {
                this.lastName = lastName;
            }
            return this;
        }

        /**
         * The users height in centimeters.
         * @param height the user's height in centimeters
         * @return this builder
         */
        public Builder height(double height) {
            this.height = height;
            return this;
        }

        /**
         * The distance traveled in centimeters by the user per step.
         * @param strideLength the user's stride length in centimeters
         * @return this builder
         */
        public Builder strideLength(double strideLength) {
            this.strideLength = strideLength;
            return this;
        }

        /**
         * The display units in which distance, height, weight and other measures will be
         * displayed.
         * @param units the user's selected display units
         * @return this builder
         */
        public Builder units(User.Units units) {
            // Units, heart rate mode and custom reject null with NullPointerException. Gender,
            // language, birthday and journals accept null.
            if (units == null) {
                throw new NullPointerException ("Units cannot be null.");
            }
            this.units = units;
            return this;
        }

        /**
         * Sets the user's weight in kilograms.
         * @param weight the user's weight in kilograms
         * @return this builder
         */
        public Builder weight(double weight) {
            this.weight = weight;
            return this;
        }

        /**
         * The user's gender.
         * @param gender the user's gender as a {@link com.briratec.rest.User.Gender Gender Enum}
         * @return this builder
         */
        public Builder gender(User.Gender gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Sets the fitness settings: intensity goal values, frequency goal values and fitness
         * tenacity goal.
         * @param json a {@link JSONObject} containing the users fitness settings
         * @return this builder
         */
        public Builder fitSettings (JSONObject json) {
            // The result replaces any earlier fit settings, even when parsing returns null.
            this.fitSettings = parseFitSettings(json);
            return this;
        }

        /**
         * Heart rate setting to control when heart rate is enabled.
         * @param mode the selection for when to enable heart rate recording.
         * @return this builder
         */
        public Builder heartRateMode(HeartRateMode mode) {
            if (mode == null) {
                throw new NullPointerException("Heart Rate Mode cannot be null.");
            }
            this.heartRateMode = mode;
            return this;
        }

        /**
         * The language the user has selected to read text in and for some UI elements, such as day
         * names, to display in.
         * @param language the selected language/region the user wishes to read in
         * @return this builder
         */
        public Builder language(Language language) {
            this.language = language;
            return this;
        }

        /**
         * Sets an arbitrary (user defined) string.
         * @param custom the string the user wishes to store
         * @return this builder
         */
        public Builder custom(String custom) {
            if(custom == null) {
                throw new NullPointerException("Custom cannot be null!");
            }
            this.custom = custom;
            return this;
        }

        /**
         * The user's birthday.
         * @param birthday the birthday of the user
         * @return this builder
         */
        public Builder birthday(BriratecDate birthday) {
            this.birthday = birthday;
            return this;
        }


        /**
         * Enable journal alarms on the watch.
         * @param enabledJournals an array of alarms to enable on the watch.  This replaces any
         *                        previously set array.
         * @return this builder
         */
        @Deprecated
        public Builder enabledJournals(BriratecAlarm[] enabledJournals) {
            this.enabledJournals = enabledJournals;
            return this;
        }

        /**
         * Returns the units option.
         * @return The set {@link User.Units}, or the default set for a newly instantiated Builder
         * object.
         */
        public User.Units getUnits() {
            return units;
        }

        /**
         * Returns the gender option.
         * @return The set {@link User.Gender}, or the default set for a newly instantiated Builder
         * object.
         */
        public User.Gender getGender() {
            return gender;
        }

        /**
         * Returns the language option.
         * @return The set {@link Language}, or the default set for a newly instantiated Builder
         * object.
         */
        public Language getLanguage() {
            return language;
        }

        /**
         * Returns the height option.
         * @return The set height, or the default set for a newly instantiated Builder
         * object.
         */
        public double getHeight() {
            return height;
        }

        /**
         * Returns the stride length option.
         * @return The set stride length, or the default set for a newly instantiated Builder
         * object.
         */
        public double getStrideLength() {
            return strideLength;
        }

        /**
         * Returns the weight option.
         * @return The set weight, or the default set for a newly instantiated Builder
         * object.
         */
        public double getWeight() {
            return weight;
        }

        /**
         * Returns the last name option.
         * @return The set last name, or the default set for a newly instantiated Builder
         * object.
         */
        public String getLastName(){
            return lastName;
        }

        /**
         * Returns the heart rate mode option.
         * @return The set Heart Rate Mode, or the default set for a newly instantiated Builder
         * object.
         */
        public HeartRateMode getHeartRateMode() {
            return heartRateMode;
        }

        /**
         * Returns the first name option.
         * @return The set first name, or the default set for a newly instantiated Builder
         * object.
         */
        public String getFirstName(){
            return firstName;
        }

        /**
         * Returns the birthday option.
         * @return The set birthday, or {@code null} for a newly instantiated Builder
         * object.
         */
        public BriratecDate getBirthday(){
            return birthday;
        }

        /**
         * Creates the BriratecUserProfile.
         * @return the Briratec User Profile
         */
        public BriratecUserProfile build() {
            return new BriratecUserProfile(this);
        }
    }
}
