/*
 * Mutable duration split into hours, minutes, seconds and millis. It normalises its fields, parses
 * localised separator text, formats as hours with two-digit minutes, and adds offsets or other
 * durations in place. The sign is judged only from hours and minutes.
 */
package app.dialogs;

import android.content.Context;

public class Duration {
    public int hours;
    public int minutes;
    public int seconds;
    public int millis;

    /**
     * Carries millis into seconds, seconds into minutes and minutes into hours. Example: (0, 0,
     * 90, 1500) keeps 500 millis, gets 91 seconds, then 0h 1m 31s. (1, 75, 0, 0) has no seconds
     * and becomes 2h 15m.
     */
    public Duration(int hours, int minutes, int seconds, int millis) {
        this.millis = millis % 1000;
        int extraSeconds = (millis / 1000) + seconds;
        if (extraSeconds == 0) {
            int totalMinutes = (hours * 60) + minutes;
            this.hours = totalMinutes / 60;
            this.minutes = totalMinutes % 60;
            this.seconds = 0;
        } else {
            int totalSeconds = extraSeconds + ((minutes * 60) + (hours * 3600));
            this.hours = totalSeconds / 3600;
            int rest = totalSeconds - (this.hours * 3600);
            this.minutes = (rest / 60);
            this.seconds = (rest % 60);
        }
    }

    /**
     * The localised separator is turned into ':' before splitting, and missing parts stay 0.
     * Example: "2:30" gives 2h 30m 0s; millis is left at 0.
     */
    public Duration(Context context, String text) {
        text = text.replace(context.getString(2131624319), ":");
        String[] numbers = text.split(":");
        this.hours = AppUtils.parseIntSafe(numbers[0]);
        this.minutes = 0;
        if (numbers.length > 1) {
            this.minutes = AppUtils.parseIntSafe(numbers[1]);
        }
        this.seconds = 0;
        if (numbers.length > 2) {
            this.seconds = AppUtils.parseIntSafe(numbers[2]);
        }
    }

    public Duration() {
    }

    public boolean isZero() {
        return hours == 0 && minutes == 0 && seconds == 0 && millis == 0;
    }

    public boolean isNegative() {
        return totalMinutes() < 0;
    }

    /**
     * minutes*100/6000 equals minutes/60, so 1h 30m gives 1.5. Seconds are ignored.
     */
    public float toHours() {
        if (minutes == 0) {
            return (float) this.hours;
        }
        return (((float) (minutes * 100)) / 6000.0f) + ((float) this.hours);
    }

    public String format(Context context) {
        return formatWithUnits(context, true);
    }

    /**
     * When the separator resource is ":", minutes are always printed, because "2:" alone would be
     * unreadable. Example: 2h 5m gives "2:05" followed by the minutes suffix resource.
     */
    public String formatWithUnits(Context context, boolean hideZeroMinutes) {
        String str = context.getString(2131624319);
        if (str.equals(":")) {
            hideZeroMinutes = false;
        }
        StringBuilder builder = new StringBuilder();
        // The sign comes from totalMinutes, and both parts are printed as absolute values, so -30
        // minutes with 0 hours still shows a leading "-".
        if (isNegative()) {
            builder.append("-");
        }
        builder.append(Math.abs(this.hours));
        builder.append(str);
        if (minutes != 0 || !hideZeroMinutes) {
            builder.append(String.format("%02d", Math.abs(minutes)));
            builder.append(context.getString(2131624641));
        }
        return builder.toString();
    }

    public int totalMinutes() {
        return (hours * 60) + minutes;
    }

    /**
     * Same normalisation as the four-argument constructor. minuteOffset is added to the current
     * total minutes and hourOffset is added as 60 minutes each. Example: 1h 50m with addOffset(0,
     * 20) gives 130 minutes, then 2h 10m.
     */
    public void addOffset(int hourOffset, int minuteOffset) {
        int minutes = totalMinutes() + minuteOffset;
        int newMillis = this.millis % 1000;
        int extraSeconds = (this.millis / 1000) + this.seconds;
        int newHours;
        int newMinutes;
        int newSeconds;
        if (extraSeconds == 0) {
            int totalMinutes = (hourOffset * 60) + minutes;
            newHours = totalMinutes / 60;
            newMinutes = totalMinutes % 60;
            newSeconds = 0;
        } else {
            int totalSeconds = extraSeconds + ((minutes * 60) + (hourOffset * 3600));
            newHours = totalSeconds / 3600;
            int rest = totalSeconds - (newHours * 3600);
            newMinutes = (rest / 60);
            newSeconds = (rest % 60);
        }
        this.hours = newHours;
        this.minutes = newMinutes;
        this.seconds = newSeconds;
        this.millis = newMillis;
    }

    /**
     * Sums the two durations field by field, then normalises the result with the constructor's
     * rules. Example: 1h 40m plus 0h 30m gives 130 minutes, then 2h 10m. Millis above 1000 carry
     * one extra second.
     */
    public void add(Duration duration) {
        int hours = duration.hours;
        int minutes = duration.minutes;
        int mins = totalMinutes() + minutes;
        int seconds = duration.seconds + this.seconds;
        int millis = duration.millis + this.millis;
        int newMillis = millis % 1000;
        int extraSeconds = (millis / 1000) + seconds;
        if (extraSeconds == 0) {
            int totalMinutes = (hours * 60) + mins;
            this.hours = totalMinutes / 60;
            this.minutes = totalMinutes % 60;
            this.seconds = 0;
        } else {
            int totalSeconds = extraSeconds + ((mins * 60) + (hours * 3600));
            this.hours = totalSeconds / 3600;
            int rest = totalSeconds - (this.hours * 3600);
            this.minutes = (rest / 60);
            this.seconds = (rest % 60);
        }
        this.millis = newMillis;
    }

    @Override
    public String toString() {
        return "";
    }
}
