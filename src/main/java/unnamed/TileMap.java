/*
 * Loads a tile map and its tile sheets, keeps a scrolling camera over it, draws the map, units and
 * battle screen effects, and also holds a grid A* path search. The full constructor opens a map
 * resource and starts run() on a new thread to draw a loading bar from the bytes still unread.
 * Meanwhile readMapData parses the stream on the calling thread into the static tables tileCodes,
 * tileSheets, animFrames and tileGrid, and the constructor then derives tileHeights from
 * tileCodes. Flat tiles are painted into a ring-buffered off-screen image that scrollTo updates
 * one column or row at a time. drawScene blits that buffer in four pieces, then draws taller tiles
 * and units row by row. Nearly all map and view state is static, so initBuffer must run before
 * scrollTo or drawScene, and resetView makes the next scrollTo repaint the whole buffer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that each constructor can start a thread running run(), which draws the loading bar
 * while the map data is read or other loading work is pending.
 */
public final class TileMap implements Runnable {

    //! ==================== 地图尺寸 ====================

    static int         tileWidth = 24;                   // 单个地图格子宽度（像素）
    static int         tileHeight = 24;                  // 单个地图格子高度（像素）
    /**
     * Both halves are computed once at class load from 24, and both constructors recompute them
     * after setting a new tile size, so any other code that changes tileWidth or tileHeight has to
     * do the same.
     */
    static int         halfTileWidth = tileWidth >> 1;   // tileWidth / 2
    static int         halfTileHeight = tileHeight >> 1; // tileHeight / 2
    String             title = "";          // 地图标题（用于加载提示）
    /**
     * readMapData stores each stored byte plus one, so a loaded map is 1 to 256 cells on each
     * side; resetView sets both to 0.
     */
    static int         mapWidth;            // 地图列数（格子数）
    static int         mapHeight;           // 地图行数（格子数）

    /**
     * Only the low 7 bits of a cell are used, as an index into tileCodes and tileHeights; index
     * 127 means no tile and is skipped by every drawing loop.
     */
    static byte[][]    tileGrid;            // [row][col] 地图格子数据，存储瓦片ID

    //! ==================== 瓦片图集 ====================

    private static Image[]    cachedImages = null;
    /**
     * Compared against tileHeight to choose where a tile is drawn: heights up to one cell go into
     * the ring buffer, and taller ones are drawn per row in drawScene, shifted up by their height.
     */
    private static byte[]     tileHeights;  // 每个瓦片ID的高度（取自瓦片编码的低8位）

    //! ==================== 动画瓦片 ====================

    private static Image[][] frameImages = null;
    /**
     * One row per animation: [0] current frame, [1] frame count, [2] the tileCodes slot that
     * animateTiles overwrites with the current frame's code.
     */
    private byte[][]           animTable;         // 动画状态表
    private static Image[]     tileSheets;        // 瓦片图集数组
    /**
     * animateTiles rewrites entries here in place, so every grid cell holding an animated index
     * changes frame without tileGrid being touched.
     */
    private static int[]       tileCodes;         // 瓦片编码：bits[24-31]=图集索引, bits[16-23]=X, bits[8-15]=Y, bits[0-7]=高度
    /**
     * Holds copies of tile codes taken when the map is read, before any animation has run.
     */
    static int[][]             animFrames;        // [animIndex][frameIndex] 每个动画的帧瓦片编码

    //! ==================== 渲染 ====================

    private Image              offscreen;         // offscreen缓存图片
    private Image              loadingImage;      // 加载进度条图片
    /**
     * Set to 0 at the start of run(); no other code here changes it.
     */
    static int                 loadStep;          // 加载步骤
    static int                 loadingY;          // 加载进度条Y坐标
    static int                 loadingWidth;      // 加载进度条宽度
    static int                 labelX;            // 提示文字左侧X坐标
    static int                 labelY;            // 提示文字Y坐标
    static int                 labelRight;        // 提示文字右侧X坐标

    private Image              deadImage;         // 阵亡标记图片
    private GameScreen2 screen;    // 关联的游戏画面

    //! ==================== 视口 ====================

    private static int         viewCol;           // 视口左上角列
    private static int         viewRow;           // 视口左上角行
    /**
     * The defaults of 8 are replaced by initBuffer with the screen size in tiles plus two;
     * resetView puts 8 back.
     */
    private static int         viewCols = 8;      // 视口列数
    private static int         viewRows = 8;      // 视口行数
    /**
     * Pixel offset at which the first visible column and row start on screen, zero or negative;
     * scrollTo derives it, and drawScene shifts it further while the map shakes.
     */
    private static int         scrollX;           // 视口像素偏移X
    private static int         scrollY;           // 视口像素偏移Y
    private int                screenWidth;       // 屏幕宽度
    private int                screenHeight;       // 屏幕高度
    /**
     * Full map size in pixels (cells times tile size); fitsX, fitsY and centerOn clamp the camera
     * against it.
     */
    static int                 pixelWidth;         // 地图总像素宽度
    static int                 pixelHeight;        // 地图总像素高度

    //! ==================== 内部状态 ====================

    private DataInputStream    mapStream = null; // 地图流
    /**
     * Set by readMapData to the last slot of tileCodes, which holds the extra tile appended after
     * all sheet tiles.
     */
    int                        lastTileIndex = -1; // 最后一个瓦片编码的索引

    private Image              background;         // 背景图片

    //! ==================== 特效 ====================

    public boolean              screenShake = false;  // 屏幕抖动
    public boolean              flashRed = false;     // 红色闪烁
    public boolean              flashWhite = false;   // 白色闪烁
    public boolean              dimmed = false;       // 整体涂黑

    private Image              shadowImage;
    private long               lastFrameTime;      // 上一帧时间
    private long               currentTime;        // 当前时间

    static boolean             shaking      = false; // 地图震动标志
    static int                 shakeOffset  = 0;     // 震动偏移量
    private static int         shakeStep    = 0;     // 震动索引
    /**
     * drawScene adds one entry per frame to both scroll offsets for eight frames and then clears
     * shaking. The entries sum to zero, so the offsets run -2, -2, 0, 0, 2, 2, 0, 0 and end where
     * they began.
     */
    private static int[]       shakeOffsets = {     // 震动偏移序列
                                                     -2, 0, 2, 0, 2, 0, -2, 0     
                                             };

    //! ==================== 镜头 ====================

    public static boolean transitionActive;      // 镜头动画是否进行中
    public static boolean transitionDone;        // 镜头动画完成标志
    /**
     * runTransition grows this by 2 pixels per step to open the black bars and shrinks it by 2 to
     * close them again.
     */
    static int wipeHeight = 0;         // 上下黑边动画高度

    //! ==================== 其他 ====================

    Image barImage;
    int barY, barHeight;

    // ==================== 摄像头 ====================

    static int moveSpeed = 4;                  // 摄像头移动速度（像素/帧）
    static int targetX, targetY;                // 摄像头目标位置（像素）

    // ==================== 地图缓冲 ====================

    private static Image    tileBackground;     // 地图缓冲背景图
    /**
     * tileBackground is a ring buffer of bufferWidth by bufferHeight pixels. bufferOffsetX and
     * bufferOffsetY mark where the view's top-left tile currently lies inside it, and scrollTo
     * moves them one tile at a time with wrap-around.
     */
    private static Graphics bufferGraphics; // 地图缓冲画笔
    private static int      bufferWidth;        // 缓冲宽度
    private static int      bufferHeight;        // 缓冲高度
    private static int      bufferOffsetX;   // 缓冲X偏移
    private static int      bufferOffsetY;   // 缓冲Y偏移
    /**
     * -127 is neither equal to nor one away from any view column or row from 0 up, so the next
     * scrollTo takes the full redrawBuffer path.
     */
    private static int      lastViewCol = -127; // 上次视口列（用于增量更新）
    private static int      lastViewRow = -127; // 上次视口行（用于增量更新）

    /**
     * TileMap构造函数（简化版）
     */
    TileMap(byte mapId, GameScreen2 host) {
        // Builds a screen-sized empty grid with 16-pixel tiles and loads the images that
        // drawBattleBackground draws; no map file is read.
        this.background = GameDisplay.loadImage("/" + mapId);
        this.bindScreen(host);
        if (this.loadingImage == null) {
            this.loadingImage = GameDisplay.loadImage("/loading");
        }

        this.loadingWidth = this.loadingImage.getWidth();
        // Subtraction binds tighter than the shift, so this is (screenHeight - image height) / 2;
        // for a 320-pixel screen and a 20-pixel image, 150.
        this.loadingY = GameScreen2.screenHeight - this.loadingImage.getHeight() >> 1;
        if (this.deadImage == null) {
            this.deadImage = GameDisplay.loadImage("/sprite/dead");
        }

        labelRight = GameScreen2.screenWidth - 20;
        labelX = 10;
        labelY = GameScreen2.screenHeight - 15;
        (new Thread(this)).start();
        // The loading thread is already running with mapStream null, so run() skips byte progress
        // and only waits on MapScript and costIndex.
        tileWidth = 16;
        tileHeight = 16;
        halfTileWidth = tileWidth >> 1;
        halfTileHeight = tileHeight >> 1;
        // One column more than fits the screen, but no extra row; for a 240 by 320 screen this
        // gives 16 by 20 cells and pixelWidth 256.
        mapWidth = GameScreen2.screenWidth / tileWidth + 1;
        mapHeight = GameScreen2.screenHeight / tileHeight;
        viewCols = mapWidth;
        viewRows = mapHeight;
        tileGrid = new byte[mapHeight][mapWidth];
        pixelWidth = mapWidth * tileWidth;
        pixelHeight = mapHeight * tileHeight;
    }

    /**
     * TileMap完整构造函数，从地图文件加载地图
     * 流程：加载地图数据（后台线程显示进度）→ 构建瓦片高度表 → 创建offscreen
     */
    TileMap(String mapName, GameScreen2 host) {

        try {

                // Map files are laid out in 24-pixel cells, so the sizes are reset here in case
                // the other constructor left 16.
                tileWidth = 24;
                tileHeight = 24;
                halfTileWidth = tileWidth >> 1;
                halfTileHeight = tileHeight >> 1;
                this.bindScreen(host);

                if (this.loadingImage == null) {
                    this.loadingImage = GameDisplay.loadImage("/loading");
                }

                this.loadingWidth = this.loadingImage.getWidth();
                this.loadingY = GameScreen2.screenHeight - this.loadingImage.getHeight() >> 1;
                labelRight = GameScreen2.screenWidth - 20;
                labelX = 10;
                labelY = GameScreen2.screenHeight - 15;

                // The stream must be open before the thread starts, because run() only measures
                // byte progress when mapStream is non-null at that moment.
                this.mapStream = new DataInputStream(host.getClass().getResourceAsStream("/map/" + mapName + ".me"));
                (new Thread(this)).start();
                // readMapData consumes the stream on this thread while run() polls available() on
                // the other; pixel sizes and tileHeights are only valid after it returns.
                this.readMapData();
                pixelWidth = mapWidth * tileWidth;
                pixelHeight = mapHeight * tileHeight;
                tileHeights = new byte[tileCodes.length];

                for(int tileIndex = 0; tileIndex < tileHeights.length; ++tileIndex) {

                    // The cast keeps the low 8 bits of each code, the height field; heights above
                    // 127 become negative and so count as flat in the drawing code.
                    tileHeights[tileIndex] = (byte)tileCodes[tileIndex];

                }

                this.offscreen = Image.createImage(this.screenWidth, this.screenHeight);
                this.offscreen.getGraphics();

        } catch (IOException e) {

            // The exception is only printed, and construction finishes with whatever tables were
            // filled before it was thrown.
            e.printStackTrace();

        }

    }

    /**
     * 设置地图格子
     *
     * @param col   列
     * @param row   行
     * @param value 值
     */
    public static void setTile(int col, int row, int value) {
        // Out-of-range coordinates are ignored and the value is cut to a byte; the ring buffer is
        // not repainted here, so the change only shows once scrolling or redrawBuffer draws that
        // cell again.
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            tileGrid[row][col] = (byte)value;
        }
    }

    /**
     * 释放所有资源
     */
    public final void release() {
        // Drops the map tables and images so they can be collected; tileBackground and
        // bufferGraphics are kept for initBuffer to reuse, and the static tables need a new map
        // before anything is drawn again.
        this.background = null;
        Unit.stateIcon = null;
        this.deadImage = null;
        this.shadowImage = null;
        this.loadingImage = null;
        this.offscreen = null;
        tileGrid = null;
        cachedImages = null;
        frameImages = null;
        this.animTable = null;
        animFrames = null;
        tileCodes = null;
        tileSheets = null;
        System.gc();
    }

    // ==================== 视口管理 ====================

    /**
     * 绑定屏幕
     *
     * @param screen 屏幕对象
     */
    private void bindScreen(GameScreen2 screen) {
        // Screen size is copied once here; fitsX and fitsY use these copies.
        this.screen = screen;
        this.screenWidth = GameScreen2.screenWidth;
        this.screenHeight = GameScreen2.screenHeight;
    }

    /**
     * 地图横坐标是否仍在范围内
     */
    public final boolean fitsX(int offsetX) {
        // True when the screen fits entirely inside the map at this offset; with a 240-pixel
        // screen and pixelWidth 480, offsets 0 to 240 fit and 241 does not.
        return offsetX >= 0 && offsetX + this.screenWidth <= pixelWidth;
    }

    /**
     * 地图纵坐标是否仍在范围内
     */
    public final boolean fitsY(int offsetY) {
        return offsetY >= 0 && offsetY + this.screenHeight <= pixelHeight;
    }

    // ==================== 动画系统 ====================

    /**
     * 动画循环，按帧切换瓦片（每150ms切换一帧）
     */
    public final void animateTiles() {
        // Does nothing for maps without animations; lastFrameTime starts at 0, so the first call
        // after loading always advances a frame.
        if (animFrames != null) {
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.lastFrameTime >= 150L) {
                int animCount = animFrames.length;

                for (int animIndex = 0; animIndex < animCount; ++animIndex) {
                    // Writes the current frame into the tile slot first, then advances the index
                    // and wraps at the frame count, so three frames show 0, 1, 2, 0, and so on.
                    int currentIndex = this.animTable[animIndex][0];
                    tileCodes[this.animTable[animIndex][2]] = animFrames[animIndex][currentIndex];
                    if ((currentIndex = (byte)(currentIndex + 1)) >= this.animTable[animIndex][1]) {
                        currentIndex = 0;
                    }

                    this.animTable[animIndex][0] = (byte)currentIndex;
                }

                this.lastFrameTime = this.currentTime;
            }
        }

    }

    /**
     * 绘制视口内可见的单位
     */
    public final void drawVisibleUnits(Graphics graphics) {
        // Same view bounds as drawScene but without its four extra rows; units are drawn in row
        // order so lower rows overlap upper ones.
        int rowEnd = this.viewRow + this.viewRows;
        if (rowEnd > mapHeight) {
            rowEnd = mapHeight;
        }

        int colEnd = this.viewCol + this.viewCols;
        if (colEnd > mapWidth) {
            colEnd = mapWidth;
        }

        for(int row = this.viewRow; row < rowEnd; ++row) {
            for(int col = this.viewCol; col < colEnd; ++col) {
                if (col >= 0 && Unit.unitGrid[row][col] != null && Unit.unitGrid[row][col].visible && Unit.unitGrid[row][col].blockType != -2) {
                    // 绘制单位
                    Unit.unitGrid[row][col].drawUnit(graphics);
                    // Resets the clip after each unit so the next one starts from the full screen,
                    // widened by the shake offset while shaking.
                    graphics.setClip(0, 0, screenWidth + (shaking ? shakeOffset : 0), screenHeight);
                }
            }
        }

    }

    // ==================== 战斗动画 ====================

    /**
     * 执行镜头动画（上下黑边效果）
     * 阻塞直到动画完成
     *
     * @param graphics    画笔
     * @param reverse     是否反向（关闭）
     * @param canvas      画布
     */
    public final void runTransition(Graphics graphics, boolean reverse, GameDisplay canvas) {
        // Presents one frame of the scene before the loop, so the opening bars are drawn over an
        // up-to-date picture.
        drawScene(graphics);
        canvas.drawFrame();
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        while(true) {
            // Closing redraws the scene every step so the shrinking bars uncover it; it steps down
            // from the current height and stops once the height is below 0, at -2.
            if (reverse) {
                transitionActive = false;
                transitionDone = false;
                if (wipeHeight < 0) {
                    break;
                }

                wipeHeight -= 2;
                drawScene(graphics);
            } else {
                // Opening does not redraw the scene, only thicker bars over it; for a 320-pixel
                // screen the limit is 40, so it stops at 42 and sets transitionDone.
                if (wipeHeight > GameScreen2.screenHeight >> 3) {
                    transitionDone = true;
                    break;
                }

                wipeHeight += 2;
            }

            // Both bars are wipeHeight tall, one at the top edge and one at the bottom, and each
            // step waits 20 ms.
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, wipeHeight);
            graphics.fillRect(0, GameScreen2.screenHeight - wipeHeight, GameScreen2.screenWidth, wipeHeight);
            this.screen.canvas.drawFrame();
            GameScreen2.sleepMillis(20L);
        }

    }

    /**
     * 绘制背景、闪烁特效和阵亡标记
     */
    final void drawBattleBackground(Graphics graphics) {
        // Clears the screen to black first, so anything not drawn below stays black.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        this.background.getHeight();
        // Action state 2 with time left is the shake: the background is drawn 2 pixels up on even
        // timer values and 2 down on odd ones, and only while screenShake is set.
        if (this.screen.actionState == 2 && this.screen.actionTimer > 0) {
            if (this.screenShake) {
                if (this.screen.actionTimer % 2 == 0) {
                    // 20 is Graphics.TOP | Graphics.LEFT, so the background's top-left corner sits
                    // at the given offset.
                    graphics.drawImage(this.background, MainMenuScreen.bgOffsetX, MainMenuScreen.bgOffsetY - 2, 20);
                } else {
                    graphics.drawImage(this.background, MainMenuScreen.bgOffsetX, MainMenuScreen.bgOffsetY + 2, 20);
                }
            }

            // The timer counts down once per call; reaching zero ends the shake.
            if (--this.screen.actionTimer == 0) {
                this.screen.actionTimer = 0;
                this.screenShake = false;
            }
        } else {
            graphics.drawImage(this.background, MainMenuScreen.bgOffsetX, MainMenuScreen.bgOffsetY, 20);
        }

        // Action state 3 alternates full-screen red (0xFF0000) and white flashes. Starting with
        // both flags false the first call draws nothing, then red is set, then white, and so on
        // until actionTimer runs out.
        if (this.screen.actionState == 3 && this.screen.actionTimer > 0) {
            if (this.flashRed) {
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            }

            if (this.flashWhite) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            }

            this.flashRed = !this.flashRed;
            this.flashWhite = !this.flashRed;
            --this.screen.actionTimer;
        }

        // Drawn after the flashes, so a dimmed screen hides them and the background.
        if (this.dimmed) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        }

        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        // For each enemy slot marked -1 whose battle cell has no unit, a death marker is drawn
        // with its bottom-left corner (32 | 4, BOTTOM | LEFT) at the bottom-left corner of that
        // cell.
        int enemyCount = this.screen.enemyIds.length;

        for(int enemyIndex = 0; enemyIndex < enemyCount; ++enemyIndex) {
            if (this.screen.enemyIds[enemyIndex] == -1) {
                Unit enemyUnit;
                if ((enemyUnit = Unit.getUnitAt(this.screen.battleSequence[enemyIndex][0], this.screen.battleSequence[enemyIndex][1])) == null) {
                    graphics.drawImage(this.deadImage, this.screen.battleSequence[enemyIndex][0] * tileWidth, (this.screen.battleSequence[enemyIndex][1] + 1) * tileHeight, 32 | 4);
                }
            }
        }

    }

    // ==================== A* 寻路 ====================

    /**
     * A*寻路算法，查找从起点到目标的最短路径
     *
     * @param startX      起点X
     * @param startY      起点Y
     * @param endX        终点X
     * @param endY        终点Y
     * @param avoidAllies 是否避开友军
     * @return 路径点列表（每个元素为byte[2]，表示一个格子）
     */
    public static Vector findPath(int startX, int startY, int endX, int endY, boolean avoidAllies) {
        // Open and closed sets are Hashtables keyed by (x << 16) + y. Each step costs 10, the
        // estimate is the Manhattan distance to the end times 10, and the node with the lowest sum
        // is expanded next.
        Hashtable openList = new Hashtable();
        Hashtable closeList = new Hashtable();
        Vector resultPath = new Vector();
        PathNode startNode;
        addNode(startNode = new PathNode(startX, startY, 0, (Math.abs(endX - startX) + Math.abs(endY - startY)) * 10), openList);
        boolean found = false;
        // Read in pairs as (row change, column change): up, left, right, down.
        byte[] cardinalDirs = new byte[]{0, -1, -1, 0, 1, 0, 0, 1};
        // Working copy of terrainCost, so that marking ally cells below leaves the shared grid
        // untouched.
        byte[][] pathGrid = new byte[Unit.terrainCost.length][Unit.terrainCost[0].length];
        int gridRows = Unit.terrainCost.length;

        int allyIndex;
        int gridRow;
        for(allyIndex = 0; allyIndex < gridRows; ++allyIndex) {
            System.arraycopy(Unit.terrainCost[allyIndex], 0, pathGrid[allyIndex], 0, pathGrid[allyIndex].length);
        }

        // Marks every cell held by a team 1 unit with actionState 0 and blockType other than -3,
        // so the search routes around them.
        if (avoidAllies) {
            allyIndex = 2;

            int unitCount;
            // unitIds[0] is read as the last index to scan. Entries are checked from index 2 up
            // to and including it.
            for(unitCount = Unit.unitIds[0]; allyIndex <= unitCount; ++allyIndex) {
                Unit ally;
                if ((ally = Unit.getUnitById(Unit.unitIds[allyIndex].byteValue())) != null && ally.actionState == 0 && ally.team != 3 && ally.team == 1 && ally.blockType != -3) {
                    gridRow = ally.gridY;
                    int gridCol = ally.gridX;
                    // 最高位置 1 表示该格被占用
                    pathGrid[gridRow][gridCol] |= 128;
                }
            }
        }

        // Ends when the goal is taken from the open set or the open set empties; in the second
        // case found stays false and an empty Vector is returned.
        while(openList.size() > 0) {
            PathNode currentNode = cheapestNode(openList);
            openList.remove(new Integer((currentNode.x << 16) + currentNode.y));
            addNode(currentNode, closeList);
            if (currentNode.x == endX && currentNode.y == endY) {
                found = true;
                break;
            }


            for(int dirIndex = 0; dirIndex < 8; dirIndex += 2) {
                int nextCol;
                // A neighbour is taken only if it lies inside Unit's grid, differs from the
                // current cell, has a non-negative cost in pathGrid and is not already closed.
                if ((gridRow = currentNode.y + cardinalDirs[dirIndex]) >= 0 && gridRow < Unit.gridHeight && ((nextCol = currentNode.x + cardinalDirs[dirIndex + 1]) != currentNode.x || gridRow != currentNode.y) && nextCol >= 0 && nextCol < Unit.gridWidth && pathGrid[gridRow][nextCol] >= 0 && getNode(nextCol, gridRow, closeList) == null) {
                    PathNode neighbor;
                    if ((neighbor = getNode(nextCol, gridRow, openList)) == null) {
                        int heuristic = (Math.abs(endX - nextCol) + Math.abs(endY - gridRow)) * 10;
                        if (Math.abs(nextCol - currentNode.x) == Math.abs(gridRow - currentNode.y)) {
                            neighbor = new PathNode(nextCol, gridRow, currentNode.cost + 14, heuristic);
                        } else {
                            neighbor = new PathNode(nextCol, gridRow, currentNode.cost + 10, heuristic);
                        }

                        neighbor.parent = currentNode;
                        addNode(neighbor, openList);
                    } else {
                        // A node already open keeps the cheaper of its old cost and the cost
                        // through the current node, and its parent and total follow.
                        int newCost = neighbor.x != currentNode.x && neighbor.y != currentNode.y ? currentNode.cost + 14 : currentNode.cost + 10;
                        if (neighbor.cost > newCost) {
                            neighbor.cost = newCost;
                            neighbor.parent = currentNode;
                            neighbor.total = neighbor.cost + neighbor.heuristic;
                        }
                    }
                }
            }
        }

        // Parent links run from the goal back to the start, so the list is built backwards and
        // then reversed; a start equal to the goal gives a one-element path.
        Vector reversedPath = new Vector();
        if (found) {
            for(PathNode node = getNode(endX, endY, closeList); node != null; node = node.parent) {
                reversedPath.addElement(new byte[]{(byte)node.x, (byte)node.y});
            }
        }

        int pathIndex = reversedPath.size() - 1;

        while(pathIndex >= 0) {
            resultPath.addElement(reversedPath.elementAt(pathIndex--));
        }

        reversedPath.removeAllElements();
        int gridCount = pathGrid.length;

        for(int rowIndex = 0; rowIndex < gridCount; ++rowIndex) {
            pathGrid[rowIndex] = null;
        }

        openList.clear();
        closeList.clear();
        return resultPath;
    }

    /**
     * 添加节点到哈希表（键值：(x<<16)+y)
     */
    private static void addNode(PathNode node, Hashtable hashtable) {
        // Example: cell (3, 5) has key 3 * 65536 + 5 = 196613; keys stay distinct while y is below
        // 65536 and both coordinates are non-negative.
        hashtable.put(new Integer((node.x << 16) + node.y), node);
    }

    /**
     * 从哈希表中获取节点
     */
    private static PathNode getNode(int x, int y, Hashtable hashtable) {
        return (PathNode)hashtable.get(new Integer((x << 16) + y));
    }

    /**
     * 从哈希表中找出总代价（g+h）最小的节点（线性扫描）
     */
    private static PathNode cheapestNode(Hashtable hashtable) {
        PathNode best = null;
        Enumeration elements = hashtable.elements();

        while(elements.hasMoreElements()) {
            PathNode currentNode = (PathNode)elements.nextElement();
            if (best == null) {
                best = currentNode;
            } else if (best.total >= currentNode.total) {
                best = currentNode;
            }
        }

        return best;
    }

    // ==================== 异步加载 ====================

    /**
     * 异步加载任务，分阶段展示进度条
     */
    public final void run() {
        try {
            int totalProgress = 1;
            loadStep = 0;
            int available;
            // Without a map stream (the simple constructor) the total stays 1 and only the later
            // waits apply.
            if (this.mapStream != null) {
                // Each pending MapScript step is weighted as 128 bytes on top of the bytes left
                // in the map stream. The total is kept at least 1 because it is the bar's full
                // length.
                if ((totalProgress = (available = this.mapStream.available()) + (MapScript.totalSteps[0] << 7)) <= 0) {
                    totalProgress = 1;
                }

                MapScript.doneSteps[0] = 0;
            }

            int progressWidth;
            while (this.mapStream != null && this.mapStream.available() != 0) {
                // (pending steps) << 7 is read as the whole difference shifted. Example: 1000
                // bytes and 2 steps give a total of 1256; with 400 bytes left and no steps done
                // the bar is 1256 - 400 - 256 = 600.
                progressWidth = totalProgress - this.mapStream.available() - (MapScript.totalSteps[0] - MapScript.doneSteps[0] << 7);
                this.screen.drawMessageBar(0, progressWidth, totalProgress, this.loadingImage, this.title);
                GameScreen2.sleepMillis(30L);
            }

            // After the bytes, progress is the total minus 128 per script step still pending; the
            // loop ends once doneSteps is null, negative or has reached totalSteps.
            while(MapScript.doneSteps != null && MapScript.doneSteps[0] >= 0 && MapScript.doneSteps[0] < MapScript.totalSteps[0]) {
                progressWidth = totalProgress - (MapScript.totalSteps[0] - MapScript.doneSteps[0] << 7);
                this.screen.drawMessageBar(0, progressWidth, totalProgress, this.loadingImage, this.title);
                GameScreen2.sleepMillis(30L);
            }

            // In auto battle the bar shows costIndex out of 16 until costIndex returns to 0.
            while(GameScreen2.autoBattle && this.screen.costIndex != 0) {
                this.screen.drawMessageBar(0, this.screen.costIndex, 16, this.loadingImage, this.title);
                GameScreen2.sleepMillis(30L);
            }

            // A full bar is drawn once before the thread ends.
            this.screen.drawMessageBar(0, 1, 1, this.loadingImage, this.title);
            GameScreen2.sleepMillis(30L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ==================== 地图数据加载 ====================

    /**
     * 解析地图流：读取tileset、动画、地图格子数据,初始化tileCodes、tileSheets、animTable、animFrames等核心数据结构
     */
    private void readMapData() throws IOException {
        // Header: one skipped byte, width and height each stored minus one, two more skipped
        // bytes, then the sheet count and the total tile count.
        this.mapStream.readByte(); // 跳过首字节
        mapWidth = Node.toUnsignedInt(this.mapStream.readByte()) + 1;
        mapHeight = Node.toUnsignedInt(this.mapStream.readByte()) + 1;

        this.mapStream.readByte();
        this.mapStream.readByte();

        int tilesetCount = Node.toUnsignedInt(this.mapStream.readByte());  // 读取独立 tileset 图片总数
        int totalTileCount = Node.toUnsignedInt(this.mapStream.readByte()); // 读取整个地图的瓦片类型总数

        // The one extra slot in each array is for the additional sheet and tile code set up after
        // the loop.
        tileSheets = new Image[tilesetCount + 1]; // 初始化 tileSheets，预留 1 个额外位置存放附加图集
        tileCodes = new int[totalTileCount + 1]; // 初始化 tileCodes，预留 1 个额外位置存放附加瓦片编码
        byte tileCodeIndex = 0;

        // 逐个读取每个独立的 tileset 图片
        for(int tsIdx = 0; tsIdx < tilesetCount; ++tsIdx) { 
            // The cell size of this sheet only, used just to slice it; the static tile size is
            // not changed.
            int sheetTileWidth = Node.toUnsignedInt(this.mapStream.readByte());
            int sheetTileHeight = Node.toUnsignedInt(this.mapStream.readByte());

            String tilesetFileName = this.mapStream.readUTF();

            // Each sheet is cut row by row into cells of its own size, and every cell gets the
            // next slot of tileCodes in that order.
            tileSheets[tsIdx] = GameDisplay.loadImage("/map/" + tilesetFileName);

            int imgWidth = tileSheets[tsIdx].getWidth();
            int imgHeight = tileSheets[tsIdx].getHeight();
            int numColumns = imgWidth / sheetTileWidth;
            int numRows = imgHeight / sheetTileHeight;

            // 将图集按行列切分，生成每个瓦片的编码 
            for(int row = 0; row < numRows; ++row) {

                for(int col = 0; col < numColumns; ++col) { 

                    int tsIndexBits = tsIdx << 24;
                    int colBits = col * sheetTileWidth << 16;
                    int rowBits = row * sheetTileHeight << 8;

                    // Example: sheet 1, column 2, row 1 of a 24-pixel sheet gives 1 << 24 | 48 <<
                    // 16 | 24 << 8 | 24; the X and Y pixel offsets must fit in one byte each.
                    int tileCode = tsIndexBits | colBits | rowBits | sheetTileHeight;
                    tileCodes[tileCodeIndex] = tileCode;

                    ++tileCodeIndex;
                }
            }
        }

        // The appended code points at the extra sheet (index tilesetCount) at pixel 0, 0 with a
        // height of 24.
        int customTilesetIndex = tilesetCount << 24;

        tileCodes[tileCodes.length - 1] = customTilesetIndex | 0x18;
        tileSheets[tileSheets.length - 1] = GameDisplay.loadImage("/map/41");
        this.lastTileIndex = tileCodes.length - 1;

        int animCount;
        // A count of zero or less leaves animFrames and animTable as they were.
        if ((animCount = this.mapStream.readByte()) > 0) {
            animFrames = new int[animCount][];
            // 每个动画存 3 个 byte：当前帧索引、总帧数、关联瓦片索引
            this.animTable = new byte[animCount][3];

            for(int animIndex = 0; animIndex < animCount; ++animIndex) {
                // firstTileIndex is both the slot that animates and the first of totalFrames
                // consecutive codes that become its frames.
                int firstTileIndex = this.mapStream.readByte();
                int totalFrames = this.mapStream.readByte();
                this.animTable[animIndex][0] = 0;
                this.animTable[animIndex][1] = (byte)totalFrames;
                this.animTable[animIndex][2] = (byte)firstTileIndex;
                animFrames[animIndex] = new int[totalFrames];

                for(int frameIndex = 0; frameIndex < totalFrames; ++frameIndex) {
                    animFrames[animIndex][frameIndex] = tileCodes[firstTileIndex + frameIndex];
                }
            }
        }

        // Each row is exactly mapWidth bytes, one tile index per cell; readFully throws if the
        // stream ends early.
        tileGrid = new byte[mapHeight][mapWidth];

        // 逐行读取地图格子数据（每格 1 字节的瓦片索引）
        for(int row = 0; row < mapHeight; ++row) {
            this.mapStream.readFully(tileGrid[row]);
        }

        // Clearing mapStream also ends run()'s byte-progress loop, whose condition checks it for
        // null.
        this.mapStream.close();
        this.mapStream = null;
    }

    // ==================== 摄像头移动 ====================

    /**
     * 向目标位置移动一步（每帧调用）
     *
     * @return 是否到达目标
     */
    static boolean moveTowardTarget() {
        int nextX = targetX;
        int nextY = targetY;
        // Squared distance from the camera to the target; the loop below takes its integer square
        // root digit by digit.
        long distSq = (targetX - GameScreen2.cameraX) * (nextX - GameScreen2.cameraX) + (nextY - GameScreen2.cameraY) * (nextY - GameScreen2.cameraY);
        long root = 0L; // 结果 result（平方根的当前估计值）
        long bit = 4611686018427387904L; // 初始位掩码（2^62）

        while(bit > 0L) { // 逐位向下遍历，每次右移 2 位
            if (distSq >= root + bit) { // 试探加上当前位是否不超过被开方数
                distSq -= root + bit; // 如果能，消耗掉这部分被开方数
                root = (root >> 1) + bit; // result 右移一位后加上当前位
            } else {
                root >>= 1; // 否则只右移一位
            }

            bit >>= 2; // 继续处理下一个更低的 2 位位置
        }

        int distance;
        if ((distance = (int)root) == 0) { // distance = sqrt(...) 的整数结果，为0表示已在目标
            scrollTo(nextX, nextY);
            return true;
        } else { // 否则需要移动一步
            // Each axis moves in proportion to its share of the distance. Example: dx 30, dy 40
            // gives distance 50, so with moveSpeed 4 the step is 2 and 3 pixels.
            int stepX = (nextX - GameScreen2.cameraX) * moveSpeed / distance;
            int stepY = (nextY - GameScreen2.cameraY) * moveSpeed / distance;
            nextX = GameScreen2.cameraX + stepX;
            nextY = GameScreen2.cameraY + stepY;
            // Clamps each axis so a step never passes the target, which lets the final step land
            // exactly on it and return true.
            if (GameScreen2.cameraX > targetX) {
                if (nextX < targetX) {
                    nextX = targetX;
                }
            } else if (nextX > targetX) {
                nextX = targetX;
            }

            if (GameScreen2.cameraY > targetY) {
                if (nextY < targetY) {
                    nextY = targetY;
                }
            } else if (nextY > targetY) {
                nextY = targetY;
            }

            scrollTo(nextX, nextY);
            return nextX == targetX && nextY == targetY;
        }
    }

    // ==================== 场景绘制 ====================

    /**
     * 绘制场景：地图缓冲 + 高瓦片 + 单位
     */
    static void drawScene(Graphics graphics) {

        // shakeOffset is cleared every frame; this method itself never sets it to anything else.
        shakeOffset = 0;

        if (shaking) {
            scrollX += shakeOffsets[shakeStep];
            scrollY += shakeOffsets[shakeStep];
            if (++shakeStep >= 8) {
                shakeStep = 0;
                shaking = false;
            }
        }

        // px and py start at the screen position of the view's top-left tile.
        int py = scrollY;
        int px = scrollX;
        // 缓冲是环形的，分四块拼接绘制
        graphics.setClip(px, py, bufferWidth - bufferOffsetX, bufferHeight - bufferOffsetY);
        // The buffer's logical start is at (bufferOffsetX, bufferOffsetY). Example: width 240 and
        // offset X 72 put buffer columns 72 to 239 at the view's left edge and columns 0 to 71
        // right after them.
        graphics.drawImage(tileBackground, px - bufferOffsetX, py - bufferOffsetY, 20);
        px += bufferWidth - bufferOffsetX;
        // Top-right piece: buffer columns 0 to bufferOffsetX placed after the first piece.
        graphics.setClip(px, py, bufferOffsetX, bufferHeight - bufferOffsetY);
        graphics.drawImage(tileBackground, px, py - bufferOffsetY, 20);
        py += bufferHeight - bufferOffsetY;
        // Bottom-left piece: buffer rows 0 to bufferOffsetY, shown below the first piece.
        graphics.setClip(px - bufferWidth + bufferOffsetX, py, bufferWidth - bufferOffsetX, bufferOffsetY);
        graphics.drawImage(tileBackground, px - bufferWidth, py, 20);
        // Bottom-right piece: the buffer's top-left corner block, shown at the bottom-right.
        graphics.setClip(px, py, bufferOffsetX, bufferOffsetY);
        graphics.drawImage(tileBackground, px, py, 20);

        // Later drawing relies on a full-screen clip, which the last blit narrowed.
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        Unit deferredUnit = null;
        int rowEnd = viewRow + viewRows;
        int colEnd = viewCol + viewCols;

        // Up to four rows below the view are also scanned, so tall tiles and units standing below
        // it that reach up into the screen are still drawn.
        if (rowEnd + 4 <= mapHeight) {
            rowEnd += 4;
        } else {
            rowEnd = mapHeight;
        }

        if (colEnd > mapWidth) {
            colEnd = mapWidth;
        }

        int unitColStart = viewCol - 2; // 单位从左侧多 2 列开始检查

        // py is the bottom edge of the current row, and tall tiles are placed with their base
        // there. Example: a 48-pixel tile with tileHeight 24 and scrollY -6 is drawn at y = 18 -
        // 48 = -30.
        py = scrollY + tileHeight;

        // === 逐格绘制高度超过一个格子的瓦片 ===
        for (int row = viewRow; row < rowEnd; py += tileHeight) {
            if (row >= 0) {
                int col = viewCol;

                for(px = scrollX; col < colEnd; px += tileHeight) {
                    { // 高度超出格子尺寸的瓦片按其高度上移绘制（tileId = 瓦片索引）
                        int tileId;
                        // Only tiles taller than a cell are drawn here; the rest already lie in
                        // the ring buffer.
                        if (col >= 0 && (tileId = tileGrid[row][col] & 127) != 127 && tileHeights[tileId] > tileHeight) {
                            // The sheet index comes from the top byte, the X and Y offsets from
                            // the next two, and the height from the low byte of the tile code.
                            GameDisplay.drawTransformedImage(tileSheets[tileCodes[tileId] >>> 24], tileCodes[tileId] >> 16 & 255, tileCodes[tileId] >> 8 & 255, tileWidth, tileCodes[tileId] & 255, -1, false, px, py - tileHeights[tileId] + shakeOffset, graphics);
                        }

                        ++col;
                    }
                }
                // === 绘制本行可见的单位（team 为 0 的单位留到最后）===
                for(int unitCol = unitColStart; unitCol < colEnd; ++unitCol) {
                    Unit unit;
                    if (unitCol >= 0 && (unit = Unit.unitGrid[row][unitCol]) != null) {
                        if (unit.team == 0) {
                            deferredUnit = unit; // 不马上绘制，留到本行最后
                        } else if (unit.visible) {
                            unit.drawUnit(graphics);
                        }
                    }
                }
                // === 最后绘制留下的单位（在本行其他单位之上）===
                if (deferredUnit != null) {
                    if (deferredUnit.visible) {
                        deferredUnit.drawUnit(graphics);
                    }

                    deferredUnit = null;
                }
            }
            // py still advances for rows above the map, keeping the pixel positions in step with
            // row numbers.
            ++row;
        }
    }

    /**
     * 重绘整个地图缓冲（所有格子）
     */
    private static void redrawBuffer() {
        // Starting the ring at 0 lets the view's top-left tile land at the buffer's top-left; the
        // buffer is not cleared here, as only initBuffer fills it black.
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        int endRow = viewRow + viewRows;
        int endCol = viewCol + viewCols;

        if (endRow > mapHeight) {
            endRow = mapHeight;
        }

        if (endCol > mapWidth) {
            endCol = mapWidth;
        }

        int currentY = scrollY;

        for(int row = viewRow; row < endRow; currentY += tileHeight) {
            if (row >= 0) {
                int col = viewCol;

                for(int currentX = scrollX; col < endCol; currentX += tileWidth) {
                    int tileId;
                    // Only empty-free cells with flat tiles are painted; tall tiles are drawn by
                    // drawScene instead.
                    if (col >= 0 && (tileId = tileGrid[row][col] & 127) != 127 && tileHeights[tileId] <= tileHeight) {
                        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                        GameDisplay.drawTransformedImage(tileSheets[tileCodes[tileId] >>> 24], tileCodes[tileId] >> 16 & 255, tileCodes[tileId] >> 8 & 255, tileWidth, tileCodes[tileId] & 255, -1, false, currentX, currentY, bufferGraphics);
                    }

                    ++col;
                }
            }

            ++row;
        }

    }

    /**
     * 将摄像头移到指定位置（像素）
     * 当移动到相邻的格子列/行时，只把新露出的一列/一行画入环形缓冲
     *
     * @param pixelX 目标X（像素）
     * @param pixelY 目标Y（像素）
     */
    static void scrollTo(int pixelX, int pixelY) {
        int tileId;
        // Columns are handled before rows, so the row update below already uses the new viewCol
        // and bufferOffsetX.
        viewCol = pixelX / tileWidth;
        if (lastViewCol != viewCol) { // 检测列变化
            // Scrolling right by one column paints the newly shown column into the slot at
            // bufferOffsetX, which held the column that just left the view, and then advances that
            // offset.
            if (lastViewCol + 1 == viewCol) { // 向右滚动：加载最右侧的新列到缓冲
                int rowEnd = viewRow + viewRows;
                // The new column is the view's last one, viewCol + viewCols - 1, or the map's last
                // column once the view runs past the right edge.
                int newCol = viewCol + viewCols;
                if (rowEnd > mapHeight) {
                    rowEnd = mapHeight; // 限制在地图最后一行
                }

                if (newCol > mapWidth) {
                    newCol = mapWidth - 1; // 向右滚动：最右侧新列
                } else {
                    newCol -= 1;
                }

                // Rows are painted from the ring's top row down and wrap to buffer row 0.
                int currentY = bufferOffsetY;

                for(int row = viewRow; row < rowEnd; ++row) {
                    if ((tileId = tileGrid[row][newCol] & 127) != 127 && tileHeights[tileId] <= tileHeight) {
                        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                        GameDisplay.drawTransformedImage(tileSheets[tileCodes[tileId] >>> 24], tileCodes[tileId] >> 16 & 255, tileCodes[tileId] >> 8 & 255, tileWidth, tileCodes[tileId] & 255, -1, false, bufferOffsetX, currentY, bufferGraphics);
                    }

                    if ((currentY += tileWidth) >= bufferHeight) {
                        currentY = 0;
                    }
                }

                // Example: width 240 and offset 216 become 240, which wraps to 0.
                bufferOffsetX += tileWidth;
                if (bufferOffsetX == bufferWidth) {
                    bufferOffsetX = 0; // 超出缓冲宽度则绕回到 0
                }
            } else if (lastViewCol - 1 == viewCol) { // 向左滚动：加载最左侧的新列到缓冲
                // 更新缓冲偏移 X（向左移动缓冲偏移）
                if (bufferOffsetX == 0) {
                    bufferOffsetX = bufferWidth - tileWidth; // 绕回：偏移到缓冲末尾
                } else {
                    bufferOffsetX -= tileWidth;
                }
                int rowEnd = viewRow + viewRows;
                int col = viewCol;
                if (rowEnd > mapHeight)
                    rowEnd = mapHeight;
                int currentY = bufferOffsetY;

                for(int row = viewRow; row < rowEnd; ++row) {
                    if ((tileId = tileGrid[row][col] & 127) != 127 && tileHeights[tileId] <= tileHeight) {
                        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                        GameDisplay.drawTransformedImage(tileSheets[tileCodes[tileId] >>> 24], tileCodes[tileId] >> 16 & 255, tileCodes[tileId] >> 8 & 255, tileWidth, tileCodes[tileId] & 255, -1, false, bufferOffsetX, currentY, bufferGraphics);
                    }

                    if ((currentY += tileHeight) >= bufferHeight) {
                        currentY = 0;
                    }
                }
            } else if (lastViewCol != viewCol) {

                // Any other change, a jump of two or more or the first call after a reset,
                // repaints the whole buffer.
                redrawBuffer(); // 跨多个列（大跳跃）：完全重绘缓冲
            }

            lastViewCol = viewCol;
        }

        viewRow = pixelY / tileHeight;
        if (lastViewRow != viewRow) { // 检测行变化
            // Scrolling down one row paints the view's last row into the ring's top row and then
            // advances bufferOffsetY, as for columns.
            if (lastViewRow + 1 == viewRow) { // 向下滚动：加载最后一行新格子到缓冲
                int colEnd = viewCol + viewCols;
                int newRow = viewRow + viewRows;
                if (colEnd > mapWidth) {
                    colEnd = mapWidth;
                }

                if (newRow > mapHeight) {
                    newRow = mapHeight - 1;
                } else {
                    --newRow;
                }

                int currentX = bufferOffsetX;

                for(int col = viewCol; col < colEnd; ++col) {
                    if ((tileId = tileGrid[newRow][col] & 127) != 127 && tileHeights[tileId] <= tileHeight) {
                        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                        GameDisplay.drawTransformedImage(tileSheets[tileCodes[tileId] >>> 24], tileCodes[tileId] >> 16 & 255, tileCodes[tileId] >> 8 & 255, tileWidth, tileCodes[tileId] & 255, -1, false, currentX, bufferOffsetY, bufferGraphics);
                    }

                    if ((currentX += tileWidth) >= bufferWidth) {
                        currentX = 0;
                    }
                }

                bufferOffsetY += tileHeight;
                if (bufferOffsetY == bufferHeight) {
                    bufferOffsetY = 0; // 超过限制则绕回到 0
                }
            } else if (lastViewRow - 1 == viewRow) { // 向上滚动：加载最顶部的新格子到缓冲
                // 更新缓冲偏移 Y（向上移动缓冲偏移）
                if (bufferOffsetY == 0) {
                    bufferOffsetY = bufferHeight - tileHeight; // 绕回：偏移到缓冲末尾
                } else {
                    bufferOffsetY -= tileHeight;
                }
                int colEnd = viewCol + viewCols;
                int row = viewRow;
                if (colEnd > mapWidth)
                    colEnd = mapWidth;
                int currentX = bufferOffsetX;

                for(int col = viewCol; col < colEnd; ++col) {
                    if ((tileId = tileGrid[row][col] & 127) != 127 && tileHeights[tileId] <= tileHeight) {
                        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                        GameDisplay.drawTransformedImage(tileSheets[tileCodes[tileId] >>> 24], tileCodes[tileId] >> 16 & 255, tileCodes[tileId] >> 8 & 255, tileWidth, tileCodes[tileId] & 255, -1, false, currentX, bufferOffsetY, bufferGraphics);
                    }

                    if ((currentX += tileWidth) >= bufferWidth) {
                        currentX = 0;
                    }
                }
            } else if (lastViewRow != viewRow) {

                redrawBuffer(); // 跨多个行（大跳跃）：完全重绘缓冲
            }

            lastViewRow = viewRow;
        }

        // 16 times viewCol plus 8 times viewCol is viewCol * 24; with pixelX 30, viewCol 1 and
        // scrollX becomes -6.
        scrollX = (viewCol << 4) + (viewCol << 3) - pixelX;
        scrollY = (viewRow << 4) + (viewRow << 3) - pixelY;
        // The camera position is stored so moveTowardTarget can measure the next step from it.
        GameScreen2.cameraX = pixelX;
        GameScreen2.cameraY = pixelY;
    }

    /**
     * 初始化缓冲，需要比屏幕大2格
     */
    static void initBuffer() {
        // Two extra tiles per axis cover the partly shown tiles at both edges; a 240 by 320 screen
        // with 24-pixel tiles gives 12 by 15 tiles, a 288 by 360 buffer.
        viewCols = GameScreen2.screenWidth / tileWidth + 2;
        viewRows = GameScreen2.screenHeight / tileHeight + 2;
        bufferWidth = viewCols * tileWidth;
        bufferHeight = viewRows * tileHeight;
        // The image is made only once; release leaves it, and later calls only fill it black.
        if (tileBackground == null) {
            tileBackground = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = tileBackground.getGraphics();
        } else {
            // 已存在则直接清空（fillRect充满整张缓冲）
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }

        // lastViewCol and lastViewRow are not touched here; resetView sets them to -127 so the
        // next scrollTo repaints the buffer.
        bufferOffsetX = 0;
        bufferOffsetY = 0;
    }

    /**
     * 将摄像头居中到指定单位
     *
     * @param unit 单位
     */
    static void centerOn(Unit unit) {
        // Puts the unit at the screen's centre, then clamps to the map; e.g. pixelX 100 on a
        // 240-pixel screen gives -20, clamped to 0, and maps narrower than the screen also clamp
        // to 0.
        int targetPixelX = unit.pixelX - (GameScreen2.screenWidth >> 1);
        int targetPixelY = unit.pixelY - (GameScreen2.screenHeight >> 1);
        if (targetPixelX <= 0) {
            targetPixelX = 0;
        } else if (targetPixelX > pixelWidth - GameScreen2.screenWidth) {
            targetPixelX = pixelWidth - GameScreen2.screenWidth;
            if (targetPixelX < 0) {
                targetPixelX = 0;
            }
        }
        if (targetPixelY <= 0) {
            targetPixelY = 0;
        } else if (targetPixelY > pixelHeight - GameScreen2.screenHeight) {
            targetPixelY = pixelHeight - GameScreen2.screenHeight;
            if (targetPixelY < 0) {
                targetPixelY = 0;
            }
        }
        scrollTo(targetPixelX, targetPixelY);
        // Called after scrollTo so the unit's screen offset uses the new camera position.
        unit.computeScreenOffset();
    }

    /**
     * 重置视图状态
     */
    static void resetView() {
        // -127 forces the next scrollTo through redrawBuffer; map size, buffer size, offsets and
        // camera all return to their empty starting values.
        lastViewCol = -127;
        lastViewRow = -127;
        viewCol = 0;
        viewRow = 0;
        mapWidth = 0;
        mapHeight = 0;
        viewCols = 8;
        viewRows = 8;
        bufferWidth = 0;
        bufferHeight = 0;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        GameScreen2.cameraX = 0;
        GameScreen2.cameraY = 0;
        scrollX = 0;
        scrollY = 0;
    }
}
