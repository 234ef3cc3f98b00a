package at.talbeno.dto;

/**
 * This class represents a kitchen message object.
 */
public class KitchenMessage {
  /**
   * A plain data holder; every field stays null until it is assigned.
   */
  public Table table;
  public String user;
  public String faxData;
  public String message;
}
