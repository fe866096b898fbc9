/*
 * Declares no members; SocialClient posts arrays of fresh instances as results.
 */
package net.brinevio.reaper.game;

public final class ScoreEntry {
}
