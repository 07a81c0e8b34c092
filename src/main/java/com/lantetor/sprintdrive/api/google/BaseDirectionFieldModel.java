/*
 * A measure held as display text plus a numeric value, such as a distance or a duration.
 */
package com.lantetor.sprintdrive.api.google;

public class BaseDirectionFieldModel {
    public String text;
    public Long value;
}
