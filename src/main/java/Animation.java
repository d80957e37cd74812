/*
 * Plays one animation of a Sprite: set an animation with a play count, step it by the elapsed
 * milliseconds each frame, and draw its current frame at a screen position on MathUtil.graphics.
 */
final class Animation {
	/** The sprite whose animations are played; may be null, then nothing is played. */
	Sprite sprite;
	/** Current animation; -1 for none. */
	int id = -1;
	/** Current aframe within the animation; stays on the last one once the play count is used up. */
	int frame;
	/** Set once the play count is used up; the last aframe then stays on show. */
	private boolean done;
	/** Bit 0 mirrors the drawing left to right, bit 1 top to bottom. */
	int flags;
	/** Screen position of the frame's origin. */
	private int x, y;
	/** Milliseconds spent in the current aframe. */
	private int time;
	/** Plays left, counting the current one; -1 plays forever. */
	private int loops;
	/** Animation that the next paint draws in place of id; -1 for none. */
	private int variant = -1;

	Animation(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	/**
	 * Plays animation anim loops times (-1: forever) from its first aframe, unless it is already
	 * the current one and not finished; then it goes on as it is.
	 */
	void setAnim(int anim, int loops) {
		if (anim != id || isFinished()) {
			id = anim;
			frame = 0;
			time = 0;
			done = false;
			this.loops = loops;
		}
	}

	/** Same as setAnim. */
	void play(int anim, int loops) {
		setAnim(anim, loops);
	}

	/** Same as setAnim. */
	void setAnimation(int anim, int loops) {
		setAnim(anim, loops);
	}

	/** Same as setAnim. */
	void setAction(int anim, int loops) {
		setAnim(anim, loops);
	}

	/** Steps the animation by dt milliseconds, by the times that the sprite gives its aframes. */
	void update(int dt) {
		if (isFinished())
			return;
		int count = getFrameCount();
		time += dt;
		while (frame < count && time >= sprite.aframeTime[sprite.frameStart[id] + frame]) {
			time -= sprite.aframeTime[sprite.frameStart[id] + frame];
			if (++frame == count && (loops < 0 || --loops > 0))
				frame = 0;
			else if (frame == count) {
				frame = count - 1;
				done = true;
				return;
			}
		}
	}

	/** Same as update(int). */
	void advance(int dt) {
		update(dt);
	}

	/** Same as update(int). */
	void setTimer(int dt) {
		update(dt);
	}

	/** Same as update(int). */
	void setLayer(int dt) {
		update(dt);
	}

	/**
	 * Draws the current aframe (the last one once finished) at the position with the flags, in
	 * the sprite's current palette, on MathUtil.graphics.
	 */
	void paint() {
		int anim = variant >= 0 ? variant : id;
		variant = -1;
		if (sprite == null || anim < 0)
			return;
		int count = sprite.getFrameCount(anim);
		if (count > 0)
			sprite.drawFrame(MathUtil.graphics, anim, frame < count ? frame : count - 1, x, y, flags);
	}

	/** Same as paint. */
	void draw() {
		paint();
	}

	/** Same as paint. */
	void render() {
		paint();
	}

	/** Same as paint. */
	void update() {
		paint();
	}

	/** Same as paint. */
	void advance() {
		paint();
	}

	/** Sets the screen position of the frame's origin. */
	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Same as setPosition. */
	void setScreenPos(int x, int y) {
		setPosition(x, y);
	}

	/** Plays the same animation and aframe on another sprite. */
	void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	/** Same as setSprite. */
	void setImage(Sprite sprite) {
		setSprite(sprite);
	}

	/** Whether the play count is used up; always so with no sprite or no animation. */
	boolean isFinished() {
		return done || frame >= getFrameCount();
	}

	/** Number of aframes of the current animation; 0 with no sprite or no animation. */
	int getFrameCount() {
		return sprite == null || id < 0 ? 0 : sprite.getFrameCount(id);
	}

	/** Current aframe. */
	int getFrame() {
		return frame;
	}

	/** Goes to aframe i, at its start. */
	void setFrame(int i) {
		frame = i;
		time = 0;
		done = false;
	}

	/** Makes the next paint draw animation anim, at the current aframe, in place of the current one. */
	void setVariant(int anim) {
		variant = anim;
	}
}
