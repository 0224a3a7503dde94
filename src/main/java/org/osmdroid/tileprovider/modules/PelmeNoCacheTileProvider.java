/*
 * Downloads the map tiles covering a fixed resort area into osmdroid's tile cache folder while
 * WiFi is available; it stores tiles and does not hand images back. When constructed with an
 * online source and WiFi, it preloads every zoom level synchronously. For each level it projects
 * the resort's corner coordinates, walks the tile rectangle through loadTiles, and saves each
 * missing tile with loadMapTile. getMapTile instead queues a request with the inner Downloader,
 * whose two threads fetch and save through the same writer. mWorking holds the pending requests so
 * a tile is queued once, and the first time it drops below 10 the other zoom levels are reloaded.
 */
package org.osmdroid.tileprovider.modules;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;

import com.active.rtp.livepasslibrary.settings.PelmeNoCache;
import com.dalnetix.pelmeno.android.location.PelmeNoTileFactory;
import com.dalnetix.pelmeno.android.location.PelmeNoTileSource;
import com.dalnetix.pelmeno.android.settings.ResortGPSInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.views.util.Mercator;

/**
 * Tile provider that downloads the resort area's tiles into the file system cache
 * while WiFi is available.
 */

public class PelmeNoCacheTileProvider extends MapTileProviderBase {

	private static final String TAG = "PelmeNoMapTileProvider";

    /**
     * Shared by the synchronous path and the Downloader threads, and handed out by getTileWriter;
     * both paths write only through it.
     */
    private final IFilesystemCache mFilesystemCache;
	private final INetworkAvailablityCheck mNetworkAvailablityCheck;
	/**
	 * Maps each pending request to its tile; containsValue gives the duplicate check in getMapTile
	 * and size() gives the queue size.
	 */
	private final ConcurrentHashMap<MapTileRequestState, MapTile> mWorking;
    private Downloader mDownloaderProvider;
    /**
     * True until checkWorkingSize has run its single extra pass over the other zoom levels.
     */
    private boolean lastZoomWasBase = true;

    private OnlineTileSourceBase mTileSource;

    @Override
    public IFilesystemCache getTileWriter() {
        return mFilesystemCache;
    }

    /**
     * The whole preload runs on the calling thread before the constructor returns.
     */
    public PelmeNoCacheTileProvider(final Context pContext, final ITileSource pTileSource) {
		super(pTileSource);
        // setTileSource runs first because reloadCache reads mTileSource. The writer, the network
        // check and the downloader are likewise created before reloadCache, since loadTiles and
        // loadMapTile use them.
        setTileSource(pTileSource);
        mWorking = new ConcurrentHashMap<MapTileRequestState, MapTile>();
		mFilesystemCache = new PelmeNoCacheTileWriter();
		mNetworkAvailablityCheck = new NetworkAvailabliltyCheck(pContext);
        mDownloaderProvider = new Downloader();
        if (mTileSource != null && mNetworkAvailablityCheck != null && mNetworkAvailablityCheck.getWiFiNetworkAvailable()) {
            reloadCache();
        }
    }

    @Override
    public void setTileSource(ITileSource tileSource) {
        // Any other kind of source leaves mTileSource null. Nothing is then preloaded or queued,
        // Downloader reports an empty zoom range and its loader returns null for every request.
        if (tileSource instanceof OnlineTileSourceBase) {
            mTileSource = (OnlineTileSourceBase)tileSource;
        } else {
            mTileSource = null;
        }
    }

	public void loadTiles(int zoomLevel, int tileSizePx, Rect viewPort)
	{
		loadTiles(zoomLevel, tileSizePx, viewPort, null);
	}

    /**
     * viewPort edges are inclusive tile indices. Rect(2,3,4,5) covers x 2..4 and y 3..5, nine
     * tiles, fetched row by row on the calling thread.
     */
    public void loadTiles(int zoomLevel, int tileSizePx, Rect viewPort, Rect ignoreRect)
    {
        int numNeeded = (viewPort.right - viewPort.left + 1) * (viewPort.bottom - viewPort.top + 1);
        Log.d(TAG, "loadTiles: numNeeded=" + numNeeded);
        int counter = 0;
        for (int y = viewPort.top; y <= viewPort.bottom; y++)
        {
            for (int x = viewPort.left; x <= viewPort.right; x++)
            {
                // counter also counts ignored cells, so the logged "#n of numNeeded" is the
                // position in the whole rectangle.
                counter++;
                // Rect.contains is half-open (left <= x < right, top <= y < bottom). Tiles on
                // ignoreRect's right column and bottom row are therefore not skipped; loadMapTile
                // then finds them already saved.
                if (ignoreRect == null || !ignoreRect.contains(x, y)) {
                    MapTile tile = new MapTile(zoomLevel, x, y);
                    Log.d(TAG, "loadTiles: zoom=" + zoomLevel + " #" + counter + " of "
                            + numNeeded
                            + " tile=" + tile + " rect=" + viewPort);
                    // stop loading as soon as WiFi is gone
                    if (mNetworkAvailablityCheck != null && !mNetworkAvailablityCheck.getWiFiNetworkAvailable()) {
                        return;
                    }
                    loadMapTile(tile);
                }
            }
        }
    }

    /**
     * Fills the centre first, then the ring around it, then the rest. With viewPort (0,0,8,8), mid
     * is 4 and span is 8, so inner is (2,2,6,6) and middle is (0,0,8,8). The third pass then adds
     * nothing new.
     */
    public void loadTiles3(int zoomLevel, int tileSizePx, Rect viewPort)
    {
        int midx = (viewPort.left + viewPort.right)/2;
        int midy = (viewPort.bottom + viewPort.top)/2;
        int spanx = viewPort.right - viewPort.left;
        int spany = viewPort.bottom - viewPort.top;
        Rect innerViewPort = new Rect(midx - spanx/4, midy - spany/4, midx + spanx/4, midy + spany/4);

        Log.d(TAG, "do inner rect 1st");
        loadTiles(zoomLevel, tileSizePx, innerViewPort);
        Rect middleViewPort = new Rect(midx - spanx/2, midy - spany/2, midx + spanx/2, midy + spany/2);

        Log.d(TAG, "do next inner rect 2nd");

        loadTiles(zoomLevel, tileSizePx, middleViewPort, innerViewPort);

        Log.d(TAG, "do bigger rect 3rd");

        loadTiles(zoomLevel, tileSizePx, viewPort, middleViewPort);
    }

    /**
     * Steps outward from the centre one tile at a time and flips direction after each lap. Each
     * leg starts on the corner tile it turns at, which loadMapTile skips once it exists. It stops
     * once a lap would pass the right or bottom edge.
     */
    public void loadTilesSpiral(int zoomLevel, int tileSizePx, Rect viewPort) {
        int startx = (viewPort.left + viewPort.right)/2;
        int starty = (viewPort.bottom + viewPort.top)/2;
        int spanx = viewPort.right - viewPort.left;
        int spany = viewPort.bottom - viewPort.top;
        int lastx = startx;
        int lasty = starty;
        int direction = 1;
        int yinc = 2;
        // Only lastx + xinc and lasty + yinc are tested, whatever the current direction. Starting
        // at (5,5), the first lap visits (5,5),(6,5) and then (6,5),(6,6). Direction then flips,
        // so the next lap walks left from (6,6) and then up.
        for (int xinc = 2; xinc + lastx <= viewPort.right && yinc + lasty <= viewPort.bottom; xinc++, yinc++) {
            for (int x = 0; x < xinc; x++) {
                lastx += Math.min(x, 1) * direction;
                MapTile tile = new MapTile(zoomLevel, lastx, lasty);
                loadMapTile(tile);
            }
            for (int y = 0; y < yinc; y++) {
                lasty += Math.min(y, 1) * direction;
                MapTile tile = new MapTile(zoomLevel, lastx, lasty);
                loadMapTile(tile);
            }
            direction *= -1;
        }
    }

    /**
     * Zoom 18 is loaded first so it is complete before the neighbouring levels. The archive step
     * casts mTileSource, so the source must be a PelmeNoTileSource.
     */
    private void reloadCache() {
        //given top right and bottom left tile locations, determine which tiles enclose the area
        //TODO - consider bounds crossing zero longitude or latitude?

        reloadZoomLevel(PelmeNoTileFactory.INITIAL_ZOOM);

        //could make it configurable at some point
        for (int zoom = PelmeNoTileFactory.MIN_ZOOM_LEVEL; zoom <= PelmeNoTileFactory.MAX_ZOOM_LEVEL; zoom++) {
            // The initial zoom was already loaded first, so it is skipped here.
            if (zoom != PelmeNoTileFactory.INITIAL_ZOOM) {
                reloadZoomLevel(zoom);
            }
        }

        //recreate archive file with contents of map main cache folder
        PelmeNoMapTileFileArchiveProvider.createCacheArchiveFile((PelmeNoTileSource)mTileSource);
    }

    /**
     * Reads the resort's corner points from the app settings, which must already be present. The
     * projected points are used directly as tile indices by loadTiles.
     */
    private void reloadZoomLevel(int zoom) {
        int tilesize = getTileSource().getTileSizePixels();
        ResortGPSInfo resortGpsInfo = PelmeNoCache.sharedCache().getAppSettings().getResortGpsInfo();
        Point p1 = Mercator.projectGeoPoint(resortGpsInfo.getTopRight().getLatitude(), resortGpsInfo.getTopRight().getLongitude(), zoom, null);
        Point p2 = Mercator.projectGeoPoint(resortGpsInfo.getBottomLeft().getLatitude(), resortGpsInfo.getBottomLeft().getLongitude(), zoom, null);

        Rect worldMapRect;
        int left, right, top, bottom;
        // Top-right has the larger x but the smaller y, so each axis is sorted separately. With
        // p1=(10,3) and p2=(7,6) this gives left 7, right 10, top 3, bottom 6.
        if (p1.x < p2.x) {
            left = p1.x;
            right = p2.x;
        } else {
            left = p2.x;
            right = p1.x;
        }
        if (p1.y < p2.y) {
            top = p1.y;
            bottom = p2.y;
        } else {
            top = p2.y;
            bottom = p1.y;
        }
        worldMapRect = new Rect(left, top, right, bottom);
        Log.d(TAG, "RECT: " + worldMapRect);

        loadTiles(zoom, tilesize, worldMapRect);
    }

	/**
	 * Stops the downloader before clearing the pending map; a later completion callback then just
	 * removes a key that is no longer there.
	 */
	@Override
	public void detach() {
        mDownloaderProvider.detach();

		synchronized (mWorking) {
			mWorking.clear();
		}
    }

    /**
     * Only the file's existence is checked, never its age; with no online source nothing is
     * needed. The path must match the one PelmeNoCacheTileWriter writes: osmdroid's tile cache
     * folder, the relative name, and ".tile".
     */
    private boolean isRefreshNeeded(final MapTile aTile) {
        if (mTileSource == null)
            return false;
        final File file = new File(Configuration.getInstance().getOsmdroidTileCache(),
                mTileSource.getTileRelativeFilenameString(aTile) + ".tile");
        Log.d(TAG, "isRefreshNeeded: path=" + file.getAbsolutePath() + " exists=" + file.exists());

        return !file.exists();
    }

	/**
	 * Blocking download on the caller's thread that reads the whole body into memory before saving
	 * it. Every exception is logged and swallowed, so a failed tile simply stays missing and is
	 * fetched on a later run.
	 */
	public void loadMapTile(MapTile pTile) {
        if (!isRefreshNeeded(pTile))
        {
            Log.d(TAG, "Skipping existing tile: " + pTile);
            return;
        }
        // isRefreshNeeded returned true, so mTileSource is not null here.
        String tileURLString = mTileSource.getTileURLString(pTile);
        Log.d(TAG, "loadMapTile from url=" + tileURLString);
        InputStream in = null;
        OutputStream out = null;
        try
        {
            final boolean useHTTPClient = false; //TODO - make this constant/config?
            if (useHTTPClient) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(tileURLString);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    in = new BufferedInputStream(entity.getContent(), StreamUtils.IO_BUFFER_SIZE);
                }
            } else {
                in = new BufferedInputStream(new URL(tileURLString).openStream(), StreamUtils.IO_BUFFER_SIZE);
            }
            if (in == null)
                return;
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
            StreamUtils.copy(in, out);
            out.flush();
            final byte[] data = dataStream.toByteArray();
            // An empty body is not written, so the tile still counts as missing next time.
            if (data == null || data.length == 0)
                return;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

            if (mFilesystemCache != null) {
                boolean writeoutok = mFilesystemCache.saveFile(mTileSource, pTile, byteStream);
                Log.d(TAG, "writeoutok=" + writeoutok + " data=" + data.length + " bytes");
                byteStream.reset();
            }

        }
        catch (final FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException:", e);
        } catch (final IOException e) {
            Log.e(TAG, "IOException:", e);
        } catch (Throwable e) {
            Log.e(TAG, "Throwable:", e);
        } finally {
            StreamUtils.closeStream(in);
            StreamUtils.closeStream(out);
        }
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Drawable getMapTile(final MapTile pTile) {

        // A tile already on disk is not queued; null is returned either way.
        if (!isRefreshNeeded(pTile))
        {
            Log.d(TAG, "Skipping existing tile: " + pTile);
            return null;
        }

        // Check if there's a currently executing request for this tile already
		synchronized (mWorking) {
            // The first check avoids building request state for a tile that is already pending.
            if (mWorking.containsValue(pTile))
                return null;
        }
        final MapTileRequestState state = new MapTileRequestState(pTile, new MapTileModuleProviderBase[] {mDownloaderProvider}, this);
        // Rechecked under the same lock as the put, because another thread may have queued the
        // tile between the two blocks; this keeps each tile queued at most once.
        synchronized (mWorking) {
            if (mWorking.containsValue(pTile))
                return null;
            mWorking.put(state, pTile);
        }
        // Returns at once; the tile appears on disk when a Downloader thread finishes.
        mDownloaderProvider.loadMapTileAsync(state);

		return null;
	}

	@Override
	public void mapTileRequestCompleted(MapTileRequestState aState, final Drawable aDrawable) {
		Log.d(TAG, "mapTileRequestCompleted: " + aState.getMapTile());

        synchronized(mWorking)
        {
            // Removed before checkWorkingSize so the size it tests already excludes this request.
            mWorking.remove(aState);
        }
        // This may run the full load of the other zoom levels on this thread before the base class
        // is notified.
        checkWorkingSize();
        super.mapTileRequestCompleted(aState, aDrawable);
    }

    @Override
    public void mapTileRequestFailed(MapTileRequestState pState) {
        synchronized (mWorking)
        {
            // Dropping the entry lets a later getMapTile queue the same tile again.
            mWorking.remove(pState);
        }
        super.mapTileRequestFailed(pState);
    }

    /**
     * Runs only once, the first time fewer than 10 requests are pending. Zoom 17 and 19 are then
     * loaded synchronously on whichever thread reported the completion; the other download thread
     * waits, then finds them done.
     */
    private synchronized void checkWorkingSize() {
        //once the queue runs low, load the neighbouring zoom levels a single time
        if (mWorking.size() < 10 && lastZoomWasBase) {
            for (int zoom = PelmeNoTileFactory.MIN_ZOOM_LEVEL; zoom <= PelmeNoTileFactory.MAX_ZOOM_LEVEL; zoom++) {
                if (zoom != PelmeNoTileFactory.INITIAL_ZOOM) {
                    reloadZoomLevel(zoom);
                }
            }
            // Set only after the loop. Because the method is synchronized, a second caller waits
            // and then sees false.
            lastZoomWasBase = false;
        }
    }

    @Override
    public long getQueueSize() {
        // Counts requests this provider has queued and not yet seen complete or fail.
        return mWorking.size();
    }

    @Override
    public int getMinimumZoomLevel() {
        return mDownloaderProvider.getMinimumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel() {
        return mDownloaderProvider.getMaximumZoomLevel();
    }

    /**
     * Runs TileLoader on two threads with a queue of up to 20000 requests.
     */
    private class Downloader extends MapTileModuleProviderBase {

        private static final int NUMBER_OF_TILE_DOWNLOAD_THREADS = 2;
        private static final int TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE = 20000;

        /**
         * One shared placeholder returned instead of a real image, since the downloaded bytes go
         * to disk and not to the caller.
         */
        final Drawable emptyBitmap = new PaintDrawable();

        public Downloader() {
            super(NUMBER_OF_TILE_DOWNLOAD_THREADS, TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE);
        }

        @Override
        public int getMinimumZoomLevel() {
            return mTileSource != null ? mTileSource.getMinimumZoomLevel() : Integer.MAX_VALUE;
        }

        @Override
        public int getMaximumZoomLevel() {
            return mTileSource != null ? mTileSource.getMaximumZoomLevel() : Integer.MIN_VALUE;
        }

        @Override
        protected Runnable getTileLoader() {
            return new TileLoader();
        }

        @Override
        public boolean getUsesDataConnection() {
            return true;
        }

        @Override
        protected String getName() {
            return null;
        }

        @Override
        protected String getThreadGroupName() {
            return null;
        }

        /**
         * Ignored: the loader reads the outer mTileSource directly, so the outer setTileSource is
         * the only way to change the source.
         */
        @Override
        public void setTileSource (ITileSource pTileSource) {
            return;
        }

        // Inner Classes
        // ===========================================================

        private class TileLoader extends MapTileModuleProviderBase.TileLoader {

            @Override
            public Drawable loadTile(final MapTileRequestState aState) throws CantContinueException {

                if (mTileSource == null)
                    return null;

                InputStream in = null;
                OutputStream out = null;
                final MapTile tile = aState.getMapTile();


                try {
                    // Without WiFi nothing is fetched or saved, yet the placeholder is returned
                    // rather than null.
                    if (mNetworkAvailablityCheck != null
                            && !mNetworkAvailablityCheck.getWiFiNetworkAvailable()) {
                        return emptyBitmap;
                    }


                    String tileURLString = mTileSource.getTileURLString(tile);
                    Log.d(TAG, "Downloading Maptile: size=" + Downloader.this.mWorking.size() + "  from url=" + tileURLString);
                    final boolean useHTTPClient = true; //TODO - make this constant/config?
                    if (useHTTPClient) {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpget = new HttpGet(tileURLString);
                        HttpResponse response = httpclient.execute(httpget);
                        HttpEntity entity = response.getEntity();
                        // Only a 200 answer carries a tile; an error page is never saved.
                        if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            in = new BufferedInputStream(entity.getContent(), StreamUtils.IO_BUFFER_SIZE);
                        }
                    } else {
                        in = new BufferedInputStream(new URL(tileURLString).openStream(), StreamUtils.IO_BUFFER_SIZE);
                    }
                    if (in == null)
                        return null;
                    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
                    StreamUtils.copy(in, out);
                    out.flush();
                    final byte[] data = dataStream.toByteArray();
                    // As in loadMapTile, an empty body is never written.
                    if (data.length == 0)
                        return null;
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

                    if (mFilesystemCache != null) {
                        mFilesystemCache.saveFile(mTileSource, tile, byteStream);
                        byteStream.reset();
                    }

                    return emptyBitmap;

                } catch (final UnknownHostException e) {
                    Log.e(TAG, "UnknownHostException:", e);
                    // An unknown host is rethrown as CantContinueException. Every other failure is
                    // logged and falls through to return null.
                    throw new CantContinueException(e);
                } catch (final FileNotFoundException e) {
                    Log.e(TAG, "FileNotFoundException:", e);
                } catch (final IOException e) {
                    Log.e(TAG, "IOException:", e);
                } catch (final Throwable e) {
                    Log.e(TAG, "Throwable:", e);
                } finally {
                    StreamUtils.closeStream(in);
                    StreamUtils.closeStream(out);
                }
                return null;
            }

        }

    }
}
