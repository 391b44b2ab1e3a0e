package com.evsatro.cloudikecontacts.core.competition

/**
 * Whether this app may back up contacts while a competing app is installed.
 */
enum class CompetitionStatus {
    UNKNOWN, GRANTED, DENIED
}
