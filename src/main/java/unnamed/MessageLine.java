/*
 * A node in a linked structure holding a label, name, weight, index and kind, with parent and next
 * links; the second constructor fixes kind at 2 and also records a level.
 */
package unnamed;

public final class MessageLine
{
  public int level;
  public int weight;
  public int index;
  public String name;
  public String label;
  public int kind;
  public int depth;
  public MessageLine parent;
  public MessageLine next;
  
  public MessageLine(String label, String name, int weight, int index, int type)
  {
    this.kind = type;
    this.label = label;
    this.name = name;
    this.weight = weight;
    this.index = index;
  }
  
  public MessageLine(int level, String label, String name, int weight, int index)
  {
    this.kind = 2;
    this.level = level;
    this.name = name;
    this.weight = weight;
    this.index = index;
    this.label = label;
  }
}
