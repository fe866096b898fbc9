/*
 * One object's entry in one grid cell at one level, chained through next.
 */
package net.brinevio.reaper.game;

final class CellNode
{
    CellNode next;
    GameObject cell;
    int cellX;
    int cellY;
    int level;
}
