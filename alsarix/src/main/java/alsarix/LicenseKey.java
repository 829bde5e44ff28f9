/*
 * Decodes a 32-hex-digit key through Crypto into 16 characters: one type digit, a three-character
 * customer id, a YYMM expiration, four user-count digits and a four-digit checksum over the first
 * twelve. It then answers expiry and version questions by comparing YYMM strings. Callers run
 * parseLicenseKey before reading the fields.
 */
package alsarix;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseKey
{
  /**
   * This formatter is shared by all instances and produces the current month in the same YYMM form
   * as the expiration field.
   */
  private static SimpleDateFormat    licenseDate=new SimpleDateFormat("yyMM");

  public static final String LICENSE_TYPE_TRIAL         = "0";
  public static final String LICENSE_TYPE_NORMAL        = "1";
  public static final String LICENSE_TYPE_FLOATING      = "2";
  public static final String LICENSE_TYPE_FLOATING_TEMP = "3";

  private String  licenseType;   // "0"=Trial, "1"=Normal, "2"=Floating, "3"=Floating temp
  private String  customerId;
  private String  expirationDate;
  private int     noUsers;


  public String getCustomerId()
  {
    return customerId;
  }

  public String getExpirationDate()
  {
    return expirationDate;
  }

  public String getLicenseType()
  {
    return licenseType;
  }

  public void setCustomerId(String string)
  {
    customerId=string;
  }

  public void setExpirationDate(String string)
  {
    expirationDate=string;
  }

  public void setLicenseType(String string)
  {
    licenseType=string;
  }

  public boolean parseLicenseKey(String licenseKey)
  {
    // Undecodable input comes back empty and fails the length test.
    String  uncrypted=Crypto.decrypt("gM(:",licenseKey);
    int     len=uncrypted.length();

    if (len!=16)
      return false;

    String type=uncrypted.substring(0,1);
    if (!type.equals(LICENSE_TYPE_FLOATING) && !type.equals(LICENSE_TYPE_FLOATING_TEMP) && !type.equals(LICENSE_TYPE_NORMAL) &&
        !type.equals(LICENSE_TYPE_TRIAL))
    {
      return false; // Not a valid license type..
    }

    setLicenseType(type);
    setCustomerId(uncrypted.substring(1,4));
    setExpirationDate(uncrypted.substring(4,8));
    // A non-numeric count becomes 0, but the checksum still covers the raw characters.
    setNoUsers(string2Int(uncrypted.substring(8,12)));

    // The fields are already set here, so a checksum mismatch returns false with them filled in.
    String strToCheck=uncrypted.substring(0,12);
    String checksum=uncrypted.substring(12);
    if (!checksum.equals(createChecksum(strToCheck)))
    {
      return false;
    }

    return true;
  }

  /**
   * Example: text 12 gives (49 + 50) * 7 = 693, written 0693. The remainder is at most 9998, so
   * the result is always four digits.
   */
  public String createChecksum(String text)
  {
    int   sum=0;

    for (int i=0; i< text.length(); i++)
    {
      sum+=text.charAt(i)*7;
    }
    int checksum=sum%9999;

    String checkStr=toZeroString(checksum,4);
    return checkStr;
  }

  /**
   * A value already at least length digits long is returned unchanged.
   */
  private static String toZeroString(int i, int length)
  {
    String str=int2String(i);
    int len=str.length();
    int zeroLen=length-len;

    if (zeroLen<=0)
      return str;

    StringBuffer  zeroStr=new StringBuffer();
    for (int j=0; j<zeroLen; j++)
      zeroStr.append('0');

    return zeroStr+str;
  }

  private static String int2String(int i)
  {
    return Integer.toString(i);
  }

  public int getNoUsers()
  {
    return noUsers;
  }

  public void setNoUsers(int i)
  {
    noUsers=i;
  }

  /**
   * Lexicographic order matches date order for two four-digit YYMM strings, so the key is expired
   * only after its expiration month has fully passed.
   */
  public boolean hasExipred()
  {
    String currentDateString=licenseDate.format(new Date());

    if (expirationDate.compareTo(currentDateString)<0)
      return true;

    return false;
  }

  /**
   * productReleaseDate must be YYMM; a release in or before the expiration month passes.
   */
  public boolean productVersionValid(String productReleaseDate)
  {
    if (expirationDate.compareTo(productReleaseDate)>=0)
      return true;

    return false;
  }
  
  @Override
  public String toString()
  {
    // Type 3 has no label here and prints as unknown.
    String strLicenseType="";
    if (LICENSE_TYPE_TRIAL.equals(getLicenseType()))
    {
      strLicenseType="trial";
    }
    else if (LICENSE_TYPE_NORMAL.equals(getLicenseType()))
    {
      strLicenseType="normal";
    }
    else if (LICENSE_TYPE_FLOATING.equals(getLicenseType()))
    {
      strLicenseType="floating";
    }
    else
    {
      strLicenseType="unknown";
    }
    
    return "Type="+getLicenseType()+" ("+strLicenseType+"), Customer id="+getCustomerId()+", Expiration date (YYMM)="+getExpirationDate()+", No Users="+getNoUsers();
  }

  public static int string2Int(String s)
  {
    return (string2Int(s,0));
  }

  /**
   * Null and non-numeric input both make parseInt throw NumberFormatException, so both return
   * otherwise.
   */
  public static int string2Int(String s, int otherwise)
  {
    try
    {
      return (Integer.parseInt(s));
    }
    catch (Exception e)
    {
      return otherwise;
    }
  }
}
