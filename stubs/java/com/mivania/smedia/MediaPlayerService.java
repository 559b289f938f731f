package com.mivania.smedia;

/**
 * Stand-in for the media engine's player service (the maker's engine is not part of this build):
 * it only knows whether the PlayerActivity stand-in is playing an item.
 */
public class MediaPlayerService {
    private static final MediaPlayerService s_service = new MediaPlayerService();
    private volatile boolean m_playing = false;

    public static MediaPlayerService getService() {
        return s_service;
    }

    public boolean isPlaying() {
        return m_playing;
    }

    void setPlaying(boolean playing) {
        m_playing = playing;
    }
}
