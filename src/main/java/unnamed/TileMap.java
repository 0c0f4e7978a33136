/*
 * Builds a horizontal strip of tile blocks from lookup tables and draws it through a ring of
 * column cells. loadTiles turns each map row with a valid tile id into an array of shorts, a size
 * and a bounding box, and grows scrollBounds to enclose them all. setViewport sizes the ring, and
 * paint first re-renders only the columns that scrolled into view since the last paint, then draws
 * every cell. Calls into loadTiles, setViewport and release reset the scroll column, which forces
 * the next paint to re-render the whole ring.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

    public int mapId;
    public int pixelWidth;
    public int tilesPerRow;
    public int tileCount;
    public short[][] tileData;
    public byte[] tileWidths;
    public byte[] tileHeights;
    public int[][] tileBounds;
    public final int[] visibleIndices = new int[12];
    public final int[] viewport = new int[4];
    public final int[] scrollBounds = new int[4];

    private int cachedRows;
    private int scrollColumn;
    private TileCell[] columns;

    public final void setMapId(int id) {
        mapId = id;
        pixelWidth = Lookup.getWidth(id);
        tilesPerRow = pixelWidth / TileLayer.TILE_SIZE;
    }

    /**
     * Uses two passes over the map rows: the first counts rows whose id maps through table 95 to a
     * non-negative tile so the arrays can be sized exactly, and the second fills them in the same
     * order.
     */
    public final void loadTiles(int mapIndex, int flags) {
        resetScroll();
        if (mapIndex < 0) {
            return;
        }
        Lookup.resetRect(scrollBounds);

        int itemCount = Lookup.count(mapIndex);
        int i;
        int tileId;

        tileCount = 0;
        for (i = 0; i < itemCount; i++) {
            tileId = Lookup.value(95, Lookup.value(mapIndex, i, 0), 0);
            if (tileId >= 0) {
                tileCount++;
            }
        }

        tileData = new short[tileCount][];
        tileWidths = new byte[tileCount];
        tileHeights = new byte[tileCount];
        tileBounds = new int[tileCount][4];

        int idx = 0;
        for (i = 0; i < itemCount; i++) {
            tileId = Lookup.value(95, Lookup.value(mapIndex, i, 0), 0);
            if (tileId < 0) {
                continue;
            }

            int left = Lookup.value(mapIndex, i, 1);
            int top = Lookup.value(mapIndex, i, 2);

            tileWidths[idx] = (byte) Lookup.getWidth(tileId);
            tileHeights[idx] = (byte) Lookup.count(tileId);
            tileData[idx] = Lookup.shorts(tileId);

            int[] bounds = tileBounds[idx];
            int tileW = Lookup.getWidth(tileId) * TileLayer.TILE_SIZE;
            int tileH = Lookup.count(tileId) * TileLayer.TILE_SIZE;

            // Flag 32 treats the row's y as the bottom edge, so the block is placed above it.
            if ((flags & 32) != 0) {
                top -= tileH;
            }

            bounds[0] = left;
            bounds[1] = top;
            bounds[2] = left + tileW;
            bounds[3] = top + tileH;

            Lookup.includeRect(scrollBounds, bounds);
            idx++;
        }
    }

    private void resetScroll() {
        scrollColumn = Short.MIN_VALUE;
    }

    public final void release() {
        tileData = null;
        tileWidths = null;
        tileHeights = null;
        tileBounds = null;
        resetScroll();
        System.gc();
    }

    /**
     * Collects the blocks whose horizontal span contains x = limit (left <= limit < right). The
     * early break relies on the blocks being ordered by left edge. visibleIndices holds 12
     * entries, so more overlapping blocks would throw ArrayIndexOutOfBoundsException.
     */
    private int countVisible(int limit) {
        int count = 0;
        int length = tileBounds.length;
        int[][] boundsArr = tileBounds;
        int[] visible = visibleIndices;

        for (int i = 0; i < length; i++) {
            int[] bounds;
            if ((bounds = boundsArr[i])[2] > limit) {
                if (bounds[0] > limit) {
                    break;
                }
                visible[count++] = i;
            }
        }
        return count;
    }

    public final void setViewport(int x, int y, int w, int h) {
        Lookup.setRect(viewport, x, y, w, h);
        updateColumns();
        resetScroll();
    }

    /**
     * Adds 11 pixels and one extra cell so a partly visible column at either edge still has a
     * cell.
     */
    private void updateColumns() {
        int rectW = Lookup.rectWidth(viewport);
        int rectH = Lookup.rectHeight(viewport);
        int oldRows = cachedRows;

        int needed = (rectW + 11) / TileLayer.TILE_SIZE + 1;
        cachedRows = (rectH + 11) / TileLayer.TILE_SIZE + 1;
        int rowPx = cachedRows * TileLayer.TILE_SIZE;

        // The ring is rebuilt when the height-derived value or the width's cell count changes.
        if (columns == null || oldRows != cachedRows || columns.length != needed) {
            columns = null;
            columns = new TileCell[needed];
            for (int i = 0; i < needed; i++) {
                TileCell cell;
                (cell = new TileCell(this)).setSize(TileLayer.TILE_SIZE, rowPx);
                columns[i] = cell;
            }
        }
    }

    public final void moveScrollBounds(int x, int y) {
        Lookup.setRect(scrollBounds, x, y, Lookup.rectWidth(scrollBounds), Lookup.rectHeight(scrollBounds));
    }

    public final void paint(Graphics graphics) {
        scrollToViewport();
        TileCell[] cells;
        int length = (cells = columns).length;
        for (int i = 0; i < length; i++) {
            cells[i].draw(graphics);
        }
    }

    // The cells form a ring buffer; only columns that scrolled in are re-rendered.
    private void scrollToViewport() {
        int target;

        if ((target = scrollBounds[0] / TileLayer.TILE_SIZE) == scrollColumn) {
            return;
        }

        int length = columns.length;
        int delta = target - scrollColumn;
        int wrapped = delta < 0 ? -delta : delta;

        // A jump wider than the ring, including the first paint from Short.MIN_VALUE, restarts
        // just left of the target so the forward loop renders exactly length fresh columns.
        if (wrapped > length) {
            scrollColumn = target - length;
        }

        // Java's % keeps the sign of a negative column, so the slot is shifted back into
        // 0..length-1.
        int slot = scrollColumn % length;
        if (slot < 0) {
            slot += length;
        }

        if (scrollColumn < target) {
            while (scrollColumn < target) {
                if (slot >= length) {
                    slot -= length;
                }
                renderColumn(slot, scrollColumn + length);
                scrollColumn++;
                slot++;
            }
        } else if (scrollColumn > target) {
            while (scrollColumn > target) {
                if (--slot < 0) {
                    slot += length;
                }
                scrollColumn--;
                renderColumn(slot, scrollColumn);
            }
        }
    }

    /**
     * Sizes the cell vertically to cover every block under the column's left edge. With none
     * there, minY stays Short.MAX_VALUE and maxY Short.MIN_VALUE, giving a negative height.
     */
    private void renderColumn(int slot, int column) {
        TileCell cell = columns[slot];
        int columnX = column * TileLayer.TILE_SIZE;
        int count = countVisible(columnX);
        int[][] boundsArr = tileBounds;
        int[] visible = visibleIndices;
        int minY = Short.MAX_VALUE;
        int maxY = Short.MIN_VALUE;

        for (int i = 0; i < count; i++) {
            int[] bounds;
            int top = (bounds = boundsArr[visible[i]])[1];
            int bottom = bounds[3];
            if (top < minY) {
                minY = top;
            }
            if (bottom > maxY) {
                maxY = bottom;
            }
        }

        cell.setOrigin(columnX, minY);
        cell.setRange(columnX, minY, TileLayer.TILE_SIZE, maxY - minY);
        cell.flush();
    }

    public final void copyBounds(int[] bounds) {
        Lookup.copyRect(bounds, scrollBounds);
    }

    /**
     * Returns the lowest bottom edge among blocks spanning limit, or Integer.MIN_VALUE when none
     * do.
     */
    public final int maxVisibleBottom(int limit) {
        int count = countVisible(limit);
        int[] visible = visibleIndices;
        int[][] boundsArr = tileBounds;
        int max = Integer.MIN_VALUE;

        for (int i = 0; i < count; i++) {
            int[] bounds;
            int bottom;
            if ((bottom = (bounds = boundsArr[visible[i]])[3]) > max) {
                max = bottom;
            }
        }
        return max;
    }
}
