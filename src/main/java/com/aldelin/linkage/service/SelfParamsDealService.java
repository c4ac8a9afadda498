package com.aldelin.linkage.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AppConfig;
import com.aldelin.linkage.api.response.AppConfigResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.cache.AppPrefs;
import com.aldelin.linkage.util.CollectionUtil;
import com.aldelin.linkage.util.StreamUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.StorageUtil;
import com.aldelin.mobilelibrary.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 处理从服务器获取到的自定义参数
 */
public class SelfParamsDealService extends Service {

	private String navigationImg;//导航页图片URL（逗号分隔）

	private String[] navigationImgs;//最新的导航页图片

    /**
     * Set in onCreate; null if the storage directory cannot be resolved.
     */
    public File imageDir;//图片下载到的文件夹

    /**
     * 由源图片URL生成缓存文件名
     *
     * @param url 源图片URL
     * @return 缓存文件名
     */
    public static String buildFileName(String url) {
        // MD5 of the URL gives a stable, filename-safe cache name, so the same URL always maps to
        // the same file.
        return StringUtil.md5(new String[]{url});
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 获取从服务端得到的自定义参数
	 */
	private void fetchConfig() {
		ClueApi.loadGlobalConfig(null, new GatewayCallback<AppConfigResponse>() {
			@Override
			public void handleResponse(AppConfigResponse result) {
				if (result.isSuccess()) {
					applyConfig(result.response.getModule());
				}
			}

			@Override
			public void onError(ApiException exception) {
				super.onError(exception);
			}
		});
	}

	/**
	 * 下载配置中的所有导航页图片
	 */
	private void preloadNavigationImages(AppConfig config) {
		// Entry point for caching navigation images; empty entries in the comma list are skipped
		// in downloadImage.
		if (config == null) {
			return;
		}

		String navigationImg = config.navigationImg;
		if (TextUtils.isEmpty(navigationImg)) {
			return;
		}

		String[] urls = navigationImg.split(",");
		if (CollectionUtil.isEmpty(urls)) {
			return;
		}
		for (String url : urls) {
			downloadImage(url);
		}
	}

	private boolean saveBitmap(File file, Bitmap bitmap) {
		boolean saved = false;
		if (bitmap != null) {
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
				// PNG is lossless, so the quality argument 100 has no effect on size.
				saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			} catch (IOException e) {
			} finally {
				StreamUtil.closeQuietly(bos);
				// The bitmap is recycled here in all cases, so callers must not use it after
				// saving.
				bitmap.recycle();

				// Removes a partially written file so a later run retries instead of treating it
				// as cached.
				if (!saved && file.exists()) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
			}
		}
		return saved;
	}

	/**
	 * A null config clears the stored image paths. An unchanged or empty image list is committed
	 * immediately; a changed list is committed only after one of its images is cached. What is
	 * stored is the comma-separated cache file paths of the images, which GuideActivity reads.
	 */
	private void applyConfig(AppConfig config) {
		if (config == null) {
			AppPrefs.setNavigationImage("");
		} else {
			navigationImg = config.navigationImg;
			//导航界面图片URL与本地缓存对比，不同则需更新
			if (TextUtils.isEmpty(navigationImg)
					|| localPaths(navigationImg).equals(AppPrefs.getNavigationImage())) {
				// Same list as already stored, so the paths can be set now without waiting for
				// downloads.
				AppPrefs.setNavigationImage(localPaths(navigationImg));
			} else {
				navigationImgs = navigationImg.split(",");
			}

			preloadNavigationImages(config);
		}
	}

	/**
	 * 创建URL映射的文件名，并下载、缓存到应用内指定的文件位置
	 * @param url 源图片URL
	 */
	private void downloadImage(final String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// An existing file counts as cached and skips the download.
		final File cacheFile = new File(imageDir, buildFileName(url));
		if (!cacheFile.exists()) {
			Glide.with(this)
					.load(url)
					.asBitmap()
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
							if (resource != null) {
								boolean success = saveBitmap(cacheFile, resource.copy(Bitmap.Config.ARGB_8888, false));
								if (success) {
									onImageCached(url);
								}
							}
						}
					});
		} else {
			onImageCached(url);
		}
	}

	/**
	 * First cached image from the new list resets the guide and commits the new list's paths; clearing
	 * navigationImgs makes later images no-ops.
	 */
	private void onImageCached(String url) {
		if (navigationImgs != null) {
			boolean success = false;
			for (String image : navigationImgs) {
				if (url.equals(image)) {
					AppPrefs.setGuideShown(false);
					AppPrefs.setNavigationImage(localPaths(navigationImg));
					success = true;
					break;
				}
			}
			if (success) {
				navigationImgs = null;
			}
		}
	}

	/**
	 * Maps the comma-separated image URLs to the comma-separated cache file paths of the images.
	 */
	private String localPaths(String urls) {
		StringBuilder paths = new StringBuilder();
		if (!TextUtils.isEmpty(urls)) {
			for (String url : urls.split(",")) {
				if (!TextUtils.isEmpty(url)) {
					paths.append(paths.length() > 0 ? "," : "").append(new File(imageDir, buildFileName(url)).getAbsolutePath());
				}
			}
		}
		return paths.toString();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		fetchConfig();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        imageDir = StorageUtil.getDiskDir("linkage/iconImage", getApplicationContext());
	}
}
