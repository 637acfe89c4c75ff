/*
 * Plays an HTTP multipart JPEG stream in a view. A background thread runs play, which reads each
 * part's headers and then its Content-Length bytes, decodes them into frame and posts a redraw;
 * onDraw then paints the latest frame. The thread field marks which loop is current, so
 * stopPlayback or another startPlayback makes an older loop stop at its next check. Setting
 * donewURL makes the loop reconnect to URL, and doPause ends it after one more shown frame.
 */
package com.jalreria.domovoi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a multipart/x-mixed-replace stream of JPEG frames. Each part's "X-Time" header gives the
 * time of its frame, kept in xtime.
 */
public class MjpegView extends View {
	/**
	 * True while a play loop should run; play's finally clears it only when that loop is still the
	 * current thread.
	 */
	public boolean mRun = false;
	public String URL;
	public boolean donewURL = false;
	public boolean doPause = false;
	public String xtime;

	private int displayMode = 4;
	private boolean showFps = false;
	private Thread thread;
	private Bitmap frame;
	private int fps, frames;
	private long fpsStart;
	private final Paint paint = new Paint();

	public MjpegView(Context context) {
		super(context);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSource(String url) {
		URL = url;
		startPlayback();
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void showFps(boolean b) {
		showFps = b;
	}

	public void startPlayback() {
		mRun = true;
		thread = new Thread(new Runnable() {
			public void run() {
				play();
			}
		});
		thread.start();
	}

	public void stopPlayback() {
		mRun = false;
		thread = null;
	}

	/**
	 * A loop stays current only while mRun is set and thread still names it, so a replaced loop
	 * neither keeps running nor updates frame.
	 */
	private boolean current() {
		return mRun && thread == Thread.currentThread();
	}

	private void play() {
		HttpURLConnection conn = null;
		try {
			DataInputStream in = null;
			fpsStart = System.currentTimeMillis();
			frames = 0;
			while (current()) {
				if (in == null || donewURL) {
					donewURL = false;
					if (conn != null) conn.disconnect();
					conn = (HttpURLConnection) new URL(URL).openConnection();
					in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
				}
				// Part headers: the boundary line carries no ':' and is skipped; a blank line
				// after the first header ends them.
				int len = -1;
				String time = null;
				boolean header = false;
				String line;
				while ((line = readLine(in)) != null) {
					if (line.length() == 0) {
						if (header) break;
						continue;
					}
					int c = line.indexOf(':');
					if (c < 0) continue;
					header = true;
					String name = line.substring(0, c).trim();
					String value = line.substring(c + 1).trim();
					if (name.equalsIgnoreCase("Content-Length")) len = Integer.parseInt(value);
					else if (name.equalsIgnoreCase("X-Time")) time = value;
				}
				// End of stream while reading headers ends playback.
				if (line == null) break;
				byte[] jpeg = new byte[len];
				in.readFully(jpeg);
				Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				// A frame read after a stop, a restart or a new URL is dropped; the loop check
				// then exits or reconnects.
				if (!current() || donewURL) continue;
				if (b != null) frame = b;
				if (time != null) xtime = time;
				frames++;
				long now = System.currentTimeMillis();
				if (now - fpsStart >= 1000) {
					// For example, 5 frames in 1250 ms give 5*1000/1250 = 4 fps.
					fps = (int) (frames * 1000 / (now - fpsStart));
					frames = 0;
					fpsStart = now;
				}
				postInvalidate();
				if (doPause) {
					doPause = false;
					break;
				}
			}
		} catch (Exception e) {
			Log.e("sibis", "Mjpeg: " + e);
		} finally {
			if (conn != null) conn.disconnect();
			// Only the current loop clears mRun, so an older loop ending can't stop a newer one.
			if (thread == Thread.currentThread()) mRun = false;
		}
	}

	/**
	 * Reads bytes up to '\n' and drops each '\r'; it returns null only when the stream ends before
	 * any byte, so a last unterminated line is still returned.
	 */
	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		return b.toString("UTF-8");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap b = frame;
		if (b == null) return;
		int w = b.getWidth(), h = b.getHeight();
		Rect dst;
		if (displayMode == 4) {
			// Fit into the view, keeping the frame's shape.
			float scale = Math.min((float) getWidth() / w, (float) getHeight() / h);
			// For a 320x240 frame in a 1080x1920 view, scale is min(3.375, 8) = 3.375, which gives
			// 1080x810 placed 555 pixels from the top.
			int dw = (int) (w * scale), dh = (int) (h * scale);
			int left = (getWidth() - dw) / 2, top = (getHeight() - dh) / 2;
			dst = new Rect(left, top, left + dw, top + dh);
		} else dst = new Rect(0, 0, w, h);
		canvas.drawBitmap(b, null, dst, null);
		if (showFps) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(32);
			canvas.drawText(fps + " fps", dst.left + 8, dst.top + 40, paint);
		}
	}
}
