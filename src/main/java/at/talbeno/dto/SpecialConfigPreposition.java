/*
 * Holds an id, name, display text and position, with no behaviour.
 */
package at.talbeno.dto;

public class SpecialConfigPreposition {
	public long id;
	public String name;
	public String display;
	public int position;
}
