package com.lantetor.sprintdrive.utils;

import com.lantetor.sprintdrive.R;

import java.util.Random;

/**
 * Helpers for the built-in navigation's direction steps.
 */
public final class DirectionUtils {
    private static final Random random = new Random();

    /**
     * Google's html_instructions put extra notes in a &lt;div&gt;; each becomes a line of its
     * own. Null gives "".
     */
    public static String formatHtml(String html_instructions) {
        if (html_instructions == null) {
            return "";
        }
        return html_instructions.replaceAll("<div[^>]*>", "<br/>").replaceAll("</div>", "");
    }

    /**
     * The coordinate as a double; 0 when the text is null or not a number.
     */
    public static double getCoordsFromString(String coordinate) {
        if (coordinate == null) {
            return 0;
        }
        try {
            return Double.parseDouble(coordinate.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * A random speed in m/s from min (inclusive) to max (exclusive).
     */
    public static float randomSpeedMpsBetween(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /**
     * The turn icon for a Google maneuver such as "turn-left", "keep-right" or "straight";
     * nil_maneuver for null and for maneuvers without an icon.
     */
    public static int resourceForManeuver(String maneuver) {
        if (maneuver == null) {
            return R.drawable.nil_maneuver;
        }
        if (maneuver.contains("left")) {
            return R.drawable.maneuver_left;
        }
        if (maneuver.contains("right")) {
            return R.drawable.maneuver_right;
        }
        if (maneuver.equals("straight") || maneuver.equals("merge")) {
            return R.drawable.maneuver_straight;
        }
        return R.drawable.nil_maneuver;
    }
}
