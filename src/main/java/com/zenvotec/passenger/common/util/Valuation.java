package com.zenvotec.passenger.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Fare rules of the current city, filled from getVehTaxiMeterConfig. The mileage lists (km) and
 * the wait lists (minutes) are parallel by index. Way 1 is the starting segment: its price is
 * charged once and covers the amount up to its divide. Any other way is a per-unit segment
 * running from the previous bound up to its own divide; the last one has no upper bound.
 * Night prices apply from nightStart to dayStart ("HH:mm").
 */
public class Valuation {
    public static String dayStart;
    public static String nightStart;
    /** km/h; slower trips are charged waiting time. */
    public static int waitSpeed;
    /** Odd-amount rule: 1 rounds to whole yuan, 2 drops the fraction, 3 rounds up; others keep it. */
    public static int oddDispose;
    public static boolean isHasData;

    public static List<Integer> mileageDivide = new ArrayList<>();
    public static List<Double> mileageDay = new ArrayList<>();
    public static List<Double> mileageNight = new ArrayList<>();
    public static List<Integer> mileageValuationWay = new ArrayList<>();

    public static List<Integer> waitDivide = new ArrayList<>();
    public static List<Double> waitDay = new ArrayList<>();
    public static List<Double> waitNight = new ArrayList<>();
    public static List<Integer> waitValuationWay = new ArrayList<>();

    /**
     * Empties the rule lists in place, so lists already handed out stay the live ones.
     */
    public static void init() {
        isHasData = false;
        mileageDivide.clear();
        mileageDay.clear();
        mileageNight.clear();
        mileageValuationWay.clear();
        waitDivide.clear();
        waitDay.clear();
        waitNight.clear();
        waitValuationWay.clear();
    }

    /**
     * Orders each rule set by divide, ascending, moving the parallel entries along.
     */
    public static void bubbleSort() {
        sort(mileageDivide, mileageDay, mileageNight, mileageValuationWay);
        sort(waitDivide, waitDay, waitNight, waitValuationWay);
    }

    private static void sort(List<Integer> divide, List<Double> day, List<Double> night, List<Integer> way) {
        for (int i = divide.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (divide.get(j) > divide.get(j + 1)) {
                    Collections.swap(divide, j, j + 1);
                    Collections.swap(day, j, j + 1);
                    Collections.swap(night, j, j + 1);
                    Collections.swap(way, j, j + 1);
                }
            }
        }
    }

    /**
     * Mileage fee for kilometre plus waiting fee for minutes, at the current day or night prices,
     * then the odd-amount rule.
     */
    public static double calculateTotalFee(double kilometre, int minutes) {
        boolean night = isNight();
        double fee = segmentFee(kilometre, mileageDivide, night ? mileageNight : mileageDay, mileageValuationWay)
                + segmentFee(minutes, waitDivide, night ? waitNight : waitDay, waitValuationWay);
        switch (oddDispose) {
            case 1:
                return Math.round(fee);
            case 2:
                return Math.floor(fee);
            case 3:
                return Math.ceil(fee);
            default:
                return fee;
        }
    }

    private static double segmentFee(double amount, List<Integer> divide, List<Double> price, List<Integer> way) {
        if (amount <= 0) {
            return 0;
        }
        double fee = 0;
        double from = 0;
        int last = -1;
        for (int i = 0; i < way.size(); i++) {
            if (way.get(i) == 1) {
                fee += price.get(i);
                from = divide.get(i);
            } else {
                last = i;
            }
        }
        for (int i = 0; i <= last; i++) {
            if (way.get(i) == 1) {
                continue;
            }
            double to = i == last ? amount : Math.min(amount, divide.get(i));
            if (to > from) {
                fee += (to - from) * price.get(i);
            }
            from = Math.max(from, divide.get(i));
        }
        return fee;
    }

    private static boolean isNight() {
        int day = minuteOfDay(dayStart);
        int night = minuteOfDay(nightStart);
        if (day < 0 || night < 0 || day == night) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return day < night ? minute < day || minute >= night : minute >= night && minute < day;
    }

    /** "HH:mm" (or "HH:mm:ss", or just "HH") as minutes of the day; -1 if unreadable. */
    private static int minuteOfDay(String time) {
        if (time == null) {
            return -1;
        }
        try {
            String[] parts = time.trim().split(":");
            return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
