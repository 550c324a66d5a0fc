package unnamed;

public final class StatBlock
{
  byte attack;
  byte defense;
  byte agility;
  byte luck;
  byte mp;
  byte hp;
  int gold;
  int exp;
}
