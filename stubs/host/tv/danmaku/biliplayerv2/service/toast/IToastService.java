// Stand-in for the host player's notice service interface.
package tv.danmaku.biliplayerv2.service.toast;

import tv.danmaku.biliplayerv2.widget.toast.PlayerToast;

public interface IToastService {
    void showToast(PlayerToast toast);

    void dismissToast(PlayerToast toast);
}
