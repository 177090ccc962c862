/*
 * Parses, formats and shifts date-time strings, each method building a SimpleDateFormat from a
 * pattern string. calculateDuration writes its parsed dates into the object's shared startDate and
 * endDate fields before computing the difference.
 */
package com.pridalia.dps.mobile.sdk

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateTimeHelper {

    fun calculateDuration(startTime: String, endTime: String): TimeSpan {
        val datePattern = StringDecoder.decode(3, "")
        val format = SimpleDateFormat(datePattern)

        try {
            // When a parse fails the exception is printed and that field keeps its previous value.
            startDate = format.parse(startTime)!!
            endDate = format.parse(endTime)!!
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // The difference is positive only when startTime is later than endTime.
        val differenceInMilliSeconds = startDate.time - endDate.time

        // Example: 90061000 ms gives 1 day, then 1 hour, 1 minute and 1 second after each larger
        // unit is subtracted.
        val differenceInDays: Long = differenceInMilliSeconds / (1000 * 60 * 60 * 24)

        val hours = (differenceInMilliSeconds - differenceInDays * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)

        val minutes = (differenceInMilliSeconds - differenceInDays * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)).toInt() / (1000 * 60L)

        val seconds = (differenceInMilliSeconds - differenceInDays * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60) - minutes * (1000 * 60)).toInt() / 1000L

        // Whole days are dropped and any negative part becomes 0.
        return TimeSpan(
            if (hours < 0) 0 else hours, if (minutes < 0) 0 else minutes, if (seconds < 0) 0 else seconds
        )
    }

    fun formatCurrentTime(): String {
        val datePattern = StringDecoder.decode(987, "")
        val dateFormat = SimpleDateFormat(datePattern)

        // The pattern is applied in the default locale and time zone.
        return dateFormat.format(Date())
    }

    @Throws(ParseException::class)
    fun addHoursToTime(hour: Int, time: String): String {
        val datePattern = StringUnscrambler.decode("", 609)
        val dateFormat: DateFormat = SimpleDateFormat(datePattern)

        val parsedTime = dateFormat.parse(time)!!

        val calendar: Calendar = Calendar.getInstance()
        calendar.time = parsedTime

        // Calendar.add carries into the date fields, so 23:00 plus 2 hours moves to the next day,
        // and a negative hour subtracts.
        calendar.add(Calendar.HOUR, hour)

        val newTime: Date = calendar.time

        return dateFormat.format(newTime)
    }

    /**
     * These fields are shared by every caller and overwritten by each calculateDuration call.
     */
    var startDate: Date = Date()
    var endDate: Date = Date()
}
