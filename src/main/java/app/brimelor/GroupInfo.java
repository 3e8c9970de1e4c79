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
   * True for a group whose Class is above 0, one the driver manages: its row offers 管理. Class 0
   * is a plain member's group.
   */
  public boolean isManageable() {
    return groupClass > 0;
  }
}
