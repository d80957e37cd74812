/*
 * MathUtil: the engine under Game. It is the canvas and runs the game loop on its own thread,
 * draws the game into a 400x240 back buffer that it puts on the 240x400 portrait canvas turned a
 * quarter turn, and holds the static helpers the game calls: resource packs, texts, the record
 * store, sound, the menu buffer, random numbers, fixed-point maths and drawing on the buffer.
 *
 * Pack format (every number little-endian):
 *   u16 n; u32 end[n]; data
 * Entry i is data[end[i-1] .. end[i]), with end[-1] = 0. readBytes(i) returns an entry as it
 * is. readObject(i) reads a typed entry: u8 tag, u16 count, then the elements:
 *   'B' count bytes -> byte[]      'S' count s16 -> short[]      'I' count s32 -> int[]
 *   'M' count rows, each u16 len and len s32 -> int[][]
 * A text entry is s32 count; s32 end[count]; the strings' bytes (UTF-8 unless setEncoding says
 * otherwise), string i being bytes [end[i-1] .. end[i]) with end[-1] = 0.
 * A sound entry is a WAV file (audio/x-wav); an empty entry is a silent sound.
 * Angles run 256 units to a turn: 0 is +x, 64 is +y (down the screen); sine and cosine are in
 * 8.8 fixed point.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class MathUtil extends Canvas implements Runnable, PlayerListener {

	/** Time one frame is given, in ms (about 16 frames a second). */
	static final int FRAME_MS = 60;
	/** Scale of the curve parameter of curvePoint. */
	static final int stepCount = 256;

	static MIDlet midlet;
	static Display display;
	static MathUtil instance;
	static Thread gameThread;

	/** The 400x240 back buffer the game is drawn in. */
	static Image screenImage;
	/** Where the game draws: the back buffer, unless a caller has swapped in another target. */
	static Graphics graphics;

	/** Length of the last frame in ms. */
	static int frameTime;
	static int frameCount;
	static long lastFrameTime;
	static boolean paused;
	static boolean wasInterrupted;
	static boolean repaintAll;

	/** The open pack and the read position in it. */
	static byte[] packData;
	static int packPos;
	/** Length of the entry that readBytes(int) read last. */
	static int opCode;

	static String[] textTable;
	static String encoding = "UTF-8";

	static Random rng;
	static int[] sinTable;
	static int[][] hitPoints = new int[2][2];
	static int resultX;
	static int resultY;

	/** The menu buffers: offscreen 400x240 images. */
	static Image[] buffers = new Image[1];

	static byte[][] sounds;
	static int[] soundLengths;
	/** The player on each of the two sound channels, null when the channel is silent. */
	static Player[] players = new Player[2];
	static int volume = 100;

	/** Takes the MIDlet and its Display; the loop starts with resume. */
	MathUtil(Object midlet, Object display) {
		MathUtil.midlet = (MIDlet) midlet;
		MathUtil.display = (Display) display;
		instance = this;
	}

	/** Draws one frame into graphics. */
	abstract void paintFrame() throws Exception;

	/** Moves the game on by one frame. */
	public abstract void updateFrame() throws Exception;

	/** Makes the back buffer and shows the canvas full screen. */
	public void init() {
		setFullScreenMode(true);
		screenImage = Image.createImage(400, 240);
		graphics = screenImage.getGraphics();
		display.setCurrent(this);
	}

	/** Starts the game thread, or lets it go on after a pause; the whole screen is redrawn. */
	public void resume() {
		paused = false;
		repaintAll = true;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/** Stops the game thread until resume. */
	static void pause() {
		paused = true;
		wasInterrupted = true;
		gameThread = null;
	}

	/** Stops the game thread and ends the MIDlet. */
	static void destroy() {
		gameThread = null;
		midlet.notifyDestroyed();
	}

	/** The game loop: one update and one paint each frame, then the buffer goes on screen. */
	public void run() {
		Thread me = Thread.currentThread();
		lastFrameTime = System.currentTimeMillis();
		while (gameThread == me) {
			long start = System.currentTimeMillis();
			frameTime = (int) (start - lastFrameTime);
			lastFrameTime = start;
			frameCount++;
			graphics = screenImage.getGraphics();
			try {
				updateFrame();
				paintFrame();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			// The one-frame flags are kept until a frame has run with the game shown.
			if (!paused) {
				repaintAll = false;
				wasInterrupted = false;
			}
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			if (left > 0) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Puts the back buffer on the portrait canvas turned a quarter turn clockwise: game point
	 * (gx, gy) shows at canvas point (239 - gy, gx), which GameController turns back.
	 */
	protected void paint(Graphics g) {
		g.drawRegion(screenImage, 0, 0, 400, 240, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify() {
		paused = true;
		wasInterrupted = true;
	}

	protected void showNotify() {
		paused = false;
		repaintAll = true;
	}

	/** Starts the frame clock again, so the next frameTime leaves out the time spent until now. */
	static void resetFrame() {
		lastFrameTime = System.currentTimeMillis();
	}

	/** Sets up the random numbers and the sine table. */
	static void initEngine() {
		rng = new Random(System.currentTimeMillis());
		sinTable = new int[256];
		for (int i = 0; i < 256; i++) {
			sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
		}
	}

	static void collectGarbage() {
		System.gc();
	}

	/** Asks the platform to open the link. */
	static void launchUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	/* ---------------- screen and drawing ---------------- */

	static boolean isScreenReady() {
		return graphics != null;
	}

	static int getScreenWidth() {
		return screenImage.getWidth();
	}

	static int getScreenHeight() {
		return screenImage.getHeight();
	}

	/** The image that is on the screen: the back buffer. */
	static Image getScreenImage() {
		return screenImage;
	}

	/** Sets the colour; the top byte of an ARGB value is left out, as MIDP does. */
	static void setColor(int color) {
		graphics.setColor(color);
	}

	static int getColor() {
		return graphics.getColor();
	}

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	static void setGraphicsClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	static int getClipX() {
		return graphics.getClipX();
	}

	static int getClipY() {
		return graphics.getClipY();
	}

	static int getClipWidth() {
		return graphics.getClipWidth();
	}

	static int getClipHeight() {
		return graphics.getClipHeight();
	}

	static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	/** Fills on g in g's colour. */
	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	/** Draws s in the device font. */
	static void drawString(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	static void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		graphics.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	/** Outline of a rounded box with arcs aw by ah. */
	static void drawFrame(int x, int y, int w, int h, int aw, int ah) {
		graphics.drawRoundRect(x, y, w, h, aw, ah);
	}

	/** Inside of the rounded box that drawFrame outlines, so an outline drawn first stays. */
	static void fillFrame(int x, int y, int w, int h, int aw, int ah) {
		graphics.fillRoundRect(x + 1, y + 1, w - 1, h - 1, aw, ah);
	}

	/** Fills the box with steps bands going from colour top down to colour bottom. */
	static void fillGradient(int x, int y, int w, int h, int top, int bottom, int steps) {
		for (int i = 0; i < steps; i++) {
			int r = (top >> 16 & 0xFF) + ((bottom >> 16 & 0xFF) - (top >> 16 & 0xFF)) * i / steps;
			int g = (top >> 8 & 0xFF) + ((bottom >> 8 & 0xFF) - (top >> 8 & 0xFF)) * i / steps;
			int b = (top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * i / steps;
			int y0 = y + h * i / steps;
			graphics.setColor(r, g, b);
			graphics.fillRect(x, y0, w, y + h * (i + 1) / steps - y0);
		}
	}

	/** Makes menu buffer n afresh. */
	static void initBuffer(int n) {
		buffers[n] = Image.createImage(400, 240);
	}

	/** Menu buffer n, made when it is first asked for. */
	static Image getBufferImage(int n) {
		if (buffers[n] == null) {
			initBuffer(n);
		}
		return buffers[n];
	}

	static Graphics getBufferGraphics(int n) {
		return getBufferImage(n).getGraphics();
	}

	/* ---------------- packs ---------------- */

	/** Reads the pack at path from the jar; it is the open pack until the next one or finishLoad. */
	static void loadResource(String path) {
		try {
			InputStream in = MathUtil.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			packData = out.toByteArray();
			packPos = 0;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	static void finishLoad() {
		packData = null;
	}

	/** Offset in the pack where entry i starts; entry n starts where entry n-1 ends. */
	private static int entryStart(int i) {
		int base = 2 + 4 * (readShort(packData, 0) & 0xFFFF);
		return i == 0 ? base : base + readInt(packData, 2 + 4 * (i - 1));
	}

	/** Puts the read position at the start of entry i. */
	static void selectEntry(int i) {
		packPos = entryStart(i);
	}

	/** Entry i as it is; opCode gets its length. */
	static byte[] readBytes(int i) {
		selectEntry(i);
		opCode = entryStart(i + 1) - packPos;
		byte[] b = new byte[opCode];
		readBytes(b, 0, opCode);
		return b;
	}

	/** The next len bytes at the read position. */
	static void readBytes(byte[] buf, int off, int len) {
		System.arraycopy(packData, packPos, buf, off, len);
		packPos += len;
	}

	/** The next int at the read position. */
	static int readInt() {
		packPos += 4;
		return readInt(packData, packPos - 4);
	}

	/** Typed entry i: a byte[], short[], int[] or int[][]. */
	static Object readObject(int i) {
		selectEntry(i);
		int tag = packData[packPos];
		int count = readShort(packData, packPos + 1) & 0xFFFF;
		packPos += 3;
		switch (tag) {
		case 'B':
			byte[] b = new byte[count];
			readBytes(b, 0, count);
			return b;
		case 'S':
			short[] s = new short[count];
			for (int k = 0; k < count; k++) {
				s[k] = readShort(packData, packPos);
				packPos += 2;
			}
			return s;
		case 'I':
			int[] a = new int[count];
			for (int k = 0; k < count; k++) {
				a[k] = readInt();
			}
			return a;
		default:
			int[][] m = new int[count][];
			for (int r = 0; r < count; r++) {
				m[r] = new int[readShort(packData, packPos) & 0xFFFF];
				packPos += 2;
				for (int k = 0; k < m[r].length; k++) {
					m[r][k] = readInt();
				}
			}
			return m;
		}
	}

	/* ---------------- byte buffers ---------------- */

	static int readByte(byte[] b, int off) {
		return b[off] & 0xFF;
	}

	static short readShort(byte[] b, int off) {
		return (short) (b[off] & 0xFF | b[off + 1] << 8);
	}

	static int readInt(byte[] b, int off) {
		return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
	}

	static void writeByte(byte[] b, int off, byte v) {
		b[off] = v;
	}

	static void writeShort(byte[] b, int off, short v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	/* ---------------- texts ---------------- */

	/**
	 * Makes the text table from count text entries of the pack at path, starting at entry first;
	 * the ids run on from one entry to the next. The pack is closed afterwards.
	 */
	static void loadTexts(String path, int first, int count) {
		loadResource(path);
		Vector list = new Vector();
		try {
			for (int e = first; e < first + count; e++) {
				selectEntry(e);
				int n = readInt();
				int base = packPos + 4 * n;
				int start = 0;
				for (int i = 0; i < n; i++) {
					int end = readInt();
					list.addElement(new String(packData, base + start, end - start, encoding));
					start = end;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		finishLoad();
		textTable = new String[list.size()];
		list.copyInto(textTable);
	}

	/** Encoding of the texts loaded from now on. */
	static void setEncoding(String name) {
		encoding = name;
	}

	static String getText(int id) {
		return textTable[id];
	}

	/** The label with its "%s" replaced by the parameter. */
	static String format(String label, String param) {
		int at = label.indexOf("%s");
		if (at < 0) {
			return label;
		}
		return new StringBuffer().append(label.substring(0, at)).append(param).append(label.substring(at + 2)).toString();
	}

	/* ---------------- record store ---------------- */

	/** Record 1 of the store, or null when the store has none. */
	static byte[] loadRecord(String name) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Writes data as record 1 of the store. */
	static void saveRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	/* ---------------- sound ---------------- */

	static void initSounds(int n) {
		sounds = new byte[n][];
		soundLengths = new int[n];
	}

	/** Master volume, 0 to 100. */
	static void setVolume(int level) {
		volume = level;
	}

	/** Keeps the first len bytes of data as sound index. */
	static void loadSound(byte[] data, int len, int index, boolean flag) {
		sounds[index] = data;
		soundLengths[index] = len;
	}

	/**
	 * Plays sound on channel, stopping what the channel played; level is a percentage of the
	 * master volume. Every caller passes loops 1 and delay 0: play once, at once, as a started
	 * Player does. A silent (empty) sound leaves the channel silent.
	 */
	static void play(int channel, int sound, int loops, int level, int delay) throws IOException, MediaException {
		stopChannel(channel);
		if (soundLengths[sound] == 0) {
			return;
		}
		Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[sound], 0, soundLengths[sound]), "audio/x-wav");
		p.addPlayerListener(instance);
		p.realize();
		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(volume * level / 100);
		}
		players[channel] = p;
		p.start();
	}

	static void stopChannel(int channel) {
		Player p = players[channel];
		if (p != null) {
			players[channel] = null;
			p.close();
		}
	}

	static Player getPlayer(int channel) {
		return players[channel];
	}

	static boolean isPlaying(int channel) {
		return players[channel] != null;
	}

	/** A player that reaches its end frees its channel. */
	public void playerUpdate(Player p, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] == p) {
					stopChannel(i);
				}
			}
		}
	}

	/* ---------------- numbers ---------------- */

	static int abs(int v) {
		return Math.abs(v);
	}

	static int min(int a, int b) {
		return Math.min(a, b);
	}

	static int max(int a, int b) {
		return Math.max(a, b);
	}

	/** a divided by b, in hundredths. */
	static int divide(int a, int b) {
		return a * 100 / b;
	}

	/** A random number from lo up to but not including hi. */
	static int randomRange(int lo, int hi) {
		return lo + rng.nextInt(hi - lo);
	}

	static int sinOf(int angle) {
		return sinTable[angle & 255];
	}

	static int cosOf(int angle) {
		return sinTable[angle + 64 & 255];
	}

	/** Angle of the vector (dx, dy), 0 to 255. */
	static int angleOf(int dx, int dy) {
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		// The smallest angle of the first quarter whose tangent reaches ay / ax.
		int lo = 0;
		int hi = 64;
		while (lo < hi) {
			int mid = lo + hi >> 1;
			if (ax * sinTable[mid] < ay * sinTable[64 - mid]) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		if (dx < 0) {
			lo = 128 - lo;
		}
		if (dy < 0) {
			lo = -lo;
		}
		return lo & 255;
	}

	/** Degrees to angle units. */
	static int wrapAngle(int degrees) {
		return (degrees % 360 + 360) % 360 * 256 / 360;
	}

	/** Angle units to degrees. */
	static int angleBin(int angle) {
		return (angle & 255) * 360 / 256;
	}

	/**
	 * Nonzero when the segment meets the box (x, y, w, h); the ends of the part inside go to
	 * hitPoints[0] and hitPoints[1].
	 */
	static int clipLine(int x1, int y1, int x2, int y2, int x, int y, int w, int h) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int[] p = { -dx, dx, -dy, dy };
		int[] q = { x1 - x, x + w - x1, y1 - y, y + h - y1 };
		double t0 = 0;
		double t1 = 1;
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0) {
					return 0;
				}
			} else {
				double t = (double) q[i] / p[i];
				if (p[i] < 0) {
					if (t > t1) {
						return 0;
					}
					if (t > t0) {
						t0 = t;
					}
				} else {
					if (t < t0) {
						return 0;
					}
					if (t < t1) {
						t1 = t;
					}
				}
			}
		}
		hitPoints[0][0] = x1 + (int) (t0 * dx);
		hitPoints[0][1] = y1 + (int) (t0 * dy);
		hitPoints[1][0] = x1 + (int) (t1 * dx);
		hitPoints[1][1] = y1 + (int) (t1 * dy);
		return 1;
	}

	/** Point t / stepCount of the way along the curve from (x0, y0) by (cx, cy) to (x1, y1). */
	static void curvePoint(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
		int u = stepCount - t;
		resultX = (u * u * x0 + 2 * u * t * cx + t * t * x1) / (stepCount * stepCount);
		resultY = (u * u * y0 + 2 * u * t * cy + t * t * y1) / (stepCount * stepCount);
	}
}
