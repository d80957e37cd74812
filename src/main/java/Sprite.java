/*
 * A sprite: its frames, its animations, the offsets and boxes of each frame, and its palettes.
 * It draws frames and animation frames at an origin with mirror flags. A font sprite also
 * measures, wraps and draws text. The art is missing, so a frame is drawn as a plain box of its
 * size in the colour of the current palette, a shade lighter by its frame number (paintBox), and
 * text is drawn with the device's Font.
 *
 * Sprite data (loadFrames), little-endian, s16 = signed 16-bit, u8 = unsigned byte:
 *   s16 F                                frame count
 *   F times:                             frame f
 *     s16 x, s16 y, s16 w, s16 h         its box, relative to the origin it is drawn at
 *     u8 n                               0..3 collision boxes: hit, attack, body
 *     n times: s16 x, s16 y, s16 w, s16 h
 *   s16 A                                animation frame ("aframe") count
 *   A times: s16 frame, s16 time, s16 ox, s16 oy
 *                                        frame shown, for time ms (> 0), moved by ox,oy
 *   s16 N                                animation count
 *   N times: s16 count                   aframes of the animation; those of animation i follow
 *                                        those of animation i - 1
 *   u8 P                                 palette count
 *   P times: u8 r, u8 g, u8 b            the colour of boxes and text in that palette
 * setFrameData(f, data) takes one frame record (the "frame f" part above) and replaces frame f.
 *
 * Font data (setData): short[] {size, style, spacing}: Font.SIZE_* and Font.STYLE_* values for
 * Font.getFont(Font.FACE_SYSTEM, style, size), and the extra pixels between lines.
 *
 * Text: '\n' and character 8 (getLabel's "\b") break the line, '_' is a space that does not
 * break, and a backslash followed by a digit switches to that palette and takes no room.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	/** Colour of a palette the sprite does not hold, or holds no more after build. */
	static final int NEUTRAL = 0x808080;

	/** Per frame: the box relative to the origin. */
	short[] frameX, frameY, frameW, frameH;
	/** Per frame: how many collision boxes it has (0..3). */
	byte[] boxCount;
	/** Per frame, 12 values: x, y, w, h of its hit, attack and body boxes. */
	short[] boxes;
	/** Per aframe: the frame, its time in ms and its offset. */
	short[] aframeFrame, aframeTime, aframeX, aframeY;
	/** Per animation: the global index of its first aframe. */
	int[] frameStart;
	/** Per animation: how many aframes it has. */
	int[] animLength;
	/** Per palette: its colour. */
	int[] palettes;
	/** Box images made by setFrameBox or for a slot, by palette (below 32) then frame. */
	Image[][] cache;
	/** Current palette: frames and text are drawn in it. setPalette writes it. */
	int paletteOverride;
	/** Whether frames are drawn. */
	boolean enabled = true;
	/** The shared slot that holds this sprite's box images (setVariant); -1 for none. */
	int slot = -1;

	/** Font data given by setData; resetFrames reads it. */
	short[] fontData;
	/** Device font that text is drawn with, and its height. */
	Font font = Font.getDefaultFont();
	int fontHeight = font.getHeight();
	/** Extra pixels between lines. */
	int lineSpacing;
	/** Distance from one text line to the next. */
	int lineHeight = fontHeight + 1;
	/** Line of a text page that the caller marks as selected; -1 for none. */
	int selectedLine = -1;
	/** Palette in force while text is measured or drawn. */
	private int runPalette;

	/** Size of the text last measured by setText, measureText or prepareText. */
	private static int textWidth, textHeight;

	/** Per slot: the entries (palette << 10 | frame, or -1) of the box images it holds. */
	static short[][] slotEntries;
	/** Per slot: the sprite that owns each entry. */
	static Sprite[][] slotSprites;
	/** Per slot: the entry that the next box image replaces. */
	static int[] slotNext;

	/** Reads a signed little-endian 16-bit value. */
	private static int s16(byte[] d, int p) {
		return (short) (d[p] & 0xFF | d[p + 1] << 8);
	}

	/** Parses sprite data (see the top of this file) starting at offset. */
	void loadFrames(byte[] data, int offset) {
		int p = offset;
		int n = s16(data, p);
		p += 2;
		frameX = new short[n];
		frameY = new short[n];
		frameW = new short[n];
		frameH = new short[n];
		boxCount = new byte[n];
		boxes = new short[n * 12];
		for (int f = 0; f < n; f++)
			p = readFrame(data, p, f);
		n = s16(data, p);
		p += 2;
		aframeFrame = new short[n];
		aframeTime = new short[n];
		aframeX = new short[n];
		aframeY = new short[n];
		for (int i = 0; i < n; i++, p += 8) {
			aframeFrame[i] = (short) s16(data, p);
			aframeTime[i] = (short) s16(data, p + 2);
			aframeX[i] = (short) s16(data, p + 4);
			aframeY[i] = (short) s16(data, p + 6);
		}
		n = s16(data, p);
		p += 2;
		frameStart = new int[n];
		animLength = new int[n];
		for (int i = 0, start = 0; i < n; i++, p += 2) {
			frameStart[i] = start;
			animLength[i] = s16(data, p);
			start += animLength[i];
		}
		n = data[p++] & 0xFF;
		palettes = new int[n];
		for (int i = 0; i < n; i++, p += 3)
			palettes[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
	}

	/** Reads the record of frame f at p and returns the offset after it. */
	private int readFrame(byte[] d, int p, int f) {
		frameX[f] = (short) s16(d, p);
		frameY[f] = (short) s16(d, p + 2);
		frameW[f] = (short) s16(d, p + 4);
		frameH[f] = (short) s16(d, p + 6);
		boxCount[f] = d[p + 8];
		p += 9;
		for (int i = 0; i < boxCount[f] * 4; i++, p += 2)
			boxes[f * 12 + i] = (short) s16(d, p);
		return p;
	}

	/** Replaces frame f with the frame record in data and drops its box images. */
	void setFrameData(int f, byte[] data) {
		readFrame(data, 0, f);
		for (int p = 0; cache != null && p < cache.length; p++)
			if (cache[p] != null)
				cache[p][f] = null;
	}

	/** Turns the drawing of frames on or off. */
	void setEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * Makes the box images of frames first..last (-1: up to the last frame) in palette p, so they
	 * are drawn without the colour table. The last argument is not used.
	 */
	void setFrameBox(int p, int first, int last, int unused) {
		if (last < 0)
			last = frameW.length - 1;
		for (int f = first; f <= last; f++)
			if (frameW[f] > 0 && frameH[f] > 0)
				cacheFrame(p, f);
	}

	/** Makes, stores and returns the box image of frame f in palette p. */
	private Image cacheFrame(int p, int f) {
		if (cache == null)
			cache = new Image[32][];
		if (cache[p] == null)
			cache[p] = new Image[frameW.length];
		Image img = Image.createImage(frameW[f], frameH[f]);
		paintBox(img.getGraphics(), p, f, 0, 0, frameW[f], frameH[f]);
		return cache[p][f] = img;
	}

	/** Frees the colour table once the box images are made; only those are drawn afterwards. */
	void build() {
		palettes = null;
	}

	/** Same as release. */
	void dispose() {
		release();
	}

	/** Frees the box images and the colour table, and leaves the slot's entries. */
	void release() {
		if (slot >= 0)
			for (int k = 0; k < slotSprites[slot].length; k++)
				if (slotSprites[slot][k] == this) {
					slotSprites[slot][k] = null;
					slotEntries[slot][k] = -1;
				}
		cache = null;
		palettes = null;
	}

	/** Keeps the font data; resetFrames applies it. */
	void setData(short[] data) {
		fontData = data;
	}

	/** Takes the font data of src. */
	void copyFrom(Sprite src) {
		fontData = src.fontData;
	}

	/** Picks the device font that the font data asks for and sets the text metrics from it. */
	void resetFrames() {
		font = Font.getFont(Font.FACE_SYSTEM, fontData[1], fontData[0]);
		fontHeight = font.getHeight();
		lineSpacing = fontData[2];
		lineHeight = fontHeight + lineSpacing + 1;
	}

	/** Colour of palette p. */
	private int paletteColor(int p) {
		return palettes != null && p < palettes.length ? palettes[p] : NEUTRAL;
	}

	/**
	 * Fills the box of frame f in the colour of palette p, outlined in half that colour. The colour
	 * is lifted towards white by a quarter, a half or not at all as f mod 3 is 1, 2 or 0, so that
	 * frames drawn in turn for one thing (a row and its cursor, a key and its pressed look, a
	 * choice and its mark) can be told apart.
	 */
	private void paintBox(Graphics g, int p, int f, int x, int y, int w, int h) {
		int c = paletteColor(p);
		c += ((0xFFFFFF - c) >> 2 & 0x3F3F3F) * (f % 3);
		g.setColor(c);
		g.fillRect(x, y, w, h);
		g.setColor(c >> 1 & 0x7F7F7F);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// ---- Geometry ----

	/** Global index of aframe i of animation anim; -1 if there is no such aframe. */
	private int aframe(int anim, int i) {
		return anim >= 0 && anim < animLength.length && i >= 0 && i < animLength[anim] ? frameStart[anim] + i : -1;
	}

	/** Frame shown by aframe i of animation anim; -1 if there is none. */
	int frameOf(int anim, int i) {
		int a = aframe(anim, i);
		return a < 0 ? -1 : aframeFrame[a];
	}

	/** Same as frameOf. */
	int frame(int anim, int i) {
		return frameOf(anim, i);
	}

	/** Same as frameOf. */
	int getFrameIndex(int anim, int i) {
		return frameOf(anim, i);
	}

	/** Same as frameOf. */
	int getFrameId(int anim, int i) {
		return frameOf(anim, i);
	}

	/** Width of frame f's box; 0 for an id the sprite does not hold. */
	int frameWidth(int f) {
		return f >= 0 && f < frameW.length ? frameW[f] : 0;
	}

	/** Same as frameWidth. */
	int getFrameWidth(int f) {
		return frameWidth(f);
	}

	/** Height of frame f's box; 0 for an id the sprite does not hold. */
	int frameHeight(int f) {
		return f >= 0 && f < frameH.length ? frameH[f] : 0;
	}

	/** Same as frameHeight. */
	int getFrameHeight(int f) {
		return frameHeight(f);
	}

	/** Number of aframes of animation anim; 0 for an animation the sprite does not hold. */
	int getFrameCount(int anim) {
		return anim >= 0 && anim < animLength.length ? animLength[anim] : 0;
	}

	/** X offset of global aframe a, not mirrored. */
	int getOffsetX(int a) {
		return aframeX[a];
	}

	/** Y offset of global aframe a, not mirrored. */
	int getOffsetY(int a) {
		return aframeY[a];
	}

	/** Number of collision boxes of frame f (0..3): hit, attack, body. */
	int getFrameType(int f) {
		return f >= 0 && f < boxCount.length ? boxCount[f] : 0;
	}

	/**
	 * Puts x, y, w, h of box b (0 hit, 1 attack, 2 body) of the frame of aframe i of animation
	 * anim into out, relative to the frame's origin and mirrored by flags bits 0 and 1.
	 */
	void computeBox(int anim, int i, int b, int[] out, int flags) {
		int k = aframeFrame[frameStart[anim] + i] * 12 + b * 4;
		out[0] = boxes[k];
		out[1] = boxes[k + 1];
		out[2] = boxes[k + 2];
		out[3] = boxes[k + 3];
		if ((flags & 1) != 0)
			out[0] = -out[0] - out[2];
		if ((flags & 2) != 0)
			out[1] = -out[1] - out[3];
	}

	/**
	 * Puts left, top, right, bottom of aframe i of animation anim, as drawn at (x, y) with flags,
	 * into out.
	 */
	void computeBounds(int[] out, int anim, int i, int x, int y, int flags) {
		int a = frameStart[anim] + i;
		int f = aframeFrame[a];
		out[0] = (flags & 1) != 0 ? x - aframeX[a] - frameX[f] - frameW[f] : x + aframeX[a] + frameX[f];
		out[1] = (flags & 2) != 0 ? y - aframeY[a] - frameY[f] - frameH[f] : y + aframeY[a] + frameY[f];
		out[2] = out[0] + frameW[f];
		out[3] = out[1] + frameH[f];
	}

	// ---- Drawing ----

	/**
	 * Draws frame f with its origin at (x, y): its box in the current palette. Flags bit 0
	 * mirrors it left to right, bit 1 top to bottom.
	 */
	void drawFrame(Graphics g, int f, int x, int y, int flags) {
		if (!enabled || f < 0 || f >= frameW.length || frameW[f] <= 0 || frameH[f] <= 0)
			return;
		int p = paletteOverride;
		int left = (flags & 1) != 0 ? x - frameX[f] - frameW[f] : x + frameX[f];
		int top = (flags & 2) != 0 ? y - frameY[f] - frameH[f] : y + frameY[f];
		Image img = cache != null && p < cache.length && cache[p] != null ? cache[p][f] : null;
		if (img == null && slot >= 0 && slotEntries[slot].length > 0)
			img = cacheInSlot(p, f);
		if (img != null) {
			g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
		} else {
			int c = g.getColor();
			paintBox(g, p, f, left, top, frameW[f], frameH[f]);
			g.setColor(c);
		}
	}

	/** Same as drawFrame(Graphics, int, int, int, int). */
	void drawPart(Graphics g, int f, int x, int y, int flags) {
		drawFrame(g, f, x, y, flags);
	}

	/** Same as drawFrame(Graphics, int, int, int, int). */
	void drawModule(Graphics g, int f, int x, int y, int flags) {
		drawFrame(g, f, x, y, flags);
	}

	/** Draws aframe i of animation anim at (x, y): its frame moved by its offset, mirrored by flags. */
	void drawFrame(Graphics g, int anim, int i, int x, int y, int flags) {
		int a = aframe(anim, i);
		if (a < 0)
			return;
		x += (flags & 1) != 0 ? -aframeX[a] : aframeX[a];
		y += (flags & 2) != 0 ? -aframeY[a] : aframeY[a];
		drawFrame(g, aframeFrame[a], x, y, flags);
	}

	/** Same as drawFrame(Graphics, int, int, int, int, int). */
	void drawFrameOffset(Graphics g, int anim, int i, int x, int y, int flags) {
		drawFrame(g, anim, i, x, y, flags);
	}

	/** Same as drawFrame(Graphics, int, int, int, int, int). */
	void drawFrameWithFlags(Graphics g, int anim, int i, int x, int y, int flags) {
		drawFrame(g, anim, i, x, y, flags);
	}

	/** Same as drawFrame(Graphics, int, int, int, int, int). */
	void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) {
		drawFrame(g, anim, i, x, y, flags);
	}

	// ---- Palette ----

	/** Selects the palette that frames and text are drawn in. */
	void setPalette(int p) {
		paletteOverride = p;
	}

	/** Same as setPalette. */
	void selectPalette(int p) {
		setPalette(p);
	}

	/** Same as setPalette. */
	void setStyle(int p) {
		setPalette(p);
	}

	/** Same as setPalette. */
	void setFont(int p) {
		setPalette(p);
	}

	/** Same as setPalette. */
	void setAlign(int p) {
		setPalette(p);
	}

	/** Same as setPalette. */
	void setAlignment(int p) {
		setPalette(p);
	}

	/** Same as setPalette. */
	void setMode(int p) {
		setPalette(p);
	}

	// ---- Shared slots ----

	/** Makes n empty slots. */
	static void initSlots(int n) {
		slotEntries = new short[n][0];
		slotSprites = new Sprite[n][0];
		slotNext = new int[n];
	}

	/** Gives slot s room for size box images, empty. */
	static void setSlotValue(int s, int size) {
		slotEntries[s] = new short[size];
		slotSprites[s] = new Sprite[size];
		resetSlot(s);
	}

	/** Empties slot s. The caller frees the box images it held first, through setModule. */
	static void resetSlot(int s) {
		for (int k = 0; k < slotEntries[s].length; k++) {
			slotEntries[s][k] = -1;
			slotSprites[s][k] = null;
		}
		slotNext[s] = 0;
	}

	/** Frees the box image of frame f in palette p (a slot entry). */
	void setModule(int p, int f) {
		cache[p][f] = null;
	}

	/** Keeps this sprite's box images in slot s, which holds a limited number of them. */
	void setVariant(int s) {
		slot = s;
	}

	/** Same as setVariant. */
	void setImage(int s) {
		setVariant(s);
	}

	/** Makes the box image of frame f in palette p in this sprite's slot, freeing the oldest one there. */
	private Image cacheInSlot(int p, int f) {
		short[] entries = slotEntries[slot];
		int k = slotNext[slot];
		if (entries[k] != -1)
			slotSprites[slot][k].setModule(entries[k] >> 10, entries[k] & 0x3FF);
		entries[k] = (short) (p << 10 | f);
		slotSprites[slot][k] = this;
		slotNext[slot] = (k + 1) % entries.length;
		return cacheFrame(p, f);
	}

	// ---- Text ----

	/**
	 * Measures s[from, to) and, when g is not null, draws it with its top left at (x, y), starting
	 * in runPalette. Returns its width.
	 */
	private int runText(Graphics g, String s, int from, int to, int x, int y) {
		StringBuffer part = new StringBuffer();
		int width = 0;
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < to && Character.isDigit(s.charAt(i + 1))) {
				width += flushText(g, part, x + width, y);
				runPalette = s.charAt(++i) - '0';
			} else if (c != '\n' && c != 8) {
				part.append(c == '_' ? ' ' : c);
			}
		}
		return width + flushText(g, part, x + width, y);
	}

	/** Draws part (when g is not null) in runPalette, empties it and returns its width. */
	private int flushText(Graphics g, StringBuffer part, int x, int y) {
		String str = part.toString();
		part.setLength(0);
		if (g != null && str.length() > 0) {
			g.setColor(paletteColor(runPalette));
			g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
		}
		return font.stringWidth(str);
	}

	/**
	 * Splits s into lines no wider than width (0: break only at line breaks), at most height
	 * pixels high (0: no limit). Returns {count, start0, end0, start1, end1, ...}.
	 */
	private short[] breakLines(String s, int width, int height) {
		int n = s.length();
		int maxLines = height > 0 ? height / lineHeight : n + 1;
		short[] lines = new short[2 * n + 3];
		int count = 0;
		int start = 0;
		while (count < maxLines) {
			int end = start;
			int w = 0;
			int space = -1;
			while (end < n) {
				char c = s.charAt(end);
				if (c == '\n' || c == 8)
					break;
				if (c == '\\' && end + 1 < n && Character.isDigit(s.charAt(end + 1))) {
					end += 2;
					continue;
				}
				if (c == ' ')
					space = end;
				w += font.charWidth(c == '_' ? ' ' : c);
				if (width > 0 && w > width && end > start) {
					if (space > start)
						end = space;
					break;
				}
				end++;
			}
			lines[1 + 2 * count] = (short) start;
			lines[2 + 2 * count] = (short) end;
			count++;
			if (end >= n)
				break;
			char c = s.charAt(end);
			start = c == '\n' || c == 8 || c == ' ' ? end + 1 : end;
		}
		lines[0] = (short) count;
		return lines;
	}

	/** Returns s with '\n' put in so that no line is wider than width. */
	String wrapText(String s, int width) {
		short[] lines = breakLines(s, width, 0);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < lines[0]; i++) {
			if (i > 0)
				out.append('\n');
			out.append(s.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
		}
		return out.toString();
	}

	/**
	 * Wraps s to width, within height pixels (0: no limit), for drawText. Element 0 of the result
	 * is the number of lines.
	 */
	short[] wrapText(String s, int width, int height) {
		return breakLines(s, width, height);
	}

	/** Same as wrapText(String, int, int). */
	short[] computeLineWidths(String s, int width, int height) {
		return wrapText(s, width, height);
	}

	/** Same as wrapText(String, int, int). */
	short[] getLineBreaks(String s, int width, int height) {
		return wrapText(s, width, height);
	}

	/** Measures s, lines and all; getLineHeight and getTextHeight then give its size. */
	void setText(String s) {
		short[] lines = breakLines(s, 0, 0);
		textWidth = 0;
		for (int i = 0; i < lines[0]; i++) {
			int w = runText(null, s, lines[1 + 2 * i], lines[2 + 2 * i], 0, 0);
			if (w > textWidth)
				textWidth = w;
		}
		textHeight = lines[0] * lineHeight - lineSpacing - 1;
	}

	/** Same as setText. */
	void measureText(String s) {
		setText(s);
	}

	/** Same as setText. */
	void prepareText(String s) {
		setText(s);
	}

	/** Width of the text last measured. */
	static int getLineHeight() {
		return textWidth;
	}

	/** Height of the text last measured. */
	static int getFontHeight() {
		return textHeight;
	}

	/** Same as getFontHeight. */
	static int getTextHeight() {
		return textHeight;
	}

	/** Draws s, which may hold line breaks, as one block placed by the Graphics anchor. */
	void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) // Game.paintMessage draws once more after its hint ran out
			return;
		short[] lines = breakLines(s, 0, 0);
		drawText(g, s, lines, x, y, 0, lines[0], anchor);
	}

	/** Same as drawString. */
	void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor);
	}

	/**
	 * Draws lines first .. first + max - 1 of s, as wrapped by lines, as one block placed by the
	 * Graphics anchor. Line bounds past the end of s are cut to it.
	 */
	void drawText(Graphics g, String s, short[] lines, int x, int y, int first, int max, int anchor) {
		int count = (lines[0] < first + max ? lines[0] : first + max) - first;
		if (count <= 0)
			return;
		int n = s.length();
		int[] from = new int[count];
		int[] to = new int[count];
		int[] width = new int[count];
		runPalette = paletteOverride;
		runText(null, s, 0, Math.min(lines[1 + 2 * first], n), 0, 0);
		int p = runPalette;
		for (int i = 0; i < count; i++) {
			to[i] = Math.min(lines[2 + 2 * (first + i)], n);
			from[i] = Math.min(lines[1 + 2 * (first + i)], to[i]);
			width[i] = runText(null, s, from[i], to[i], 0, 0);
		}
		runPalette = p;
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0)
			top -= (count * lineHeight - lineSpacing - 1) / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			top -= count * lineHeight - lineSpacing - 1;
		int color = g.getColor();
		Font old = g.getFont();
		g.setFont(font);
		for (int i = 0; i < count; i++) {
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0)
				left -= width[i] / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				left -= width[i];
			runText(g, s, from[i], to[i], left, top + i * lineHeight);
		}
		g.setFont(old);
		g.setColor(color);
	}

	/** Same as drawText(Graphics, String, short[], int, int, int, int, int). */
	void drawLines(Graphics g, String s, short[] lines, int x, int y, int first, int max, int anchor) {
		drawText(g, s, lines, x, y, first, max, anchor);
	}

	/** Same as drawText(Graphics, String, short[], int, int, int, int, int). */
	void drawTextBlock(Graphics g, String s, short[] lines, int x, int y, int first, int max, int anchor) {
		drawText(g, s, lines, x, y, first, max, anchor);
	}

	/** Same as drawText(Graphics, String, short[], int, int, int, int, int). */
	void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int max, int anchor) {
		drawText(g, s, lines, x, y, first, max, anchor);
	}

	/** Same as drawText(Graphics, String, short[], int, int, int, int, int). */
	void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int max, int anchor) {
		drawText(g, s, lines, x, y, first, max, anchor);
	}
}
