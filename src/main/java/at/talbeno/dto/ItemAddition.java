package at.talbeno.dto;

import java.io.Serializable;

/**
 * This class represents an item addition object.
 */
public class ItemAddition implements Serializable {
  /**
   * Must stay Serializable because Item is Serializable and holds a list of these.
   */
  public long id;
  public String name;
}
