/*
 * One hashed SpatialGrid slot: a linked CellNode list valid for its stamp's pass.
 */
package net.brinevio.reaper.game;

final class CellBucket
{
    int stamp;
    CellNode head;
    CellNode tail;
}
