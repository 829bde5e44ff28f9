/*
 * Runs a socket server that hands each accepted connection to a ServiceThread along with this
 * object, after loading settings, license data and a change history from files. The constructor
 * sets up in order: it loads two properties files, decodes the license key, replays the change CSV
 * into a ChangeRepository, and starts a one-minute pruning timer. Only then does it open the
 * server socket and start the accept loop on its own thread. Service threads reach the license
 * state and the repository through the public accessors.
 */
package alsarix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import veldavik.CSVReader;

import javax.swing.Timer;

/**
 * This class implements the web service.
 */
public class AlsaRix implements Runnable {
  private ServerSocket serverSocket;
  private Thread serverThread;
  private Socket socket;

  /**
   * main overwrites this from the command line before constructing the server, which is the only
   * place the port is read for binding.
   */
  public static int SERVER_PORT=1234; // default port

  public final static String VELDAVIK_PROPERTIES_FILE="veldavik.properties";
  public static String CHANGE_REPOSITORY_FILE="logs/change_repository.csv";
  public final static String LICENSE_PROPERTIES_FILE="license.properties";
  
  private int usersFloatingLicense=0;
  private String licenseExpirationDate=null;
  private List<FloatingLicense> floatingLicenses=new ArrayList<FloatingLicense>();
  private String licenseCustomerId=null;
  private String licenseKeyString=null;
  private String timestampProperty=null;
  private Timer licenseTimer;
  
  private Properties properties;
  private Properties licenseProperties;
  
  private ChangeRepository changeRepository=new ChangeRepository();

  public AlsaRix() {
    try {
      // Read the VeldaVik properties file.
      try {
        properties=new Properties();
        FileInputStream in=new FileInputStream(VELDAVIK_PROPERTIES_FILE);
        properties.load(in);
        in.close();
      } catch (Exception e) {
      }
      
      // Read the license properties file.
      try {
        // Both Properties objects exist before load is tried, so a missing file leaves an empty,
        // non-null set and the getProperty calls below still work.
        licenseProperties=new Properties();
        FileInputStream in=new FileInputStream(LICENSE_PROPERTIES_FILE);
        licenseProperties.load(in);
        in.close();
      } catch (Exception e) {
      }
      
      // A missing timestamp is treated as first start: the current milliseconds are stored and
      // written back so later starts reuse them. If the write fails, the next start records a
      // fresh value.
      setTimestampProperty(licenseProperties.getProperty("timestamp"));
      if (getTimestampProperty() == null) {
        setTimestampProperty(String.valueOf(System.currentTimeMillis()));
        licenseProperties.setProperty("timestamp", getTimestampProperty());

        try {
          FileOutputStream out=new FileOutputStream(LICENSE_PROPERTIES_FILE);          
          if (out != null) {
            licenseProperties.store(out, null);
            out.close();
          }
        } catch (Exception e) {          
        }        
      }
      
      // Read the change repository
      try {
        // Missing columns default to an empty path, timestamp 0 and type 0. A non-numeric
        // Timestamp or Change ends the whole loop through the outer catch, keeping only the
        // earlier rows.
        CSVReader csvReader=new CSVReader(CHANGE_REPOSITORY_FILE);
        while(csvReader.hasNext())
        {
          Properties p=csvReader.next();
          String filePath=p.getProperty("FilePath","");
          long timestamp=Long.parseLong(p.getProperty("Timestamp","0"));
          int changeType=Integer.parseInt(p.getProperty("Change","0"));
          changeRepository.addRepositoryChange(new RepositoryChange(filePath, changeType, timestamp));          
        }
      } catch (Exception e) {
      }

      String licenseKeyString = licenseProperties.getProperty("license_key");

      setLicenseKeyString(licenseKeyString);
      
      // Without a license_key, the user count stays 0 and the customer id and expiration date stay
      // null.
      if (getLicenseKeyString() != null) {
        setUsersFloatingLicense(getFloatingLicenses(getLicenseKeyString()));
      }
                      
      // Every minute, drop floating licenses older than 19 minutes.
      licenseTimer = new Timer(60*1000, new ActionListener() {
        public void actionPerformed(ActionEvent evt) {           
            long current = System.currentTimeMillis();
            List<FloatingLicense> remainingFloatingLicenses=new ArrayList<FloatingLicense>();
            // javax.swing.Timer fires on the event dispatch thread. A checkout is kept while its
            // timestamp plus 1,140,000 ms is at least now, so one exactly 19 minutes old survives
            // that tick. The list is replaced, not edited.
            for(FloatingLicense floatingLicense:getFloatingLicenses())
              if (floatingLicense.getTimestamp()+(19*60*1000L)>=current)
                remainingFloatingLicenses.add(floatingLicense);
            
            setFloatingLicenses(remainingFloatingLicenses);
        }
      });
            
      licenseTimer.start();
      
      // Binding comes last, so a taken port fails only after all loading; the catch then prints a
      // message and ends the process with status 0.
      serverSocket = new ServerSocket(SERVER_PORT);
      serverThread = new Thread(this);
      serverThread.start();
    } catch (Throwable e) {
      System.out.println("Failed to initiate server");
      System.exit(0);
    }
  }

  public static void main(String[] args) {
    if (args.length>1)
    {
      // Only the second argument is used as the port; the first is ignored.
      SERVER_PORT=Integer.parseInt(args[1]);
    }
    
    new AlsaRix();
  }

  public void run() {
    for (;;) {
      try {
        System.out.println("Ready to receive command on port " + SERVER_PORT);
        // A SocketException, such as after the server socket closes, ends the loop; any other
        // failure is swallowed and accepting resumes.
        socket = serverSocket.accept();
        ServiceThread serviceThread = new ServiceThread(socket,this);
        serviceThread.start();
      } catch (SocketException e) {
        return;
      } catch (Throwable e) {
        // Be defensive
      }
    }
  }

  /**
   * Returns the whole file decoded as UTF-8, or null if opening or reading fails; the buffer is
   * sized by the file's byte count and filled by one read call.
   */
  private static String loadFile(String filePath) {
    File file=new File(filePath);
    FileInputStream in=null;
    try {
      in=new FileInputStream(file);
      BufferedReader bufReader=new BufferedReader(new InputStreamReader(in,"UTF-8"));
      char[] chars=new char[(int)file.length()];
      bufReader.read(chars);
      return new String(chars);
    } catch (Exception e) {
    } finally {
      try {
        if (in!=null) {
          in.close();
        }
      } catch (Exception ex) {
      }
    }
    return null;
  }

  /**
   * Only a type 2 key returns its user count; trial, normal and type 3 keys give 0. A valid key is
   * 32 hex characters, which decode to 16 characters. Any key that parses, floating or not, also
   * stores its customer id and expiration date here.
   */
  public int getFloatingLicenses(String licenseKeyString) {
    if ((licenseKeyString == null) || (licenseKeyString.length() != 32)) {
      return 0;   // Invalid floating license key.
    }

    LicenseKey  licenseKey = new LicenseKey();
    if (!licenseKey.parseLicenseKey(licenseKeyString)) {
      return 0;   // Invalid floating license key.
    }
    String type = licenseKey.getLicenseType();
    setLicenseCustomerId(licenseKey.getCustomerId());
    setLicenseExpirationDate(licenseKey.getExpirationDate());
    if (LicenseKey.LICENSE_TYPE_FLOATING.equals(type)) {
      return(licenseKey.getNoUsers());
    }
    else {
      return(0);    // Not a floating license key.
    }
  }

  public void setUsersFloatingLicense(int usersFloatingLicense) {
    this.usersFloatingLicense = usersFloatingLicense;
  }

  public int getUsersFloatingLicense() {
    return usersFloatingLicense;
  }

  public void setLicenseExpirationDate(String licenseExpirationDate) {
    this.licenseExpirationDate = licenseExpirationDate;
  }

  public String getLicenseExpirationDate() {
    return licenseExpirationDate;
  }

  public void setFloatingLicenses(List<FloatingLicense> floatingLicenses) {
    this.floatingLicenses = floatingLicenses;
  }

  public List<FloatingLicense> getFloatingLicenses() {
    return floatingLicenses;
  }

  public void setLicenseCustomerId(String licenseCustomerId) {
    this.licenseCustomerId = licenseCustomerId;
  }

  public String getLicenseCustomerId() {
    return licenseCustomerId;
  }

  public void setLicenseKeyString(String licenseKeyString) {
    this.licenseKeyString = licenseKeyString;
  }

  public String getLicenseKeyString() {
    return licenseKeyString;
  }

  public void setTimestampProperty(String timestampProperty) {
    this.timestampProperty = timestampProperty;
  }

  public String getTimestampProperty() {
    return timestampProperty;
  }

  public ChangeRepository getChangeRepository() {
    return changeRepository;
  }

  public void setChangeRepository(ChangeRepository changeRepository) {
    this.changeRepository = changeRepository;
  }  
}
