package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 4). */
public interface AudioCacheApi {
}
