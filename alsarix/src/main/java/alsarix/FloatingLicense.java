package alsarix;

/**
 * A seat of the floating license, held by one machine since its last request.
 */
public class FloatingLicense {
  private String machineId;
  private long timestamp;

  public FloatingLicense(String machineId, long timestamp) {
    this.machineId=machineId;
    this.timestamp=timestamp;
  }

  public String getMachineId() {
    return machineId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
