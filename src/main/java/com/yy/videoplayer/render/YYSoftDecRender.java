/*
 * Contract for renderers that bind a native context to a video stream.
 */
package com.yy.videoplayer.render;

public interface YYSoftDecRender {
	public boolean linkToStream(long userGroupId, long streamId);

	public boolean unLinkFromStream(long userGroupId, long streamId);

	public long getContext();
}
