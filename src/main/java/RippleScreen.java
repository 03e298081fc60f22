/*
 * Drives the front-end menus: a ripple intro that reveals a centred picture cell by cell, a
 * splash, two choice screens shown before loading, a loading screen, the title menu with its
 * options page, two extra pages and confirmation dialogs. All of these are SpriteAnimator tracks
 * kept in the static screens array. SpriteAnimator calls back into onAction and onTick, and
 * drawTransition paints the procedural parts: meters, slider, arrows, version digits, progress
 * image and dialog button morphs. Icons and buttons get outline and blend frames built here, which
 * are stored in ResourceCache slots. Call order matters: buildRipple before drawRipple,
 * buildSplash before the splash action that runs buildScreens, and buildTitle must fill screens[2]
 * before buildDialog reads positions from it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class acts as a shared namespace; no code here creates an
 * instance.
 */
public abstract class RippleScreen
extends SpriteAnimator
implements GameConstants {

    /**
     * Eleven slots by role: 0 and 1 are the choice screens, 2 is the title menu, 3 is options, 4
     * to 6 are dialogs, 7 is loading, 8 is the splash, and 9 and 10 are extra pages. startGame
     * nulls the array, and onTick does nothing while it is null.
     */
    public static Vector[] screens;
    /**
     * Key chosen on screens[0]; onAction also writes it to cache value 0, and buildScreens uses it
     * as that screen's starting frame.
     */
    public static int selection;
    /**
     * True when key 0 is picked on screens[1]; startGame uses it to settle the sound and music
     * flags.
     */
    public static boolean startWithMusic;
    /**
     * Time the splash action fired; onTick advances the splash once more than 1500 ms have passed
     * since then.
     */
    private static long splashStart;
    /**
     * Set by resetGame; the next showMenu clears it and moves the title highlight back to entry 0.
     */
    public static boolean gameStarted;
    /**
     * Grows by 20 per overlay paint and is masked with 0xFF, so it walks the first 256 entries of
     * byte table 9 with wrap-around.
     */
    private static int scrollOffset;
    /**
     * Controls the bobbing hint image drawn in paintOverlay; showMenu sets it and prepareScreen
     * clears it.
     */
    public static boolean hintVisible;

    /**
     * 10 plus a random value mod 10, fixed once when the class loads; with a non-negative random
     * value this gives 10 to 19 columns, and rows work the same way.
     */
    public static final int gridCols = 10 + BlackjackGame.nextRandom() % 10;
    public static final int gridRows = 10 + BlackjackGame.nextRandom() % 10;
    /**
     * Integer division plus one makes gridCols*cellWidth exceed the 176-pixel width, so no strip
     * is left uncovered. For example, 16 columns give 176/16+1 = 12, and 16*12 = 192. cellHeight
     * does the same for 204.
     */
    public static final int cellWidth = 176/gridCols+1;
    public static final int cellHeight = 204/gridRows+1;
    /**
     * Off-screen 176x204 copy of the finished intro picture that drawRipple cuts cells from;
     * buildSplash drops both references.
     */
    public static Image
        screenImage = Image.createImage(176,204);
    public static Graphics
        screenGraphics = screenImage.getGraphics();

    /**
     * Per-cell phase offset; buildRipple fills it with values from -12 at the centre up to 0 at
     * the farthest cells.
     */
    public static int[][] cellLevels = new int[gridRows][gridCols];
    /**
     * Holds -1 until buildRipple sets it to 0; drawRipple then adds one per call and reads it as
     * the ripple clock.
     */
    public static int frame = -1;

    /**
     * allocWaves sizes waveData as waveCount*20+1. With 3 this is 61 slots: slot 0 plus the 20
     * three-int records that drawWaves reads.
     */
    public static int waveCount = 3;

    public static int[] waveData;

    /**
     * Counter bumped by onTick; blink phases, morph frame indices and the meter scan line all
     * derive from it.
     */
    public static int tick;
    /**
     * 33 ints in three blocks of 11, one slot per bar in each block: current level, peak height
     * and peak hold time.
     */
    public static int[] levelData;




    /**
     * Needs image 0 in the cache. Computes each cell's integer distance from the grid centre,
     * rescales it to a phase, and paints the picture centred into screenImage.
     */
    public static void buildRipple() throws Exception {
        ResourceCache.init();
        ResourceCache.takeObject(0,2);

        // Takes the larger of the two half-extents, rounded up; for example, 15 columns and 12
        // rows give max(8, 6) = 8.
        int max = gridCols-gridCols/2;
        if( gridRows-gridRows/2 > max ) {
            max = gridRows-gridRows/2;
        }

        // approximate square root table, indexed by squared distance
        int limit = max*2;
        // The index space is (2*max)^2, which exceeds the largest squared distance a cell can have
        // (at most 2*max^2), so the lookup below stays in bounds.
        int length = limit*limit;
        int[] roots = new int[length];
        // Fills the table from the top down: for each col, indices from col*col up to the current
        // end get col, which gives roots[d] = floor(sqrt(d)). With limit 4: roots[0]=0, [1..3]=1,
        // [4..8]=2, [9..15]=3.
        for( int col = limit+1; --col>=0; ) {
            for( int row = col*col; length>row; ) {
                roots[--length] = col;
            }
        }

        int maxLevel = 0;

        for( int row = gridRows; --row>=0; ) {
            for( int col = gridCols; --col>=0; ) {
                // Integer distance of the cell from the centre cell, looked up by its squared
                // distance.
                int level = roots[(gridCols/2-col)*(gridCols/2-col)+(gridRows/2-row)*(gridRows/2-row)];
                if( maxLevel < level ) {
                    maxLevel = level;
                }
                cellLevels[row][col] = level;
            }
        }

        for( int row = gridRows; --row>=0; ) {
            for( int col = gridCols; --col>=0; ) {
                // Maps distance 0 to -12 and the farthest distance to 0, so outer cells reach a
                // positive phase first. With maxLevel 10, a cell at distance 5 gets 12*5/10-12 =
                // -6.
                cellLevels[row][col] = 12*cellLevels[row][col]/maxLevel-12;
            }
        }
        // White background, with image 0 centred on (88,102), the middle of the 176x204 area.
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0,0,176,204);
        screenGraphics.drawImage(ResourceCache.getImage(0),88-ResourceCache.getImage(0).getWidth()/2,102-ResourceCache.getImage(0).getHeight()/2,0);

        frame++;
    }

    /**
     * A cell's phase is its offset plus frame; it climbs to 12 and then folds back down, and only
     * positive phases draw. A drawn cell shows a window of screenImage centred on the cell's
     * top-left corner, level/12 of a cell in size. The picture inside is shifted outward by
     * (col-gridCols/2)*(12-level), so it lands in place at phase 12. For example, offset -6 at
     * frame 10 gives phase 4, a window a third of a cell wide.
     */
    public static void drawRipple( Graphics g ) {
        g.setClip(0,0,176,204);
        // After frame 23 the full picture forms the backdrop; before that, the area is filled
        // white.
        if( frame>23 ) {
            g.drawImage(screenImage,0,0,0);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,176,204);
        }

        for( int row = gridRows; --row>=0; ) {
            for( int col = gridCols; --col>=0; ) {
                int z = row*cellHeight;
                int w = col*cellWidth;
                int level = cellLevels[row][col];
                // Fold: a phase of 15 becomes 24-15 = 9, so each cell grows and then shrinks away
                // again.
                if( (level += frame)>12 ) {
                    level = 24-level;
                }
                if( level>0 ) {
                    g.setClip(w-level*(cellWidth/2)/12,z-level*(cellHeight/2)/12,level*cellWidth/12,level*cellHeight/12);
                    g.drawImage(screenImage,(col-gridCols/2)*(12-level),(row-gridRows/2)*(12-level),0);
                }
            }
        }

        frame++;
    }

    /**
     * Drops the ripple buffers, creates a fresh screens array and makes screens[8] current: a
     * white field with image 0 centred. Its action in onAction then builds the remaining screens.
     */
    public static void buildSplash() throws Exception {
        screenImage = null;
        screenGraphics = null;
        screens = new Vector[11];
        screens[8] = SpriteAnimator.newEventTrack();
        Vector g = SpriteAnimator.newSprite();
        SpriteAnimator.addRect(g,0,0,176,204,0xFFFFFF);
        SpriteAnimator.addResource(0,g,88,102,3);
        SpriteAnimator.addTrack(screens[8],g);
        SpriteAnimator.setCurrent(screens[8]);
    }

    /**
     * Sets cache slot flags and runs ResourceCache.reset() before any screen is built. Then builds
     * the meter images, choice screens 0 and 1, and loading screen 7.
     */
    public static void buildScreens() throws Exception {
        ResourceCache.setSlotFlags(9,1);
        ResourceCache.setSlotFlagsFor(new int[]{0x3, 0x5, 0x6, 0x7, 0x8, 0x4}, 1);
        ResourceCache.setSlotFlags(1,2);
        ResourceCache.setSlotFlags(2,2);
        ResourceCache.setForDimension(10,0,2);
        ResourceCache.setForDimension(11,0,2);
        ResourceCache.setSlotFlagRange(0x6000C,2);
        ResourceCache.setForDimension(10,0,2);
        ResourceCache.setForDimension(11,0,2);
        ResourceCache.reset();
        buildBars();


        // Resource 3 is wrapped in a timed element and shared as the foreground of screens 0 and
        // 1. The variable g is then reused for the resource 2 background, which both screens also
        // share.
        Vector g = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(3,g,170,0,10);
        Vector fg = SpriteAnimator.newTimedElement(g,3);

        g = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(2,g,0,0,0);
        screens[0] = SpriteAnimator.newTrack(24,26);
        SpriteAnimator.addTrack(screens[0],g);
        SpriteAnimator.addTrack(screens[0],fg);
        // Seven buttons with ids 0 to 6; their text and graphic slot numbers come from cache
        // tables 10 and 11 at column i.
        for( int i = -1; ++i<7; ) {
            addButton(screens[0],i,ResourceCache.valueWith(10,0,i),ResourceCache.valueWith(11,0,i));
        }

        SpriteAnimator.setFrameId(screens[0],selection);
        SpriteAnimator.setFrameId(screens[0],selection);
        // Allocated here, before any meter drawing reads waveData or levelData.
        allocWaves();
        allocLevels();

        screens[1] = SpriteAnimator.newTrack(75,60);
        SpriteAnimator.addTrack(screens[1],g);
        SpriteAnimator.addTrack(screens[1],fg);

        int prev = 7;
        // Two switch entries: i=0 uses text resource 7 and part 0, and i=1 uses resource 8 and
        // part 3. Each part is a 134x20 area at x 170, the meter's size.
        for( int i = -1; ++i<2; ) {
            Vector text = SpriteAnimator.newSprite();
            SpriteAnimator.addResource(prev++,text,4,-7,2);

            Vector r = SpriteAnimator.newSprite();
            SpriteAnimator.addPart(r,i*3,170,0,134,20,10);
            SpriteAnimator.addTrack(screens[1],SpriteAnimator.newSwitchElement(i,text,new Vector[]{r}));
        }
        // Starts on entry 1 only when a game has been started and both sound and music are off;
        // otherwise it starts on entry 0.
        SpriteAnimator.setFrameId(screens[1],BlackjackGame.gameStarted ? (App.soundEnabled || App.musicEnabled ? 0 : 1) : 0);

        // Loading screen: resource 12 plus part 6 at (130,183), the same spot where drawTransition
        // case 6 paints the progress image.
        screens[7] = SpriteAnimator.newEventTrack();
        Vector fade = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(12,fade,0,0,0);
        SpriteAnimator.addPart(fade,6,130,183,46,22,0);
        SpriteAnimator.addTrack(screens[7],fade);
    }

    /**
     * Runs only once the game is loaded. Unless the canvas mode is -3, it drops GameCanvas.images
     * and flags the game slots. It then resets the cache, builds the eight title-icon morphs if
     * they are missing, and builds the title screens when screens is null.
     */
    public static void initGame() throws Exception {
        if( App.gameLoaded ) {
            if( GameCanvas.currentMode!=-3 ) {
                if( GameCanvas.images!=null ) {
                    GameCanvas.images = null;
                }
                ResourceCache.orSlotFlagRange(0x3F0046,3);
                ResourceCache.orSlotFlagRange(0x2F0056,2);
                ResourceCache.orSlotFlagRange(0x70086,2);
                ResourceCache.orSlotFlag(0x45,2);
                ResourceCache.setSlotFlags(2,2);
            }
            ResourceCache.setSlotFlagRange(0x1C0013,1);
            ResourceCache.reset();
            if( ResourceCache.isEmpty(MENU_MORPHS) ) { // morphs
                // With one step, buildOutlineMorph returns three entries: the icon, the outline
                // re-encoded as an Image (progress 256/1 makes the blend equal the outline), and
                // the raw outline array. j = 1 and 2 store the last two at MENU_MORPHS+i*2 and the
                // slot after it.
                for( int i = -1; ++i<8; ) {
                    Object iv = ResourceCache.getObject(27+i);
                    Object[] morph = buildOutlineMorph(iv,buildOutline(iv),1);
                    for( int j = 0; ++j<=2; ) {
                        ResourceCache.setObject(MENU_MORPHS+i*2+j-1,morph[j]);
                    }
                }
            }
            // Builds the menu only while the array is null, as it is right after startGame clears
            // it.
            if( screens==null ) {
                screens = new Vector[11];
                buildTitle();
            }
        }
    }

    /**
     * Releases the animator buffers and flags the menu slots, then reloads game slots and sprites
     * unless the canvas mode is -3. A failure of the first reset() is ignored; a failure of the
     * final one is printed.
     */
    public static void leaveMenu() {
        SpriteAnimator.releaseBuffers();
        ResourceCache.orSlotFlagRange(0x1C0013,3);
        ResourceCache.orSlotFlagRange(MENU_MORPHS,2);
        ResourceCache.orSlotFlag(LEFT_MORPH,2);
        ResourceCache.orSlotFlag(RIGHT_MORPH,2);
        ResourceCache.orSlotFlagRange(0x6000C,2);
        ResourceCache.setSlotFlagsFor(new int[]{0x3, 0x5, 0x6, 0x7, 0x8, 0x4}, 2);

        if( GameCanvas.currentMode!=-3 ) {

            ResourceCache.setSlotFlagRange(0x3F0046,1);
            ResourceCache.setSlotFlagRange(0x2F0056,1);
            try {
                ResourceCache.reset();
            } catch( Exception e ) {}


            ResourceCache.setSlotFlagRange(0x70086,2);
            ResourceCache.orSlotFlag(2,2);
            ResourceCache.setSlotFlags(0x45,2);
            GameCanvas.loadSprites();
        }
        try {
            ResourceCache.reset();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Needs screens allocated and the morph slots from initGame. Builds the title, options, two
     * extra pages and three dialogs, then disables entries that do not apply.
     */
    public static void buildTitle() {
        Vector g = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(3,g,170,0,10);
        Vector fg = SpriteAnimator.newTimedElement(g,3);

        g = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(2,g,0,0,0);
        screens[2] = SpriteAnimator.newTrack(24,22);
        SpriteAnimator.addTrack(screens[2],g);
        SpriteAnimator.addTrack(screens[2],fg);

        // Eight entries. Each entry's text is resource 35 plus label 19+i. Its icon has three
        // frames, the plain icon 27+i and the two morph slots, at x 161, 155 and 148 (161-j*20/3).
        for( int i = -1; ++i<8; ) {
            Vector text = SpriteAnimator.newSprite();
            SpriteAnimator.addResource(35,text,20,0,3);
            SpriteAnimator.addResource(19+i,text,20,0,3);
            Vector[] icon = new Vector[3];
            for( int j = 3; --j>=0; ) {
                Vector item = SpriteAnimator.newSprite();
                SpriteAnimator.addResource(j==0 ? 27+i : MENU_MORPHS+i*2+j-1,item,161-j*20/3,0,10);
                icon[j] = item;
            }
            SpriteAnimator.addTrack(screens[2],SpriteAnimator.newSwitchElement(i,text,icon));
        }

        // Options page; row 0 pairs resources 7 and 8 with parts 0 and 1.
        screens[3] = SpriteAnimator.newTrack(75,65);
        SpriteAnimator.addTrack(screens[3],g);
        SpriteAnimator.addTrack(screens[3],fg);
        addRow(0,7,-7,0);

        // Element id 2 holds the value that pauseBriefly copies into App.volume. Part 4, at 129x2,
        // matches the line drawTransition case 4 draws up to 129 pixels long; part 5 matches the
        // arrows of case 5.
        Vector left = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(METER_GRID,left,170,0,10);
        SpriteAnimator.addResource(43,left,4,0,2);
        SpriteAnimator.addPart(left,4,38,-1,129,2,2);

        Vector right = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(44,right,38,0,2);
        SpriteAnimator.addPart(right,5,38,1,1,1,2);

        SpriteAnimator.addTrack(screens[3],SpriteAnimator.newRepeatElement(2,10,left,right,115));

        // Extra pages: page 9 shows resource 45 over the background, and page 10 shows resource 47
        // centred plus part 7.
        screens[9] = SpriteAnimator.newEventTrack();
        Vector canvas = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(2,canvas,0,0,0);
        SpriteAnimator.addResource(45,canvas,0,0,0);
        SpriteAnimator.addTrack(screens[9],canvas);

        screens[10] = SpriteAnimator.newEventTrack();
        Vector curtain = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(2,curtain,0,0,0);
        SpriteAnimator.addResource(47,curtain,88,102,3);
        // x = (176+5*8)/2 = 108 for the five-character version string. drawTransition case 7 steps
        // 8 pixels left per glyph, ending at 68, so the text centres on 88.
        SpriteAnimator.addPart(curtain,7, (176+("1.0.0".length()*8))/2,174,0,10,0);
        SpriteAnimator.addTrack(screens[10],curtain);
        // Built after the title entries because buildDialog reads entry positions and icons from
        // screens[2]: dialog 4 from entry 1, dialog 5 from entry 5 and dialog 6 from entry 7.
        screens[4] = buildDialog(1);
        screens[5] = buildDialog(5);
        screens[6] = buildDialog(7);

        // With no game started, entry 0 is disabled and the highlight starts on entry 1; without a
        // valid URL, entry 5 is disabled.
        if( !BlackjackGame.gameStarted ) {
            SpriteAnimator.setFlag(screens[2],0,false);
            SpriteAnimator.setFrameId(screens[2],1);
        }
        if( !App.urlValid ) {
            SpriteAnimator.setFlag(screens[2],5,false);
        }
        SpriteAnimator.setParam(screens[3],2,5);
    }

    /**
     * Adds one pair element to screens[3], built from resources icon and icon+1 and parts creditId
     * and creditId+1.
     */
    private static void addRow( int id, int icon, int y, int creditId ) {
        Vector left = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(icon++,left,4,y,2);
        Vector right = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(icon,right,4,y,2);
        Vector text = SpriteAnimator.newSprite();
        SpriteAnimator.addPart(text,creditId++,170,0,134,20,10);
        Vector foreground = SpriteAnimator.newSprite();
        SpriteAnimator.addPart(foreground,creditId,170,0,134,20,10);

        SpriteAnimator.addTrack(screens[3],SpriteAnimator.newPairElement(id,left,right,text,foreground));
    }

    /**
     * Adds a switch button to canvas. Its icon frames are the graphic itself plus its two one-step
     * morph frames, stored at INTRO_MORPHS+id*2 and the slot after it. The three frames sit at x
     * 165, 159 and 152 (165-l*20/3).
     */
    private static void addButton( Vector canvas, int id, int text, int graphic ) {
        Vector icon = SpriteAnimator.newSprite();
        SpriteAnimator.addResource(text,icon,10,0,2);

        Object[] morph = buildOutlineMorph(ResourceCache.getObject(graphic),buildOutline(ResourceCache.getObject(graphic)),1);
        Vector[] arr = new Vector[morph.length];
        for( int l = arr.length; --l>=0; ) {
            Vector g;
            int slot;
            if( l>0 ) {
                ResourceCache.setObject(slot = INTRO_MORPHS+id*2+l-1,morph[l]);
            } else {
                slot = graphic;
            }
            SpriteAnimator.addResource(slot,g = SpriteAnimator.newSprite(),165-l*20/morph.length,0,10);
            arr[l] = g;
        }

        SpriteAnimator.addTrack(canvas,SpriteAnimator.newSwitchElement(id,icon,arr));
    }


    /**
     * Draws either an Image or a raw ARGB array whose last entry is the width; the height is
     * (length-1)/width.
     */
    private static void drawFrame( Graphics g, int x, int y, Object frame ) {
        if( frame instanceof Image ) {
            g.drawImage((Image)frame,x,y,0);
            return;
        }
        // raw ARGB data, the last entry holds the width
        int[] arr = (int[])frame;
        int width = arr[arr.length-1];
        g.drawRGB(arr,0,width,x,y,width,(arr.length-1)/width,true);
    }


    /**
     * Paints a procedural part by type. Types 0 and 1 are bars and 2 and 3 are waves; in each pair
     * the first follows the options value and the second lets the meter sink. Type 4 is the
     * slider, 5 the arrows, 6 the progress image, 7 the version and 8 and 9 the dialog buttons;
     * any other type draws nothing.
     */
    public static void drawTransition( Graphics g, int type, int x, int y, int n ) {
        switch( type ) {
            case 0:
                drawBars(g,x,y,levelData,true);
                return;
            case 1:
                drawBars(g,x,y,levelData,false);
                return;
            case 2:
                drawWaves(g,x,y,waveData,true);
                return;
            case 3:
                drawWaves(g,x,y,waveData,false);
                return;
            case 4: // show slider
                int[] status = SpriteAnimator.stateFor(screens[3],2);
                // The fill length scales the slider position to 129 pixels minus 1. With 10
                // positions, position 5 gives 5*129/9-1 = 70; position 0 gives -1 and draws
                // nothing.
                if( (n = status[4]*129/(status[5]-1)-1) <= 0 ) {
                    return;
                }
                // The outer rows at y and y+3 share one colour; the two inner rows each get their
                // own.
                g.setColor(0x4500);
                g.drawLine(x,y,x+n,y);
                g.drawLine(x,y+3,x+n,y+3);
                g.setColor(0x2BFF4A);
                g.drawLine(x,++y,x+n,y);
                g.setColor(0x009A00);
                g.drawLine(x,++y,x+n,y);
                return;
            case 5: // hint arrows
                // Shown only on frame 2 and while bit 3 of tick is set, so it blinks 8 ticks on
                // and 8 off. The left arrow appears while the position can still go down, the
                // right arrow while it can still go up.
                if( SpriteAnimator.currentFrame!=2 || (tick&8)==0 ) {
                    return;
                }
                g.setColor(0xFFFF00);
                status = SpriteAnimator.stateFor(screens[3],2);
                if( status[4]>0 ) {
                    g.drawImage(ResourceCache.getImage(5),x-9,y-5,0);
                }
                if( status[4]<status[5]-1 ) {
                    g.drawImage(ResourceCache.getImage(6),x+14+1,y-5,0);
                }
                return;
            case 6:
                // Picks image 13 to 18 by load progress: 25 gives 150/50 = 3, so image 16; 42 and
                // above cap at image 18.
                g.drawImage(ResourceCache.getImage(13+Math.min(App.loadProgress*6/50,5)),130,183,0);
                return;
            case 7: // version
                // Draws the string right to left, each glyph through a 7x10 clip window on glyph
                // strip 46. Digit d sits at offset d*7 and '.' at 70. Afterwards the clip is
                // restored to the full screen.
                n = "1.0.0".length();
                while( --n>=0 ) {
                    x-=8;
                    g.setClip(x,y,7,10);
                    char c = "1.0.0".charAt(n);
                    g.drawImage(ResourceCache.getImage(46),x-(c=='.' ? 70 : (c-'0')*7),y,0);
                }
                g.setClip(0,0,176,204);
                return;
            case 8:
                status = SpriteAnimator.currentState();
                // The frame index runs 6,5,...,0,...,5 over 12 ticks while state entry 1 is 1, and
                // rests on frame 0 otherwise. The nine-frame LEFT_MORPH array from prepareScreen
                // covers indices 0 to 6.
                n = status[1]==1 ? Math.abs(tick%12-6) : 0;
                drawFrame(g,x,y,((Object[])ResourceCache.getObject(LEFT_MORPH))[n]);
                return;
            case 9:
                // Mirror of case 8 for RIGHT_MORPH: it animates while state entry 1 is 0.
                status = SpriteAnimator.currentState();
                n = status[1]==0 ? Math.abs(tick%12-6) : 0;
                drawFrame(g,x,y,((Object[])ResourceCache.getObject(RIGHT_MORPH))[n]);
                return;
        }
    }

    /**
     * Dispatches on id: 5 ends the splash or loading screen, 4 syncs the sound toggle, 0 confirms
     * the current screen with key, 2 handles keys on event screens, and 3 goes back.
     */
    public static void onAction( int id, Vector screen, int key ) throws Exception {
        if( id==5 ) {
            if( screen==screens[8] ) {
                // This timestamp starts onTick's 1500 ms splash timer.
                splashStart = System.currentTimeMillis();
                buildScreens();
                return;
            }
            if( screen==screens[7] ) {
                GameCanvas.startTask(0);
                return;
            }
        }
        if( id==4 ) {
            App.soundEnabled = SpriteAnimator.isActive(screens[3],0);
            return;
        }
        if( id==0 ) {
            // On dialogs, key 1 confirms: dialog 4 restarts, dialog 6 exits, and dialog 5 exits
            // with openUrl set. Any other key returns to the menu with the title reset.
            if( screen==screens[4] ) {
                if( key==1 ) {
                    resetGame();
                    return;
                }
                showMenu(true);
                return;
            }
            if( screen==screens[6] ) {
                if( key==1 ) {
                    App.exit();
                    return;
                }
                showMenu(true);
                return;
            }
            if( screen==screens[5] ) {
                if( key==1 ) {
                    App.openUrl = true;
                    App.exit();
                    return;
                }
                showMenu(true);
                return;
            }
            if( screen==screens[3] ) {
                // Key 20 on options saves the settings and returns to the menu.
                if( key==20 ) {
                    pauseBriefly();
                    showMenu(false);
                }
            } else if( screen==screens[0] ) {
                ResourceCache.setValue(0,selection = key);
                SpriteAnimator.setCurrent(screens[1]);
            } else if( screen==screens[1] ) {
                startWithMusic = key==0;
                App.loadProgress = 0;
                SpriteAnimator.setCurrent(screens[7]);
                // The choice screens are dropped once loading starts, so later screen comparisons
                // against these slots no longer match.
                screens[0] = screens[1] = null;
            } else if( screen==screens[2] ) {
                // Title entries: 0 starts play, and 1 restarts, directly without a running game
                // and otherwise via dialog 4. 2 schedules SpinScreen action 2, and 3 opens options
                // with the current settings and music stopped. 4 and 6 flag and reload slots, then
                // show page 9 or 10. 5 and 7 open dialogs 5 and 6.
                int gotoIndex = 4;
                switch( key ) {
                    case 0:
                        GameCanvas.startGame();
                        return;
                    case 1:
                        if( !BlackjackGame.gameStarted ) {
                            resetGame();
                            return;
                        }
                        break;
                    case 2:
                        SpinScreen.scheduleAction(2,-1);
                        return;
                    case 3:
                        SpriteAnimator.setActive(screens[3],0,App.soundEnabled);
                        SpriteAnimator.setParam(screens[3],2,App.volume);
                        App.stopMusic();
                        SpriteAnimator.setFrameId(screens[3],0);
                        SpriteAnimator.setRenderMode(screens[3],2);
                        return;
                    case 4:
                        ResourceCache.orSlotFlagRange(0x1C0013,2);
                        ResourceCache.orSlotFlagRange(0x6000C,2);
                        ResourceCache.reset();
                        SpriteAnimator.setRenderMode(screens[9],2);
                        return;
                    case 5:
                        gotoIndex = 5;
                        break;
                    case 6:
                        ResourceCache.orSlotFlagRange(0x1C0013,2);
                        ResourceCache.orSlotFlagRange(0x6000C,2);
                        ResourceCache.reset();
                        SpriteAnimator.setRenderMode(screens[10],2);
                        return;
                    case 7:
                        gotoIndex = 6;
                        break;
                    default:
                        return;
                }
                prepareScreen(gotoIndex);
                return;
            }
            return;
        }
        // Keys on event screens: ignored on loading, while the splash opens screens[0]. Other
        // pages close only on mapped keys 8 or 13, clearing the flag ranges at 47 and 45, the
        // resources shown on pages 10 and 9.
        if( id==2 ) {
            if( screen==screens[7] ) {
                return;
            } else if( screen==screens[8] ) {
                SpriteAnimator.setRenderMode(screens[0],2);
                return;
            } else if( GameCanvas.mapKey(GameCanvas.keyCode)!=8 && GameCanvas.mapKey(GameCanvas.keyCode)!=13 ) {
                return;
            }
            ResourceCache.clearSlotFlagRange(47,2);
            ResourceCache.clearSlotFlagRange(45,2);
            showMenu(false);
            return;
        }
        // Back is ignored until the game is loaded. From the title it opens the exit dialog, and
        // from options it saves settings first. It then returns to the menu, resetting the title
        // only when leaving a dialog.
        if( id==3 ) {
            if( !App.gameLoaded ) {
                return;
            }
            if( screen==screens[2] ) {
                prepareScreen(6);
                return;
            }
            if( screen==screens[3] ) {
                pauseBriefly();
            }
            showMenu(screen==screens[4]||screen==screens[5]||screen==screens[6]);
        }
    }

    /**
     * Releases the intro slots and screens and loads game images, exiting if that throws. Then
     * marks the game loaded, settles the sound flags, rebuilds the menu through initGame and shows
     * it.
     */
    public static void startGame() throws Exception {
        ResourceCache.setSlotFlagsFor(new int[]{10, 11, 0}, 3);
        ResourceCache.orSlotFlag(10,3);
        ResourceCache.orSlotFlagRange(INTRO_MORPHS,3);
        ResourceCache.reset();
        GameCanvas.setAnimated(false);
        screens = null;
        App.loadUrl();
        try {
            GameCanvas.loadImages();
        } catch( Exception e ) {
            System.out.println("EXIT ON LOADING");
            e.printStackTrace();
            App.exit();
        }
        ResourceCache.collectGarbage();
        // Must be set before initGame, which does nothing while gameLoaded is false.
        App.gameLoaded = true;
        // Sound and music follow the startWithMusic choice unless music was chosen and sound is
        // already on. Choosing no music turns both off; choosing music with sound off turns both
        // on.
        if( !startWithMusic || !App.soundEnabled ) {
            App.soundEnabled = App.musicEnabled = startWithMusic;
        }
        GameCanvas.refresh();
        initGame();
        GameCanvas.refresh();
        GameCanvas.setAnimated(true);
        showMenu(false);
    }

    /**
     * Copies the options toggle and slider into App, then sleeps 100 ms; an exception only cuts
     * the pause short.
     */
    private static void pauseBriefly() {
        App.soundEnabled = SpriteAnimator.isActive(screens[3],0);
        App.volume = SpriteAnimator.getParam(screens[3],2);
        try {
            Thread.sleep(100);
        } catch( Exception e ) {}
    }

    /**
     * Builds the two dialog button morphs once; only LEFT_MORPH is checked because both are filled
     * together. Each has nine entries over seven steps: base 36 with overlay 37 blending to 36
     * with 38 on the left, and 39 to 40 on the right. Then hides the hint and shows screens[id]
     * from frame 0 in render mode 0.
     */
    public static void prepareScreen( int id ) {
        if( ResourceCache.isEmpty(LEFT_MORPH) ) { // build the morph frames for the two dialog buttons
            int width = ResourceCache.getImage(36).getWidth();
            int height = ResourceCache.getImage(36).getHeight();
            Image f1;
            // Each frame is painted on black first, so transparent parts of 36 and the overlays
            // come out black before buildOutlineMorph runs clearBackground.
            Graphics g = (f1 = Image.createImage(width,height)).getGraphics();
            g.setColor(0);
            g.fillRect(0,0,width,height);
            g.drawImage(ResourceCache.getImage(36),0,0,0);
            g.drawImage(ResourceCache.getImage(37),0,0,0);
            Image f2;
            (g = (f2 = Image.createImage(width,height)).getGraphics()).setColor(0);
            g.fillRect(0,0,width,height);
            g.drawImage(ResourceCache.getImage(36),0,0,0);
            g.drawImage(ResourceCache.getImage(38),0,0,0);
            ResourceCache.setObject(LEFT_MORPH,buildOutlineMorph(f1,f2,7));
            (g = (f1 = Image.createImage(width,height)).getGraphics()).setColor(0);
            g.fillRect(0,0,width,height);
            g.drawImage(ResourceCache.getImage(36),0,0,0);
            g.drawImage(ResourceCache.getImage(39),0,0,0);
            (g = (f2 = Image.createImage(width,height)).getGraphics()).setColor(0);
            g.fillRect(0,0,width,height);
            g.drawImage(ResourceCache.getImage(36),0,0,0);
            g.drawImage(ResourceCache.getImage(40),0,0,0);
            ResourceCache.setObject(RIGHT_MORPH,buildOutlineMorph(f1,f2,7));
        }



        hintVisible = false;
        SpriteAnimator.setFrameId(screens[id],0);
        SpriteAnimator.setRenderMode(screens[id],0);
    }

    /**
     * Leaves game mode, shows the hint and opens the title menu in render mode 2. Entry 0 is
     * re-enabled whenever a game exists, and after resetGame the highlight moves to it once.
     */
    public static void showMenu( boolean resetTitle ) {
        GameCanvas.inGame = false;
        hintVisible = true;
        if( BlackjackGame.gameStarted ) {
            SpriteAnimator.setFlag(screens[2],0,true);
            if( gameStarted ) {
                gameStarted = false;
                SpriteAnimator.setFrameId(screens[2],0);
            }
        }
        SpriteAnimator.setRenderMode(screens[2],2);
    }

    /**
     * Clears the round and sets gameStarted so the next showMenu resets the title highlight; five
     * entries each of slotReady, seatStatus and shopOrder are cleared.
     */
    private static void resetGame() throws Exception {
        BlackjackGame.clearRound();
        GameCanvas.itemCount = 0;
        gameStarted = true;
        App.stopMusic();
        BlackjackGame.initRound();
        GameCanvas.inGame = true;
        GameCanvas.currentMode = 1;

        for( int i = -1; ++i<5; ) {
            SpinScreen.slotReady[i] = false;
            GameCanvas.seatStatus[i] = 0;
            GameCanvas.shopOrder[i] = 0;
        }
    }


    public static void onTick( Vector screen ) throws Exception {
        if( screens==null ) {
            return;
        }
        tick++;
        // Keeps the options toggle matching App.soundEnabled. On the splash it sends key 8 once
        // 1500 ms have passed. Elsewhere, once loaded and not on loading or while a picture is
        // shown, it plays sound 0 on every call.
        if( screen==screens[3] ) {
            SpriteAnimator.setActive(screens[3],0,App.soundEnabled);
        } else if( screen==screens[8] ) {
            if( System.currentTimeMillis()-splashStart>1500 ) {
                SpriteAnimator.onKey(8);
            }
        } else if( App.gameLoaded && screens!=null && screen!=screens[7] && !GameCanvas.pictureShown ) {
            App.playSound(0);
        }
    }

    /**
     * Closes any open dialog by returning to the menu with the title reset; it does nothing before
     * loading.
     */
    public static void checkMenuState() {
        if( App.gameLoaded && screens!=null && (SpriteAnimator.currentSprite==screens[4]||SpriteAnimator.currentSprite==screens[5]||SpriteAnimator.currentSprite==screens[6]) ) {
            showMenu(true);
        }
    }

    /**
     * The box top is the entry's position minus 30, raised to at least entry 0's position minus
     * 13, and otherwise capped at 118. For example, an entry at 100 with entry 0 at 50 gives 70.
     * The entry's last icon frame goes at 10+top, and two buttons sit at y top+24, x 73 and 103.
     * Action elements 1 and then 0 are added last.
     */
    public static Vector buildDialog( int id ) {
        Vector canvas = SpriteAnimator.newHeaderTrack(false);
        int value = SpriteAnimator.positionOf(screens[2],id)-30;
        int i = SpriteAnimator.positionOf(screens[2],0)-13;
        if( value<i ) {
            value = i;
        } else {
            if( value>0x76 ) {
                value = 0x76;
            }
        }

        Vector g = SpriteAnimator.newSprite();
        // Resource 3 frames the 166x60 box, with one copy at top-3 and another at top+37.
        SpriteAnimator.addResource(3,g,5,60-23+value,0);
        SpriteAnimator.addRect(g,5,value,166,60,0);
        SpriteAnimator.addResource(3,g,5,-3+value,0);
        SpriteAnimator.addTrack(canvas,g);
        // Element 2 of the entry holds its icon frame array; for title entries the last frame is
        // the raw outline slot from initGame.
        Vector[] status = (Vector[])SpriteAnimator.entryFor(screens[2],id).elementAt(2);
        SpriteAnimator.addTrack(canvas,SpriteAnimator.newSequence(status[status.length-1],0,10+value));

        i = ResourceCache.getImage(36).getWidth();
        int j = ResourceCache.getImage(36).getHeight();
        value += 24;
        SpriteAnimator.addResource(36,g,73,value,8);
        // Parts 8 and 9 cover each button at the size of image 36, the area that drawTransition
        // cases 8 and 9 fill with LEFT_MORPH and RIGHT_MORPH frames.
        SpriteAnimator.addPart(g,8,73,value,i,j,8);
        SpriteAnimator.addResource(36,g,103,value,0);
        SpriteAnimator.addPart(g,9,103,value,i,j,0);
        SpriteAnimator.addTrack(canvas,SpriteAnimator.newActionElement(SpriteAnimator.newSprite(),1));
        SpriteAnimator.addTrack(canvas,SpriteAnimator.newActionElement(SpriteAnimator.newSprite(),0));
        return canvas;
    }

    // Builds an outlined ARGB copy of an image; the last array entry holds the width
    public static int[] buildOutline( Object img ) {
        // Accepts an Image or an ARGB array ending in its width; an array input is edited in
        // place. The result is the silhouette in opaque white, split apart at empty columns and
        // ringed by an outline colour with a shade pixel below, with the width in the last entry.
        int width;
        int height;
        int[] data;
        if( img instanceof Image ) {
            Image image;
            // convert to color array
            (image = (Image)img).getRGB(data = new int[(width =
                image.getWidth())*(height = image.getHeight())],0,width,0,0,width,height);

            // copy into a buffer two pixels wider and taller
            int[] padded = new int[(width+2)*(height+2)];
            // Rows move down one into the wider buffer at column 0, so the spare rows sit at top
            // and bottom and both spare columns sit on the right.
            for( int l = -1; ++l<height; ) {
                System.arraycopy(data,l*width,padded,(l+1)*(width+2),width);
            }
            data = padded;
            width += 2;
            height += 2;
        } else {
            data = (int[])img;
            height = (data.length-1)/(width = data[data.length-1]);
        }
        // clear fully transparent pixels
        for( int l = data.length-1; --l>=0; ) {
            if( (data[l]&0xFF000000)==0 ) {
                data[l] = 0;
            }
        }

        clearBackground(data);

        // count the runs of empty columns
        int gapCount = 0;
        int inGap = 0;
        for( int l = width; --l>=0; ) { // column level
            int l2 = width*height+l;
            while( (l2-=width)>=0 ) {
                if( (data[l2]&0xFFFFFF)!=0 ) {
                    break;
                }
            }
            if( l2<0 ) {
                if( inGap==0 ) {
                    gapCount++;
                }
                inGap = 1;
            } else {
                inGap = 0;
            }
        }

        // Leaves room for two extra pixels per gap and a two-pixel margin; shape's extra slot
        // takes the width.
        int newWidth = width+2*gapCount+4;
        int newHeight = height+4;
        // copy the shape, spreading it apart at every empty column run
        int gapsPassed = 0;
        int[] shape = new int[newWidth*newHeight+1];
        int runStart = 0;
        // Left to right, with the last column treated as empty so the final run is flushed. At the
        // first empty column after set ones, columns runStart..l are copied 2 rows down and
        // gapsPassed*2+2 columns right, as opaque white wherever RGB is non-zero. The first run
        // lands 2 pixels right and the next 4, opening a 2-pixel split.
        for( int l = -1; ++l<width; ) { // column level
            int l2 = width*height+l;
            while( (l2-=width)>=0 ) {
                if( (data[l2]&0xFFFFFF)!=0 && l!=width-1 ) {
                    break;
                }
            }
            if( l2<0 ) {
                if( inGap==0 ) {
                    int w = runStart-1;
                    while( ++w<=l ) {
                        l2 = w+gapsPassed*2+newWidth*2+2;
                        for( int i2 = -1; ++i2<height; ) {
                            if( (data[w+i2*width]&0xFFFFFF)!=0 ) {
                                shape[l2] = 0xFFFFFFFF;
                            }
                            l2+=newWidth;
                        }
                    }
                    // runStart becomes this column, so the next copy starts from it.
                    runStart = l;
                    gapsPassed++;
                }
                inGap = 1;
            } else {
                inGap = 0;
            }
        }


        // mark the diagonal neighbours of every set pixel as outline
        int[] outlined = new int[shape.length];
        int pos = shape.length;
        while( --pos>=0 ) {
            if( shape[pos]==0 ) {
                continue;
            }
            outlined[pos]++;
            outlined[pos-1-newWidth]++;
            outlined[pos+1-newWidth]++;
            outlined[pos-1+newWidth]++;
            outlined[pos+1+newWidth]++;
        }

        for( int l = shape.length; --l>=0; ) {
            if( outlined[l]==0 ) {
                continue;
            }
            // Every scored position becomes outline colour 0xFFC00805, including the shape pixels,
            // which the copy below restores.
            outlined[l] = 0xFFC00805;
        }

        // shadow pixel below each outline run
        for( int l = -1; ++l<newWidth; ) {
            boolean fillActive = false;
            for( int i2 = -1; ++i2<newHeight; ) {
                if( outlined[i2*newWidth+l]==0 ) {
                    if( fillActive ) {
                        outlined[i2*newWidth+l] = 0xFFE18886;
                        fillActive = false;
                    }
                } else {
                    fillActive = true;
                }
            }
        }


        // Silhouette pixels go back on top, so the outline colour remains only where the shape is
        // not.
        for( int l = shape.length; --l>=0; ) {
            if( shape[l]==0 ) {
                continue;
            }
            outlined[l] = shape[l];
        }

        outlined[outlined.length-1] = newWidth;

        return outlined;
    }

    /**
     * Zeroes the key colour 0xFFF800F8 and GameCanvas.backgroundColor, and, while
     * GameCanvas.drawing is set, any pixel equal to pixels[0]. Going downward leaves pixels[0] to
     * last, so every other pixel is compared with its original value.
     */
    public static void clearBackground( int[] pixels ) {
        for( int l = pixels.length; --l>=0; ) {
            if( pixels[l]==0xFFF800F8 || pixels[l]==GameCanvas.backgroundColor || GameCanvas.drawing && pixels[l]==pixels[0] ) {
                pixels[l] = 0;
            }
        }
    }

    // Builds the blended in-between frames from img1 to img2
    public static Object[] buildOutlineMorph( Object img1,Object img2,int steps ) {
        // convert to color array
        int width;
        // Produces steps+2 entries. Index 0 and steps+1 are the inputs as given, and each step k
        // between them gets an Image whose size and colour move linearly from img1 towards img2.
        // clearBackground changes array inputs in place.
        int height;
        int[] pixels1;
        if( img1 instanceof Image ) {
            Image image;
            (image = (Image)img1).getRGB(pixels1 = new int[(width = image.getWidth())*(height = image.getHeight())],0,width,0,0,width,height);
        } else {
            pixels1 = (int[])img1;
            height = (pixels1.length-1)/(width = pixels1[pixels1.length-1]);
        }

        int width2;
        int height2;
        int[] pixels2;
        if( img2 instanceof Image ) {
            Image image;
            (image = (Image)img2).getRGB(pixels2 = new int[(width2 = image.getWidth())*(height2 = image.getHeight())],0,width2,0,0,width2,height2);
        } else {
            pixels2 = (int[])img2;
            height2 = (pixels2.length-1)/(width2 = pixels2[pixels2.length-1]);
        }

        clearBackground(pixels1);
        clearBackground(pixels2);

        Object[] morphList = new Object[steps+2];
        morphList[0] = img1;

        morphList[steps+1] = img2;

        // For step k the size per axis is width+(width2-width)*k/steps. Pixels are sampled
        // nearest-neighbour from both sources, and each channel blends with progress k*256/steps.
        // With 7 steps, k=3 gives progress 109; width 30 to 44 gives 36, and red 0 to 255 gives
        // 255*109>>8 = 108.
        for( int step = steps; step>0; step-- ) {
            int[] buffer = new int[((width+(width2-width)*step/steps)*(height+(height2-height)*step/steps))+1];
            for( int row = -1; ++row<(height+(height2-height)*step/steps); ) {
                for( int col = -1; ++col<(width+(width2-width)*step/steps); ) {
                    int color1 = pixels1[col*width/(width+(width2-width)*step/steps)+row*height/(height+(height2-height)*step/steps)*width];
                    int color2 = pixels2[col*width2/(width+(width2-width)*step/steps)+row*height2/(height+(height2-height)*step/steps)*width2];
                    int progress = (step<<8)/steps;
                    int a1 = color1>>>24;
                    int a2 = color2>>>24;
                    int r1 = (color1>>>16)&0xFF;
                    int r2 = (color2>>>16)&0xFF;
                    int g1 = (color1>>>8)&0xFF;
                    int g2 = (color2>>>8)&0xFF;
                    int b1 = color1&0xFF;
                    int b2 = color2&0xFF;
                    buffer[col+row*(width+(width2-width)*step/steps)] = ((a1+(((a2-a1)*progress)>>8))<<24|(r1+(((r2-r1)*progress)>>8))<<16|(g1+(((g2-g1)*progress)>>8))<<8|(b1+(((b2-b1)*progress)>>8)));
                }
            }
            buffer[buffer.length-1] = (width+(width2-width)*step/steps);
            morphList[step] = buffer;
            // The ARGB buffer, with its width in the last slot, goes through PngEncoder and back
            // to an Image, which replaces the array in morphList.
            byte[] pngData = PngEncoder.encode(buffer,(width+(width2-width)*step/steps),true);
            morphList[step] = Image.createImage(pngData,0,pngData.length);
        }

        return morphList;
    }

    /**
     * Runs the tick logic once per paint, then draws hint image 1 at x 160 bobbing around y 195. A
     * byte b from table 9 adds b*2/127, which is -2 to 2.
     */
    public static void paintOverlay( Graphics g ) throws Exception {
        onTick(SpriteAnimator.currentSprite);
        if( hintVisible ) {
            g.setClip(0,0,176,204);
            g.drawImage(ResourceCache.getImage(1),160,195+ResourceCache.getBytes(9)[(scrollOffset+=20)&0xFF]*2/127,0);
        }
    }




    // Procedural meter
    public static void buildBars() {
        // Grid: black 134x20 with a line every 3 pixels both ways starting at -1, so rows 2, 5
        // through 17 and columns up to 131 show. Opaque black then turns transparent, and the
        // width goes into the last slot.
        if( ResourceCache.isEmpty(METER_GRID) ) {
            Image bg;
            Graphics g = (bg = Image.createImage(134,20)).getGraphics();
            g.setColor(0);
            g.fillRect(0,0,134,20);
            g.setColor(0x550000);
            for( int i = -4; (i+=3)<20; ) {
                g.drawLine(0,i,134,i);
            }
            for( int i = -4; (i+=3)<134; ) {
                g.drawLine(i,0,i,20);
            }
            int[] arr;
            bg.getRGB(arr = new int[134*20+2],0,134,0,0,134,20);
            arr[arr.length-1] = 134;
            for( int i = -1; ++i<134*20; ) {
                // Only the exact value 0xFF000000 is cleared, so the grid lines remain.
                if( arr[i]==0xFF000000 ) {
                    arr[i] = 0;
                }
            }
            ResourceCache.setObject(METER_GRID,arr);
        }
        // 11x20 gradient, one colour per row: row 20-i gets red i*255/20 and green 255 minus that,
        // so red grows towards the top. Row 1 gets red 242 and green 13; row 19 gets red 12 and
        // green 243.
        if( ResourceCache.isEmpty(METER_GRADIENT) ) {
            Image gradient;
            Graphics pen = (gradient = Image.createImage(11,20)).getGraphics();
            for( int i = 20; --i>=0; ) {
                pen.setColor(i*255/20,0x00FF-i*255/20,0);
                int row = 20-i;
                pen.drawLine(0,row,11,row);
            }
            ResourceCache.setObject(METER_GRADIENT,gradient);
        }
    }

    /**
     * Draws the transparent grid, then a two-line scan line at 20-(tick>>1)%30 from the top. It
     * climbs from 20 to -9 and shows only inside the 20-pixel clip; for example, tick 20 gives row
     * 10.
     */
    public static void drawMeter( Graphics g,int x,int y ) {
        g.setClip(x,y,134,20);
        g.drawRGB((int[])ResourceCache.getObject(METER_GRID),0,134,x,y,134,20,true);

        g.setColor(0x440000); // scrolling scan line
        g.drawLine(x,y+=20-(tick>>1)%30,x+133,y);
        g.setColor(0x660000);
        g.drawLine(x,++y,x+133,y);
    }

    /**
     * When ok is false, blinks a 2x2 dot at (x+130, y+2), on for 4 ticks and off for 4.
     */
    public static void drawCursor( Graphics g,int x,int y,boolean ok ) {
        g.setClip(0,0,176,204);
        if( !ok && ((tick>>2)&1)==0 ) {
            g.setColor(0xFF0000);
            g.fillRect(x+130,y+2,2,2);
        }
    }


    // Meter effect - Waves

    public static final void allocWaves() {
        // Slot 0 starts at 0, so waves begin with no amplitude until drawWaves raises the ceiling.
        waveData = new int[waveCount*20+1];
    }

    /**
     * Slot 0 is the amplitude ceiling, and each of the 20 records holds step, x and power. A
     * record with power under 2 is reseeded from PngEncoder.nextRandom. Otherwise power drops by
     * 10 per call but not below 1, so a spent record respawns on the next call.
     */
    public static void drawWaves( Graphics g,int x,int y,int[] waveData,boolean increase ) {
        int posX;
        drawMeter(g,x,y);

        byte[] sine = ResourceCache.getBytes(9);
        posX = 1;
        int limit = waveData[0];
        for( int i = 20; --i>=0; ) {
            int step = waveData[posX++];
            int waveX = waveData[posX++];
            int power;
            if( (power = waveData[posX])<2 ) {
                waveData[posX-2] = PngEncoder.nextRandom(20)+15;
                waveData[posX-1] = PngEncoder.nextRandom(67);
                waveData[posX] = power = limit>0 ? PngEncoder.nextRandom(limit) : 0;
            }
            waveData[posX++] = Math.max(power-10,1);

            // Samples table 9 at every (step+1)th of its first 128 entries. level =
            // b*power*17/16129, where 16129 is 127^2; for example, b 127 and power 127 give 17.
            // Positive levels draw a vertical line at x+waveX and its mirror near x+134-waveX,
            // with the colour saturating at |level| 10.
            for( int w = -1; ++w<128; w+=step ) {
                int level = sine[w]*power*17/16129;
                int color = Math.abs(level)*255/10;
                if( color>255 ) {
                    color = 255;
                }
                if( level>0 ) {
                    g.setColor(color,255-color,0);
                    g.drawLine(x+waveX,y+10-level,x+waveX++,y+10+level);
                    g.drawLine(x+134-waveX,y+10-level,x+134-waveX,y+10+level);
                }
            }
        }
        g.setColor(0x009900); // centre line
        g.drawLine(x,y+10,x+134,y+10);

        // The new ceiling moves 20 up or down, stays at least 1, and is capped by the slider
        // scaled to 127. Position 5 of 10 gives 70, so a rising ceiling of 60 becomes 70. Before
        // loading the cap is 0.
        posX = limit+(increase ? 20 : -20);
        posX = (posX>0 ? posX : 1);
        int[] menu =  App.gameLoaded ? SpriteAnimator.stateFor(screens[3],2) : null;
        int menuProgress = App.gameLoaded ? menu[4]*127/(menu[5]-1) : 0;
        posX = posX>menuProgress ? menuProgress : posX;
        waveData[0] = posX;
        drawCursor(g,x,y,increase);
    }






    // Meter effect - Bars

    public static void allocLevels() {
        // 33 slots: three blocks of 11, one slot per bar in each.
        levelData = new int[33];
    }

    /**
     * Eleven bars, 12 pixels apart. Each takes a random target up to cursor, or -5 when cursor is
     * 0. When the target is above the current level and a random test passes, the bar jumps to it,
     * lifts its peak and holds the peak 5 frames; otherwise it sinks by 1. The gradient shows
     * through a clip level pixels tall from the bottom.
     */
    public static void drawBars( Graphics g,int x,int y,int[] levelData,boolean increase ) {
        drawMeter(g,x,y);
        int[] status =  App.gameLoaded ? SpriteAnimator.stateFor(screens[3],2) : null;
        // cursor is 13 before loading and 0 for the sinking variant; otherwise it is the slider
        // scaled to 20, so position 5 of 10 gives 10.
        int cursor = App.gameLoaded ? increase ? status[4]*20/status[5] : 0 : 13;

        Image gradient = ResourceCache.getImage(METER_GRADIENT);
        for( int i = -1; ++i<11; ) {
            int level = cursor>0 ? PngEncoder.nextRandom(cursor+1) : -5;
            if( levelData[i]<level && PngEncoder.nextRandom(5)>2 ) {
                levelData[i] = level;
                if( levelData[i+11]<level ) {
                    levelData[i+11] = level;
                }
                levelData[i+22] = 5;
            } else {
                level = --levelData[i];
            }
            int w = x+i*12;
            g.setClip(w,y+20-level,11,20);
            g.drawImage(gradient,w,y,0);
            // Hold time counts down every frame and may go negative. Once it is spent the peak
            // falls 1 per frame, and the marker fades from RGB 255/128/128 at life 5 to 127/0/0 at
            // life 0.
            int life = levelData[i+22]--; // life left of the peak marker

            int peak = life>0 ? levelData[i+11] : --levelData[i+11];
            if( life<0 ) {
                life = 0;
            }

            g.setClip(x,y,134,20);
            int color = life*128/5;
            g.setColor(127+color,color,color);
            g.drawLine(w,y+20-peak,w+10,y+20-peak);
        }

        drawCursor(g,x,y,increase);
    }



}
