package com.mivorio.dev137436.app221868;

/**
 * What a player control can do with the loaded source.
 */
final class PlayerCapabilities {
    /**
     * The only action a control is asked about.
     */
    enum Action { SEEK_TO }

    private PlayerCapabilities() {
    }
}
