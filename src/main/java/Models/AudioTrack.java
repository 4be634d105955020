package Models;

/**
 * An audio track of the playing stream.
 */
public class AudioTrack {
}
