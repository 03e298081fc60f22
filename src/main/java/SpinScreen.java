/*
 * Runs a picture-selection screen with five slots: four pictures and a centre slot. Its timed
 * transitions are a curtain that drops to uncover one picture full-screen and rises to close it
 * again. The centre slot opens a warping texture scroller. All state is static: paint advances one
 * frame per call, handleKey switches states, and frameCounter counts down each timed transition.
 * Images come from ResourceCache by numeric slot and are flagged, loaded or released as the mode
 * changes. Sparks around the selection live in particleData and move only while the wheel is
 * drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpinScreen implements GameConstants {
	/**
	 * Slots 0 to 3 hold pictures, while slotReady and layoutOffsets carry a fifth entry for the
	 * centre slot QUEUED_SLOT.
	 */
	private static final int SLOT_COUNT = 4;
	private static final int STATE_IDLE = 0;
	private static final int STATE_AIMING = 1;
	private static final int STATE_SPINNING = 2;
	private static final int STATE_UNSCRATCHED = 3;
	private static final int STATE_SCRATCHING = 4;
	private static final int STATE_CLEARING = 5;
	private static final int STATE_SCROLLER = 6;

	private static final int ACTION_START_GAME = -1;
	private static final int ACTION_SHOW_INSTRUCTIONS = 2;

	/**
	 * Frames in the curtain animations; paint divides by it to turn frameCounter into a position.
	 */
	private static final int SPIN_FRAMES = 20;
	private static final int QUEUED_SLOT = 4;

	/**
	 * Spark lifespan in frames, which also equals the 18 five-int records in each 90-int
	 * particleData row.
	 */
	private static final int PARTICLE_CAPACITY = 18;

	public static int selectedIndex;
	public static int state;
	public static int frameCounter;
	public static int tickCount;
	public static int pendingAction;

	public static int angleCounter;
	public static int animFrame;

	public static int[] sourcePixels;
	public static int[] frameBuffer;
	public static int scrollPhase;
	public static int wavePhase;
	public static int stripePhase;
	public static int imageIndex;
	public static int drift;
	public static int flashFrame;
	public static int offsetX;
	public static int offsetY;
	public static boolean frameReady;
	public static int verticalOffset;
	public static int horizontalOffset;

	public static boolean actionQueued;
	public static int[] waveOffsets;
	public static int[][] particleData;
	public static boolean[] slotReady;

	/**
	 * Top-left x, y pairs for slots 0 to 4: slots 1 and 2 sit on top, 0 and 3 below, and 4 in the
	 * centre, and handleKey's navigation follows these positions.
	 */
	public static final int[] layoutOffsets = {18, 136, 18, 8, 111, 8, 111, 136, 64, 71};

	/**
	 * Flags image slots 56 to 60, which paint draws as frame pieces and blinking hints, then
	 * resets the cache.
	 */
	public static void loadResources() throws Exception {
		ResourceCache.setSlotFlags(56, 2);
		ResourceCache.setSlotFlags(57, 2);
		ResourceCache.setSlotFlags(58, 2);
		ResourceCache.setSlotFlags(60, 2);
		ResourceCache.setSlotFlags(59, 2);
		ResourceCache.reset();
	}

	/**
	 * Builds the locked variant of each picture only when LOCKED_PICTURES is empty. It tints a
	 * copy of the cached bytes, so the source array stays unchanged, and decodes the copy into
	 * LOCKED_PICTURES + i. In scroller state the scroller's buffers are loaded too.
	 */
	public static void initResources() throws Exception {
		ResourceCache.setSlotFlags(2, 2);
		ResourceCache.setSlotFlagRange(1048624, 1);
		ResourceCache.reset();
		ResourceCache.collectGarbage();

		if (ResourceCache.isEmpty(LOCKED_PICTURES)) {
			int i = SLOT_COUNT;
			while (--i >= 0) {
				byte[] source = ResourceCache.getBytes(48 + i);
				ResourceCache.getObject(48 + i);
				byte[] buffer = new byte[source.length];
				System.arraycopy(source, 0, buffer, 0, source.length);
				PngEncoder.applyTint(buffer, 0, 128);
				ResourceCache.setObject(LOCKED_PICTURES + i, Image.createImage(buffer, 0, buffer.length));
			}

			ResourceCache.orSlotFlagRange(196656, 1);
			ResourceCache.reset();
		}

		if (state == STATE_SCROLLER) {
			loadPixels();
		}
	}

	public static void releaseImages() {
		ResourceCache.orSlotFlagRange(1048624, 3);
		ResourceCache.orSlotFlagRange(LOCKED_PICTURES, 3);
	}

	/**
	 * Stores the action for runPendingAction and resets sparks. The centre slot becomes ready only
	 * when all four pictures are ready. Origin 4 reopens the scroller; any other origin opens the
	 * wheel.
	 */
	public static void scheduleAction(int action,  int origin) throws Exception {
		pendingAction = action;
		clearParticles();
		slotReady[QUEUED_SLOT] = true;

		int i = -1;
		while (++i < SLOT_COUNT) {
			if (!slotReady[i]) {
				slotReady[QUEUED_SLOT] = false;
			}
		}

		GameCanvas.currentMode = -3;
		state = origin == 4 ? STATE_SCROLLER : STATE_IDLE;
	}

	/**
	 * -1 returns to the game: it stops music, saves state, resumes the previous screen and flags
	 * this screen's images for release before the cache resets. 2 opens RippleScreen's menu, and
	 * any other value does nothing.
	 */
	public static void runPendingAction() throws Exception {
		switch (pendingAction) {
		case ACTION_START_GAME:
			App.stopMusic();
			GameCanvas.saveState();
			actionQueued = true;
			GameCanvas.currentMode = GameCanvas.ctlScreen = GameCanvas.prevScreen;
			GameCanvas.inGame = true;
			ResourceCache.setSlotFlags(69, 2);
			ResourceCache.setSlotFlagRange(458886, 2);
			ResourceCache.orSlotFlag(2, 2);
			releaseImages();
			ResourceCache.reset();
			break;

		case ACTION_SHOW_INSTRUCTIONS:
			RippleScreen.showMenu(false);
			break;

		default:
			break;
		}
	}

	public static void paint(Graphics graphics) throws Exception {
		if (!GameCanvas.pictureShown) {
			App.playSound(0);
		}

		RippleScreen.hintVisible = false;
		int xOffset = 0;
		int yOffset = 0;
		// Kept only while uncovered and already loaded, so the first uncovered frame comes from
		// the load in STATE_SCRATCHING.
		Image etching = state == STATE_UNSCRATCHED && ResourceCache.isLoaded(196673 + selectedIndex) ? ResourceCache.getImage(196673 + selectedIndex) : null;
		byte[] sine = ResourceCache.getBytes(9);

		switch (state) {
		default:
			break;

		// No break: once its countdown ends, the aiming state also draws the wheel like idle.
		case STATE_AIMING:
			if (frameCounter-- == 0) {
				beginSpin();
			}

		case STATE_IDLE:
			RippleScreen.hintVisible = true;
			// Offsets of 1 hide the frame images below, which draw only at 0 or less.
			xOffset = yOffset = 1;
			drawWheel(graphics);
			break;

		case STATE_SPINNING: {
			xOffset = yOffset = 1;
			int x = 176;
			while (--x >= 0) {
				graphics.setColor(0);
				// The curtain edge drops as frameCounter falls: at 20 it is 244 - 264 = -20, at 0
				// it is 244, and two table terms of up to 15 px each ripple it.
				int y = 244 - frameCounter * 264 / SPIN_FRAMES
						+ sine[frameCounter * SPIN_FRAMES + x * 3 & 255] * 15 / 127
						+ sine[x * 7 & 255] * 15 / 127;
				graphics.drawLine(x, y, x, 0);
				graphics.setColor(16776960);
				graphics.drawLine(x, y, x, y + 2);
			}

			// Frames 11 to 4 slide image 58 down, with xOffset serving as its y: 11 gives -16 and
			// 4 gives -2. Frames 3 to 0 bring the side images in from 12 px past each edge.
			if (frameCounter <= 11) {
				if (frameCounter > 3) {
					xOffset = (frameCounter - 3) * -16 / 8;
				}
				else {
					xOffset = 0;
					yOffset = frameCounter * -12 / 3;
				}
			}

			if (frameCounter > 0) {
				frameCounter--;
				break;
			}
			// frameCounter is already 0 here, so the next STATE_SCRATCHING paint loads at once.
			state = STATE_SCRATCHING;
			break;
		}

		// Shows black until frameCounter passes 0. It then releases all full-screen pictures,
		// flags only the selected one and resets the cache so getImage returns it.
		case STATE_SCRATCHING:
			if (frameCounter-- == 0) {
				ResourceCache.orSlotFlagRange(458886, 2);
				GameCanvas.flush();
				ResourceCache.orSlotFlagRange(196673, 2);
				ResourceCache.setSlotFlags(196673 + selectedIndex, 2);
				ResourceCache.reset();
				etching = ResourceCache.getImage(196673 + selectedIndex);
				state = STATE_UNSCRATCHED;
			}
			else {
				etching = null;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
			}
			break;

		case STATE_UNSCRATCHED:
			if (GameCanvas.pictureShown) {
				App.playSound(0);
			}

			RippleScreen.hintVisible = true;
			break;

		// The black band moves down, uncovering from the top: clearHeight grows from 254 - 304 =
		// -50 at frame 20 to 254 at frame 0, and only the area above it shows content.
		case STATE_CLEARING: {
			ResourceCache.orSlotFlagRange(196673, 2);
			etching = null;
			xOffset = yOffset = 1;
			clearParticles();

			if (frameCounter-- == 0) {
				ResourceCache.reset();
				state = STATE_IDLE;
				if (GameCanvas.pictureShown) {
					App.stopMusic();
				}

				GameCanvas.pictureShown = false;
				break;
			}

			int clearHeight = 254 - frameCounter * 304 / SPIN_FRAMES;
			graphics.setClip(0, 0, 176, clearHeight);
			if (GameCanvas.pictureShown) {
				graphics.drawImage(GameCanvas.offImage, 0, 0, 0);
			}
			else {
				drawWheel(graphics);
			}

			graphics.setClip(0, 0, 176, 204);
			int x = 176;
			while (--x >= 0) {
				graphics.setColor(0);
				int top = clearHeight + 20 + sine[frameCounter * SPIN_FRAMES + x * 3 & 255] * 15 / 127
						+ sine[x * 7 & 255] * 15 / 127;
				graphics.drawLine(x, top, x, top - 40);
				graphics.setColor(16776960);
				graphics.drawLine(x, top, x, top + 2);
			}
			break;
		}

		// The scroller fills the screen itself, so the frame images and hints below are skipped.
		case STATE_SCROLLER:
			drawScroller(graphics);
			return;
		}

		if (etching != null) {
			graphics.drawImage(etching, 12, 16, 0);
		}

		if (xOffset <= 0) {
			graphics.drawImage(ResourceCache.getImage(58), 0, xOffset, 0);
		}

		if (yOffset <= 0) {
			graphics.drawImage(ResourceCache.getImage(56), yOffset, 16, 0);
			graphics.drawImage(ResourceCache.getImage(57), 164 - yOffset, 16, 0);
		}

		// Hints blink every 500 ms while a picture is uncovered, each only past its offset
		// threshold.
		if (state == STATE_UNSCRATCHED && (System.currentTimeMillis() / 500L & 1L) != 0L) {
			if (horizontalOffset < 0) {
				graphics.drawImage(ResourceCache.getImage(6), 165, 98, 0);
			}

			if (horizontalOffset > 0) {
				graphics.drawImage(ResourceCache.getImage(5), 3, 98, 0);
			}

			if (verticalOffset > 0) {
				graphics.drawImage(ResourceCache.getImage(59), 84, 3, 0);
			}

			if (verticalOffset < -8) {
				graphics.drawImage(ResourceCache.getImage(60), 84, 193, 0);
			}
		}
	}

	/**
	 * Any selectedIndex with no matching slot leaves the spark origin at -255, off screen.
	 */
	public static void drawWheel(Graphics graphics) {
		graphics.drawImage(ResourceCache.getImage(2), 0, 0, 0);
		int offset = 0;
		int highlightX = -255;
		int highlightY = -255;
		tickCount++;
		int sway = Math.abs(tickCount % 12 - 6);
		int slot = -1;

		while (++slot < SLOT_COUNT + 1) {
			int x = layoutOffsets[offset++];
			int y = layoutOffsets[offset++];
			drawSlot(graphics, slot, x, y, slotReady[slot]);
			if (!slotReady[slot] && slot != QUEUED_SLOT) {
				// 40 + 4 - 15 and 44 + 9 - 15 put the lock 29 px right and 38 px below the slot
				// corner.
				graphics.drawImage(
						ResourceCache.getImage(55), x + 40 + 4 - 15,
						y + 44 + 9 - 15, 0);
			}

			if (slot == selectedIndex) {
				highlightX = x;
				highlightY = y;
			}
		}

		if (state != STATE_CLEARING) {
			drawParticles(graphics, highlightX + 3, highlightY + 8, sway);
		}
	}

	public static void clearParticles() {
		int i = particleData[0].length;

		while (--i >= 0) {
			// A life of 0 marks a free record, so zeroing both rows ends every spark.
			particleData[0][i] = particleData[1][i] = 0;
		}
	}

	/**
	 * Two stars circle a 42 by 46 box around the selection. Each call moves them 3 perimeter
	 * steps, ages each live spark one frame and spawns at most one new spark per star.
	 */
	public static void drawParticles(Graphics graphics, int x, int y, int sway) {
		x -= 5;
		y -= 5;
		angleCounter += 3;
		animFrame++;

		for (int variant = -1; ++variant < 2;) {
			int[] particleSet = particleData[variant];
			int starX = packedOffset();
			int starY = starX >>> 16;
			starX &= 65535;

			// Mirroring through the box centre puts the second star half a lap, 88 steps, from the
			// first.
			if (variant == 1) {
				starY = 46 - starY;
				starX = 42 - starX;
			}

			starX += x;
			starY += y;
			// Bit 2 of animFrame swaps the star image every 4 frames.
			graphics.drawImage(
					ResourceCache.getImage(196669 + ((animFrame & 4) == 0 ? 3 : 2)), starX, starY, 0);
			int spawned = 0;

			// Each spark takes five ints, read downwards: remaining life, dx, dy, x, y.
			for (int slot = particleSet.length - 1; slot > 0;) {
				int life;
				if ((life = particleSet[slot]) != 0) {
					life--;
					particleSet[slot] = life;
					// Displacement grows with age: dx 20 gives 10 px at life 9 and 20 px at life
					// 0.
					int dx = particleSet[slot - 1] * (PARTICLE_CAPACITY - life) / PARTICLE_CAPACITY;
					int dy = particleSet[slot - 2] * (PARTICLE_CAPACITY - life) / PARTICLE_CAPACITY;
					int xx = particleSet[slot - 3] + dx;
					// The stored y gains (18 - life) / 14, which stays 0 until life reaches 4, so
					// sparks sink only in their last frames.
					int yy = (particleSet[slot - 4] += (PARTICLE_CAPACITY - life) / 14) + dy;
					slot -= 5;
					// Life 9 to 17 gives image offset 1, and life 0 to 8 gives 0.
					int frame = 2 * life / PARTICLE_CAPACITY;
					graphics.drawImage(ResourceCache.getImage(196669 + frame), xx, yy, 0);
				}
				else if (spawned == 0) {
					spawned = 1;
					particleSet[slot] = PARTICLE_CAPACITY;
					particleSet[slot - 1] = PngEncoder.nextRandom(40) - 20;
					particleSet[slot - 2] = PngEncoder.nextRandom(40) - 20;
					particleSet[slot - 3] = starX;
					particleSet[slot - 4] = starY;
					slot -= 5;
				}
				else {
					slot -= 5;
				}
			}
		}
	}

	// Position along the frame border, packed as y << 16 | x.
	public static int packedOffset() {
		// Walks the 176-step perimeter: the top edge for 0 to 41, x 42 for 42 to 87, y 46 for 88
		// to 129 and x 0 for 130 to 175. For example, pos 100 gives x 42 - 12 = 30 and y 46.
		int pos = angleCounter % 176;
		int x = pos < 42 ? pos : (pos < 88 ? 42 : (pos < 130 ? 42 - (pos - 42 - 46) : 0));
		int y = pos < 42 ? 0 : (pos < 88 ? pos - 42 : (pos < 130 ? 46 : 46 - (pos - 84 - 46)));
		return (y << 16) | x;
	}

	/**
	 * The picture sits 4 px right and 9 px down inside the slot frame, and the centre slot uses
	 * its own pair, 52 and 53.
	 */
	public static void drawSlot(Graphics graphics, int slot, int x, int y, boolean ready) {
		graphics.drawImage(ResourceCache.getImage(54), x, y, 0);
		Image picture = ResourceCache.getImage(slot == QUEUED_SLOT ? 52 : 48 + slot);
		Image locked = ResourceCache.getImage(
				slot == QUEUED_SLOT ? 53 : LOCKED_PICTURES + slot);
		x += 4;
		y += 9;
		graphics.drawImage(ready ? picture : locked, x, y, 0);
	}

	public static void beginSpin() {
		state = STATE_SPINNING;
		frameCounter = SPIN_FRAMES;
	}

	/**
	 * During timed states any key zeroes frameCounter, ending the countdown on the next paint.
	 */
	public static void handleKey(int key) throws Exception {
		switch (state) {
		default:
			break;

		case STATE_IDLE:
			switch (key) {
			// Key 1 moves top-left to bottom-left, top-right to bottom-right, the bottom row to
			// the centre and the centre to top-left.
			case 1:
				switch (selectedIndex) {
				case 0:
				case 3:
					selectedIndex = QUEUED_SLOT;
					return;

				case 1:
					selectedIndex = 0;
					return;

				case 2:
					selectedIndex = 3;
					return;

				case QUEUED_SLOT:
					selectedIndex = 1;
					return;

				default:
					return;
				}

			// Swaps between the left and right columns; the centre keeps its place.
			case 2:
			case 5:
				switch (selectedIndex) {
				case 0:
					selectedIndex = 3;
					return;

				case 1:
					selectedIndex = 2;
					return;

				case 2:
					selectedIndex = 1;
					return;

				case 3:
					selectedIndex = 0;
					return;

				default:
					return;
				}

			// Runs the reverse cycle: the bottom row goes up, the top row to the centre and the
			// centre to bottom-left.
			case 6:
				switch (selectedIndex) {
				case 0:
					selectedIndex = 1;
					return;

				case QUEUED_SLOT:
					selectedIndex = 0;
					return;

				default:
					return;

				case 1:
				case 2:
					selectedIndex = QUEUED_SLOT;
					return;

				case 3:
					selectedIndex = 2;
					return;
				}

			case 8:
				// Only a ready slot responds: the centre opens the scroller and the others start
				// the spin.
				if (selectedIndex < 0) {
					runPendingAction();
					return;
				}
				else if (slotReady[selectedIndex]) {
					if (selectedIndex == QUEUED_SLOT) {
						loadPixels();
						state = STATE_SCROLLER;
					}
					else {
						beginSpin();
					}
				}
				return;

			case 13:
				runPendingAction();
				return;

			default:
				return;
			}

		case STATE_AIMING:
			frameCounter = 0;
			return;

		case STATE_SPINNING:
		case STATE_CLEARING:
			frameCounter = 0;
			return;

		case STATE_UNSCRATCHED:
			int delta = 0;

			// Key 5 sets delta 1 and then falls through to the break.
			switch (key) {
			case 2:
				delta = 3;
				break;

			case 5:
				delta = 1;
			default:
				break;

			case 8:
				frameCounter = SPIN_FRAMES;
				state = STATE_CLEARING;
				break;

			case 13:
				frameCounter = SPIN_FRAMES;
				state = STATE_CLEARING;
				break;
			}

			// Steps by 1, or by 3 (one back, mod 4), to a ready picture in at most five tries. For
			// example, from slot 0 with only slots 0 and 2 ready, delta 1 reaches 2. The result
			// stays below SLOT_COUNT, and with no other ready picture nothing changes.
			if (delta != 0) {
				int next = selectedIndex;
				int i = SLOT_COUNT + 1;

				while (--i >= 0) {
					next = (next + delta) % SLOT_COUNT;
					if (slotReady[next]) {
						break;
					}
				}

				if (selectedIndex != next && slotReady[next]) {
					selectedIndex = next;
					// A frameCounter of 1 shows one black frame before the new picture loads.
					frameCounter = 1;
					state = STATE_SCRATCHING;
				}
			}

			return;

		case STATE_SCROLLER:
			handleBack(key);
		}
	}

	/**
	 * Frees the wheel pictures, changes cache flags and copies picture 48's 40 by 44 pixels.
	 * Failures are only printed.
	 */
	public static void loadPixels() throws Exception {
		releaseImages();
		ResourceCache.setSlotFlagRange(196656, 2);
		ResourceCache.reset();
		ResourceCache.collectGarbage();
		wavePhase = 128;
		scrollPhase = 0;

		try {
			// 1760 pixels plus the width and height in the last two entries.
			sourcePixels = new int[1762];
			// 204 * 88 equals 102 rows of 176, the height drawn per pass.
			frameBuffer = new int[204 * 88];
			ResourceCache.getImage(48).getRGB(sourcePixels, 0, 40, 0, 0, 40, 44);
			sourcePixels[sourcePixels.length - 2] = 40;
			sourcePixels[sourcePixels.length - 1] = 44;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void releaseBuffers() {
		frameBuffer = null;
		sourcePixels = null;
		ResourceCache.collectGarbage();
	}

	/**
	 * Each frame writes every second column of every second row. stripePhase picks which quarter
	 * of the 2 by 2 lattice: yOrigin sets the column parity and xOrigin starts one row earlier, so
	 * four frames cover every pixel.
	 */
	public static void drawScroller(Graphics graphics) {
		RippleScreen.hintVisible = true;
		int stripes = 4;
		stripePhase = ++stripePhase % stripes;
		if (frameReady && ++flashFrame == 12) {
			flashFrame = 0;
			frameReady = false;
		}

		// Speed falls from 80 to 0 and back over 160 frames, and at 0 drift is re-rolled and the
		// next picture is copied in.
		int speed = Math.abs(++scrollPhase % 160 - 80);
		if (speed == 0) {
			try {
				drift = BlackjackGame.nextRandom() % 6 - 3;
				ResourceCache.getImage(48 + ++imageIndex % 4).getRGB(sourcePixels, 0, 40, 0, 0, 40, 44);
				frameReady = true;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		int wave = Math.abs(++wavePhase % 512 - 256) - 128;
		// offsetX reads 64 entries after offsetY, a quarter of the 256-entry wrap.
		offsetY = speed * ResourceCache.getBytes(9)[wave + 128 & 255] / 12;
		offsetX = speed * ResourceCache.getBytes(9)[wave + 192 & 255] / 12;
		int pos;
		int xOffset = -offsetX * 88;
		int yOffset = offsetY * 102;
		int xOrigin = stripePhase % 2 == 1 ? 0 : -1;
		int yOrigin = stripePhase != 1 && stripePhase != 2 ? -2 : -1;
		int stride = waveOffsets[stripePhase];
		int screenHeight = -1;

		while (++screenHeight < 2) {
			pos = yOrigin + xOrigin * 176;

			while (pos < 17600) {
				offsetX += drift;
				offsetY += drift;
				int ox = yOffset;
				int oy = xOffset;
				pos += 176;

				for (int x = yOrigin; (x += 2) < 176;) {
					// Coordinates carry 11 fractional bits. Adding 450560, which is 256 * 1760,
					// leaves the index unchanged modulo 1760 but lifts negative sums down to
					// -450560 to positive, so the picture tiles in every direction.
					frameBuffer[pos += 2] = sourcePixels[(((xOffset += offsetX) >> 11) + ((yOffset += offsetY) >> 11) % 44 * 40 + 450560) % 1760];
					frameBuffer[pos + stride] = 0;
				}

				// The next row starts one vector (offsetY, -offsetX) on, perpendicular to the
				// column step, which makes a rotated, scaled grid that per-row drift bends.
				xOffset = oy + offsetY;
				yOffset = ox - offsetX;
			}

			// Both passes draw the same buffer, at y 0 and then 102, and the second pass continues
			// the texture walk.
			GameCanvas.drawRgbClipped(graphics, frameBuffer, 0, 176, 0, screenHeight * 102, 176, 102, true);
		}
	}

	public static void handleBack(int key) throws Exception {
		switch (key) {
		case 8:
		case 13:
			// Keys 8 and 13 drop the buffers, return to idle and reload the wheel images.
			releaseBuffers();
			state = STATE_IDLE;
			initResources();
		default:
		}
	}

	static {
		int[] margins = {21, 21, 20, 39};
		int[] layout = {
				valueI, 41, 28, valueI, 41, 291,
				valueI + 4, 88, 28, valueI + 4, 88, 291,
				valueZ, layoutOffsets[0] + 48, 59, valueZ + 4, 66, 59,
				valueZ, layoutOffsets[0] + 48, 60 + layoutOffsets[7], valueZ + 4, 66, 60 + layoutOffsets[7],
				valueB, 41, 28, valueB, 41, 160,
				valueB, 134, 28, valueB, 134, 160,
				valueC, 109, layoutOffsets[9] + 62, valueC + 4, 66, layoutOffsets[9] + 62
		};
		// Holds one flag per slot including the centre, one 90-int spark row per star, and per
		// stripePhase the neighbour offset each scroller row clears.
		slotReady = new boolean[SLOT_COUNT + 1];
		particleData = new int[2][90];
		waveOffsets = new int[]{176, -177, 176, -175};
	}
}
