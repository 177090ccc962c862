/*
 * Holds a duration as separate hours, minutes and seconds with value equality. equals compares all
 * three fields, and hashCode mixes the same three, so equal spans hash alike.
 */
package com.pridalia.dps.mobile.sdk

class TimeSpan(val hours: Long, val minutes: Long, val seconds: Long) {

	override fun equals(obj: Any?): Boolean {
		if (this === obj)
			return true
		if (obj !is TimeSpan)
			return false
		if (hours != obj.hours)
			return false
		return if (minutes != obj.minutes) false else seconds == obj.seconds
	}

	override fun hashCode(): Int {
		// For example, 1h 2m 3s gives 1, then 1*31+2 = 33, then 33*31+3 = 1026.
		var hash = java.lang.Long.hashCode(hours)
		hash = hash * 31 + java.lang.Long.hashCode(minutes)
		hash = hash * 31 + java.lang.Long.hashCode(seconds)
		return hash
	}

	override fun toString(): String {
		// Joins unscrambled text pieces with hours, minutes and seconds in that order, and ends
		// with a closing parenthesis.
		return com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", 108) + hours +
				com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", 29) + minutes +
				com.pridalia.dps.mobile.sdk.StringUnscrambler.unscramble("", 371) + seconds + ')'
	}
}
