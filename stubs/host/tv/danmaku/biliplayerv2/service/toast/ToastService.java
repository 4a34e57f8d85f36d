// Stand-in for the host player's notice service: shows a notice as a clickable row in the player until it times out.
package tv.danmaku.biliplayerv2.service.toast;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;
import de.robv.android.xposed.XposedBridge;
import java.util.HashMap;
import java.util.Map;
import tv.danmaku.biliplayerv2.widget.toast.PlayerToast;

public class ToastService implements IToastService {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<PlayerToast, TextView> shown = new HashMap<>();
    private ViewGroup layer;

    public ToastService(ViewGroup layer) {
        XposedBridge.invoke(this, new Object[] {layer}, a -> this.layer = (ViewGroup) a[0]);
    }

    @Override
    public void showToast(PlayerToast toast) {
        XposedBridge.invoke(this, new Object[] {toast}, a -> {
            PlayerToast t = (PlayerToast) a[0];
            Log.i("host", "player notice shown: " + t.message + " [" + t.action + "]");
            TextView row = new TextView(layer.getContext());
            row.setText(t.message + "  " + t.action);
            row.setOnClickListener(v -> {
                Log.i("host", "player notice action clicked: " + t.message);
                if (t.listener != null) t.listener.onAction(0, true);
                dismissToast(t);
            });
            layer.addView(row);
            shown.put(t, row);
            handler.postDelayed(() -> dismissToast(t), t.durationMs);
            return null;
        });
    }

    @Override
    public void dismissToast(PlayerToast toast) {
        TextView row = shown.remove(toast);
        if (row == null) return;
        layer.removeView(row);
        if (toast.listener != null) toast.listener.onDismiss();
    }

    /** The notices on screen now, for whoever watches the player. */
    public Map<PlayerToast, TextView> shown() {
        return shown;
    }
}
