/*
 * Reports an empty required-converter list for a BaseDao subclass with no other members.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import java.util.Collections;
import java.util.List;

public final class SearchResultDaoImpl extends BaseDao {
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
