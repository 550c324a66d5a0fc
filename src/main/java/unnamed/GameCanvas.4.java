package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	private Player music;	// 音樂

	private Vector lines = null;

	public boolean redraw = false;

	private boolean loaded = false;

	public static int screenWidth = 240, screenHeight = 320;

	private int canvasWidth;

	private int frameCount;

	// 普通小字體
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);

	static byte gameState = 1;


	static byte colStep = (byte) 1;

	private static byte actionCode = (byte) 0;

	// 遊戲畫面
	private Graphics graphics = null;


	private int count;

	public static byte pendingAction;


	public static String message = "";


	static byte actionCount;

	static byte mode;

	private AnimatedSprite cardSprite = null;	// card

	private int effectTimer;

	static AnimatedSprite cursorSprite;
	private Image bankImage = loadImage("/writeBank.png");

	Image shadowImage = loadImage("/shadow.png");

	private boolean[] directionFlags;

	private Image heroInfoImage = loadImage("/HeroInfo.png");


	private AnimatedSprite effect = null;

	private byte cellWidth;
	private byte cellHeight;

	private TransmitLayer assets;

	static TileAnimation cursor = new TileAnimation(((GameCanvas) null).tileSheet, 49, 40);

	static int boardX;
	static int boardY;

	static byte lastDirection = -1;

	static CharacterInfo hero = null;


	private static byte enemyCount;

	private static FrameAnimation[] cards = null;

	private byte[] enemyAlive = null;

	
	private Image bonusImage = null;

	private byte[] drawOrder;

	private AnimatedSprite cardAnchor = null;

	private AnimatedSprite[] monsterSprites;

	private Vector effects;



	private Vector itemList;

	
	private Vector damageTexts;

	private byte monsterCount;


	private boolean[] monsterDead = null;

	private byte activeRow = -1;


	private static Image edgeImage = loadImage("/dungeonedge.png");
	private static Image systemImage = loadImage("/system.png");


	private static FrameAnimation arrowSprite;
	private static FrameAnimation digitSprite;
	private FrameAnimation cardSprite2;
	
	private static Image barFill;
	private static Image iconImage2;

	
	static int[] cardTable;
	

	private byte cursorX2;

	private byte cardCount;

	private byte cardStyle;


	private byte cursorPos;


	private static byte loopIndex;

	private byte candidateCount;


	private int anchorX;
	private int anchorY;
	

	public static boolean keyLocked;


	private int dialogX;
	private int dialogY;
	private int dialogWidth;

	static String statusText;

	Image background;

	Image iconImage;
	private static FrameAnimation hudLabel;
	

	private void clearScreen(int color) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawCards() {
		for (loopIndex = 0; loopIndex < drawOrder.length; ++loopIndex) {
			// Entries are drawn in sorted order. The -1 entry is the cursor, and cards whose
			// enemyAlive value is negative are skipped.
			if (drawOrder[loopIndex] == -1) {
				graphics.drawImage(shadowImage, cursor.posX + 12, cursor.posY
						+ 2, 36);
				cursor.draw(graphics);
			} else if (enemyAlive[drawOrder[loopIndex]] >= 0) {
				// 繪制敵人陰影
				graphics.drawImage(shadowImage,
						cards[drawOrder[loopIndex]].posX + 8,
						cards[drawOrder[loopIndex]].posY - 3, 36);
				// 繪制敵人截圖
				cards[drawOrder[loopIndex]].drawAbove(this.graphics);
				cards[drawOrder[loopIndex]].nextFrame();
			}

		}

	}

	private void drawOverlay() {

		switch (actionCode) {
		case 3:
			break;
		case 4:
			break;
		case 8: {
			GameCanvas game = this;
			// 依最後的方向隱藏對應的箭頭
			switch (lastDirection) {
			case -4:
				game.directionFlags[2] = false;
				break;

			case -3:
				game.directionFlags[3] = false;
				break;

			case -2:
				game.directionFlags[0] = false;
				break;

			case -1:
				game.directionFlags[1] = false;
				break;
			}

			if (game.directionFlags[2]) {
				arrowSprite.setFrame(0);
				// Arrows are placed relative to the board origin plus the hero's maxHp and maxMp
				// fields, used here as x and y offsets.
				arrowSprite.setPosition(boardX
						+ (hero.maxHp - 8),
						boardY + hero.maxMp - 22);
				arrowSprite.draw(game.graphics);
			}

			if (game.directionFlags[0]) {
				arrowSprite.setFrame(1);
				arrowSprite.setPosition(boardX
						+ (hero.maxHp + 35),
						boardY + hero.maxMp - 22);
				arrowSprite.draw(game.graphics);
			}

			if (game.directionFlags[1]) {
				arrowSprite.setFrame(2);
				arrowSprite.setPosition(boardX
						+ (hero.maxHp - 2),
						boardY + hero.maxMp - 6);
				arrowSprite.draw(game.graphics);
			}

			if (game.directionFlags[3]) {
				arrowSprite.setFrame(3);
				arrowSprite.setPosition(boardX
						+ (hero.maxHp + 29),
						boardY + hero.maxMp - 6);
				arrowSprite.draw(game.graphics);
			}
			}
			break;
		case 10:
			cursorSprite.paintAnchored(graphics, 36);
			cursorSprite.nextFrame();
			break;
		case 12:
			dialogWidth = screenWidth;
			dialogX = 0;
			drawBanner("戰鬥");
			break;
		case 14:
			effect.paintAnchored(this.graphics, 36);
			break;
		case 17:
			if (assets.extra != null) {
				assets.extra.paintAnchored(graphics, 33);
			}
			break;
		case 18:
			if (assets.extra != null) {
				assets.extra.paintAnchored(graphics, 33);
			}
			break;
		case 19:
			if (assets.extra != null) {
				assets.extra.paintAnchored(graphics, 33);
			}
			break;
		case 22:
			if (assets.extra != null) {
				assets.extra.paintAnchored(graphics, 33);
			}
			break;
		case 23:
			if (assets.extra != null) {
				assets.extra.paintAnchored(graphics, 33);
			}
			break;
		case 24:
			if (cardSprite != null) {
				cardSprite.paintAnchored(graphics, 33);
			}
			break;
		case 99:
			dialogWidth = screenWidth;
			dialogX = 0;
			drawBanner("傳送中....");
			break;
		}
	}

	private void drawBanner(String text) {
		// With a height of 320, the 24-pixel band starts at y 150, just above the middle. It is
		// drawn first, then its 1-pixel top and bottom edges.
		dialogY = (screenHeight >> 1) - 10;
		graphics.setColor(0);
		graphics.fillRect(0, dialogY, dialogWidth, 24);
		graphics.setColor(181, 190, 247);
		graphics.fillRect(0, dialogY, dialogWidth, 1);
		graphics.fillRect(0, dialogY + 23, dialogWidth, 1);
		graphics.setColor(16777215);
		int textWidth = smallFont.stringWidth(text);
		graphics.setFont(smallFont);
		graphics.setClip(0, dialogY, dialogWidth, 24);
		// The shift binds after the subtraction, so this centres the text. For example, (240 - 40)
		// >> 1 = 100.
		graphics.drawString(text, screenWidth - textWidth >> 1, dialogY + 2, 0);
		// Puts the clip back to the full screen; otherwise every later draw would be cut to the
		// banner band.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawStatusBar() {
		switch (gameState) {
		case 0:
			graphics.drawImage(systemImage, 8, 306, 36);
			return;

		case 4:
			graphics.drawImage(systemImage, 8, 306, 36);
		case 5:
			graphics.drawImage(systemImage, 8, 306, 36);
			return;

		case 7:
			graphics.drawImage(systemImage, 8, 306, 36);
			break;
		}
	}

	private void drawBottomBar() {
		// 底部黑色框
		graphics.drawImage(edgeImage, 0, screenHeight, 36);
		switch (actionCode) {
		case 13:
			drawMenuSlide();
			return;
		case 18:
			if (assets.extra == null) {
				// 第一種顯示方式
				int x = assets.pending;
				drawCardSlotText(x, 284, 0, cardStyle);
				drawCardSlotText(x + 35, 284, 1, cardStyle);
				drawCardSlotText(x + 70, 284, 2, cardStyle);
				drawCardSlotText(x + 105, 284, 3, cardStyle);
				drawCardSlotText(x + 140, 284, 4, cardStyle);
			} else {

				// 第二種顯示方式
				if (cursorPos != 0) {
					drawCardSlotText(68, 284, 0, cardStyle);
				}

				if (cursorPos != 1) {
					drawCardSlotText(103, 284, 1, cardStyle);
				}

				if (cursorPos != 2) {
					drawCardSlotText(138, 284, 2, cardStyle);
				}

				if (cursorPos != 3) {
					drawCardSlotText(173, 284, 3, cardStyle);
				}

				if (cursorPos != 4) {
					drawCardSlotText(208, 284, 4, cardStyle);
				}

			}
			return;
		case 24:
			if (cardSprite == null) {
				// 第一種顯示方式
				int x = effectTimer;
				drawCardSlotText(x, 284, 0, cardStyle);
				drawCardSlotText(x + 35, 284, 1, cardStyle);
				drawCardSlotText(x + 70, 284, 2, cardStyle);
				drawCardSlotText(x + 105, 284, 3, cardStyle);
				drawCardSlotText(x + 140, 284, 4, cardStyle);
			} else {

				// 第二種顯示方式
				if (cursorPos != 0) {
					drawCardSlotText(68, 284, 0, cardStyle);
				}

				if (cursorPos != 1) {
					drawCardSlotText(103, 284, 1, cardStyle);
				}

				if (cursorPos != 2) {
					drawCardSlotText(138, 284, 2, cardStyle);
				}

				if (cursorPos != 3) {
					drawCardSlotText(173, 284, 3, cardStyle);
				}

				if (cursorPos != 4) {
					drawCardSlotText(208, 284, 4, cardStyle);
				}



			}
			return;
		default:
			drawCardSlotText(68, 284, 0, cardStyle);
			drawCardSlotText(103, 284, 1, cardStyle);
			drawCardSlotText(138, 284, 2, cardStyle);
			drawCardSlotText(173, 284, 3, cardStyle);
			drawCardSlotText(208, 284, 4, cardStyle);

			break;
		}
	}

	private void drawStats() {
		graphics.drawImage(bankImage, screenWidth, 0, 24);
		
		graphics.setColor(0);
		graphics.setFont(smallFont);
		graphics.drawString(message, screenWidth - 46, 12, 0);
		graphics.drawImage(heroInfoImage, 0, 0, 0);
		

		// Bar length is in proportion to current value over maximum on a 50-pixel bar. For
		// example, 30 of 60 gives 25 pixels. moveSpeed must be non-zero.
		graphics.setClip(43, 12, hero.armorId * 50 / hero.moveSpeed, 4);
		graphics.drawImage(barFill, 43, 12, 0);
			
		// The second bar is scaled against a fixed maximum of 30, which matches the "30" digits
		// drawn below.
		graphics.setClip(43, 32, hero.weaponId * 50 / 30, 4);
		graphics.drawImage(barFill, 43, 28, 0);
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		// Hp
		count = hero.armorId / 10;
		digitSprite.setFrame(count);
		digitSprite.setPosition(67, 4);
		digitSprite.draw(graphics);
		count = hero.armorId % 10;
		digitSprite.setFrame(count);
		digitSprite.setPosition(72, 4);
		digitSprite.draw(graphics);
		count = hero.moveSpeed / 10;
		digitSprite.setFrame(count);
		digitSprite.setPosition(82, 4);
		digitSprite.draw(graphics);
		count = hero.moveSpeed % 10;
		digitSprite.setFrame(count);
		digitSprite.setPosition(87, 4);
		digitSprite.draw(graphics);
		// Mp
		count = hero.weaponId / 10;
		// Frames 10 and up are a second digit set used for the Mp row.
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(67, 24);
		digitSprite.draw(graphics);
		count = hero.weaponId % 10;
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(72, 24);
		digitSprite.draw(graphics);
		count = 3;
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(82, 24);
		digitSprite.draw(graphics);
		count = 0;
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(87, 24);
		digitSprite.draw(graphics);

		// bonus
		switch (gameState) {
		case 5:
			if (hero.gender > 0) {
				graphics.drawImage(bonusImage, 164, 113, 0);
				digitSprite.setPosition(167, 118);
				digitSprite.setFrame(hero.gender);
				digitSprite.draw(graphics);
			}
			break;
		}
	}

	private void drawCardSlot(int slotX, int slotY, int index, int mode) {

		if (index < cardCount) {
			anchorY = 284;

			// The selected card is raised by 4 pixels and gets the animated label above it.
			// anchorY is a field, so it is reset to 284 for every slot before this check.
			if (mode == index) {
				anchorY -= 4;
				hudLabel.setPosition(slotX + 4, anchorY - 14);
				hudLabel.draw(graphics);
				hudLabel.nextFrame();
			}

			switch ((cardTable[index] >> 16) & 0xFF) {
			case 0:
				cardSprite2.setFrame(0);
				break;
			case 1:
				cardSprite2.setFrame(1);
				break;
			case 2:
				cardSprite2.setFrame(2);
				break;
			case 3:
				cardSprite2.setFrame(3);
				break;
			case 4:
				cardSprite2.setFrame(4);
				break;
			case 5:
				cardSprite2.setFrame(5);
				break;
			case 6:

				cardSprite2.setFrame(6);
				break;
			}

			cardSprite2.setPosition(slotX, anchorY);
			cardSprite2.draw(graphics);

			// Cases fall through on purpose: level n draws n pips, stacked upward in 6-pixel steps
			// from offset 1. Level 5 draws at 25, 19, 13, 7 and 1. Any other value draws no pips.
			switch (cardTable[index] >>> 24) {
			case 5:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 25, 0);
			case 4:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 19, 0);
			case 3:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 13, 0);
			case 2:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 7, 0);
			case 1:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 1, 0);
				break;
			}
		}
	}

	private void drawCardSlotText(int slotX, int slotY, int index, int mode) {


		if (index < cardCount) {
			anchorY = 284;

			if (mode == index) {
				anchorY -= 4;
				hudLabel.setPosition(slotX + 4, anchorY - 14);
				hudLabel.draw(graphics);
				hudLabel.nextFrame();

				String text = "";

				switch (gameState) {
				case 5:

					// Card text is shown only while gameState is 5 or 4; in any other state the
					// caption is empty. Kinds 5 and 6 in battle have no level suffix.
					switch ((cardTable[index] >> 16) & 0xFF) {
					case 0:
						text = new StringBuffer("普通攻擊").append(
								String.valueOf(cardTable[index] >>> 24))
								.toString();
						break;
					case 1:
						text = new StringBuffer("追加傷害").append(
								String.valueOf(cardTable[index] >>> 24))
								.toString();
						break;
					case 2:
						text = new StringBuffer("追加防禦").append(
								String.valueOf(cardTable[index] >>> 24))
								.toString();
						break;
					case 3:
						text = new StringBuffer("追加生命").append(
								String.valueOf(cardTable[index] >>> 24))
								.toString();
						break;
					case 4:
						text = new StringBuffer("全體攻擊").append(
								String.valueOf(cardTable[index] >>> 24))
								.toString();
						break;
					case 5:
						text = "腳底抹油";
						break;

					case 6:
						text = "重新洗牌";
						break;
					}

					break;

				case 4:// 移動

					switch ((cardTable[index] >> 16) & 0xFF) {
					case 0:
						text = new StringBuffer("行走").append(
								String.valueOf(cardTable[index] >>> 24))
								.append("步").toString();
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						text = new StringBuffer("行走").append(
								String.valueOf(cardTable[index] >>> 24))
								.append("步").toString();
						break;
					case 5:
						text = new StringBuffer("行走").append(
								String.valueOf(cardTable[index] >>> 24))
								.append("*2步").toString();
						break;

					case 6:
						text = "重新洗牌";
						break;
					}

					break;
				}

				graphics.setColor(0, 18, 255);
				graphics.drawLine(47, 262, 173, 262);
				drawOutlinedText(text, 47, 242, smallFont, 0x000000, 0xFFFFFF);
			}

			switch ((cardTable[index] >> 16) & 0xFF) {
			case 0:
				cardSprite2.setFrame(0);
				break;
			case 1:
				cardSprite2.setFrame(1);
				break;
			case 2:
				cardSprite2.setFrame(2);
				break;
			case 3:
				cardSprite2.setFrame(3);
				break;
			case 4:
				cardSprite2.setFrame(4);
				break;
			case 5:
				cardSprite2.setFrame(5);
				break;
			case 6:

				cardSprite2.setFrame(6);
				break;
			}

			cardSprite2.setPosition(slotX, anchorY);
			cardSprite2.draw(graphics);

			switch (cardTable[index] >>> 24) {
			case 5:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 25, 0);
			case 4:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 19, 0);
			case 3:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 13, 0);
			case 2:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 7, 0);
			case 1:
				graphics.drawImage(iconImage2, slotX + 1, anchorY + 1, 0);
				break;
			}
		}
	}

	private void drawCardSlotPlain(int slotX, int slotY, int index, int mode,
			boolean flag) {

		if (index < cardCount) {
			anchorY = 284;

			if (mode == index) {
				anchorY -= 4;
			}
		}

		switch ((cardTable[index] >> 16) & 0xFF) {
		case 0:
			cardSprite2.setFrame(0);
			break;
		case 1:
			cardSprite2.setFrame(1);
			break;
		case 2:
			cardSprite2.setFrame(2);
			break;
		case 3:
			cardSprite2.setFrame(3);
			break;
		case 4:
			cardSprite2.setFrame(4);
			break;
		case 5:
			cardSprite2.setFrame(5);
			break;
		case 6:

			cardSprite2.setFrame(6);
			break;
		}

		cardSprite2.setPosition(slotX, anchorY);
		cardSprite2.draw(graphics);

		switch (cardTable[index] >>> 24) {
		case 5:
			graphics.drawImage(iconImage2, slotX + 1, anchorY + 25, 0);
		case 4:
			graphics.drawImage(iconImage2, slotX + 1, anchorY + 19, 0);
		case 3:
			graphics.drawImage(iconImage2, slotX + 1, anchorY + 13, 0);
		case 2:
			graphics.drawImage(iconImage2, slotX + 1, anchorY + 7, 0);
		case 1:
			graphics.drawImage(iconImage2, slotX + 1, anchorY + 1, 0);
			break;
		}
	}

	private void replaceLastCard() {
		// Overwrites the slot at index cursorX2 - 1, so cursorX2 must be between 1 and 5 or the
		// array index is out of range.
		cardTable[cursorX2 - 1] = randomCard();
	}

	private void dealHand(boolean fresh) {
			cardTable = new int[5];

			cardTable[0] = randomCard();
			cardTable[1] = randomCard();
			cardTable[2] = randomCard();
			cardTable[3] = randomCard();
			cardTable[4] = randomCard();

		if (fresh) {
			// Only the first cardCount of the five dealt cards are drawn, because each slot method
			// skips any index at or above cardCount.
			cardCount = cursorX2;
			
			// 5 matches none of the slot indices 0..4, so no slot is hidden by the cursorPos
			// checks in drawBottomBar.
			cursorPos =5;
		}

	}

	private int randomCard() {
		int level, kind;
			
		// The +1 on the next line moves the level off zero, so the pip switch in the drawing code
		// always has a case to draw.
		level = randomInt(5);
		level++;
		
		// Cumulative thresholds on a 0..99 roll give kind 0 40%, kinds 1, 2 and 3 15% each, and
		// kinds 6, 4 and 5 5% each. Kind 6 is tested before 4 and 5, so editing one threshold
		// shifts the share of every kind after it.
		int rnd = randomInt(100);
		
		if (rnd < 40) {
			kind = 0;
		} else if (rnd < 55) {
			kind = 1;
		} else if (rnd < 70) {
			kind = 2;
		} else if (rnd < 85) {
			kind = 3;
		} else if (rnd < 90) {
			kind = 6;
		} else if (rnd < 95) {
			kind = 4;
		} else {
			kind = 5;
		}

		// Packs a card into one int: level in the top byte, kind in bits 16 to 23, and 1 in the
		// low bits. For example, level 3 and kind 2 give 0x03020001. The drawing code reads these
		// fields back with >>> 24 and (>> 16) & 0xFF.
		return ((level << 24) & 0xFF000000) + ((kind << 16) & 0xFF0000) + (1);
	}

	// 建立敵人表格
	private void rebuildMonsters() {
		byte validCount = -1;
		byte i = (byte) itemList.size();

		// Walks the six slots from last to first while stepping i back from the list end. This
		// relies on itemList holding exactly one entry per flagged slot, in slot order. Defeated
		// entries are removed and their flags cleared, and validCount keeps the highest slot that
		// still has a live monster.
		for (loopIndex = 5; loopIndex >= 0; loopIndex--) {
			if (monsterDead[loopIndex]) {
				i--;
				if (((MonsterData) itemList.elementAt(i)).hp <= 0) {
					monsterDead[loopIndex] = false;
					itemList.removeElementAt(i);
				} else {
					if (validCount < 0) {
						validCount = loopIndex;
					}
				}
			}
		}

		// effects
		effects.removeAllElements();

		// 初始化敵人
		monsterCount = (byte) itemList.size();

		monsterSprites = new AnimatedSprite[monsterCount];

		for (loopIndex = 0; loopIndex < monsterCount; loopIndex++) {
			byte id = ((MonsterData) itemList.elementAt(loopIndex)).monsterType;

			// 產生出怪
			switch (id) {
			case 0:
				monsterSprites[loopIndex] = new AnimatedSprite("monster0");
				break;
			case 1:
				monsterSprites[loopIndex] = new AnimatedSprite("monster1");
				break;
			case 2:
				monsterSprites[loopIndex] = new AnimatedSprite("monster2");
				break;
			case 3:
				monsterSprites[loopIndex] = new AnimatedSprite("monster3");
				break;
			case 4:
				monsterSprites[loopIndex] = new AnimatedSprite("monster4");
				break;
			case 5:
				monsterSprites[loopIndex] = new AnimatedSprite("monster5");
				break;
			case 6:
				monsterSprites[loopIndex] = new AnimatedSprite("monster6");
				break;
			case 7:
				monsterSprites[loopIndex] = new AnimatedSprite("monster7");
				break;
			case 8:
				monsterSprites[loopIndex] = new AnimatedSprite("monster8");
				break;
			}

			// Every monsterType must be between 0 and 8; any other value leaves this entry null.
			monsterSprites[loopIndex].setAnimation(0);
		}

		// 設定格子位置
		activeRow = validCount;
		anchorY = 112 + cellHeight;
		anchorX = 70 + cellWidth;

		// Slots 0 to 2 and 3 to 5 form two diagonal rows. Each step along a row moves one cell
		// left and one cell down. The second row starts one cell further right and down. For
		// validCount -1 the label is not moved.
		switch (validCount) {
		case 0:
		case 1:
		case 2:
			anchorX -= cellWidth * activeRow;
			anchorY += cellHeight * activeRow;
			hudLabel.setPosition(anchorX + monsterOffsetX(((MonsterData) itemList.elementAt(0)).monsterType),
					anchorY - monsterOffsetY(((MonsterData) itemList.elementAt(0)).monsterType));

			break;
		case 3:
		case 4:
		case 5:

			anchorX += cellWidth;
			anchorY += cellHeight;

			candidateCount = (byte) (activeRow - 3);

			anchorX -= cellWidth * candidateCount;
			anchorY += cellHeight * candidateCount;

			hudLabel.setPosition(anchorX + monsterOffsetX(((MonsterData) itemList.elementAt(0)).monsterType),
					anchorY - monsterOffsetY(((MonsterData) itemList.elementAt(0)).monsterType));
			break;
		}

		// 清除傷害顯示模組
		damageTexts.removeAllElements();



	}

	// 設定主角位置
	private void placeHeroSprite() {
		// The hero stands at column 3, row 5 of the same cell grid the monsters use, with a fixed
		// sprite offset of 8 and -6.
		anchorY = 112 + cellHeight * 5;
		anchorX = 70 + cellWidth * 3;

		cardAnchor.posX = anchorX + 8;
		cardAnchor.posY = anchorY - 6;
	}

	// 升級
	private static void advanceLevel() {
		++hero.moveRate;

		hero.moveSpeed += 5;
		hero.armorId += 5;
		hero.accessoryId += 5;
		hero.shieldId += 3;
		hero.weaponId = 0;
		
		// The cap keeps the maximum within the two digits drawn by drawStats. The current value is
		// then clamped so it never exceeds the new maximum.
		if(hero.moveSpeed > 99) hero.moveSpeed = 99;
		if(hero.armorId > hero.moveSpeed) hero.armorId = hero.moveSpeed;
	}

	// 依 y、x 排序繪製順序
	private void sortTiles() {
		for (byte index = 0; index < enemyCount; ++index) {
			drawOrder[index] = index;
		}

		// As in the monster order, -1 marks the cursor sprite among the cards; drawCards tests for
		// the same marker.
		drawOrder[enemyCount] = -1;

		for (int i = 0; i < enemyCount; i++) {

			int perInitY, perInitX;

			if (drawOrder[i] == -1) {
				perInitY = cursor.posY;
				perInitX = cursor.posX;
			} else {
				perInitY = cards[drawOrder[i]].posY;
				perInitX = cards[drawOrder[i]].posX;
			}

			for (int j = i + 1; j <= enemyCount; j++) {
				int posY, posX;

				if (drawOrder[j] == -1) {
					posX = cursor.posX;
					posY = cursor.posY;
				} else {
					posY = cards[drawOrder[j]].posY;
					posX = cards[drawOrder[j]].posX;
				}

				if (perInitY < posY || perInitY == posY
						&& perInitX <= posX) {
					continue;
				}

				byte temp = drawOrder[i];
				drawOrder[i] = drawOrder[j];
				drawOrder[j] = temp;
			}
		}

	}

	private void sortMonsterDrawOrder() {
		drawOrder = null;

		// One more entry than there are monsters; the -1 entry stands for the hero sprite.
		drawOrder = new byte[monsterCount + 1];

		for (byte index = 0; index < monsterCount; index++) {
			drawOrder[index] = index;
		}

		drawOrder[monsterCount] = -1;

		for (int loop1 = 0; loop1 < monsterCount; loop1++) {

			int loop2, loop3;

			if (drawOrder[loop1] == -1) {
				// 英雄位置
				loop2 = cardAnchor.posY;
				loop3 = cardAnchor.posX;
			} else {
				// 怪物位置
				loop2 = monsterSprites[drawOrder[loop1]].posY;
				loop3 = monsterSprites[drawOrder[loop1]].posX;
			}

			// 小型排序
			for (int i = loop1 + 1; i <= monsterCount; i++) {

				int y, x;
				if (drawOrder[i] == -1) {
					x = cardAnchor.posX;
					y = cardAnchor.posY;
				} else {
					y = monsterSprites[drawOrder[i]].posY;
					x = monsterSprites[drawOrder[i]].posX;
				}

				// Orders by y, then by x, ascending, so sprites lower on screen are drawn later
				// and overlap those behind them. Equal positions are not swapped.
				if (loop2 < y || loop2 == y
						&& loop3 <= x) {
					continue;
				}

				byte tmp = drawOrder[loop1];
				drawOrder[loop1] = drawOrder[i];
				drawOrder[i] = tmp;
			}

		}

	}
}
