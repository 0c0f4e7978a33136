/*
 * Draws chunks of 12-pixel tiles from a tile sheet image into a clipped viewport. setMapId picks
 * the sheet and derives its tiles per row; loadLayer then builds, for each map entry with a
 * non-negative looked-up id, a tile index grid, column and row counts and pixel bounds, folding
 * each bound into camRect through Lookup.includeRect. paint clips to the viewport, culls chunks
 * overlapping a camera-positioned, viewport-sized query rectangle, and for each one computeRange
 * sets the tile span and sub-tile offset that paintTile loops over. setMapId and loadLayer must
 * run before paint, and loadLayer again after release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer
{
    /**
     * Tiles are square, the same size on the sheet and on screen.
     */
    static final int TILE_SIZE = 12;

    private int mapId;
    private int mapWidthPx;
    private int tilesPerRow;

    private int tileCount;
    /**
     * Parallel arrays indexed by chunk, sized by the counting pass in loadLayer.
     */
    private short[][] tileIndices;
    private byte[]  tileCols;
    private byte[]  tileRows;
    private int[][] tileBounds;       // {minX, minY, maxX, maxY}

    private static final int MAX_CULL = 32;
    /**
     * Reused on every paint; only the first count entries returned by collectVisible are valid.
     */
    private final int[] cullResults = new int[MAX_CULL];
    private final int[] clipRect   = new int[4];
    private final int[] camRect    = new int[4];
    private final int[] queryRect  = new int[4];

    /**
     * Outputs of computeRange read by paintTile; the end values are exclusive.
     */
    private int firstTileX;
    private int firstTileY;
    private int tileEndX;
    private int tileEndY;
    private int subTileX;
    private int subTileY;

    public final void setMapId(int mapId)
    {
        this.mapId = mapId;
        mapWidthPx = Lookup.getWidth(mapId);
        // E.g. a sheet 120 pixels wide gives 10 tiles per row.
        tilesPerRow = mapWidthPx / TILE_SIZE;
    }

    public final void loadLayer(int tileMapId, int flags)
    {
        if (tileMapId < 0)
            return;

        Lookup.resetRect(camRect);
        // Counts first so the arrays below are sized exactly, then the second loop fills them in
        // the same order.
        int total = Lookup.count(tileMapId);
        tileCount = 0;
        for (int i = 0; i < total; i++)
        {
            int entryId = Lookup.value(95, Lookup.value(tileMapId, i, 0), 0);
            if (entryId >= 0) tileCount++;
        }

        tileIndices = new short[tileCount][];
        tileCols    = new byte[tileCount];
        tileRows    = new byte[tileCount];
        tileBounds  = new int[tileCount][4];

        int idx = 0;
        for (int i = 0; i < total; i++)
        {
            int entryId = Lookup.value(95, Lookup.value(tileMapId, i, 0), 0);
            if (entryId < 0)
                continue;

            int x = Lookup.value(tileMapId, i, 1);
            int y = Lookup.value(tileMapId, i, 2);
            tileCols[idx] = (byte) Lookup.getWidth(entryId);
            tileRows[idx] = (byte) Lookup.count(entryId);
            tileIndices[idx] = Lookup.shorts(entryId);

            int[] b = tileBounds[idx];
            int w = Lookup.getWidth(entryId) * TILE_SIZE;
            int h = Lookup.count(entryId) * TILE_SIZE;
            // With flag 0x20, y is taken as the bottom edge; e.g. 3 rows (h = 36) at y = 100 give
            // a top of 64.
            if ((flags & 0x20) != 0)
                y -= h;
            b[0] = x;
            b[1] = y;
            b[2] = x + w;
            b[3] = y + h;
            Lookup.includeRect(camRect, b);
            idx++;
        }
    }

    public final void release()
    {
        tileIndices = null;
        tileCols    = null;
        tileRows    = null;
        tileBounds  = null;
        System.gc();
    }

    private int collectVisible(int[] rect)
    {
        int count = 0;
        int total = tileBounds.length;
        int[][] bounds = tileBounds;
        int[] results = cullResults;
        int rMinX = rect[0];
        int rMaxX = rect[2];

        // Relies on chunks ordered by left edge: it stops at the first one starting right of the
        // query, and keeps at most MAX_CULL hits.
        for (int i = 0; i < total; i++)
        {
            int[] b = bounds[i];
            if (b[2] < rMinX)
                continue;
            if (b[0] > rMaxX)
                return count;
            if (Lookup.rectsOverlap(rect, b))
            {
                if (count < MAX_CULL)
                    results[count++] = i;
            }
        }
        return count;
    }

    public final void setViewport(int x, int y, int w, int h)
    {
        Lookup.setRect(clipRect, x, y, w, h);
    }

    public final void centerCamera(int cx, int cy)
    {
        // Keeps camRect's current width and height and passes cx, cy to Lookup.setRect as its new
        // position.
        Lookup.setRect(camRect, cx, cy, Lookup.rectWidth(camRect), Lookup.rectHeight(camRect));
    }

    private int tileAt(int layer, int col, int row)
    {
        // Indices are row-major and stored as unsigned shorts offset by one, so a stored 5 yields
        // tile 4 and a stored 0 yields -1, an empty cell.
        return (tileIndices[layer][col + row * tileCols[layer]] & 0xFFFF) - 1;
    }

    public final void paint(Graphics g)
    {
        GraphicsUtil.saveClip(g);
        // Draws only when setting the clip returns true; the saved clip is restored either way.
        if (GraphicsUtil.setClip(g, clipRect))
            paintVisible(g, clipRect[0], clipRect[1],
                         Lookup.rectWidth(clipRect), Lookup.rectHeight(clipRect));
        GraphicsUtil.restoreClip(g);
    }

    private void paintVisible(Graphics g, int screenX, int screenY, int screenW, int screenH)
    {
        int camX = camRect[0];
        int camY = camRect[1];
        Lookup.setRect(queryRect, camX, camY, screenW, screenH);

        int count = collectVisible(queryRect);
        for (int i = 0; i < count; i++)
            paintTile(g, cullResults[i], screenX, screenY, camX, camY, screenW, screenH);
    }

    private void paintTile(Graphics g, int layerIdx, int screenX, int screenY,
                           int viewX, int viewY, int screenW, int screenH)
    {
        int[] tb = tileBounds[layerIdx];
        // The view is expressed relative to the chunk's own top-left corner.
        computeRange(tileCols[layerIdx], tileRows[layerIdx],
                     viewX - tb[0], viewY - tb[1], screenW, screenH);

        Image tileImg = Lookup.getType(mapId) == 8 ? Lookup.getSharedImage() : Lookup.getImage(mapId);
        GraphicsUtil.saveClip(g);
        // Rows start subTileY pixels above screenY so a partly visible top row lines up.
        int destY = screenY - subTileY;
        for (int y = firstTileY; y < tileEndY; destY += TILE_SIZE, y++)
        {
            if (y < 0)
                continue;
            int destX = screenX - subTileX;
            for (int x = firstTileX; x < tileEndX; destX += TILE_SIZE, x++)
            {
                if (x < 0)
                    continue;
                int tileId = tileAt(layerIdx, x, y);
                if (tileId < 0)
                    continue;
                // E.g. tileId 23 with 10 tiles per row gives row 2, column 3, source (36, 24).
                int tRow = tileId / tilesPerRow;
                int tCol = tileId - tRow * tilesPerRow;
                int srcX = tCol * TILE_SIZE;
                int srcY = tRow * TILE_SIZE;
                if (!GraphicsUtil.isVisible(g, destX, destY, TILE_SIZE, TILE_SIZE))
                    continue;
                // The whole sheet is drawn shifted so only the target tile lands in the clipped
                // cell.
                g.drawImage(tileImg, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        GraphicsUtil.restoreClip(g);
    }

    private boolean computeRange(int cols, int rows, int viewX, int viewY, int w, int h)
    {
        int left   = viewX;
        int top    = viewY;
        int right  = left + w;
        int bottom = top + h;

        // A view lying wholly outside the chunk's pixel area returns false before any field is
        // set.
        if (left > cols * TILE_SIZE)   return false;
        if (right < 0)                  return false;
        if (top  > rows * TILE_SIZE)   return false;
        if (bottom < 0)                 return false;

        firstTileX = left / TILE_SIZE;
        // The end is one past the tile holding the right edge; e.g. left 30, w 50 gives tiles 2 up
        // to 7 and subTileX 6.
        tileEndX   = (right  + TILE_SIZE) / TILE_SIZE;
        firstTileY = top  / TILE_SIZE;
        tileEndY   = (bottom + TILE_SIZE) / TILE_SIZE;
        subTileX   = left % TILE_SIZE;
        subTileY   = top  % TILE_SIZE;

        // Java's % keeps the dividend's sign: left -5 gives first 0 and sub -5, corrected here to
        // 7 and -1, then below to 0 and -5, so drawing starts 5 pixels right of screenX.
        if (subTileX < 0)
        {
            subTileX += TILE_SIZE;
            firstTileX--;
        }
        if (subTileY < 0)
        {
            subTileY += TILE_SIZE;
            firstTileY--;
        }
        if (firstTileX < 0)
        {
            subTileX += firstTileX * TILE_SIZE;
            firstTileX = 0;
        }
        if (firstTileY < 0)
        {
            subTileY += firstTileY * TILE_SIZE;
            firstTileY = 0;
        }
        // Clamps the span to the chunk's grid so tileAt stays in range.
        if (tileEndX > cols) tileEndX = cols;
        if (tileEndY > rows) tileEndY = rows;

        return firstTileX <= tileEndX && firstTileY <= tileEndY;
    }
}
