// Plain stand-in for the IGAWorks display-ad SDK's StringUtils.
package com.igaworks.displayad.common.util;

public class StringUtils {
	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
