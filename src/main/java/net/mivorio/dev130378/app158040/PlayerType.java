package net.mivorio.dev130378.app158040;

/**
 * How audio is played by default: the play mode kept in the preferences (DEFAULT_PLAY_MODE).
 */
public enum PlayerType {
    /**
     * The preference holds one of these two modes; there is no third.
     */
    STREAM,
    DOWNLOAD
}
