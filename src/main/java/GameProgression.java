/*
 * Holds game progress as a process-wide singleton: 42 integer values addressed by index, and ten
 * integer words of bit flags, two words per map. The flag helpers combine these bits with the
 * Tower.towerGroups step lists and the Config.requirements thresholds to tell whether a group is
 * completed or playable. load and save stream both arrays in one fixed order, so a saved stream
 * restores the same state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameProgression
{
  private int[] progressValues;

  private int[] flagBits;

  private static GameProgression instance = null;

  protected GameProgression()
  {
    this.progressValues = new int[42];
    this.flagBits = new int[10];

    // reset runs in the constructor, so the first getInstance caller gets initialised values.
    reset();
  }

  public static GameProgression getInstance() {
    if (instance == null) {
      instance = new GameProgression();
    }

    return instance;
  }

  // 重置所有变量
  public final void reset() {
    // Slots 36 to 40 are the per-map values that resetLevel clears one at a time, as mapId + 36.
    this.progressValues[40] = 0;
    this.progressValues[39] = 0;
    this.progressValues[38] = 0;
    this.progressValues[37] = 0;
    this.progressValues[36] = 0;

    for (int i = this.flagBits.length - 1; i >= 0; i--)
    {
      this.flagBits[i] = 0;
    }

    // Marks every step listed in group 0 on all five maps, so after reset isCompleted(map, 0) is
    // true for each map.
    for (int i = 0; i < 5; i++)
    {
      markLevelFlags(0);
    }
    this.progressValues[1] = 0;
    this.progressValues[2] = 0;
    this.progressValues[4] = 0;
    this.progressValues[6] = 1;
    this.progressValues[7] = 1;
    this.progressValues[5] = 1;
    this.progressValues[8] = 1;
    this.progressValues[0] = 1;
    this.progressValues[35] = 2;
  }

  // 从流加载
  public final void load(DataInputStream paramDataInputStream)
  {
    // If a read fails partway, the exception is swallowed: values already read stay, and later
    // slots keep their old contents.
    try
    {
    	int iLen = this.progressValues.length;
      for (int i = 0; i < iLen; i++)
      {
        this.progressValues[i] = paramDataInputStream.readInt();
      }
      // Flags are read from the last word down, the same order save writes them, so the two
      // methods must change together.
      for (int i = this.flagBits.length - 1; i >= 0; i--)
      {
        this.flagBits[i] = paramDataInputStream.readInt();
      }
    }
    catch (Exception localException)
    {
    }
  }

  // 保存到流
  public final void save(DataOutputStream paramDataOutputStream)
  {
    try
    {
    	int iLen = this.progressValues.length;
      for (int i = 0; i < iLen; i++)
      {
        paramDataOutputStream.writeInt(this.progressValues[i]);
      }
      for (int i = this.flagBits.length - 1; i >= 0; i--)
      {
        paramDataOutputStream.writeInt(this.flagBits[i]);
      }
    }
    catch (Exception localException)
    {
    }
  }

  // 增加3，第二个参数未使用
  public final void addBonus(int idx, int bonus)
  {
    this.progressValues[idx] += 3;
  }

  // 设置value
  public final void setValue(int idx, int value)
  {
    this.progressValues[idx] = value;
  }

  // 得到value
  public final int getValue(int idx)
  {
    return this.progressValues[idx];
  }

  // 记录关卡数据
  public final void saveCheckpoint(int[] dropDeltas, int wind, int checkpoints, int totalOffset, int scoreBase)
  {
    // dropDeltas may hold at most 27 elements, since slot 14 + n must stay within index 41.
    for (int i = 0; i < dropDeltas.length; i++)
    {
      // Element i goes to index i + 15, so a dropDeltas array of length n fills slots 15 to 14 +
      // n.
      this.progressValues[(i + 15)] = dropDeltas[i];
    }
    this.progressValues[1] = checkpoints;
    this.progressValues[2] = wind;
    this.progressValues[13] = totalOffset;
    this.progressValues[14] = scoreBase;
  }

  // 设定关卡 flag
  public final void setFlag(int mapId, int step)
  {
    // Each map owns words 2*mapId and 2*mapId+1, so mapId ranges from 0 to 4 for the ten words.
    int mapIdx = mapId << 1;

    // Steps 0 to 24 use bits of the first word and larger steps use the second. 1 << step - 25
    // shifts by step - 25 because subtraction binds tighter than the shift. Example: setFlag(2,
    // 30) sets bit 5 of flagBits[5].
    if (step < 25)
    	this.flagBits[mapIdx] |= 1 << step;
    else
      this.flagBits[(mapIdx + 1)] |= 1 << step - 25;
  }

  // 是否有flag
  public final boolean hasFlag(int mapId, int step)
  {
    int mapIdx = mapId << 1;

    if (step < 25)
    {
      if ((this.flagBits[mapIdx] & 1 << step) == 0) {
        return false;
      }
    }
    else {
      if ((this.flagBits[(mapIdx + 1)] & 1 << step - 25) == 0)
      {
        return false;
      }
    }
    return true;
  }

  // 为全部5个地图设置该组的所有步骤flag
  public final void markLevelFlags(int mapId)
  {
    for (int i = 0; i < 5; i++)
    {
      // The argument indexes Tower.towerGroups, not a map; its step list is applied to maps 0 to
      // 4.
      int[] stepArray = Tower.towerGroups[mapId];
      for (int j = stepArray.length - 1; j >= 0; j--)
      {
        setFlag(i, Tower.towerGroups[mapId][j]);
      }
    }
  }

  //是否已经完成某一主关每一分关的基本操作
  public final boolean isCompleted(int mapId, int towerNum)
  {
	  //所有塔的第一个数表示塔是否经过挑战
    return (hasFlag(mapId, Tower.towerGroups[towerNum][0]));
  }

  //判断塔是否能被进入
  //是否达到某一主关每一分关的要求
  public static boolean reachedRequirement(int mapId, int towerNum)
  {
    if (mapId < Config.requirements[towerNum])
    {
      return false;
    }
    return true;
  }

  //判断塔是否可用
  public final boolean isPlayable(int mapId, int towerNum)
  {
	  // True only when the group's first step is flagged on mapId and mapId meets that group's
	  // Config.requirements entry, which combines isCompleted and reachedRequirement.
	  if((hasFlag(mapId, Tower.towerGroups[towerNum][0]))&&(mapId >= Config.requirements[towerNum]))
	return true;
	  else
	return false;
  }

  public final void resetLevel(int mapId)
  {
    // Bit i2 of i records whether group i2 was completed on this map before the clear.
    int i = 0;
    for (int i2 = 0; i2 < 4; i2++) {
      if (isCompleted(mapId, i2)) {
        i |= (1 << i2);
      }
    }
    flagBits[(mapId<<1)] = 0;
    flagBits[(mapId<<1)+1] = 0;
    // Re-marking goes through markLevelFlags, so the steps of the remembered groups are set on all
    // five maps, not only this one.
    for (int i2 = 0; i2 < 4; i2++) {
      if ((i & (1 << i2)) != 0) {
        markLevelFlags(i2);
      }
    }
    progressValues[mapId + 36] = 0;
  }

  public final int findAvailableLevel()
  {
    for (int i = 0; i < 4; i++) {
      // Returns the first of groups 0 to 3 that the selected map reaches but has not completed, or
      // group 0 if there is none.
      if (reachedRequirement(Config.selectedMap, i))
      {
        if (!isCompleted(Config.selectedMap, i)) {
          return i;
        }
      }
    }
    return 0;
  }
}
