/*
 * Each constant is built by chaining Spec setters on a new Spec and passing it to the constructor,
 * which copies every Spec field into a final field of the constant. The rest of the enum is read
 * access: getters over those fields, and three static lookups that scan values() in declaration
 * order to map a key, a tile type or a saved tile type back to a constant, returning null when
 * nothing matches. Some later constants read an earlier constant's formatter while being built, so
 * declaration order matters.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.TileType;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.rest.Goal;
import com.briratec.sdk.BriratecAlarm;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The journal types a user can log. Each type ties together its server key, the feature that
 * enables it, its goal category, chart, tracker alarm and home tile, the range and formatting of
 * its values, and the strings and icons of its screens.
 * <p>
 * Values are stored as the service expects them: scales 0 to 10, yes/no as 1/0, volumes in
 * millilitres, weights in kilograms and times in minutes. The key is the constant's name; the
 * server's type ids are matched after upper-casing.
 */
public enum JournalType {
    /**
     * The only type given face drawables as well as colours; every other seekBarScale call passes
     * null for the drawables.
     */
    PAIN(new Spec(EnabledFeaturesUtil.Feature.PAIN_JOURNAL, Goal.Category.PAIN, ChartActivityType.PAIN,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_PAIN, TileType.TILE_LOG_PAIN)
            .values(0, 10, new LogFormatter.BlankFormatter())
            .fabMenu()
            .seekBarScale(new PainFaceDrawableIds(), new PainScaleColorIds())
            .texts(R.string.header_pain, R.string.journal_pain_question, R.string.journal_pain_tile_cont_desc)
            .scaleDescriptions(R.string.journal_pain_min_desc, R.string.journal_pain_max_desc)
            .icons(R.drawable.journal_pain_icon, R.drawable.journal_pain_icon_small, R.drawable.journal_pain_icon_large, R.drawable.journal_pain_fab)),
    /**
     * The range 0 to 10 gives eleven values, one for each of the eleven entries of
     * AnxietyScaleColorIds.
     */
    ANXIETY(new Spec(EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL, Goal.Category.ANXIETY, ChartActivityType.ANXIETY,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_ANXIETY, TileType.TILE_LOG_ANXIETY)
            .values(0, 10, new LogFormatter.BlankFormatter())
            .fabMenu()
            .seekBarScale(null, new AnxietyScaleColorIds())
            .texts(R.string.header_anxiety, R.string.journal_anxiety_question, R.string.journal_anxiety_tile_cont_desc)
            .scaleDescriptions(R.string.journal_anxiety_min_desc, R.string.journal_anxiety_max_desc)
            .icons(R.drawable.journal_anxiety_icon, R.drawable.journal_anxiety_icon_small, R.drawable.journal_anxiety_icon_large, R.drawable.journal_anxiety_fab)),
    /**
     * Same shape as ANXIETY: a 0 to 10 scale with its own colour list, a floating action button
     * and min and max descriptions.
     */
    SLEEP_QUALITY(new Spec(EnabledFeaturesUtil.Feature.SLEEP_QUALITY_JOURNAL, Goal.Category.SLEEP_QUALITY, ChartActivityType.SLEEP_QUALITY,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_SLEEP_QUALITY, TileType.TILE_SLEEP_QUALITY)
            .values(0, 10, new LogFormatter.BlankFormatter())
            .fabMenu()
            .seekBarScale(null, new SleepQualityScaleColorIds())
            .texts(R.string.header_sleep_quality, R.string.journal_sleep_quality_question, R.string.journal_sleep_quality_tile_cont_desc)
            .scaleDescriptions(R.string.journal_sleep_quality_min_desc, R.string.journal_sleep_quality_max_desc)
            .icons(R.drawable.journal_sleep_quality_icon, R.drawable.journal_sleep_quality_icon_small, R.drawable.journal_sleep_quality_icon_large, R.drawable.journal_sleep_quality_fab)),
    /**
     * No colour scale here; the five labels name the 30-minute marks from 0 to 120 minutes (0, 30,
     * 60, 90, 120), so changing the maximum or the 30 needs the label array changed to match.
     */
    MORNING_STIFFNESS(new Spec(EnabledFeaturesUtil.Feature.MORNING_STIFFNESS_JOURNAL, Goal.Category.MORNING_STIFFNESS, ChartActivityType.MORNING_STIFFNESS,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_MORNING_STIFFNESS, TileType.TILE_MORNING_STIFFNESS)
            .values(0, 120, new LogFormatter.TimeInterval(new int[]{R.string.journal_stiffness_none, R.string.journal_stiffness_30_min, R.string.journal_stiffness_1_hour, R.string.journal_stiffness_90_min, R.string.journal_stiffness_2_hours}, 30))
            .fabMenu()
            .texts(R.string.header_morning_stiffness, R.string.journal_morning_stiffness_question, R.string.journal_morning_stiffness_tile_cont_desc)
            .icons(R.drawable.journal_morning_stiffness_icon, R.drawable.journal_morning_stiffness_icon_small, R.drawable.journal_morning_stiffness_icon_large, R.drawable.journal_morning_stiffness_fab)),
    /**
     * Eleven values 0 to 10, one per FatigueScaleColorIds entry; a log of 7 picks index 7,
     * seven_orange.
     */
    FATIGUE(new Spec(EnabledFeaturesUtil.Feature.FATIGUE_JOURNAL, Goal.Category.FATIGUE, ChartActivityType.FATIGUE,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_FATIGUE, TileType.TILE_FATIGUE)
            .values(0, 10, new LogFormatter.BlankFormatter())
            .fabMenu()
            .seekBarScale(null, new FatigueScaleColorIds())
            .texts(R.string.header_fatigue, R.string.journal_fatigue_question, R.string.journal_fatigue_tile_cont_desc)
            .scaleDescriptions(R.string.journal_fatigue_min_desc, R.string.journal_fatigue_max_desc)
            .icons(R.drawable.journal_fatigue_icon, R.drawable.journal_fatigue_icon_small, R.drawable.journal_fatigue_icon_large, R.drawable.journal_fatigue_fab)),
    /**
     * The only 0 to 10 scale type that also sets a default alarm name; its alarm type is the
     * rheumatoid arthritis one.
     */
    GLOBAL_ASSESSMENT_OF_RA(new Spec(EnabledFeaturesUtil.Feature.GLOBAL_ASSESSMENT_OF_RA_JOURNAL, Goal.Category.GLOBAL_ASSESSMENT_OF_RA, ChartActivityType.GLOBAL_ASSESSMENT_OF_RA,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_RHEUMATOID_ARTHRITIS, TileType.TILE_GLOBAL_ASSESSMENT_OF_RA)
            .values(0, 10, new LogFormatter.BlankFormatter())
            .fabMenu()
            .seekBarScale(null, new RaAssessmentScaleColorIds())
            .texts(R.string.header_rheumatoid_arthritis, R.string.journal_global_assessment_of_ra_question, R.string.journal_global_assessment_of_ra_tile_cont_desc)
            .scaleDescriptions(R.string.journal_global_assessment_of_ra_min_desc, R.string.journal_global_assessment_of_ra_max_desc)
            .defaultAlarmName(R.string.journal_global_assessment_of_ra_alarm_name)
            .icons(R.drawable.journal_global_assessment_of_ra_icon, R.drawable.journal_global_assessment_of_ra_icon_small, R.drawable.journal_global_assessment_of_ra_icon_large, R.drawable.journal_global_assessment_of_ra_fab)),
    /**
     * Yes/no pattern repeated by every later yesNo() constant through PERSONAL_2: range 0 to 1,
     * the no label at 0 and yes at 1, yesNo() set, and a weekly goal with its committed line and
     * days question.
     */
    DIET(new Spec(EnabledFeaturesUtil.Feature.DIET_JOURNAL, Goal.Category.DIET, ChartActivityType.DIET,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_DIET, TileType.TILE_LOG_DIET)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.diet_section, R.string.journal_diet_question, R.string.journal_diet_tile_cont_desc)
            .weeklyGoal(R.string.journal_diet_committed, R.string.journal_diet_days_question)
            .icons(R.drawable.journal_diet_icon, R.drawable.journal_diet_icon_small, R.drawable.journal_diet_icon_large, R.drawable.journal_diet_fab)),
    MEDICATION(new Spec(EnabledFeaturesUtil.Feature.MEDICATION_JOURNAL, Goal.Category.MEDICATION, ChartActivityType.MEDICATION,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_MEDICATION, TileType.TILE_LOG_MEDICATION)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.medication_section, R.string.journal_medication_question, R.string.journal_medication_tile_cont_desc)
            .weeklyGoal(R.string.journal_medication_committed, R.string.journal_medication_days_question)
            .icons(R.drawable.journal_medication_icon, R.drawable.journal_medication_icon_small, R.drawable.journal_medication_icon_large, R.drawable.journal_medication_fab)),
    /**
     * Not yes/no but still has a weekly goal; the range comes from AndroidConstants, in kilograms,
     * and CHILD_WEIGHT reuses this constant's formatter instance.
     */
    WEIGHT(new Spec(EnabledFeaturesUtil.Feature.WEIGHT_JOURNAL, Goal.Category.WEIGHT, ChartActivityType.WEIGHT,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_WEIGHT, TileType.TILE_LOG_WEIGHT)
            .values(AndroidConstants.MIN_USER_WEIGHT_KG, AndroidConstants.MAX_USER_WEIGHT_KG, new WeightLogFormatter())
            .texts(R.string.weight_section, R.string.journal_weight_question, R.string.journal_weight_tile_cont_desc)
            .weeklyGoal(R.string.journal_weight_committed, R.string.journal_weight_days_question)
            .icons(R.drawable.journal_weight_icon, R.drawable.journal_weight_icon_small, R.drawable.journal_weight_icon_large, R.drawable.journal_weight_fab)),
    /**
     * Up to 5000 millilitres, with no weekly goal and no floating action button but a default
     * alarm name; BOTTLE_FEEDING and BREAST_PUMPING reuse this formatter instance.
     */
    HYDRATION(new Spec(EnabledFeaturesUtil.Feature.HYDRATION_JOURNAL, Goal.Category.HYDRATION, ChartActivityType.HYDRATION,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_HYDRATION, TileType.TILE_HYDRATION)
            .values(0, 5000, new HydrationLogFormatter())
            .texts(R.string.hydration_section, R.string.journal_hydration_question, R.string.journal_hydration_tile_cont_desc)
            .defaultAlarmName(R.string.journal_hydration_alarm_name)
            .icons(R.drawable.journal_hydration_icon, R.drawable.journal_hydration_icon_small, R.drawable.journal_hydration_icon_large, R.drawable.journal_hydration_fab)),
    /**
     * From this constant on the chart type is null, so getChartActivityType() returns null for
     * MEDITATION and every constant after it.
     */
    MEDITATION(new Spec(EnabledFeaturesUtil.Feature.MEDITATION_JOURNAL, Goal.Category.MEDITATION, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_MEDITATION, TileType.TILE_LOG_MEDITATION)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ADD_LOG_MEDITATION, R.string.journal_meditation_question, R.string.journal_meditation_tile_cont_desc)
            .weeklyGoal(R.string.journal_meditation_committed, R.string.journal_meditation_days_question)
            .icons(R.drawable.journal_meditation_icon, R.drawable.journal_meditation_icon_small, R.drawable.journal_meditation_icon_large, R.drawable.journal_meditation_fab)),
    GLUTEN(new Spec(EnabledFeaturesUtil.Feature.AVOID_GLUTEN_JOURNAL, Goal.Category.GLUTEN, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_AVOID_GLUTEN, TileType.TILE_LOG_GLUTEN)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ALARM_TITLE_AVOID_GLUTEN, R.string.journal_gluten_question, R.string.journal_gluten_tile_cont_desc)
            .weeklyGoal(R.string.journal_gluten_committed, R.string.journal_gluten_days_question)
            .icons(R.drawable.journal_gluten_icon, R.drawable.journal_gluten_icon_small, R.drawable.journal_gluten_icon_large, R.drawable.journal_gluten_fab)),
    SUGAR_AVOIDANCE(new Spec(EnabledFeaturesUtil.Feature.SUGAR_AVOIDANCE_JOURNAL, Goal.Category.AVOID_SUGAR, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_AVOID_SUGAR, TileType.TILE_LOG_AVOID_SUGAR)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ALARM_TITLE_AVOID_SUGAR, R.string.journal_sugar_avoidance_question, R.string.journal_sugar_avoidance_tile_cont_desc)
            .weeklyGoal(R.string.journal_sugar_avoidance_committed, R.string.journal_sugar_avoidance_days_question)
            .icons(R.drawable.journal_sugar_avoidance_icon, R.drawable.journal_sugar_avoidance_icon_small, R.drawable.journal_sugar_avoidance_icon_large, R.drawable.journal_sugar_avoidance_fab)),
    CHORES(new Spec(EnabledFeaturesUtil.Feature.CHORES_JOURNAL, Goal.Category.CHORES, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_CHORES, TileType.TILE_LOG_CHORES)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ADD_LOG_CHORES, R.string.journal_chores_question, R.string.journal_chores_tile_cont_desc)
            .weeklyGoal(R.string.journal_chores_committed, R.string.journal_chores_days_question)
            .icons(R.drawable.journal_chores_icon, R.drawable.journal_chores_icon_small, R.drawable.journal_chores_icon_large, R.drawable.journal_chores_fab)),
    WALK_PET(new Spec(EnabledFeaturesUtil.Feature.PET_JOURNAL, Goal.Category.PET, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_WALK_PET, TileType.TILE_LOG_PET)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ADD_LOG_PET, R.string.journal_walk_pet_question, R.string.journal_walk_pet_tile_cont_desc)
            .weeklyGoal(R.string.journal_walk_pet_committed, R.string.journal_walk_pet_days_question)
            .icons(R.drawable.journal_walk_pet_icon, R.drawable.journal_walk_pet_icon_small, R.drawable.journal_walk_pet_icon_large, R.drawable.journal_walk_pet_fab)),
    EXERCISE(new Spec(EnabledFeaturesUtil.Feature.EXERCISE_JOURNAL, Goal.Category.EXERCISE, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_EXERCISE, TileType.TILE_LOG_EXERCISE)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ADD_LOG_EXERCISE, R.string.journal_exercise_question, R.string.journal_exercise_tile_cont_desc)
            .weeklyGoal(R.string.journal_exercise_committed, R.string.journal_exercise_days_question)
            .icons(R.drawable.journal_exercise_icon, R.drawable.journal_exercise_icon_small, R.drawable.journal_exercise_icon_large, R.drawable.journal_exercise_fab)),
    BLOOD_SUGAR(new Spec(EnabledFeaturesUtil.Feature.BLOOD_SUGAR_JOURNAL, Goal.Category.BLOOD_SUGAR, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_BLOOD_SUGAR, TileType.TILE_LOG_BLOOD_SUGAR)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.journal_blood_sugar_title, R.string.journal_blood_sugar_question, R.string.journal_blood_sugar_tile_cont_desc)
            .weeklyGoal(R.string.journal_blood_sugar_committed, R.string.journal_blood_sugar_days_question)
            .icons(R.drawable.journal_blood_sugar_icon, R.drawable.journal_blood_sugar_icon_small, R.drawable.journal_blood_sugar_icon_large, R.drawable.journal_blood_sugar_fab)),
    /**
     * PERSONAL_1 and PERSONAL_2 follow the yes/no pattern and map to the goal categories GOAL_1
     * and GOAL_2.
     */
    PERSONAL_1(new Spec(EnabledFeaturesUtil.Feature.PERSONAL_1_JOURNAL, Goal.Category.GOAL_1, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_PERSONAL_GOAL_1, TileType.TILE_LOG_GOAL_1)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ADD_LOG_GOAL1, R.string.journal_personal_1_question, R.string.journal_personal_1_tile_cont_desc)
            .weeklyGoal(R.string.journal_personal_1_committed, R.string.journal_personal_1_days_question)
            .icons(R.drawable.journal_personal_1_icon, R.drawable.journal_personal_1_icon_small, R.drawable.journal_personal_1_icon_large, R.drawable.journal_personal_1_fab)),
    PERSONAL_2(new Spec(EnabledFeaturesUtil.Feature.PERSONAL_2_JOURNAL, Goal.Category.GOAL_2, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_PERSONAL_GOAL_2, TileType.TILE_LOG_GOAL_2)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_no, R.string.journal_yes}))
            .yesNo()
            .texts(R.string.ADD_LOG_GOAL2, R.string.journal_personal_2_question, R.string.journal_personal_2_tile_cont_desc)
            .weeklyGoal(R.string.journal_personal_2_committed, R.string.journal_personal_2_days_question)
            .icons(R.drawable.journal_personal_2_icon, R.drawable.journal_personal_2_icon_small, R.drawable.journal_personal_2_icon_large, R.drawable.journal_personal_2_fab)),
    /**
     * First of the baby and pregnancy constants, which pass null for both goal category and chart,
     * 0 for the large icon, and set a default alarm name. Its labels are listed right then left,
     * the same order as Breastfeed's RIGHT at 0 and LEFT at 1.
     */
    NURSING(new Spec(EnabledFeaturesUtil.Feature.NURSING_JOURNAL, null, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_BREAST_FEEDING, TileType.TILE_BREAST_FEEDING)
            .values(0, 1, new LogFormatter.Discrete(new int[]{R.string.journal_right, R.string.journal_left}))
            .texts(R.string.journal_nursing_title, R.string.journal_nursing_question, R.string.journal_nursing_tile_cont_desc)
            .defaultAlarmName(R.string.journal_nursing_alarm_name)
            .icons(R.drawable.journal_nursing_icon, R.drawable.journal_nursing_icon_small, 0, R.drawable.journal_nursing_fab)),
    /**
     * HYDRATION.logFormatter is read while this constant is being built; it is already set only
     * because HYDRATION is declared, and so constructed, above this line. Moving HYDRATION below
     * here breaks that.
     */
    BOTTLE_FEEDING(new Spec(EnabledFeaturesUtil.Feature.BOTTLE_FEEDING_JOURNAL, null, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_BOTTLE_FEEDING, TileType.TILE_BOTTLE_FEEDING)
            .values(0, 500, HYDRATION.logFormatter)
            .texts(R.string.journal_bottle_feeding_title, R.string.journal_bottle_feeding_question, R.string.journal_bottle_feeding_tile_cont_desc)
            .defaultAlarmName(R.string.journal_bottle_feeding_alarm_name)
            .icons(R.drawable.journal_bottle_feeding_icon, R.drawable.journal_bottle_feeding_icon_small, 0, R.drawable.journal_bottle_feeding_fab)),
    /**
     * Shares HYDRATION's formatter the same way, with the same 0 to 500 range as bottle feeding.
     */
    BREAST_PUMPING(new Spec(EnabledFeaturesUtil.Feature.BREAST_PUMPING_JOURNAL, null, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_BREAST_PUMPING, TileType.TILE_BREAST_PUMPING)
            .values(0, 500, HYDRATION.logFormatter)
            .texts(R.string.journal_breast_pumping_title, R.string.journal_breast_pumping_question, R.string.journal_breast_pumping_tile_cont_desc)
            .defaultAlarmName(R.string.journal_breast_pumping_alarm_name)
            .icons(R.drawable.journal_breast_pumping_icon, R.drawable.journal_breast_pumping_icon_small, 0, R.drawable.journal_breast_pumping_fab)),
    /**
     * Three values with one label each: 0 wet, 1 dirty, 2 both. Raising the maximum needs another
     * label in the array.
     */
    DIAPER(new Spec(EnabledFeaturesUtil.Feature.DIAPER_JOURNAL, null, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_DIAPER_CHANGE, TileType.TILE_DIAPER)
            .values(0, 2, new LogFormatter.Discrete(new int[]{R.string.journal_diaper_wet, R.string.journal_diaper_dirty, R.string.journal_diaper_both}))
            .texts(R.string.journal_diaper_title, R.string.journal_diaper_question, R.string.journal_diaper_tile_cont_desc)
            .defaultAlarmName(R.string.journal_diaper_alarm_name)
            .icons(R.drawable.journal_diaper_icon, R.drawable.journal_diaper_icon_small, 0, R.drawable.journal_diaper_fab)),
    /**
     * Reuses WEIGHT's formatter instance, so WEIGHT must stay declared above; the range is 0 to 50
     * kilograms rather than the AndroidConstants range used by WEIGHT.
     */
    CHILD_WEIGHT(new Spec(EnabledFeaturesUtil.Feature.CHILD_WEIGHT_JOURNAL, null, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_CHILD_WEIGHT, TileType.TILE_BABY_WEIGHT)
            .values(0, 50, WEIGHT.logFormatter)
            .texts(R.string.journal_child_weight_title, R.string.journal_child_weight_question, R.string.journal_child_weight_tile_cont_desc)
            .defaultAlarmName(R.string.journal_child_weight_alarm_name)
            .icons(R.drawable.journal_child_weight_icon, R.drawable.journal_child_weight_icon_small, 0, R.drawable.journal_child_weight_fab)),
    /**
     * Up to 240 minutes, formatted as a time.
     */
    NAPS(new Spec(EnabledFeaturesUtil.Feature.NAPS_JOURNAL, null, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_CHILD_NAP, TileType.TILE_BABY_NAPS)
            .values(0, 240, new LogFormatter.Time())
            .texts(R.string.journal_naps_title, R.string.journal_naps_question, R.string.journal_naps_tile_cont_desc)
            .defaultAlarmName(R.string.journal_naps_alarm_name)
            .icons(R.drawable.journal_naps_icon, R.drawable.journal_naps_icon_small, 0, R.drawable.journal_naps_fab)),
    /**
     * Minimum and maximum are both 1, so the only value, and the one a new entry starts with, is
     * 1.
     */
    FETAL_MOVEMENT(new Spec(EnabledFeaturesUtil.Feature.FETAL_MOVEMENT, null, null,
            BriratecAlarm.BriratecAlarmType.BRIRATEC_ALARM_JOURNAL_FETAL_KICKS, TileType.TILE_FETAL_KICKS)
            .values(1, 1, new LogFormatter.BlankFormatter())
            .texts(R.string.journal_fetal_movement_title, R.string.journal_fetal_movement_question, R.string.journal_fetal_movement_tile_cont_desc)
            .defaultAlarmName(R.string.journal_fetal_movement_alarm_name)
            .icons(R.drawable.journal_fetal_movement_icon, R.drawable.journal_fetal_movement_icon_small, 0, R.drawable.journal_fetal_movement_fab));

    /**
     * The strings each type supplies through {@link #getStringIds()}. Every type has every key; a
     * value of 0 means the type has no such string.
     */
    public enum Text {
        TITLE_CAPITALIZED,
        LOG_ENTRY_QUESTION,
        /**
         * Always the same id as TITLE_CAPITALIZED, since Spec.texts() writes the title id under
         * both keys.
         */
        ADD_BUTTON_LABEL,
        /**
         * MIN_VALUE_DESC and MAX_VALUE_DESC are set only by scaleDescriptions(), which the five 0
         * to 10 scale types call: pain, anxiety, sleep quality, fatigue and the RA assessment.
         */
        MIN_VALUE_DESC,
        MAX_VALUE_DESC,
        /**
         * Set for GLOBAL_ASSESSMENT_OF_RA, HYDRATION and the seven baby and pregnancy types; 0 for
         * all others.
         */
        DEFAULT_ALARM_NAME
    }

    /**
     * The sides of a nursing log. The first radio button of the entry screen is checked for a
     * value of 1, so LEFT, shown first, is 1.
     */
    public enum Breastfeed {
        /**
         * The NURSING constant lists its labels right then left, the same 0 and 1 order as these
         * values.
         */
        LEFT(1),
        RIGHT(0);

        private final double serviceValue;

        Breastfeed(double serviceValue) {
            this.serviceValue = serviceValue;
        }

        /**
         * Returns 1.0 for LEFT and 0.0 for RIGHT.
         */
        public double getServiceValue() {
            return serviceValue;
        }
    }

    private final EnabledFeaturesUtil.Feature feature;
    private final Goal.Category categoryType;
    private final ChartActivityType chartActivityType;
    private final BriratecAlarm.BriratecAlarmType alarmType;
    private final TileType tileType;
    /**
     * Backs both hasNegative() and isBoolean(); only Spec.yesNo() sets it.
     */
    private final boolean isBoolean;
    private final boolean isFabMenu;
    private final double minValue;
    private final double maxValue;
    private final LogFormatter logFormatter;
    /**
     * Non-null only for PAIN.
     */
    private final ArrayList<Integer> seekBarScaleDrawableIds;
    /**
     * Set for the five 0 to 10 scale types; null for every other type, including
     * MORNING_STIFFNESS.
     */
    private final ArrayList<Integer> seekBarScaleColorIds;
    /**
     * The EnumMap built by the Spec, holding every Text key, with 0 where the type has no string.
     */
    private final Map<Text, Integer> stringIds;
    private final int contentDescId;
    /**
     * committedText and logQuestionId are set together by Spec.weeklyGoal(), so both are 0 or both
     * are set.
     */
    private final int committedText;
    private final int logQuestionId;
    private final int iconId;
    private final int smallIconId;
    private final int largeIconId;
    /**
     * Last argument of Spec.icons(); both getAddJournalLogIconId() and getCreateJournalId() return
     * it.
     */
    private final int journalButtonIconId;

    /**
     * Copies each Spec field as it is; the map and lists are not copied, so each constant keeps
     * the very instances its Spec created, and the Spec itself is not kept.
     */
    JournalType(Spec spec) {
        feature = spec.feature;
        categoryType = spec.categoryType;
        chartActivityType = spec.chartActivityType;
        alarmType = spec.alarmType;
        tileType = spec.tileType;
        isBoolean = spec.isBoolean;
        isFabMenu = spec.isFabMenu;
        minValue = spec.minValue;
        maxValue = spec.maxValue;
        logFormatter = spec.logFormatter;
        seekBarScaleDrawableIds = spec.seekBarScaleDrawableIds;
        seekBarScaleColorIds = spec.seekBarScaleColorIds;
        stringIds = spec.stringIds;
        contentDescId = spec.contentDescId;
        committedText = spec.committedText;
        logQuestionId = spec.logQuestionId;
        iconId = spec.iconId;
        smallIconId = spec.smallIconId;
        largeIconId = spec.largeIconId;
        journalButtonIconId = spec.journalButtonIconId;
    }

    /**
     * The journal type shown by a home tile type, or null when the tile shows no journal.
     */
    public static JournalType fromTileType(TileType tileType) {
        // Compares by identity in declaration order; every constant here has a different tile
        // type, so at most one can match, and a null argument matches nothing.
        for (JournalType type : values()) {
            if (type.tileType == tileType) {
                return type;
            }
        }
        return null;
    }

    /**
     * Exact match on {@link #getKey()}; server ids are upper-cased before the lookup. Null for an
     * unknown key.
     */
    public static JournalType getTypeFromKey(String key) {
        // Calling equals on the constant's key rather than on the argument makes a null key return
        // null instead of throwing. The match is case-sensitive: "pain" finds nothing, "PAIN"
        // finds PAIN.
        for (JournalType type : values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The journal type of a saved tile, or null when the saved tile is not a journal tile.
     */
    public static JournalType getTypeFromTileSaveType(DraggableTileView.TileSaveType tileSaveType) {
        // Every constant has a tile type, so the dereference cannot fail; if two tile types ever
        // report the same save type, the constant declared first wins.
        for (JournalType type : values()) {
            if (type.tileType.getTileSaveType() == tileSaveType) {
                return type;
            }
        }
        return null;
    }

    /**
     * Same id as getCreateJournalId().
     */
    public int getAddJournalLogIconId() {
        return journalButtonIconId;
    }

    /**
     * Same as getTitleId(); unboxing cannot fail because the map holds every Text key.
     */
    public int getAddJournalLogTitleId() {
        return stringIds.get(Text.TITLE_CAPITALIZED);
    }

    public BriratecAlarm.BriratecAlarmType getAlarmType() {
        return alarmType;
    }

    /**
     * Null for the baby and pregnancy journals, which have no goals.
     */
    public Goal.Category getCategoryType() {
        return categoryType;
    }

    /**
     * Null for journals without a chart.
     */
    public ChartActivityType getChartActivityType() {
        return chartActivityType;
    }

    /**
     * The "days committed" line of the log dashboard; 0 for types without a weekly goal.
     */
    public int getCommittedText() {
        return committedText;
    }

    /**
     * Third argument of Spec.texts(), which every constant calls.
     */
    public int getContentDescId() {
        return contentDescId;
    }

    /**
     * Icon of the type's own button in the home screen's floating action menu.
     */
    public int getCreateJournalId() {
        return journalButtonIconId;
    }

    public EnabledFeaturesUtil.Feature getFeature() {
        return feature;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Used for the server type key, the table name, alarm subtypes and preference keys.
     */
    public String getKey() {
        // Built on Enum.name(), so renaming a constant changes every key derived from it.
        return name();
    }

    /**
     * 0 when the type has no large icon of its own.
     */
    public int getLargeIconId() {
        return largeIconId;
    }

    /**
     * Possibly shared: HYDRATION, BOTTLE_FEEDING and BREAST_PUMPING return one instance, as do
     * WEIGHT and CHILD_WEIGHT.
     */
    public LogFormatter getLogFormatter() {
        return logFormatter;
    }

    /**
     * The question above the day selection of a weekly goal; 0 for types without one.
     */
    public int getLogQuestionId() {
        return logQuestionId;
    }

    /**
     * 10 for the scales, 1 for yes/no and fetal movement, 2 for diapers, 5000 for hydration, 500
     * for bottle feeding and pumping, 50 for child weight, 240 for naps, 120 for stiffness;
     * WEIGHT's comes from AndroidConstants.
     */
    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Also the value a new entry starts with.
     */
    public double getMinValue() {
        return minValue;
    }

    /**
     * One colour per scale value, or null for types without a scale.
     */
    public ArrayList<Integer> getSeekBarScaleColorIds() {
        // Returns the list the constant was built with, not a copy, so a change made through it is
        // seen by every later caller.
        return seekBarScaleColorIds;
    }

    /**
     * One drawable per scale value (-1 where a value has none), or null.
     */
    public ArrayList<Integer> getSeekBarScaleDrawableIds() {
        // Only PAIN returns a list; every other type returns null.
        return seekBarScaleDrawableIds;
    }

    public int getSmallIconId() {
        return smallIconId;
    }

    /**
     * The map itself is returned, so callers must treat it as read-only; it always holds all six
     * Text keys.
     */
    public Map<Text, Integer> getStringIds() {
        return stringIds;
    }

    /**
     * Resolves the looked-up id; a key left at 0, such as MIN_VALUE_DESC on a yes/no type, names
     * no resource, and Resources throws NotFoundException for it, so check getStringIds() first
     * when a type may lack the text.
     */
    public String getText(Context context, Text text) {
        return context.getString(stringIds.get(text));
    }

    public TileType getTileType() {
        return tileType;
    }

    public int getTitleId() {
        return stringIds.get(Text.TITLE_CAPITALIZED);
    }

    /**
     * Yes/no journals, whose 0 is a logged "no" rather than a missing log.
     */
    public boolean hasNegative() {
        // Same flag as isBoolean(), set by Spec.yesNo().
        return isBoolean;
    }

    /**
     * Yes/no journals: 1 is sent to the server as true and anything else as false.
     */
    public boolean isBoolean() {
        return isBoolean;
    }

    /**
     * Types with their own button in the home screen's floating action menu; the others are
     * picked on the add journal log screen.
     */
    public boolean isFabMenu() {
        // True for six types: PAIN, ANXIETY, SLEEP_QUALITY, MORNING_STIFFNESS, FATIGUE and
        // GLOBAL_ASSESSMENT_OF_RA.
        return isFabMenu;
    }

    /**
     * Collects a type's settings for the constructor.
     */
    private static final class Spec {
        /**
         * The five constructor arguments are final; null is passed for the category and chart of
         * some types.
         */
        private final EnabledFeaturesUtil.Feature feature;
        private final Goal.Category categoryType;
        private final ChartActivityType chartActivityType;
        private final BriratecAlarm.BriratecAlarmType alarmType;
        private final TileType tileType;
        /**
         * These fields start at Java defaults (false, 0.0, null or 0) and keep them unless a
         * setter runs, which is how a constant leaves a feature out.
         */
        private boolean isBoolean;
        private boolean isFabMenu;
        private double minValue;
        private double maxValue;
        private LogFormatter logFormatter;
        private ArrayList<Integer> seekBarScaleDrawableIds;
        private ArrayList<Integer> seekBarScaleColorIds;
        /**
         * EnumMap iterates its keys in Text declaration order.
         */
        private final Map<Text, Integer> stringIds = new EnumMap<>(Text.class);
        private int contentDescId;
        private int committedText;
        private int logQuestionId;
        private int iconId;
        private int smallIconId;
        private int largeIconId;
        private int journalButtonIconId;

        Spec(EnabledFeaturesUtil.Feature feature, Goal.Category categoryType, ChartActivityType chartActivityType,
             BriratecAlarm.BriratecAlarmType alarmType, TileType tileType) {
            this.feature = feature;
            this.categoryType = categoryType;
            this.chartActivityType = chartActivityType;
            this.alarmType = alarmType;
            this.tileType = tileType;
            // Pre-filling every key with 0 keeps get() from returning null, so the int unboxing in
            // getTitleId() and getText() cannot throw NullPointerException.
            for (Text text : Text.values()) {
                stringIds.put(text, 0);
            }
        }

        /**
         * Sets range and formatter together, and every constant calls it; a second call would
         * overwrite the first.
         */
        Spec values(double minValue, double maxValue, LogFormatter logFormatter) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.logFormatter = logFormatter;
            return this;
        }

        /**
         * Marks a yes/no type; nothing unsets it.
         */
        Spec yesNo() {
            isBoolean = true;
            return this;
        }

        Spec fabMenu() {
            isFabMenu = true;
            return this;
        }

        /**
         * Either list may be null; types that never call this keep both null.
         */
        Spec seekBarScale(ArrayList<Integer> drawableIds, ArrayList<Integer> colorIds) {
            seekBarScaleDrawableIds = drawableIds;
            seekBarScaleColorIds = colorIds;
            return this;
        }

        /**
         * The title also serves as the add button's label.
         */
        Spec texts(int titleId, int logEntryQuestionId, int contentDescId) {
            stringIds.put(Text.TITLE_CAPITALIZED, titleId);
            stringIds.put(Text.ADD_BUTTON_LABEL, titleId);
            stringIds.put(Text.LOG_ENTRY_QUESTION, logEntryQuestionId);
            // The content description is kept outside the Text map and read through
            // getContentDescId().
            this.contentDescId = contentDescId;
            return this;
        }

        /**
         * Types that skip this keep 0 for both descriptions.
         */
        Spec scaleDescriptions(int minDescId, int maxDescId) {
            stringIds.put(Text.MIN_VALUE_DESC, minDescId);
            stringIds.put(Text.MAX_VALUE_DESC, maxDescId);
            return this;
        }

        Spec defaultAlarmName(int alarmNameId) {
            stringIds.put(Text.DEFAULT_ALARM_NAME, alarmNameId);
            return this;
        }

        /**
         * Both ids are set together, so a type has either the committed line and the days question
         * or neither.
         */
        Spec weeklyGoal(int committedTextId, int logQuestionId) {
            this.committedText = committedTextId;
            this.logQuestionId = logQuestionId;
            return this;
        }

        /**
         * Argument order is icon, small, large, then button; the baby and pregnancy types pass 0
         * for large.
         */
        Spec icons(int iconId, int smallIconId, int largeIconId, int journalButtonIconId) {
            this.iconId = iconId;
            this.smallIconId = smallIconId;
            this.largeIconId = largeIconId;
            this.journalButtonIconId = journalButtonIconId;
            return this;
        }
    }
}
