/*
 * A two-value switch between streaming tracks and downloading them before playback.
 */
package com.mimelio.kumpulansuaraadzanmp3;

/** How the player treats its tracks: streamed as they play, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
