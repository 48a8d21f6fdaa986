package enginestub;

import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoSizeUtils;
import com.yy.videoplayer.videoview.YVideoViewExt;
import com.yy.videoplayer.videoview.YVideoViewMultiVideo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine stand-in's view contexts, behind the natives of YVideoViewExt and YVideoViewMultiVideo
 * (stubs/native/view_bridge.c). Each published frame of a linked stream is turned by the context's
 * rotation and written as RGB565 into the buffer the view gives through createByteBuffer (asked
 * again whenever the picture's size changes); then the view hears newRenderFrameArrived and
 * drawCanvas with the region (x, y, width, height) its scale mode gives in the frame rectangle.
 */
public final class ViewContexts {
    /**
     * The native scale modes, by value: 0 fill parent, 1 aspect fit, 2 clip to bounds.
     */
    private static final VideoConstant.ScaleMode[] SCALE_MODES = {
            VideoConstant.ScaleMode.FillParent, VideoConstant.ScaleMode.AspectFit, VideoConstant.ScaleMode.ClipToBounds};

    private static final class ViewContext {
        final Object owner;
        final int index;
        long userGroupId = -1;
        long streamId = -1;
        Object surface;
        int surfaceState = -1;
        int x;
        int y;
        int width;
        int height;
        int scaleMode = 1;
        int rotation;
        int clearColor;
        ByteBuffer buffer;
        int bufferWidth;
        int bufferHeight;
        int[] drawn;

        ViewContext(Object owner, int index, int width, int height) {
            this.owner = owner;
            this.index = index;
            this.width = width;
            this.height = height;
        }
    }

    private static final Object sLock = new Object();
    private static final Map<Long, ViewContext> sContexts = new HashMap<Long, ViewContext>();
    private static long sNextContext = 1;

    private ViewContexts() {
    }

    /**
     * The arguments after the index of the last drawCanvas the engine called for a view's slot
     * (the region, then the picture's width), null when it drew none or the slot has no context.
     */
    public static int[] lastDrawn(Object view, int index) {
        synchronized (sLock) {
            ViewContext vc = find(view, index);
            return vc == null || vc.drawn == null ? null : vc.drawn.clone();
        }
    }

    /**
     * The clear colour a view's slot gave the engine, as 0xRRGGBB; -1 when the slot has no context.
     */
    public static int clearColor(Object view, int index) {
        synchronized (sLock) {
            ViewContext vc = find(view, index);
            return vc == null ? -1 : vc.clearColor;
        }
    }

    /**
     * Hands a published frame to every view context linked to its stream, on the calling thread.
     */
    static void publish(VideoEngine.Frame frame) {
        List<ViewContext> targets = new ArrayList<ViewContext>();
        synchronized (sLock) {
            for (ViewContext vc : sContexts.values()) {
                if (vc.streamId == frame.streamId && vc.userGroupId == frame.userGroupId) {
                    targets.add(vc);
                }
            }
        }
        for (ViewContext vc : targets) {
            deliver(vc, frame);
        }
    }

    private static void deliver(ViewContext vc, VideoEngine.Frame frame) {
        int rotation;
        int width;
        int height;
        int x;
        int y;
        int frameWidth;
        int frameHeight;
        VideoConstant.ScaleMode scaleMode;
        ByteBuffer target;
        synchronized (sLock) {
            rotation = vc.rotation;
            width = rotation % 2 == 1 ? frame.height : frame.width;
            height = rotation % 2 == 1 ? frame.width : frame.height;
            x = vc.x;
            y = vc.y;
            frameWidth = vc.width;
            frameHeight = vc.height;
            scaleMode = SCALE_MODES[vc.scaleMode];
            target = vc.bufferWidth == width && vc.bufferHeight == height ? vc.buffer : null;
        }
        if (target == null) {
            target = vc.owner instanceof YVideoViewExt
                    ? ((YVideoViewExt) vc.owner).createByteBuffer(vc.index, width, height, 16)
                    : ((YVideoViewMultiVideo) vc.owner).createByteBuffer(vc.index, width, height, 16);
            synchronized (sLock) {
                vc.buffer = target;
                vc.bufferWidth = width;
                vc.bufferHeight = height;
            }
            if (target == null) {
                return;
            }
        }
        // RGB565 shorts in the platform's little-endian order, as copyPixelsFromBuffer reads them
        target.clear();
        target.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .put(rotate(frame.rgb565Pixels(), frame.width, frame.height, rotation));

        VideoSizeUtils.Size region = VideoSizeUtils.CalcFitSize(width, height, frameWidth, frameHeight, scaleMode);
        int[] drawn = new int[] {x + region.x, y + region.y, region.width, region.height, width};
        if (vc.owner instanceof YVideoViewExt) {
            YVideoViewExt view = (YVideoViewExt) vc.owner;
            view.newRenderFrameArrived(vc.index);
            view.drawCanvas(vc.index, drawn[0], drawn[1], drawn[2], drawn[3], width);
        } else {
            YVideoViewMultiVideo view = (YVideoViewMultiVideo) vc.owner;
            view.newRenderFrameArrived(vc.index);
            view.drawCanvas(vc.index, drawn[0], drawn[1], drawn[2], drawn[3], width);
        }
        synchronized (sLock) {
            vc.drawn = drawn;
        }
    }

    /**
     * The picture turned clockwise by rotation quarter turns; a quarter or three quarters swap its
     * width and height.
     */
    private static short[] rotate(short[] pixels, int width, int height, int rotation) {
        if (rotation == 0) {
            return pixels;
        }
        short[] out = new short[pixels.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int target;
                if (rotation == 1) {
                    target = col * height + (height - 1 - row);
                } else if (rotation == 2) {
                    target = (height - 1 - row) * width + (width - 1 - col);
                } else {
                    target = (width - 1 - col) * height + row;
                }
                out[target] = pixels[row * width + col];
            }
        }
        return out;
    }

    private static ViewContext find(Object view, int index) {
        for (ViewContext vc : sContexts.values()) {
            if (vc.owner == view && vc.index == index) {
                return vc;
            }
        }
        return null;
    }

    private static ViewContext context(long context) {
        synchronized (sLock) {
            return sContexts.get(context);
        }
    }

    // ---- the natives of YVideoViewExt (index 0) and YVideoViewMultiVideo ----

    static long createView(Object owner, int index, int width, int height) {
        synchronized (sLock) {
            long id = sNextContext++;
            sContexts.put(id, new ViewContext(owner, index, width, height));
            return id;
        }
    }

    static void releaseView(long context) {
        synchronized (sLock) {
            sContexts.remove(context);
        }
    }

    static void changeSurface(long context, Object surface) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc != null) {
                vc.surface = surface;
            }
        }
    }

    static void setSurfaceState(long context, int state) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc != null) {
                vc.surfaceState = state;
            }
        }
    }

    /**
     * The rectangle to draw in, as x, y, width and height (the bridge converts YVideoViewExt's
     * left, top, right, bottom).
     */
    static void changeFrame(long context, int x, int y, int width, int height) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc != null) {
                vc.x = x;
                vc.y = y;
                vc.width = width;
                vc.height = height;
            }
        }
    }

    static boolean setScaleMode(long context, int scaleMode) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc == null || scaleMode < 0 || scaleMode >= SCALE_MODES.length) {
                return false;
            }
            vc.scaleMode = scaleMode;
            return true;
        }
    }

    static boolean setRotageAngle(long context, int rotateAngle) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc == null || rotateAngle < 0 || rotateAngle > 3) {
                return false;
            }
            vc.rotation = rotateAngle;
            return true;
        }
    }

    static boolean setClearColor(long context, byte red, byte green, byte blue) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc == null) {
                return false;
            }
            vc.clearColor = (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
            return true;
        }
    }

    static boolean isLinkToVideoStream(long context, long userGroupId, long streamId) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            return vc != null && vc.userGroupId == userGroupId && vc.streamId == streamId;
        }
    }

    static int linkToVideoStream(long context, long userGroupId, long streamId) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc == null) {
                return -1;
            }
            vc.userGroupId = userGroupId;
            vc.streamId = streamId;
            return 0;
        }
    }

    static int unlinkFromVideoStream(long context, long userGroupId, long streamId) {
        ViewContext vc = context(context);
        synchronized (sLock) {
            if (vc == null || vc.userGroupId != userGroupId || vc.streamId != streamId) {
                return -1;
            }
            vc.userGroupId = -1;
            vc.streamId = -1;
            return 0;
        }
    }
}
