// Stand-in for the host's player core under the 9.4.0 build's name: hooked methods dispatch through the framework stand-in.
package Nk1;

import de.robv.android.xposed.XposedBridge;
import tv.danmaku.biliplayerv2.IPlayerCore;
import tv.danmaku.biliplayerv2.Timeline;

public class S extends Timeline implements IPlayerCore {
    public S(int durationMs) {
        XposedBridge.invoke(this, new Object[] {durationMs}, a -> this.durationMs = (int) a[0]);
    }

    public void seekTo(int ms) {
        if (durationMs <= 0) {
            android.util.Log.w("host", "seekto not supported");
            return;
        }
        android.util.Log.d("host", "seek target");
        android.util.Log.d("host", "seekto target");
        seekTo(ms, false);
    }

    public void seekTo(int ms, boolean exact) {
        XposedBridge.invoke(this, new Object[] {ms, exact}, a -> { moveTo((int) a[0]); return null; });
    }

    public int getCurrentPosition() {
        return (int) XposedBridge.invoke(this, new Object[0], a -> position());
    }

    public int getDuration() {
        return (int) XposedBridge.invoke(this, new Object[0], a -> durationMs);
    }

    public void q(int state) {
        android.util.Log.d("host", "state change, target state");
        XposedBridge.invoke(this, new Object[] {state}, a -> { changeState((int) a[0]); return null; });
    }
}
