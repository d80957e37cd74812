/*
 * The tile map engine: a layer is a grid of tiles, each drawn as a frame of a tile-set Sprite,
 * seen through a view of fixed size whose top left (the camera) is at a position in map
 * pixels. Only layer 0 is used.
 *
 * Map data (load, the level's chunk 3), little-endian: s16 columns, s16 rows, then one byte a
 * cell, row by row: the tile-set frame drawn there, 255 for none.
 * Cell flags (chunk 4): one byte a cell, in the same order: bit 0 mirrors the tile left to
 * right, bit 1 top to bottom.
 */
import javax.microedition.lcdui.Graphics;

final class TileLayer {
	static final int LAYERS = 1;

	/** Size of the view, and of a tile, in pixels. */
	static int viewWidth, viewHeight, tileWidth, tileHeight;
	/** Per layer: its cells, their flags, and its size in tiles. */
	static byte[][] cells = new byte[LAYERS][];
	static byte[][] cellFlags = new byte[LAYERS][];
	static int[] columns = new int[LAYERS];
	static int[] rows = new int[LAYERS];
	/** Per layer: the tile set and the palette its tiles are drawn in. */
	static Sprite[] tileSets = new Sprite[LAYERS];
	static int[] palettes = new int[LAYERS];
	/** Per layer: the camera, the top left of the view in map pixels. */
	static int[] posX = new int[LAYERS];
	static int[] posY = new int[LAYERS];
	/** Per layer: the cells in view, as prepare found them. */
	static int[] firstColumn = new int[LAYERS];
	static int[] firstRow = new int[LAYERS];
	static int[] lastColumn = new int[LAYERS];
	static int[] lastRow = new int[LAYERS];

	/** Sets the size of the view and of a tile. */
	static void setView(int width, int height, int tileW, int tileH) {
		viewWidth = width;
		viewHeight = height;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	/**
	 * Loads a layer from map data and cell flags (see the top of this file), drawn with the
	 * frames of tiles in palette variant. extra, mode, n and z are not used.
	 */
	static void load(int layer, byte[] map, byte[] flags, byte[] extra, Sprite tiles, int mode, int n, int variant, int z) {
		columns[layer] = (short) (map[0] & 0xFF | map[1] << 8);
		rows[layer] = (short) (map[2] & 0xFF | map[3] << 8);
		cells[layer] = new byte[columns[layer] * rows[layer]];
		System.arraycopy(map, 4, cells[layer], 0, cells[layer].length);
		cellFlags[layer] = flags;
		tileSets[layer] = tiles;
		palettes[layer] = variant;
	}

	/** Same as the other load, with mode 1 for true and 0 for false. */
	static void load(int layer, byte[] map, byte[] flags, byte[] extra, Sprite tiles, boolean mode, int n, int variant, int z) {
		load(layer, map, flags, extra, tiles, mode ? 1 : 0, n, variant, z);
	}

	/** Moves the layer's camera to (x, y) in map pixels. */
	static void setPosition(int layer, int x, int y) {
		posX[layer] = x;
		posY[layer] = y;
	}

	/** Camera x of the layer. */
	static int originX(int layer) {
		return posX[layer];
	}

	/** Camera y of the layer. */
	static int originY(int layer) {
		return posY[layer];
	}

	/** Width of the layer in pixels. */
	static int getWidth(int layer) {
		return columns[layer] * tileWidth;
	}

	/** Height of the layer in pixels. */
	static int getHeight(int layer) {
		return rows[layer] * tileHeight;
	}

	/** Finds the cells that the view covers at the layer's camera. */
	static void prepare(int layer) {
		firstColumn[layer] = Math.max(0, floorDiv(posX[layer], tileWidth));
		firstRow[layer] = Math.max(0, floorDiv(posY[layer], tileHeight));
		lastColumn[layer] = Math.min(columns[layer] - 1, floorDiv(posX[layer] + viewWidth - 1, tileWidth));
		lastRow[layer] = Math.min(rows[layer] - 1, floorDiv(posY[layer] + viewHeight - 1, tileHeight));
	}

	/** a / b rounded down, also for a below 0. */
	private static int floorDiv(int a, int b) {
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}

	/**
	 * Draws the cells that prepare found, with the view's top left at (x, y) on g, inside the view.
	 * Cells without a tile show black, so the view is cleared first.
	 */
	static void draw(Graphics g, int x, int y, int layer) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, viewWidth, viewHeight);
		g.setColor(0);
		g.fillRect(x, y, viewWidth, viewHeight);
		Sprite tiles = tileSets[layer];
		tiles.setPalette(palettes[layer]);
		for (int r = firstRow[layer]; r <= lastRow[layer]; r++)
			for (int c = firstColumn[layer]; c <= lastColumn[layer]; c++) {
				int i = r * columns[layer] + c;
				int f = cellFlags[layer][i];
				// A mirrored tile turns about its cell, so its origin moves to the cell's far side.
				if (cells[layer][i] != -1)
					tiles.drawFrame(g, cells[layer][i] & 0xFF, x + c * tileWidth - posX[layer] + ((f & 1) != 0 ? tileWidth : 0),
							y + r * tileHeight - posY[layer] + ((f & 2) != 0 ? tileHeight : 0), f);
			}
		g.setClip(cx, cy, cw, ch);
	}

	/** Frees the layer. */
	static void release(int layer) {
		cells[layer] = null;
		cellFlags[layer] = null;
		tileSets[layer] = null;
		columns[layer] = 0;
		rows[layer] = 0;
	}
}
