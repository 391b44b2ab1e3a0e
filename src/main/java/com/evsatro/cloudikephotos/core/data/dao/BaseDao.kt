/*
 * Declares an empty abstract class with no members, so it adds no behavior to anything that
 * extends it.
 */
package com.evsatro.cloudikephotos.core.data.dao

abstract class BaseDao
