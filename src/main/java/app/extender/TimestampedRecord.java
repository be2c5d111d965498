/*
 * Holds a labelled record whose token is its creation time in milliseconds as text.
 */
package app.extender;

public class TimestampedRecord {
  public String token = "";
  public long createdAt = 0;
  public String label = "";
  public int state = 0;
  
  public TimestampedRecord() {
    createdAt = System.currentTimeMillis();
    token = String.valueOf(createdAt);
  }
}
