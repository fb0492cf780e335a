package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图场景：加载画面、转场效果、剧情条件检查与单位生成。
 */
public final class GameScreen2 implements Screen, OverlayListener, Runnable {
    private boolean active = true;
    GameScreen canvas;
    private TileMap map = null;
    private static byte mode = 0;
    public static int screenWidth;
    public static int screenHeight;

    public static int cameraX, cameraY;
    private Resources battle;
    Graphics graphics = null;

    static ItemRecord[] heroes;
    private byte[] gameState;
    
    byte partySize = 1;

    private byte[] itemSlots = new byte[128];
    byte[] itemCounts = new byte[64];
    private byte[] buffSlots = new byte[64];
    byte[] altBuffer = new byte[64];
    private int[] cache;
    private byte[] battleBuffer;
    int[] gold = new int[128];
    byte[] cards = new byte[12];
    
    static byte currentSlot = -1;
    
    static String[] labels = {"\u65e0", 
											"\u65e0", 
											"\u65e0"};

    public static StringBuffer messageBuffer = new StringBuffer();
    public static String lastMessage;

    int frameCounter = 0;
    byte dirIndex;

    private boolean dirty;
    private byte selected = -1;

    Sprite activeEffect;
    private byte cellSize = 32;

    private String[] labels2;
    private byte linesStatus = -1;
    private long lastRefresh;

    private static int imageLoaded;
    private static Image background;
    private static int digitWidth;
    private static int digitHeight;
    private static int fadeStep;
    private int cursorY3;
    boolean busy;
    private int pendingAction = 0;
    private byte lastKey;
    private byte[] keyBuffer = new byte[10];
    private Vector dialogLines = null;
    public static boolean autoBattle;

    final void drawMessageBar(int reserved, int value, int max, Image image, String message) {
        int i;

        // A new tip is picked only while linesStatus is not 0. This method sets it to 0 and never
        // back, so later calls reuse the same wrapped lines.
        if (linesStatus != 0 && System.currentTimeMillis() - lastRefresh >= 500L) {
            Random random = new Random();

            i = Math.abs(random.nextInt()) % tipTexts.length;
            Vector vector = new Vector();
            GameScreen.wrapText(vector, tipTexts[i], screenWidth - 4);
            labels2 = new String[vector.size()];

            for (int j = 0, len = labels2.length; j < len; j++) {
                labels2[j] = (String) vector.elementAt(j);
            }
            linesStatus = 0;
            lastRefresh = System.currentTimeMillis();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Lines are drawn bottom-up with anchor BOTTOM|LEFT (36), starting two font heights plus 4
        // pixels above the bottom edge.
        i = screenHeight - GameScreen.fontHeight - GameScreen.fontHeight;
        graphics.setColor(16777215);
        i -= 4;
        for (int j = labels2.length - 1; j >= 0; j--) {
            graphics.drawString(labels2[j], 4, i, 36);
            i -= GameScreen.fontHeight + 1;
        }
        // When max is 0, only the black screen and tip lines are drawn and nothing is flushed.
        // This branch also keeps the division below from dividing by zero.
        if (max != 0) {
            // The strip moves left 2 pixels per call. A second copy one strip width to the right
            // fills the gap until the first copy has scrolled off, then the position wraps to 0.
            if (TileMap.loadStep < screenWidth - TileMap.loadingWidth) {
                graphics.drawImage(image, TileMap.loadStep + TileMap.loadingWidth, TileMap.loadingY, 20);
            }
            graphics.drawImage(image, TileMap.loadStep, TileMap.loadingY, 20);
            if ((TileMap.loadStep -= 2) < -TileMap.loadingWidth) {
                TileMap.loadStep = 0;
            }
            if (autoBattle) {
            	// With autoBattle the bar ignores max and treats value as a count out of 16. With
            	// a width term of 100 and value 8: 800<<7 = 102400, >>4 = 6400, >>7 = 50, so half
            	// the bar is filled.
            	i = value * (TileMap.labelRight - 4) << 7 >> 4 >> 7;
            } else {
            	// Shifting left by 7 keeps 7 fraction bits through the division. With value 3, max
            	// 6 and width 100: 38400/6 = 6400, >>7 = 50. value*width must stay below 2^24 or
            	// the shift overflows.
            	i = (value * (TileMap.labelRight - 4) << 7) / max >> 7;
            }
            drawPanel(TileMap.labelX, TileMap.labelY, TileMap.labelRight, 11, i, 15538979, 7763574, 5395026, 0, graphics);
            GameScreen.drawShadowedString(message, GameScreen.screenWidth >> 1, 25, 16777215, 16436145, 17, graphics);
            canvas.flushScreen();
        }
    }

    final int drawNumber(String text, int x, int y, int unusedA, int unusedB) {
        // The sheet is loaded once and kept in static fields. imageLoaded 0 marks its sizes as
        // already measured.
        if (background == null || imageLoaded != 0) {
            int glyphs = 11;
            int index = 0;

            if (background == null) {
                background = GameScreen.loadImage(new StringBuffer().append("/num").append(index).toString());
            }
            // The digit sheet is one row of 11 equal cells, so a sheet 220 pixels wide gives
            // 20-pixel glyphs.
            digitWidth = background.getWidth() / glyphs;
            digitHeight = background.getHeight();
            imageLoaded = index;
        }
        return drawDigits(text, background, x, y, digitWidth, digitHeight);

    }

    final int drawDigits(String text, Image image, int x, int y, int cellW, int cellH) {
        int idx = 0;
        int offset = 0;
        char ch;
        int result;

        for (int length = text.length(); idx < length; idx++) {
            if ((ch = text.charAt(idx)) >= '0' && ch <= '9') {
                offset = (ch - 48) * cellW;
            } else if (ch == '/' || ch == '-') {
                offset = cellW * 10;
            } else if (ch == '+') {
                offset = cellW * 11;
            }
            // Clipping to one cell and shifting the sheet left by the glyph offset shows only that
            // glyph. The clip is reset to the full screen afterwards.
            graphics.setClip(x, y, cellW, cellH);
            graphics.drawImage(image, x - offset, y, 20);
            x += cellW;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Returns the x just past the last glyph.
        result = x;
        return result;
    }

    private void playIntro(Graphics graphics) {
        // cursorY3 steps through 0 (reset fadeStep), 1 (closing wipe over the scene) and 3 (done).
        // It is reset to 0 afterwards so the next transition starts fresh. The caller is blocked
        // until the wipe finishes.
        while (cursorY3 < 3) {
            draw(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            switch (cursorY3) {
            case 0:
                fadeStep = 0;
                cursorY3 = 1;
                break;
            case 1:
                if (drawWipe(graphics, screenWidth, screenHeight, 10, 6, 0, 10, true)) {
                    cursorY3 = 3;
                    fadeStep = 0;
                    // If the width or height is not a multiple of 6 or 10, the cells leave a strip
                    // at the right or bottom edge; this fill blacks that strip out too.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
            case 2:
                cursorY3 = 3;
            default:
                break;
            }
            // This also runs after case 0, so the first wipe frame uses fadeStep 1.
            fadeStep++;
            canvas.repaintAndWait();
            sleepMillis(5L);
        }
        fadeStep = 0;
        cursorY3 = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void playOutro(Graphics graphics, boolean unused) {
        while (cursorY3 < 3) {
            switch (cursorY3) {
            case 0:
                fadeStep = 0;
                cursorY3 = 1;
                break;
            case 1:
                // Case 1 draws one frame and then blacks it out, so the opening wipe starts from a
                // black screen.
                draw(graphics);
                cursorY3 = 2;
                fadeStep = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                draw(graphics);
                if (drawWipe(graphics, screenWidth, screenHeight, 10, 6, 0, 10, false)) {
                    cursorY3 = 3;
                }
            default:
                break;
            }
            fadeStep++;
            canvas.repaintAndWait();
            sleepMillis(5L);
        }
        fadeStep = 0;
        cursorY3 = 0;
    }

    // 将屏幕分成 6x10 的格子，按 fadeStep 逐格收缩或扩张黑块；完成时返回 true
    private static boolean drawWipe(Graphics graphics, int width, int height, int rowsCount, int colsCount, int padX, int padY, boolean closing) {
        // The four count and padding arguments are not read; the grid is fixed at 6 columns by 10
        // rows. Each step is a twentieth of a cell, but at least 1 pixel.
        graphics.setColor(0);
        int cellW = width / 6;
        int cellH = height / 10;
        int stepX = cellW / 20;
        int stepY = cellH / 20;

        if (stepX <= 0) {
            stepX = 1;
        }
        if (stepY <= 0) {
            stepY = 1;
        }
        int startX;
        int startY;
        int rectW, rectH;

        if (closing) {
            // Closing grows a square from each cell centre by one step per side per frame, and it
            // is finished once both start offsets reach 0. On a 240x320 screen, x finishes at
            // fadeStep 10 (cell 40, step 2) but y only at 16 (cell 32, step 1), so completion
            // waits for the slower axis.
            startX = (cellW >> 1) - fadeStep * stepX;
            startY = (cellH >> 1) - fadeStep * stepY;
            rectW = (fadeStep << 1) * stepX;
            rectH = (fadeStep << 1) * stepY;
            if (startX <= 0 && startY <= 0) {
                return true;
            }
        } else {
            // Opening shrinks a full-cell black block inward, revealing the scene beneath. It is
            // finished once both sizes reach 0.
            startX = fadeStep * stepX;
            startY = fadeStep * stepY;
            rectW = cellW - (fadeStep << 1) * stepX;
            rectH = cellH - (fadeStep << 1) * stepY;
            if (rectW <= 0 && rectH <= 0) {
                return true;
            }
        }
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 6; col++) {
                graphics.fillRect(startX + col * cellW, startY + row * cellH, rectW, rectH);
            }
        }
        return false;
    }

    final boolean isUnitAt(byte x, byte y, int unitId) {
        boolean matched = false;

        if (Unit.unitGrid[y][x] == null) {
            return false;
        }
        Unit unit = Unit.getUnitById(unitId);

        // Matches only while busy is set and the unit stands on (x, y) with actionState 0.
        // unitGrid is indexed row first.
        if (busy && unit.gridX == x && unit.gridY == y && unit.actionState == 0) {
            matched = true;
        }
        return matched;
    }

    static boolean actOnUnit(byte unitId) {
        boolean acted = false;
        SkillUnit skill;
        // Acts only when this unit is already the hero's target.
        if ((skill = (SkillUnit) Unit.getUnitById(unitId)) != null
        		&& heroes[0].targetRef == skill) {
        	heroes[0].targetRef = skill;
        	SkillUnit unit = (SkillUnit) heroes[0].targetRef;
        	int dir = heroes[0].direction;

            if (unit.animEnabled) {
                // 让目标转向面对主角
                int turn = 0;
                // Directions 0/1 and 2/3 are opposite pairs, so the target takes the reverse of
                // the hero's direction.
                switch (dir) {
                case 0:
                    turn = 1;
                    break;
                case 1:
                    turn = 0;
                    break;
                case 2:
                    turn = 3;
                    break;
                case 3:
                    turn = 2;
                    break;
                default:
                	break;
                }
                // endAction restores these saved fields when the exchange ends.
                unit.savedDirection = unit.direction;
                unit.savedFrame = unit.frame.getFrame();
                unit.savedFrameIndex = unit.frame.frame;
                unit.savedWaiting = unit.waiting;
                unit.savedActionState = unit.actionState;
                unit.setAnimState(turn);
                unit.waiting = false;
                unit.actionState = 0;
            }
            acted = true;
        }
        return acted;
    }

    final boolean showMessage(String text) {
    	boolean shown = false;
        if (showConfirm(text, (byte) 0, (byte) 1, false, false, true) == 0) {
            shown = true;
        }
        return shown;
    }

    final boolean stateEquals(byte b1, byte b2) {
    	boolean equal = false;
        // itemSlots has 128 entries, and a negative b1 throws.
        if (itemSlots[b1] == b2) {
            equal = true;
        }
        return equal;
    }

    final boolean containsId(byte b1) {
    	boolean found = false;
        for (int i = 0; i < partySize; i++) {
            // Only the first partySize bytes of gameState are searched.
            if (gameState[i] == b1) {
            	found = true;
                break;
            }
        }
        return found;
    }

    static boolean checkLevel(byte unitId, byte level) {
        boolean matched = false;
        Unit unit;

        if ((unit = Unit.getUnitById(unitId)) == null) {
            // A missing unit counts as matched.
            return true;
        }
        if (level > 0) {
            if (unit.hp <= level) {
                matched = true;
            }
        } else {
            // 负数表示百分比
            byte percent = (byte) -level;
            int cost= percent * unit.maxMp * 10000 / 100 / 10000;
            if (unit.hp <= cost) {
                matched = true;
            }
        }
        return matched;
    }

    static boolean hasType(byte unitId, byte dirValue) {
        Unit unit = Unit.getUnitById(unitId);

        if (unit.direction == dirValue) {
            return true;
        }
        return false;
    }

    final boolean isStateBelow(byte b1, byte b2) {
    	boolean below = false;
        if (itemSlots[b1] < b2) {
        	below = true;
        }
        return below;
    }

    final boolean isStateAbove(byte b1, byte b2) {
    	boolean above = false;
        if (itemSlots[b1] > b2) {
        	above = true;
        }
        return above;
    }

    final boolean moveAndAttack(byte targetX, byte targetY, byte tileFlag, byte itemType, short amount) {
        boolean result = false;
        int unitX = heroes[0].gridX;
        int unitY = heroes[0].gridY;
        int dir;

        // Direction 0 tests y-1, 1 tests y+1, 2 tests x-1 and 3 tests x+1, and the tested tile
        // must lie on the map. Any other direction tests the hero's own tile.
        if ((dir = heroes[0].direction) == 0) {
            if (--unitY < 0) {
                return result;
            }
        } else if (dir == 1) {
            unitY++;
            if (unitY >= TileMap.mapHeight) {
                return result;
            }
        } else if (dir == 2) {
            if (--unitX < 0) {
                return result;
            }
        } else if (dir == 3) {
            unitX++;
            if (unitX >= TileMap.mapWidth) {
                return result;
            }
        }
        if (targetX == unitX && targetY == unitY) {
            // 编码：地图索引<<24 | x<<16 | y<<8 | 标志
            int encoded;
            int base;
            // Uses the layout described above. For example, dirIndex 2, x 5, y 7 and flag 1 give
            // 0x02050701.
            int code = (base = (encoded = dirIndex << 24) | Node.toUnsignedInt(targetX) << 16) | Node.toUnsignedInt(targetY) << 8;
            boolean skip = false;
            if (cache == null) {
                cache = new int[1];
                cache[0] = code | tileFlag;
            } else {
                int codeA = code;
                int codeB = code;
                int check1 = codeA | 1;
                int check2 = codeB | 2;
                int length = cache.length;

                // Only a record at this spot with flag 1 or 2 blocks a repeat. A pickup stored
                // with any other flag is appended again on the next visit.
                for (int i = 0; i < length; i++) {
                    if (cache[i] == check1 || cache[i] == check2) {
                        skip = true;
                        break;
                    }
                }
                if (!skip) {
                    // The record list grows by exactly one element for each new pickup.
                    int[] grown = new int[cache.length + 1];
                    System.arraycopy(cache, 0, grown, 0, cache.length);
                    grown[grown.length - 1] = code | tileFlag;
                    cache = grown;
                }
            }
            if (!skip) {
                String prefix = "\u4f60\u83b7\u5f97";
                String suffix = "G\u91d1\u94b1";
                String text;

                // Type 0 adds gold to gold[0]. Every other type is named from its template and
                // added through addResource.
                if (itemType == 0) {
                    gold[0] += amount;
                    text = new StringBuffer().append(prefix).append(amount).append(suffix).toString();
                } else {
                    EquipTemplate template = EquipTemplate.getTemplate(itemType);
                    addResource(itemType, amount);
                    text = new StringBuffer().append(prefix).append(template.name).append(amount).append("\u4e2a").toString();
                }
                // Flag 1 also replaces the map tile with map.lastTileIndex.
                if (tileFlag == 1) {
                    TileMap.setTile(targetX, targetY, map.lastTileIndex);
                }
                showConfirm(text, (byte) 0, (byte) -1, false, false, true);
                scrollToActor(heroes[0], 4);
                result = false;
            }
        }
        // This is false on every path.
        return result;
    }

    final boolean isAdjacentTo(byte b1, byte b2) {
        boolean adjacent = false;
        Unit unit;
        if ((unit = Unit.getUnitById(b1)) != null) {
            Unit hero = heroes[0];
            // The unit must be within the 3x3 block around the hero, including the hero's own
            // cell, and the hero's actionState must be 0.
            if (heroes[0].actionState == 0 && unit.gridX >= hero.gridX - 1
                    && unit.gridX <= hero.gridX + 1 && unit.gridY >= hero.gridY - 1
                    && unit.gridY <= hero.gridY + 1) {
            	adjacent = true;
                pendingAction = 0;
                if (b2 != 0) {
                	// The record uses flag 17, the same marker addTarget checks before spawning on
                	// this map.
                	pendingAction = dirIndex << 24;
                	pendingAction |= Node.toUnsignedInt(unit.kindCode) << 16;
                	pendingAction |= Node.toUnsignedInt(unit.rowCode) << 8;
                	pendingAction |= 17;
                } else {
                    // With b2 0 the id goes into battleBuffer[0], which addTarget also refuses to
                    // spawn.
                    battleBuffer[0] = b1;
                }
                unit.waiting = false;
                unit.actionState = 0;
            }
        }
        return adjacent;
    }

    final boolean hasEnough(byte b1, byte b2) {
    	boolean enough = false;
        // b2 is a byte, so thresholds range only from -128 to 127.
        if (gold[b1] >= b2) {
        	enough = true;
        }
        return enough;
    }

    final boolean selectTarget(byte b1) {
        boolean selected = false;
        SkillUnit unit;

        if ((unit = (SkillUnit) Unit.getUnitById(b1)) != null) {
            if (heroes[0].targetRef == unit) {
                selected = true;
                pendingAction = 0;
            	pendingAction = dirIndex << 24;
            	pendingAction |= Node.toUnsignedInt(unit.kindCode) << 16;
            	pendingAction |= Node.toUnsignedInt(unit.rowCode) << 8;
            	pendingAction |= 17;
            }
        }
        return selected;
    }

    final boolean spend(byte b1, byte b2) {
        boolean success = false;
        if (gold[b1] >= b2) {
            success = true;
            gold[b1] -= b2;
        }
        return success;
    }

    final boolean hasItem(byte b1, byte b2) {
    	boolean found = false;
        // Each row of cards holds 6 ids; with 12 bytes, b1 can only be 0 or 1.
        if (cards[b1 * 6] != b2 && cards[b1 * 6 + 1] != b2
                && cards[b1 * 6 + 2] != b2 && cards[b1 * 6 + 3] != b2
                && cards[b1 * 6 + 4] != b2 && cards[b1 * 6 + 5] != b2) {
        } else {
            found = true;
        }
        return found;
    }

    final boolean hasCapacity(byte b1) {
        boolean passed = false;
        if (partySize >= b1) {
        	passed = true;
        }
        return passed;
    }

    final boolean canAdvance(byte b1) {
        if (!active) {
            return true;
        }
        boolean passed = false;
        // Only code 10 needs handleTask(31) to pass. While inactive, every code passes.
        if (b1 == 10) {
            if (handleTask((byte) 31)) {
                passed = true;
            }
        } else {
            passed = true;
        }
        return passed;
    }

    static boolean hasDrop(byte unitId, byte b2) {
        boolean matched = false;
        Unit unit;
        if ((unit = Unit.getUnitById(unitId)) == null) {
            return false;
        }
        byte[] skills = unit.skillIds;

        int length= skills.length;
        for (int i = 0; i < length; i++) {
            if (skills[i] == b2) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    final boolean setState(byte b1, byte b2) {
    	itemSlots[b1] = b2;
        return true;
    }

    final boolean hasSkill(byte b1) {
        boolean selected = false;
        // 每条记录三个字节：id、当前值、目标值
        int count = (itemCounts[0] << 1) + itemCounts[0];
        // Records start at indexes 1, 4, 7 and so on. The first record with this id decides, and
        // it passes once its current value reaches the target. The 64 bytes hold at most 21
        // records.
        for (int i = 1; i < count; i++) {
            if (i % 3 == 1 && itemCounts[i] == b1) {
                if (itemCounts[i + 1] >= itemCounts[i + 2]) {
                    selected = true;
                }
                break;
            }
        }
        return selected;
    }

    final boolean hasCost(byte b1, byte b2) {
        boolean allowed = false;
        int count = altBuffer[0] << 1;
        // Pairs of (id, value) start at index 1. A pair whose value is 0 is passed over; the first
        // non-zero match passes when its value is at most b2.
        for (int i = 1; i < count; i++) {
            if (i % 2 == 1 && altBuffer[i] == b1 && altBuffer[i + 1] != 0) {
                if (altBuffer[i + 1] <= b2) {
                    allowed = true;
                }
                break;
            }
        }
        return allowed;
    }

    final void showText(String text) {
        showMessage3(text);
    }

    final void startBattle(byte mapId, int gridX, int gridY, byte keyCode) {
        // Keys are cleared and the screen is wiped before resources are released. The hero's
        // position and facing are set before loadMap runs.
        this.lastKey = keyCode;
        GameScreen.clearKeyAction();
        playIntro(this.graphics);
        releaseAll();
        System.gc();
        sleepMillis(80L);
        heroes[0].gridX = gridX;
        heroes[0].gridY = gridY;
        heroes[0].setAnimState(this.lastKey);
        loadMap(mapId, false);
        closeDialog();
    }

    static void addUnit(String name, int unitId, byte kind, byte gridX, byte gridY, byte level, byte speedTier) {

        // An id that is already present is not added twice.
        if (Unit.getUnitById(unitId) != null) {
            return;
        }
        Unit unit = new Pursuer(name, unitId, kind, gridX, gridY, level, true);
		// The unit joins the hero's team; units of kind -1 are not animated.
		unit.team = heroes[0].team;
		unit.speedTier = speedTier;
        if (kind == -1) {
            unit.animEnabled = false;
        } 
        Unit.addUnit(unit);
        System.gc();
    }

    final void addSkillUnit(String name, int unitId, byte kind, byte gridX, byte gridY, byte level, boolean flag, byte speedTier) {

        SkillUnit skill = new SkillUnit(name, unitId, kind, gridX, gridY, level, flag, true);
        skill.speedTier = speedTier;
        // The unit is on team 2 unless speedTier is -2, which puts it on team 1.
        skill.team = 2;
        if (speedTier == -2) {
        	skill.team = 1;
        }
        if (kind == -1) {
        	skill.animEnabled = false;
        }
        Unit.addUnit(skill);
        if (buffSlots[0] > 0) {
            // After the count at [0], buffSlots holds (unitId, marker) pairs. Marker -1 loads the
            // bqa icon, -2 loads bqb, and any other marker sets no icon. Only the first pair for
            // this id is used.
            int count = buffSlots[0] << 1;
            for (int i = 1; i < count; i++) {
                if (i % 2 == 1 && buffSlots[i] == skill.unitId) {
                    Sprite hitSprite = null;
                    if (buffSlots[i + 1] == -1) {
                        Sprite.loadSprite("bqa", null, false, (byte) 0);
                        hitSprite = Sprite.loadSprite("bqa_0", true);
                    } else if (buffSlots[i + 1] == -2) {
                        Sprite.loadSprite("bqb", null, false, (byte) 0);
                        hitSprite = Sprite.loadSprite("bqb_0", true);
                    }
                    skill.setBuffIcon(hitSprite);
                    break;
                }
            }
        }
        System.gc();
    }

    final void addTarget(String name, int unitId, byte kind, byte gridX, byte gridY, byte level, boolean flag, byte speedTier) {
        int cx;
        // 当前地图上已记录（标志 17）的位置不再生成单位
        if (cache != null && cache.length > 0) {
            int length = cache.length;
            int cy;
            for (int i = 0; i < length; i++) {
                if (cache[i] >>> 24 == dirIndex && (cache[i] & 255) == 17) {
                    cx = Node.toSignedByte(cache[i] >> 16 & 255);
                    cy = Node.toSignedByte(cache[i] >> 8 & 255);
                    if (cx == gridX && cy == gridY) {
                        return;
                    }
                }
            }
        }
        // The id that isAdjacentTo stored in battleBuffer[0] is also never spawned here.
        if (unitId == battleBuffer[0]) {
            return;
        }
        SkillUnit skill;
        (skill = new SkillUnit(name, unitId, kind, gridX, gridY, level, flag, true)).speedTier = speedTier;
        skill.team = 2;
        Unit.addUnit(skill);
        System.gc();
    }

    final void setLevel(byte b1, byte b2) {
        // keyBuffer has 10 entries, so b1 must be 0 to 9.
        keyBuffer[b1] = b2;
    }

    final void showDialog(int unitId, String text, byte kind) {
        Unit unit;
        // For an unknown unit id the dialog is skipped, but closeDialog still runs.
        if ((unit = Unit.getUnitById(unitId)) != null) {
            byte paddingXParag = 10;
            int stripHeight = Widget.padding;
            int spacingX = 2;
            TextPopup popup;
            (popup = new TextPopup(canvas)).setListener(this);
            popup.setSize(screenWidth - 4, stripHeight);
            popup.setPosition(2, screenHeight - stripHeight - 2);
            popup.indent = paddingXParag;
            popup.setText(text, spacingX);
            Sprite hitSprite = null;
            // Only units with a non-negative speedTier get a portrait animation.
            if (unit.speedTier >= 0) {
                hitSprite = unit.createHitAnim(kind);
            }
            
            canvas.showOverlay(popup);
            equipItem((byte) unitId, (byte) 3);
            int waited = 0;
            while (true) {
            	Unit.runAllAnimations();
                draw(graphics);

                int key;
                // A key press clears waited, so onKey is forwarded only on frames with a key, plus
                // the very first frame.
                if ((key = GameScreen.getKeyAction()) != 0) {
                    waited = 0;
                }
                // Keys 16 and 25 close the popup only once it has scrolled to its last page;
                // otherwise the key goes to the popup.
                if ((key == 16 || key == 25)
                        && popup.scrollOffset >= popup.lineCount - popup.visibleLines) {
                    unit.setStatusIcon((Sprite) null);
                    canvas.closeOverlay();
                    break;
                }
                if (waited == 0) {
                    popup.onKey(key);
                    waited = 1;
                }
                // The name tab sits above the popup and is five characters wide.
                Widget.drawButton(unit.unitName, 7929856, 16777215, popup.getPosX(),
                        popup.getPosY() - (GameScreen.fontHeight + 2) - 3, (GameScreen.charWidth << 2) + GameScreen.charWidth, GameScreen.fontHeight + 2,
                        7910400, 12176021, 16777215, 14414226, graphics);
                if (hitSprite != null) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    hitSprite.draw(screenWidth - 50, screenHeight - Widget.padding + 4,
                            graphics);
                }
                canvas.repaintAndWait();
                sleepMillis(20L);
            }
        }
        System.gc();
        closeDialog();
    }

    final void endAction() {
        if (heroes[0].targetRef != null) {
            SkillUnit skill;
            // Restores the state actOnUnit saved. targetRef is cleared even when the target is not
            // animated.
            if ((skill = (SkillUnit) heroes[0].targetRef).animEnabled) {
                skill.setAnimState(skill.savedDirection);
                skill.frame.setFrame((byte) skill.savedFrame);
                skill.frame.frame = (byte) skill.savedFrameIndex;
                skill.waiting = skill.savedWaiting;
                skill.actionState = skill.savedActionState;
            }
            heroes[0].targetRef = null;
        }
        closeDialog();
    }

    final void queueAction(byte b1) {
        // The vector is created on first use, and ids are kept in the order they were queued.
        if (dialogLines == null) {
            dialogLines = new Vector();
        }
        dialogLines.addElement(new Byte(b1));
    }

	
}
