/*
 * Manages a table of sprite slots, each described by a pair of resource id and slot flags, plus a
 * set of bitmap-font layers and the drawing of a background and progress bar. selectTables must
 * run first because it allocates the per-slot arrays that every other slot method indexes. Callers
 * request slots through the mark methods, then call loadNextPending repeatedly, which loads one
 * requested slot per call. releaseUnused withdraws requests from slots not kept resident, and
 * unloadUnused then drops every slot that is neither requested nor kept.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteLoader {
	/**
	 * Two shorts per slot, a resource id (-1 for an empty slot) followed by its slot flags.
	 */
	static short[] resourceIds;
	static short[] thresholds;
	/**
	 * Only index 1 is read, as the stripe height in drawBar.
	 */
	static short[] barMetrics;
	/**
	 * One sheet per slot; null until loaded and again after a failed load or unload.
	 */
	static SpriteSheet[] gfxObjects;
	// per slot: bit 1 = loaded, bit 2 = requested, bit 4 = kept resident
	static int[] flags;
	static int slotCount;
	static BitmapFont[] layers;
	static int layerCount;
	static int menuIndex;
	static int barIndex;

	// six values per layer
	static int[] layerData = new int[] {
		0, 1, 0, 15270494, -2, 0,
		0, 1, 0, 16777215, -2, 0,
		0, 1, 0,  7368816, -2, 0,
		2, 3, 0, 15270494,  0, 0,
	};

	static short[] barMetricsData = new short[] {
		8, 2,  43, 10,  14,  14,   2,  2,  2, 2,  0,  1, 
	};

	static short[] sizeTable = new short[] {
		15, 23,  2, 6,  1,  7,
	};
	
	// pairs of resource id and slot flags
	static short[] resourceTable = new short[] {
		4,    0,    5,    0,
		-1,   0,   -1,    0,
		-1,   0,   -1,    0,
		-1,   0,   -1,    0,
		6,    0,   13,    0,
		14,   0,   15,    0,
		16,   0,   17,    0,
		18,   0,   -1,    0,
		19,   0,   20,    0,
		21,   0,   22,    0,
		23,   0,   24,    0,
		25,   0,   26,    0,
		27,   0,   28,    0,
		29,   0,   30,    0,
		32,   0,   33,    0,
		34,   0,   35,    0,
		31,   0,   37,    0,
		36,   0,   38,    0,
		39,   0,   40,    0,
		41,   0,   42,    0,
		43,   0,   49,    0,
		50,   0,   51,    0,
		52,   0,   -1,    0,
		-1,   0,   -1,    0,
		-1,   0,   53,    0,
		54,   0,   55,    0,
		56,   0,   67,    0,
		68, 2048,  -1,    0,
		-1, 2048,  -1,    0,
		-1, 2048,  -1,    0,
		-1, 2048,  -1,    0,
		-1, 2048,  69,    0,
		70,   0,   71,    0,
		72,   0,   73,    0,
		74,   0,   75,    0,
		76,   0,   -1,    0,
		-1,   0,   -1,    0,
		-1,   0,   -1,    0,
		-1,   0,   -1,    0,
		-1,   0,   -1,    0,
		-1,   0,   -1,    0,
		-1,   0,   -1,    0,
		57,   0,   60, 2048,
		61, 2048,  62,    0,
		63,   0,   64,    0,
		65,   0,   66,    0,
		58,   0,   59,    0,
	};

	SpriteLoader() {}

	/**
	 * Only set 0 assigns tables; any other value keeps the tables from an earlier call.
	 */
	public static void selectTables(int resourceSet) {
		switch (resourceSet) {
			case 0:
				resourceIds = resourceTable;
				thresholds = sizeTable;
				barMetrics = barMetricsData;
				break;
			default:
				break;
		}

		// Rebuilds the arrays, dropping all loaded sheets and flags; the 188-entry resourceTable
		// gives 94 slots.
		slotCount = resourceIds.length / 2;
		gfxObjects = new SpriteSheet[slotCount];
		flags = new int[slotCount];
	}

	public static void loadLayers(int layerSet) {
		int[] data = null;
		switch (layerSet) {
			case 0:
				data = layerData;
				break;
			default:
				break;
		}

		// The four six-value records give four layers; a record with a negative font id leaves its
		// layer null.
		layerCount = data.length / 6;
		layers = new BitmapFont[layerCount];

		for (int layer = 0; layer < layerCount; layer++) {
			int pos = layer * 6;
			int textureId = data[pos++];
			int fontId = data[pos++];
			int bgColor = data[pos++];
			int color = data[pos++];
			int lineGap = data[pos++];
			int extraSpacing = data[pos++];

			if (fontId >= 0) {
				// The constructor takes color before bgColor, unlike the record order.
				layers[layer] = new BitmapFont(fontId, textureId, color, bgColor, true);
				layers[layer].setExtraSpacing(extraSpacing);
				layers[layer].setLineGap(lineGap);
			}
		}
	}

	/**
	 * The menu slot is the current selection offset by 2; both slots are only requested, not
	 * loaded.
	 */
	static void initSlots() {
		menuIndex = GameScreen.selection + 2;
		barIndex  = 8;

		markPending(menuIndex);
		markPending(barIndex);
	}

	static void refreshSlots() {
		markPending(menuIndex);
		markPending(barIndex);
	}

	/**
	 * Bits in i are added to the request bit, so passing 4 also keeps the slots resident, like
	 * markLocked.
	 */
	static void markSlots(short[] slots, int i) {
		for (int j = 0; j < slots.length; j++) {
			flags[slots[j]] |= 2 | i;
		}
	}

	static void markPending(int i) {
		flags[i] |= 2;
	}

	static void markLocked(int i) {
		flags[i] |= 6;
	}

	/**
	 * The loaded bit is left alone, so unloadUnused then frees these slots.
	 */
	static void releaseUnused() {
		for (int i = 0; i < flags.length; i++) {
			if ((flags[i] & 4) == 0) {
				flags[i] &= ~2;
			}
		}
	}

	/**
	 * Counts slots requested but not yet loaded: flags 2 or 6 count, 3 or 7 do not.
	 */
	static int countPending() {
		int i = 0;

		for (int j = 0; j < flags.length; j++) {
			if ((flags[j] & 3) == 2) {
				i++;
			}
		}

		return i;
	}

	/**
	 * Returns true after trying one slot, false once none is pending. A failed load clears all
	 * flags so the slot is not retried on the next call.
	 */
	static boolean loadNextPending() {
		for (int i = 0; i < flags.length; i++) {
			if ((flags[i] & 3) == 2) {

				if (loadResource(i)) {
				    flags[i] |= 1;

				} else {
				    flags[i] = 0;
				}
				return true;
			}
		}

		return false;
	}

	static boolean loadResource(int i) {
		// Doubles the slot index to reach its pair; i >> 1 below recovers the slot.
		i <<= 1;
		short resourceId = resourceIds[i];
		short slotFlags = resourceIds[i + 1];

		if (resourceId == -1) {
			return false;
		}

		if (GameUtil.getIndexFlag(resourceId) != 1) {
			return false;
		}

		int j = 0;
		// 0x200 and 0x400 map to creation options 8192 and 16384, so flags 0x600 give 24576.
		if ((slotFlags & 0x200) != 0) {
			j = 8192;
		}
		if ((slotFlags & 0x400) != 0) {
			j |= 16384;
		}
		boolean tinted = (slotFlags & 0x800) != 0;

		try {
			gfxObjects[i >> 1] = SpriteSheet.create(resourceId, j);

			if (tinted) {
				gfxObjects[i >> 1].setTransform(256, 256, 256, 128);
			}

			gfxObjects[i >> 1].finishLoad();
			return true;

		} catch (Throwable throwable) {
			// Any error while creating or finishing the sheet leaves the slot empty and reports
			// failure.
			gfxObjects[i >> 1] = null;
		}

		return false;
	}

	/**
	 * Frees slots with neither the request bit nor the kept bit, releasing their frames too.
	 */
	static void unloadUnused() {
		for (int i = 0; i < flags.length; i++) {
			if ((flags[i] & 6) == 0) {
				flags[i] &= ~1;
				gfxObjects[i] = null;
				short resourceId;

				if ((resourceId = resourceIds[i << 1]) != -1) {
					SpriteSheet.releaseFrame(resourceId);
				}
			}
		}
	}

	static void applyFrames() {
		for (int i = 0; i < slotCount; i++) {
			if ((flags[i] & 1) != 0) {
				short slotFlags = resourceIds[(i << 1) + 1];

				// Slots flagged 0x100 get the low byte of their flags as the frame to apply.
				if ((slotFlags & 0x100) != 0) {
					gfxObjects[i].applyFrame(slotFlags & 0xff);
				}
			}
		}
	}

	public static boolean isLoaded(int i) {
		// Only guards the upper bound; a negative index throws.
		if (i >= slotCount) {
			return false;
		}

		if ((flags[i] & 1) != 0) {
			return true;
		}

		return false;
	}

	static void drawScene(Graphics g, int i) {
		drawBackground(g);
		// i is the fill fraction in 1/256 units.
		drawBar(g, i, false);
	}

	static void drawBackground(Graphics g) {
		if (isLoaded(1)) {
			int width = gfxObjects[1].getDisplayWidth();
			int height = gfxObjects[1].getDisplayHeight();
			gfxObjects[1].draw(g, GameScreen.centerX, GameScreen.centerY, 3);

			// Copies offset by the image size, centred by anchor 3, tile a three-by-three grid
			// when the image is smaller than the screen.
			if (width < GameScreen.width && height < GameScreen.height) {
				gfxObjects[1].draw(g, GameScreen.centerX - width, GameScreen.centerY - height, 3);
				gfxObjects[1].draw(g, GameScreen.centerX + width, GameScreen.centerY + height, 3);
				gfxObjects[1].draw(g, GameScreen.centerX + width, GameScreen.centerY - height, 3);
				gfxObjects[1].draw(g, GameScreen.centerX - width, GameScreen.centerY + height, 3);
			}

			if (width < GameScreen.width) {
				gfxObjects[1].draw(g, GameScreen.centerX - width, GameScreen.centerY, 3);
				gfxObjects[1].draw(g, GameScreen.centerX + width, GameScreen.centerY, 3);
			}

			if (height < GameScreen.height) {
				gfxObjects[1].draw(g, GameScreen.centerX, GameScreen.centerY - height, 3);
				gfxObjects[1].draw(g, GameScreen.centerX, GameScreen.centerY + height, 3);
			}
		} else {
			// vertical gradient in 8.8 fixed point per colour channel
			int redStep = 17920 / GameScreen.height;
			int greenStep = 10752 / GameScreen.height;
			int blueStep = 31744 / GameScreen.height;
			int red = 47360;
			int green = 54528;
			int blue = 33536;

			// With this flag, a fixed 240 by 320 area is clipped and cleared to black first.
			if (BoxALMidlet.featureTwoThirtyFour) {
				g.setClip(0, 0, 240, 320);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 320);
			}

			for (int y = 0; y < GameScreen.height; y++) {
				g.setColor(red >> 8, green >> 8, blue >> 8);
				g.fillRect(0, y, GameScreen.width, 1);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}
	private static void drawBar(Graphics g, int i, boolean flag) {
		short barHeight = barMetrics[1];
		// flag selects a bar near the top; otherwise it sits four stripe heights above the bottom,
		// 8 pixels with the height of 2.
		int j = flag ? barHeight : GameScreen.height - (barHeight << 2);
		int k = GameScreen.width >> 3;
		int l = GameScreen.width - (k << 1);
		// Width 240 gives margin 30, track 180, and i = 128 fills 90 pixels.
		int fillWidth = l * i >> 8;
		g.setColor(0x3C5A00);
		g.drawRect(k - 2, j - 1, l + 3, (barHeight << 1) + 1);
		g.setColor(0x78B400);
		g.fillRect(k - 1, j, fillWidth + 2, barHeight);
		g.setColor(0x5A8700);
		g.fillRect(k - 1, j + barHeight, fillWidth + 2, barHeight);
	}
}
