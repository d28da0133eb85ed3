/*
 * Holds the game's constant tables: image resource paths for cars and tilesets, sprite source
 * rectangles on the sheet, map index lists, podium coordinates, glyph widths, helmet offsets and
 * 32-step sine and cosine tables. Car reads spriteRects by its own type and by entry 26, steps
 * frames by adding width times frame to x, and indexes both trig tables with angle >> 3. cosTable
 * is sinTable shifted by eight entries, a quarter of the 32-step circle, so cosTable[i] equals
 * sinTable[i + 8].
 */
package MILE;

final class GameData
{
	static final String[] carImages = { "/car.32.png", "/car.32.b.png", "/car.32.g.png", "/car.32.y.png" };

	static final String[] tilesetImages = { "/map/gr.h.32.png", "/map/sa.h.32.png", "/map/sn.h.32.png" };

	/**
	 * Sprite source rectangles: {x, y, width, height}
	 */
	static final short[][] spriteRects =
	{
			{0x98, 0x65, 15, 28},
			{0x64, 14, 53, 28},
			{0x99, 14, 13, 28},
			{0, 0, 176, 14},

			{107, 82, 28, 32},
			{72, 71, 35, 45},
			{104, 42, 31, 32},
			{135, 71, 29, 30},
			{0, 71, 42, 56},
			{0, 14, 25, 28},

			{107, 114, 9, 15},
			{0x74, 114, 9, 15},
			{0, 0, 17, 23},

			{54, 0, 29, 30},
			{17, 0, 16, 23},
			{33, 0, 21, 24},
			{200, 0, 29, 20},
			{83, 0, 32, 29},

			{255, 15, 32, 32},
			{0, 45, 24, 15},
			{164, 71, 6, 18},

			{32, 30, 13, 13},

			{135, 0, 64, 21},
			{0, 0, 176, 128},
			{0, 0x80, 176, 60},

			{0, 0, 176, 208},
			{115, 0, 20, 20},
			{0, 42, 90, 29},

			{135, 42, 32, 6},
			{135, 48, 32, 9},
			{71, 30, 7, 9},
			{135, 0x65, 17, 23},

			{0, 0, 0x40, 0x20},

			{0, 24, 16, 9},
			{0, 0, 31, 20},
			{0, 0, 151, 63},
			{151, 0, 32, 39},
			{183, 0, 32, 39},
			{215, 0, 32, 39},

			{163, 21, 24, 24},
			{234, 0, 21, 21},

			{0, 0, 28, 58},
			{0, 0, 17, 15},

			{159, 0, 34, 8},
			{159, 0, 27, 8},

			{-1, -1, -1, -1},
			{0, 0, 31, 20}
		};

	/**
	 * Width of entry 21 plus two; with that width of 13 this is 15.
	 */
	static final int spriteGap = GameData.spriteRects[21][2] + 2;

	static byte[] roundMaps =
	{
		0, 1, 2, 3, 4, 5, 6, 2
	};
	/**
	 * Each map number from 0 to 6 appears twice in a row, so each consecutive pair of entries
	 * shares one value.
	 */
	static final byte[] challengeMaps =
	{
		0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6
	};

	/**
	 * Has seven entries, matching the values 0 to 6 used in roundMaps and challengeMaps; its own
	 * values run 0 to 2, and tilesetImages holds three paths.
	 */
	static final byte[] mapTilesets =
	{
			1, 2, 0, 1, 2, 0, 1
	};

	/**
	 * Six coordinates, paired by index with podiumY.
	 */
	static final short[] podiumX =
	{
		28, 23, 79, 74, 129, 124
	};

	static final short[] podiumY =
	{
		32, 10, 6, 10, 20, 10
	};
	
	static short[] glyphOffsets = null;
	
	static final byte[] glyphWidths =
		{
				10, 5, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 9, 10, 10, 13, 10, 10, 10, 10, 10, 10, 10, 10, 13, 10, 10, 10, 7, 9, 4, 4, 10, 10, 4, 4, 4, 9, 4, 9, 10, 10, 7, 7, 7, 9, 5, 5, 7, 6, 6, 8, 9, 4, 9, 9, 10, 10, 10, 10, 10, 10, 4, 4, 4, 10, 10, 10, 10, 10, 10, 10
		};

	/**
	 * Two rows of 17 byte offsets each.
	 */
	static final byte[][] helmetOffsets =
	{
		{
				0x5, 0x5, 0x5, 0x4, 0x5, 0x4, 0x5, 0x3, 0x5, 0x6, 0x5, 0x5, 0x6, 0x6, 0x5, 0x5, 0x5
		},
		{
				0x7, 0x7, 0x6, 0x6, 0x4, 0x3, 0x2, 0x2, 0x1, 0x1, 0x2, 0x2, 0x2, 0x3, 0x3, 0x3, 0x3
		}
	};
	/**
	 * Sinus table with values from -32768 to 32767
	 */
	static final short[] sinTable =
	{
		0, 6392, 12539, 18204, 23170, 27245, 30273, 32138, 32767, 32138, 30273, 27245, 23170, 18204, 12539, 6392, -1, -6393, -12540, -18205, -23171, -27246, -30274, -32139, -32768, -32139, -30274, -27246, -23171, -18205, -12540, -6393
	};

	/**
	 * Cosinus table with values from -32768 to 32767
	 */
	static final short[] cosTable =
	{
		32767, 32138, 30273, 27245, 23170, 18204, 12539, 6392, -1, -6393, -12540, -18205, -23171, -27246, -30274, -32139, -32768, -32139, -30274, -27246, -23171, -18205, -12540, -6393, 0, 6392, 12539, 18204, 23170, 27245, 30273, 32138, 32767, 32138
	};
}
