package com.mimelio.kumpulansuaraadzanmp3;

/** The screen only holds and clears a reference of this type. */
class TrackInfoLoader {
}
