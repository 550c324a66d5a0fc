package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public boolean redraw = false;

	public static int screenWidth = 240;
	public static int screenHeight = 320;
	private int frameCount;
	public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static byte gameState = 1;
	private static byte introPhase = 0;
	private static byte menuPhase = 1;
	private static boolean busy = false;
	static byte colStep = 1;
	private static byte state;
	private Graphics graphics = null;
	private int count;
	private int timer = 0;
	public static byte pendingAction;
	private AnimatedSprite currentEffect;
	private boolean finished2 = false;
	private int cursorX;
	private int cursorY;
	Image shadowImage = loadImage("/shadow.png");
	private Image enemyInfoImage = loadImage("/EnemyInfo.png");
	private AnimatedSprite killSlap = new AnimatedSprite("killslap");
	private byte cellWidth;
	private byte cellHeight;
	static PlayerStats hero = null;
	private boolean battleStarted2 = false;
	private byte afterState;
	private byte[] drawOrder;
	private byte attackDamage = 7;
	private byte attackType;
	private AnimatedSprite cardAnchor = null;
	private AnimatedSprite[] monsterSprites;
	private Vector effects;
	private Vector itemList;
	private byte monsterCount;
	private byte lastTarget = -1;
	private byte current;
	private byte selectedIndex = -1;
	private static Sprite digitSprite;
	private byte cursorX2;
	private byte cardCount;
	private int introTicks;
	private static byte loopIndex;
	private byte candidateCount;
	private int anchorX;
	private int anchorY;
	Image background;
	private static Sprite hudLabel;

	// Moves on to the next monster in the attack sequence, or ends the round when all are done.
	private void advanceTarget()
	{
		// A true battleStarted2 means the attack sequence is just starting, so it begins at
		// monster 0. Otherwise the sequence moves on from the current monster.
		if (battleStarted2)
		{
			// With no monsters, no attack is set up. The round goes straight to state 99 with
			// finished2 true, a 20-tick timer and introTicks cleared.
			if (monsterCount > 0)
			{
				current = 0;
				monsterSprites[current].resetFrame();
				// The attacker is placed 11 px left of and 6 px above the card anchor, so it is
				// drawn against the card while state 7 runs.
				cursorX = cardAnchor.posX - 11;
				cursorY = cardAnchor.posY - 6;
				monsterSprites[current].posX = cursorX;
				monsterSprites[current].posY = cursorY;
				state = 7;
				// The attack type must be chosen before the switch below reads attackType. Its
				// result also sets attackDamage and both animations.
				chooseAttackType(((MonsterData) itemList.elementAt(current)).attack, hero.defense);

				switch (attackType)
				{
					case 1:

						// The + binds tighter than <<, so this is (roll + 1) << 0, which is just
						// roll + 1. A roll of 2 gives 3 damage.
						attackDamage = (byte) (randomInt(5) + 1 << 0);

						// The card's reaction animation is set only while the hero still has hp. A
						// card at 0 hp keeps its current animation.
						if (hero.hp > 0)
						{
							cardAnchor.setAnimation(2);
						}

						monsterSprites[current].setAnimation(0);

						break;
					case 2:

						// This is (roll + 1) << 1, double the type 1 damage. A roll of 2 gives 6.
						attackDamage = (byte) (randomInt(5) + 1 << 1);

						if (hero.hp > 0)
						{
							cardAnchor.setAnimation(2);
						}

						monsterSprites[current].setAnimation(1);

						break;
					case 3:
					case 4:

						// Types 3 and 4 deal no damage. The card plays animation 3 instead of 2.
						attackDamage = 0;

						if (hero.hp > 0)
						{
							cardAnchor.setAnimation(3);
						}

						monsterSprites[current].setAnimation(0);

						break;
					default:

						;

						break;
				}

				// The flag is cleared so the next call takes the else branch and steps current
				// forward.
				battleStarted2 = false;
			}
			else
			{
				finished2 = true;
				timer = 20;
				introTicks = 0;
				state = 99;
			}
		}
		else
		{
			// Each later call steps to the next monster in itemList. monsterSprites is indexed the
			// same way as itemList.
			current++;

			if (current < itemList.size())
			{
				chooseAttackType(((MonsterData) itemList.elementAt(current)).attack, hero.defense);

				switch (attackType)
				{
					case 1:

						attackDamage = (byte) (randomInt(5) + 1 << 0);

						if (hero.hp > 0)
						{
							cardAnchor.setAnimation(2);
						}

						monsterSprites[current].setAnimation(0);

						break;
					case 2:

						attackDamage = (byte) (randomInt(5) + 1 << 1);

						if (hero.hp > 0)
						{
							cardAnchor.setAnimation(2);
						}

						monsterSprites[current].setAnimation(1);

						break;
					case 3:
					case 4:

						attackDamage = 0;

						if (hero.hp > 0)
						{
							cardAnchor.setAnimation(3);
						}

						monsterSprites[current].setAnimation(0);

						break;
					default:

						;

						break;
				}

				// In this branch the animation is set before resetFrame, whereas the first branch
				// resets before setting the animation.
				monsterSprites[current].resetFrame();
				cursorX = cardAnchor.posX - 11;
				cursorY = cardAnchor.posY - 6;
				monsterSprites[current].posY = cursorY;
				monsterSprites[current].posX = cursorX;
				state = 7;
			}
			else
			{
				// All monsters have acted. A living hero goes to state 97, which continues to
				// state 5. A hero at 0 hp goes to state 99 with finished2 false.
				if (hero.hp > 0)
				{
					// replaceLastCard runs only when cardCount is below cursorX2. After that,
					// cardCount is brought up to cursorX2 either way.
					if (cardCount < cursorX2)
					{
						replaceLastCard();
					}

					cardCount = cursorX2;
					state = 97;
					afterState = 5;
				}
				else
				{
					finished2 = false;
					timer = 20;
					introTicks = 0;
					state = 99;
				}
			}
		}

		// Draw order is rebuilt after every change, because the attacker has just moved next to
		// the card and must be layered by its new position.
		sortMonsterDrawOrder();
	}

	// Compares the attacker's power (minus a random amount) with the hero's defence.
	private void chooseAttackType(byte _attackDefinePower, byte _heroDefinePower)
	{
		int randomInc = ((-1) * randomInt(5));
		int attackPower = randomInc + _attackDefinePower;
		int battleContext = attackPower - _heroDefinePower;

		if (battleContext > 0)
		{
			attackType = 1;

			return;
		}
		else if (battleContext == 0)
		{
			attackType = 1;

			return;
		}
		else if (battleContext < 0)
		{
			attackType = 3;

			return;
		}
	}

	/**
	 * Draws six rows of three bricks. Each step moves one cellWidth left and one cellHeight down,
	 * which lays the bricks out on a diagonal grid. loopIndex and candidateCount are shared
	 * fields, so nothing else may be mid-loop on them during this call.
	 */
	private void drawGrid()
	{
		for (loopIndex = 0;
			 loopIndex < 3;
			 loopIndex++)
		{
			// Row n starts one cell further right and down than row n-1, offset by (70, 112). With
			// cellWidth 20 and cellHeight 10, row 0 starts at (90, 122), and its first brick lands
			// at (70, 132).
			anchorY = (cellHeight * loopIndex) + cellHeight;
			anchorX = (cellWidth * loopIndex) + cellWidth;
			anchorY = anchorY + 112;
			anchorX = anchorX + 70;

			for (candidateCount = 0;
				 candidateCount < 3;
				 candidateCount++)
			{
				anchorX -= cellWidth;
				anchorY += cellHeight;
				// The clip is a 44x44 window ending at anchorY, so only one 44 px frame of the
				// brick image is visible.
				graphics.setClip(anchorX, anchorY - 44, 44, 44);
				// Anchor 36 is LEFT|BOTTOM. Shifting the image left by 44 puts its second 44 px
				// frame under the clip window.
				graphics.drawImage(BrickMap.brickImage, anchorX - 44, anchorY, 36);
			}
		}

		for (loopIndex = 3;
			 loopIndex < 6;
			 loopIndex++)
		{
			anchorY = (cellHeight * loopIndex) + cellHeight;
			anchorX = (cellWidth * loopIndex) + cellWidth;
			anchorY = anchorY + 112;
			anchorX = anchorX + 70;

			for (candidateCount = 0;
				 candidateCount < 3;
				 candidateCount++)
			{
				anchorX -= cellWidth;
				anchorY += cellHeight;
				graphics.setClip(anchorX, anchorY - 44, 44, 44);
				// Rows 3 to 5 shift the image by 88 to show its third frame.
				graphics.drawImage(BrickMap.brickImage, anchorX - 88, anchorY, 36);
			}
		}

		// The full-screen clip must be restored, or everything drawn after the grid would be cut
		// to the last brick window.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Paints the battle scene for the current state. The first two switches draw monsters and the
	 * card in the idle states. The third draws the state-specific layers. In drawOrder, -1 stands
	 * for the hero card, and any other value is an index into itemList and monsterSprites.
	 */
	private void drawScene()
	{
		switch (state)
		{
			case 4:
			case 5:
			case 9:
			case 97:
			case 98:

				// Only monsters with hp above 0 are drawn. Their sprites are snapped back to their
				// stored x and y, and the shadow goes under each one. Anchor 33 is HCENTER|BOTTOM.
				count = itemList.size();

				for (loopIndex = 0;
					 loopIndex < count;
					 loopIndex++)
				{
					if (((MonsterData) itemList.elementAt(loopIndex)).hp > 0)
					{
						monsterSprites[loopIndex].posX = ((MonsterData) itemList.elementAt(loopIndex)).x;
						monsterSprites[loopIndex].posY = ((MonsterData) itemList.elementAt(loopIndex)).y;
						graphics.drawImage(shadowImage, monsterSprites[loopIndex].posX, monsterSprites[loopIndex].posY, 33);
						monsterSprites[loopIndex].paintAnchored(graphics, 33);
					}
				}

				break;
			default:

				;

				break;
		}

		switch (state)
		{
			case 4:
			case 5:
			case 9:
			case 97:
			case 98:
			case 99:

				// The card's shadow is offset 3 px right and 2 px down from the card, using the
				// same LEFT|BOTTOM anchor.
				graphics.drawImage(shadowImage, cardAnchor.posX + 3, cardAnchor.posY + 2, 36);
				cardAnchor.paintAnchored(graphics, 36);

				break;
			default:

				;

				break;
		}

		switch (state)
		{
			case 4:
			{
				GameCanvas game = (GameCanvas) this;

				game.hudLabel.draw(game.graphics);
				game.hudLabel.update();
				game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
				game.cardAnchor.paintAnchored(game.graphics, 36);

				if (game.selectedIndex >= 0 && game.selectedIndex < game.monsterSprites.length)
				{
					// loopIndex is reused here to hold the selected monster's hp, so no loop may
					// follow in this branch.
					loopIndex = ((MonsterData) game.itemList.elementAt(game.selectedIndex)).hp;
					game.monsterSprites[game.selectedIndex].paint(game.graphics, 2, 148, 20);
					game.graphics.drawImage(game.enemyInfoImage, 36, 162, 20);

					// The hp is drawn as two digits. For hp 37, "3" goes at x 46 and "7" at x 51.
					// Only values 0 to 99 display correctly.
					game.count = loopIndex / 10;
					game.digitSprite.setDigit(game.count);
					game.digitSprite.setPosition(46, 155);
					game.digitSprite.draw(game.graphics);

					game.count = loopIndex % 10;
					game.digitSprite.setDigit(game.count);
					game.digitSprite.setPosition(51, 155);
					game.digitSprite.draw(game.graphics);

					game.graphics.setColor(0xffd800);
					// The bar is scaled to 22 px at full hp. For hp 37 of maxHp 50 it is 814 / 50
					// = 16 px. maxHp must be nonzero.
					game.graphics.fillRect(36, 163, ((loopIndex * 22) / ((MonsterData) game.itemList.elementAt(game.selectedIndex)).maxHp), 2);
				}

				break;
			}

			case 7:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							// The current attacker keeps the position set in advanceTarget instead
							// of being snapped back to its stored x and y.
							if (game.drawOrder[loopIndex] == game.current)
							{
								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.current].posX, game.monsterSprites[game.current].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

								if (state == 25)
								{
									game.killSlap.paintAnchored(game.graphics, 36);
									game.killSlap.nextFrame();

								}

								break;
							}

							game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
							game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

							game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

							break;
					}
				}

				break;
			}

			case 12:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							// The targeted monster stays where it was moved, and the kill slap is
							// painted over it and advanced one frame.
							if (game.drawOrder[loopIndex] == game.lastTarget)
							{
								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.lastTarget].posX, game.monsterSprites[game.lastTarget].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
								game.killSlap.paintAnchored(game.graphics, 36);
								game.killSlap.nextFrame();

								break;
							}

							game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
							game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

							game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

							break;
					}
				}

				break;
			}

			case 13:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					// The card is not drawn on its own here. The card and the kill slap are both
					// moved onto each monster in turn, so they end up on the last monster in
					// drawOrder.
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							// The -1 entry only advances the slap animation, so it keeps running
							// even though the card is drawn elsewhere.
							game.killSlap.nextFrame();

							break;
						default:

							int spriteX = game.monsterSprites[game.drawOrder[loopIndex]].posX;
							int spriteY = game.monsterSprites[game.drawOrder[loopIndex]].posY;

							game.graphics.drawImage(game.shadowImage, spriteX, spriteY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
							game.killSlap.posX = spriteX;
							game.killSlap.posY = spriteY;
							game.graphics.drawImage(game.shadowImage, spriteX + 3, spriteY + 2, 36);
							game.cardAnchor.posX = spriteX;
							game.cardAnchor.posY = spriteY;
							game.cardAnchor.paintAnchored(game.graphics, 36);
							game.killSlap.paintAnchored(game.graphics, 36);

							break;
					}
				}

				break;
			}

			case 14:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							if (game.drawOrder[loopIndex] == game.lastTarget)
							{
								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.lastTarget].posX, game.monsterSprites[game.lastTarget].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
								game.killSlap.paintAnchored(game.graphics, 36);
								game.killSlap.nextFrame();

								break;
							}

							game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
							game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

							game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

							break;
					}
				}

				break;
			}

			case 15:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							if (game.drawOrder[loopIndex] == game.lastTarget)
							{
								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.lastTarget].posX, game.monsterSprites[game.lastTarget].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
								game.killSlap.paintAnchored(game.graphics, 36);
								game.killSlap.nextFrame();

								break;
							}

							game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
							game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

							game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

							break;
					}
				}

				break;
			}

			case 16:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
							game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

							game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

							break;
					}
				}

				break;
			}

			case 18:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							// Dead monsters are skipped but stay in drawOrder, so their indexes
							// stay valid.
							if (((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).hp > 0)
							{
								game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
								game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
							}

							break;
					}
				}

				// Effects are painted after every sprite, so they sit on top. Each effect advances
				// one frame per paint.
				for (loopIndex = 0;
					 loopIndex < game.effects.size();
					 loopIndex++)
				{
					game.currentEffect = (AnimatedSprite) game.effects.elementAt(loopIndex);
					game.currentEffect.paintAnchored(game.graphics, 36);
					game.currentEffect.nextFrame();
				}

				break;
			}

			case 19:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							// Unlike state 18, sprite positions are not reset from MonsterData
							// here, so sprites moved during this state keep their offsets.
							if (((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).hp > 0)
							{
								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
							}

							break;
					}
				}

				for (loopIndex = 0;
					 loopIndex < game.effects.size();
					 loopIndex++)
				{
					game.currentEffect = (AnimatedSprite) game.effects.elementAt(loopIndex);
					game.currentEffect.paintAnchored(game.graphics, 36);
					game.currentEffect.nextFrame();
				}

				break;
			}

			case 20:
			case 21:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							if (((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).hp > 0)
							{
								game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
								game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
							}

							break;
					}
				}

				for (loopIndex = 0;
					 loopIndex < game.effects.size();
					 loopIndex++)
				{
					game.currentEffect = (AnimatedSprite) game.effects.elementAt(loopIndex);
					game.currentEffect.paintAnchored(game.graphics, 36);
					game.currentEffect.nextFrame();
				}

				break;
			}

			case 23:
			case 24:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
							game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

							game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

							break;
					}
				}

				break;
			}

			case 25:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							if (game.drawOrder[loopIndex] == game.lastTarget)
							{
								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.lastTarget].posX, game.monsterSprites[game.lastTarget].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
								game.killSlap.paintAnchored(game.graphics, 36);
								game.killSlap.nextFrame();

								break;
							}

							game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
							game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

							game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
							game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);

							break;
					}
				}

				break;
			}

			case 26:
			{
				GameCanvas game = (GameCanvas) this;

				for (loopIndex = 0;
					 loopIndex < game.drawOrder.length;
					 loopIndex++)
				{
					switch (game.drawOrder[loopIndex])
					{
						case -1:

							game.graphics.drawImage(game.shadowImage, game.cardAnchor.posX + 3, game.cardAnchor.posY + 2, 36);
							game.cardAnchor.paintAnchored(game.graphics, 36);

							break;
						default:

							if (((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).hp > 0)
							{
								game.monsterSprites[game.drawOrder[loopIndex]].posX = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).x;
								game.monsterSprites[game.drawOrder[loopIndex]].posY = ((MonsterData) game.itemList.elementAt(game.drawOrder[loopIndex])).y;

								game.graphics.drawImage(game.shadowImage, game.monsterSprites[game.drawOrder[loopIndex]].posX, game.monsterSprites[game.drawOrder[loopIndex]].posY, 33);
								game.monsterSprites[game.drawOrder[loopIndex]].paintAnchored(game.graphics, 33);
							}

							break;
					}
				}

				for (loopIndex = 0;
					 loopIndex < game.effects.size();
					 loopIndex++)
				{
					game.currentEffect = (AnimatedSprite) game.effects.elementAt(loopIndex);
					game.currentEffect.paintAnchored(game.graphics, 36);
					game.currentEffect.nextFrame();
				}

				break;
			}
		default:
			break;
		}
	}

}
