/*
 * Adds, finds and deletes reminder events in the device calendar through the Android calendar
 * content provider. Before an event is added, checkAndAddCalendarAccount looks up a local calendar
 * keyed by the account name and type constants and creates it if it is absent. The event then goes
 * into that calendar with one alert reminder, whose lead time comes from GetPreviousDate. Lookups
 * and deletes match events by exact title across every calendar the provider returns. Public
 * methods report outcomes as integer codes, and no provider call here is wrapped against
 * permission errors.
 */
package com.welvatix.Common;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class HOKCalendarReminderUtils
{
    // 日历provider的url
    private static String CALENDER_URL = "content://com.android.calendar/calendars";
    // 日历事件的url
    private static String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    // 日历提醒的url
    private static String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";

    private static String CALENDARS_NAME = "HOKCalendars";
    
    /**
     * Together with CALENDARS_ACCOUNT_TYPE this is the key checkCalendarAccount searches on.
     * Changing either means an existing calendar is no longer found and a new one is created.
     */
    private static String CALENDARS_ACCOUNT_NAME = "calendar-owner@mail.example";
    
    private static String CALENDARS_ACCOUNT_TYPE = "com.android.HOKCalendars";
    
    private static String CALENDARS_DISPLAY_NAME = "HOKCalendars";

    // 检查是否已经添加了日历账户，如果没有添加先添加一个日历账户再查询
    private static int checkAndAddCalendarAccount(Context context)
    {
    	// Returns the existing calendar ID if there is one. Otherwise it inserts a calendar and
    	// queries again, so the ID comes from the provider's own row, or returns -1 if the insert
    	// fails.
    	int oldId = checkCalendarAccount(context);
        if( oldId >= 0 ){
            return oldId;
        }else{
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                return checkCalendarAccount(context);
            } else {
            	return -1;
            }
        }
    }
    
    // 检查是否已经添加了日历账户
    private static int checkCalendarAccount(Context context) {
        // Lists only the calendar created here, by its account name and type.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL), null,
                CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?",
                new String[] {CALENDARS_ACCOUNT_NAME, CALENDARS_ACCOUNT_TYPE}, null);
        try {
            if (null == cursor) {
                return -1;
            }
            int count = cursor.getCount();
            // 存在现有账户，取第一个账户的id返回
            if (count > 0) {
                cursor.moveToFirst();
                // If several calendars share the account, the first row returned is used.
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                return -1;
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    private static long addCalendarAccount(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);

        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);


        Uri calendarUri = Uri.parse(CALENDER_URL);
        // Only sync adapters may insert calendar rows, so the URI declares the caller as one and
        // names the account the calendar belongs to.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();

        Uri result = context.getContentResolver().insert(calendarUri, value);
        // The new row ID is the last path segment of the returned URI; a null URI means the insert
        // failed.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * Returns 0 on success, -101 for a null context, -102 if no calendar could be found or
     * created, and -103 if the event insert fails. It returns positive 104 if the event was added
     * but its reminder was not. Timestamps are epoch milliseconds.
     */
    public static int addCalendarEvent(Context context, String title, String description,long startTimestamp, long endTimestamp, int reminderTime) {

        if (context == null) {
	        return -101; // 异常
        }

        // 获取日历账户的id
        int calId = checkAndAddCalendarAccount(context);
        if (calId < 0) { // 获取账户id失败直接返回，添加日历事件失败
            return -102; // 创建日历账户失败
        }

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(startTimestamp );//设置开始时间
        // Passing through Calendar returns the same millisecond values, so start and end equal the
        // arguments.
        long start = mCalendar.getTime().getTime();
        mCalendar.setTimeInMillis(endTimestamp);//设置结束时间
        long end = mCalendar.getTime().getTime();

        int lastMinutes = 0;

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        // 插入账户
        event.put(CalendarContract.Events.CALENDAR_ID, calId);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        // reminderTime is a level, not minutes: for example, 3 maps to a reminder 15 minutes
        // before start.
        lastMinutes = GetPreviousDate(reminderTime);
        event.put(CalendarContract.Events.HAS_ALARM, 1);//设置有闹钟提醒
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");

        Uri newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), event); //添加事件
        if (newEvent == null) { //添加日历事件失败直接返回
            return -103;
        }

        // 事件提醒的设定
        ContentValues values = new ContentValues();
        // The reminder is tied to the event by the ID parsed from the URI that the event insert
        // returned.
        values.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(newEvent));
        values.put(CalendarContract.Reminders.MINUTES, lastMinutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Uri uri = context.getContentResolver().insert(Uri.parse(CALENDER_REMINDER_URL), values);
        if (null == uri) {// 添加事件提醒失败直接返回
            return 104;
        }
        return 0;
    }

    /**
     * Scans every event the provider returns, not only this helper's calendar, and deletes each
     * one whose title equals title exactly. A null or empty title matches nothing, and 0 is
     * returned even when nothing was deleted.
     */
    public static int deleteCalendarEvent(Context context, String title) {
        if (null == context) {
            return -101; // 异常
        }
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null,
                null, null, null);
        try {
            if (null == eventCursor) { //查询返回null
                return -102;
            }
            if (eventCursor.getCount() > 0) {
                eventCursor.moveToFirst();
                for (; !eventCursor.isAfterLast(); eventCursor.moveToNext()) {
                    String eventTitle = eventCursor.getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.TITLE));// 取得历史日历事件标题
                    if (!TextUtils.isEmpty(title) && title.equals(eventTitle)) {
                        // Calendars._ID is used as the column name here; it names the same "_id"
                        // column as the event's own ID.
                        int id = eventCursor.getInt(eventCursor
                                .getColumnIndex(CalendarContract.Calendars._ID));// 取得历史日历事件ID
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(CALENDER_EVENT_URL), id);
                        int rows = context.getContentResolver().delete(deleteUri, null, null);
                        if (rows == -1) { //事件删除失败
                            return -103;
                        }
                    }
                }
            }
        } finally {
            if (null != eventCursor) {
                eventCursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns 1 at the first event whose title matches and whose DELETED flag is not "1", and -105
     * if none matches. It returns -101 for a null context and -102 for a null cursor.
     */
    public static int IsHaveCalendarEvent(Context context, String title) {
        if (null == context) {
            return -101; // 异常
        }
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null,
                null, null, null);
        try {
            if (null == eventCursor) { //查询返回null
                return -102;
            }
            if (eventCursor.getCount() > 0) {
                eventCursor.moveToFirst();
                for (; !eventCursor.isAfterLast(); eventCursor.moveToNext()) {
                    String eventTitle = eventCursor.getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.TITLE));// 取得历史日历事件标题
                    String deleted = eventCursor.getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.DELETED));// 取得历史日历事件删除标记
                    if (!TextUtils.isEmpty(title) && title.equals(eventTitle) && !deleted.equals("1")) {
                        return 1;
                    }
                }
            }
        } finally {
            if (null != eventCursor) {
                eventCursor.close();
            }
        }
        return -105;
    }

    /**
     * Maps a reminder level to minutes before start: 0, 1, 2, 3, 4 and 5 give 0, 5, 10, 15, 30 and
     * 60. Any other value, negative ones included, gives 1440.
     */
    static int  GetPreviousDate(int DateConfig){
        if(DateConfig == 0)
            return 0;
        else if(DateConfig == 1)
            return 5;
        else if (DateConfig == 2)
            return 10;
        else if(DateConfig == 3)
            return 15;
        else if(DateConfig == 4)
            return 30;
        else if(DateConfig == 5)
            return 60;
        else
            return 1440;
    }



}
