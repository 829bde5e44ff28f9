package alsarix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class implements the repository of file changes.
 */
public class ChangeRepository {

  private List<RepositoryChange> repositoryChanges = new ArrayList<RepositoryChange>();  
  private Hashtable<String,RepositoryChange> repositoryHashtable = new Hashtable<String,RepositoryChange>();  
  
  public ChangeRepository()  
  {  
  }  

  /**
   * Adds a change to the repository.  
   * If a change already exists for a filepath the older change is removed.
   * 
   * @param change the change to add
   */
  public void addRepositoryChange(RepositoryChange change)  
  {  
    RepositoryChange previousChange = repositoryHashtable.get(change.getFilepath());  
    if (previousChange != null)  
      previousChange.setRemoved(true);  
    
    repositoryChanges.add(change);    
    repositoryHashtable.put(change.getFilepath(), change);  
  }  
  
  /**
   * Gets the changes from the repository.  
   * 
   * @return List of RepositoryChange in repository
   */
  public List<RepositoryChange> getRepositoryChanges()  
  {  
    List<RepositoryChange> changes = new ArrayList<RepositoryChange>();
    for (RepositoryChange fileChange:repositoryChanges)
      if (!fileChange.isRemoved())
        changes.add(fileChange);  
    return changes;
  }  
   
  /**
   * Gets changes from the repository at or after given timestamp.  
   * 
   * @param timestamp
   * @return List of RepositoryChange at or after timestamp
   */
  public List<RepositoryChange> getRepositoryChanges(long timestamp)  
  {  
    List<RepositoryChange> changes = new ArrayList<RepositoryChange>();
    for (RepositoryChange fileChange:repositoryChanges)
      if (!fileChange.isRemoved() && fileChange.getTimestamp() >= timestamp)
        changes.add(fileChange);  
    return changes;
  }  
  
  /**
   * Gets changes from the repository that matches changeType at or after timestamp.  
   * 
   * @param timestamp
   * @param changeType
   * @return List of RepositoryChange that matches changeType at or after timestamp 
   */
  public List<RepositoryChange> getRepositoryChanges(long timestamp, int changeType)  
  {  
    List<RepositoryChange> changes = new ArrayList<RepositoryChange>();
    for (RepositoryChange fileChange:repositoryChanges)
      if (!fileChange.isRemoved() && fileChange.getTimestamp() >= timestamp && fileChange.getChangeType() == changeType)
        changes.add(fileChange);  
    return changes;
  }  
}
