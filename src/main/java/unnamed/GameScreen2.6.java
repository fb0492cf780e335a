package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs a skill in battle frame by frame, including the combo key-input prompts, then removes
 * defeated units.
 */
public final class GameScreen2 implements Screen, OverlayListener, Runnable {
   GameScreen canvas; 
   private TileMap map = null;  //战场地形背景类
   private static byte mode = 0;
   public static int screenWidth; //单图屏幕宽度
   public static int screenHeight; //单图屏幕高度
   public static int cameraX; //摄像头x坐标
   public static int cameraY; //摄像头y坐标
   Graphics graphics = null; //画布对象
   byte partySize = 1; //队伍大小，以队员数量进行计量
   byte[] itemCounts = new byte[64]; //下标0为条目数，其后每3个字节一组，首字节为敌人类型，次字节为击杀计数
   byte[] altBuffer = new byte[64]; //下标0为条目数，其后每2个字节一组：敌人类型及记录值
   int[] gold = new int[128];
   public static boolean audioReady = false;
   private static byte tutorialStage;
   private int selectedSlot = -1;
   private Unit activeUnit; //当前使用技能的单位
   byte actionState;
   byte actionTimer;
   Sprite activeEffect; //技能效果动画
   private long frameStart;
   private long frameDuration; //本帧耗时
   private int selectedIndex; //当前连招组在groupTable中的下标
   private int comboStep = 0; //连招中当前的招式序号
   private boolean finished; //为true时显示按键提示
   private ItemData2 dialog; //连招的下一个技能
   private boolean exitFlag = false; //本招按键输入已完成
   private byte inputIndex = 0; //输入连击前进的索引下标
   private byte currentSkillId; //当前正在使用技能的id
   //连招按键序列，按技能id索引
   private byte[][] actionTable = new byte[][]{
      {0},
      {1},
      {0},
      {2},
      {4, 8},
      {0},
      {4},
      {1, 2, 8},
      {80, 84, 83, 81},
      {0},
      {81, 2},
      {84, 80, 16, 2},
      {4, 2, 4, 8, 80, 81},
      {1, 83, 84, 80, 2, 1},
      {0}
   };
   private byte[] keyCodes = new byte[]{1, 2, 4, 8, 80, 81, 83, 84, 16}; //打乱后填入actionTable的按键
   private byte[][] groupTable = new byte[][]{{2}, {4, 5}, {7, 8, 9}, {11, 12, 13, 14}}; //连招组，元素为技能id
   private byte[] keyProgress; //每个已输入按键的动画帧
   private boolean finished2; //已有正确的按键输入
   private int warmupFrames;
   private int totalFrames; //总帧数
   private int frameCount;
   /**
    * Six (x, y) pairs, one slot for each key of a combo row of up to 6 keys.
    */
   private byte[] keyOffsets = new byte[]{0, -49, 28, -39, 44, -16, 44, 16, 28, 39, 0, 49}; //按键提示相对单位的坐标偏移(x, y)
   private byte keyOffset; //按键位置表的起始偏移，使按键居中
   private byte prevState = 0; //1表示输入失败（按错或超时）
   private byte animCounter = 0; //按键标识图片对应的索引，有9张图
   int enemyCount; //敌方单位的数量
   byte[] enemyIds; //敌方单位id的列表
   private int actionCount; //我方单位数量
   int[] barColors;
   private Sprite cursorSprite2; //按键提示动画
   private Sprite imgFrame2; //指向键
   private Image keyIconImage; //按键图标
   private Sprite ef22Effect; //瞬移特效
   byte[][] battleSequence; //格坐标表，[i][0]为x，[i][1]为y

   /**
    * 使用技能
    * @param caster  当前单位
    * @param skill  使用的技能类
    * @param originX  原来的点x
    * @param originY  原来的点y
    */
   private void performSkill(Unit caster, ItemData2 skill, int originX, int originY) {
      Unit[] vec;
      Vector<Unit> fileNum;
      // The body runs once and leaves by the break at its end. Only a continued combo jumps back
      // here, starting a new pass with the next skill.
      skillLoop:
      while (true) {
         finished2 = false;
         prevState = 0; //初始位
         if (cursorSprite2 != null) {
            cursorSprite2.setFrame((byte) 0); //按键指示动画图
         }
         actionState = 0;
         vec = collectTargets(caster, skill, activeUnit instanceof HeroData);
         // Instant casts move the active unit two tiles from the caster: right for heroes, left
         // otherwise. The unit is moved back to originX, originY at the end.
         if (skill.cooldown == 1)  { //瞬咏
            if (activeUnit instanceof HeroData) { //角色攻击，移动到右边2格
               moveUnit(activeUnit, caster.gridX + 2, caster.gridY, true);
            } else {
               moveUnit(activeUnit, caster.gridX - 2, caster.gridY, false);
            }
         }
         activeUnit.resetActionState();
         int justActiveState = 0; //技能效果动画已播放完
         int sfSkillFoucus = 0; //是否有技能效果动画
         int sfSkillPx = 0; //特效横坐标
         int sfSkillPy = 0; //特效纵坐标
         // Magic skills take slot 1 for heroes and 0 otherwise, which decides below whether an
         // effect sprite is loaded.
         if (skill.typeId == 1) {
            if (activeUnit instanceof HeroData) {
               skill.slot = 1;
            } else {
               skill.slot = 0;
            }
         }
         if (skill.slot == 1
                 || skill.effectType != 0 && skill.group == 0 && skill.slot == 0) {
            skill.state = activeUnit.facing;
            skill.loadSprite();
            sfSkillFoucus = 1;
            if (activeUnit instanceof HeroData) {
               int plusDown = 0;
               if (skill.effectType > 0) {
                  plusDown = -TileMap.halfTileWidth;
               }
               if (skill.kind == 1) {
                  // Grid positions are turned into pixels with a fixed 16 here, alongside
                  // tileWidth offsets.
                  sfSkillPx = battleSequence[0][0] * 16 + TileMap.halfTileWidth - cameraX + TileMap.tileWidth;
                  sfSkillPy = battleSequence[0][1] * 16 + TileMap.tileHeight - cameraY + plusDown;
               } else if (skill.kind == 0) {
                  System.out.println("Skill.TYPE_ONE");
                  sfSkillPx = caster.pixelX - cameraX + TileMap.tileWidth + TileMap.tileWidth + TileMap.tileWidth;
                  sfSkillPy = caster.gridY * 16 - cameraY + TileMap.tileHeight + plusDown;
                  caster.setPendingPos(sfSkillPx,sfSkillPy);
                  activeEffect=skill.sprite;
               } else if (skill.kind == 2) {
                  int value50Len = vec.length;
                  for (int i50Len = 0; i50Len < value50Len; i50Len++) {
                     if (vec[i50Len] == null) {
                        continue;
                     }
                     sfSkillPx = vec[i50Len].pixelX - cameraX + TileMap.tileWidth + TileMap.halfTileWidth + TileMap.tileWidth;
                     sfSkillPy = vec[i50Len].pixelY - cameraY + TileMap.tileHeight + plusDown;
                     vec[i50Len].setPendingPos(sfSkillPx,sfSkillPy);
                  }
                  activeEffect=skill.sprite;
               }
            } else if (skill.kind == 1) {
                sfSkillPx = (battleSequence[3][0] - 1) * TileMap.tileWidth + TileMap.halfTileWidth - cameraX;
                sfSkillPy = battleSequence[3][1] * TileMap.tileHeight + TileMap.tileHeight - cameraY;
            } else if (skill.kind == 0) {
               sfSkillPx = caster.pixelX - cameraX + TileMap.tileWidth;
               sfSkillPy = caster.pixelY - cameraY + TileMap.tileHeight;
               caster.setPendingPos(sfSkillPx,sfSkillPy);
               activeEffect=skill.sprite;
            } else if (skill.kind == 2) {  //各个目标的出现坐标
               int valueLen = vec.length;
               for (int i2 = 0; i2 < valueLen; i2++) {
                  if (vec[i2] == null) {
                     continue;
                  }
                  sfSkillPx = vec[i2].pixelX - cameraX + TileMap.tileWidth + TileMap.halfTileWidth;
                  sfSkillPy = vec[i2].pixelY - cameraY + TileMap.tileHeight;
                  vec[i2].setPendingPos(sfSkillPx,sfSkillPy);
               }
               activeEffect=skill.sprite;
            }
         }
         if (activeUnit instanceof Dictionary) {
            switch (skill.typeId) {
               case 1:
                  activeUnit.startSkillAnim((byte) 5);   //魔法攻击
                  break;
               default:
                  activeUnit.startSkillAnim((byte) 2);   //物理攻击
                  break;
            }
         }
         // The condition holds only for speed 1, so only speed 1 dims the rest of the map.
         if (skill.speed != 2 && skill.speed != 3 && skill.speed == 1) {
            map.dimmed = true;  //其他地形暗化显示
         }
         fileNum = new Vector<Unit>();
         byte preAnimFrame = 0;
         System.gc();   //垃圾回收

         if (activeUnit.side == 2
                 && skill.typeId == 1) {   //魔法技能
            do {
               frameStart = System.currentTimeMillis();
               Unit.runAllAnimations();              //动画刷帧
               draw(graphics);
               canvas.drawFrame();
               // Enemy magic damage fires on each new animation frame with id 1 while the unit is
               // in action state 30, hitting every target at once.
               if (sfSkillFoucus == 0 && preAnimFrame != activeUnit.currentAnim.frameIndex
                       && activeUnit.actionState == 30 && activeUnit.currentAnim.frameIds[activeUnit.currentAnim.frameIndex] == 1) {
                  int lenGod = vec.length;
                  for (int iGod = 0; iGod < lenGod; iGod++) {
                     if (vec[iGod] == null) {
                        continue;
                     }
                     applySkillDamage(vec[iGod], skill);
                     vec[iGod].drawPending = true; //全体受创
                     vec[iGod].updateHudText();
                  }
                  preAnimFrame = activeUnit.currentAnim.frameIndex;
               } else if (activeUnit.actionState != 30 && allTargetsIdle(vec)) {
                  int valueLen = vec.length;
                  boolean indexValue = false;
                  for (int i2 = 0; i2 < valueLen; i2++) {
                     if (vec[i2].curSteps > vec[i2].maxSteps) {
                        indexValue = true;
                     }
                  }
                  if (!indexValue) {
                     int valueLen2 = vec.length;
                     for (int i2 = 0; i2 < valueLen2; i2++) {
                        if (vec[i2] == null) {
                           continue;
                        }
                        vec[i2].drawPending = false; //受创结束
                     }
                     break;
                  }
               }
               frameDuration = System.currentTimeMillis() - frameStart;
               // Each pass is padded to at least 30 ms. The effect loop below uses 20 ms, and
               // speed 3 takes a flat 10 ms sleep instead.
               if (frameDuration < 30) {
                  sleepMillis(30 - frameDuration);
               }
            } while (true);
         } else if (skill.slot == 0
                 && skill.effectType != 0) {
            do {
               frameStart = System.currentTimeMillis();
               Unit.runAllAnimations();
               draw(graphics);
               if (sfSkillFoucus == 0 || skill.sprite.frameIndex >= skill.sprite.frameTotal) {
                  break;
               }
               if (skill.kind == 1) {
                  skill.sprite.draw(sfSkillPx, sfSkillPy, graphics);
                  skill.animate(90);
               } else {
                  skill.animate(90);
                  if (skill.sprite.frameIndex == skill.sprite.frameTotal){
                     activeEffect=null;
                  }
               }
               canvas.drawFrame();
               frameDuration = System.currentTimeMillis() - frameStart;
               if (frameDuration < 20) {
                  sleepMillis(20 - frameDuration);
               }
            } while (true);
            int valueLen = vec.length;
            for (int i2 = 0; i2 < valueLen; i2++) {
               if (vec[i2] == null) {
                  continue;
               }
               vec[i2].activeEffect=skill;
               vec[i2].finishAction();
            }
         } else {
            activeUnit.updateHudText();
            finished = true;
            byte checkFrame = 0;
            if (activeUnit.side == 0 /*角色方*/) {
               checkFrame = 30;
            }
            totalFrames = checkFrame + skill.sprite.frameTotal;
            // Integer division truncates toward zero. A 10-frame sprite gives 40 total frames on
            // the hero side and (30 - 40) / 3 = -3, which is clamped to 0. On the other side it
            // gives 10 total frames and (30 - 10) / 3 = 6.
            warmupFrames = (skill.sprite.frameTotal * 3 - totalFrames) / 3;
            if (warmupFrames < 0) {
               warmupFrames = 0;
            }
            frameCount = 3;
            int flipOffsetEnd = 0; //连招已全部结束
            byte framesRun = 0; //已结算伤害的次数
            // Hero skills other than types 1, 3, 6 and 10 first play a teleport. The hero enters
            // state 93 with animation set 6, while the caster stands and cannot act.
            if (activeUnit instanceof HeroData
                    && skill.typeId != 1 && skill.typeId != 3 && skill.typeId != 6 && skill.typeId != 10) {
               activeUnit.actionState = 93;
               activeUnit.currentAnim = activeUnit.animSets[6];
               activeUnit.currentAnim.setFrame((byte) 0);
               caster.canAct = false;
               caster.currentAnim = caster.animSets[1];
               caster.currentAnim.setFrame((byte) 0); /*施动者进入站立阶段*/
               if (caster.hp <= 0) {
                  caster.drawPending = false;
               }
               map.dimmed = true;
            } else {
               activeUnit.ready = false; /*发动技能中*/
            }
            int iCanvas = 1; //瞬移动画尚未结束
            if (ef22Effect != null) {
               ef22Effect.setFrame((byte) 0);
            }
            keyProgress = null;
            keyProgress = new byte[6];
            // Subtraction binds before the shift, so this is (6 - keys) / 2. That centres the keys
            // in the six slots of keyOffsets: a 2-key row gives offset 2 and uses slots 2 and 3.
            keyOffset = (byte) (6 - actionTable[currentSkillId].length >> 1);
            shuffleBytes(keyCodes);
            // Each use writes a fresh random order of key codes into the skill's row, so the
            // initial rows only fix how many keys a skill needs. Every row must be no longer than
            // the 9 entries of keyCodes.
            System.arraycopy(keyCodes, 0, actionTable[currentSkillId], 0, actionTable[currentSkillId].length);
            int valueLen2 = vec.length;
            // animPhase is reset on every target, so no entry of vec may be null in this branch.
            for (int i3 = 0; i3 < valueLen2; i3++) {
               vec[i3].animPhase = 0;
            }

            do {
               // While the teleport runs, nothing else in the pass happens. It ends when
               // ef22Effect has finished and the hero is back in state 0, so ef22Effect must be
               // loaded for these attacks.
               if (activeUnit instanceof HeroData
                       && iCanvas == 1
                       && activeUnit.actionState == 93) {
                  activeUnit.updateAnimation();
                  draw(graphics);
                  if (ef22Effect.isFinished()) {
                     if (activeUnit.actionState == 0) {
                        activeUnit.ready = false;
                        iCanvas = 0;
                        map.dimmed = false;
                        caster.canAct = true;
                     }
                  } else {
                     ef22Effect.draw((activeUnit.gridX <<4) + (TileMap.tileWidth >> 1), (activeUnit.gridY << 4) + TileMap.tileHeight + (TileMap.tileHeight >> 1), graphics);
                     ef22Effect.animate(150);/*瞬移动画*/
                  }
                  canvas.drawFrame();
                  if (skill.speed == 3) {
                     sleepMillis(10);
                     continue;
                  }
                  frameDuration = System.currentTimeMillis() - frameStart;
                  if (frameDuration < 30) {
                     sleepMillis(30 - frameDuration);
                  }
                  continue;
               }
               frameStart = System.currentTimeMillis();
               // With an effect sprite, damage lands once per sprite frame whose frame id is 1.
               // preAnimFrame stops the same frame from hitting twice across passes, and
               // justActiveState ends hits after the sprite finishes.
               if (justActiveState == 0
                       && (sfSkillFoucus != 0 && skill.sprite.frameIds[skill.sprite.frameIndex] == 1
                       && preAnimFrame != skill.sprite.frameIndex
                       || sfSkillFoucus == 0)) {
                  framesRun++;
                  int valueLen3 = vec.length;
                  for (int i4 = 0; i4 < valueLen3; i4++) {
                     if (vec[i4] == null) {
                        continue;
                     }
                     // comboStep + 1 exceeds the group length only on the last skill of the combo.
                     // Targets are flagged only by its hits, from the layer-th hit on.
                     if (framesRun >= skill.layer && comboStep + 1 > groupTable[selectedIndex].length) {
                        vec[i4].flagged = true;
                     }
                     applySkillDamage(vec[i4], skill);
                     vec[i4].updateHudText();
                     if (vec[i4].hp > 0) {
                        vec[i4].drawPending = true;
                     }
                  }
                  if (skill.speed == 3) {
                     map.flashRed = true;
                     actionState = 3;
                     actionTimer = 4;
                  } else if (skill.speed == 2) {
                     map.screenShake = true;
                     actionState = 2;
                     actionTimer = 4;
                  }
                  preAnimFrame = skill.sprite.frameIndex;
               }
               draw(graphics);
               if (activeUnit.side == 0 /*角色方*/) {
                  if (comboStep < groupTable[selectedIndex].length) {
                     // The key count here comes from the row at the group's skill id minus one.
                     int actionTableLen = actionTable[groupTable[selectedIndex][comboStep] - 1].length;
                     for (int lenAction = 0; lenAction < actionTableLen && lenAction < inputIndex; lenAction++) {
                        // Entered keys play their press animation until imgFrame2's frame count is
                        // reached. keyProgress holds one frame per key, so rows are limited to 6
                        // keys.
                        if (finished2 && keyProgress[lenAction] < imgFrame2.getFrameCount()) {
                           imgFrame2.setFrame(keyProgress[lenAction]);
                           // (lenAction + keyOffset) << 1 is the x entry of a pair in keyOffsets,
                           // and the next byte is its y. lenAction + keyOffset must stay below 6.
                           imgFrame2.draw((activeUnit.gridX << 4) + keyOffsets[lenAction + keyOffset << 1] + TileMap.halfTileWidth, (activeUnit.gridY << 4) + keyOffsets[(lenAction + keyOffset << 1) + 1] - 8 + 53, graphics);
                           if (imgFrame2.advance(30)) {
                              keyProgress[lenAction]++;
                           }
                        }
                     }
                     if (!exitFlag && prevState == 0) {
                        drawKeyPrompt(graphics, currentSkillId);
                     }
                  } else {
                     exitFlag = true;
                  }
               }
               if (sfSkillFoucus != 0 && skill.sprite.frameIndex < skill.sprite.frameTotal) {
                  if (skill.kind == 1) {
                     skill.sprite.draw(sfSkillPx, sfSkillPy, graphics);
                     skill.animate(90);
                     if (skill.sprite.frameIndex == skill.sprite.frameTotal){
                        justActiveState = 1;
                        if (activeUnit instanceof HeroData) {
                           activeUnit.ready = true;
                        }
                     }
                  } else {
                     skill.animate(90);
                     if (skill.sprite.frameIndex == skill.sprite.frameTotal - 1){
                        if (activeUnit instanceof HeroData) {
                           activeUnit.ready = true;
                        }
                     } else if (skill.sprite.frameIndex == skill.sprite.frameTotal) {
                        activeEffect=null;
                        justActiveState = 1;
                        caster.animPhase=0;
                     }
                  }
               } else if (!allTargetsIdle(vec)) {
                  // While targets still move, checkFrame is held at -1, so once they settle the
                  // decrement passes 0 at once. The hero side counts down its 30 frames only when
                  // targets are idle from the start, and that countdown is the window for the next
                  // combo input.
                  checkFrame = -1;
               } else {
                  checkFrame--;
                  map.flashRed = false;
                  map.flashWhite = false;

                  if (tutorialStage == 2 && prevState == 1) {
                     drawDialog(0,"可惜！超时了！再来！",(byte)0);
                     tutorialStage= 1;
                  }
                  if (activeUnit.side == 0 && exitFlag) {
                     exitFlag = false;
                     dialog = null;
                     // A group of n ids yields n + 1 skills: the opening skill at step 0, then
                     // groupTable entries 0 to n - 1 at steps 1 to n.
                     if (++comboStep > groupTable[selectedIndex].length) {
                        comboStep = 0;
                        flipOffsetEnd = 1;
                     } else {
                        byte nextSkillId = groupTable[selectedIndex][comboStep - 1];
                        dialog = null;
                        dialog = ItemData2.findItem(nextSkillId);
                        if (dialog != null) {
                           if (activeUnit.mp >= dialog.price) {
                              //MP足够时以下一招重新开始
                              activeUnit.mp -= dialog.price;
                              activeUnit.updateHudText();
                              finished = false;
                              inputIndex = 0;
                              currentSkillId = nextSkillId;
                              map.dimmed = false;
                              skill = dialog;
                              // Restarting the outer loop collects targets again and repeats setup
                              // for the next skill, with MP paid before the restart. Without
                              // enough MP the combo stops with a message and the pass ends
                              // normally.
                              continue skillLoop;
                           }
                           showConfirm("#r" + "MP#不足,连招失败!", (byte) 0, (byte) 1, true, true, false);
                        } else {
                           System.out.println("nextSkill = null");
                        }
                     }
                  }
                  int valueLen5 = vec.length;
                  boolean indexValue = false;
                  for (int i5 = 0; i5 < valueLen5; i5++) {
                     if (vec[i5].drawPending
                             && vec[i5].curSteps > vec[i5].maxSteps) {
                        indexValue = true;
                     }
                  }
                  if (!indexValue
                          && (flipOffsetEnd != 0 || checkFrame <= 0)) {
                     comboStep = 0;
                     finished = false;
                     inputIndex = 0;
                     int valueLen6 = vec.length;
                     for (int i6 = 0; i6 < valueLen6; i6++) {
                        if (vec[i6] == null) {
                           continue;
                        }
                        vec[i6].drawPending = false; //受创结束
                     }
                     break;
                  }
               }
               Unit.runAllAnimations();
               canvas.drawFrame();
               if (skill.speed == 3) {
                  sleepMillis(10);
                  continue;
               }
               frameDuration = System.currentTimeMillis() - frameStart;
               if (frameDuration < 30) {
                  sleepMillis(30 - frameDuration);
               }
            } while (true);
         }
         break;
      }
      int valueLen6 = vec.length;
      for (int i6 = 0; i6 < valueLen6; i6++) {
         if (vec[i6] != null && vec[i6].hp <= 0) {
            vec[i6].hp=0;
            if (vec[i6].side == 2 /*敌人方*/) {
               if (itemCounts[0] > 0) {
                  // itemCounts holds itemCounts[0] records of 3 bytes from index 1, with types at
                  // 1, 4, 7 and so on. With 2 records the loop scans 1 to 5. Counts stop at 126,
                  // inside byte range.
                  int valueLen3 = (itemCounts[0] << 1) + itemCounts[0];
                  for (int i2 = 1; i2 < valueLen3; i2++) {
                     if (i2 % 3 == 1 && itemCounts[i2] == vec[i6].typeId) {
                        if (itemCounts[i2 + 1] < 126) {
                           itemCounts[i2 + 1]++;
                        }
                        break;
                     }
                  }
               }
               if (altBuffer[0] > 0) {
                  // altBuffer records are 2 bytes from index 1, with types at odd indices. The
                  // stored value is the largest barColors entry in the party, at least 1, narrowed
                  // to a byte.
                  int valueLen4 = altBuffer[0] << 1;
                  for (int i3 = 1; i3 < valueLen4; i3++) {
                     if (i3 % 2 == 1 && altBuffer[i3] == vec[i6].typeId) {
                        if (altBuffer[i3 + 1] < 126) {
                           int nv = 1;
                           // barColors must have at least partySize entries.
                           for (int inv = 0; inv < partySize; inv++) {
                              if (nv <= barColors[inv]) {
                                 nv = barColors[inv];
                              }
                           }
                           altBuffer[i3 + 1] = (byte) nv;
                        }
                        break;
                     }
                  }
               }
               // Dead enemies are only collected here and removed after the scan, once all kill
               // records are updated.
               fileNum.addElement(vec[i6]);
               enemyCount--;
            } else {
               actionCount--;
            }
         }
      }
      map.dimmed = false;
      int capacityNum;
      if ((capacityNum = fileNum.size()) != 0) {
         byte[] n2 = new byte[capacityNum];
         for (int i5 = 0; i5 < capacityNum; i5++) {
             Unit fileNode = (Unit) fileNum.elementAt(i5);
             n2[i5] = (byte) fileNode.unitId;
             Unit.removeUnit(fileNode);/*从单位列表移除*/
             // Runs once per removed unit; its arguments are not used.
             updateGridTargets(0, 2);
         }
         removeIcons(n2);
      }
      fileNum.removeAllElements();
      skill.unloadSprite();
      moveUnit(activeUnit, originX, originY, activeUnit instanceof Dictionary);
      activeUnit.updateHudText();
      activeUnit = null;
      // unitGrid is indexed row first, y then x.
      Unit.unitGrid[originY][originX].ready = true;
      selectedSlot = -1;
   }

   /**
    * 打乱数组中元素的顺序
    *
    * @param digitArray 当前数字数组
    */
   private static void shuffleBytes(byte[] digitArray) {
      int total = digitArray.length;
      for (int i = 0; i < total; i++) {
         int swapIndex;
         do {
            // The mask gives 0..15 even when abs returns a negative value for Integer.MIN_VALUE.
            // One subtraction maps 9..15 into 0..6 for the 9 key codes. Only lengths of 8 or more
            // keep every result in range, and the loop needs at least 2 elements because swapIndex
            // must differ from i.
            if ((swapIndex = Math.abs(Unit.random.nextInt()) & 0xf) >= total) {
               swapIndex -= total;
            }
         } while (swapIndex == i);
         byte temp = digitArray[swapIndex];
         digitArray[swapIndex] = digitArray[i];
         digitArray[i] = temp;
      }
   }

   /**
    * Checks at most one key per call against actionTable[skillId][inputIndex]. Calls stop once
    * exitFlag is set, which keeps inputIndex inside the row.
    */
   private void drawKeyPrompt(Graphics g, int skillId) {
      if (!exitFlag) {
         boolean indexValue;
         if (activeUnit.side == 0
                 && GameScreen.keyAction != 0/*有按键输入*/) {
            // A right key restarts the cursor animation, so each key gets a fresh time window. A
            // wrong key sets prevState to 1, which stops further prompts for this skill.
            if (GameScreen.keyAction == actionTable[skillId][inputIndex]) {
               GameScreen.clearKeyAction();
               cursorSprite2.setFrame((byte) 0);
               finished2 = true;
               if (tutorialStage == 2) {
                  drawDialog(0,"正确！接下来施展无赖拳两#r二#式",(byte)0);
                  drawDialog(0,"更高级的拳法会有两三、四和五式，但同时输入难度会提升。追求精准的按键输入，施展更高层次的招式",(byte)0);
                  tutorialStage = 3;
               }
               if (++inputIndex >= actionTable[skillId].length) {
                  indexValue = true;
               } else {
                  indexValue = false;
               }
            } else {
               prevState = 1;
               if (tutorialStage == 2) {
                  drawDialog(0,"输入错误！请注意屏幕提示的数字进行输入",(byte)0);
                  tutorialStage= 1;
               }
               indexValue = false;
            }
         } else {
            indexValue = false;
         }
         exitFlag = indexValue;
      }
      if (activeUnit.side == 0 /*角色方*/
              && finished) {
         int actionTableLen2 = actionTable[skillId].length;
         for (int jDrawKeyPrompt = 0; jDrawKeyPrompt < inputIndex + 1 && jDrawKeyPrompt < actionTableLen2 && prevState != 1; jDrawKeyPrompt++) {
            if (jDrawKeyPrompt == inputIndex) {
               // Codes 50, 56, 52, 54 and 53 share icons with 1, 2, 4, 8 and 16. An unlisted code
               // keeps the previous animCounter.
               switch (actionTable[skillId][jDrawKeyPrompt]) {
                  case 1:
                  case 50:
                     animCounter = 2;//对应的图片索引
                     break;
                  case 2:
                  case 56:
                     animCounter = 8;//对应的图片索引
                     break;
                  case 4:
                  case 52:
                     animCounter = 4;//对应的图片索引
                     break;
                  case 8:
                  case 54:
                     animCounter = 6;//对应的图片索引
                     break;
                  case 16:
                  case 53:
                     animCounter = 5;//对应的图片索引
                     break;
                  case 80:
                     animCounter = 1;//对应的图片索引
                     break;
                  case 81:
                     animCounter = 3;//对应的图片索引
                     break;
                  case 83:
                     animCounter = 7;//对应的图片索引
                     break;
                  case 84:
                     animCounter = 9;//对应的图片索引
                     break;
                  default:
                     break;
               }
               // cursorSprite2 serves as the input timer. If it plays to the end before a right
               // key, prevState becomes 1 as a timeout.
               if (!cursorSprite2.isFinished()) {
                  cursorSprite2.draw((activeUnit.gridX << 4) + keyOffsets[jDrawKeyPrompt + keyOffset << 1] + TileMap.halfTileWidth, (activeUnit.gridY << 4) + keyOffsets[(jDrawKeyPrompt + keyOffset << 1) + 1] - 8 + 53, g);
                  cursorSprite2.animate(80);
               } else if (cursorSprite2.isFinished()) {
                  prevState = 1;
               }
               g.setClip(0, 0, screenWidth, screenHeight);
               // The shifts bind after the subtraction, so the source x is (animCounter - 1) * 26;
               // animCounter 4 reads the strip from x 78. The destination subtracts half of 26 and
               // half of 30 to centre the 26x30 icon on the key position.
               GameScreen.drawTransformedImage(keyIconImage, (animCounter - 1 << 4) + (animCounter - 1 << 3) + (animCounter - 1 << 1) /*(animCounter - 1) * 26*/, 0, 26, 30, -1, false, (activeUnit.gridX << 4) + keyOffsets[jDrawKeyPrompt + keyOffset << 1] + TileMap.halfTileWidth - (26 >> 1), (activeUnit.gridY << 4) + keyOffsets[(jDrawKeyPrompt + keyOffset << 1) + 1] - 3 - (30 >> 1), g);
            }
         }
      }

   }

   /**
    * Only the first three enemyIds entries are checked, so enemyIds and battleSequence need at
    * least 3 rows. Entries that are 0 stay 0.
    */
   private void updateGridTargets(int i, int j) {
      //目标格上已无单位时，标记为-1
      for (int idict = 0; idict <= 2; idict++) {
         Unit valUnit;
         if (enemyIds[idict] != 0 && (valUnit = Unit.getUnitAt(battleSequence[idict][0], battleSequence[idict][1])) == null) {
            enemyIds[idict] = -1;
         }
      }
   }


}
