/*
 * Declares an empty public final class with no members.
 */
package ru.calvotix.opennotebook;

public final class VoiceSyncJournalSupport {}
