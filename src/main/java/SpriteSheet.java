/*
 * Loads run-length coded, palette-indexed sprite frames from the resource data reached through
 * GameUtil and turns them into 16-bit pixels holding alpha, red, green and blue nibbles. It draws
 * them on a MIDP Graphics with anchoring, offsets, mirroring, flipping and rotation. load must run
 * first to read the palette table and size the static per-resource arrays. create then builds a
 * sprite whose readFrame either decodes every frame at once or, in cache mode, leaves decoding to
 * drawFrame with a small per-sprite slot cache. Palettes, with any colour transform applied, are
 * shared by all sprites through a 32-slot static cache aged by nextSession, and finishLoad can
 * turn decoded frames into Images by encoding them as indexed PNG data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Per-resource frame bytes, indexed like the other per-resource arrays. appendData fills it
	 * with repacked run-length data, or cache mode sets it to a raw copy of the resource.
	 * drawFrame skips drawing when it needs this entry and finds null, as after releaseFrame.
	 */
	private static byte[][] cgxBuffer = null;
	/**
	 * Scratch pixel array shared by every sprite for cache-miss decoding. It only grows;
	 * cgxBufferSize holds its length and is -1 before the first allocation.
	 */
	private static short[] pixelBuffer = null;
	private static int cgxBufferSize = -1;
	/**
	 * Extra entries added to the size of each per-resource array built by load.
	 */
	private static int cgxImageOffset = 0;
	/**
	 * Per palette, the number of two-byte colours stored in the data once load has decremented the
	 * raw byte. fetchCgx adds entry 0 on top, so a raw byte of 17 gives 16 stored colours and a
	 * 17-entry palette.
	 */
	private static byte[] cgxPixelSizes;
	/**
	 * Per resource, the remap table for 4-bit formats: each decoded nibble indexes it to get the
	 * palette index.
	 */
	private static byte[][] cgxDefaultPalette = null;
	/**
	 * True when readFrame allocated the remap table for this resource, which lets build drop it
	 * once an eagerly decoded sprite no longer needs it.
	 */
	private static boolean[] cgxExtraData = null;
	/**
	 * Data position of each palette's colour list, computed in load from the sizes table.
	 */
	private static short[] cgxOffsetTable = null;
	private static int cgxHeaderSize = 128;
	/**
	 * Per resource, the draw offsets read by drawFrame: two signed bytes per entry, or three bytes
	 * holding two 12-bit values when flags[6] is set.
	 */
	static byte[][] cgxPaletteData = null;
	/**
	 * Per resource and frame, the data offset of that frame, relative to cgxBuffer or to the end
	 * of the resource header.
	 */
	private static int[][] cgxIndexTable = null;
	/**
	 * Per resource, the header length in bytes, added to the frame offset when frames are read
	 * straight from GameUtil.dataBuffer.
	 */
	private static short[] cgxDataSize = null;
	/**
	 * Thirty-two decoded palettes. Slot n pairs with cgxCacheData[n], whose entries are the age
	 * stamp, red, green, blue, packed alpha and mode bit, and the palette number.
	 */
	static short[][] cgxCache;
	/**
	 * Decoded frames when not in cache mode, one array of 16-bit pixels per frame (alpha, red,
	 * green, blue nibbles from high to low). finishLoad may append mirrored and flipped variants
	 * after the frames.
	 */
	public short[][] palettePixels = null;
	static int defaultClipWidth = 128;
	static int defaultClipHeight = 128;
	static int[][] cgxCacheData;
	/**
	 * Shared key buffer returned by buildLookupKey and overwritten on each call; findCacheSlot
	 * copies it into the chosen slot straight away.
	 */
	static short[] lookupKey = new short[10];
	/**
	 * Colour parameters set by setParams and taken, then cleared, by the next build, so they apply
	 * to exactly one created sprite.
	 */
	static int[] pendingTransform = null;
	/**
	 * Set by findCacheSlot and read by drawFrame right afterwards to decide whether the slot must
	 * be decoded again.
	 */
	static boolean cacheMiss = true;
	/**
	 * Palette cache slot of the last palette found by scanning or newly built, or -1 when the
	 * hinted slot matched. Callers store it in state[6] or state[11] as the next hint.
	 */
	static int lastPaletteIndex = -1;
	/**
	 * Clock for palette cache ages, advanced by nextSession.
	 */
	static byte sessionCounter = 0;

	/**
	 * state holds [0] frame count, [1] mode, [2] compression, [3] quality, [4] cache slot count
	 * (negative for Image slots), [5] a key component, [6] and [11] palette slot hints, [7] the
	 * frame cache clock and [8] to [10] variant base indices. flags holds [0] fixed frame size,
	 * [1] Image slots, [2] decode-on-draw cache, [4] make Images, [5] load finished, [6] wide
	 * offsets, [7] mask data, [8] 4-bit pixels, [9] data repacked into cgxBuffer, [10] per-frame
	 * offsets, [11] one shared offset, [12] overall frame box, [13] read frames from dataBuffer.
	 */
	public SpriteSheet() {
		fgSizes = null;
		cacheSlots = null;
		spriteImages = null;
		transformParams = null;
		state = new short[12];
		flags = new boolean[14];
		overlayList = null;
	}

	static void load(String name) {
		load(name, -1);
	}

	/**
	 * Must run before create. It reads the palette table of the named data and sizes every
	 * per-resource array to GameUtil.indexCount entries; calling it again replaces all decoded
	 * frame buffers and cached palettes.
	 */
	private static void load(String name, int headerSize) {
		if (headerSize >= 0)
			cgxHeaderSize = headerSize;
		GameUtil.initData(name);
		// The palette size bytes follow a 6-byte header and four bytes per index entry.
		GameUtil.seekData(6 + 4 * GameUtil.indexCount);
		cgxPixelSizes = new byte[GameUtil.indexFlagsValue];
		cgxOffsetTable = new short[GameUtil.indexFlagsValue];
		GameUtil.readBytes(cgxPixelSizes);
		// Palette colours start after the size bytes at two bytes per colour. With 10 index
		// entries and 3 palettes the first starts at 49 and, if its raw size byte is 17, the
		// second at 49 + 32 = 81.
		int offset = 6 + (GameUtil.indexCount << 2) + GameUtil.indexFlagsValue;
		for (int palette = 0; palette < GameUtil.indexFlagsValue; palette++) {
			// A raw byte of 0 becomes 255 here once read back unsigned.
			cgxPixelSizes[palette]--;
			cgxOffsetTable[palette] = (short) offset;
			offset += GameUtil.unsignedByte(cgxPixelSizes[palette]) << 1;
		}

		cgxDefaultPalette = new byte[GameUtil.indexCount + cgxImageOffset][];
		cgxExtraData = new boolean[GameUtil.indexCount + cgxImageOffset];
		cgxBuffer = new byte[GameUtil.indexCount + cgxImageOffset][];
		cgxPaletteData = new byte[GameUtil.indexCount + cgxImageOffset][];
		cgxIndexTable = new int[GameUtil.indexCount + cgxImageOffset][];
		cgxDataSize = new short[GameUtil.indexCount + cgxImageOffset];
		GameUtil.ensureDataLoaded();
		// Thirty-two slots, matching the fixed loops in getCgxPalette, fetchCgx and nextSession.
		cgxCache = new short[32][];
		cgxCacheData = new int[32][];
	}

	static void releaseFrame(int index) {
		// Any sprite drawing this resource from cgxBuffer then returns without drawing until
		// readFrame fills the buffer again.
		if (!BoxALMidlet.noFrameCache) {
			cgxBuffer[index] = null;
			GameUtil.runGc();
		}
	}

	/**
	 * Reads the resource header at GameUtil.indexOffsets[resourceIndex] and records its format
	 * bits in state and flags. It then either builds run-length frame data in cgxBuffer or locates
	 * the data in the resident buffer, and outside cache mode it also decodes every frame into
	 * palettePixels. Example: header 0x0483 gives format 3 (4-bit pixels with a remap table),
	 * variable frame sizes (0x400) and mask data (0x80).
	 */
	private void readFrame() {
		int start = GameUtil.indexOffsets[resourceIndex];
		GameUtil.seekData(GameUtil.indexOffsets[resourceIndex]);
		int header = GameUtil.readUShort();
		int format = header & 0xf;
		int variableSize = 0;
		if ((header & 0x400) > 0)
			variableSize = 1;
		boolean hasMask = false;
		if ((header & 0x80) > 0)
			hasMask = true;
		boolean perFrameOffsets = false;
		if ((header & 0x20) > 0)
			perFrameOffsets = true;
		boolean singleOffset = false;
		if ((header & 0x10) > 0)
			singleOffset = true;
		boolean wideOffsets = false;
		if ((header & 0x40) > 0)
			wideOffsets = true;
		// In unpackRow, 0 means raw pixels and 1 run-length coding.
		int compression = (header & 0x300) >> 8;
		boolean hasFrameSize = false;
		if ((header & 0x800) > 0)
			hasFrameSize = true;
		state[2] = (short) compression;
		flags[0] = variableSize == 0;
		flags[7] = hasMask;
		flags[10] = perFrameOffsets;
		flags[11] = singleOffset;
		flags[6] = wideOffsets;
		flags[12] = hasFrameSize;
		int nibbles = 0;
		// Formats below 8 hold 4-bit pixels plus a remap table of mapSize bytes. The table is
		// allocated only once per resource, so a later sprite on the same resource reads into the
		// existing array.
		if (format < 8) {
			flags[8] = true;
			nibbles = 1;
			int mapSize = GameUtil.readUByte();
			if (cgxDefaultPalette[resourceIndex] == null) {
				cgxDefaultPalette[resourceIndex] = new byte[mapSize];
				cgxExtraData[resourceIndex] = true;
			} else {
				cgxExtraData[resourceIndex] = false;
			}
			GameUtil.readBytes(cgxDefaultPalette[resourceIndex]);
		}
		int frameCount = GameUtil.readUShort();
		state[0] = (short) frameCount;
		int offsetCount = 0;
		// Offsets exist per frame (0x20) or once for all frames (0x10); the later test wins when
		// both bits are set.
		if (perFrameOffsets)
			offsetCount = frameCount;
		if (singleOffset)
			offsetCount = 1;
		if (offsetCount > 0) {
			int offsetBytes;
			if (wideOffsets)
				offsetBytes = offsetCount * 3;
			else
				offsetBytes = offsetCount << 1;
			cgxPaletteData[resourceIndex] = new byte[offsetBytes];
			GameUtil.readBytes(cgxPaletteData[resourceIndex]);
		}
		int dataBase = 0;
		byte data[];
		cgxIndexTable[resourceIndex] = new int[frameCount];
		// Fixed-size frames share one size, given as two low bytes and a byte whose nibbles hold
		// the high bits, so {0x20, 0x10, 0x21} gives 288 by 528.
		if (variableSize == 0) {
			flags[0] = true;
			fgSizes = new short[2];
			final short dimensions[] = new short[3];
			GameUtil.readShorts(dimensions);
			fgSizes[0] = (short) (dimensions[0] + ((dimensions[2] & 0xf) << 8));
			fgSizes[1] = (short) (dimensions[1] + ((dimensions[2] & 0xf0) << 4));
			cgxBuffer[resourceIndex] = null;
			byte source[] = GameUtil.dataBuffer;
			int sourcePos = GameUtil.dataPosition;
			// Without resident data, the rest of this resource is copied into a local array so
			// unpackRow can index it from 0.
			if (!GameUtil.dataEmbedded && !BoxALMidlet.featureOneFifteen) {
				int dataEnd = getDataEnd();
				GameUtil.readBytes(source = new byte[dataEnd - GameUtil.dataPosition]);
				sourcePos = 0;
			}
			int frameSize = fgSizes[0] * fgSizes[1];
			// All frames are decoded in one call as a single run of frameSize * frameCount pixels;
			// the extra byte is slack.
			byte unpacked[] = new byte[frameSize * frameCount + 1];
			// The returned offset is where the mask runs begin, after the pixel data.
			int maskPos = unpackRow(source, frameSize * frameCount, unpacked, sourcePos, 0, null, nibbles, state[2]);
			// Output buffer for packRow, sized at one and a half bytes per pixel plus 8.
			byte packed[] = new byte[(frameSize >> 1) * 3 + 8];
			int packedOffset = 0;
			// Each frame is re-encoded separately so it can later be decoded on its own from its
			// offset in cgxBuffer.
			for (int frame = 0; frame < frameCount; frame++) {
				int packedLength = packRow(unpacked, packed, frameSize * frame, 0, frameSize, nibbles);
				cgxIndexTable[resourceIndex][frame] = packedOffset;
				packedOffset += packedLength;
				appendData(resourceIndex, packed, packedLength);
				if (flags[7]) {
					// A frame's mask data ends at the first 0xff byte after its first byte, and
					// the copy includes that terminator.
					int maskLength = 0;
					do
						maskLength++;
					while (source[maskLength + maskPos] != -1);
					maskLength++;
					appendData(resourceIndex, source, maskPos, maskLength);
					maskPos += maskLength;
				}
			}

			data = cgxBuffer[resourceIndex];
			// Repacked data is run-length coded; flags[9] tells readers to take frames from
			// cgxBuffer.
			state[2] = 1;
			flags[9] = true;
		} else {
			// For variable-size frames, each frame has a six-short entry: low width, low height, a
			// nibble-packed high byte and a three-byte data length. fgSizes holds a width and
			// height pair per frame, plus the overall box at the end when 0x800 is set.
			int frameWidth = 0;
			int frameHeight = 0;
			if (hasFrameSize) {
				frameWidth = GameUtil.readUByte();
				frameHeight = GameUtil.readUByte();
				int highBits = GameUtil.readUByte();
				frameWidth += (highBits & 0xf) << 8;
				frameHeight += (highBits & 0xf0) << 4;
				fgSizes = new short[(frameCount << 1) + 2];
			} else {
				fgSizes = new short[frameCount << 1];
			}
			flags[0] = false;
			short entry[] = new short[6];
			int sizeIndex = 0;
			int frameOffset = 0;
			for (int frame = 0; frame < frameCount; frame++) {
				GameUtil.readShorts(entry);
				fgSizes[sizeIndex++] = (short) (entry[0] + ((entry[2] & 0xf) << 8));
				fgSizes[sizeIndex++] = (short) (entry[1] + ((entry[2] & 0xf0) << 4));
				// Offsets are running sums that include the frame's own length, so lengths 100 and
				// 60 store 100 and 160.
				int length = entry[3] + (entry[4] << 8) + (entry[5] << 16);
				frameOffset += length;
				cgxIndexTable[resourceIndex][frame] = frameOffset;
			}

			if (hasFrameSize) {
				fgSizes[sizeIndex++] = (short) frameWidth;
				fgSizes[sizeIndex] = (short) frameHeight;
			}
			// Header length, so frame data begins at start + cgxDataSize in the resident buffer.
			cgxDataSize[resourceIndex] = (short) (GameUtil.dataPosition - start);
			// With resident data and nothing repacked, frames are decoded in place from
			// dataBuffer.
			if ((BoxALMidlet.featureOneFifteen || GameUtil.dataEmbedded) && !flags[9]) {
				dataBase = cgxDataSize[resourceIndex] + start;
				data = GameUtil.dataBuffer;
			} else {
				cgxBuffer[resourceIndex] = null;
				if (cgxBuffer[resourceIndex] == null) {
					int dataEnd = getDataEnd();
					GameUtil.readBytes(data = new byte[dataEnd - GameUtil.dataPosition]);
					// In cache mode the raw bytes are kept for decoding at draw time. Uncompressed
					// frames are first re-encoded with packRow so each can be fetched by its own
					// offset; zero-area frames are skipped.
					if (flags[2]) {
						cgxBuffer[resourceIndex] = data;
						if (state[2] == 0) {
							cgxBuffer[resourceIndex] = null;
							int packedOffset = 0;
							for (int frame = 0; frame < frameCount; frame++) {
								int frameSize;
								if ((frameSize = fgSizes[frame << 1] * fgSizes[1 + (frame << 1)]) != 0) {
									byte unpacked[] = new byte[frameSize + 1];
									int maskPos = unpackRow(data, frameSize, unpacked, cgxIndexTable[resourceIndex][frame], 0, null, nibbles, state[2]);
									byte packed[] = new byte[(frameSize >> 1) * 3 + 8];
									int packedLength = packRow(unpacked, packed, 0, 0, frameSize, nibbles);
									cgxIndexTable[resourceIndex][frame] = packedOffset;
									packedOffset += packedLength;
									appendData(resourceIndex, packed, packedLength);
									if (flags[7]) {
										int maskLength = 0;
										do
											maskLength++;
										while (data[maskLength + maskPos] != -1);
										maskLength++;
										appendData(resourceIndex, data, maskPos, maskLength);
									}
								}
							}

							data = cgxBuffer[resourceIndex];
							state[2] = 1;
						}
					}
				} else {
					data = cgxBuffer[resourceIndex];
				}
			}
		}
		GameUtil.ensureDataLoaded();
		// Cache mode leaves all decoding to drawFrame.
		if (flags[2])
			return;
		palettePixels = new short[frameCount][];
		// The primary palette carries the pending colour transform when this sprite has one, so
		// transformed colours are baked into the frames.
		short palette[] = getCgxIndex(transformParams != null);
		if (lastPaletteIndex >= 0)
			state[6] = (short) lastPaletteIndex;
		for (int frame = 0; frame < frameCount; frame++) {
			int width = getCellWidth(frame);
			int height = getCellHeight(frame);
			int size = width * height;
			int framePos;
			int readPos = framePos = dataBase + cgxIndexTable[resourceIndex][frame];
			if (size > 0) {
				palettePixels[frame] = new short[size];
				readPos = unpackRow(data, size, null, framePos, 0, palettePixels[frame], nibbles, state[2]);
			}
			int pos = 0;
			// 4-bit pixels are first mapped through the remap table to palette indices.
			if (flags[8]) {
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						palettePixels[frame][pos] = GameUtil.unsignedByte(cgxDefaultPalette[resourceIndex][palettePixels[frame][pos]]);
						pos++;
					}

				}

			}
			// Palette indices become 16-bit colours; pixels in masked spans lose bit 12 (0x1000).
			pos = 0;
			int masked = 1;
			int runLeft = 0;
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					short index = palettePixels[frame][pos];
					palettePixels[frame][pos] = palette[index];
					// The mask is run-length coded as alternating masked and unmasked spans
					if (flags[7] && runLeft != 255) {
						// The first span counts unmasked pixels, and a zero-length span toggles
						// the state twice, so runs 3, 0, 2 leave five pixels in a row unmasked.
						do {
							if (runLeft < 1) {
								masked = masked == 0 ? 1 : 0;
								runLeft = GameUtil.unsignedByte(data[readPos]);
								readPos++;
							}
						} while (runLeft < 1);
						runLeft--;
						if (masked != 0)
							palettePixels[frame][pos] &= 0xefff;
					}
					pos++;
				}

			}

		}

	}

	/**
	 * With quality -1, only mode bits and global settings choose between Images, cache mode and
	 * eager decoding.
	 */
	static SpriteSheet create(int index, int mode) {
		return create(index, mode, -1, -1);
	}

	private static SpriteSheet create(int index, int mode, int quality, int cacheSize) {
		return build(index, mode, quality, cacheSize);
	}

	/**
	 * Mode bit 4, or a quality below 80, selects cache mode unless frame caching is globally off.
	 * Mode bit 0x40, BoxALMidlet.preferImages or a quality of 112 or more (unless noAutoImages)
	 * selects Images. Quality 48-79 allocates cacheSize slots and 24-47 a quarter of that, at
	 * least 1; below 24 no slots exist and each draw decodes into the scratch buffer. Example: 40
	 * frames, default cacheSize 10, quality 30 gives 2 slots.
	 */
	private static SpriteSheet build(int index, int mode, int quality, int cacheSize) {
		GameUtil.runGc();
		SpriteSheet theSprite = new SpriteSheet();
		theSprite.transformParams = pendingTransform;
		pendingTransform = null;
		try {
			theSprite.flags[13] = false;
			theSprite.state[3] = (short) quality;
			theSprite.state[1] = (short) mode;
			if ((mode & 4) > 0 && !BoxALMidlet.noFrameCache)
				theSprite.flags[2] = true;
			// When GameUtil.getIndexFlag reports -2, nothing is read and the returned sprite has
			// no frame data.
			boolean missing = GameUtil.getIndexFlag(index) == -2;
			theSprite.resourceIndex = index;
			boolean asImages = BoxALMidlet.preferImages || (mode & 0x40) > 0;
			boolean largeCache = false;
			boolean smallCache = false;
			if (quality >= 0) {
				if (!BoxALMidlet.noAutoImages && quality >= 112)
					asImages = true;
				if (!BoxALMidlet.noFrameCache && quality < 80) {
					theSprite.flags[2] = true;
					if (quality >= 48)
						largeCache = true;
					else if (quality >= 24)
						smallCache = true;
				}
			}
			if (asImages)
				theSprite.flags[4] = true;
			if (!missing) {
				theSprite.readFrame();
				// In cache mode the mode's pixel flags are stored as an overlay for drawFrame;
				// otherwise they are applied to the decoded frames now.
				theSprite.applyFlagsToAll(mode);
				if (cacheSize == -1)
					cacheSize = theSprite.getFrameCount() >> 2;
				if (largeCache)
					theSprite.applyFrame(cacheSize);
				if (smallCache)
					theSprite.applyFrame(Math.max(cacheSize >> 2, 1));
				// Eager frames already carry the transform through their palette, so the
				// parameters are only kept for cache mode.
				if (!theSprite.flags[2])
					theSprite.transformParams = null;
				GameUtil.runGc();
				// Cache mode still needs the remap table at draw time, so it is dropped only for
				// eagerly decoded sprites that allocated it.
				if (!theSprite.flags[2] && cgxExtraData[theSprite.resourceIndex])
					cgxDefaultPalette[theSprite.resourceIndex] = null;
			}
		} catch (Exception exception) {
		}
		return theSprite;
	}

	private void allocate(int count, boolean asImages) {
		if (asImages)
			allocateImages(count);
		else
			allocateMaxSize(count);
	}

	/**
	 * Only cache-mode sprites get slots; BoxALMidlet.cacheAsImages picks Image slots over pixel
	 * slots.
	 */
	final void applyFrame(int count) {
		if (flags[2])
			allocate(count, BoxALMidlet.cacheAsImages);
	}

	/**
	 * Every pixel slot is sized for the largest frame, so frames of 16x16 and 32x8 give 256-pixel
	 * slots.
	 */
	private void allocateMaxSize(int count) {
		int maxSize = 0;
		int frameCount = getFrameCount();
		for (int frame = 0; frame < frameCount; frame++) {
			int width = getCellWidth(frame);
			int height = getCellHeight(frame);
			if (maxSize < width * height)
				maxSize = width * height;
		}

		resizeCache(count, maxSize);
	}

	/**
	 * A count of 0 removes all slots, after which findCacheSlot returns -1 and each draw decodes
	 * into the scratch buffer.
	 */
	private void resizeCache(int count, int size) {
		if (count == 0) {
			cacheSlots = null;
			state[4] = 0;
			spriteImages = null;
			GameUtil.runGc();
		} else {
			state[4] = (short) count;
			allocateRows(count, size);
		}
	}

	// Each row holds the pixels, an age stamp and a 10-entry lookup key
	private void allocateRows(int count, int size) {
		cacheSlots = new short[count][];
		for (int slot = 0; slot < count; slot++) {
			// Pixels sit at 0..size-1, the age stamp at size and the key at size+1..size+10. The
			// -1 in the first key entry marks the slot empty; no real key produces it, since
			// buildLookupKey never makes that entry negative.
			cacheSlots[slot] = new short[size + 10 + 1];
			cacheSlots[slot][size + 1] = -1;
		}

	}

	/**
	 * The slot arrays are shared, not copied, so both sprites read and evict the same entries.
	 */
	final void copyFrom(SpriteSheet theSprite) {
		state[4] = theSprite.state[4];
		cacheSlots = theSprite.cacheSlots;
		spriteImages = theSprite.spriteImages;
	}

	/**
	 * A negative slot count marks Image slots; rows of size 0 keep only the age stamp and key.
	 */
	private void allocateImages(int count) {
		state[4] = (short) (0 - count);
		spriteImages = new Image[count];
		allocateRows(count, 0);
		flags[1] = true;
	}

	/**
	 * For eagerly decoded sprites, sets bit 12 on every nonzero pixel, builds mirrored and flipped
	 * variant frames when Images are wanted, then turns each frame or variant into an Image and
	 * frees the pixel arrays. Cache-mode sprites only get the finished flag.
	 */
	final void finishLoad() {
		flags[5] = true;
		if (flags[2])
			return;
		if (!flags[2]) {
			short frameCount = state[0];
			// Frames left null by zero area throw here and are skipped by the catch.
			for (int frame = 0; frame < frameCount; frame++)
				try {
					for (int pos = 0; pos < palettePixels[frame].length; pos++)
						if (palettePixels[frame][pos] != 0)
							palettePixels[frame][pos] |= 0x1000;

				} catch (final Exception e) {
				}
			final short mode = state[1];
			if (flags[4]) {
				// Variants follow the frames in blocks of frameCount: 0x2000 adds a mirrored
				// block, 0x4000 a flipped one, and either bit adds a block both mirrored and
				// flipped. With 10 frames and mode 0x2000, state[8] is 10, state[10] is 20 and 30
				// entries are allocated.
				short total = frameCount;
				if ((mode & 0x2000) > 0 || state[8] == -1) {
					state[8] = total;
					total += frameCount;
				}
				if ((mode & 0x4000) > 0 || state[9] == -1) {
					state[9] = total;
					total += frameCount;
				}
				if ((mode & 0x6000) > 0 || state[10] == -1) {
					state[10] = total;
					total += frameCount;
				}
				final short expanded[][] = new short[total][];
				for (int frame = 0; frame < frameCount; frame++)
					expanded[frame] = palettePixels[frame];

				palettePixels = expanded;
				for (int frame = 0; frame < frameCount; frame++)
					deriveVariants(frame, mode);

				// Overlays of type 5 name a frame and mode for extra variants; each is used once
				// and then removed.
				if (overlayList != null) {
					for (int n = 0; n < overlayList.length; n++)
						if (overlayList[n] != null && overlayList[n][0] == 5) {
							deriveVariants(overlayList[n][1], overlayList[n][2]);
							overlayList[n] = null;
						}

				}
			}
		}
		if (flags[4]) {
			int frameCount = getFrameCount();
			// Entry n takes its size from frame n % frameCount because variants repeat the frame
			// order. Each pixel array is dropped as soon as its Image exists.
			int count = palettePixels.length;
			spriteImages = new Image[count];
			for (int n = 0; n < count; n++) {
				Image image = null;
				int frame = n % frameCount;
				int height = getCellHeight(frame);
				int width;
				if ((width = getCellWidth(frame)) > 0 && height > 0) {
					image = toImage(palettePixels[n], width, height);
					palettePixels[n] = null;
					GameUtil.runGc();
				}
				spriteImages[n] = image;
			}

			palettePixels = null;
			GameUtil.runGc();
		}
	}

	/**
	 * Needs the variant bases set in finishLoad; the 0x6000 test is true when either bit is set.
	 */
	private void deriveVariants(int frame, int mode) {
		int width = getCellWidth(frame);
		int height = getCellHeight(frame);
		if ((mode & 0x2000) > 0)
			palettePixels[state[8] + frame] = mirrorRows(palettePixels[frame], width, height);
		if ((mode & 0x4000) > 0)
			palettePixels[state[9] + frame] = flipRows(palettePixels[frame], width, height);
		if ((mode & 0x6000) > 0) {
			short mirrored[] = mirrorRows(palettePixels[frame], width, height);
			palettePixels[state[10] + frame] = flipRows(mirrored, width, height);
		}
	}

	/**
	 * Returns a new array with each row reversed; a row a b c becomes c b a.
	 */
	private static short[] mirrorRows(short source[], int width, int height) {
		short result[] = new short[width * height];
		int rowStart = 0;
		for (int row = 0; row < height; row++) {
			int from = rowStart;
			for (int to = rowStart + width - 1; from < rowStart + width;)
				result[to--] = source[from++];

			rowStart += width;
		}

		return result;
	}

	/**
	 * Returns a new array with the row order reversed and each row left as is.
	 */
	private static short[] flipRows(short source[], int width, int height) {
		short result[] = new short[width * height];
		int from = 0;
		int to = result.length - width;
		for (int row = 0; row < height; row++) {
			int src = from;
			int dst = to;
			for (int col = 0; col < width; col++)
				result[dst++] = source[src++];

			to -= width;
			from += width;
		}

		return result;
	}

	/**
	 * The parameters wait in pendingTransform until the next build; in the default scaling mode,
	 * 256 leaves a channel unchanged.
	 */
	static void setParams(int red, int green, int blue, int alpha) {
		storeParams(red, green, blue, alpha);
	}

	private static void storeParams(int red, int green, int blue, int alpha) {
		pendingTransform = new int[4];
		pendingTransform[0] = red;
		pendingTransform[1] = green;
		pendingTransform[2] = blue;
		pendingTransform[3] = alpha;
	}

	final void setTransform(int red, int green, int blue, int alpha) {
		setTransform(red, green, blue, alpha, 0);
	}

	/**
	 * Mode bit 0x10 switches the sprite to matrix colour mode for good. Cache-mode sprites keep
	 * the parameters for palette lookups at draw time; other sprites have their decoded pixels
	 * recoloured now.
	 */
	final void setTransform(int red, int green, int blue, int alpha, int mode) {
		if ((mode & 0x10) > 0)
			state[1] |= 0x10;
		if (flags[2]) {
			transformParams = new int[4];
			transformParams[0] = red;
			transformParams[1] = green;
			transformParams[2] = blue;
			transformParams[3] = alpha;
		} else {
			modifyPixels(red, green, blue, alpha);
		}
	}

	/**
	 * Only pixels with bit 12 set are recoloured, which finishLoad sets on every nonzero pixel.
	 */
	private void modifyPixels(int red, int green, int blue, int alpha) {
		int frameCount = getFrameCount();
		for (int frame = 0; frame < frameCount; frame++)
			if (palettePixels[frame] != null) {
				int length = palettePixels[frame].length;
				for (int pos = 0; pos < length; pos++)
					if ((palettePixels[frame][pos] & 0x1000) != 0)
						palettePixels[frame][pos] = transformPixel(palettePixels[frame][pos], state[1], red, green, blue, alpha);

			}

	}

	/**
	 * Works on 4-bit channels packed as alpha, red, green, blue from high to low. Mode 0x80
	 * ignores the colour and uses the parameters shifted right by 4 and clamped to 15. The default
	 * mode scales each channel by its parameter over 256, so red bits 10 with red 128 give 1280 >>
	 * 8 = 5, while 256 keeps the value.
	 */
	private static short transformPixel(short color, int mode, int red, int green, int blue, int alpha) {
		int r;
		int g;
		int b;
		int a;
		if ((mode & 0x80) != 0) {
			r = (byte) (red >> 4);
			g = (byte) (green >> 4);
			b = (byte) (blue >> 4);
			a = (byte) (alpha >> 4);
			if (r > 15)
				r = 15;
			if (g > 15)
				g = 15;
			if (b > 15)
				b = 15;
			if (a > 15)
				a = 15;
		} else {
			int bits;
			int blueBits = (bits = GameUtil.unsignedShort(color)) & 0xf;
			int greenBits = (bits >>= 4) & 0xf;
			int redBits = (bits >>= 4) & 0xf;
			int alphaBits = (bits >>= 4) & 0xf;
			if ((mode & 0x10) == 0) {
				int scaledRed;
				if ((scaledRed = redBits * red) > 3840)
					scaledRed = 3840;
				int scaledGreen;
				if ((scaledGreen = greenBits * green) > 3840)
					scaledGreen = 3840;
				int scaledBlue;
				if ((scaledBlue = blueBits * blue) > 3840)
					scaledBlue = 3840;
				r = scaledRed >> 8;
				g = scaledGreen >> 8;
				b = scaledBlue >> 8;
			} else {
				// Colour matrix: each parameter packs an offset, three weights and an invert bit
				int redIn = redBits + (red >> 25 & 0xf);
				int greenIn = greenBits + (green >> 25 & 0xf);
				int blueIn = blueBits + (blue >> 25 & 0xf);
				int mixed;
				if ((mixed = (redIn * (red >> 16 & 0xff) + greenIn * (green >> 16 & 0xff) + blueIn * (blue >> 16 & 0xff))) > 480)
					mixed = 480;
				r = mixed >> 5;
				if ((red & 0x1000000) > 0)
					r = 15 - r;
				if ((mixed = (redIn * (red >> 8 & 0xff) + greenIn * (green >> 8 & 0xff) + blueIn * (blue >> 8 & 0xff))) > 480)
					mixed = 480;
				g = mixed >> 5;
				if ((green & 0x1000000) > 0)
					g = 15 - g;
				if ((mixed = (redIn * (red & 0xff) + greenIn * (green & 0xff) + blueIn * (blue & 0xff))) > 480)
					mixed = 480;
				b = mixed >> 5;
				if ((blue & 0x1000000) > 0)
					b = 15 - b;
			}
			// Alpha is scaled as in the default colour mode.
			a = alphaBits * alpha;
		}
		// A nonzero alpha result is made odd so bit 12 stays set and the pixel is still drawn and
		// recoloured; 2 becomes 3.
		if (a > 3840)
			a = 3840;
		if ((a >>= 8) > 0)
			a |= 1;
		return GameUtil.toShort((a << 12) + (r << 8) + (g << 4) + b);
	}

	/**
	 * 16384 stands for all frames here and in overlays.
	 */
	private void applyFlagsToAll(int mode) {
		applyFlagsRange(mode, 16384);
	}

	/**
	 * In cache mode the request becomes a type 1 overlay of [1, frame, mode] that drawFrame
	 * replays on each decode; otherwise the decoded frames change in place.
	 */
	private void applyFlagsRange(int mode, int frame) {
		if (flags[2]) {
			final short overlay[] = new short[3];
			overlay[0] = 1;
			overlay[1] = (short) frame;
			overlay[2] = (short) mode;
			addOverlay(overlay);
		} else {
			int first = frame;
			int last = frame;
			if (frame == 16384) {
				first = 0;
				last = getFrameCount() - 1;
			}
			for (int n = first; n <= last; n++)
				applyFlagsToRow(mode, n, palettePixels[n]);

		}
	}

	/**
	 * Bit 0x100 clears every pixel whose row plus column is odd, a checkerboard. Bit 0x200
	 * reverses each row and 0x400 the row order, both in place; a 5-wide row swaps two pairs and
	 * keeps its middle pixel.
	 */
	private void applyFlagsToRow(int mode, int frame, short pixels[]) {
		int height = getCellHeight(frame);
		int width = getCellWidth(frame);
		boolean mirror = false;
		boolean flip = false;
		if ((mode & 0x200) > 0)
			mirror = true;
		if ((mode & 0x400) > 0)
			flip = true;
		if ((mode & 0x100) > 0) {
			int pos = 0;
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					if ((col + row & 1) == 1)
						pixels[pos] = 0;
					pos++;
				}

			}

		}
		if (mirror) {
			int rowStart = 0;
			int half = width >> 1;
			for (int row = 0; row < height; row++) {
				int left = rowStart;
				int right = rowStart + width - 1;
				for (int n = 0; n < half; n++) {
					short swap = pixels[left];
					pixels[left] = pixels[right];
					pixels[right] = swap;
					left++;
					right--;
				}

				rowStart += width;
			}

		}
		if (flip) {
			int lastRow = width * (height - 1);
			for (int col = 0; col < width; col++) {
				int rowOffset = 0;
				for (int n = 0; n < height >> 1; n++) {
					short swap = pixels[rowOffset + col];
					pixels[rowOffset + col] = pixels[col + lastRow - rowOffset];
					pixels[col + lastRow - rowOffset] = swap;
					rowOffset += width;
				}

			}

		}
	}

	/**
	 * True when fgSizes holds more values than the frame pairs and the optional overall box need.
	 */
	private boolean hasExtraDimensions() {
		int count = 2;
		if (!flags[0])
			count = state[0] << 1;
		if (flags[12])
			count += 2;
		if (fgSizes.length > count)
			return true;
		return false;
	}

	/**
	 * Copies values counted from the end of fgSizes over the frame's size pair. For frame 0 the
	 * last value becomes the width and the one before it the height.
	 */
	private void copyExtraDimension(int frame) {
		int at = 0;
		if (!flags[0])
			at = frame << 1;
		fgSizes[at] = fgSizes[fgSizes.length - 1 - at];
		fgSizes[at + 1] = fgSizes[fgSizes.length - 2 - at];
	}

	/**
	 * Scales are 8.8 fixed point: with scaleX 512 a 16-pixel cell gives a width of 32.
	 */
	private short[] scaleTo(int width, int height, int scaleX, int scaleY, int frame, short pixels[]) {
		int cellHeight = getCellHeight(frame);
		int cellWidth = getCellWidth(frame);
		if (width == -1)
			width = scaleX * cellWidth >> 8;
		if (height == -1)
			height = scaleY * cellHeight >> 8;
		if (width == cellWidth && height == cellHeight)
			return pixels;
		return pixels;
	}

	final void draw(Graphics g, int x, int y, int anchor) {
		drawFrame(g, x, y, 0, anchor);
	}

	/**
	 * Culling in drawFrame uses these bounds; this restores the full default area set by
	 * setClipSize.
	 */
	static void resetClip() {
		clipLeftX = 0;
		clipTopY = 0;
		clipRightX = defaultClipWidth;
		clipBottomY = defaultClipHeight;
	}

	static void setClipSize(int width, int height) {
		defaultClipWidth = width;
		defaultClipHeight = height;
	}

	static int clipLeftX = 0;
	static int clipTopY = 0;
	static int clipRightX = 128;
	static int clipBottomY = 128;

	/**
	 * Positions the frame by anchor and stored offset and culls it against the clip bounds. It
	 * then takes pixels from a cache slot, a fresh decode, a prebuilt Image or palettePixels, and
	 * draws them. Zero-area frames draw nothing.
	 */
	final void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
		if (getCellWidth(frame) * getCellHeight(frame) == 0)
			return;
		short pixels[] = null;
		Image image = null;
		boolean useImage = false;
		int width = getFrameWidth(frame);
		int height = getFrameHeight(frame);
		// The anchor bits follow the MIDP Graphics constants: 1 centres horizontally, 8 aligns
		// right, 2 centres vertically and 0x20 aligns bottom; left and top need no shift.
		if ((anchor & 0x2b) > 0) {
			if ((anchor & 1) > 0)
				x -= width >> 1;
			else if ((anchor & 8) > 0)
				x -= width;
			if ((anchor & 2) > 0)
				y -= height >> 1;
			else if ((anchor & 0x20) > 0)
				y -= height;
		}
		int offsetIndex = -1;
		if (flags[11])
			offsetIndex = 0;
		if (flags[10])
			offsetIndex = frame;
		// Bit 0x40000000 in the anchor skips the stored offset.
		if ((anchor & 0x40000000) == 0 && offsetIndex >= 0) {
			int dx;
			int dy;
			if (flags[6]) {
				// Wide offsets are 12-bit two's complement, so a raw 4000 becomes -96.
				int at = offsetIndex * 3;
				short lowX = GameUtil.unsignedByte(cgxPaletteData[resourceIndex][at++]);
				short lowY = GameUtil.unsignedByte(cgxPaletteData[resourceIndex][at++]);
				short high = GameUtil.unsignedByte(cgxPaletteData[resourceIndex][at]);
				dx = lowX + ((high & 0xf) << 8);
				dy = lowY + ((high & 0xf0) << 4);
				if (dx > 2047)
					dx -= 4096;
				if (dy > 2047)
					dy -= 4096;
			} else {
				int at = offsetIndex << 1;
				dx = cgxPaletteData[resourceIndex][at++];
				dy = cgxPaletteData[resourceIndex][at];
			}
			boolean mirror = false;
			boolean flip = false;
			boolean rotate = false;
			if ((anchor & 0x1000) > 0)
				rotate = true;
			if ((anchor & 0x200) > 0)
				mirror = true;
			if ((anchor & 0x400) > 0)
				flip = true;
			// Anchor and sprite mode bits each toggle the orientation. 0x800 toggles mirror and
			// flip together, and rotation also toggles flip before the offsets swap axes.
			if ((anchor & 0x800) > 0) {
				mirror = !mirror;
				flip = !flip;
			}
			short mode;
			if (((mode = state[1]) & 0x1000) > 0)
				rotate = !rotate;
			if ((mode & 0x200) > 0)
				mirror = !mirror;
			if ((mode & 0x400) > 0)
				flip = !flip;
			if ((mode & 0x800) > 0) {
				mirror = !mirror;
				flip = !flip;
			}
			if (rotate)
				flip = !flip;
			// With an overall box the offset mirrors inside it, so box 32, cell 20 and dx 4 give
			// 8. Without one it mirrors about the origin, giving -24.
			if (flags[12]) {
				if (mirror)
					dx = width - getCellWidth(frame) - dx;
				if (flip)
					dy = height - getCellHeight(frame) - dy;
			} else {
				if (mirror)
					dx = 0 - getCellWidth(frame) - dx;
				if (flip)
					dy = 0 - getCellHeight(frame) - dy;
			}
			if (rotate) {
				int swap = dy;
				dy = dx;
				dx = swap;
			}
			x += dx;
			y += dy;
		}
		// Bit 0x8000 draws even when the frame lies wholly outside the clip bounds.
		if ((anchor & 0x8000) == 0) {
			if (x + width <= clipLeftX)
				return;
			if (y + height <= clipTopY)
				return;
			if (x >= clipRightX)
				return;
			if (y >= clipBottomY)
				return;
		}
		if (flags[2]) {
			int size = -1;
			// Orientation bits 0x200 to 0x1000 are left out of the cache key, so one decoded entry
			// serves every orientation; for pixel slots, drawPixels applies them from the anchor.
			int mode = anchor & 0xffffe1ff;
			int slot;
			// A slot of -1 means the sprite has no slots, so the frame is decoded into the shared
			// scratch buffer. A found pixel slot is decoded into in place, while an Image slot
			// decodes into the scratch buffer and keeps the result in spriteImages.
			if ((slot = findCacheSlot(mode, frame)) == -1) {
				if (hasExtraDimensions())
					copyExtraDimension(frame);
				cacheMiss = true;
				pixels = getScratchBuffer(size = getCellWidth(frame) * getCellHeight(frame));
			} else if (flags[1])
				useImage = true;
			else
				pixels = cacheSlots[slot];
			if (cacheMiss) {
				if (hasExtraDimensions())
					copyExtraDimension(frame);
				if (useImage)
					pixels = getScratchBuffer(getCellWidth(frame) * getCellHeight(frame));
				int nibbles = 0;
				if (flags[8]) {
					if (cgxDefaultPalette[resourceIndex] == null)
						return;
					nibbles = 1;
				}
				// Size is still -1 when the pixels come from a slot row.
				if (size == -1)
					size = getCellWidth(frame) * getCellHeight(frame);
				byte data[];
				int start;
				// Same source choice as readFrame: repacked data in cgxBuffer, or the resident
				// buffer past the resource header. A released cgxBuffer means nothing is drawn.
				if ((BoxALMidlet.featureOneFifteen || GameUtil.dataEmbedded || flags[13]) && !flags[9]) {
					data = GameUtil.dataBuffer;
					int base = GameUtil.indexOffsets[resourceIndex];
					start = cgxIndexTable[resourceIndex][frame] + cgxDataSize[resourceIndex] + base;
				} else {
					if (cgxBuffer[resourceIndex] == null)
						return;
					data = cgxBuffer[resourceIndex];
					start = cgxIndexTable[resourceIndex][frame];
				}
				int maskPos = unpackRow(data, size, null, start, 0, pixels, nibbles, state[2]);
				// Masked pixels take their colour from a second palette fetched without the colour
				// transform, instead of being cleared as in eager decoding.
				short palette[] = getCgxIndex(true);
				if (lastPaletteIndex >= 0)
					state[6] = (short) lastPaletteIndex;
				short maskPalette[] = null;
				if (flags[7]) {
					maskPalette = getCgxIndex(false);
					if (lastPaletteIndex >= 0)
						state[11] = (short) lastPaletteIndex;
				}
				int cellWidth = getCellWidth(frame);
				int cellHeight = getCellHeight(frame);
				int pos = 0;
				int masked = 1;
				int runLeft = 0;
				if (flags[8]) {
					for (int row = 0; row < cellHeight; row++) {
						for (int col = 0; col < cellWidth; col++) {
							short index = pixels[pos];
							pixels[pos] = GameUtil.unsignedByte(cgxDefaultPalette[resourceIndex][index]);
							pos++;
						}

					}

				}
				pos = 0;
				for (int row = 0; row < cellHeight; row++) {
					for (int col = 0; col < cellWidth; col++) {
						short index = pixels[pos];
						pixels[pos] = palette[index];
						if (flags[7] && runLeft != 255) {
							do {
								if (runLeft < 1) {
									masked = masked == 0 ? 1 : 0;
									runLeft = GameUtil.unsignedByte(data[maskPos]);
									maskPos++;
								}
							} while (runLeft < 1);
							runLeft--;
							if (masked != 0)
								pixels[pos] = maskPalette[index];
						}
						pos++;
					}

				}

				// Stored overlays are replayed on every decode: type 1 re-applies pixel flags and
				// type 3 applies a scale, to the matching frame or to all frames.
				if (overlayList != null) {
					for (int n = 0; n < overlayList.length; n++) {
						short overlay[];
						if ((overlay = overlayList[n]) != null) {
							if (overlay[0] == 1) {
								short target;
								if ((target = overlay[1]) == 16384 || target == frame)
									applyFlagsToRow(overlay[2], frame, pixels);
							} else if (overlay[0] == 3) {
								short target;
								if ((target = overlay[1]) == 16384 || target == frame) {
									short scaleX = overlay[2];
									short scaleY = overlay[3];
									copyExtraDimension(frame);
									pixels = scaleTo(-1, -1, scaleX, scaleY, frame, pixels);
								}
							}
						}
					}

				}
				// The key's remaining flags, such as the 0x100 checkerboard, are applied last.
				applyFlagsToRow(mode, frame, pixels);
				if (useImage)
					spriteImages[slot] = toImage(pixels, getCellWidth(frame), getCellHeight(frame));
			}
			if (useImage)
				image = spriteImages[slot];
		} else if (flags[4] && (anchor & 0x40000000) == 0) {
			// Image sprites pick a variant block from anchor bits 0x600 and fall back to the plain
			// frame when that variant is missing. With state[8] at 10, anchor 0x200 draws frame 3
			// from Image 13.
			useImage = true;
			image = spriteImages[frame];
			int offset = getAnimOffset(anchor);
			int variant = offset + frame;
			boolean fallback = true;
			if (variant < spriteImages.length && spriteImages[variant] != null) {
				image = spriteImages[variant];
				fallback = false;
			}
			if (fallback)
				image = spriteImages[frame];
		} else {
			pixels = palettePixels[frame];
		}
		if (useImage) {
			if (image != null) {
				// Anchoring was already applied to x and y, so the Image is placed top-left.
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
		} else if (pixels != null) {
			int cellWidth = getCellWidth(frame);
			drawPixels(g, pixels, 0, cellWidth, x, y, cellWidth, getCellHeight(frame), anchor);
		}
	}

	/**
	 * Bits 0x600 give 1, 2 or 3, selecting the mirrored, flipped or combined base in state[8] to
	 * state[10]; 0 means no offset.
	 */
	private int getAnimOffset(int anchor) {
		short offset = 0;
		if ((anchor & 0x600) != 0)
			offset = state[((anchor & 0x600) >> 9) + 7];
		return offset;
	}

	// Returns the cache slot for the key; cacheMiss tells whether it must be refilled
	private int findCacheSlot(int mode, int frame) {
		int keyOffset = 0;
		if (cacheSlots != null)
			keyOffset = cacheSlots[0].length - 1 - 10;
		cacheMiss = true;
		int slot = -1;
		if (state[4] != 0) {
			short key[] = buildLookupKey(mode, frame);
			int slotCount;
			if ((slotCount = state[4]) < 0)
				slotCount = 0 - slotCount;
			// Every lookup advances the clock in state[7], and a hit or a refill restamps the slot
			// with it.
			state[7]++;
			for (int n = 0; n < slotCount && slot == -1; n++)
				if (cacheMatches(key, cacheSlots[n], keyOffset))
					slot = n;

			boolean wrapped = false;
			if (slot > -1) {
				cacheMiss = false;
			} else {
				cacheMiss = true;
				int oldest = 0;
				int oldestAge = 0;
				// Without a match, the first empty slot is taken; otherwise the slot with the
				// largest age (the clock minus its stamp) is evicted.
				for (int n = 0; n < slotCount && slot == -1; n++)
					if (slot < 0) {
						if (cacheSlots[n][keyOffset + 1] == -1) {
							slot = n;
						} else {
							int age;
							// A negative age means the short clock wrapped, so 0x10000 is added:
							// clock 5 and stamp 32000 give 33541. Afterwards every stamp is
							// quartered and masked to 14 bits to keep ages in range.
							if ((age = state[7] - (cacheSlots[n][keyOffset] & 0x7fff)) < 0) {
								wrapped = true;
								age += 0x10000;
							}
							if (age > oldestAge) {
								oldestAge = age;
								oldest = n;
							}
						}
					}

				if (slot < 0)
					slot = oldest;
			}
			cacheSlots[slot][keyOffset] = state[7];
			// The key is copied every time, so on a refill the slot now belongs to this key.
			System.arraycopy(key, 0, cacheSlots[slot], keyOffset + 1, 10);
			if (wrapped) {
				for (int n = 0; n < cacheSlots.length; n++)
					cacheSlots[n][keyOffset] = (short) (cacheSlots[n][keyOffset] >> 2 & 0x3fff);

			}
		}
		return slot;
	}

	/**
	 * Null rows never match.
	 */
	private static boolean cacheMatches(short key[], short row[], int keyOffset) {
		if (key == null || row == null)
			return false;
		for (int n = 0; n < 10; n++)
			if (row[keyOffset + 1 + n] != key[n])
				return false;

		return true;
	}

	/**
	 * Key entries are [0] the alpha parameter / 4, [1] the low 16 bits of the frame data offset,
	 * [2] the draw mode, [3] state[5], and [4] to [9] the colour parameters. In matrix mode those
	 * parameters are split into 16-bit halves; otherwise they are divided by 4.
	 */
	private short[] buildLookupKey(int mode, int frame) {
		int offset = cgxIndexTable[resourceIndex][frame];
		lookupKey[0] = 0;
		lookupKey[1] = (short) (offset & 0xffff);
		lookupKey[2] = (short) mode;
		lookupKey[3] = state[5];
		if (transformParams != null) {
			lookupKey[0] = (short) (transformParams[3] >> 2 & 0x7fff);
			if ((state[1] & 0x10) > 0) {
				lookupKey[4] = (short) transformParams[0];
				lookupKey[5] = (short) (transformParams[0] >> 16);
				lookupKey[6] = (short) transformParams[1];
				lookupKey[7] = (short) (transformParams[1] >> 16);
				lookupKey[8] = (short) transformParams[2];
				lookupKey[9] = (short) (transformParams[2] >> 16);
			} else {
				lookupKey[4] = (short) (transformParams[0] >> 2);
				lookupKey[5] = (short) (transformParams[1] >> 2);
				lookupKey[6] = (short) (transformParams[2] >> 2);
			}
		}
		return lookupKey;
	}

	/**
	 * Shared by all sprites and only grown, so a request for 100 after one for 256 returns the
	 * same 256-entry array, whose contents last only until the next decode. Returns null when
	 * frame caching is globally off.
	 */
	private static short[] getScratchBuffer(int size) {
		if (!BoxALMidlet.noFrameCache) {
			boolean grow = false;
			if (pixelBuffer == null)
				grow = true;
			else if (cgxBufferSize < size)
				grow = true;
			if (grow) {
				pixelBuffer = new short[size];
				cgxBufferSize = size;
			}
			return pixelBuffer;
		} else {
			return null;
		}
	}

	final void clearOverlays() {
		overlayList = null;
	}

	/**
	 * Each call grows the list by one and copies the old entries.
	 */
	private void addOverlay(short overlay[]) {
		int count = 0;
		if (overlayList == null) {
			overlayList = new short[1][];
		} else {
			count = overlayList.length;
			short grown[][] = new short[count + 1][];
			System.arraycopy(overlayList, 0, grown, 0, count);
			overlayList = grown;
			GameUtil.runGc();
		}
		overlayList[count] = overlay;
	}

	/**
	 * The primary palette uses state[6] as slot hint and, when transform parameters exist, their
	 * values and the 0x10 mode bit. The other palette uses state[11] and identity values of 256.
	 */
	private short[] getCgxIndex(boolean primary) {
		lastPaletteIndex = -1;
		int red = 256;
		int green = 256;
		int blue = 256;
		int alpha = 256;
		short slotHint = state[11];
		int mode = 0;
		if (primary) {
			slotHint = state[6];
			if (transformParams != null) {
				red = transformParams[0];
				green = transformParams[1];
				blue = transformParams[2];
				alpha = transformParams[3];
				slotHint = state[6];
				mode = state[1] & 0x10;
			}
		}
		return fetchCgx(GameUtil.indexSizes[resourceIndex], red, green, blue, alpha, slotHint, mode);
	}

	/**
	 * Tries the hinted slot first, leaving lastPaletteIndex at -1 so the hint stands, then scans
	 * all 32 slots. A hit refreshes the slot's age; null is returned when nothing matches.
	 */
	private static short[] getCgxPalette(int slotHint, int palette, int red, int green, int blue, int alpha, int mode) {
		if (slotHint >= 0 && loadFromFile(slotHint, palette, red, green, blue, alpha, mode)) {
			cgxCacheData[slotHint][0] = nextSession();
			return cgxCache[slotHint];
		}
		for (int slot = 0; slot < 32; slot++)
			if (loadFromFile(slot, palette, red, green, blue, alpha, mode)) {
				lastPaletteIndex = slot;
				cgxCacheData[slot][0] = nextSession();
				return cgxCache[slot];
			}

		return null;
	}

	/**
	 * Decodes a palette when no cache slot holds it. Entry 0 is 0, and each stored colour is two
	 * little-endian bytes with red in bits 1-4, green in 6-9 and blue in 11-14, turned into a
	 * 16-bit colour with alpha 15; 0x0842 gives 0xF111.
	 */
	private static short[] fetchCgx(int palette, int red, int green, int blue, int alpha, int slotHint, int mode) {
		short cached[];
		if ((cached = getCgxPalette(slotHint, palette, red, green, blue, alpha, mode)) != null)
			return cached;
		int pos = 0;
		byte source[] = null;
		if (GameUtil.dataEmbedded || BoxALMidlet.featureOneFifteen) {
			pos = cgxOffsetTable[palette];
			source = GameUtil.dataBuffer;
		}
		if (source == null && !BoxALMidlet.featureOneFifteen) {
			source = readPalette(palette);
			pos = 0;
		}
		int count;
		short colors[] = new short[count = GameUtil.unsignedByte(cgxPixelSizes[palette]) + 1];
		boolean transform = false;
		// Parameters of 256 with mode 0 leave the colours as stored.
		if (red != 256 || green != 256 || blue != 256 || alpha != 256 || mode > 0)
			transform = true;
		colors[0] = 0;
		for (int n = 1; n < count; n++) {
			short low = GameUtil.unsignedByte(source[pos++]);
			int packed = low + (GameUtil.unsignedByte(source[pos++]) << 8);
			int redBits = packed >> 1 & 0xf;
			int blueBits = packed >> 11 & 0xf;
			short color = (short) (blueBits + ((packed >> 6 & 0xf) << 4) + (redBits << 8) - 4096);
			if (transform)
				colors[n] = transformPixel(color, mode, red, green, blue, alpha);
			else
				colors[n] = GameUtil.toShort(color);
		}

		// The new palette goes to the last empty slot or, when all are used, to the first with the
		// smallest age stamp.
		int slot = 0;
		int oldest = 0x7fffffff;
		for (int n = 0; n < 32; n++) {
			boolean pick = false;
			if (cgxCacheData[n] == null) {
				pick = true;
				oldest = 0x80000001;
			} else if (cgxCacheData[n][0] < oldest) {
				pick = true;
				oldest = cgxCacheData[n][0];
			}
			if (pick)
				slot = n;
		}

		if (cgxCacheData[slot] == null)
			cgxCacheData[slot] = new int[6];
		cgxCacheData[slot][0] = nextSession();
		cgxCacheData[slot][5] = palette;
		cgxCacheData[slot][1] = red;
		cgxCacheData[slot][2] = green;
		cgxCacheData[slot][3] = blue;
		int modeBits = 0;
		if ((mode & 0x10) != 0)
			modeBits = -128;
		// Alpha keeps 7 bits after dividing by 8, with the top bit for matrix mode. Alpha 256
		// stores 32, or -96 in matrix mode, which loadFromFile's +128 also yields after the byte
		// cast.
		cgxCacheData[slot][4] = (byte) (modeBits + (alpha >> 3 & 0x7f));
		cgxCache[slot] = colors;
		lastPaletteIndex = slot;
		return colors;
	}

	/**
	 * Reads from the palette's data position; fetchCgx uses it only when the data isn't resident.
	 */
	private static byte[] readPalette(int palette) {
		GameUtil.seekData(cgxOffsetTable[palette]);
		byte data[] = new byte[(GameUtil.unsignedByte(cgxPixelSizes[palette]) + 1) * 3];
		GameUtil.readBytes(data);
		GameUtil.ensureDataLoaded();
		return data;
	}

	/**
	 * Only compares a slot's stored key with the request; it loads nothing.
	 */
	private static boolean loadFromFile(int slot, int palette, int red, int green, int blue, int alpha, int mode) {
		if (cgxCache == null)
			return false;
		if (cgxCache.length <= slot)
			return false;
		if (cgxCacheData[slot] == null)
			return false;
		if (cgxCacheData[slot][5] != palette)
			return false;
		if (cgxCacheData[slot][1] != red)
			return false;
		if (cgxCacheData[slot][2] != green)
			return false;
		if (cgxCacheData[slot][3] != blue)
			return false;
		int modeBits = 0;
		if ((mode & 0x10) != 0)
			modeBits = 128;
		if (cgxCacheData[slot][4] != (byte) (modeBits + (alpha >> 3 & 0x7f)))
			return false;
		return true;
	}

	// Advances the palette cache clock, ageing all entries when it overflows
	private static byte nextSession() {
		// Stamps run up to 127. On overflow all are divided by 4 and the clock restarts at 32,
		// above every divided stamp, so 127 and 100 become 31 and 25 and the next palette is the
		// newest.
		if (sessionCounter >= 127) {
			for (int slot = 0; slot < 32; slot++)
				if (cgxCacheData[slot] != null)
					cgxCacheData[slot][0] >>= 2;

			sessionCounter = 32;
		} else {
			sessionCounter++;
		}
		return sessionCounter;
	}

	final int getWidth() {
		return getFrameWidth(0);
	}

	final int getHeight() {
		return getFrameHeight(0);
	}

	/**
	 * With an overall box, every frame reports the box size stored after the frame pairs;
	 * otherwise the frame's own cell.
	 */
	final int getFrameWidth(int frame) {
		if (flags[12])
			return fgSizes[state[0] << 1];
		else
			return getCellWidth(frame);
	}

	final int getFrameHeight(int frame) {
		if (flags[12])
			return fgSizes[(state[0] << 1) + 1];
		else
			return getCellHeight(frame);
	}

	/**
	 * Fixed-size sprites share the first pair for all frames.
	 */
	final int getCellWidth(int frame) {
		if (flags[0])
			return fgSizes[0];
		else
			return fgSizes[frame << 1];
	}

	final int getCellHeight(int frame) {
		if (flags[0])
			return fgSizes[1];
		else
			return fgSizes[(frame << 1) + 1];
	}

	final int getFrameCount() {
		return state[0];
	}
	int resourceIndex;
	/**
	 * A resource ends where the next index entry starts, or at the end of the data for the last
	 * one.
	 */
	private int getDataEnd() {
		if (resourceIndex >= GameUtil.indexCount - 1)
			return GameUtil.dataLength;
		else
			return GameUtil.indexOffsets[resourceIndex + 1];
	}

	// Decodes run-length data into dest (bytes) or out (shorts); returns the next read offset
	private static int unpackRow(byte src[], int count, byte dest[], int start, int destStart, short out[], int mode, int compression) {
		// A control value c above literalBase starts c - literalBase literal values; otherwise the
		// next value repeats c + 2 times. With bytes, 130 copies 3 values and 5 repeats one value
		// 7 times; in nibble mode the base is 7 and counts are in nibbles.
		int run = 0;
		int pos = destStart;
		int read = start;
		int literalBase = 127;
		boolean nibbles = false;
		// In nibble mode, read counts nibbles from start, and the result converts back to a byte
		// offset rounded up: 5 nibbles read give start + 3.
		if ((mode & 1) > 0) {
			nibbles = true;
			read = 0;
			literalBase = 7;
		}
		boolean toBytes = dest != null;
		// Under compression 1, a first control of 255 (15 in nibbles) marks the frame as stored
		// raw.
		if (compression == 1) {
			if (nibbles) {
				if ((run = readNibble(src, start, read++)) == 15)
					compression = 0;
			} else if ((run = GameUtil.unsignedByte(src[read++])) == 255)
				compression = 0;
		}
		if (compression == 0) {
			int remaining = count;
			if (!toBytes) {
				if (nibbles) {
					int at = start + (read >> 1);
					// Starting on an odd nibble takes the high half of that byte first; later
					// bytes give their low nibble first.
					if ((read & 1) != 0 && remaining > 0) {
						out[pos++] = (short) (src[at++] >> 4 & 0xf);
						remaining--;
					}
					for (; remaining > 1; remaining -= 2) {
						int pair = src[at++] & 0xff;
						out[pos++] = (short) (pair & 0xf);
						out[pos++] = (short) (pair >> 4);
					}

					if (remaining > 0)
						out[pos] = (short) (src[at++] & 0xf);
					return at;
				}
				int end = remaining + pos;
				while (pos < end)
					out[pos++] = (short) (src[read++] & 0xff);
			} else if (nibbles) {
				int end = remaining + pos;
				while (pos < end)
					dest[pos++] = readNibble(src, start, read++);
			} else {
				System.arraycopy(src, read, dest, destStart, count);
				read += count;
			}
			if (nibbles)
				return start + (read + 1 >> 1);
			return read;
		}
		if (!toBytes) {
			if (nibbles) {
				do {
					if (run > literalBase) {
						int at = start + (read >> 1);
						int literal = run - literalBase;
						if ((read & 1) != 0) {
							out[pos++] = (short) (src[at++] >> 4 & 0xf);
							literal--;
							read++;
						}
						read += literal;
						for (; literal > 1; literal -= 2) {
							int pair = src[at++] & 0xff;
							out[pos++] = (short) (pair & 0xf);
							out[pos++] = (short) (pair >> 4);
						}

						if (literal > 0)
							out[pos++] = (short) (src[at] & 0xf);
					} else {
						byte value = readNibble(src, start, read++);
						out[pos++] = (short) value;
						out[pos++] = (short) value;
						if ((run & 1) > 0) {
							out[pos++] = (short) value;
							run--;
						}
						for (; run > 0; run -= 2) {
							out[pos++] = (short) value;
							out[pos++] = (short) value;
						}

					}
					// Decoding stops once pos reaches count; callers pass destStart 0.
					if (pos == count)
						return start + (read + 1 >> 1);
					run = readNibble(src, start, read++);
				} while (true);
			}
			do {
				if (run > literalBase) {
					int literal = run - literalBase;
					do
						out[pos++] = (short) (src[read++] & 0xff);
					while (--literal > 0);
				} else {
					int value = src[read++] & 0xff;
					out[pos++] = (short) value;
					out[pos++] = (short) value;
					for (; run > 0; run--)
						out[pos++] = (short) value;

				}
				if (pos == count)
					return read;
				run = src[read++] & 0xff;
			} while (true);
		}
		do {
			if (run > literalBase) {
				int literal = run - literalBase;
				if (nibbles) {
					do
						dest[pos++] = readNibble(src, start, read++);
					while (--literal > 0);
				} else {
					System.arraycopy(src, read, dest, pos, literal);
					read += literal;
					pos += literal;
				}
			} else {
				// Adding 2 gives the same repeat count of run + 2 as the short paths.
				run += 2;
				byte value;
				if (nibbles)
					value = readNibble(src, start, read++);
				else
					value = src[read++];
				do
					dest[pos++] = value;
				while (--run > 0);
			}
			if (pos == count)
				break;
			if (nibbles)
				run = readNibble(src, start, read++);
			else
				run = src[read++] & 0xff;
		} while (true);
		if (nibbles)
			return start + (read + 1 >> 1);
		return read;
	}

	// Run-length encodes count bytes; in nibble mode the output is packed two per byte
	private static int packRow(byte src[], byte dest[], int srcStart, int destStart, int count, int mode) {
		// Runs take 2 to literalBase + 2 equal values and are written as run - 2 followed by the
		// value. Literal blocks are written as literalBase plus their length, then the values. The
		// return value is the end write position, which is the length when destStart is 0.
		if (count == 0)
			return 0;
		int literalBase = 127;
		if ((mode & 1) > 0)
			literalBase = 7;
		int maxRun = literalBase + 2;
		int maxLiteral = literalBase + 1 - 1;
		int read = srcStart;
		int write = destStart;
		int lastRun = 0;
		int end = count + srcStart;
		do {
			// Fewer than three remaining values go out as one literal block.
			if (end - read < 3) {
				dest[write++] = GameUtil.toByte(literalBase + end - read);
				do
					dest[write++] = src[read++];
				while (read < end);
				break;
			}
			if (src[read] != src[read + 1]) {
				int headerPos;
				int literal;
				// A two-value run just written is folded into the literal: its control byte
				// becomes the literal header and its value is duplicated, so A A B C is coded as
				// one literal block of A A B C.
				if (lastRun == 2) {
					headerPos = write - 2;
					dest[write] = dest[write - 1];
					literal = 2;
				} else {
					headerPos = write;
					literal = 0;
				}
				lastRun = 0;
				write++;
				do
					dest[write++] = src[read++];
				while (++literal < maxLiteral && read < end && src[read] != src[read + 1] || literal + 1 < maxLiteral && read + 1 < end && src[read + 1] != src[read + 2]);
				dest[headerPos] = GameUtil.toByte(literalBase + literal);
				// The first literal block is limited to literalBase values, later ones to
				// literalBase + 1.
				maxLiteral = literalBase + 1;
			} else {
				int run = 1;
				do
					run++;
				while (run < maxRun && read + run < end && src[read] == src[read + run]);
				read += run;
				lastRun = run;
				dest[write++] = GameUtil.toByte(run - 2);
				dest[write++] = src[read - 1];
			}
		} while (read < end);
		// In nibble mode each output byte held one nibble. Pairs are now packed low nibble first,
		// with a zero padding an odd count.
		if ((mode & 1) > 0) {
			dest[write] = 0;
			int from = destStart;
			int pairs = write - from + 1 >> 1;
			write = from;
			for (int n = 0; n < pairs; n++) {
				dest[write++] = (byte) (dest[from + 1] << 4 | dest[from] & 0xf);
				from += 2;
			}

		}
		return write;
	}

	private static void appendData(int index, byte data[], int length) {
		appendData(index, data, 0, length);
	}

	/**
	 * Each call allocates a larger array and copies the whole existing buffer into it.
	 */
	private static void appendData(int index, byte data[], int offset, int length) {
		int pos = 0;
		if (cgxBuffer[index] != null) {
			pos = cgxBuffer[index].length;
			byte grown[] = new byte[length + pos];
			System.arraycopy(cgxBuffer[index], 0, grown, 0, pos);
			cgxBuffer[index] = grown;
		} else {
			cgxBuffer[index] = new byte[length];
		}
		for (int n = 0; n < length; n++)
			cgxBuffer[index][pos++] = data[n + offset];

		GameUtil.runGc();
	}

	/**
	 * Even indices take the low nibble and odd ones the high nibble. Adding 256 keeps negative
	 * bytes from sign-extending: -85 gives 11 at an even index and 10 at an odd one.
	 */
	private static byte readNibble(byte data[], int start, int index) {
		byte value;
		if ((index & 1) == 0)
			value = (byte) (data[start + (index >> 1)] & 0xf);
		else
			value = (byte) (256 + data[start + (index >> 1)] >> 4 & 0xf);
		return value;
	}

	/**
	 * A blank 16x16 mutable Image stands in when conversion fails.
	 */
	private static Image createErrorImage() {
		GameUtil.runGc();
		return Image.createImage(16, 16);
	}

	private static Image toImage(short pixels[], int width, int height) {
		return toImage(pixels, width, height, 0);
	}

	/**
	 * The xor turns mode 0x800 into 0x600, mirror plus flip. Bits 0x200, 0x400 and 0x1000 choose
	 * which source pixel feeds each output position. The pixel array is changed in place.
	 */
	private static Image toImage(short pixels[], int width, int height, int mode) {
		if ((mode & 0x800) > 0)
			mode ^= 0xe00;
		int outWidth = width;
		int outHeight = height;
		int channel = 0;
		int bit = 0;
		short colors[] = new short[143];
		// Drop low colour bits until the distinct colours fit in the palette
		do {
			getCgxPaletteBlock(pixels, colors, 142);
			if (colors[0] < 0) {
				if (bit > 3)
					return createErrorImage();
				// Bits are dropped in the order blue, green, red, one bit level at a time: masks
				// 0x001, 0x010, 0x100, then 0x002 and so on. After the fourth level the error
				// Image is returned.
				int dropBit = 1 << (channel << 2) + bit;
				if (++channel > 2) {
					channel = 0;
					bit++;
				}
				int keepMask = dropBit ^ 0xffff;
				int at = 0;
				do
					pixels[at++] &= keepMask;
				while (at < pixels.length);
			}
		} while (colors[0] < 0);
		byte indices[] = new byte[width * height];
		int out = 0;
		int colorCount = colors[0];
		for (int row = 0; row < height; row++) {
			int y = row;
			if ((mode & 0x400) > 0)
				y = height - 1 - row;
			for (int col = 0; col < width; col++) {
				int x = col;
				if ((mode & 0x200) > 0)
					x = width - 1 - col;
				if ((mode & 0x1000) > 0) {
					outWidth = height;
					outHeight = width;
					int swap = y;
					y = x;
					x = swap;
				}
				int at = y * outWidth + x;
				int index = 0;
				do {
					index++;
					// Pixels with the sign bit clear (alpha below 8) become the marker 4095 and
					// get index 0, the transparent entry.
					if (pixels[at] >= 0)
						pixels[at] = 4095;
				} while (pixels[at] != colors[index] && pixels[at] != 4095);
				if (pixels[at] == 4095)
					index = 0;
				indices[out++] = GameUtil.toByte(index);
			}

		}

		byte rgb[] = new byte[(colorCount - 1) * 3];
		int pos = 0;
		for (int n = 1; n < colorCount; n++) {
			int color;
			if ((color = colors[n]) < 0)
				color += 65536;
			int red = (color & 0xf00) >> 8;
			int green = (color & 0xf0) >> 4;
			int blue = color & 0xf;
			// Multiplying a nibble by 17 spreads 0-15 over 0-255, so 0xA gives 170.
			rgb[pos++] = GameUtil.toByte(red * 17);
			rgb[pos++] = GameUtil.toByte(green * 17);
			rgb[pos++] = GameUtil.toByte(blue * 17);
		}

		return createPng(indices, rgb, outWidth, outHeight);
	}

	// Collects the distinct colours into colors[1..]; colors[0] is the count or -1 when over max
	private static void getCgxPaletteBlock(short pixels[], short colors[], int max) {
		int count = 1;
		// Entry 1 starts as the marker 4095 so transparent pixels match it; the final copy drops
		// it, leaving count - 1 opaque colours from index 1. Reaching max entries reports -1, and
		// pixels are changed in place.
		colors[1] = 4095;
		int at = 0;
		do {
			if (pixels[at] >= 0)
				pixels[at] = 4095;
			int found = -1;
			int n = 0;
			do {
				n++;
				if (colors[n] == pixels[at])
					found = n;
			} while (n < count && found < 0);
			if (found < 0)
				if (++count >= max) {
					colors[0] = -1;
					return;
				} else {
					colors[count] = pixels[at];
				}
			at++;
		} while (at < pixels.length);
		colors[0] = (short) count;
		System.arraycopy(colors, 2, colors, 1, count - 1);
	}

	private static final byte PNG_HEADER[] = {
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
		0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 
		0, 0, 0, 8, 8, 3, 0, 0, 0, -13, 
		-47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 
		69, -127, 0, -127
	};
	private static final byte PNG_TRAILER[] = {
		0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
		-26, -40, 102, 0, 0, 0, 0, 73, 69, 78, 
		68, -82, 66, 96, -126
	};

	// Builds an indexed PNG whose IDAT uses a single fixed-Huffman deflate block
	private static Image createPng(byte indices[], byte rgb[], int width, int height) {
		// CRC-32 table built from the reflected polynomial used for PNG chunks. Every CRC below
		// starts at 0xffffffff and is inverted at the end.
		byte adler[] = new byte[4];
		long crcTable[] = new long[256];
		for (int n = 0; n < 256; n++) {
			long value = n;
			for (short k = 0; k < 8; k++) {
				if ((value & 1L) == 1L)
					value = 0xedb88320L ^ value >> 1;
				else
					value >>= 1;
			}
			crcTable[n] = value;
		}

		int colorCount = rgb.length / 3;
		// Output size estimate: five quarters of the indices plus three times the palette bytes,
		// plus 512.
		int size = (indices.length + rgb.length * 3) * 5 >> 2;
		size += 512;
		byte png[] = new byte[size];
		for (int n = 0; n < 44; n++)
			png[n] = PNG_HEADER[n];

		int pos = 44;
		int src = 0;
		for (int n = 1; n <= colorCount; n++) {
			png[pos++] = rgb[src++];
			png[pos++] = rgb[src++];
			png[pos++] = rgb[src++];
		}

		short w = (short) width;
		short h = (short) height;
		int paletteEnd = pos - 1;
		int paletteLength = colorCount * 3;
		// The length written counts three bytes more than the supplied colours.
		paletteLength += 3;
		int lowByte = paletteLength & 0xff;
		int highPart = paletteLength - lowByte;
		if (lowByte > 127)
			lowByte -= 256;
		png[36] = (byte) lowByte;
		png[35] = (byte) (highPart >> 8);
		long crc = 0xffffffffL;
		// CRC over the palette chunk from byte 37 through the last colour. The four bytes stored
		// next are big-endian, each folded into signed range.
		for (int n = 37; n <= paletteEnd; n++) {
			short value;
			if ((value = (short) png[n]) < 0)
				value += 256;
			crc = crcTable[(short) (value ^ (short) (int) (crc & 0xffL))] ^ crc >> 8;
		}

		long mask = 0xffffffffL;
		long sum = (crc & mask) ^ mask;
		long part = sum & 0xffL;
		sum -= part;
		if (part > 127L)
			part -= 256L;
		sum >>= 8;
		png[pos + 3] = (byte) (int) part;
		part = sum & 0xffL;
		sum -= part;
		if (part > 127L)
			part -= 256L;
		sum >>= 8;
		png[pos + 2] = (byte) (int) part;
		part = sum & 0xffL;
		sum -= part;
		if (part > 127L)
			part -= 256L;
		sum >>= 8;
		png[pos + 1] = (byte) (int) part;
		if ((part = sum & 0xffL) > 127L)
			part -= 256L;
		png[pos] = (byte) (int) part;
		pos += 4;
		for (int n = 0; n < 13; n++) {
			png[pos] = PNG_TRAILER[n];
			pos++;
		}

		short idatStart = (short) pos;
		try {
			// Width and height go big-endian into the header before its CRC over bytes 12 to 28 is
			// taken.
			png[19] = GameUtil.toByte(w & 0xff);
			png[18] = GameUtil.toByte(w >> 8);
			png[23] = GameUtil.toByte(h & 0xff);
			png[22] = GameUtil.toByte(h >> 8);
			crc = 0xffffffffL;
			for (int n = 12; n <= 28; n++) {
				short value;
				if ((value = (short) png[n]) < 0)
					value += 256;
				crc = crcTable[(short) (value ^ (short) (int) (crc & 0xffL))] ^ crc >> 8;
			}

			sum = (crc & mask) ^ mask;
			part = sum & 0xffL;
			sum -= part;
			if (part > 127L)
				part -= 256L;
			sum >>= 8;
			png[32] = (byte) (int) part;
			part = sum & 0xffL;
			sum -= part;
			if (part > 127L)
				part -= 256L;
			sum >>= 8;
			png[31] = (byte) (int) part;
			part = sum & 0xffL;
			sum -= part;
			if (part > 127L)
				part -= 256L;
			sum >>= 8;
			png[30] = (byte) (int) part;
			if ((part = sum & 0xffL) > 127L)
				part -= 256L;
			png[29] = (byte) (int) part;
			int at = idatStart;
			png[at] = 0;
			at++;
			// Compressed size is (w + 1) * h plus 8. Every raw byte, including one filter byte per
			// row, becomes one 8-bit code; the code bits take N + 2 bytes with the 3-bit block
			// start and 7-bit end code, plus two header bytes and four Adler-32 bytes.
			int dataLength = (w + 1) * h;
			dataLength += 8;
			int middle = dataLength & 0xff00;
			int withoutMiddle = dataLength - middle;
			int low = withoutMiddle & 0xff;
			int high = withoutMiddle - low >> 16;
			int mid;
			if ((mid = middle >> 8) > 127)
				mid -= 256;
			if (low > 127)
				low -= 256;
			png[at] = (byte) high;
			at++;
			png[at] = (byte) mid;
			at++;
			png[at] = (byte) low;
			at++;
			int chunkStart = at;
			png[at] = 73;
			at++;
			png[at] = 68;
			at++;
			png[at] = 65;
			at++;
			png[at] = 84;
			at++;
			int deflateStart = at;
			at += 4;
			int rawStart = at;
			int read = 0;
			// Filtered rows are first laid out uncompressed only to compute Adler-32. The deflate
			// pass then overwrites this area, reading from indices again.
			for (short row = 0; row < h; row++) {
				png[at] = 0;
				at++;
				for (short col = 0; col < w; col++) {
					int value;
					if ((value = indices[read++]) < 0)
						value += 256;
					if (value > 143)
						value = 0;
					png[at++] = GameUtil.toByte(value);
				}

			}

			int rawEnd = at;
			int adlerA = 1;
			int adlerB = 0;
			for (int n = (short) rawStart; n < rawEnd; n++) {
				int value;
				if ((value = png[n]) < 0)
					value += 256;
				adlerA = (adlerA + value) % 65521;
				adlerB = (adlerB + adlerA) % 65521;
			}

			// The Adler-32 sums are stored big-endian.
			adler[0] = (byte) (adlerB - adlerB % 256 >> 8);
			adler[1] = (byte) (adlerB % 256);
			adler[2] = (byte) (adlerA - adlerA % 256 >> 8);
			adler[3] = (byte) (adlerA % 256);
			int out = deflateStart;
			png[out] = 120;
			out++;
			png[out] = -38;
			out++;
			// Value 3 opens a final fixed-Huffman block, and later codes start three bits into
			// this byte.
			png[out] = 3;
			read = 0;
			for (short row = 0; row < h; row++) {
				// Each row's filter byte 0 becomes code 48, which is 12 when bit-reversed and 96
				// once shifted past the three used bits.
				png[out] += 96;
				out++;
				png[out] = 0;
				for (short col = 0; col < w; col++) {
					int value = indices[read++];
					int reversed = 0;
					if (value < 0)
						value += 256;
					if (value > 143)
						value = 0;
					// Literals 0 to 143 have 8-bit codes equal to the value plus 48, sent most
					// significant bit first, hence the reversal. The low five reversed bits fill
					// the current byte above the three carried bits, and the top three start the
					// next byte.
					value += 48;
					if ((value & 1) == 1)
						reversed += 128;
					if ((value & 2) == 2)
						reversed += 64;
					if ((value & 4) == 4)
						reversed += 32;
					if ((value & 8) == 8)
						reversed += 16;
					if ((value & 0x10) == 16)
						reversed += 8;
					if ((value & 0x20) == 32)
						reversed += 4;
					if ((value & 0x40) == 64)
						reversed += 2;
					if ((value & 0x80) == 128)
						reversed++;
					int lowBits = reversed & 0x1f;
					int highBits = reversed - lowBits >> 5;
					int topBit = lowBits & 0x10;
					png[out] += lowBits - topBit << 3;
					if (topBit == 16)
						png[out] -= 128;
					out++;
					png[out] = (byte) highBits;
				}

			}

			// The trailing zero byte finishes the seven-bit end-of-block code.
			out++;
			png[out] = 0;
			out++;
			for (int n = 0; n < 4; n++) {
				png[out] = adler[n];
				out++;
			}

			int chunkEnd = out - 1;
			crc = 0xffffffffL;
			// CRC over the data chunk, from its type bytes to the last Adler byte.
			for (int n = chunkStart; n <= chunkEnd; n++) {
				short value;
				if ((value = (short) png[n]) < 0)
					value += 256;
				crc = crcTable[(short) (value ^ (short) (int) (crc & 0xffL))] ^ crc >> 8;
			}

			sum = (crc & mask) ^ mask;
			part = sum & 0xffL;
			sum -= part;
			if (part > 127L)
				part -= 256L;
			sum >>= 8;
			png[out + 3] = (byte) (int) part;
			part = sum & 0xffL;
			sum -= part;
			if (part > 127L)
				part -= 256L;
			sum >>= 8;
			png[out + 2] = (byte) (int) part;
			part = sum & 0xffL;
			sum -= part;
			if (part > 127L)
				part -= 256L;
			sum >>= 8;
			png[out + 1] = (byte) (int) part;
			if ((part = sum & 0xffL) > 127L)
				part -= 256L;
			png[out] = (byte) (int) part;
			out += 4;
			for (int n = 13; n < 25; n++) {
				png[out] = PNG_TRAILER[n];
				out++;
			}

			Image image;
			image = Image.createImage(png, 0, out);
			return image;
		} catch (final Exception e) {
			return createErrorImage();
		}
	}

	/**
	 * Draws one 1x1 rectangle per pixel whose top nibble is nonzero, with nibble n becoming 8 +
	 * 16n, so 15 gives 248. stride lets rows be read from a wider array. Bit 0x1000 swaps the x
	 * and y positions and 0x800 toggles mirror and flip.
	 */
	private static void drawPixels(Graphics g, short pixels[], int start, int stride, int x, int y, int width, int height, int mode) {
		int rowStart = start;
		boolean mirror = (mode & 0x200) > 0;
		boolean flip = (mode & 0x400) > 0;
		boolean rotate = (mode & 0x1000) > 0;
		boolean transformed = rotate | mirror | flip | (mode & 0x800) > 0;
		if ((mode & 0x800) > 0) {
			mirror = !mirror;
			flip = !flip;
		}
		if (transformed) {
			for (int row = 0; row < height; row++) {
				int at = rowStart;
				for (int col = 0; col < width; col++) {
					if (pixels[at] >> 12 != 0) {
						int px;
						if (mirror)
							px = width - 1 - col;
						else
							px = col;
						int py;
						if (flip)
							py = height - 1 - row;
						else
							py = row;
						g.setColor(8 + ((pixels[at] >> 8 & 0xf) << 4), 8 + ((pixels[at] >> 4 & 0xf) << 4),
								8 + ((pixels[at] & 0xf) << 4));
						if (rotate) {
							g.fillRect(py + y, px + x, 1, 1);
						} else {
							g.fillRect(px + x, py + y, 1, 1);
						}
					}
					at++;
				}
				rowStart += stride;
			}
		} else {
			for (int py = y; py < height + y; py++) {
				int at = rowStart;
				for (int px = x; px < width + x; px++) {
					if (pixels[at] >> 12 != 0) {
						g.setColor(8 + ((pixels[at] >> 8 & 0xf) << 4), 8 + ((pixels[at] >> 4 & 0xf) << 4),
								8 + ((pixels[at] & 0xf) << 4));
						g.fillRect(px, py, 1, 1);
					}
					at++;
				}
				rowStart += stride;
			}
		}
	}

	final int getDisplayWidth() {
		return getWidth();
	}

	final int getDisplayHeight() {
		return getHeight();
	}

	private boolean flags[];
	/**
	 * Images per frame and variant after finishLoad, or per cache slot when flags[1] is set.
	 */
	private Image[] spriteImages;
	private short[][] cacheSlots;
	/**
	 * Colour parameters (red, green, blue, alpha) used for cache-mode palette lookups and keys.
	 */
	private int transformParams[];
	/**
	 * Width and height pairs: one pair for fixed-size sprites, otherwise one per frame, followed
	 * by the overall box when flags[12] is set.
	 */
	private short fgSizes[];
	/**
	 * Deferred operations, each a short array starting with its type: 1 holds a frame (16384 for
	 * all) and a mode, 3 a frame and two scales, and 5 a frame and mode for variants.
	 */
	short[][] overlayList;
	private short state[];

}
