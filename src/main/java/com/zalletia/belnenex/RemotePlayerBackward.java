package com.zalletia.belnenex;

/**
 * The music player MainActivity opens for receivers of the other kind.
 */
public class RemotePlayerBackward extends RemotePlayer {
}
