/*
 * Mutable record of a character's stats, map cell and sprite screen position, whose fields the
 * script runner edits directly.
 */
package unnamed;

public final class CharacterInfo
{
  String name = "克魯西.菲";
  byte defense = 0;
  byte classId;
  byte faceId;
  byte experience = 0;
  byte hp = 0;
  byte attack = 0;
  byte dodge = 0;
  byte maxHp = 20;
  byte level = 1;
  int startX;
  int startY;
  byte mapColumn;
  byte mapRow;
  int spriteX;
  int spriteY;
}
