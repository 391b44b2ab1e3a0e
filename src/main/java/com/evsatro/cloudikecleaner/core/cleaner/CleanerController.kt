/*
 * Empty interface with no members; CleanerManager implements it.
 */
package com.evsatro.cloudikecleaner.core.cleaner

interface CleanerController {

}
