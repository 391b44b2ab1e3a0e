package com.evsatro.cloudikecontacts.core

/**
 * A planned backup is not allowed because a competing app holds the contacts backup.
 */
class CompetitionDeniedException : Exception("Backup denied by competing app")
