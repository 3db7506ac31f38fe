/*
 * Tags written before each recorded block, stored as their ordinal, so reordering these constants
 * changes the stored format.
 */
package dorlerel.pinball.recording;

public enum RecordBlockType {
    NONE, START_GAME, KEYBOARD, WORLD_STATE, LOGIC;
}
