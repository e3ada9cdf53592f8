/*
 * Plays frame animations for one on-screen actor and shows short wrapped text boxes above it. A
 * sequence code is stored with setSequence and only takes effect when updateSequence runs, which
 * picks an animation index and mirror flag through setAnimation. Each drawAt call draws the
 * current frame through Anim.draw and then advances frame timing through advanceFrame. Message
 * text is queued by showMessage or showChoice into two parallel vectors. drawMessage draws the
 * head entry on each call and drops it after about 31 calls unless the actor is locked.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteActor
{
	/**
	 * 状况
	 */
	private byte state = 0;

	/**
	 * The seq fields are animation indices into the Anim tables that updateSequence passes to
	 * setAnimation; seqStandA and seqStandC share index 4.
	 */
	public byte seqStandA = 4;

	public byte seqStandB = 6;

	public byte seqWalkA = 8;

	public byte seqWalkB = 10;

	public byte seqJumpA = 11;

	public byte seqRunA = 9;

	public byte seqTurn = 3;

	public byte seqDefendA = 22;

	public byte seqDeathD = 26;

	public boolean flippedY = false;

	/**
	 * 画面动画
	 */
	public Anim animation = null;

	/**
	 * 目前的方向
	 */
	public boolean mirrored = false;

	/**
	 * Stored as a byte, so setPriority truncates any int outside -128..127.
	 */
	public byte priority = 48;

	/**
	 * 当前的动作序列
	 */
	private byte sequence = 0;

	/**
	 * X座标轴
	 */
	public int x = 0;

	/**
	 * Y座标轴
	 */
	public int y = 0;

	/**
	 * 动画检索
	 */
	public short animIndex = 0;

	/**
	 * 画面索引
	 */
	public short frameIndex = 0;

	/**
	 * 大于 0 时暂停画面推进, 每次绘制减一
	 */
	public byte waitTicks = 0;

	/**
	 * 图片
	 */
	public Image[] images = null;

	public static Anim sharedAnimation = null;

	public static Image[][] imageSets;

	public static Anim[] animationSets;

	public void paint(Graphics g)
	{
	}

	public void update()
	{
	}

	public int getX()
	{
		return this.x;
	}

	public int getY()
	{
		return this.y;
	}

	/**
	 * 最新座标
	 * @param x
	 */
	public final void setX(int x)
	{
		this.x = x;
	}

	/**
	 * 最新座标
	 * @param y
	 */
	public final void setY(int y)
	{
		this.y = y;
	}

	/**
	 * 最新况状
	 * @param state
	 */
	public final void setState(byte state)
	{
		this.state = state;
	}

	/**
	 * 找寻现况
	 * @return
	 */
	public final byte getState()
	{
		return this.state;
	}

	/**
	 * 取得目前的画面
	 * @return
	 */
	public final int getFrame()
	{
		// Needs animation to be set, and animIndex and frameIndex to be in range for its frames
		// table; getFrame maps the playback position to a frame id for Anim.draw.
		return this.animation.frames[this.animIndex][this.frameIndex];
	}

	/**
	 * Set the current sequence
	 * 
	 * @param sequence
	 */
	public final void setSequence(byte sequence)
	{
		// Only stores the code; the animation does not change until updateSequence is called.
		if (this.sequence != sequence)
		{
			this.sequence = sequence;
		}
	}

	/**
	 * Obtain the current sequence
	 * @return
	 */
	public final byte getSequence()
	{
		return this.sequence;
	}

	/**
	 * 根据动作序列更新方向与动画索引
	 */
	public void updateSequence()
	{
		// Only state 0 has mappings. In any other state, or for a sequence code not listed, the
		// animation and mirror flag stay as they were.
		switch (this.state)
		{
			case 0x0:
				// Several codes reuse one animation and differ only in the mirror flag, such as 1
				// and 3 for seqStandA, or 40 and 41 for seqSwimB.
				switch (this.sequence)
				{
					case 1:
						this.mirrored = false;
						this.setAnimation(this.seqStandA);
						break;

					case 7:
						this.mirrored = false;
						this.setAnimation(this.seqCrawlA);
						break;

					case 0:
						this.mirrored = false;
						this.setAnimation(this.seqWalkA);

						break;

					case 6:
						this.mirrored = true;
						this.setAnimation(this.seqCrawlA);

						break;
					case 12:
						this.mirrored = false;
						this.setAnimation(this.seqRunA);
						break;

					case 13:
						this.mirrored = false;
						this.setAnimation(this.seqWalkB);

						break;

					case 18:
						this.mirrored = false;
						this.setAnimation(this.seqHurtA);

						break;

					case 19:
						this.mirrored = false;
						this.setAnimation(this.seqHurtB);

						break;

					case 14:
						this.mirrored = true;
						this.setAnimation(this.seqJumpA);

						break;

					case 5:
						this.mirrored = false;
						this.setAnimation(this.seqStandC);

						break;
					case 2:
						this.mirrored = false;
						this.setAnimation(this.seqStandB);

						break;
					case 16:
						this.mirrored = false;
						this.setAnimation(this.seqAttackA);

						break;
					case 17:
						this.mirrored = false;
						this.setAnimation(this.seqFallA);

						break;
					case 20:
						this.mirrored = true;
						this.setAnimation(this.seqHurtA);

						break;
					case 23:
						this.mirrored = true;
						this.setAnimation(this.seqSpecialB);

						break;

					case 24:
						this.mirrored = false;
						this.setAnimation(this.seqSpecialB);

						break;
					case 29:
						this.mirrored = false;
						this.setAnimation(this.seqDefendA);

						break;
					case 22:
						this.mirrored = false;
						this.setAnimation(this.seqSpecialA);
						break;

					case 21:
						this.mirrored = false;
						this.setAnimation(this.seqSpecialC);

						break;

					case 31:
						this.mirrored = true;
						this.setAnimation(this.seqGuardB);

						break;

					case 32:
						this.mirrored = false;
						this.setAnimation(this.seqGuardB);

						break;

					case 30:
						this.mirrored = false;
						this.setAnimation(this.seqGuardA);

						break;

					case 36:
						this.mirrored = false;
						this.setAnimation(this.seqDeathC);

						break;
					case 33:
						this.mirrored = false;
						this.setAnimation(this.seqDeathA);

						break;
					case 34:
						this.mirrored = false;
						this.setAnimation(this.seqDeathD);

						break;
					case 35:
						this.mirrored = false;
						this.setAnimation(this.seqDeathB);

						break;
					case 37:
						this.mirrored = true;
						this.setAnimation(this.seqDeathB);

						break;
					case 38:
						this.mirrored = false;
						this.setAnimation(this.seqRollA);

						break;
					case 39:
						this.mirrored = false;
						this.setAnimation(this.seqSwimA);

						break;
					case 40:
						this.mirrored = true;
						this.setAnimation(this.seqSwimB);

						break;
					case 41:
						this.mirrored = false;
						this.setAnimation(this.seqSwimB);

						break;
					case 50:
						this.mirrored = false;
						this.setAnimation(this.seqFinish);

						break;
					case 46:
						this.mirrored = false;
						this.setAnimation(this.seqFlyA);

						break;
					case 49:
						this.mirrored = false;
						this.setAnimation(this.seqSleep);

						break;
					case 48:
						this.mirrored = true;
						this.setAnimation(this.seqSleep);

						break;

					case 47:
						this.mirrored = false;
						this.setAnimation(this.seqTaunt);

						break;

					case 15:
						this.mirrored = false;
						this.setAnimation(this.seqJumpA);

						break;

					case 3:
						this.mirrored = true;
						this.setAnimation(this.seqStandA);

						break;

					case 4:
						this.mirrored = false;
						this.setAnimation(this.seqTurn);

						break;
				}

				break;
		}
	}

	/**
	 * 变换最新的画面检索
	 * @param animIndex
	 */
	public final void setAnimation(int animIndex)
	{
		// Re-selecting the current index leaves playback running instead of restarting it, so
		// updateSequence can run every tick without freezing the animation on frame 0.
		if (this.animIndex != animIndex)
		{
			this.animIndex = ((short) (animIndex));
			this.frameIndex = 0;
			this.frameTick = 0;
			this.animationEnded = false;
		}
	}

	/**
	 * 设置优先级
	 * @param priority
	 */
	public final void setPriority(int priority)
	{
		this.priority = ((byte) priority);
	}

	/**
	 * 动画是否已播放完一轮
	 */
	public boolean animationEnded = false;

	/**
	 * 画面播放
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void drawAt(Graphics g, int x, int y)
	{
		// The frame is drawn before timing advances, so the frame chosen on one call appears on
		// the next call.
		Anim.draw(g, this.images, this.animation, this.getFrame(), x, y, this.mirrored, this.flippedY);

		if (this.waitTicks > 0)
		{
			this.waitTicks -= 1;
		}
		// The check is not an else, so a call that lowers waitTicks from 1 to 0 also advances in
		// that same call.
		if (this.waitTicks == 0)
		{
			// animationEnded is true only for the call in which the loop wraps to frame 0.
			this.animationEnded = this.advanceFrame();
		}
	}

	/**
	 * 目前画面已停留的次数
	 */
	private short frameTick = 0;

	/**
	 * 推进画面, 动画播放完一轮时返回 true
	 * @return
	 */
	public final boolean advanceFrame()
	{
		// A frame with duration d stays for d+1 ticks. For example, with d = 2, ticks 1 and 2 keep
		// the frame and tick 3 moves to the next one and resets the count.
		this.frameTick += 1;

		boolean ended = false;

		if (this.frameTick > this.animation.durations[this.animIndex][this.frameIndex])
		{
			this.frameIndex += 1;

			this.frameTick = 0;

			// Past the last frame, playback wraps to frame 0 and reports one completed loop.
			if (this.frameIndex >= this.animation.frames[this.animIndex].length)
			{
				this.frameIndex = 0;
				ended = true;
			}
		}
		return ended;
	}

	/**
	 * Parallel to messageLines: entry i holds the bit mask that produced message i. showChoice
	 * compares against these masks to avoid queuing the same choice twice.
	 */
	Vector choiceMasks = new Vector();

	/**
	 * Each entry is a String[] of wrapped lines. Entry 0 is the one drawMessage shows.
	 */
	Vector messageLines = new Vector();

	/**
	 * Counts drawMessage calls for the head message. It resets after passing 30, so it stays
	 * within byte range.
	 */
	byte messageTimer = 0;

	/**
	 * While set, new messages are refused, the head message is never removed, and the box is kept
	 * inside the screen.
	 */
	boolean locked = false;

	public byte seqFlyA = 35;

	public byte seqRollA = 29;

	public byte seqCrawlA = 5;

	public byte seqAttackA = 12;

	/**
	 * While set, new messages are refused. drawMessage clears it and sets GameState.inputEnabled
	 * when the head message expires.
	 */
	boolean waitingForClose = false;

	public byte seqSwimB = 31;

	public static Image[] sharedImages = null;

	public byte seqFallA = 13;

	public byte seqTaunt = 36;

	public byte seqGuardA = 23;

	public byte seqGuardB = 24;

	public byte seqSpecialA = 17;

	public byte seqSpecialB = 18;

	public byte seqSpecialC = 16;

	public byte seqSwimA = 30;

	public byte seqHurtA = 15;

	public byte seqHurtB = 14;

	public byte seqSleep = 37;

	public byte seqDeathA = 25;

	public byte seqDeathB = 28;

	public byte seqDeathC = 27;

	public byte seqFinish = 38;

	public byte seqStandC = 4;

	public static Anim[] animationsA = new Anim[11];

	public static Image[][] imagesA = new Image[11][];

	public static Anim[] animationsB = new Anim[13];

	public static Image[][] imagesB = new Image[13][];

	public static Anim[] animationsC = new Anim[5];

	public static Image[][] imagesC = new Image[5][];

	/**
	 * Row of Monster.stats for this actor. It supplies the chance values in showChoice and the
	 * type passed to messageLift.
	 */
	int stageIndex;

	/**
	 * Display information
	 * 
	 * @param index
	 * @param closeAfter
	 */
	public final void showMessage(short index, boolean closeAfter)
	{
		if (this.waitingForClose || this.locked)
		{
			return;
		}
		// The mask records the single message index; for example, index 3 gives mask 8. The mask
		// is queued alongside the text.
		long mask = 1L << index;

		// Any queued messages are discarded, so this message replaces whatever was showing and
		// starts with a fresh timer.
		this.choiceMasks.removeAllElements();
		this.messageLines.removeAllElements();
		this.messageTimer = 0;
		this.addMessageLine(index, mask);
	}

	private void addMessageLine(short index, long mask)
	{
		if (this.waitingForClose || this.locked)
		{
			return;
		}

		// Wraps the text to the 240-pixel screen width. The lines and the mask are appended as a
		// pair so the two vectors keep the same length and order.
		String[] lines = TankFightCanvas.wrapText(Draw.messages[index], 240);

		this.messageLines.addElement(lines);

		Long maskLong = new Long(mask);

		this.choiceMasks.addElement(maskLong);
	}

	/**
	 * Display one message picked at random from a bit mask
	 * 
	 * @param mask
	 *            Bit mask of the candidate message indices
	 * @param closeAfter
	 * @param selectedIndex
	 */
	public final void showChoice(long mask, boolean closeAfter, byte selectedIndex)
	{
		if (this.waitingForClose || this.locked)
		{
			return;
		}
		// A mask of -1 has every bit set and is rejected outright.
		if (mask == -1)
		{
			return;
		}

		// Gate by a per-stage chance value; selectedIndex picks the column starting at 20.
		if (!TankFightCanvas.chance(Monster.stats[this.stageIndex][20 + selectedIndex]))
		{
			return;
		}

		long original = mask;

		// A choice built from the same mask that is already queued is not restarted.
		for (byte i = 0; i < this.choiceMasks.size(); i = ((byte) (i + 1)))
		{
			Long longMask;

			if ((longMask = (Long) this.choiceMasks.elementAt(i)).longValue() == mask)
			{
				return;
			}
		}

		this.choiceMasks.removeAllElements();
		this.messageLines.removeAllElements();
		this.messageTimer = 0;

		byte optionCount = 0;
		short[] options = new short[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1 };

		// Collects the index of each set bit, lowest first, scanning up to the number of messages.
		// For example, mask 10 (binary 1010) yields options {1, 3} and optionCount 2.
		for (short i = 0; i < Draw.messages.length; i = ((short) (i + 1)))
		{
			if ((mask & 1) == 1)
			{
				options[(optionCount++)] = i;
			}
			mask >>= 1;
		}

		// With several candidates one is picked at random. The original mask is queued, not the
		// picked index, so the duplicate check above matches on the whole set.
		if (optionCount > 1)
		{
			this.addMessageLine(
					options[TankFightCanvas.randomInt(0, optionCount - 1)],
					original);
		}
		else if (optionCount == 1)
		{
			this.addMessageLine(options[0], original);
		}
	}

	private static int messageLift(int characterType)
	{
		// Vertical lift in pixels of the box above the actor, by character type. Listed types -1
		// through 14 give 80, and any other type gives -1.
		switch (characterType)
		{
			case -1:
				return 80;
			case 0:
				return 80;
			case 1:
				return 80;
			case 2:
				return 80;
			case 3:
				return 80;
			case 4:
				return 80;
			case 5:
				return 80;
			case 6:
				return 80;
			case 7:
				return 80;
			case 8:
				return 80;
			case 9:
				return 80;
			case 10:
				return 80;
			case 11:
				return 80;
			case 12:
				return 80;
			case 13:
				return 80;
			case 14:
				return 80;
		}
		return -1;
	}

	public void drawMessage(Graphics g)
	{
		if (this.messageLines.size() == 0)
		{
			return;
		}
		this.messageTimer = ((byte) (this.messageTimer + 1));

		// Converts world x to screen x; the text is centred on this value.
		int messageX = this.x - Camera.cameraX;
		int messageYOffset = 0;

		String[] lines = (String[]) this.messageLines.elementAt(0);

		if (this.locked)
		{
			// When locked, the centre is clamped into [3w, 240-3w], where w is the width of one
			// wide glyph, so the 6w-wide box fits the 240-pixel screen.
			if (messageX < TankFightCanvas.getFontWidth("正") * 3)
			{
				messageX = TankFightCanvas.getFontWidth("正") * 3;
			}
			else if (messageX > 240 - TankFightCanvas.getFontWidth("正") * 3)
			{
				messageX = 240
						- TankFightCanvas.getFontWidth("正") * 3;
			}

			// The top line sits at the screen-space y minus the lift, minus 10, minus (n-1) line
			// heights. If that is above 0, messageYOffset takes the negative amount so that
			// subtracting it moves the box down. For example, screen y 60, lift 80, 2 lines of 12
			// pixels gives 60-80-10-12 = -42, and the top lands at 0.
			if (this.y - Camera.cameraY - messageLift(Monster.stats[this.stageIndex][6]) - 10
					- (lines.length - 1) * TankFightCanvas.getFontHeight() < 0)
			{
				messageYOffset = this.y - Camera.cameraY
						- messageLift(Monster.stats[this.stageIndex][6]) - 10
						- (lines.length - 1) * TankFightCanvas.getFontHeight();
			}

			g.setColor(0);
			g.drawRect(
					messageX - TankFightCanvas.getFontWidth("正") * 3,
					this.y
							- Camera.cameraY
							- messageLift(Monster.stats[this.stageIndex][6])
							- 10
							- (lines.length - 1)
							* TankFightCanvas.getFontHeight() - messageYOffset
							- 10, TankFightCanvas.getFontWidth("正") * 6, lines.length
							* TankFightCanvas.getFontHeight() + 20);
			
			// Clipping one pixel inside the border lets the full-screen fillRect paint only the
			// box interior, leaving the black outline intact.
			g.setClip(
					messageX - TankFightCanvas.getFontWidth("正") * 3 + 1,
					this.y
							- Camera.cameraY
							- messageLift(Monster.stats[this.stageIndex][6])
							- 10
							- (lines.length - 1)
							* TankFightCanvas.getFontHeight() - messageYOffset
							- 10 + 1, TankFightCanvas.getFontWidth("正") * 6 - 2,
					lines.length * TankFightCanvas.getFontHeight() + 20 - 2);
			
			g.setColor(8028512);
			g.fillRect(0, 0, 240,
					320);

		}
		else
		{
			g.setColor(0);
			g.drawRect(
					messageX - TankFightCanvas.getFontWidth("正") * 3,
					this.y
							- Camera.cameraY
							- messageLift(Monster.stats[this.stageIndex][6])
							- 10
							- (lines.length - 1)
							* TankFightCanvas.getFontHeight() - 10, TankFightCanvas.getFontWidth("正") * 6,
					lines.length * TankFightCanvas.getFontHeight() + 20);
			g.setClip(
					messageX - TankFightCanvas.getFontWidth("正") * 3 + 1,
					this.y
							- Camera.cameraY
							- messageLift(Monster.stats[this.stageIndex][6])
							- 10
							- (lines.length - 1)
							* TankFightCanvas.getFontHeight() - 10 + 1, TankFightCanvas.getFontWidth("正") * 6 - 2,
					lines.length * TankFightCanvas.getFontHeight() + 20 - 2);
			g.setColor(8028512);
			g.fillRect(0, 0, 240,
					320);
		}
		// Restores the full-screen clip before drawing text, which must not be cut by the box
		// clip.
		TankFightCanvas.clipFullScreen(g);

		g.setColor(16777215);

		for (int i = lines.length - 1; i >= 0; i--)
		{
			g.drawString(lines[i], messageX, this.y - Camera.cameraY
					- messageLift(Monster.stats[this.stageIndex][6]) - 10
					- (lines.length - 1 - i) * TankFightCanvas.getFontHeight()
					- messageYOffset, 17);
		}
		// After 31 draws the head message expires. A locked actor only resets the timer, so its
		// message stays until it is unlocked.
		if (this.messageTimer > 30)
		{
			if (!this.locked)
			{
				if (this.waitingForClose)
				{
					GameState.inputEnabled = true;

					this.waitingForClose = false;
				}

				this.messageLines.removeElementAt(0);
				this.choiceMasks.removeElementAt(0);
			}
			this.messageTimer = 0;
		}
	}

}
