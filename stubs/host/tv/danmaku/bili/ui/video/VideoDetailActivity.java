// Stand-in for the host's video screen: a title, the player with its progress bar and notice layer, playing one video (or a story item).
package tv.danmaku.bili.ui.video;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bilibili.app.playurl.PlayUrlService;
import com.bilibili.video.story.StoryPlayer;
import de.robv.android.xposed.XposedBridge;
import java.lang.reflect.Method;
import tv.danmaku.biliplayerv2.IPlayerCore;
import tv.danmaku.biliplayerv2.Timeline;
import tv.danmaku.biliplayerv2.service.toast.IToastService;
import tv.danmaku.biliplayerv2.service.toast.ToastService;

public class VideoDetailActivity extends Activity {
    /** The title view; its setText(CharSequence, BufferType) runs the hooks placed on TextView's. */
    public static class VideoTitleView extends TextView {
        private static final Method SET_TEXT;

        static {
            try {
                SET_TEXT = TextView.class.getDeclaredMethod("setText", CharSequence.class, BufferType.class);
            } catch (NoSuchMethodException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        public VideoTitleView(Context context) {
            super(context);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            XposedBridge.invoke(SET_TEXT, this, new Object[] {text, type}, a -> {
                super.setText((CharSequence) a[0], (BufferType) a[1]);
                return null;
            });
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    public TextView title;
    public SeekBar progress;
    public IPlayerCore player;
    public StoryPlayer storyPlayer;
    private IToastService toastService;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            progress.setMax(player.getDuration());
            progress.setProgress(player.getCurrentPosition());
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bvid = getIntent().getStringExtra("bvid");
        long aid = getIntent().getLongExtra("aid", 0);
        long cid = getIntent().getLongExtra("cid", 0);
        int duration = getIntent().getIntExtra("duration", 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new VideoTitleView(this);
        title.setText(getIntent().getStringExtra("title"));
        FrameLayout playerView = new FrameLayout(this);
        progress = new SeekBar(this);
        LinearLayout toastLayer = new LinearLayout(this);
        toastLayer.setOrientation(LinearLayout.VERTICAL);
        playerView.addView(progress, new FrameLayout.LayoutParams(-1, -2));
        playerView.addView(toastLayer, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
        root.addView(title);
        root.addView(playerView, new LinearLayout.LayoutParams(-1, 400));
        setContentView(root);
        toastService = new ToastService(toastLayer);
        // Another build of the host names its player class differently.
        player = getIntent().getBooleanExtra("otherBuild", false) ? new Op7.K(duration) : new Nk1.S(duration);
        if (getIntent().getBooleanExtra("story", false)) {
            storyPlayer = new StoryPlayer(player);
            storyPlayer.setItem(new StoryPlayer.Item(bvid, aid, cid));
            storyPlayer.play();
        } else {
            new PlayUrlService().playViewUnite(new PlayUrlService.Guide(bvid, aid, cid),
                reply -> player.q(Timeline.STATE_PLAYING));
        }
        handler.post(tick);
    }

    /** The player's notice service. */
    public IToastService getToastService() {
        return (IToastService) XposedBridge.invoke(this, new Object[0], a -> toastService);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        if (storyPlayer != null) storyPlayer.stop();
        super.onDestroy();
    }
}
