/*
 * Tracks one timed operation: the creation time becomes the session ID, start() sets status 1 and
 * startedAt, addParam() builds the params and values text, and commit() stores status and result,
 * logs the milliseconds elapsed since start(), and notifies the engine's time listeners.
 */
package app.extender;

public class ExtenderSession {
  public String sessionId = "";
  public long startTime = 0;
  public String params = "";
  public String values = "";
  public int status = 0;
  public int result = 0;
  public long startedAt = 0;
  public long endedAt = 0;
  
  public ExtenderSession() {
    startTime= System.currentTimeMillis();
    sessionId = String.valueOf(startTime);
  }
  
  public boolean start() {
    status = 1;
    startedAt = System.currentTimeMillis();
    endedAt = startedAt;
    return true;
  }
  
  public boolean addParam(String key, String value) {
    // An empty value appends just the key, e.g. ("k","") adds "k;", while values still gains ";".
    if (value.length() > 0) {
      params += key + "=" + value + ";";
    } else {
      params += key + ";";
    }
    values += value + ";";
    return true;
  }
  
  public boolean commit(int status, int result) {
    endedAt = System.currentTimeMillis();
    this.result = result;
    this.status = status;
    long elapsed = endedAt - startedAt;
    LogHelper.logMessage("AiExtender", "Commit result " + this.result + ", " + elapsed + "ms, " + params + sessionId);
    ExtenderEngine.getInstance().notifyTimeListeners();
    return true;
  }
}
