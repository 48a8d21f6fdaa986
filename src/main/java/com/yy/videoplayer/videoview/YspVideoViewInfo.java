/*
 * Plain data holder for a video view's position, size and pts.
 */
package com.yy.videoplayer.videoview;

public class YspVideoViewInfo {
	public int viewX;
	public int viewY;
	public int width;
	public int height;
	public long pts;
}
