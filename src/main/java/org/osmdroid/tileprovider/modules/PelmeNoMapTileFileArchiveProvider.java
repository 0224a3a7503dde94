/*
 * Packs the tiles osmdroid cached for one tile source into a zip, for offline maps. hasArchiveFile
 * only checks that the zip exists; createCacheArchiveFile walks the source's cache folder
 * recursively through addTiles and publishes the zip by renaming a temp file.
 */
package org.osmdroid.tileprovider.modules;

import android.util.Log;

import com.dalnetix.pelmeno.android.location.PelmeNoTileFactory;
import com.dalnetix.pelmeno.android.location.PelmeNoTileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * The tile archive: one zip in osmdroid's base folder, which MapTileFileArchiveProvider scans when
 * a map view's tile provider is built.
 */
public class PelmeNoMapTileFileArchiveProvider {

	private static final String TAG = "PelmeNoArchiveProvider";

	private static File getArchiveFile() {
		// Named like the online tile source, so an update finds no archive for its version.
		return new File(Configuration.getInstance().getOsmdroidBasePath(), PelmeNoTileFactory.getTileSourceName() + ".zip");
	}

	public static boolean hasArchiveFile() {
		return getArchiveFile().exists();
	}

	/**
	 * Zips the source's tiles from osmdroid's tile cache ("name/z/x/y.png.tile") as "name/z/x/y.png",
	 * the entry ZipFileArchive looks up, into a temp file that is then renamed to the archive.
	 */
	public static void createCacheArchiveFile(PelmeNoTileSource source) {
		File dir = new File(Configuration.getInstance().getOsmdroidTileCache(), source.name());
		// With no cache folder for the source there is nothing to pack, and no archive is made.
		if (!dir.isDirectory())
			return;
		File archive = getArchiveFile();
		// The zip is written under a .part name and renamed only after a full close, so the
		// archive's name never points at a half-written zip; on failure the .part file stays and
		// no archive appears.
		File temp = new File(archive.getPath() + ".part");
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(temp));
			addTiles(out, dir, source.name());
			out.close();
			Log.d(TAG, "archive " + archive + " written: " + temp.renameTo(archive));
		} catch (IOException e) {
			Log.e(TAG, "createCacheArchiveFile", e);
			StreamUtils.closeStream(out);
		}
	}

	private static void addTiles(ZipOutputStream out, File file, String name) throws IOException {
		// listFiles returns null for a plain file, which ends the recursion, and files not ending
		// in .tile are skipped. For example, name/17/23901/47813.png.tile becomes the entry
		// name/17/23901/47813.png.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				addTiles(out, f, name + "/" + f.getName());
		} else if (name.endsWith(".tile")) {
			out.putNextEntry(new ZipEntry(name.substring(0, name.length() - ".tile".length())));
			InputStream in = new FileInputStream(file);
			StreamUtils.copy(in, out);
			in.close();
			out.closeEntry();
		}
	}
}
