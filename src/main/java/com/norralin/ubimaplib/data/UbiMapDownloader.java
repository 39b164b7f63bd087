/*
 * Manages local copies of the shared resource file and of per-map files. Version numbers come from
 * small text files, and a missing file means version -1, which counts as not ready. Each download
 * goes to MapDownloader with the local version, a remote address from the native URLS methods and
 * a destination under the cache directory. A new listener object wraps the caller's callback on
 * every call.
 */
package com.norralin.ubimaplib.data;

import android.util.Log;

import com.norralin.ubimaplib.MapConfig;
import com.norralin.ubimaplib.UbiMapDownloadListener;
import com.norralin.ubimaplib.Utils.AppUtils;
import com.norralin.ubimaplib.mozz.MapDownloader;

import java.io.File;
import java.io.FileNotFoundException;

public final class UbiMapDownloader {

	private File cacheDir;

	private MapDownloader downloader;

	DownloadHandler handler;

	/**
	 * Only this constructor sets handler; the package constructor leaves it null.
	 */
	public UbiMapDownloader() {
		// Uses the configured data root as the cache directory.
		this(new File(MapConfig.getDataRoot()));
		handler = new DownloadHandler();
	}

	UbiMapDownloader(File cacheDir) {
		this.cacheDir = cacheDir;
		this.downloader = new MapDownloader();

		// Creates the directory tree on first use.
		if (!this.cacheDir.exists()) {
			this.cacheDir.mkdirs();
		}
	}

	public int resVersion() {
		File verFile = new File(MapConfig.getResDir() + "res.ver");
		int version;
		try {
			// Only a missing file maps to -1; text that is not an integer makes Integer.valueOf
			// throw NumberFormatException.
			version = Integer.valueOf(AppUtils.readFileText(verFile));
		} catch (FileNotFoundException e) {
			version = -1;
		}
		return version;
	}

	public int mapVersion(long mapId) {
		File verFile = new File(MapFileLoader.getMapDirectory(mapId) + mapId
				+ ".ver");
		int version;
		try {
			version = Integer.valueOf(AppUtils.readFileText(verFile));
		} catch (FileNotFoundException e) {
			version = -1;
		}
		return version;
	}

	public void tryDownloadRes(final UbiMapDownloadListener callback) {
		File destFile = new File(cacheDir + File.separator + "ubi.res");
		float density = MapConfig.getDensity();
		// Density must already be set, since the resource address is chosen by screen density.
		if (density <= 0) {
			throw new IllegalStateException(
					"you must invoke the Loader.load(Activity) first");
		}
		// The resource download reuses the map address with id 0 and saves to ubi.res in the data
		// root.
		downloader.download(URLS.mapDownload(0), new MessageDownloadListener(this,callback, destFile, callback),
				resVersion(), 0, URLS.res(MapConfig.getDensityDpi()),
				MapConfig.getDataRoot(), "ubi.res", true);
	}

	public void tryDownloadMap(long mapId, UbiMapDownloadListener callback) {
		// The map is saved as mapId.map inside the cache directory, passing the local version from
		// mapVersion.
		downloader.download(URLS.mapDownload(mapId), new MapFileDownloadListener(this,
				callback, mapId), mapVersion(mapId), mapId, mapId + ".map",
				cacheDir.getPath(), mapId + ".map", false);
	}

	/**
	 * Checks whether a version file exists for the given map.
	 */
	public boolean isMapFileReady(long mapId) {
		return mapVersion(mapId) != -1;
	}

	/**
	 * Checks whether a version file exists for the resource file.
	 */
	public boolean isResFileReady() {
		return resVersion() != -1;
	}

	static void log(String msg) {
		Log.d("UbiMapDownloader", msg);
	}
}
