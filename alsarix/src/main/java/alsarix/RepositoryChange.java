package alsarix;

/**
 * One change of a file in the change repository.
 */
public class RepositoryChange {
  private String filepath;
  private int changeType;
  private long timestamp;
  private boolean removed=false;

  public RepositoryChange(String filepath, int changeType, long timestamp) {
    this.filepath=filepath;
    this.changeType=changeType;
    this.timestamp=timestamp;
  }

  public String getFilepath() {
    return filepath;
  }

  public int getChangeType() {
    return changeType;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * A change is removed when a later change of the same file replaces it.
   */
  public boolean isRemoved() {
    return removed;
  }

  public void setRemoved(boolean removed) {
    this.removed = removed;
  }
}
