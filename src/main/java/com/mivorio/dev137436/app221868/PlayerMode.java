package com.mivorio.dev137436.app221868;

// How a podcast track is played by default: streamed, or downloaded first.
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
