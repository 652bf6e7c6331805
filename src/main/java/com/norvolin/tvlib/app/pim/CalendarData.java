/*
 * Holds one calendar event's title, description, location and begin and end times, fixed at
 * construction. The constructor keeps the Date objects it is given, so changing one of them
 * afterwards also changes this event's times.
 */
package com.norvolin.tvlib.app.pim;

import java.util.Date;

public class CalendarData {

    private final String title;
    private final String description;
    private final String location;
    private final Date beginTime;
    private final Date endTime;

    public CalendarData(String title, String description, String location, Date beginTime, Date endTime) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
