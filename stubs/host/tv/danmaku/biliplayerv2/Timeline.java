// Stand-in for the host player's clock: the position advances while playing and moves on seek.
package tv.danmaku.biliplayerv2;

import android.os.SystemClock;
import android.util.Log;

public class Timeline {
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;
    protected int durationMs;
    private int basePosition;
    private long playingSince = -1;

    protected int position() {
        long played = playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince;
        return (int) Math.min(durationMs, basePosition + played);
    }

    protected void moveTo(int ms) {
        Log.i("host", "player seeks " + position() + " -> " + ms + " ms");
        basePosition = Math.max(0, Math.min(durationMs, ms));
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }

    protected void changeState(int state) {
        basePosition = position();
        playingSince = state == STATE_PLAYING ? SystemClock.uptimeMillis() : -1;
    }
}
