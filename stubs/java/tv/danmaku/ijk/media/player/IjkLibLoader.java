// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkLibLoader (not served by any registry).
// The app passes only null, and the stand-in player loads no native libraries.
package tv.danmaku.ijk.media.player;

/**
 * Empty here, unlike ijkplayer's loadLibrary-declaring interface.
 */
public interface IjkLibLoader {
}
