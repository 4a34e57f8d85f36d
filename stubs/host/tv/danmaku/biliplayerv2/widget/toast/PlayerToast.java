// Stand-in for the host player's notice: a message, an action text, how long it stays, and who hears of it.
package tv.danmaku.biliplayerv2.widget.toast;

public class PlayerToast {
    public interface ToastListener {
        void onAction(int type, boolean fromUser);

        void onDismiss();
    }

    public final String message;
    public final String action;
    public final long durationMs;
    public ToastListener listener;

    public PlayerToast(String message, String action, long durationMs) {
        this.message = message;
        this.action = action;
        this.durationMs = durationMs;
    }

    public void setToastListener(ToastListener listener) {
        this.listener = listener;
    }
}
