// Stand-in for the host video app's Application.
package tv.danmaku.bili;

import android.app.Application;

public class BiliApplication extends Application {
}
