/*
 * Keeps one screen of layered drawables active, animates the switch between screens, and turns key
 * input into selection moves or RippleScreen actions. A screen is a Vector whose element 0 is an
 * int header and whose element 1 is a Vector of tracks. Each track and each drawable likewise
 * keeps its int state in element 0 and its children after it. The builders (newTrack, addTrack,
 * the new*Element methods, addRect, addPart, addResource) assemble these trees. setCurrent queues
 * a screen, and renderFrame, called once per frame, counts the switch down, swaps it in through
 * activatePending and draws it; all state lives in shared static fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteAnimator {

	// First six entries: header sizes per element type; last six: default flags per type.
	private static final int[] ELEMENT_TEMPLATE = {6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3};

	public static Vector currentSprite;
	public static Vector pendingSprite;
	/**
	 * Copied from header[0] of the activated screen: 0 draws every track type and navigates with
	 * keys, 1 draws only type-0 tracks and sends keys straight to RippleScreen.
	 */
	public static int playMode;
	public static int[] currentHeader;
	public static Vector tracks;
	/**
	 * Id of the selected track; it is matched against each track's state[1].
	 */
	public static int currentFrame;
	/**
	 * Holds whether the selected track has bit 4 in its flags, i.e. whether the cursor track was
	 * drawn last frame.
	 */
	public static boolean drawPending;
	/**
	 * True once the cursor track has finished sliding (its progress reached 0); key 8 is ignored
	 * until then.
	 */
	public static boolean atFirstFrame;
	public static boolean paused;

	public static Image buffer;
	public static Graphics bufferGraphics;
	public static int renderMode;
	/**
	 * Positive while a switch animates, 0 on the first idle frame and -1 after it, so the idle
	 * notification in renderFrame fires only once per switch.
	 */
	public static int frameCounter;

	private static void renderToBuffer() {
		if (renderMode == 1) {
			if (bufferGraphics == null) {
				buffer = Image.createImage(176, 204);
				bufferGraphics = buffer.getGraphics();
			}
			drawCurrent(bufferGraphics);
		}
	}

	public static void renderFrame(Graphics g) throws Exception {
		// Example for mode 0 when switching between two different screens: setCurrent sets the
		// counter to 2. The first call drops it to 1 and stays paused on the old screen, and the
		// second drops it to 0 and activates the new one.
		if (frameCounter > 0 || pendingSprite != null) {
			switch (renderMode) {
				case 0: {
					paused = --frameCounter > 0;
					if (!paused) {
						activatePending();
					}
					drawCurrent(g);
					break;
				}
				case 1: {
					// At 10 (a switch between different screens) the old screen is captured first.
					// The new one is activated and captured when the counter reaches 4, so
					// animProgress runs -4 to 5, with its sign stripped before drawBuffer.
					if (frameCounter == 10) {
						renderToBuffer();
					}
					int animProgress = 5 - --frameCounter;
					if (frameCounter == 4) {
						activatePending();
						renderToBuffer();
					}
					drawBuffer(g, (animProgress < 0 ? -1 : 1) * animProgress);
					break;
				}
				case 2: {
					activatePending();
					frameCounter = 0;
					drawCurrent(g);
					break;
				}
			}
		} else {
			// Runs on the first idle frame after a switch; decrementing to -1 keeps the mode-1
			// notification from repeating.
			if (frameCounter == 0) {
				if (playMode == 1) {
					RippleScreen.onAction(5, currentSprite, -1);
				}
				frameCounter--;
			}
			drawCurrent(g);
		}
	}

	private static void drawBuffer(Graphics g, int scroll) {
		g.drawImage(buffer, 0, 0, 0);
	}

	private static void drawCurrent(Graphics g) {
		if (currentSprite == null) {
			return;
		}
		if (g != null) {
			g.setClip(0, 0, 176, 204);
		}
		switch (playMode) {
			case 0:
				drawTracks(g);
				break;
			case 1:
				drawStatic(g);
				break;
		}
	}

	public static void onKey(int key) throws Exception {
		// Keys are dropped while a switch is still counting down.
		if (frameCounter > 0) {
			return;
		}
		int action;
		Vector target;
		int arg;
		if (key == 13) {
			action = 3;
			target = currentSprite;
			arg = currentFrame;
		} else {
			switch (playMode) {
				case 0:
					handleKey(key);
					return;
				case 1:
					action = 2;
					target = currentSprite;
					arg = -1;
					break;
				default:
					return;
			}
		}
		RippleScreen.onAction(action, target, arg);
	}

	private static void handleKey(int key) throws Exception {
		int[] frame = currentState();
		// currentHeader[4] and [5] are the screen's previous and next keys; any other key is
		// handled per track type below.
		boolean isOk = key == currentHeader[4];
		if (!isOk && key != currentHeader[5]) {
			switch (key) {
				case 2:
				case 5: {
					switch (frame[0]) {
						case 4: {
							int cur = frame[4];
							int next = cur + (key == 2 ? -1 : 1);
							// Keeps the value of a type-4 track within 0 to count-1, so with count
							// 5 a key 5 at value 4 does nothing.
							if (next >= 0 && next < frame[5]) {
								frame[4] = next;
								RippleScreen.onAction(1, currentSprite, currentFrame);
							}
							break;
						}
					}
					break;
				}
				case 8: {
					// Waiting for atFirstFrame stops activation while the cursor is still sliding
					// to a new row.
					if (atFirstFrame) {
						int action;
						switch (frame[0]) {
							case 2:
							case 5:
								action = 0;
								break;
							case 3:
								// Flips the type-3 track's state between 1 and 0, which picks
								// which pair of children drawTracks shows.
								frame[4] ^= 1;
								action = 4;
								break;
							default:
								return;
						}
						RippleScreen.onAction(action, currentSprite, currentFrame);
					}
					break;
				}
			}
			return;
		}
		// Move the selection to the previous or next visible, selectable entry (wrapping around)
		int firstFrame = -1;
		int prevFrame = -1;
		boolean foundCurrent = false;
		boolean foundOk = false;
		int i = -1;
		while (++i < tracks.size()) {
			Vector track = (Vector) tracks.elementAt(i);
			int[] trackFrame;
			// Only tracks with both bit 0 and bit 1 set in their flags take part in the selection.
			if ((~(trackFrame = (int[])track.elementAt(0))[2] & 3) == 0) {
				int frameId = trackFrame[1];
				if (firstFrame == -1) {
					firstFrame = frameId;
				}
				if (foundCurrent) {
					currentFrame = frameId;
					return;
				}
				if (frameId == currentFrame) {
					// Previous key: the entry just before the current one wins; if the current one
					// is first, foundOk lets the loop run on so prevFrame ends as the last
					// selectable entry.
					if (isOk) {
						if (prevFrame != -1) {
							currentFrame = prevFrame;
							return;
						}
						foundOk = true;
					} else {
						// Next key: the following selectable entry is taken on the next pass; if
						// none follows, the code after the loop wraps to firstFrame.
						foundCurrent = true;
					}
				}
				prevFrame = frameId;
			}
		}
		if (foundOk && prevFrame != -1) {
			currentFrame = prevFrame;
		}
		if (foundCurrent && firstFrame != -1) {
			currentFrame = firstFrame;
		}
	}

	private static void drawTracks(Graphics g) {
		// Row tracks (types 2, 3 and 4) are laid out from header[2] downward, each one advancing
		// yOff by the row height header[3].
		int yOff = currentHeader[2];
		int i = -1;
		while (++i < tracks.size()) {
			Vector track = (Vector) tracks.elementAt(i);
			int[] trackState;
			if (((trackState = (int[])track.elementAt(0))[2] & 1) == 0) {
				continue;
			}
			int progress = trackState[3];
			switch (trackState[0]) {
				case 0: {
					drawElement(g, (Vector) track.elementAt(1), trackState[4], trackState[5]);
					break;
				}
				case 1: {
					if (paused) {
						break;
					}
					int pos = positionOf(currentSprite, currentFrame);
					// Slides from the old row y in state[7] to the target row y in state[5] as
					// progress counts down from the duration in state[8]. Example: start 40,
					// target 60, duration 4 gives y 40 at progress 4, 50 at 2 and 60 at 0.
					int drawPos = trackState[5] - (trackState[5] - trackState[7]) * progress / trackState[8];
					if (trackState[5] != pos) {
						// On a new target, the slide restarts from wherever the cursor is now, so
						// changing the selection mid-slide does not jump. If the cursor was hidden
						// last frame, progress is 0 and it appears at the target at once.
						if (drawPending) {
							progress = trackState[8];
						} else {
							progress = 0;
						}
						trackState[5] = pos;
						trackState[7] = drawPos;
						drawPos = pos - (pos - drawPos) * progress / trackState[8];
					}
					if ((drawPending = (currentState()[2] & 4) != 0)) {
						drawElement(g, (Vector) track.elementAt(1), 0, drawPos);
					}
					atFirstFrame = progress == 0;
					if (progress > 0) {
						progress--;
					}
					break;
				}
				case 2: {
					Vector[] states;
					// The frame index follows progress, capped at the last frame, and falls back
					// to frame 0 while a switch is paused.
					drawElement(g, (states = (Vector[])track.elementAt(2))[paused ? 0 : progress < states.length ? progress : states.length - 1], 0, yOff);
					drawElement(g, (Vector) track.elementAt(1), 0, yOff);
					// While the track is selected and the cursor has settled, progress climbs to
					// frames.length-1; otherwise it falls back toward 0.
					if (currentFrame == trackState[1]) {
						if (atFirstFrame) {
							if (progress < trackState[4] - 1) {
								progress++;
							}
						} else if (progress > 0) {
							progress--;
						}
					} else if (progress > 0) {
						progress--;
					}
					yOff += currentHeader[3];
					break;
				}
				case 3: {
					boolean isOk = trackState[4] != 0;
					drawElement(g, (Vector) track.elementAt(isOk ? 3 : 4), 0, yOff);
					drawElement(g, (Vector) track.elementAt(isOk ? 1 : 2), 0, yOff);
					if (currentFrame == trackState[1]) {
						if (progress < trackState[4] - 1) {
							progress++;
						}
					} else if (progress > 0) {
						progress--;
					}
					yOff += currentHeader[3];
					break;
				}
				case 4: {
					int count = trackState[4];
					drawElement(g, (Vector) track.elementAt(1), 0, yOff);
					// The second child is offset by value*spacing/(count-1). Example: value 2,
					// count 5 and spacing 30 place it 15 pixels right.
					drawElement(g, (Vector) track.elementAt(2), count * trackState[6] / (trackState[5] - 1), yOff);
					if (currentFrame == trackState[1]) {
						if (progress < trackState[4] - 1) {
							progress++;
						}
					} else if (progress > 0) {
						progress--;
					}
					yOff += currentHeader[3];
					break;
				}
				case 5: {
					// Blinks while selected
					Vector funcElem = (Vector) track.elementAt(1);
					// Hidden on frames where progress has bit 1 set, so a selected entry shows two
					// frames and hides two.
					if (currentFrame != trackState[1] || (progress & 2) == 0) {
						drawElement(g, funcElem);
					}
					progress++;
					break;
				}
			}
			// The adjusted progress is written back so the animation carries over to the next
			// frame.
			trackState[3] = progress;
		}
	}

	private static void drawStatic(Graphics g) {
		int i = -1;
		while (++i < tracks.size()) {
			Vector track = (Vector) tracks.elementAt(i);
			int[] trackData;
			// A static screen shows only visible type-0 tracks; other track types are skipped.
			if ((((trackData = (int[])track.elementAt(0))[2] & 1) == 0) || trackData[0] != 0) {
				continue;
			}
			drawElement(g, (Vector) track.elementAt(1), trackData[4], trackData[5]);
		}
	}

	public static Vector newSprite() {
		return newHeader(0, 0);
	}

	/**
	 * The two values are stored as header[1] and header[2], which drawElement subtracts as an
	 * origin offset. header[0] of -1 marks the Vector as a drawable, so addTrack wraps it.
	 */
	public static Vector newHeader(int mode, int flags) {
		Vector sprite = new Vector(2);
		sprite.addElement(new int[5]);
		int[] header = (int[])sprite.elementAt(0);
		header[0] = -1;
		header[1] = mode;
		header[2] = flags;
		header[3] = 0;
		header[4] = 0;
		return sprite;
	}

	public static void addRect(Vector sprite, int x, int y, int w, int h, int color) {
		int[] data = appendElement(sprite, null, -1, x, y, 0, w, 0, 0, w, h);
		// appendElement gives a null source type 3; the type is overwritten to 4 so drawElement
		// fills a rectangle in the colour kept in entry 1.
		data[0] = 4;
		data[1] = color;
	}

	public static void addPart(Vector sprite, int partNum, int x, int y, int w, int h, int anchor) {
		int[] data = appendElement(sprite, null, -1, x, y, anchor, w, 0, 0, w, h);
		data[1] = partNum;
	}

	public static void addResource(int slot, Vector sprite, int x, int y, int anchor) {
		// Read before the cache object is fetched; when it was set, the slot's flags are cleared
		// afterwards.
		boolean isFlagged = ResourceCache.isEmpty(slot);
		Object src = ResourceCache.getObject(slot);
		int w;
		if (src instanceof Image) {
			Image img = (Image) src;
			appendElement(sprite, src, slot, x, y, anchor, w = img.getWidth(), 0, 0, w, img.getHeight());
		} else {
			// Raw RGB data carries its width in the last entry
			int[] rgb = (int[]) src;
			// Example: an array of 201 ints ending in 20 gives a 20-wide, 10-high element.
			appendElement(sprite, src, slot, x, y, anchor, w = rgb[rgb.length - 1], 0, 0, w, (rgb.length - 1) / w);
		}
		if (isFlagged) {
			ResourceCache.clearSlotFlagRange(slot, 2);
		}
	}

	private static int[] appendElement(Vector sprite, Object src, int slot, int x, int y, int mode, int w, int srcX, int srcY, int drawW, int drawH) {
		int[] ref;
		sprite.addElement(ref = new int[9]);
		// The anchor bits follow the MIDP Graphics constants: HCENTER 1, VCENTER 2, RIGHT 8,
		// BOTTOM 32. Example: x 100 and width 20 give 90 when centred and 81 when right-aligned.
		if ((mode & 1) != 0) {
			x -= drawW >> 1;
		} else if ((mode & 8) != 0) {
			x -= drawW - 1;
		}
		if ((mode & 2) != 0) {
			y -= drawH >> 1;
		} else if ((mode & 32) != 0) {
			y -= drawH - 1;
		}
		ref[2] = x;
		ref[3] = y;
		int type;
		if (src == null) {
			type = 3;
		} else if (src instanceof Image) {
			Image img = (Image) src;
			// Type 0 draws the whole image directly; any crop or size change gives type 1.
			type = (drawW == img.getWidth() && drawH == img.getHeight() && (srcX | srcY) == 0) ? 0 : 1;
		} else if (src instanceof int[]) {
			type = 2;
		} else {
			throw new IllegalArgumentException();
		}
		ref[1] = slot;
		ref[0] = type;
		ref[4] = w;
		ref[5] = srcX;
		ref[6] = srcY;
		ref[7] = drawW;
		ref[8] = drawH;

		// Recompute the sprite's bounding size in its header
		int maxBottom = 0;
		int maxRight = 0;
		int minTop = 0;
		int minLeft = 0;
		int i = sprite.size();
		while (--i >= 1) {
			int[] other = (int[])sprite.elementAt(i);
			int ex = other[2];
			int ey = other[3];
			int ew = other[7];
			int eh = other[8];
			if (ex < minLeft) {
				minLeft = ex;
			}
			if (ex + ew > maxRight) {
				maxRight = ex + ew;
			}
			if (ey < minTop) {
				minTop = ey;
			}
			if (ey + eh > maxBottom) {
				maxBottom = ey + eh;
			}
		}
		int[] header = (int[])sprite.elementAt(0);
		header[3] = maxRight - minLeft;
		header[4] = maxBottom - minTop;
		return ref;
	}

	private static void drawElement(Graphics g, Vector element) {
		drawElement(g, element, 0, 0);
	}

	private static void drawElement(Graphics g, Vector element, int offX, int offY) {
		// A null Graphics draws nothing, which lets activatePending run drawTracks only to update
		// track state.
		if (g == null) {
			return;
		}
		int[] header = (int[])element.elementAt(0);
		int baseX = offX - header[1];
		int baseY = offY - header[2];
		int i = 0;
		int count = element.size();
		while (++i < count) {
			int[] part = (int[])element.elementAt(i);
			switch (part[0]) {
				case 0:
					g.drawImage(ResourceCache.getImage(part[1]), baseX + part[2], baseY + part[3], 0);
					break;
				case 2:
					// The source offset is srcY*drawW+srcX, with drawW as the scan length and
					// alpha processing enabled.
					g.drawRGB((int[])ResourceCache.getObject(part[1]), part[7] * part[6] + part[5], part[7], baseX + part[2], baseY + part[3], part[7], part[8], true);
					break;
				case 3:
					RippleScreen.drawTransition(g, part[1], baseX + part[2], baseY + part[3], part[7]);
					break;
				case 4:
					g.setColor(part[1]);
					g.fillRect(baseX + part[2], baseY + part[3], part[7], part[8]);
					break;
			}
		}
	}

	public static int[] currentState() {
		return stateFor(currentSprite, currentFrame);
	}

	public static int[] stateFor(Vector sprite, int frameId) {
		Vector child = entryFor(sprite, frameId);
		if (child == null) {
			return null;
		}
		return (int[]) child.elementAt(0);
	}

	public static Vector entryFor(Vector sprite, int frameId) {
		Vector container = (Vector) sprite.elementAt(1);
		int i = container.size();
		// Searches from the end, so when ids repeat the last matching track is returned; it
		// returns null when no id matches.
		while (--i >= 0) {
			Vector entry = (Vector) container.elementAt(i);
			int[] state = (int[]) entry.elementAt(0);
			if (state[1] == frameId) {
				return entry;
			}
		}
		return null;
	}

	public static void setFrameId(Vector sprite, int frameId) {
		((int[])sprite.elementAt(0))[1] = frameId;
		if (sprite == currentSprite) {
			currentFrame = frameId;
		}
	}

	public static void setFlag(Vector sprite, int frameId, boolean enabled) {
		Vector container = (Vector) sprite.elementAt(1);
		int i = -1;
		while (++i < container.size()) {
			Vector child = (Vector) container.elementAt(i);
			int[] state;
			if ((state = (int[]) child.elementAt(0))[0] != 2 || state[1] != frameId) {
				continue;
			}
			// Clears bit 0 (visibility) and then sets it again when enabled; only the first type-2
			// track with this id is changed.
			state[2] = state[2] & -2;
			if (enabled) {
				state[2] = state[2] | 1;
			}
			return;
		}
	}

	public static void setParam(Vector sprite, int frameId, int value) {
		// stateFor returns null for an unknown id, so this and the three accessors below throw
		// NullPointerException unless the id exists.
		stateFor(sprite, frameId)[4] = value;
	}

	public static int getParam(Vector sprite, int frameId) {
		return stateFor(sprite, frameId)[4];
	}

	public static void setActive(Vector sprite, int frameId, boolean enabled) {
		stateFor(sprite, frameId)[4] = enabled ? 1 : 0;
	}

	public static boolean isActive(Vector sprite, int frameId) {
		return stateFor(sprite, frameId)[4] != 0;
	}

	public static int positionOf(Vector sprite, int frameId) {
		Vector container = (Vector) sprite.elementAt(1);
		int[] header = (int[]) sprite.elementAt(0);
		// Gives the row y of the entry: header[2] plus one row height for each earlier track with
		// bits 0 and 1 set. An unknown id counts every such track.
		int pos = header[2];
		int i = -1;
		while (++i < container.size()) {
			Vector child = (Vector) container.elementAt(i);
			int[] state = (int[]) child.elementAt(0);
			if (state[1] == frameId) {
				break;
			}
			if ((~state[2] & 3) != 0) {
				continue;
			}
			pos += header[3];
		}
		return pos;
	}

	public static void setRenderMode(Vector sprite, int mode) {
		renderMode = mode;
		setCurrent(sprite);
	}

	public static void setCurrent(Vector sprite) {
		if (currentSprite != null) {
			int[] header = (int[]) currentSprite.elementAt(0);
			// Saving the selection in header[1] lets activatePending restore it when this screen
			// returns.
			if (playMode == 0) {
				header[1] = currentFrame;
			}
		}
		pendingSprite = sprite;
		if (sprite == null) {
			currentSprite = null;
			return;
		}
		GameCanvas.currentMode = -2;
		switch (renderMode) {
			case 0:
				// Switching between different screens takes a longer countdown than re-showing the
				// same one (2 versus 1 in mode 0, 10 versus 5 in mode 1).
				frameCounter = (currentSprite != null && sprite != currentSprite) ? 2 : 1;
				return;
			case 1:
				frameCounter = (currentSprite != null && sprite != currentSprite) ? 10 : 5;
				return;
			case 2:
				frameCounter = 1;
				return;
		}
	}

	private static void activatePending() {
		currentHeader = (int[]) (currentSprite = pendingSprite).elementAt(0);
		pendingSprite = null;
		playMode = currentHeader[0];
		switch (playMode) {
			case 0:
				currentFrame = currentHeader[1];
				break;
		}
		tracks = (Vector) currentSprite.elementAt(1);
		// The dry pass retargets the cursor track to the restored selection, and resetting
		// progress below then places it there without a slide.
		drawCurrent(null);
		atFirstFrame = true;
		for (int i = tracks.size(); --i >= 0;) {
			((int[])((Vector) tracks.elementAt(i)).elementAt(0))[3] = 0;
		}
	}

	public static void releaseBuffers() {
		buffer = null;
		bufferGraphics = null;
	}

	public static Vector newTrack(int mode, int flags) {
		Vector track = newHeaderTrack(true);
		int[] header = (int[])track.elementAt(0);
		header[2] = mode;
		header[3] = flags;
		return track;
	}

	/**
	 * Header layout: [0] play mode 0, [2] first row y, [3] row height, [4] and [5] the previous
	 * and next keys, which are 1 and 6 here or else 2 and 5.
	 */
	public static Vector newHeaderTrack(boolean isLooping) {
		Vector header = new Vector(2);
		header.setSize(2);
		header.setElementAt(new int[6], 0);
		int[] data = (int[])header.elementAt(0);
		data[0] = 0;
		data[4] = isLooping ? 1 : 2;
		data[5] = isLooping ? 6 : 5;
		header.setElementAt(new Vector(), 1);
		return header;
	}

	public static Vector newEventTrack() {
		Vector header = new Vector();
		header.setSize(2);
		// Play mode 1 makes activatePending show the screen with drawStatic and send its keys to
		// RippleScreen.
		header.setElementAt(new int[1], 0);
		int[] data = (int[])header.elementAt(0);
		data[0] = 1;
		header.setElementAt(new Vector(), 1);
		return header;
	}

	public static void addTrack(Vector parent, Vector child) {
		((Vector)parent.elementAt(1)).addElement(((int[])child.elementAt(0))[0] == -1 ? newSequence(child, 0, 0) : child);
	}

	private static Vector newElement(int type, int id) {
		Vector element = new Vector(2);
		element.addElement(new int[ELEMENT_TEMPLATE[type]]);
		int[] header = (int[])element.elementAt(0);
		header[0] = type;
		header[1] = id;
		header[2] = ELEMENT_TEMPLATE[type + 6];
		return element;
	}

	public static Vector newSequence(Vector template, int min, int max) {
		Vector container = newElement(0, -1);
		int[] range = (int[])container.elementAt(0);
		// drawTracks draws type-0 tracks at these two values as x and y.
		range[4] = min;
		range[5] = max;
		container.addElement(template);
		return container;
	}

	public static Vector newSwitchElement(int templateId, Vector reference, Vector[] frames) {
		Vector container = newElement(2, templateId);
		((int[])container.elementAt(0))[4] = frames.length;
		container.addElement(reference);
		container.addElement(frames);
		return container;
	}

	public static Vector newPairElement(int index, Vector factory, Vector base, Vector extra, Vector overlay) {
		Vector container = newElement(3, index);
		((int[])container.elementAt(0))[4] = 1;
		container.addElement(factory);
		container.addElement(base);
		container.addElement(extra);
		container.addElement(overlay);
		return container;
	}

	public static Vector newRepeatElement(int index, int count, Vector element, Vector base, int spacing) {
		Vector container = newElement(4, index);
		int[] data = (int[])container.elementAt(0);
		// The count of positions, so the track's value runs from 0 to count-1, starting at 0.
		data[5] = count;
		data[6] = spacing;
		container.addElement(element);
		container.addElement(base);
		return container;
	}

	public static Vector newTimedElement(Vector content, int duration) {
		Vector container = newElement(1, -1);
		((int[])container.elementAt(0))[8] = duration;
		container.addElement(content);
		return container;
	}

	public static Vector newActionElement(Vector content, int actionId) {
		// Type 5 blinks while selected, and key 8 sends action 0 for it.
		Vector container = newElement(5, actionId);
		container.addElement(content);
		return container;
	}
}
