// Stand-in for the host's play-view service: a screen asks it for a video (a guide naming bvid, aid and cid) before playing.
package com.bilibili.app.playurl;

import de.robv.android.xposed.XposedBridge;

public class PlayUrlService {
    public static class Vod {
        private final long aid;
        private final long cid;

        public Vod(long aid, long cid) {
            this.aid = aid;
            this.cid = cid;
        }

        public long getAid() {
            return aid;
        }

        public long getCid() {
            return cid;
        }
    }

    public static class Guide {
        private final String bvid;
        private final Vod vod;

        public Guide(String bvid, long aid, long cid) {
            this.bvid = bvid;
            this.vod = new Vod(aid, cid);
        }

        public String getBvid() {
            return bvid;
        }

        public Vod getVod() {
            return vod;
        }
    }

    public static class Reply {
        private final Guide arc;

        Reply(Guide arc) {
            this.arc = arc;
        }

        public Guide getPlayArc() {
            return arc;
        }
    }

    public interface Callback {
        void onReply(Reply reply);
    }

    public void playViewUnite(Guide guide, Callback callback) {
        XposedBridge.invoke(this, new Object[] {guide, callback}, a -> {
            ((Callback) a[1]).onReply(new Reply((Guide) a[0]));
            return null;
        });
    }
}
