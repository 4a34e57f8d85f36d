// Stand-in for the host's player interface, through which its screens drive whichever player class the build has.
package tv.danmaku.biliplayerv2;

public interface IPlayerCore {
    void seekTo(int ms, boolean exact);

    int getCurrentPosition();

    int getDuration();

    void q(int state);
}
