/*
 * Holds the four text cells of one table row for ZoneTableAdapter; the no-argument constructor
 * fills fixed header labels, the other takes each cell's value.
 */
package app.zone;

public class TableHeaderRow {
  public TableHeaderRow(String timeLabel, String teamLabel, String cardLabel, String sortLabel) {
    this.timeLabel = timeLabel;
    this.teamLabel = teamLabel;
    this.cardLabel = cardLabel;
    this.sortLabel = sortLabel;
  }
  public TableHeaderRow() {
    timeLabel = "時間";
    teamLabel = "隊編";
    cardLabel = "用插班卡";
    sortLabel = "排序";
  }
  String timeLabel;
  String teamLabel;
  String cardLabel;
  String sortLabel;
}
