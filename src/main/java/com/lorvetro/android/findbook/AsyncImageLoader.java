package com.lorvetro.android.findbook;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches downloaded images by url and fetches misses on a new thread, handing results back through
 * a callback.
 */
public class AsyncImageLoader {
	// Written by the download threads and read by the caller's thread.
	Map<String, SoftReference<Drawable>> imgCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	public interface ImageDownloadCallBack {
		public void downloaded(String imgUrl, Drawable downloadedImg,
				ImageView imageView);
	}

	public Drawable downloadDrawableFromURL(final String url,
			final ImageView imageView,
			final ImageDownloadCallBack imageDownloadCallBack) {
		// Returns the cached image, or null on a cache miss, a cleared soft reference or an earlier
		// failed download; each of these starts a new download.
		Drawable drawable = null;
		if (imgCache.containsKey(url)) {
			drawable = imgCache.get(url).get();
		}
		if (drawable == null) {
			// The no-argument Handler binds to the calling thread's Looper, so this method must
			// run on a Looper thread, and the callback runs there.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Drawable downloadedDrawable = (Drawable) msg.obj;
					imageDownloadCallBack.downloaded(url, downloadedDrawable,
							imageView);
				}
			};

			Runnable r = new Runnable() {
				@Override
				public void run() {
					Drawable drawable = downloadDrawable(url);
					// A failed download caches a reference to null, so later calls for that url
					// try again.
					imgCache.put(url, new SoftReference<Drawable>(drawable));

					Message message = handler.obtainMessage();
					message.obj = drawable;
					handler.sendMessage(message);
				}
			};
			new Thread(r).start();
		}
		return drawable;
	}

	private Drawable downloadDrawable(String imgURL) {
		Drawable drawable = null;
		try {
			URL imgUrl = new URL(imgURL);
			InputStream is = imgUrl.openStream();
			drawable = Drawable.createFromStream(is, "src");
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}
}
