/*
 * Jackson-bound closed order holding its positions, times, user and party, with GetTotal deriving
 * the order sum from the positions.
 */
package at.talbeno.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClosedOrder
{
  public long id;
  public List<ClosedOrderPosition> positions;
  public Date time;
  public String user;
  public int party;
  public Date closed;

  /**
   * Sums count times price over every position, so 2 × 3.50 plus 1 × 1.20 gives 8.20. A null
   * positions list gives 0.0.
   */
  public double GetTotal()
  {
    double retVal = 0.0;
    if (positions != null)
    {
      for (ClosedOrderPosition pos : positions)
      {
        retVal += pos.count * pos.price;
      }
      return retVal;
    }
    return retVal;
  }
}
