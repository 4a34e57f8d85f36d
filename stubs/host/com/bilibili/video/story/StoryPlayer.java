// Stand-in for the host's story (vertical feed) player: it is given an item, plays it on a player core and stops.
package com.bilibili.video.story;

import de.robv.android.xposed.XposedBridge;
import tv.danmaku.biliplayerv2.IPlayerCore;
import tv.danmaku.biliplayerv2.Timeline;

public class StoryPlayer {
    public static class Item {
        private final String bvid;
        private final long aid;
        private final long cid;
        private boolean active;

        public Item(String bvid, long aid, long cid) {
            this.bvid = bvid;
            this.aid = aid;
            this.cid = cid;
        }

        public String getBvid() {
            return bvid;
        }

        public long getAid() {
            return aid;
        }

        public long getCid() {
            return cid;
        }

        public boolean isActive() {
            return active;
        }
    }

    private final IPlayerCore core;
    private Item item;

    public StoryPlayer(IPlayerCore core) {
        this.core = core;
    }

    public void setItem(Item item) {
        XposedBridge.invoke(this, new Object[] {item}, a -> this.item = (Item) a[0]);
    }

    public void play() {
        XposedBridge.invoke(this, new Object[0], a -> {
            item.active = true;
            core.q(Timeline.STATE_PLAYING);
            return null;
        });
    }

    public void stop() {
        XposedBridge.invoke(this, new Object[0], a -> {
            item.active = false;
            core.q(Timeline.STATE_PAUSED);
            return null;
        });
    }
}
