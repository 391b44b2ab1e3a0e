/*
 * Lets registered filters veto a push before it is shown. isFiltered returns true at the first
 * filter whose isBlocked is true, and false when the list is empty.
 */
package com.evsatro.evsatro.notifications;

import java.util.ArrayList;
import java.util.List;

public class PushFilters {
    public interface PushFilter {
        boolean isBlocked(PushDetails details);
    }

    private static List<PushFilter> filters = new ArrayList<>();

    public static boolean isFiltered(PushDetails details) {
        if (filters.isEmpty() == false) {
            for (PushFilter filter : filters) {
                if (filter.isBlocked(details)) {
                    return true;
                }
            }
        }
        return false;
    }
}
