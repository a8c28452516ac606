/*
 * Transport controls shared by playback implementations.
 */
package fm.whistle;

public interface WhistlePlayback {

    void play();

    void pause();

    void next();

    void previous();
}
