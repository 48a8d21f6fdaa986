package enginestub;

import com.yy.videoplayer.decoder.VideoDecoderCenterExt;
import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.render.YYRenderFrameBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native video engine, which is not in this repository. The JNI bridge in
 * stubs/native hands every native call of the library's classes to this class. The example and the
 * tests publish decoded I420 frames with publishFrame, and start or stop a stream as hard-decoded;
 * the engine hands each frame to the render contexts linked to its stream, and keeps the notices
 * the library sends it so that they can be read back.
 */
public final class VideoEngine {
    public static final String FIRST_FRAME_SEE = "firstFrameSee";
    public static final String FIRST_FRAME_RENDER = "firstFrameRender";
    public static final String RENDER_INTERVAL = "renderInterval";
    public static final String VIDEO_RENDER = "videoRender";
    public static final String DECODED_FRAME = "decodedFrame";

    /**
     * One notice the library gave the engine, with its values in the order of the call's arguments.
     */
    public static final class Notice {
        public final String kind;
        public final long userGroupId;
        public final long streamId;
        public final double[] values;

        Notice(String kind, long userGroupId, long streamId, double... values) {
            this.kind = kind;
            this.userGroupId = userGroupId;
            this.streamId = streamId;
            this.values = values;
        }
    }

    /**
     * A decoded picture: I420 planes, Y then U then V, with no padding.
     */
    public static final class Frame {
        public final long userGroupId;
        public final long streamId;
        public final int width;
        public final int height;
        public final byte[] i420;
        public final long pts;

        Frame(long userGroupId, long streamId, int width, int height, byte[] i420, long pts) {
            this.userGroupId = userGroupId;
            this.streamId = streamId;
            this.width = width;
            this.height = height;
            this.i420 = i420;
            this.pts = pts;
        }

        /**
         * The picture as RGB565 rows with no padding, in the platform's little-endian order.
         */
        public byte[] toRGB565() {
            byte[] out = new byte[width * height * 2];
            ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(rgb565Pixels());
            return out;
        }

        /**
         * BT.601 limited-range YUV to RGB, one short per pixel.
         */
        public short[] rgb565Pixels() {
            short[] pixels = new short[width * height];
            int chromaWidth = (width + 1) / 2;
            int uOffset = width * height;
            int vOffset = uOffset + chromaWidth * ((height + 1) / 2);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int chroma = (row / 2) * chromaWidth + col / 2;
                    int y = (i420[row * width + col] & 0xff) - 16;
                    int u = (i420[uOffset + chroma] & 0xff) - 128;
                    int v = (i420[vOffset + chroma] & 0xff) - 128;
                    int r = clamp((298 * y + 409 * v + 128) >> 8);
                    int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * y + 516 * u + 128) >> 8);
                    pixels[row * width + col] = (short) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
                }
            }
            return pixels;
        }

        private static int clamp(int value) {
            return value < 0 ? 0 : (value > 255 ? 255 : value);
        }
    }

    private static final class RenderContext {
        final YYRenderFrameBuffer owner;
        final boolean gpuConvert;
        long userGroupId = -1;
        long streamId = -1;
        Frame frame;
        boolean newFrame;

        RenderContext(YYRenderFrameBuffer owner, boolean gpuConvert) {
            this.owner = owner;
            this.gpuConvert = gpuConvert;
        }
    }

    private static final Object sLock = new Object();
    private static final Map<Long, RenderContext> sRenderContexts = new HashMap<Long, RenderContext>();
    private static final Map<Long, Frame> sLatestFrames = new HashMap<Long, Frame>();
    private static final List<Notice> sNotices = new ArrayList<Notice>();
    private static byte[] sLastDecodedFrame;
    private static long sNextContext = 1;

    private VideoEngine() {
    }

    /**
     * An I420 picture of one colour.
     */
    public static byte[] solidI420(int width, int height, int y, int u, int v) {
        int lumaSize = width * height;
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] data = new byte[lumaSize + 2 * chromaSize];
        java.util.Arrays.fill(data, 0, lumaSize, (byte) y);
        java.util.Arrays.fill(data, lumaSize, lumaSize + chromaSize, (byte) u);
        java.util.Arrays.fill(data, lumaSize + chromaSize, data.length, (byte) v);
        return data;
    }

    /**
     * Publishes a decoded frame of a stream: every render context linked to it receives it, on the
     * calling thread.
     */
    public static void publishFrame(long userGroupId, long streamId, int width, int height, byte[] i420, long pts) {
        Frame frame = new Frame(userGroupId, streamId, width, height, i420, pts);
        List<RenderContext> targets = new ArrayList<RenderContext>();
        synchronized (sLock) {
            sLatestFrames.put(streamId, frame);
            for (RenderContext context : sRenderContexts.values()) {
                if (context.streamId == streamId && context.userGroupId == userGroupId) {
                    targets.add(context);
                }
            }
        }
        for (RenderContext context : targets) {
            deliver(context, frame);
        }
        ViewContexts.publish(frame);
    }

    /**
     * Starts a stream as hard-decoded: the library's decoder center creates the stream's staff.
     */
    public static void startHardStream(long userGroupId, long streamId) {
        VideoDecoderCenterExt.StartDecoder(userGroupId, streamId);
    }

    public static void stopHardStream(long streamId) {
        VideoDecoderCenterExt.StopDecoder(streamId);
    }

    /**
     * The notices of one kind the library gave, oldest first.
     */
    public static List<Notice> notices(String kind) {
        List<Notice> result = new ArrayList<Notice>();
        synchronized (sLock) {
            for (Notice notice : sNotices) {
                if (notice.kind.equals(kind)) {
                    result.add(notice);
                }
            }
        }
        return result;
    }

    public static byte[] lastDecodedFrame() {
        synchronized (sLock) {
            return sLastDecodedFrame;
        }
    }

    /**
     * Forgets the published frames and the notices; render contexts stay.
     */
    public static void reset() {
        synchronized (sLock) {
            sLatestFrames.clear();
            sNotices.clear();
            sLastDecodedFrame = null;
        }
    }

    private static void deliver(RenderContext context, Frame frame) {
        YYRenderFrameBuffer buffer = context.owner;
        ByteBuffer target = buffer.createByteBufferIfNeed(frame.width, frame.height, 16, frame.width);
        if (target == null) {
            return;
        }
        target.clear();
        int chromaWidth = (frame.width + 1) / 2;
        int chromaHeight = (frame.height + 1) / 2;
        if (context.gpuConvert) {
            int lumaSize = frame.width * frame.height;
            target.put(frame.i420, 0, lumaSize + 2 * chromaWidth * chromaHeight);
            target.rewind();
            buffer.setYUVBufferInfo(YYRenderFrameBuffer.FORMAT_I420, frame.width, frame.height, chromaWidth, chromaHeight,
                    0, lumaSize, lumaSize + chromaWidth * chromaHeight);
        } else {
            target.put(frame.toRGB565());
            target.rewind();
            buffer.setYUVBufferInfo(YYRenderFrameBuffer.FORMAT_RGB565, frame.width, frame.height, 0, 0, 0, 0, 0);
        }
        synchronized (sLock) {
            context.frame = frame;
            context.newFrame = true;
        }
        buffer.setMissRenderFlag(false, true);
    }

    private static RenderContext context(long context) {
        synchronized (sLock) {
            return sRenderContexts.get(context);
        }
    }

    // ---- YYRenderFrameBuffer's natives ----

    static long createRenderFrameBufferContext(YYRenderFrameBuffer owner, boolean gpuConvert) {
        synchronized (sLock) {
            long id = sNextContext++;
            sRenderContexts.put(id, new RenderContext(owner, gpuConvert));
            return id;
        }
    }

    static int linkToVideoStream(long context, long userGroupId, long streamId) {
        synchronized (sLock) {
            RenderContext rc = sRenderContexts.get(context);
            if (rc == null) {
                return -1;
            }
            rc.userGroupId = userGroupId;
            rc.streamId = streamId;
            return 0;
        }
    }

    static int unLinkFromVideoStream(long context, long userGroupId, long streamId) {
        synchronized (sLock) {
            RenderContext rc = sRenderContexts.get(context);
            if (rc == null || rc.streamId != streamId || rc.userGroupId != userGroupId) {
                return -1;
            }
            rc.userGroupId = -1;
            rc.streamId = -1;
            rc.frame = null;
            rc.newFrame = false;
            return 0;
        }
    }

    static int getCurFramePts(long context) {
        RenderContext rc = context(context);
        synchronized (sLock) {
            return rc == null || rc.frame == null ? 0 : (int) rc.frame.pts;
        }
    }

    static boolean renderFrame(long context) {
        RenderContext rc = context(context);
        synchronized (sLock) {
            return rc != null && rc.frame != null;
        }
    }

    static boolean newFrameArrived(long context) {
        RenderContext rc = context(context);
        synchronized (sLock) {
            return rc != null && rc.newFrame;
        }
    }

    static boolean setFrameRendered(long context) {
        RenderContext rc = context(context);
        synchronized (sLock) {
            if (rc == null) {
                return false;
            }
            rc.newFrame = false;
            return true;
        }
    }

    static void release(long context) {
        synchronized (sLock) {
            sRenderContexts.remove(context);
        }
    }

    static boolean GetCurrentPictureDataRGB565(long context, YYRenderFrameBuffer.RGB565ImageWithNoPadding img) {
        Frame frame;
        synchronized (sLock) {
            RenderContext rc = sRenderContexts.get(context);
            frame = rc == null ? null : rc.frame;
        }
        if (frame == null || img == null) {
            return false;
        }
        img.setImage(frame.toRGB565(), frame.width, frame.height);
        return true;
    }

    // ---- YYVideoLibMgr's natives ----

    static void firstFrameSeeNotify(long userGroupId, long streamId, long costMs) {
        addNotice(new Notice(FIRST_FRAME_SEE, userGroupId, streamId, costMs));
    }

    static void firstFrameRenderNotify(long userGroupId, long streamId, long nowMs, long costMs, int frames) {
        addNotice(new Notice(FIRST_FRAME_RENDER, userGroupId, streamId, nowMs, costMs, frames));
    }

    static void coefficientOfVariationOfRenderInterval(long userGroupId, long streamId, long intervalMs, double coefficient) {
        addNotice(new Notice(RENDER_INTERVAL, userGroupId, streamId, intervalMs, coefficient));
    }

    static void videoRenderNotify(VideoRenderNotify[] notifies) {
        for (VideoRenderNotify notify : notifies) {
            addNotice(new Notice(VIDEO_RENDER, notify.mUserGroupId, notify.mStreamId, notify.mPts,
                    notify.mRenderStamp, notify.mDecodeStamp));
        }
    }

    static void decodedFrameData(long streamId, int width, int height, byte[] data, int len, long pts) {
        synchronized (sLock) {
            sLastDecodedFrame = java.util.Arrays.copyOf(data, len);
        }
        addNotice(new Notice(DECODED_FRAME, -1, streamId, width, height, len, pts));
    }

    private static void addNotice(Notice notice) {
        synchronized (sLock) {
            sNotices.add(notice);
        }
    }

    // ---- VideoPlayer's natives ----

    /**
     * Answers RESOLUTION (0) with "WIDTHxHEIGHT" of the stream's latest frame, null when unknown.
     */
    static String getPlayerInfo(long streamId, int what) {
        synchronized (sLock) {
            Frame frame = sLatestFrames.get(streamId);
            if (what != 0 || frame == null) {
                return null;
            }
            return frame.width + "x" + frame.height;
        }
    }
}
