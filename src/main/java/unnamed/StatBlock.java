/*
 * Plain field group holding combat stats, a reward, a kind and a home position.
 */
package unnamed;

public final class StatBlock
{
  byte defense;
  byte hp;
  byte attack;
  byte reward;
  byte maxHp;
  byte kind;
  int homeX;
  int homeY;
}
