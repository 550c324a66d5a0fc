package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

/** Main game canvas. */
public final class GameCanvas extends Canvas implements Runnable {
	private Player music;
	private Vector pendingList = null;
	public boolean active = false;
	private boolean initialized = false;

	public static int screenWidth = 240;
	private int frameCount;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	static byte gameState = 1;
	private static byte introPhase;
	static byte colStep = 1;
	/** Current battle state, dispatched by runStateMachine(). */
	private static byte state;
	private int commandCode;
	private int timer;
	public static byte pendingAction;
	public static byte levelB;
	public static byte level;

	private AnimatedSprite currentEffect;
	private AnimatedSprite cardSprite = null;
	private int effectTimer;
	private boolean finished2;

	/** Countdown before the current battle state advances. */
	private byte battleTimer = -1;
	private AnimatedSprite killSlap = new AnimatedSprite("killslap");

	private byte cellWidth;
	private byte cellHeight;
	static CharacterInfo hero = null;

	private boolean battleStarted2 = false;
	private byte afterState;

	private byte attackDamage = 7;
	private byte attackType;
	private AnimatedSprite cardAnchor = null;
	private AnimatedSprite[] monsterSprites;
	private Vector effects;
	private Vector itemList;
	private Vector damageTexts;
	private byte monsterCount;
	private boolean[] monsterDead = null;
	private byte activeRow = -1;
	private byte lastTarget = -1;
	private byte current;
	/** High byte: attack damage; next byte: action kind. */
	private int actionCode2;
	private byte cardCount;
	private byte cardStyle;
	private byte cursorPos;
	private static byte loopIndex;
	private byte candidateCount;
	private int anchorX;
	private int anchorY;

	/**
	 * Advances the battle by one tick per call, according to the static state. Every branch
	 * returns; a state with no case leaves everything unchanged for that tick.
	 */
	private void runStateMachine() {
		switch (GameCanvas.state) {

		case 7: { // monster attacks the hero
			if (monsterSprites[current].isLastFrame()) {
				// An attack of type 4 against a living hero becomes a type 1 counter with fixed
				// damage 5, and the battle switches to state 25 for the monster-hit resolution.
				if (attackType == 4 && hero.armorId > 0) {
					attackType = 1;
					cardAnchor.moving = true;
					cardAnchor.setAnimation(0);
					cardAnchor.resetFrame();
					monsterSprites[current].moving = true;
					monsterSprites[current].resetFrame();
					attackDamage = 5;
					monsterSprites[current].setAnimation(2);
					state = 25;
				} else {
					battleTimer = 4;
					monsterSprites[current].setAnimation(0);
					monsterSprites[current].resetFrame();
					if (hero.armorId > 0) {
						placeHeroSprite();
					}
					// The monster snaps back to its home position, which StatBlock keeps in gold
					// and exp.
					monsterSprites[current].posX = ((StatBlock) itemList.elementAt(current)).gold;
					monsterSprites[current].posY = ((StatBlock) itemList.elementAt(current)).exp;
					// Defense only lowers damage and never pushes it below zero. Example: damage 7
					// against defense 3 leaves 4.
					if (hero.defense > attackDamage) {
						attackDamage = 0;
					} else {
						attackDamage -= hero.defense;
					}
					hero.armorId -= attackDamage;
					monsterSprites[current].setAnimation(0);
					monsterSprites[current].resetFrame();
					DamagePopup popup = new DamagePopup();
					// The first blow that brings armorId to zero or below plays the hero's defeat
					// animation in state 9. armorId is the value treated as current health here.
					if (hero.armorId <= 0 && hero.armorId > -attackDamage) {
						hero.armorId = 0;
						cardAnchor.moving = false;
						cardAnchor.setAnimation(4);
						cardAnchor.resetFrame();
						state = 9;
						battleTimer = -1;
					} else {
						// Covers overkill past -attackDamage; the value is clamped to zero and the
						// battle continues in state 24.
						if (hero.armorId < 0) {
							hero.armorId = 0;
						}
						state = 24;
					}
					popup.show(attackDamage, cardAnchor.posX + 10, cardAnchor.posY - 44);
					damageTexts.addElement(popup);
				}
				// Positions may have changed, so the draw order is re-sorted before the next
				// paint.
				sortMonsterDrawOrder();
				return;
			}
			if (hero.armorId > 0 && !cardAnchor.isLastFrame()) {
				cardAnchor.nextFrame();
			}
			if (!monsterSprites[current].isLastFrame()) {
				monsterSprites[current].nextFrame();
			}
			return;
		}

		case 9: {
			if (cardAnchor.isLastFrame()) {
				rebuildMonsters();
				advanceTarget();
			} else {
				cardAnchor.nextFrame();
			}
			return;
		}

		case 12: {
			if (cardAnchor.isLastFrame()) {
				// A type 4 reply makes the targeted monster counterattack. The state moves to 7
				// with current set to lastTarget, and the hero's own hit is not applied.
				if (attackType == 4) {
					attackType = 1;
					attackDamage = 5;
					cardAnchor.setAnimation(2);
					cardAnchor.resetFrame();
					cardAnchor.posX = hero.startX;
					cardAnchor.posY = hero.startY;
					monsterSprites[lastTarget].setAnimation(1);
					monsterSprites[lastTarget].resetFrame();
					state = 7;
					current = lastTarget;
					return;
				}
				battleTimer = 10;
				cardAnchor.setAnimation(0);
				cardAnchor.resetFrame();
				placeHeroSprite();
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				((StatBlock) itemList.elementAt(lastTarget)).health -= attackDamage;
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				state = 18;
				DamagePopup popup = new DamagePopup();
				if (((StatBlock) itemList
						.elementAt(lastTarget)).health <= 0) {
					// Kill reward: 1 plus half of (monster luck minus hero moveRate), truncated
					// toward zero. Example: luck 9 and moveRate 4 give 1+2 = 3. Reaching 30 calls
					// advanceLevel.
					hero.mp += (byte) (1 + (((StatBlock) itemList
									.elementAt(lastTarget)).luck - hero.moveRate)
									/ 2);
					if (hero.mp >= 30) {
						advanceLevel();
					}
					AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
					deadSprite.posX = monsterSprites[lastTarget].posX;
					deadSprite.posY = monsterSprites[lastTarget].posY;
					deadSprite.moving = true;
					deadSprite.setAnimation(0);
					deadSprite.resetFrame();
					effects.addElement(deadSprite);
				} else {
					monsterSprites[lastTarget].posX = ((StatBlock) itemList.elementAt(lastTarget)).gold;
					monsterSprites[lastTarget].posY = ((StatBlock) itemList.elementAt(lastTarget)).exp;
				}
				popup.show(attackDamage, monsterSprites[lastTarget].posX,
						monsterSprites[lastTarget].posY - monsterOffsetY(lastTarget));
				damageTexts.addElement(popup);
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!cardAnchor.isLastFrame()) {
				cardAnchor.nextFrame();
			}
			return;
		}

		case 13: { // attack hits every monster
			if (cardAnchor.isLastFrame()) {
				battleTimer = 10;
				cardAnchor.setAnimation(0);
				cardAnchor.resetFrame();
				placeHeroSprite();
				// The state is set on every pass but always to 19. Each monster gets its own
				// damage popup.
				for (byte i = 0; i < monsterCount; i = (byte) (i + 1)) {
					monsterSprites[i].setAnimation(0);
					monsterSprites[i].resetFrame();
					((StatBlock) itemList.elementAt(i)).health -= attackDamage;
					monsterSprites[i].setAnimation(0);
					monsterSprites[i].resetFrame();
					state = 19;
					DamagePopup popup = new DamagePopup();
					if (((StatBlock) itemList
							.elementAt(i)).health <= 0) {
						hero.mp += (byte) (1 + (((StatBlock) itemList
										.elementAt(i)).luck - hero.moveRate) / 2);
						if (hero.mp >= 30) {
							advanceLevel();
						}
						AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
						deadSprite.posX = monsterSprites[i].posX;
						deadSprite.posY = monsterSprites[i].posY;
						deadSprite.moving = true;
						deadSprite.setAnimation(0);
						deadSprite.resetFrame();
						effects.addElement(deadSprite);
					} else {
						monsterSprites[i].posX = ((StatBlock) itemList
								.elementAt(i)).gold;
						monsterSprites[i].posY = ((StatBlock) itemList
								.elementAt(i)).exp;
					}
					popup.show(attackDamage, monsterSprites[i].posX, monsterSprites[i].posY - monsterOffsetY(i));
					damageTexts.addElement(popup);
				}
				sortMonsterDrawOrder();
				return;
			}
			for (byte i = 0; i < monsterCount; i = (byte) (i + 1)) {
				if (!monsterSprites[i].isLastFrame()) {
					monsterSprites[i].nextFrame();
				}
			}
			if (!cardAnchor.isLastFrame()) {
				cardAnchor.nextFrame();
			}
			return;
		}

		case 14: {
			if (cardAnchor.isLastFrame()) {
				if (attackType == 4) {
					attackType = 1;
					attackDamage = 5;
					cardAnchor.setAnimation(2);
					cardAnchor.resetFrame();
					cardAnchor.posX = hero.startX;
					cardAnchor.posY = hero.startY;
					monsterSprites[lastTarget].setAnimation(1);
					monsterSprites[lastTarget].resetFrame();
					state = 7;
					current = lastTarget;
				} else {
					battleTimer = 10;
					cardAnchor.setAnimation(0);
					cardAnchor.resetFrame();
					placeHeroSprite();
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					((StatBlock) itemList.elementAt(lastTarget)).health -= attackDamage;
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					state = 20;
					DamagePopup popup = new DamagePopup();
					if (((StatBlock) itemList
							.elementAt(lastTarget)).health <= 0) {
						hero.mp += (byte) (1 + (((StatBlock) itemList
										.elementAt(lastTarget)).luck - hero.moveRate)
										/ 2);
						if (hero.mp >= 30) {
							advanceLevel();
						}
						AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
						deadSprite.posX = monsterSprites[lastTarget].posX;
						deadSprite.posY = monsterSprites[lastTarget].posY;
						deadSprite.moving = true;
						deadSprite.setAnimation(0);
						deadSprite.resetFrame();
						effects.addElement(deadSprite);
					} else {
						monsterSprites[lastTarget].posX = ((StatBlock) itemList.elementAt(lastTarget)).gold;
						monsterSprites[lastTarget].posY = ((StatBlock) itemList.elementAt(lastTarget)).exp;
					}
					popup.show(attackDamage, monsterSprites[lastTarget].posX,
							monsterSprites[lastTarget].posY - monsterOffsetY(lastTarget));
					damageTexts.addElement(popup);
				}
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!cardAnchor.isLastFrame()) {
				cardAnchor.nextFrame();
			}
			return;
		}

		case 15: {
			if (cardAnchor.isLastFrame()) {
				if (attackType == 4) {
					attackType = 1;
					attackDamage = 5;
					cardAnchor.setAnimation(2);
					cardAnchor.resetFrame();
					cardAnchor.posX = hero.startX;
					cardAnchor.posY = hero.startY;
					monsterSprites[lastTarget].setAnimation(1);
					monsterSprites[lastTarget].resetFrame();
					state = 7;
					current = lastTarget;
				} else {
					battleTimer = 10;
					cardAnchor.setAnimation(0);
					cardAnchor.resetFrame();
					placeHeroSprite();
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					((StatBlock) itemList.elementAt(lastTarget)).health -= attackDamage;
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					state = 21;
					DamagePopup popup = new DamagePopup();
					if (((StatBlock) itemList
							.elementAt(lastTarget)).health <= 0) {
						hero.mp += (byte) (1 + (((StatBlock) itemList
										.elementAt(lastTarget)).luck - hero.moveRate)
										/ 2);
						if (hero.mp >= 30) {
							advanceLevel();
						}
						AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
						deadSprite.posX = monsterSprites[lastTarget].posX;
						deadSprite.posY = monsterSprites[lastTarget].posY;
						deadSprite.moving = true;
						deadSprite.setAnimation(0);
						deadSprite.resetFrame();
						effects.addElement(deadSprite);
					} else {
						monsterSprites[lastTarget].posX = ((StatBlock) itemList.elementAt(lastTarget)).gold;
						monsterSprites[lastTarget].posY = ((StatBlock) itemList.elementAt(lastTarget)).exp;
					}
					popup.show(attackDamage, monsterSprites[lastTarget].posX,
							monsterSprites[lastTarget].posY - monsterOffsetY(lastTarget));
					damageTexts.addElement(popup);
				}
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!cardAnchor.isLastFrame()) {
				cardAnchor.nextFrame();
			}
			return;
		}

		case 16: {
			if (cardSprite != null) {
				if (cardSprite.isLastFrame()) {
					cardSprite = null;
					effectTimer = screenWidth;
					dealHand(false);
				} else {
					cardSprite.nextFrame();
				}
			} else {
				// Slides the dealt hand in 4 pixels per tick from the screen width. Below 45 it
				// returns control to state 5.
				effectTimer -= 4;
				if (effectTimer < 45) {
					state = 5;
					cardStyle = 0;
				}
			}
			return;
		}

		case 18: { // the dealt damage also heals the hero
			// The byte countdown ends the state when it goes below zero. The loop below can end it
			// sooner as soon as any death effect finishes.
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				// The healing is capped at hp.
				hero.armorId += attackDamage;
				if (hero.armorId > hero.hp) {
					hero.armorId = hero.hp;
				}
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				// loopIndex is a static field used as the loop counter, so any other code that
				// changes it during this loop would alter the loop.
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						hero.armorId += attackDamage;
						if (hero.armorId > hero.hp) {
							hero.armorId = hero.hp;
						}
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 19: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 20: { // the dealt damage is added to the hero's defense
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				// Defense grows by the full dealt damage and has no cap, within its own type.
				hero.defense += attackDamage;
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						hero.defense += attackDamage;
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 21: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 23: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				// Kind 5 waits 10 ticks before starting a new battle with argument 0.
				startBattle(0);
			}
			return;
		}

		case 24: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				rebuildMonsters();
				advanceTarget();
			}
			return;
		}

		case 25: {
			if (cardAnchor.isLastFrame()) {
				battleTimer = 10;
				cardAnchor.setAnimation(0);
				cardAnchor.resetFrame();
				placeHeroSprite();
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				((StatBlock) itemList.elementAt(lastTarget)).health -= attackDamage;
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				state = 21;
				DamagePopup popup = new DamagePopup();
				if (((StatBlock) itemList
						.elementAt(lastTarget)).health <= 0) {
					hero.mp += (byte) (1 + (((StatBlock) itemList
									.elementAt(lastTarget)).luck - hero.moveRate)
									/ 2);
					if (hero.mp >= 30) {
						advanceLevel();
					}
					AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
					deadSprite.posX = monsterSprites[lastTarget].posX;
					deadSprite.posY = monsterSprites[lastTarget].posY;
					deadSprite.moving = true;
					deadSprite.setAnimation(0);
					deadSprite.resetFrame();
					effects.addElement(deadSprite);
				} else {
					monsterSprites[lastTarget].posX = ((StatBlock) itemList.elementAt(lastTarget)).gold;
					monsterSprites[lastTarget].posY = ((StatBlock) itemList.elementAt(lastTarget)).exp;
				}
				popup.show(attackDamage, monsterSprites[lastTarget].posX,
						monsterSprites[lastTarget].posY - monsterOffsetY(lastTarget));
				damageTexts.addElement(popup);
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!cardAnchor.isLastFrame()) {
				cardAnchor.nextFrame();
			}
			return;
		}

		case 26: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 97: {
			switch (afterState) {

			case 96: {
				// timer climbs in steps of 13 and is capped at 26. advanceMenu runs on every tick
				// once the cap is reached.
				if (timer >= 26) {
					advanceMenu();
				} else {
					timer += 13;
					if (timer > 26) {
						timer = 26;
					}
				}
				// The action resolves once the cursor has passed the last card, or is negative.
				// One card is consumed at that point.
				if (cursorPos >= cardCount - 1 || cursorPos < 0) {
					cardCount -= 1;
					battleStarted2 = true;
					// prefer the slot in the second column when it is occupied
					byte rowPos = activeRow;
					if (activeRow < 3 && monsterDead[activeRow + 3]) {
						rowPos = (byte) (activeRow + 3);
					}
					// Grid coordinates come from the chosen slot: rowPos 4 gives column 4/3+2 = 3
					// and row 4%3 = 1, which feed the isometric anchor below.
					loopIndex = (byte) (rowPos / 3 + 2);
					candidateCount = (byte) (rowPos % 3);
					byte slot = 0;
					// lastTarget becomes the number of occupied slots before rowPos, which makes
					// it an index into the compacted monsterSprites array. Once i reaches rowPos
					// the count no longer changes, so repeated assignments store the same value.
					for (byte i = 0; i < 6; i++) {
						if (i < rowPos) {
							if (monsterDead[i]) {
								slot++;
							}
						} else {
							lastTarget = slot;
						}
					}
					// Action kind 5 touches no monster sprite, so anchor placement and attack-type
					// selection are skipped for it.
					if (((actionCode2 >> 16) & 0xFF) != 5) {
						// Clamps the target to the last sprite when the slot count falls outside
						// the array. With an empty array this still yields -1.
						if (lastTarget < 0
								|| lastTarget >= monsterSprites.length) {
							lastTarget = (byte) (monsterSprites.length - 1);
						}
						// Isometric placement: each step along loopIndex moves right and down by
						// one cell, and each step of candidateCount moves left and down. Example:
						// cells 20x10, loopIndex 3, candidateCount 1 give x = 70+60-20 = 110 and y
						// = 112+30+10 = 152.
						anchorY = cellHeight * loopIndex;
						anchorX = cellWidth * loopIndex;
						anchorY += 112;
						anchorX += 70;
						anchorX -= cellWidth * candidateCount;
						anchorY += cellHeight * candidateCount;
						cardAnchor.moving = true;
						hero.startX = anchorX + 9;
						hero.startY = anchorY - 5;
						cardAnchor.posX = hero.startX;
						cardAnchor.posY = hero.startY;
						monsterSprites[lastTarget].moving = true;
						monsterSprites[lastTarget].resetFrame();
						chooseAttackType(
								hero.accessoryId,
								((StatBlock) itemList
										.elementAt(lastTarget)).attack);
						killSlap.posX = hero.startX - 22;
						killSlap.posY = hero.startY - 16;
					}
					switch ((actionCode2 >> 16) & 0xFF) {
					case 0: {
						state = 25;
						// The unsigned shift takes the top byte of actionCode2 as the damage. The
						// byte cast makes values from 128 upward negative.
						attackDamage = (byte) (actionCode2 >>> 24);
						break;
					}
					case 1: {
						state = 15;
						attackDamage = (byte) (actionCode2 >>> 24);
						// Kind 1 doubles the damage, but inside a byte, so base values of 64 or
						// more wrap around.
						attackDamage = (byte) (attackDamage << 1);
						break;
					}
					case 2: {
						state = 14;
						attackDamage = (byte) (actionCode2 >>> 24);
						break;
					}
					case 3: {
						state = 12;
						attackDamage = (byte) (actionCode2 >>> 24);
						break;
					}
					case 4: {
						state = 13;
						attackDamage = (byte) (actionCode2 >>> 24);
						attackType = 1;
						// The attack on every monster animates all sprites at once; case 13 then
						// applies the damage to each of them.
						for (byte i = 0; i < monsterCount; i++) {
							monsterSprites[i].setAnimation(2);
							monsterSprites[i].resetFrame();
						}
						break;
					}
					case 5: {
						state = 23;
						battleTimer = 10;
						break;
					}
					}
					// Runs after the kind switch so the hit animations match attackType. For kind
					// 5, lastTarget keeps its earlier value, because the clamp above was skipped.
					switch (attackType) {
					case 1:
						killSlap.setAnimation(0);
						killSlap.resetFrame();
						cardAnchor.setAnimation(0);
						monsterSprites[lastTarget].setAnimation(2);
						break;
					case 2:
						killSlap.setAnimation(1);
						killSlap.resetFrame();
						cardAnchor.setAnimation(1);
						monsterSprites[lastTarget].setAnimation(2);
						break;
					case 3:
					case 4:
						killSlap.setAnimation(0);
						killSlap.resetFrame();
						cardAnchor.setAnimation(0);
						monsterSprites[lastTarget].setAnimation(2);
						break;
					}
					sortMonsterDrawOrder();
				}
				return;
			}

			case 5: {
				if (timer >= 26) {
					advanceMenu();
				} else {
					timer += 6;
					if (timer > 26) {
						timer = 26;
					}
				}
				// Here the whole hand must be exhausted, one later than in the branch above.
				// Defense is reset and the battle returns to state 5.
				if (cursorPos >= cardCount || cursorPos < 0) {
					hero.defense = 0;
					state = 5;
					cardStyle = 0;
				}
				return;
			}
			}
			return;
		}

		case 99: {
			// Counts down to the end of the battle; finished2 picks the argument passed to
			// startBattle, 1 or -1.
			timer--;
			if (timer <= 0) {
				if (finished2) {
					startBattle(1);
				} else {
					startBattle(-1);
				}
			}
			return;
		}
		}
	}
}
