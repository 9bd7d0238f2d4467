/*
 * Draws a scrolling tile layer through an off-screen buffer the size of the view, which wraps
 * around on both axes. setTiles() defines the grid and the tile sheet, setCell() edits cells and
 * forces a full repaint, and setView() moves the view. paint() redraws into the buffer only the
 * strips exposed since the last paint, then copies the buffer to the screen. Each cell holds a
 * 1-based tile index in its low twelve bits, and zero means empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	public static TileMap create(int width, int height) {
		return new TileMap(true, false, width, height);
	}

	private TileMap(boolean buffered, boolean fixed, int width, int height) {
		this.buffered = buffered;
		this.viewWidth = width;
		this.viewHeight = height;

		if (buffered && buffer == null) {
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}

		this.fixed = fixed;
	}

	public final void setView(int x, int y) {
		this.viewX = x;
		this.viewY = y;
	}

	public final void paint(Graphics g) {
		if (buffered) {
			paintView(g);
		}
	}

	private void paintView(Graphics g) {
		updateScroll();
		paintTiles(g);
	}

	// the buffer wraps around, so it is copied to the screen in up to four pieces
	private void paintTiles(Graphics g) {
		// A world point sits in the buffer at its coordinate modulo the view size. With width 240
		// and viewX 250 the offset is 10, so buffer columns 10..239 go to screen x 0 and columns
		// 0..9 follow at x 230.
		int offsetX = viewX % viewWidth;
		int offsetY = viewY % viewHeight;

		if (offsetX == 0) {
			if (offsetY == 0) {
				GameBaseCanvas.drawImageRegion(buffer, 0, 0, viewWidth, viewHeight, g, 0, 0);
			} else {
				int srcH = viewHeight - offsetY;
				GameBaseCanvas.drawImageRegion(buffer, 0, offsetY, viewWidth, srcH, g, 0, 0);
				GameBaseCanvas.drawImageRegion(buffer, 0, 0, viewWidth, offsetY, g, 0, srcH);
			}
		} else if (offsetY == 0) {
			int srcW = viewWidth - offsetX;
			GameBaseCanvas.drawImageRegion(buffer, offsetX, 0, srcW, viewHeight, g, 0, 0);
			GameBaseCanvas.drawImageRegion(buffer, 0, 0, offsetX, viewHeight, g, srcW, 0);
		} else {
			int srcH = viewHeight - offsetY;
			int srcW = viewWidth - offsetX;

			GameBaseCanvas.drawImageRegion(buffer, offsetX, offsetY, srcW, srcH, g, 0, 0);
			GameBaseCanvas.drawImageRegion(buffer, 0, offsetY, offsetX, srcH, g, srcW, 0);
			GameBaseCanvas.drawImageRegion(buffer, offsetX, 0, srcW, offsetY, g, 0, srcH);
			GameBaseCanvas.drawImageRegion(buffer, 0, 0, offsetX, offsetY, g, srcW, srcH);
		}
	}

	// redraws only the strips of the buffer that scrolled into view
	private void updateScroll() {
		if (redrawAll) {
			redrawAll = false;
			// Placing the last position one whole view away makes dx and dy the full view size
			// below, so everything is repainted.
			lastX = viewX - viewWidth;
			lastY = viewY - viewHeight;
		}

		if (lastX == viewX && lastY == viewY) {
			return;
		}

		int sx = viewX;
		int dx = Math.min(viewWidth, Math.abs(lastX - viewX));
		// dx is the newly exposed width, capped at the view width, and a strip exposed by moving
		// right lies at the right edge. With width 240, moving from x 100 to 108 repaints world x
		// 340..347.
		if (lastX < viewX) sx += viewWidth - dx;
		lastX = viewX;

		int sy = viewY;
		int dy = Math.min(viewHeight, Math.abs(lastY - viewY));
		if (lastY < viewY) sy += viewHeight - dy;
		lastY = viewY;

		// A jump of a whole view on both axes is painted once. Otherwise the column and row strips
		// are painted separately and may overlap at a corner.
		if (dx == viewWidth && dy == viewHeight) {
			paintRegion(viewX, viewY, dx, dy);
		} else {
			if (dx > 0) {
				paintRegion(sx, viewY, dx, viewHeight);
			}
			if (dy > 0) {
				paintRegion(viewX, sy, viewWidth, dy);
			}
		}
	}

	private void paintRegion(int x, int y, int w, int h) {
		int offX = x % viewWidth;
		int offY = y % viewHeight;
		// extX and extY are how far the rectangle runs past the buffer's right and bottom edges,
		// and that overhang wraps to buffer column or row 0.
		int extX = offX + w - viewWidth;
		int extY = offY + h - viewHeight;

		if (extX <= 0) {
			if (extY <= 0) {
				drawTile(bufferGraphics, x, y, offX, offY, w, h);
			} else {
				int sh = h - extY;
				drawTile(bufferGraphics, x, y, offX, offY, w, sh);
				drawTile(bufferGraphics, x, y + sh, offX, 0, w, extY);
			}
		} else {
			int sw = w - extX;
			if (extY <= 0) {
				drawTile(bufferGraphics, x, y, offX, offY, sw, h);
				drawTile(bufferGraphics, x + sw, y, 0, offY, extX, h);
			} else {
				int sh = h - extY;
				drawTile(bufferGraphics, x, y, offX, offY, sw, sh);
				drawTile(bufferGraphics, x, y + sh, offX, 0, sw, extY);
				drawTile(bufferGraphics, x + sw, y + sh, 0, 0, extX, extY);
				drawTile(bufferGraphics, x + sw, y, 0, offY, extX, sh);
			}
		}
	}

	private void drawTile(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
		if (disposed || cells == null) {
			return;
		}

		drawCells(g, x, y, srcX, srcY, w, h);
	}

	private void drawCells(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
		// idx starts at the bottom-right covered cell, and rx, ry at the buffer spot where that
		// cell's whole tile would land.
		int endCol = (x + w - 1) / cellWidth;
		int startCol = x / cellWidth;
		int nCols = endCol - startCol;
		int endRow = (y + h - 1) / cellHeight;
		int idx = endCol + (endRow * columns);
		int nRows = endRow - y / cellHeight;
		int clipLeft = x % cellWidth;
		int clipTop = y % cellHeight;
		// These are the parts of the last column and row that lie past the rectangle. Java's %
		// keeps the sign, so with cell width 16 and x + w 40 the result is -8, which becomes 8.
		int clipRight = -(x + w) % cellWidth;
		int clipBottom = -(y + h) % cellHeight;
		int rx = (srcX - clipLeft) + (cellWidth * nCols);
		int ry = (srcY - clipTop) + (cellHeight * nRows);

		if (clipRight < 0) {
			clipRight += cellWidth;
		}
		if (clipBottom < 0) {
			clipBottom += cellHeight;
		}

		// cells are walked from the bottom-right corner back to the top-left
		for (int row = nRows; row >= 0; row--) {
			for (int col = nCols; col >= 0; col--) {
				// Subtracting one makes an empty cell (0) give -1, which is skipped.
				int tileIdx = (cells[idx--] & 4095) - 1;
				if (tileIdx >= 0) {
					int adjLeft = 0;
					int adjTop = 0;
					int adjRight = 0;
					int adjBottom = 0;

					if (col == 0) {
						adjLeft = clipLeft;
					}
					if (col == nCols) {
						adjRight = clipRight;
					}
					if (row == 0) {
						adjTop = clipTop;
					}
					if (row == nRows) {
						adjBottom = clipBottom;
					}

					if (!fixed) {
						g.drawRegion(tileset, tileXs[tileIdx] + adjLeft, tileYs[tileIdx] + adjTop,
								cellWidth - adjLeft - adjRight, cellHeight - adjTop - adjBottom, 0,
								rx + adjLeft, ry + adjTop, Graphics.TOP | Graphics.LEFT);
					}
				}
				rx -= cellWidth;
			}
			// Moves idx back to the last column of the row above and restores rx to the rightmost
			// column.
			idx += nCols - columns + 1;
			rx = rx + (cellWidth * (nCols + 1));
			ry -= cellHeight;
		}
	}

	public final void setTiles(int cols, int rows, Image tiles, int tw, int th) {
		clearTiles();
		this.columns = cols;
		this.cells = new short[cols * rows];
		this.cellWidth = tw;
		this.cellHeight = th;

		int w = tiles.getWidth();
		int h = tiles.getHeight();
		// Tiles are numbered row by row, so a 64x32 sheet of 16x16 tiles holds 8, and tile 4 sits
		// at (0, 16).
		int nTiles = (w / cellWidth) * (h / cellHeight);
		w -= cellWidth;
		h -= cellHeight;

		if (!fixed) {
			tileset = tiles;
			tileXs = new char[nTiles];
			tileYs = new char[nTiles];
			int idx = 0;
			for (int ty = 0; ty <= h; ty += cellHeight) {
				for (int tx = 0; tx <= w; tx += cellWidth) {
					tileXs[idx] = (char) tx;
					tileYs[idx] = (char) ty;
					idx++;
				}
			}
		}
	}

	private void clearTiles() {
		cells = null;
		if (fixed) {
			return;
		}
		tileset = null;
		tileXs = null;
		tileYs = null;
	}

	public final void setCell(int col, int row, int value) {
		// Cells are row-major and columns wide, and the value is cut to a short.
		cells[row * columns + col] = (short) value;
		redrawAll = true;
	}

	public final int getCell(int col, int row) {
		return cells[row * columns + col];
	}

	private Image tileset;
	private char[] tileXs;
	private char[] tileYs;
	private final boolean fixed;
	private short[] cells;
	private Graphics bufferGraphics;
	private int cellHeight;
	private int cellWidth;
	private int columns;
	private int viewX;
	private int viewY;
	private boolean disposed;
	private boolean redrawAll;
	private final int viewWidth;
	private final int viewHeight;
	private final boolean buffered;
	private int lastX;
	private int lastY;
	private Image buffer;
}
