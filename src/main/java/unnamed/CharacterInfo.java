package unnamed;

public final class CharacterInfo
{
  String name = "克魯西.菲";
  byte gender = 0;
  byte classId;
  byte faceId;
  byte weaponId = 0;
  byte armorId = 0;
  byte accessoryId = 0;
  byte shieldId = 0;
  byte moveSpeed = 20;
  byte moveRate = 1;
  int startX;
  int startY;
  byte mapColumn;
  byte mapRow;
  int maxHp;
  int maxMp;
}
