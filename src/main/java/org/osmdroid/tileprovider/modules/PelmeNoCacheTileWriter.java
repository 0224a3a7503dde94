/*
 * Keeps each tile as its own file, named from the source's relative filename plus ".tile" under
 * osmdroid's tile cache folder. exists, remove and saveFile all build the same path, and the
 * provider's isRefreshNeeded builds it the same way. saveFile creates missing parent folders,
 * copies the stream and deletes a partial file when the copy fails. onDetach has nothing to
 * release.
 */
package org.osmdroid.tileprovider.modules;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * Writes tiles to osmdroid's tile cache folder under the source's relative name plus ".tile". An existing file
 * is never overwritten.
 */
public class PelmeNoCacheTileWriter implements IFilesystemCache {

    private static final String TAG = PelmeNoCacheTileWriter.class.getSimpleName();

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onDetach() {
	}

    @Override
    public boolean exists(final ITileSource pTileSourceInfo, final MapTile aTile) {
        // Only presence is checked; a file's size or content is not.
        final File file = new File(Configuration.getInstance().getOsmdroidTileCache(),
                pTileSourceInfo.getTileRelativeFilenameString(aTile) + ".tile");

        if (file.exists())
        {
            Log.d(TAG, "file exists. " + file);
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(final ITileSource pTileSourceInfo, final MapTile aTile) {
        // File.delete returns false when the file is absent or cannot be removed.
        return new File(Configuration.getInstance().getOsmdroidTileCache(),
                pTileSourceInfo.getTileRelativeFilenameString(aTile) + ".tile").delete();
    }

	@Override
	public boolean saveFile(final ITileSource pTileSourceInfo, final MapTile aTile, final InputStream aInputStream) {
		final File file = new File(Configuration.getInstance().getOsmdroidTileCache(),
				pTileSourceInfo.getTileRelativeFilenameString(aTile) + ".tile");

        // Returns true without reading the stream, so the caller's bytes are dropped.
        if (file.exists()) {
            Log.d(TAG, "file exists. " + file);
            return true;
        }
        else {
            final File parent = file.getParentFile();
            // A parent folder that is missing and cannot be created makes the save fail without
            // touching the stream.
            if (!parent.exists() && !createFolderAndCheckIfExists(parent))
                return false;

            BufferedOutputStream outputStream = null;

            try {
				outputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()), StreamUtils.IO_BUFFER_SIZE);
				StreamUtils.copy(aInputStream, outputStream);
			} catch (final IOException e) {
				// A partly written tile would count as saved later, so it is removed.
				file.delete();
				return false;
			} finally {
				if (outputStream != null) {
					StreamUtils.closeStream(outputStream);
				}
			}

            // Logged after the stream is closed, so the length includes the flushed buffer.
            Log.d(TAG, "file: " + file + " size=" + file.length());
		}
        return true;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private boolean createFolderAndCheckIfExists(final File pFile) {
		// Another download thread may have made the folder meanwhile.
		if (pFile.mkdirs() || pFile.isDirectory()) {
			return true;
		}
		return false;
	}
}
