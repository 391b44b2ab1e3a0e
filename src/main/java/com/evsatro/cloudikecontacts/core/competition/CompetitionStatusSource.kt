/*
 * Exposes a competition status as a BehaviorSubject that callers can observe.
 */
package com.evsatro.cloudikecontacts.core.competition

import io.reactivex.subjects.BehaviorSubject

interface CompetitionStatusSource {
    val status: BehaviorSubject<CompetitionStatus>
}
