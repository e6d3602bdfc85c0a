// Plain stand-in for the IGAWorks display-ad SDK's CollectionUtil.
package com.igaworks.displayad.common.util;

import java.util.Collection;

public class CollectionUtil {
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
