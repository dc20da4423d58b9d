package com.zalletia.belnenex;

/**
 * The player for a video: RemotePlayer hides its playlist and mode buttons for one.
 */
public class VideoPlayerActivity extends RemotePlayer {
}
