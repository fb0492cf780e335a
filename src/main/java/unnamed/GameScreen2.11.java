package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Screen, OverlayListener, Runnable
{
	final void queueMove(byte unitId, byte targetX, byte targetY, byte queueOrder, byte moveType)
	{
		Unit unit=Unit.getUnitById(unitId);
		if(unit==null)return;
		Vector steps=GameMap.findPath(unit.gridX, unit.gridY, targetX, targetY, false);
		int stepCount=steps.size();
		int curX=unit.gridX;
		int curY=unit.gridY;
		unit.busy=true;
		unit.moveType=moveType;
		unit.queueOrder=queueOrder;
		int i=0;
		while(i<stepCount)
		{
			byte[] step=(byte[])steps.elementAt(i);
			// Path entries equal to the current cell add no action. Every other entry becomes one
			// direction byte relative to the previous cell.
			if(step[0]!=curX||step[1]!=curY)
			{
				int dir=compareDirection((byte)curX, (byte)curY, step[0], step[1]);
				unit.actionQueue.add(new Byte((byte)dir));
				curX=step[0];
				curY=step[1];
			}
			i++;
		}
		if(eventQueue==null)eventQueue=new Vector();
		eventQueue.addElement(unit);
	}

	final void processTurns()
	{
		boolean allIdle;
		running=true;
		while(true)
		{
			allIdle=true;
			if(eventQueue!=null)
			{
				int count=eventQueue.size();
				for(int i=0; i<count; i++)
				{
					Unit unit=(Unit)eventQueue.elementAt(i);
					if(unit.busy){allIdle=false; break;}
				}
			}
			if(allIdle)break;
			sleepMillis(17L);
			((Unit)eventQueue.elementAt(0)).moveTowardsTarget();
			Unit.runAllAnimations();
			draw(graphics);
			canvas.drawFrame();
		}
		// Each moved unit's moveType returns to the default in saveHeader[4]. The queue is dropped
		// so the next queueMove builds a new one.
		int count=eventQueue.size();
		for(int i=0; i<count; i++)
		{
			Unit unit=(Unit)eventQueue.elementAt(i);
			unit.moveType=saveHeader[4];
		}
		eventQueue.removeAllElements();
		eventQueue=null;
		running=false;
	}

	static void applyUnitOrder(byte unitId, byte targetX, byte targetY)
	{
		// Places the unit straight on the cell, with no path or animation. Unknown ids are
		// ignored.
		Unit unit=Unit.getUnitById(unitId);
		if(unit==null)return;
		Unit.moveUnit(unit, targetX, targetY);
		unit.updateScreenPos();
	}

	public final void onShow()
	{
		// locked makes repeated show and hide calls do nothing; showing reacquires graphics from
		// the canvas.
		if(!locked) return;
		graphics=canvas.getGraphics();
		GameDisplay.waitingForConfirm=true;
		locked=false;
	}

	public final void onHide()
	{
		if(locked) return;
		MusicPlayer.pause();
		locked=true;
	}

	public final void resetState()
	{
		GameDisplay.waitingForConfirm=false;
		// Music resumes only when bit 0 of saveHeader[0] is set.
		if((saveHeader[0]&1)!=0) MusicPlayer.resume();
	}

	private static final int SCROLL_SPEED=20;
	private static final int SETTLE_DELAY=500;

	final void scrollMessage(String text)
	{
		int y=(screenHeight-GameDisplay.fontHeight)>>1;
		int textWidth=GameDisplay.getStringWidth(text);
		int step=SCROLL_SPEED;
		int half=screenWidth+textWidth>>1;
		// Rounds half of screen-plus-text width up to the next multiple of 20, adding a full 20
		// when it is already a multiple, so x starts a whole number of 20-px steps right of
		// center. Example: width 240 and text 100 give half 170, pauseTicks 180 and a start x of
		// 300.
		int pauseTicks=half+(20-half%20);
		int x;
		boolean expanding=true;
		int bandSize=0;
		x=pauseTicks+(screenWidth>>1);
		while(true)
		{
			GameMap.drawScene(graphics);
			graphics.setColor(0xFFFFFF);
			graphics.drawLine(0, (screenHeight>>1)-bandSize-1, screenWidth, (screenHeight>>1)-bandSize-1);
			graphics.drawLine(0, (screenHeight>>1)+bandSize+1, screenWidth, (screenHeight>>1)+bandSize+1);
			graphics.setColor(0x000000);
			graphics.fillRect(0, (screenHeight>>1)-bandSize, screenWidth, bandSize<<1);
			// The band first opens by one pixel per 20 ms frame until it exceeds half of font
			// height plus 4. The text only moves after that.
			if(expanding&&bandSize<=(GameDisplay.fontHeight+4>>1)){bandSize++; canvas.drawFrame(); sleepMillis(20L); continue;}
			if(x>(-textWidth))
			{
				if(textWidth<screenWidth+10)
				{
					if(x>screenWidth/3&&x<(screenWidth-(screenWidth/3)))
					{
						if(expanding)
						{
							step=5;
							// x stays congruent to the center modulo 5 through both the 20-px and
							// the 5-px steps, so this exact match with center minus 10 can be hit.
							if(x==(screenWidth>>1)-10)
							{
								GameDisplay.drawShadowedString(text, (screenWidth>>1)-(SCROLL_SPEED>>2), y, 0xFFFFFF, 0, 17, graphics);
								canvas.drawFrame();
								sleepMillis(30L);
								graphics.setClip(0, y-2, screenWidth, GameDisplay.fontHeight+4);
								graphics.setColor(0);
								graphics.fillRect(0, y-2, screenWidth, GameDisplay.fontHeight+4);
								// The text is shown once slightly left of center, then its row is
								// cleared. It is redrawn centered and held for SETTLE_DELAY ms
								// before leaving at full speed.
								x=screenWidth>>1;
								GameDisplay.drawShadowedString(text, x, y, 0xFFFFFF, 0, 17, graphics);
								canvas.drawFrame();
								sleepMillis(SETTLE_DELAY);
								expanding=false;
							}
						}
						else step=SCROLL_SPEED;
					}
					else if(x<screenWidth/3) step=SCROLL_SPEED;
					x-=step;
				}
				GameDisplay.drawShadowedString(text, x, y, 0xFFFFFF, 0, 17, graphics);
			}
			else
			{
				// Once the text is past the left edge, the band closes one pixel per frame, and
				// the method returns when it is shut.
				if(bandSize<=0) break;
				bandSize--;
			}
			canvas.drawFrame();
			sleepMillis(SCROLL_SPEED);
		}
	}
	final void renderPanel()
	{
		map.runTransition(graphics, false, canvas);
	}

	final void renderPanelFull()
	{
		GameMap.transitionActive=true;
		map.runTransition(graphics, true, canvas);
	}

	final void flashScreen(byte mode, byte count)
	{
		// Unknown modes fall back to the shake.
		if(mode<0||mode>2) mode=0;
		// Doubling gives each flash an on and an off phase. A count of 64 or more overflows the
		// byte, and no phase runs.
		byte phase=(byte)(count<<1);
		while(phase>0)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			switch(mode)
			{
			case 0:
				GameMap.shaking=true;
				if(phase%2==0)GameMap.shakeOffset=-2;else GameMap.shakeOffset=2;
				GameMap.drawScene(graphics);
				break;
			case 1:
				if(phase%2==0){graphics.setColor(0x00FFFFFF);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				else{graphics.setColor(0);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				map.drawTiles(graphics);
				break;
			case 2:
				if(phase%2==0){graphics.setColor(0xFF0000);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				else{graphics.setColor(0);graphics.fillRect(0, 0, screenWidth, screenHeight);}
				map.drawTiles(graphics);
				break;
			}
			phase--;
			canvas.drawFrame();
			sleepMillis(30L);
		}
		GameMap.shaking=false; GameMap.shakeOffset=0;
	}

	final void centerCamera(byte tileX, byte tileY, byte speed)
	{
		// Coordinates equal to the map size still pass; only larger ones are rejected.
		if(tileX>GameMap.mapWidth||tileY>GameMap.mapHeight) return;
		// Centers a 24-px box at the tile. The result is clamped to the scrollable range, and to 0
		// when the map is smaller than the screen.
		int x=tileX*GameMap.tileWidth-(screenWidth>>1)+(24>>1);
		int y=tileY*GameMap.tileHeight-(screenHeight>>1)+(24>>1);
		if(x<=0){x=0;}
		else if(x>GameMap.pixelWidth-screenWidth){x=GameMap.pixelWidth-screenWidth; if(x<0)x=0;}
		if(y<=0){y=0;}
		else if(y>GameMap.pixelHeight-screenHeight){y=GameMap.pixelHeight-screenHeight; if(y<0)y=0;}
		// Speed 0 jumps straight to the position; otherwise the loop below blocks, animating
		// units, until the camera arrives.
		if(speed==0){GameMap.scrollTo(x, y); return;}
		GameMap.targetX=x; GameMap.targetY=y; GameMap.moveSpeed=speed;
		while(!GameMap.moveTowardTarget()){Unit.runAllAnimations(); draw(graphics); canvas.drawFrame();}
	}


	public final boolean runBattleSequence(int targetId, int skillPower, String resultText)
	{
		Unit enemy=Unit.getUnitById(targetId);
		enemy.frozen=false;
		heroes[0].cachedImage=null;
		int enemyGridX=enemy.gridX;
		int enemyGridY=enemy.gridY;
		int heroSlot=heroes[0].variant;
		enemy.fighting=false;
		heroes[0].fighting=false;
		Image hpBarTrack=GameDisplay.loadImage("/warHp");
		Image mpBarTrack=GameDisplay.loadImage("/warMp");
		Image hpBarImage=GameDisplay.loadImage("/sprite/r0");
		int hpBarHalfWidth=hpBarImage.getWidth()>>1;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(13));
		lastMessage=null;
		Sprite.preload(lastMessage=messageBuffer.toString(), null, false, (byte)0);
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui_");
		messageBuffer.append(Integer.toString(13));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(0));
		lastMessage=null;
		Sprite hpBarIcon=Sprite.get(lastMessage=messageBuffer.toString(), false);
		int qteBarY=GameDisplay.screenHeight-10-15-10;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		lastMessage=null;
		Sprite.preload(lastMessage=messageBuffer.toString(), null, false, (byte)0);
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(0));
		lastMessage=null;
		Image introFrame0=Sprite.get(lastMessage=messageBuffer.toString(), false).getImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(1));
		lastMessage=null;
		Image introFrame1=Sprite.get(lastMessage=messageBuffer.toString(), false).getImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(2));
		lastMessage=null;
		Image hitFrame0=Sprite.get(lastMessage=messageBuffer.toString(), false).getImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("ui");
		messageBuffer.append(Integer.toString(25));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(3));
		lastMessage=null;
		Image hitFrame1=Sprite.get(lastMessage=messageBuffer.toString(), false).getImage();
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("r");
		messageBuffer.append(Integer.toString(29));
		lastMessage=null;
		Sprite.preload(lastMessage=messageBuffer.toString(), null, false, (byte)0);
		int mappedIdx=heroSlot;
		if(heroSlot==3) mappedIdx=2;
		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append("r");
		messageBuffer.append(Integer.toString(29));
		messageBuffer.append("_");
		messageBuffer.append(Integer.toString(mappedIdx));
		lastMessage=null;
		Sprite introSprite=Sprite.get(lastMessage=messageBuffer.toString(), false);
		introSprite.mirrored=false;
		if(heroSlot==2) introSprite.mirrored=true;
		int heroPixelX=heroes[0].gridX*GameMap.tileWidth-cameraX+GameMap.halfTileWidth;
		int heroPixelY=heroes[0].gridY*GameMap.tileHeight-cameraY+GameMap.tileHeight;
		int hpBarFillW=GameDisplay.screenWidth>>1;
		boolean won=false;
		GameDisplay.clearKeyAction();
		Unit.autoBattle=false;
		boolean running=true;
		int phase=0;
		canvas.setSoftKeyIcons((byte)(-1), (byte)(-1));
		boolean missFlash=false;
		int pieceHalfW=GameDisplay.screenWidth+hitFrame0.getWidth()>>1;
		// Rounds up to the next multiple of 30, so both pieces, moving 30 px a frame, meet exactly
		// at center. Example: width 240 and image 60 give 150, spacing 180, starts at -60 and 300,
		// meeting after 6 frames.
		int pieceSpacing=pieceHalfW+(30-pieceHalfW%30);
		int piece0X=(GameDisplay.screenWidth>>1)-pieceSpacing;
		// The pieces sit in the top quarter when the hero is in the lower half of the screen, and
		// in the bottom quarter otherwise.
		int piece0Y=heroes[0].pixelY-cameraY>GameDisplay.screenHeight>>1?GameDisplay.screenHeight>>2:GameDisplay.screenHeight-(GameDisplay.screenHeight>>2);
		int piece1X=(GameDisplay.screenWidth>>1)+pieceSpacing;
		int piece1Y=piece0Y;
		int bandWidth=screenWidth>>2;
		int bandHeight=GameDisplay.screenHeight>>1;
		int[]bandPixels=new int[bandWidth*bandHeight];
		PixelEffects.fillByDoubling(bandPixels, 0xFF000000);
		int[]bandTopOut=PixelEffects.buildGradientPixels(bandPixels, 0, 0, bandWidth, bandHeight, false, true, true, true);
		Image bandTop=Image.createRGBImage(bandTopOut, bandWidth, bandHeight, true);
		int bandTopY=-bandHeight;
		long lastStepTime=0L;
		int holdCounter=-1;
		int impactDelay=0;
		boolean shaking=false;
		byte shakeMagnitude=0;
		long battleStartMs=System.currentTimeMillis();
		int timeoutSecondsStored=0;
		Image criticalImage=GameDisplay.loadImage("/Critical");
		System.gc();
		while(running)
		{
			if(phase==0)
			{
				// itemSlots[120] tracks the tutorial. 0 shows it, 1 waits for the first key action
				// 16, 2 means the push game is live, and 3 is set once the result pieces have met.
				if(itemSlots[120]==0)
				{
					heroes[0].fighting=true;
					enemy.fighting=true;
					showDialog(0,"拯救毒犯行动教程：按数字键5启动拯救行动,限时6秒钟",(byte)(0));
					showDialog(0,"连续按5键使图标移到屏幕右边,判断拯救成功,相反则失败,并接受毒犯的挑战",(byte)(0));
					itemSlots[120]=1;
					enemy.fighting=false;
					heroes[0].fighting=false;
					// Restarts the 6-second limit so time spent in the dialogs is not counted.
					battleStartMs=System.currentTimeMillis();
				}
				else if(itemSlots[120]>1)
				{
					// Each press after the first loads shakeMagnitude with 7, pushing the marker
					// right by 6, 5, 4, 3, 2 and 1 px (21 in all) over the next frames. After that
					// the magnitude keeps falling to a floor of -5, so the marker drifts left
					// faster and faster until the next press.
					if(shaking&&--shakeMagnitude>0)
					{
						hpBarFillW+=shakeMagnitude;
						introSprite.advance(50);
					}
					else
					{
						introSprite.advance(260);
						shaking=false;
						if(--shakeMagnitude<(-5))shakeMagnitude=-5;
						hpBarFillW+=shakeMagnitude;
					}
				}
				int dialogElapsedSeconds=(int)(System.currentTimeMillis()-battleStartMs)/1000;
				if(dialogElapsedSeconds>=6){won=false; phase=1;}
				if(GameDisplay.getKeyAction()==16)
				{
					if(itemSlots[120]==1) itemSlots[120]=2;
					else
					{
						shakeMagnitude=7;
						shaking=true;
						GameDisplay.clearKeyAction();
					}
				}
				hpBarIcon.advance(100);
				Unit.runAllAnimations();
				draw(graphics);
				introSprite.drawAt(heroPixelX,heroPixelY,graphics);
				hpBarIcon.drawAt(GameDisplay.screenWidth>>1,qteBarY,graphics);
				graphics.setClip(0,0,screenWidth,screenHeight);
				if(6-dialogElapsedSeconds>=0){drawDigits(Integer.toString(6-dialogElapsedSeconds), criticalImage, (GameDisplay.screenWidth>>1)-7, qteBarY-17-35, 15, 17);}
				GameDisplay.drawTransformedImage(hpBarTrack, 0, 1, 60, 14, -1, false, 0, GameDisplay.screenHeight-10-13, graphics);
				GameDisplay.drawTransformedImage(mpBarTrack, 60, 1, 60, 14, -1, false, GameDisplay.screenWidth-60, GameDisplay.screenHeight-10-13, graphics);
				// Widths go through Math.abs, so a segment with negative length would still paint,
				// to the right of its start. The guards skip such a segment. Red spans from 60 to
				// the marker, and blue spans from the marker to screenWidth-60.
				if(hpBarFillW<GameDisplay.screenWidth>>1)
				{
					if(hpBarFillW>60){graphics.setColor(0x00ED1B23);graphics.fillRect(60, GameDisplay.screenHeight-10-14, Math.abs(hpBarFillW-60), 14);}
					graphics.setColor(0x000054A6);graphics.fillRect(hpBarFillW, GameDisplay.screenHeight-10-14, Math.abs(GameDisplay.screenWidth-60-hpBarFillW), 14);
				}
				else if(hpBarFillW>GameDisplay.screenWidth>>1)
				{
					if(hpBarFillW<GameDisplay.screenWidth-60){graphics.setColor(0x000054A6);graphics.fillRect(hpBarFillW, GameDisplay.screenHeight-10-14, Math.abs(GameDisplay.screenWidth-60-hpBarFillW), 14);}
					graphics.setColor(0x00ED1B23);graphics.fillRect(60, GameDisplay.screenHeight-10-14, Math.abs(hpBarFillW-60), 14);
				}
				else
				{
					graphics.setColor(0x00ED1B23);graphics.fillRect(60, GameDisplay.screenHeight-10-14, Math.abs(hpBarFillW-60), 14);
					graphics.setColor(0x000054A6);graphics.fillRect(hpBarFillW, GameDisplay.screenHeight-10-14, Math.abs(GameDisplay.screenWidth-60-hpBarFillW), 14);
				}
				graphics.setColor(0x00B1DDFE);
				graphics.drawLine(0, GameDisplay.screenHeight-10-14, GameDisplay.screenWidth, GameDisplay.screenHeight-10-14);
				graphics.drawLine(0, GameDisplay.screenHeight-10, GameDisplay.screenWidth, GameDisplay.screenHeight-10);
				graphics.drawImage(hpBarImage,hpBarFillW,GameDisplay.screenHeight-10-8, Graphics.HCENTER|Graphics.VCENTER);
				// The contest ends when the marker comes within half its image width of either
				// screen edge.
				if(hpBarFillW<=hpBarHalfWidth){won=false; phase=1;}
				else if(hpBarFillW>=GameDisplay.screenWidth-hpBarHalfWidth){won=true; phase=1; heroes[0].fighting=true; heroPixelX=enemyGridX*GameMap.tileWidth-cameraX+GameMap.halfTileWidth; heroPixelY=enemyGridY*GameMap.tileHeight-cameraY+GameMap.tileHeight; bandTopY=0;}
				if(phase==1)
				{
					switch(heroSlot)
					{
						case 3: mappedIdx=2; break;
						case 0: mappedIdx=1; break;
						case 2: mappedIdx=2; break;
						case 1: mappedIdx=0; break;
						default: mappedIdx=heroSlot; break;
					}
					messageBuffer.delete(0, messageBuffer.length());
					messageBuffer.append("r");
					messageBuffer.append(Integer.toString(29));
					messageBuffer.append("_");
					// The result sprite is 4 plus the mapped slot on a loss and 8 plus it on a
					// win, with slots 0 and 1 swapped and 3 sharing 2. For example, slot 0 winning
					// loads "r29_9".
					messageBuffer.append(Integer.toString((won?8:4)+mappedIdx));
					lastMessage=null;
					introSprite=Sprite.get(lastMessage=messageBuffer.toString(),false);
					introSprite.frame=0;
					introSprite.mirrored=false;
					if(heroSlot==2) introSprite.mirrored=true;
				}
			}
			else
			{
				// The result animation plays once and then stays on its last frame.
				if(!missFlash&&introSprite.advance(180)){missFlash=true; introSprite.frame=(byte)(introSprite.frameCount-1);}
				Unit.runAllAnimations();
				draw(graphics);
				introSprite.drawAt(heroPixelX,heroPixelY,graphics);
				if(enemyGridY<heroes[0].gridY&&heroes[0].fighting){heroes[0].draw(graphics);}
				if(won){graphics.drawImage(hitFrame0,piece0X,piece0Y,Graphics.HCENTER|Graphics.BOTTOM);graphics.drawImage(hitFrame1,piece1X,piece1Y,Graphics.HCENTER|Graphics.TOP);}
				else
				{
					for(int i=0; i<4; i++){graphics.drawImage(bandTop, i*(screenWidth>>2), bandTopY, Graphics.TOP|Graphics.LEFT);}
					graphics.drawImage(introFrame0,piece0X,piece0Y,Graphics.HCENTER|Graphics.BOTTOM);
					graphics.drawImage(introFrame1,piece1X,piece1Y,Graphics.HCENTER|Graphics.TOP);
				}
				switch(holdCounter)
				{
				case -1:
					if(piece0X==GameDisplay.screenWidth>>1&&piece1X==GameDisplay.screenWidth>>1&&bandTopY==0)
					{
						if(itemSlots[120]==2) itemSlots[120]=3;
						// On a loss the hold starts at once. On a win the red flash runs first. In
						// both cases the 3 s wait counts from the last converging step.
						if(!won||flashRed(graphics,0xFF0000,impactDelay++,10,3))
						{
							if(System.currentTimeMillis()-lastStepTime >= 3000L) holdCounter=0;
						}
					}
					else
					{
						piece0X+=30;
						if(piece0X>=(GameDisplay.screenWidth>>1)) piece0X=GameDisplay.screenWidth>>1;
						piece1X-=30;
						if(piece1X<=(GameDisplay.screenWidth>>1)) piece1X=GameDisplay.screenWidth>>1;
						lastStepTime=System.currentTimeMillis();
						if(!won)
						{
							bandTopY+=10;
							if(bandTopY>=0) bandTopY=0;
						}
					}
					break;
				case 0:
					// Ends once each piece has left the screen on its far side by half an image
					// width.
					if(piece0X>=GameDisplay.screenWidth+(hitFrame0.getWidth()>>1)&&piece1X<=-(hitFrame0.getWidth()>>1)){ running=false;break;}
					piece0X+=30;
					piece1X-=30;
					break;
				}
			}
			canvas.drawFrame();
			sleepMillis(50L);
		}
		System.gc();
		canvas.setSoftKeyIcons((byte)3, (byte)(-1));
		// On a win the target is removed and a skill unit is spawned on its cell with the result
		// slot mapping. On a loss both sides are left fighting.
		if(won){ clearUnit((byte)(targetId)); addSkillUnit(resultText, skillPower, (byte)30, (byte)(enemyGridX), (byte)(enemyGridY), (byte)(mappedIdx), true, (byte)(-1)); return true;}
		heroes[0].fighting=true;
		enemy.fighting=true;
		return false;
	}
	private static boolean flashRed(Graphics graphics, int color, int step, int max, int interval)
	{
		// Returns true from step 10 on. Before that, a full-screen red fill is painted on steps 0,
		// 3, 6 and 9.
		if(step>=10) return true;
		if(step%3==0){graphics.setColor(0xFF0000);graphics.fillRect(0,0,screenWidth,screenHeight);}
		return false;
	}

	private void dashUnitTo(Unit unit, int targetX, int targetY, boolean toLeft)
	{
		if(unit.gridX==targetX&&unit.gridY==targetY) return;
		// Cells are 16 px here, so the three steps cover 7/8 of the gap before the final snap. For
		// example, two cells is 32 px, stepped as 16, 8 and 4.
		int fromX=unit.gridX<<4;
		int fromY=unit.gridY<<4;
		int toX=targetX<<4;
		int toY=targetY<<4;
		int dx=Math.abs(fromX-toX);
		int dy=Math.abs(fromY-toY);
		// dx is unsigned, with its direction taken from toLeft, while dy keeps its sign.
		if(fromY>toY) dy=-dy;
		unit.actionState=90;
		if(unit.unitType==0)
		{
			if(toLeft) unit.currentAnimation=unit.animations[4];
			else unit.currentAnimation=unit.animations[5];
		}
		// three shrinking steps: half, quarter and eighth of the distance
		for(int i=1; i<4; i++)
		{
			if(toLeft){unit.pixelX-=dx>>i; unit.pixelY+=dy>>i;}
			else{unit.pixelX+=dx>>i; unit.pixelY+=dy>>i;}
			Unit.runAllAnimations();
			draw(graphics);
			canvas.drawFrame();
			sleepMillis(30L);
		}
		Unit.moveUnit(activeUnit, targetX, targetY);
		activeUnit.updateScreenPos();
		unit.actionState=0;
		unit.currentAnimation=unit.animations[0];
		unit.currentAnimation.setFrame((byte)0);
	}

	// keeps the order sorted by initiative, moving the unit's icon along with its id
	private static void insertByInitiative(Unit unit, byte[] order, int iconIndex)
	{
		int length=order.length;
		for(int i=0; i<length; i++)
		{
			// -1 marks a free slot, and the unit takes the first free one without further
			// comparison.
			if(order[i]==-1){order[i]=(byte)unit.unitId; return;}
			// The strict comparison keeps an earlier unit ahead on equal initiative. Shifting
			// right drops the last entry.
			if(unit.initiative>Unit.getUnitById(order[i]).initiative)
			{
				// The icon is read before the shift, which may overwrite its slot.
				Image icon=iconImages[iconIndex];
				for(int j=length-1; j>i; j--)
				{
					order[j]=order[j-1];
					iconImages[j]=iconImages[j-1];
				}
				order[i]=(byte)unit.unitId;
				iconImages[i]=icon;
				return;
			}
		}
	}

	private GameMap map=null;
	private static byte mode=(byte)(0);
	public static int screenWidth, screenHeight;
	public static int cameraX,cameraY;
	Graphics graphics=null;
	static HeroData[] heroes;
	private byte[] itemSlots=new byte[128];
	private byte[] battleBuffer;
	static byte[] saveHeader={17, 0, 0, 0, 2, 0, 0};
	public static StringBuffer messageBuffer=new StringBuffer();
	public static String lastMessage;
	private boolean dirty;
	private Unit activeUnit;
	byte actionTimer;
	private int selectedIndex;
	private boolean finished;
	private boolean exitFlag=false;
	private boolean finished2;
	private static Image[] iconImages;
	private Vector eventQueue;
	boolean running;
	private boolean locked;
}
