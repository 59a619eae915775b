// Replaces the media server's SystemUtils: the JVM's default time zone.
package com.lanteza.util;

import java.util.TimeZone;

public class SystemUtils
{
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
}
