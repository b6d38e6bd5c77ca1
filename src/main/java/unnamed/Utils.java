/*
 * Serves the game as a lazily created singleton with three jobs: tracking keys as bit masks once
 * per frame, streaming a packed resource file into the game's sprite banks, map planes, palettes,
 * music and text, and measuring and drawing text with inline '#' escapes. Loading is a sequence:
 * loadResource builds chunkTable and opens input, then processNextChunk is called repeatedly until
 * it returns true, each call handling the chunk at chunkIndex. Image chunks are rebuilt into PNG
 * byte arrays using the CRC-32 and Adler-32 helpers here, with an optional horizontally mirrored
 * copy. The remaining methods are byte, number and random helpers used by these paths.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class Utils
{
	/**
	 * Taken from KybernatorGame.getInstance() in the constructor; its canvas, banks, map, text and
	 * player fields receive everything loaded here.
	 */
	private KybernatorGame game;
	/**
	 * Shared source for nextInt and randomSigned.
	 */
	public Random random = new Random();
	/**
	 * 256-entry lookup table, built on the first crc32 call and reused after that.
	 */
	private int[] crcTable;

	/**
	 * Fixed byte pieces that processNextChunk copies into rebuilt image data; their lengths also
	 * enter the pngSize sum.
	 */
	public static final byte[] pngSignature = {  -119,  80,  78,  71,  13,  10,  26,  10 };
	public static final byte[] iendChunk = {  0,  0,  0,  0,  73,  69,  78,  68,  -82,  66,  96,  -126 };
	public static final byte[] ihdrType = {  73,  72,  68,  82 };
	public static final byte[] plteType = {  80,  76,  84,  69 };
	public static final byte[] idatType = {  73,  68,  65,  84 };
	public static final byte[] trnsType = {  116,  82,  78,  83 };
	public static final byte[] ihdrTail = {  3,  0,  0,  0 };

	/**
	 * One row per chunk: [0] is the chunk type, [1] its length in bytes.
	 */
	private int[][] chunkTable;
	private String resourceName;
	/**
	 * processNextChunk advances chunkIndex, and loading ends when it reaches chunkCount.
	 */
	public int chunkCount;
	public int chunkIndex;
	/**
	 * Next game.chunks slot for a type 2 chunk without the map bit; loadResource does not reset
	 * it, unlike planeIndex.
	 */
	public int paletteIndex = 0;
	/**
	 * Third index of game.levelMap for the next run-length plane; loadResource resets it to 0.
	 */
	public int planeIndex = 0;
	/**
	 * Opened by loadResource, read by processNextChunk and readFrameIndices, and closed after the
	 * last chunk.
	 */
	private DataInputStream input;
	/**
	 * Incremented once for each chunk processed and never reset in this class.
	 */
	public int stepCount;

	/**
	 * Outputs of the last readFrameIndices call, which processNextChunk passes on to setFrames.
	 */
	private int[][] frameAttributes;
	private Sprite[] frameRefs;
	private int cycleLength;

	/**
	 * keyPressed and keyReleased collect masks from getKeyMask between calls to update, which
	 * folds them into keyState and then clears them.
	 */
	public int keyPressed;
	public int keyReleased;
	public int keyState;
	public int keySnapshot;
	public int keyFlags;
	/**
	 * currentKey, heldKey and repeatCount drive the auto-repeat in update while keyHeld is true.
	 */
	public int currentKey;
	public int repeatCount;
	public int heldKey;
	public int tappedKeys;
	public boolean keyHeld;
	public int releasedKey;
	public int holdTime;
	public int keyCode;
	public int repeatTime;
	public boolean needsRedraw;

	/**
	 * Device key codes read from the canvas in the constructor and compared in getKeyMask.
	 */
	public int keyUp;
	public int keyDown;
	public int keyLeft;
	public int keyRight;
	public int keyFire;

	/**
	 * The Alt fields start equal to the defaults, and getKeyMask accepts either code for each soft
	 * key.
	 */
	public int softKeyLeft = -6;
	public int softKeyRight = -7;
	public int softKeyLeftAlt = softKeyLeft;
	public int softKeyRightAlt = softKeyRight;

	private static Utils instance;

	/**
	 * Reads game.canvas, so the game and its canvas must exist before the first getInstance call.
	 */
	private Utils()
	{
		game = KybernatorGame.getInstance();

		keyUp = game.canvas.getKeyCode(Canvas.UP);
		keyDown = game.canvas.getKeyCode(Canvas.DOWN);
		keyLeft = game.canvas.getKeyCode(Canvas.LEFT);
		keyRight = game.canvas.getKeyCode(Canvas.RIGHT);
		keyFire = game.canvas.getKeyCode(Canvas.FIRE);
	}

	/**
	 * Builds the single instance on the first call, and every later call returns that same one.
	 */
	public static Utils getInstance()
	{
		if(instance == null)
		{
			instance = new Utils();
		}

		return instance;
	}

	public void update()
	{
		// tappedKeys holds keys both pressed and released since the last update. They are forced
		// on for this update and kept in keyReleased, so the next update clears them. A tap
		// shorter than one update is therefore still seen once.
		tappedKeys = keyPressed & keyReleased;
		keyState |= keyPressed;
		keyState &= (~keyReleased);
		keyState |= tappedKeys;
		keyPressed = 0;
		keyReleased = tappedKeys;

		// Auto-repeat trace with keyHeld true and currentKey K: on the first update heldKey
		// becomes K and K is visible; on update 2 (repeatCount 1) it is cleared; on updates 3 to 8
		// it stays cleared; on update 9 (repeatCount 9) it is set and stays set while held, since
		// repeatCount never returns to 1 or 9.
		if(keyHeld)
		{
			if(heldKey != currentKey)
			{
				// A different key has taken over, so the old key's bit is dropped and the repeat
				// timing restarts.
				keyState &= (~heldKey);
				repeatCount = 0;
				heldKey = currentKey;
			}

			if(repeatCount == 1)
			{
				keyState &= (~heldKey);
			}

			repeatCount++;

			if(repeatCount == 9)
			{
				// Masks 65536, 32 and 128 (FIRE, NUM1 and NUM3 in getKeyMask) never
				// auto-repeat; they stay cleared until pressed again.
				if(heldKey != 65536 && heldKey != 32 && heldKey != 128)
				{
					keyState |= heldKey;
				}
			}
		}
		else
		{
			heldKey = 0;
		}

		// Copied only after every change above, so keySnapshot holds this update's final state.
		keySnapshot = keyState;
	}

	/**
	 * Each key gets its own bit, so several keys can be held in keyState at once; unknown codes
	 * give 0.
	 */
	public int getKeyMask(int code)
	{
		if(code == keyUp) return 1;
		else if(code == keyDown) return 2;
		else if(code == keyLeft) return 4;
		else if(code == keyRight) return 8;
		else if(code == keyFire) return 65536;
		else if(code == softKeyLeft || code == softKeyLeftAlt) return 131072;
		else if(code == softKeyRight || code == softKeyRightAlt) return 262144;
		else if(code == Canvas.KEY_NUM0) return 16;
		else if(code == Canvas.KEY_NUM1) return 32;
		else if(code == Canvas.KEY_NUM2) return 64;
		else if(code == Canvas.KEY_NUM3) return 128;
		else if(code == Canvas.KEY_NUM4) return 256;
		else if(code == Canvas.KEY_NUM5) return 512;
		else if(code == Canvas.KEY_NUM6) return 1024;
		else if(code == Canvas.KEY_NUM7) return 2048;
		else if(code == Canvas.KEY_NUM8) return 4096;
		else if(code == Canvas.KEY_NUM9) return 8192;
		else if(code == Canvas.KEY_STAR) return 16384;
		else if(code == Canvas.KEY_POUND) return 32768;
		else return 0;
	}

	/**
	 * Type 0 reads a chunk table from the named resource; any other type builds a one-entry table
	 * of that type with length 0 and opens no stream, so the following processNextChunk reads from
	 * whatever input already holds. Failures, including a missing resource, are caught here.
	 */
	public void loadResource(String name, int chunkType)
	{
		resourceName = name;
		chunkIndex = 0;
		planeIndex = 0;

		InputStream stream = null;

		// Requests a collection before new buffers are allocated.
		System.gc();

		try
		{
			if(chunkType == 0)
			{
				stream = getClass().getResourceAsStream(name);

				if(stream == null)
				{
					throw new IOException();
				}

				input = new DataInputStream(stream);
				// The first int is the table size in bytes, and each entry takes 5 bytes (a 1-byte
				// type and a 4-byte length), so 15 gives 3 chunks.
				chunkCount = input.readInt() / 5;
				chunkTable = new int[chunkCount][2];

				for(int i = 0; i < chunkCount; i++)
				{
					chunkTable[i][0] = input.readByte();
					chunkTable[i][1] = input.readInt();
				}
			}
			else
			{
				chunkCount = 1;
				chunkTable = new int[chunkCount][2];
				chunkTable[0][0] = chunkType;
				chunkTable[0][1] = 0;
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Handles one chunk for each call so loading can be spread over frames. It returns true once
	 * the last chunk is done and the stream is closed. On any exception it returns false without
	 * advancing chunkIndex.
	 */
	public boolean processNextChunk()
	{
		try
		{
			int chunkType = chunkTable[chunkIndex][0];
			int chunkLength = chunkTable[chunkIndex][1];

			byte[] data = null;
			ScriptRunner[] images = null;
			int spriteMode = 0;

			switch(chunkType)
			{
				// Image chunk: a sprite header, then frame data, then either a complete image or
				// PNG body parts.
				case 1:
					this.frameAttributes = null;

					images = new ScriptRunner[2];

					// The short gives the header size, so after this subtraction chunkLength
					// counts only the image bytes that follow; for a length of 1000 and a short of
					// 40, 958 bytes remain.
					chunkLength -= (2 + input.readShort());
					int layoutType = input.readUnsignedByte();
					int spriteSlot = input.readUnsignedByte();
					short imageWidth = input.readShort();
					short imageHeight = input.readShort();
					frameRefs = null;
					boolean hasLinkedFrames = false;
					int initialFrame = 255;
					int[] linkedSlots = null;
					Sprite[] linkedBank = game.spriteBank;
					int imageFlags;
					int bitDepth;
					short paletteLength;
					// Stays true when flag 0x40 or 0x02 is set; flag 0x02 reuses the first image
					// and 0x40 builds a mirrored one.
					boolean mirrored = true;

					if(layoutType == 0)
					{
						// Frames laid out as a regular grid of equal cells
						int columns = input.readUnsignedByte();
						int rows = input.readUnsignedByte();
						imageFlags = input.readUnsignedByte();
						bitDepth = input.readUnsignedByte();
						paletteLength = input.readShort();
						int frameMode = input.readUnsignedByte();

						if(((imageFlags & 0x40) != 0x40) && ((imageFlags & 0x02) != 0x02))
						{
							mirrored = false;
						}

						// When mirrored, only the first row of cells is used. A 64x32 image with 4
						// columns and 2 rows has 16x16 cells and gives 4 frames mirrored or 8
						// otherwise.
						int frameCount = mirrored ? columns : (columns * rows);
						int cellWidth = imageWidth / columns;
						int cellHeight = imageHeight / rows;
						int[][] animFrames = new int[frameCount][8];

						for(int i = 0; i < frameCount; i++)
						{
							// Per frame: [0] x, [1] x in the mirrored image, [2] y, [6] and [7]
							// width and height. With 4 columns of 16 px, frame 1 has [0] = 16 and
							// [1] = 32.
							animFrames[i][0] = (i % columns) * cellWidth;
							animFrames[i][1] = ((columns - 1) - i) * cellWidth;
							animFrames[i][2] = (i / columns) * cellHeight;
							animFrames[i][3] = 0;
							animFrames[i][4] = 0;
							animFrames[i][5] = 0;
							animFrames[i][6] = cellWidth;
							animFrames[i][7] = cellHeight;
						}

						int[] animArray;
						// Slots from 200 upward go to areaBank at slot minus 200. images
						// is still empty here; its entries are filled once the image is built
						// below.
						if(spriteSlot >= 200)
						{
							game.areaBank[spriteSlot - 200] = new Sprite(images, cellWidth, cellHeight);
							animArray = readFrameIndices(frameMode, frameCount, game.areaBank, spriteSlot - 200, game.areaBank[spriteSlot - 200]);
						}
						else
						{
							game.spriteBank[spriteSlot] = new Sprite(images, cellWidth, cellHeight);
							animArray = readFrameIndices(frameMode, frameCount, game.spriteBank, spriteSlot, game.spriteBank[spriteSlot]);
						}

						// Mode bit 4 means a start-frame byte follows, and the sprite is recorded
						// for the linking step after the image is built.
						if((frameMode & 4) == 4)
						{
							hasLinkedFrames = true;
							initialFrame = input.readUnsignedByte();
							linkedSlots = new int[1];
							linkedSlots[0] = spriteSlot >= 200 ? spriteSlot - 200 : spriteSlot;
							linkedBank = spriteSlot >= 200 ? game.areaBank : game.spriteBank;
						}

						if(spriteSlot >= 200)
						{
							game.areaBank[spriteSlot - 200].setFrames(animArray, cycleLength, animFrames, frameRefs, frameAttributes);
						}
						else
						{
							game.spriteBank[spriteSlot].setFrames(animArray, cycleLength, animFrames, frameRefs, frameAttributes);
						}
					}
					else
					{
						// Several sprites with individually placed frames share one image
						int bankId = spriteSlot;
						imageFlags = input.readUnsignedByte();
						bitDepth = input.readUnsignedByte();
						paletteLength = input.readShort();

						if(((imageFlags & 0x40) != 0x40) && ((imageFlags & 0x02) != 0x02))
						{
							mirrored = false;
						}

						// Each of the spriteCount entries defines a sprite with its own view size
						// and frame rectangles inside the shared image.
						int spriteCount = input.readUnsignedByte();
						linkedSlots = new int[spriteCount];

						for(int i = 0; i < linkedSlots.length; i++)
						{
							linkedSlots[i] = -1;
						}

						for(int i = 0; i < spriteCount; i++)
						{
							int sprIdx = input.readUnsignedByte();

							short viewWidth = input.readShort();
							short viewHeight = input.readShort();

							int frameCount = input.readUnsignedByte();
							int[][] animFrames = new int[frameCount][8];

							for(int j = 0; j < frameCount; j++)
							{
								animFrames[j][0] = input.readShort();
								animFrames[j][2] = input.readShort();
								animFrames[j][3] = input.readUnsignedByte();
								animFrames[j][5] = input.readUnsignedByte();
								animFrames[j][6] = input.readUnsignedByte();
								animFrames[j][7] = input.readUnsignedByte();

								// This works out to imageWidth - x - viewWidth. With imageWidth
								// 100, x 10, width 20, [3] 2 and viewWidth 30, [4] is 8 and [1] is
								// 60.
								animFrames[j][1] = imageWidth - (animFrames[j][0] + animFrames[j][6]) - animFrames[j][3] - (viewWidth - (animFrames[j][6] + animFrames[j][3]));
								animFrames[j][4] = viewWidth - (animFrames[j][6] + animFrames[j][3]);
							}

							// Created before its frames are read so readFrameIndices can resolve
							// references to this very slot.
							Sprite tmpSprite = new Sprite(images, viewWidth, viewHeight);
							spriteMode = input.readUnsignedByte();
							Sprite[] libToUse;

							// Library by slot: 9 tileBank, 10 to 12 areaBank, 14 to 19
							// effectBank, and anything else, including 13, the main sprites
							// array.
							if(bankId == 9)
							{
								libToUse = game.tileBank;
							}
							else if(bankId > 13 && bankId < 20)
							{
								libToUse = game.effectBank;
							}
							else if(bankId > 9 && bankId < 13)
							{
								libToUse = game.areaBank;
							}
							else
							{
								libToUse = game.spriteBank;
							}

							int[] animArray = readFrameIndices(spriteMode, frameCount, libToUse, sprIdx, tmpSprite);

							// Linked sprites are kept by index in linkedSlots, and entries left at
							// -1 are skipped when linking.
							if((spriteMode & 4) == 4)
							{
								hasLinkedFrames = true;
								initialFrame = input.readUnsignedByte();
								linkedSlots[i] = sprIdx;
								linkedBank = libToUse;
							}

							tmpSprite.setFrames(animArray, cycleLength, animFrames, frameRefs, frameAttributes);

							if(bankId == 9)
							{
								game.tileBank[sprIdx] = tmpSprite;
							}
							else if(bankId > 13 && bankId < 20)
							{
								game.effectBank[sprIdx] = tmpSprite;
							}
							else if(bankId > 9 && bankId < 13)
							{
								game.areaBank[sprIdx] = tmpSprite;
							}
							else
							{
								game.spriteBank[sprIdx] = tmpSprite;
							}
						}
					}

					byte[] png;

					// Flag 0x04 means the chunk already holds a whole image, which is read as is;
					// otherwise the file is assembled here.
					if((imageFlags & 0x04) != 0x04)
					{
						// Rebuild a complete PNG file around the stored image data
						int pngSize = pngSignature.length + 4 + ihdrType.length + 13 + 4 + (((imageFlags & 0x20) == 0x20) ? game.chunks[0].length + game.chunks[1].length : 0) + 12 + chunkLength + iendChunk.length;

						png = new byte[pngSize];
						int writePos = copyBytes(pngSignature, png, 0, 0, pngSignature.length);
						writePos = writeInt(png, writePos, 13L, 4);
						writePos = copyBytes(ihdrType, png, 0, writePos, ihdrType.length);
						writePos = writeInt(png, writePos, imageWidth, 4);
						writePos = writeInt(png, writePos, imageHeight, 4);
						writePos = writeInt(png, writePos, bitDepth, 1);
						// The four ihdrTail bytes complete the 13 IHDR data bytes after width,
						// height and bitDepth (4 + 4 + 1 + 4).
						writePos = copyBytes(ihdrTail, png, 0, writePos, ihdrTail.length);

						// The CRC covers the IHDR type and its 13 data bytes, starting just after
						// the signature and length field.
						int crcValue = crc32(png, pngSignature.length + 4, ihdrType.length + 13);
						writePos = writeInt(png, writePos, crcValue, 4);

						// Flag 0x20 takes ready-made chunks from game.chunks[0] and [1], filled by
						// earlier type 2 chunks; otherwise paletteLength bytes are copied straight
						// from the stream.
						if((imageFlags & 0x20) == 0x20)
						{
							writePos = copyBytes(game.chunks[0], png, 0, writePos, game.chunks[0].length);
							writePos = copyBytes(game.chunks[1], png, 0, writePos, game.chunks[1].length);
						}
						else
						{
							input.readFully(png, writePos, paletteLength);
							writePos += paletteLength;
						}

						// The IDAT data is read first, eight bytes past this position. The length
						// and type are then written in front of it.
						int idatLengthField = writePos;
						int bytesRead = ((imageFlags & 0x20) == 0x20) ? chunkLength : (chunkLength - paletteLength);
						input.readFully(png, idatLengthField + 4 + 4, bytesRead);

						writePos = writeInt(png, writePos, bytesRead, 4);
						writePos = copyBytes(idatType, png, 0, writePos, idatType.length) + bytesRead;

						// The IDAT CRC covers the type bytes and the data, not the length field.
						crcValue = crc32(png, idatLengthField + 4, bytesRead + 4);
						writePos = writeInt(png, writePos, crcValue, 4);

						System.arraycopy(iendChunk, 0, png, writePos, iendChunk.length);

						// With 0x02 set, images[1] is assigned images[0] below, so a mirrored copy
						// is built only without it.
						if(mirrored && ((imageFlags & 0x02) != 0x02))
						{
							data = mirrorPng(png, idatLengthField, imageWidth, imageHeight);
							images[1] = ScriptRunner.createImage(data, 0, data.length);
						}
					}
					else
					{
						png = new byte[chunkLength];
						input.readFully(png, 0, chunkLength);
					}

					images[0] = ScriptRunner.createImage(png, 0, png.length);

					if((imageFlags & 0x02) == 0x02)
					{
						images[1] = images[0];
					}

					// Cleared so arrays from this chunk are not left in the field for later calls.
					this.frameAttributes = null;
					int firstLinked = -1;

					// The first referenced sprite gets the start frame read above. Every later one
					// shares its frameTable and frameSource and is marked linked.
					if(hasLinkedFrames)
					{
						for(int i = 0; i < linkedSlots.length; i++)
						{
							if(firstLinked == -1 && linkedSlots[i] != -1)
							{
								linkedBank[linkedSlots[i]].resetToFrame(initialFrame);
								firstLinked = i;
							}
							else if(firstLinked != -1 && linkedSlots[i] != -1)
							{
								linkedBank[linkedSlots[i]].frameTable = linkedBank[linkedSlots[firstLinked]].frameTable;
								linkedBank[linkedSlots[i]].frameSource = linkedBank[linkedSlots[firstLinked]].frameSource;
								linkedBank[linkedSlots[i]].isLinked = true;
							}
						}
					}

					break;

				// Data chunk: a mode byte, then length minus 1 bytes that hold either a map plane
				// or a block for game.chunks.
				case 2:
					spriteMode = input.readUnsignedByte();
					data = new byte[chunkTable[chunkIndex][1] - 1];
					input.readFully(data);

					if((spriteMode & 16) == 16)
					{
						// Run-length encoded map plane: 255, value, 2-byte count
						int readPos = 0;

						// Fills a 20 by 150 plane. A byte 255 starts a run: value, then a signed
						// 2-byte count, so 255, 7, 0, 3 writes 7 into three cells. Runs can wrap
						// onto the next row, and the j-- undoes the loop's own increment after a
						// run.
						for(int i = 0; i < 20; i++)
						{
							for(int j = 0; j < 150; j++)
							{
								int tileValue = data[readPos++] & 0xff;

								if(tileValue == 255)
								{
									tileValue = data[readPos++] & 0xff;
									int runLength = readInt(data, readPos, 2);
									readPos += 2;

									for(int r = 0; r < runLength; r++)
									{
										game.levelMap[i][j][planeIndex] = tileValue;
										j++;

										if(j == 150)
										{
											i++;

											if(i == 20)
											{
												continue;
											}

											j = 0;
										}
									}

									j--;
								}
								else
								{
									game.levelMap[i][j][planeIndex] = tileValue;
								}
							}
						}

						planeIndex++;
					}
					else
					{
						game.chunks[paletteIndex] = data;
						paletteIndex++;
					}

					break;

				// The player is created on the first music chunk with the resource's chunkCount,
				// and each track is loaded under its own chunkIndex.
				case 3:
					if(game.player == null)
					{
						game.player = new MidiPlayer(chunkCount);
					}

					byte[] midiData = new byte[chunkTable[chunkIndex][1]];
					input.readFully(midiData);
					game.player.loadTrack(chunkIndex, midiData);
					break;

				// Text chunk: two ignored bytes and a 2-byte break count, then text split at '\r'
				// into breakCount + 1 buffers. With a count of 1, the bytes "AB\rC" give "AB" and
				// "C".
				case 4:
					data = new byte[chunkTable[chunkIndex][1] - 4];
					input.readUnsignedByte();
					input.readUnsignedByte();
					byte langIndex = 0;
					int breakCount = input.readUnsignedShort();
					game.textLines[langIndex] = new StringBuffer[breakCount + 1];
					input.readFully(data);
					int lineIndex = 0;
					game.textLines[langIndex][lineIndex] = new StringBuffer();

					for(int i = 0; i < data.length; i++)
					{
						if(data[i] == '\r')
						{
							game.textLines[langIndex][++lineIndex] = new StringBuffer();
						}
						else
						{
							game.textLines[langIndex][lineIndex].append((char)data[i]);
						}
					}

					break;
			}

			stepCount++;

			System.gc();

			if(++chunkIndex == chunkCount)
			{
				input.close();
				return true;
			}

			return false;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	// Mirrors every image row of a PNG whose data is stored in uncompressed deflate blocks,
	// keeping the 5-byte block headers in place, then rewrites the Adler-32 and IDAT CRC.
	public byte[] mirrorPng(byte[] buffer, int dataStart, int width, int height)
	{
		// dataStart is the IDAT length field. Skipping 4 length, 4 type, 2 zlib header and 5
		// block-header bytes lands on the first row's filter byte.
		int idatStart = dataStart + 4 + idatType.length + 7;
		byte[] newBuffer = new byte[buffer.length];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);

		int rowStart = dataStart + 4 + idatType.length + 7;
		int blockStart = dataStart + 4 + idatType.length + 2;
		// A block header is one byte followed by a little-endian 2-byte length, so the next header
		// lies 5 plus that length bytes further on.
		int nextBlock = blockStart + (5 + readLittleEndian(buffer, blockStart + 1, 2));
		int[] blockOffsets = new int[10];
		int blockCount = 0;
		int splitPos = 0;

		// Each row is 1 filter byte plus width bytes, one byte per pixel. Bytes are written
		// from endX downwards to reverse each row.
		for(int y = 0; y < height; y++)
		{
			int srcPos = rowStart + 1;
			int endX = rowStart + width;

			while(srcPos <= rowStart + width)
			{
				// Handles a row that meets a block header: the 5 header bytes are moved past or
				// kept in place so the reversed pixels flow around them, and splitPos marks a row
				// that spans two blocks.
				if(((srcPos == nextBlock) && (splitPos == 0)) || (splitPos == endX))
				{
					if(splitPos == 0)
					{
						if(srcPos == endX - 5)
						{
							endX = endX - 5;
							srcPos = srcPos + 5;
						}
						else if(srcPos > endX)
						{
							System.arraycopy(newBuffer, srcPos, newBuffer, srcPos + 5, (rowStart + width) - srcPos);
							srcPos = srcPos + 5;
							rowStart = rowStart + 5;
						}
						else if(srcPos < endX)
						{
							System.arraycopy(newBuffer, srcPos, newBuffer, srcPos + 5, (rowStart + width) - srcPos);
							srcPos = srcPos + 5;
							endX = endX + 5;
							rowStart = rowStart + 5;
							splitPos = srcPos - 1;
						}

						// The header bytes are restored from the source, since the shifting above
						// may have overwritten them.
						for(int i = nextBlock; i < nextBlock + 5; i++)
						{
							newBuffer[i] = buffer[i];
						}
					}
					else
					{
						endX = endX - 5;
						splitPos = 0;
					}

					if(splitPos == 0)
					{
						// Each header passed is recorded so adler32 can leave those 5 bytes out of
						// the checksum.
						blockOffsets[blockCount++] = nextBlock;
						nextBlock += (5 + readLittleEndian(buffer, nextBlock + 1, 2));
					}
				}

				// Source bytes are read forwards and written backwards from endX; the filter byte
				// at rowStart keeps its copied value.
				newBuffer[endX--] = buffer[srcPos++];
			}

			rowStart += width + 1;
		}
		int[] trimmedBlocks = null;

		if(blockCount != 0)
		{
			trimmedBlocks = new int[blockCount];
			System.arraycopy(blockOffsets, 0, trimmedBlocks, 0, blockCount);
		}

		// The checksum spans the first row byte up to the 4-byte Adler value, which sits ahead of
		// the 4-byte IDAT CRC and the end chunk.
		int adlerLen = newBuffer.length - (idatStart + iendChunk.length + 4 + 4);

		int adlerPos = newBuffer.length - iendChunk.length - 4 - 4;
		int crcPos = writeInt(newBuffer, adlerPos, adler32(newBuffer, idatStart, adlerLen, trimmedBlocks), 4);

		// The IDAT CRC is recomputed from the type bytes through the new Adler value.
		int crc = crc32(newBuffer, dataStart + 4, newBuffer.length - dataStart - 4 - iendChunk.length - 4);
		writeInt(newBuffer, crcPos, crc, 4);

		return newBuffer;
	}

	/**
	 * Mode bit 1 reads an explicit frame list; without it, frames are 0 to maxFrames-1 and
	 * cycleLength equals maxFrames. Results also land in frameRefs, frameAttributes and cycleLength,
	 * which the caller then passes to setFrames.
	 */
	public int[] readFrameIndices(int spriteMode, int maxFrames, Sprite[] bank, int newSlot, Sprite newSprite) throws IOException
	{
		int[] frameIndices;

		if((spriteMode & 1) == 1)
		{
			int totalFrames = input.readUnsignedByte();
			cycleLength = input.readUnsignedByte();

			frameIndices = new int[totalFrames];
			frameAttributes = new int[totalFrames][6];
			frameRefs = new Sprite[totalFrames];

			for(int i = 0; i < totalFrames; i++)
			{
				int spriteIndex = input.readUnsignedByte();

				// Bytes 0 to 127 are followed by a flags byte; bytes from 128 up have no flags
				// byte, and the mask on the stored index drops bit 7, so 0x85 gives frame 5.
				if((spriteIndex & 0xfffff80) == 0)
				{
					int flags = input.readUnsignedByte();

					if((flags & 16) == 16)
					{
						// Flag 0x10 is stored as 0 or 1 in column 2.
						frameAttributes[i][2] = 1;
					}
					else
					{
						frameAttributes[i][2] = 0;
					}

					// Flag 0x01: two signed bytes
					if((flags & 1) == 1)
					{
						frameAttributes[i][0] = input.readByte();
						frameAttributes[i][1] = input.readByte();
					}
					else
					{
						frameAttributes[i][0] = 0;
						frameAttributes[i][1] = 0;
					}

					// Flag 0x20: referenced sprite
					if((flags & 32) == 32)
					{
						int spriteRef = input.readUnsignedByte();

						// Flag 0x40: two signed bytes
						if((flags & 64) == 64)
						{
							frameAttributes[i][3] = input.readByte();
							frameAttributes[i][4] = input.readByte();
						}
						else
						{
							frameAttributes[i][3] = 0;
							frameAttributes[i][4] = 0;
						}

						// Flag 0x80: one signed byte
						if((flags & 128) == 128)
						{
							frameAttributes[i][5] = input.readByte();
						}
						else
						{
							frameAttributes[i][5] = -1;
						}

						// Only the low 7 bits of the reference select a slot in bank.
						if((spriteRef & 127) == newSlot)
						{
							// A reference to newSlot resolves to the sprite under
							// construction, since the library slot may not hold it yet.
							frameRefs[i] = newSprite;
						}
						else
						{
							frameRefs[i] = bank[spriteRef & 127];
						}
					}
				}

				frameIndices[i] = spriteIndex & 0xf000007f;
			}
		}
		else
		{
			frameIndices = new int[maxFrames];
			// This branch makes only two attribute columns per frame, both zero.
			frameAttributes = new int[maxFrames][2];
			frameRefs = new Sprite[maxFrames];
			cycleLength = maxFrames;

			for(int i = 0; i < frameIndices.length; i++)
			{
				frameIndices[i] = i;
				frameAttributes[i][0] = 0;
				frameAttributes[i][1] = 0;
			}
		}

		return frameIndices;
	}

	/**
	 * Clips to and fills the rectangle at the origin, width wide and height tall, with colour
	 * color. The clip stays set afterwards.
	 */
	public void clearScreen(int width, int height, int color, GraphicsWrapper g)
	{
		g.setColor(color);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * With startChar at 0 or above, it returns the width from there up to the first '\n'; with -1
	 * it scans the whole text without stopping at '\n'. lineWidth is never reset, so the result is
	 * the running total up to that point.
	 */
	public int measureTextWidth(Sprite baseFont, StringBuffer text, int startChar, boolean fixedWidth)
	{
		int maxWidth = 0;
		int lineWidth = 0;
		int startIdx = startChar;
		Sprite font = baseFont;

		if(startChar == -1)
		{
			startChar = 0;
		}

		for(int i = startChar; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if(c == '\n')
			{
				if(startIdx != -1)
				{
					return maxWidth;
				}
			}
			else if(c == '#')
			{
				// 80 is 'P' (sprite); 79 'O' and 73 'I' go through OPTIONS; 82 'R' measures
				// nested text; 70 'F' switches font, with 999 restoring the base font.
				int paramType = text.charAt(i + 1);

				if(paramType == 80)
				{
					int spriteIdx = parseNumber(text, i + 2, 3);

					if(game.spriteBank[spriteIdx] != null)
					{
						lineWidth += game.spriteBank[spriteIdx].width;
					}
				}
				else if(paramType == 79 || paramType == 73)
				{
					int numIdx = parseNumber(text, i + 2, 3);
					// The row's first entry picks which later entry applies. For 'O' that entry
					// indexes currentLines, and for 'I' its high 16 bits are a spriteBank index.
					int spriteIdx = game.OPTIONS[numIdx][game.OPTIONS[numIdx][0] + 1];
					int spriteWidth = 0;

					if(paramType == 79)
					{
						spriteWidth = measureTextWidth(font, game.currentLines[spriteIdx], 0, fixedWidth);
					}
					else
					{
						int sprIdx = (spriteIdx >> 16) & 0xffff;

						if(game.spriteBank[sprIdx] != null)
						{
							spriteWidth = game.spriteBank[sprIdx].width;
						}
					}

					lineWidth += spriteWidth;
				}
				else if(paramType == 82)
				{
					int labelIdx = parseNumber(text, i + 2, 3);
					lineWidth += measureTextWidth(font, game.currentLines[labelIdx], 0, fixedWidth);
				}
				else if(paramType == 70)
				{
					int fontIdx = parseNumber(text, i + 2, 3);

					if(fontIdx == 999)
					{
						font = baseFont;
					}
					else
					{
						font = game.fonts[fontIdx];
					}
				}

				// Every escape takes 12 characters: '#', the type letter and 10 more; the loop's
				// increment covers the last one.
				i += 11;
			}
			else
			{
				// Glyphs start at space, so 'A' (65) is glyph 33, and metric 6 serves as its
				// advance.
				int glyphIdx = (c & 0xff) - 32;

				if(fixedWidth)
				{
					lineWidth += font.width;
				}
				else
				{
					int advance = font.getMetric(6, glyphIdx);
					lineWidth += advance;
				}
			}

			if(maxWidth < lineWidth)
			{
				maxWidth = lineWidth;
			}
		}

		return maxWidth;
	}

	/**
	 * Counts one font height for the first character and one for each '\n', so "a\nb" is two
	 * heights and empty text is 0.
	 */
	public int measureTextHeight(Sprite baseFont, StringBuffer text)
	{
		int totalHeight = 0;

		for(int i = 0; i < text.length(); i++)
		{
			if(text.charAt(i) == '\n' || i == 0)
			{
				totalHeight += baseFont.height;
			}
		}

		return totalHeight;
	}

	/**
	 * Align bit 1 centres horizontally, bit 4 right-aligns and bit 2 centres vertically; only the
	 * centring is applied again to each later line. Only '#P' escapes are drawn, and the width
	 * returned is the one measured before drawing.
	 */
	public int drawText(GraphicsWrapper g, Sprite font, int x, int y, StringBuffer text, int clip, int color, int align)
	{
		int initialX = x;
		int totalWidth = measureTextWidth(font, text, 0, false);

		if((align & 1) != 0)
		{
			x -= totalWidth >> 1;
		}
		else if((align & 4) != 0)
		{
			x -= totalWidth;
		}

		if((align & 2) != 0)
		{
			y -= measureTextHeight(font, text) >> 1;
		}

		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if(c == '\n')
			{
				y += font.height;
				x = initialX;

				if((align & 1) != 0)
				{
					x -= measureTextWidth(font, text, i + 1, false) >> 1;
				}
			}
			else if(c == '#')
			{
				if(text.charAt(i + 1) == 'P')
				{
					int spriteIdx = parseNumber(text, i + 2, 3);
					// The '#P' escape holds a 3-digit sprite index, 2-digit flags and a 2-digit
					// frame. Flag 8 steps the frame on by one (wrapping) and writes it back into the text.
					int flags = parseNumber(text, i + 5, 2);
					int frame = parseNumber(text, i + 7, 2);
					Sprite sprite = game.spriteBank[spriteIdx];

					if(sprite != null)
					{
						if((flags & 8) == 8)
						{
							frame = sprite.nextFrame(frame, 1);
							formatNumber(text, frame, i + 7, 2);
						}

						// The sprite is centred on the text line: a 20 px sprite with a 10 px font
						// is drawn 5 px higher.
						sprite.drawFrameFlipped(g, x, y - ((sprite.height - font.height) / 2), frame, 0, clip);
						x += sprite.width;
					}
				}

				i += 11;
			}
			else
			{
				int glyph = (c & 0xff) - 32;
				// Metric 3 shifts the glyph left, while metric 6 advances the pen.
				font.draw(g, x - font.getMetric(3, glyph), y, glyph, clip);
				int glyphAdvance = font.getMetric(6, glyph);

				x += glyphAdvance;
			}
		}

		return totalWidth;
	}

	/**
	 * Big-endian read. One byte is unsigned, two bytes are sign-extended through the short cast
	 * (0xFF 0xFE gives -2), and any other count reads four.
	 */
	public int readInt(byte[] buffer, int offset, int bytes)
	{
		int result = 0;

		if(bytes == 1)
		{
			result |= buffer[offset++] & 0xff;
		}
		else if(bytes == 2)
		{
			result |= (short)((buffer[offset++] << 8) & 0xff00 | buffer[offset++] & 0xff);
		}
		else
		{
			result |= (buffer[offset++] << 24) & 0xff000000;
			result |= (buffer[offset++] << 16) & 0xff0000;
			result |= (buffer[offset++] << 8) & 0xff00;
			result |= buffer[offset++] & 0xff;
		}

		return result;
	}

	/**
	 * Big-endian write that returns the offset after the last byte written; any count other than 1
	 * or 2 writes four bytes.
	 */
	public int writeInt(byte[] buffer, int offset, long value, int bytes)
	{
		if(bytes == 1)
		{
			buffer[offset++] = (byte)value;
		}
		else if(bytes == 2)
		{
			short shortValue = (short)value;
			buffer[offset++] = (byte)(shortValue >>> 8 & 0xff);
			buffer[offset++] = (byte)(shortValue & 0xff);
		}
		else
		{
			int intValue = (int)value;
			buffer[offset++] = (byte)(intValue >>> 24 & 0xff);
			buffer[offset++] = (byte)(intValue >>> 16 & 0xff);
			buffer[offset++] = (byte)(intValue >>> 8 & 0xff);
			buffer[offset++] = (byte)(intValue & 0xff);
		}

		return offset;
	}

	/**
	 * Reads low byte first, so 0x10 0x02 gives 0x0210, which is 528.
	 */
	public int readLittleEndian(byte[] buffer, int offset, int bytes)
	{
		int result = 0;
		int ptr = offset + (bytes - 1);

		for(int i = bytes - 1; i >= 0; i--)
		{
			result |= (buffer[ptr--] << (i * 8)) & 0xff << (i * 8);
		}

		return result;
	}

	/**
	 * 0 and 200 need 1 byte, 300 needs 2, and 40000 and -70000 need 4 (2 bytes read back signed).
	 */
	public int byteLength(int value)
	{
		int absVal = Math.abs(value);
		int sizeNeeded = 1;

		if((absVal & 0xffff8000) != 0)
		{
			sizeNeeded = 4;
		}
		else if((absVal & 0xff00) != 0)
		{
			sizeNeeded = 2;
		}
		else if((absVal & 0xff) != 0)
		{
			sizeNeeded = 1;
		}

		if(absVal < 0 && sizeNeeded == 1)
		{
			sizeNeeded = 2;
		}

		if(absVal < 0 && sizeNeeded == 2)
		{
			sizeNeeded = 4;
		}

		return sizeNeeded;
	}

	/**
	 * With numDigits 0, the digits are counted (up to 10) and the buffer is resized to that count;
	 * otherwise exactly numDigits digits are written with leading zeros, so 7 over 2 digits
	 * becomes "07".
	 */
	public void formatNumber(StringBuffer buffer, int number, int offset, int numDigits)
	{
		int position = 1;

		if(numDigits == 0)
		{
			position = 1;

			if(number != 0)
			{
				for(int i = 0; i < 10 && number / position != 0; i++)
				{
					numDigits++;
					position *= 10;
				}
			}
			else
			{
				numDigits = 1;
			}

			if(buffer.length() != numDigits)
			{
				buffer.setLength(numDigits);
			}
		}

		position = 1;

		for(int i = 0; i < numDigits; i++)
		{
			int digit = (number / position) % 10;
			buffer.setCharAt(offset + numDigits - i - 1, (char)(48 + digit));
			position *= 10;
		}
	}

	/**
	 * Reads numDigits characters from startIndex as a decimal number, most significant first, so
	 * "042" gives 42.
	 */
	public int parseNumber(StringBuffer text, int startIndex, int numDigits)
	{
		int result = 0;
		int position = 1;

		int index = startIndex + (numDigits - 1);

		for(int i = 0; i < numDigits; i++)
		{
			if(text.charAt(index) >= '0' && text.charAt(index) <= '9')
			{
				result += (text.charAt(index--) - '0') * position;
			}

			position *= 10;
		}

		return result;
	}

	/**
	 * Gives 0 to max - 1: a draw of -17 with max 5 gives -2, which becomes 2. A max of 0 throws
	 * ArithmeticException.
	 */
	public int nextInt(int max)
	{
		int num = random.nextInt() % max;

		if(num < 0)
		{
			num *= -1;
		}

		return num;
	}

	/**
	 * The sign is positive only when the second draw is above 500, so 499 of its 1000 values give
	 * a positive result; a magnitude of 0 stays 0.
	 */
	public int randomSigned(int max)
	{
		int num = nextInt(max);
		int directionRandom = nextInt(1000);

		return num * (directionRandom > 500 ? 1 : -1);
	}

	/**
	 * Table-driven CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones and
	 * inverted at the end, the form PNG chunks use.
	 */
	public int crc32(byte[] data, int offset, int length)
	{
		if(crcTable == null)
		{
			int c;
			crcTable = new int[256];

			for(int n = 0; n < crcTable.length; n++)
			{
				c = n;

				for(int k = 0; k < 8; k++)
				{
					if((c & 1) != 0)
					{
						c = 0xedb88320 ^ (c >>> 1);
					}
					else
					{
						c = c >>> 1;
					}
				}

				crcTable[n] = c;
			}
		}

		int crc = -1;

		for(int i = offset; i < offset + length; i++)
		{
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}

		return ~crc;
	}

	/**
	 * length counts the skipped header bytes too, so 5 for each offset is removed first. The sums
	 * are reduced modulo 65521 at least every 5552 bytes, before they could grow past the range
	 * the modulo step expects.
	 */
	public int adler32(byte[] data, int offset, int length, int[] skipOffsets)
	{
		int prime = 65521;
		long tmpLength = length;

		if(skipOffsets != null)
		{
			tmpLength -= 5 * skipOffsets.length;
		}

		int skipIndex = 0;
		int maxSegmentSize = 5552;
		long rs1 = 1L;
		long rs2 = 0L;
		rs1 &= 0xffff;
		rs2 = (rs2 >> 16) & 0xffff;

		while(tmpLength > 0)
		{
			int k = tmpLength < maxSegmentSize ? (int)tmpLength : maxSegmentSize;
			tmpLength -= k;

			while(k-- > 0)
			{
				// Skip the 5-byte block headers listed in skipOffsets
				if(skipOffsets != null && skipIndex < skipOffsets.length && offset == skipOffsets[skipIndex])
				{
					offset += 5;
					skipIndex++;
				}

				rs1 += (data[offset++] & 0xff);
				rs2 += rs1;
			}

			rs1 = rs1 % prime;
			rs2 = rs2 % prime;
		}

		return (int)((rs2 << 16) | rs1);
	}

	/**
	 * Returns the position just past the copied bytes so writes can be chained.
	 */
	public int copyBytes(byte[] source, byte[] destination, int srcOffset, int destOffset, int length)
	{
		System.arraycopy(source, srcOffset, destination, destOffset, length);
		return destOffset + length;
	}

	/**
	 * Keeps only the low 8 bits of each char.
	 */
	public byte[] toBytes(String text)
	{
		byte[] result = new byte[text.length()];

		for(int i = 0; i < result.length; i++)
		{
			result[i] = (byte)text.charAt(i);
		}

		return result;
	}

	/**
	 * A negative byte becomes a char from 0xFF80 to 0xFFFF, and toBytes maps it back to the same
	 * byte.
	 */
	public String fromBytes(byte[] data)
	{
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < data.length; i++)
		{
			buffer.append((char)data[i]);
		}

		return buffer.toString();
	}
}
