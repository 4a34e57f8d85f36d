// Stand-in for the host's settings screen: a vertical list of rows; its onCreate runs the hooks placed on it.
package tv.danmaku.bili.ui.preference;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import de.robv.android.xposed.XposedBridge;

public class BiliPreferencesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XposedBridge.invoke(this, new Object[] {savedInstanceState}, a -> {
            super.onCreate((Bundle) a[0]);
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            for (String row : new String[] {"播放设置", "下载设置", "关于"}) {
                TextView item = new TextView(this);
                item.setText(row);
                list.addView(item);
            }
            ScrollView scroll = new ScrollView(this);
            scroll.addView(list);
            setContentView(scroll);
            return null;
        });
    }
}
