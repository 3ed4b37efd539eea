/*
 * The single player type, sent by ordinal in AudioService's PLAYER_TYPE extra.
 */
package com.cyrevik.nihayat_alalam;

/** How the screens play: AudioService streams each track; its ordinal is the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
