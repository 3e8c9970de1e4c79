package app.brimelor;

/**
 * One driver group, as GroupListTask parses it: BrimeLor (id), BrimeLorName (name) and Class.
 */
public class GroupInfo {

  private final String id;
  private final String name;
  private final int groupClass;

  public GroupInfo(String id, String name, int groupClass) {
    this.id = id;
    this.name = name;
    this.groupClass = groupClass;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Nothing in the code says which Class values mark a group the driver manages; it only implies
   * that some do. Taken here: Class 0 is a plain member, any Class above 0 may manage the group.
   */
  public boolean isManageable() {
    return groupClass > 0;
  }
}
