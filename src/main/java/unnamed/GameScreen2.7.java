package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main play screen. update() and draw() switch between map exploration and the automatic battle
 * mode depending on autoBattle.
 */
public final class GameScreen2 implements Screen, OverlayListener, Runnable {
   private boolean active = true;
   GameDisplay canvas;
   private TileMap map = null;
   private static byte mode = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static int cameraX;
   public static int cameraY;
   private ChatLog menu = null;
   private Resources battle;
   Graphics graphics = null;
   static ItemRecord[] heroes;
   private byte[] rawData;
   byte partySize = 1;
   byte[] itemCounts = new byte[64];
   byte[] altBuffer = new byte[64];
   int[] gold = new int[128];
   byte[] cards = new byte[12];
   static byte currentSlot = -1;
   static String[] labels = {"无", "无", "无"};
   static byte[] saveHeader = {17, 0, 0, 0, 2, 0, 0};
   public static boolean audioReady = false;
   public static String lastMessage;
   private static String cachedPath;
   int frameCounter = 0;
   private boolean dirty;
   public static int maxHp;
   private static Vector effectQueue;
   public static boolean reloadRequested;
   private int selectedSlot = -1;
   private Unit activeUnit;
   byte actionState;
   private long frameStart;
   private long frameDuration;
   private int menuIndex = 0;
   private byte[][] actionTable = {{0}, {1}, {0}, {2}, {4, 8}, {0}, {4}, {1, 2, 8}, {80, 84, 83, 81}, {0}, {81, 2},
           {84, 80, 16, 2}, {4, 2, 4, 8, 80, 81}, {1, 83, 84, 80, 2, 1}, {0}};
   private byte[][] groupTable = {{2}, {4, 5}, {7, 8, 9}, {11, 12, 13, 14}};
   private byte[] expBase = {20, 30, 40, 50, 60};
   private boolean finished2;
   private byte animCounter = 0;
   boolean lastAttackCrit;
   private long animTime;
   private byte cellSize = 32;
   private int bannerOffsetLeft;
   private int bannerOffsetRight;
   private int barLeftX;
   private int barRightX;
   private static int digitWidth;
   private static int digitHeight;
   private Vector dialogLines = null;
   private Image[] frames;
   private Sprite effectPlayer;
   private int expBarWidth;
   private int expGainTarget;
   private int hpGainTarget;
   private int mpGainTarget;
   private int hpGainShown;
   private int mpGainShown;
   private int expGainShown;
   private byte levelUpFlag = 0;
   private byte battleStarted;
   private Image bgImage;
   private Image bgImage2;
   public static boolean autoBattle;
   private static boolean loaded;
   private byte colorIndex;
   int enemyCount;
   byte[] enemyIds;
   private int actionCount;
   Image imgBack;
   Image bImage;
   private Image imgFrame;
   private Image barFillLeft;
   private Image barFillRight;
   private Image barShine;
   private Sprite cursorSprite2;
   private static Image[] iconImages;
   byte[][] battleSequence;
   private byte[] iconIds;
   private byte iconCount;
   private boolean animating;
   private byte iconSize = 30;
   /**
    * This is the left edge of the first icon for rows of 1 to 4 icons, centring each row. With
    * iconSize 30, four icons span 4*30+3*8 = 144 px, hence width/2 - 72.
    */
   private int[] iconXs = {(GameDisplay.screenWidth >> 1) - (iconSize >> 1), (GameDisplay.screenWidth >> 1) - iconSize - 4,
           (GameDisplay.screenWidth >> 1) - iconSize - (iconSize >> 1) - 4 - 4,
           (GameDisplay.screenWidth >> 1) - (iconSize << 1) - 8 - 4};
   /**
    * Icons sit 4 px above the bottom edge.
    */
   private int bottomY = GameDisplay.screenHeight - iconSize - 2 - 2;
   private byte blinkFrame;
   private long elapsed;

   private boolean applySkillDamage(Unit target, ItemData2 skill) {
      byte level = this.activeUnit.getSkillLevel(skill.typeId);
      // Each skill level above 1 adds 25 percent. Value 40 at level 3 gives 40*150/100 = 60.
      int baseDamage = skill.value * (100 + (level - 1) * 25) / 100;
      int totalDamage;
      // Side 2 units using type 1 get no skill bonus, only attack power scaled by attackBoost.
      if (this.activeUnit.side == 2 && skill.typeId == 1) {
         totalDamage = this.activeUnit.getAttackPower() * (100 + this.activeUnit.attackBoost) / 100;
      } else {
         totalDamage = ((this.activeUnit.getAttackPower() + baseDamage) * (100 + this.activeUnit.attackBoost) / 100);
      }

      this.lastAttackCrit = false;
      // One of the five remainders counts, so roughly one attack in five crits and deals double.
      // The flag is set before the hit roll, so it can stay true on a miss.
      if (Math.abs(Unit.random.nextInt() % 5) == 1) {
         this.lastAttackCrit = true;
         totalDamage += totalDamage;
      }

      short defense = target.getDefense();
      // layer divides the damage below. A value of 0 or less is rewritten to 1 on the shared skill
      // object itself.
      if (skill.layer <= 0) {
         skill.layer = 1;
      }

      int finalDamage;
      // nextInt()%10 adds -9 to 9 of noise before the split by layer, and the result is at least
      // 1. Attack 60, defense 20, noise 3 and layer 2 give 21.
      if ((finalDamage = (totalDamage - defense + Unit.random.nextInt() % 10) / skill.layer) <= 0) {
         finalDamage = 1;
      }

      byte threshold = skill.tier;
      int roll;
      // roll runs from 1 to 100 and must be strictly below tier. A tier of t hits t-1 times in
      // 100, and a tier of 1 or less never hits.
      boolean hit = (roll = Math.abs(Unit.random.nextInt()) % 100 + 1) < threshold;

      if (!hit) {
         target.applyEffect(0, skill, false);
         return false;
      } else if (skill.effectType != 0) {
         if (target.blocked != 0) {
            target.applyEffect(0, skill, false);
            return false;
         } else if (target.side == 2) {
            target.hp -= finalDamage;
            target.applyEffect(finalDamage, skill, true);
            return true;
         } else {
            target.applyEffect(0, skill, true);
            return true;
         }
      } else {
         target.hp -= finalDamage;
         target.applyEffect(finalDamage, skill, true);
         return true;
      }
   }

   private void showValueAddedMenu() {
      Vector options = new Vector();
      // Entry 36 is offered only while saveHeader[5] is 0, and entry 41 only while saveHeader[6]
      // is 0. Entries 38 and 43 are always listed.
      if (saveHeader[5] == 0) {
         options.addElement(new Byte((byte)36));
      }

      options.addElement(new Byte((byte)38));
      options.addElement(new Byte((byte)43));
      if (saveHeader[6] == 0) {
         options.addElement(new Byte((byte)41));
      }

      byte[] arr = new byte[options.size()];

      for(int i = 0; i < arr.length; ++i) {
         arr[i] = (Byte)options.elementAt(i);
      }

      this.showMessageBox(arr, "增值服务");
   }

   private void showExtraServiceMenu() {
      Vector options = new Vector();
      options.addElement(new Byte((byte)44));
      byte[] arr = new byte[options.size()];

      for(int i = 0; i < arr.length; ++i) {
         arr[i] = (Byte)options.elementAt(i);
      }

      this.showMessageBox(arr, "增值服务");
   }

   public final void update(int keyCode) {
      // Keys 25 and 16 request garbage collection at most once every 2000 ms.
      if ((keyCode == 25 || keyCode == 16) && System.currentTimeMillis() - this.animTime > 2000L) {
         this.animTime = System.currentTimeMillis();
         System.gc();
      }

      if (autoBattle) {
         try {
            if (this.actionCount <= 0) {
               this.showBattleResult();
               return;
            }

            if (this.enemyCount <= 0) {
               this.showVictory();
               return;
            }

            // A null activeUnit means the previous turn finished, and the unit in icon slot 0 acts
            // next. ItemRecord units run their own turn; all others are driven by the AI here.
            if (this.activeUnit == null) {
               Unit.updateAllUnits();
               this.activeUnit = Unit.getUnitById(this.iconIds[0]);
               if (this.activeUnit != null) {
                  if (this.activeUnit instanceof ItemRecord) {
                     this.activeUnit.startTurn();
                     this.runBattleTurn();
                  } else {
                     // AI 随机选择攻击目标与技能，逐帧播放特效，计算伤害
                     GameScreen2 this2 = this;
                     Random random = new Random();
                     byte[] targetIds = new byte[this2.actionCount];
                     int targetCount = 0;

                     for(int i = 0; i < this2.partySize; ++i) {
                        // Heroes with status 60 are skipped as targets. If none are left, the
                        // battle result is shown.
                        if (heroes[i].status != 60) {
                           targetIds[targetCount++] = (byte)heroes[i].id;
                        }
                     }

                     if (targetCount == 0) {
                        this2.showBattleResult();
                     } else {
                        int targetIndex = Math.abs(random.nextInt() % targetIds.length);
                        byte[] skillIds = this2.activeUnit.skillIds;
                        int availableSkills = 0;
                        int s = 0;

                        // Skill ids are read up to the first 0. At least one nonzero id must come
                        // before it, since availableSkills is the modulus below.
                        for(int length = skillIds.length; s < length; ++s) {
                           if (skillIds[s] == 0) {
                              break;
                           }

                           ++availableSkills;
                        }

                        ItemData2 def;
                        do {
                           int skillIndex = Math.abs(random.nextInt() % availableSkills);
                           def = ItemData2.findItem(this2.activeUnit.skillIds[skillIndex]);
                        } while(def.group == 1 && this2.activeUnit.hp > this2.activeUnit.maxHp / 3);

                        if (def.group != 1) {
                           this2.performSkill(Unit.getUnitById(targetIds[targetIndex]), def, this2.activeUnit.gridX, this2.activeUnit.gridY);
                        } else {
                           Unit[] units;
                           if (def.kind == 0) {
                              units = new Unit[]{this2.activeUnit};
                           } else {
                              // This array is sized by enemyCount, so enemyCount must match the
                              // number of side 2 units in unitsById.
                              units = new Unit[this2.enemyCount];
                              int enemyCount = 0;
                              Unit unit = null;
                              Enumeration enumeration = Unit.unitsById.elements();

                              while(enumeration.hasMoreElements()) {
                                 if ((unit = (Unit)enumeration.nextElement()).side == 2) {
                                    units[enemyCount++] = unit;
                                 }
                              }
                           }

                           int i = 0;
                           def.startAnimation();

                           // The effect plays to its end inside this call, with each frame drawn,
                           // flushed and padded to at least 20 ms, so update() blocks for the
                           // whole animation.
                           while(def.effect.frameIndex < def.effect.frameCount) {
                              this2.frameStart = System.currentTimeMillis();
                              this2.draw(this2.graphics);
                              if (def.kind == 1) {
                                 // Area effects (kind 1) draw once at the grid cell in
                                 // battleSequence[3], two tiles above it. Other effects draw over
                                 // each affected unit.
                                 i = this2.battleSequence[3][0] * TileMap.tileWidth + TileMap.halfTileWidth;
                                 int j = this2.battleSequence[3][1] * TileMap.tileHeight - TileMap.tileHeight - TileMap.tileHeight;
                                 def.effect.drawAt(i, j, this2.graphics);
                              } else {
                                 i = 0;

                                 for(int length = units.length; i < length; ++i) {
                                    int j = units[i].pixelX + TileMap.halfTileWidth;
                                    int k = units[i].pixelY - TileMap.tileHeight - TileMap.tileHeight;
                                    def.effect.drawAt(j, k, this2.graphics);
                                 }
                              }

                              def.advance(90);
                              this2.canvas.drawFrame();
                              this2.frameDuration = System.currentTimeMillis() - this2.frameStart;
                              if (this2.frameDuration < 20L) {
                                 sleepMillis(20L - this2.frameDuration);
                              }
                           }

                           i = 0;

                           for(int length = units.length; i < length; ++i) {
                              // Null slots and units with status 60 get no hp change. def.value is
                              // passed as is to changeHp.
                              if (units[i] != null && units[i].status != 60) {
                                 units[i].changeHp(def.value);
                                 units[i].showDamageText(def.value, true);
                              }
                           }

                           // Clearing activeUnit makes the next update pick the next actor from
                           // icon slot 0.
                           this2.activeUnit.resetActionState();
                           def.effect = null;
                           this2.activeUnit.updateScreenPos();
                           this2.activeUnit = null;
                        }
                     }
                  }
               }

               if (autoBattle) {
                  playRemoveAnimation(true);
               }

               this.activeUnit = null;
            } else {
               // A unit that is still set means its turn is in progress, so it continues.
               this.runBattleTurn();
            }
         } catch (Exception e) {
            e.printStackTrace();
            this.showConfirm(e.getMessage(), (byte)0, (byte)-1, true, true, true);
         }

         Unit.runAllAnimations();
      } else if (keyCode == 25) {
         this.battle = new Resources(this, this.canvas);
         this.canvas.showOverlay(this.battle);
      } else if (keyCode == 64) {
         // Key 64 opens the value-added menu only while active; otherwise the key is dropped.
         if (this.active) {
            this.showValueAddedMenu();
         } else {
            GameDisplay.clearKeyAction();
         }
      } else {
         // After a reload, the hero's pending text, the combat flag, the key action and the effect
         // queue are reset before input is handled.
         if (reloadRequested) {
            heroes[0].pendingText = null;
            Unit.inCombat = false;
            GameDisplay.clearKeyAction();
            effectQueue = null;
         }

         ItemRecord unit;
         // Status 10 moves the hero toward its target and ignores the key.
         if ((unit = heroes[0]).status == 10) {
            unit.moveTowardsTarget();
         } else {
            unit.handleAction(keyCode);
         }

         Unit.runAllAnimations();
         LoadProgress.setProgress((byte)2);
      }

      this.draw(this.graphics);
      // startBattle is called with colorIndex on every update while loaded is set.
      if (loaded) {
         startBattle((short)this.colorIndex);
      }

   }

   public final void draw(Graphics g) {
      if (autoBattle) {
         if (this.battleStarted == 1) {
            this.renderTitle(g);
         } else {
            this.map.drawScene(g);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Units are drawn row by row from the top, so units lower on the map overlap those
            // above.
            for(int i = 0; i < TileMap.mapHeight; ++i) {
               for(int j = 0; j < TileMap.mapWidth; ++j) {
                  if (Unit.unitGrid[i][j] != null && Unit.unitGrid[i][j].visible) {
                     Unit.unitGrid[i][j].drawUnit(g);
                  }
               }
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            if (!this.animating) {
               for(int i = 0; i < this.iconCount; ++i) {
                  if (i == 0) {
                     // Icons are spaced iconSize+8 apart. Slot 0 always gets its own colours, and
                     // the selected slot alternates colours every 10 frames on a 20-frame cycle.
                     GameScreen.drawButton(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 5543443, 9816401);
                  } else if (this.selectedSlot == this.iconIds[i]) {
                     if (this.blinkFrame < 10) {
                        GameScreen.drawButton(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 9741705, 13492927);
                     } else if (this.blinkFrame < 20) {
                        GameScreen.drawButton(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 14345427, 13492927);
                     }

                     ++this.blinkFrame;
                     if (this.blinkFrame == 20) {
                        this.blinkFrame = 0;
                     }
                  } else {
                     GameScreen.drawButton(g, this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3), this.bottomY, this.iconSize, 9741705, 13492927);
                  }

                  if (iconImages[i] != null) {
                     g.drawImage(iconImages[i], this.iconXs[this.iconCount - 1] + i * this.iconSize + (i << 3) + 1, this.bottomY + 1, 20);
                  }
               }
            }

            if (heroes[0].topText != null && this.imgBack != null) {
               this.drawDigits(heroes[0].topText, this.imgBack, heroes[0].topX, this.map.spawnX - 13 - 1, 12, 13);
            }

            if (heroes[0].bottomText != null && this.bImage != null) {
               this.drawDigits(heroes[0].bottomText, this.bImage, heroes[0].bottomX, this.map.spawnX - 13 - 1, 12, 13);
            }

            this.barLeftX = 1 + (screenWidth >> 1) - heroes[0].offsetX;
            this.barRightX = screenWidth - 1 - ((screenWidth >> 1) - heroes[0].offsetY);
            // The shine moves 1 px per frame, or 2 on screens wider than 240, and wraps to -39
            // once it reaches the centre. The right one runs the other way and wraps to 40 px past
            // the right edge.
            ++this.bannerOffsetLeft;
            if (screenWidth > 240) {
               ++this.bannerOffsetLeft;
            }

            if (this.bannerOffsetLeft >= screenWidth >> 1) {
               this.bannerOffsetLeft = -39;
            }

            g.setClip(0, this.map.spawnX, screenWidth >> 1, this.map.spawnY);
            g.drawImage(this.map.spriteImage, 0, this.map.spawnX, 20);
            g.drawImage(this.barFillLeft, this.barLeftX, this.map.spawnX + 4, 20);
            // The fill image covers 60 px. When the bar starts more than 60 px left of centre, the
            // gap up to the centre is filled with a plain colour.
            if (this.barLeftX < (screenWidth >> 1) - 60) {
               g.setColor(15538979);
               g.fillRect(this.barLeftX + 60, this.map.spawnX + 4 + 1, (screenWidth >> 1) - this.barLeftX - 60, 13);
            }

            // Clipping from barLeftX keeps the shine on the filled part of the bar.
            g.setClip(this.barLeftX, this.map.spawnX, screenWidth >> 1, this.map.spawnY);
            g.drawImage(this.barShine, this.bannerOffsetLeft, this.map.spawnX + 4 + 1, 20);
            --this.bannerOffsetRight;
            if (screenWidth > 240) {
               --this.bannerOffsetRight;
            }

            if (this.bannerOffsetRight <= screenWidth >> 1) {
               this.bannerOffsetRight = screenWidth - 1 + 40;
            }

            g.setClip(screenWidth >> 1, this.map.spawnX, screenWidth >> 1, this.map.spawnY);
            // Anchor 24 is TOP|RIGHT, so the right half is placed by its right edge, mirroring the
            // left.
            g.drawImage(this.map.spriteImage, screenWidth, this.map.spawnX, 24);
            g.drawImage(this.barFillRight, this.barRightX, this.map.spawnX + 4, 24);
            if (this.barRightX > (screenWidth >> 1) + 60) {
               g.setColor(11656702);
               g.fillRect(screenWidth >> 1, this.map.spawnX + 4, this.barRightX - (screenWidth >> 1) - 60, 15);
               g.setColor(21670);
               g.fillRect(screenWidth >> 1, this.map.spawnX + 4 + 1, this.barRightX - (screenWidth >> 1) - 60, 13);
            }

            g.setClip(screenWidth >> 1, this.map.spawnX, this.barRightX - (screenWidth >> 1), this.map.spawnY);
            g.drawImage(this.barShine, this.bannerOffsetRight, this.map.spawnX + 4 + 1, 24);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.imgFrame != null) {
               g.drawImage(this.imgFrame, screenWidth >> 1, 0, 17);
            }
         }
      } else {
         TileMap.drawBackdrop(g);
         this.map.animateTiles();
         // Black bars of wipeHeight stay at the top and bottom only once the transition has
         // finished.
         if (TileMap.transitionDone && !TileMap.transitionActive) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, TileMap.wipeHeight);
            g.fillRect(0, screenHeight - TileMap.wipeHeight, screenWidth, TileMap.wipeHeight);
         }

         g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
         GameScreen.drawPanel(GameDisplay.screenWidth - 3 - (GameDisplay.cjkCharWidth << 2), 3, GameDisplay.cjkCharWidth << 2, GameDisplay.fontHeight, 11896862, 15782576, 16382178, g, false);
         g.setColor(7929856);
         g.drawString(this.map.title, GameDisplay.screenWidth - 3 - (GameDisplay.cjkCharWidth << 1), 4, 17);
         if (Unit.inCombat) {
            GameScreen.drawLabelButton(Unit.exitLabel, 7929856, 16777215, (screenWidth >> 1) - (GameDisplay.cjkCharWidth << 1) - (GameDisplay.cjkCharWidth >> 1), 8, (GameDisplay.cjkCharWidth << 2) + GameDisplay.cjkCharWidth, GameDisplay.fontHeight + 2, 7910400, 12176021, 16777215, 14414226, g);
         }
      }

      if (this.dirty) {
         g.setClip(0, 0, screenWidth, screenHeight);
         this.menu.render(g);
         // The chat log keeps redrawing until its message list is empty.
         this.dirty = this.menu.messages.size() > 0;
      }

   }

   private void renderTitle(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(12176021);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(this.bgImage, MainMenuScreen.bgOffsetX, 0, 20);
      g.drawImage(this.bgImage2, MainMenuScreen.bgOffsetX, screenHeight, 36);
      int waitMillis = 30;
      long currentTime = System.currentTimeMillis();
      boolean tick;
      // Gains count up one point per 30 ms tick, and each point is also added to the hero's real
      // hp, mp or exp. Leaving this screen early leaves the rest of the gain unapplied.
      if (currentTime - this.elapsed >= (long)waitMillis) {
         this.elapsed = currentTime;
         tick = true;
      } else {
         tick = false;
      }

      if (tick) {
         if (this.hpGainShown < this.hpGainTarget) {
            ++this.hpGainShown;
            ++heroes[0].hp;
         }

         if (this.mpGainShown < this.mpGainTarget) {
            ++this.mpGainShown;
            ++heroes[0].mp;
         }

         if (this.expGainShown < this.expGainTarget) {
            // At level 80, exp is pinned to the level threshold and no level-up happens.
            if (heroes[0].level >= 80) {
               heroes[0].expCounter = ItemRecord.expForLevel(heroes[0].level);
            } else {
               ++heroes[0].expCounter;
               if (heroes[0].expCounter >= ItemRecord.expForLevel(heroes[0].level)) {
                  tryLevelUp(heroes[0], true);
                  if (this.levelUpFlag == 0) {
                     this.levelUpFlag = 1;
                  }
               }
            }

            ++this.expGainShown;
         }
      }

      // (v<<6)+(v<<4) is v*80, and the <<10 and >>10 keep the division in 1/1024 steps, so this is
      // v*80/max in pixels of the 80 px bar. For example, hp 45 of 90 gives 40 px. Values above
      // 26214 overflow the int before dividing, and maxHp must not be 0.
      int barW1 = (((heroes[0].hp << 6) + (heroes[0].hp << 4) << 10) / heroes[0].maxHp) >> 10;
      int barW2 = (((heroes[0].mp << 6) + (heroes[0].mp << 4) << 10) / heroes[0].maxMp) >> 10;
      int expMax = ItemRecord.expForLevel(heroes[0].level);
      int expPrev = ItemRecord.expForLevel(heroes[0].level - 1);
      int expGain = heroes[0].expCounter - expPrev;
      // This shows progress within the current level only. With 100 exp for the previous level,
      // 200 for this one and a counter of 150, the bar is 40 of 80 px. The two thresholds must
      // differ.
      this.expBarWidth = ((expGain << 6) + (expGain << 4) << 10) / (expMax - expPrev) >> 10;
      g.drawImage(this.frames[0], Resources.panelX, Resources.panelY, 20);
      // innerWidth is the bar minus 4, so a full 80 px bar fills 76 px and stays inside the 78 px
      // border.
      drawPanel(Resources.panelX + 25, Resources.panelY, 80, 12, barW1 - 4, 15282957, 5457472, 16632461, 7821657, g);
      this.drawDigits((new StringBuffer()).append("+").append(this.hpGainShown).toString(), this.bImage, Resources.panelX + 25 + 80 + 2, Resources.panelY - 1, 12, 13);
      g.drawImage(this.frames[1], Resources.panelX, Resources.panelY + 20, 20);
      drawPanel(Resources.panelX + 25, Resources.panelY + 20, 80, 12, barW2 - 4, 1536750, 5457472, 11656702, 7821657, g);
      this.drawDigits((new StringBuffer()).append("+").append(this.mpGainShown).toString(), this.bImage, Resources.panelX + 25 + 80 + 2, Resources.panelY + 20 - 1, 12, 13);
      g.drawImage(this.frames[2], Resources.panelX, Resources.panelY + 40, 20);
      drawPanel(Resources.panelX + 25, Resources.panelY + 40, 80, 12, this.expBarWidth - 4, 16225308, 5457472, 16774248, 7821657, g);
      this.drawDigits((new StringBuffer()).append("+").append(this.expGainShown).toString(), this.bImage, Resources.panelX + 25 + 80 + 2, Resources.panelY + 40 - 1, 12, 13);
      if (this.levelUpFlag == 1 && this.effectPlayer != null) {
         this.effectPlayer.drawAt(heroes[0].pixelX + TileMap.halfTileWidth, heroes[0].pixelY - (TileMap.tileHeight << 1) - TileMap.halfTileHeight, g);
         if (this.effectPlayer.hasElapsed(50)) {
            this.effectPlayer.restart();
         }
      }

      heroes[0].drawUnit(g);
   }

   /**
    * This draws an outlined gauge: a background width-1 wide with its border, then the fill of
    * innerWidth with its own outline.
    */
   private static void drawPanel(int x, int y, int width, int height, int innerWidth, int innerColor, int borderColor, int innerBorderColor, int bgColor, Graphics g) {
      g.setColor(bgColor);
      g.fillRect(x, y, width - 1, height);
      g.setColor(borderColor);
      g.drawRect(x, y, width - 2, height - 1);
      g.setColor(innerColor);
      g.fillRect(x + 1, y + 1, innerWidth, height - 2);
      g.setColor(innerBorderColor);
      g.drawRect(x + 1, y + 1, innerWidth, height - 3);
   }
}
