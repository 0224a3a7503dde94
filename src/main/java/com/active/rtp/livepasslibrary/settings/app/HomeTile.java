package com.active.rtp.livepasslibrary.settings.app;

/**
 * The home screen tile a live bar is shown in. No bar reads any of it yet.
 */
public class HomeTile {
}
