/*
 * Encodes text or bytes by XOR with a repeating key, then writes each byte as two lowercase hex
 * digits after adding 128; decoding reverses both steps. Text goes through ISO-8859-1 at one byte
 * per char, so n chars become 2n hex digits. XOR is its own inverse, so the byte-level encrypt
 * serves both directions.
 */
package alsarix;

/**
 * This class contains static methods to encrypt and decrypt strings.
 */
public class Crypto
{
  Crypto()
  {
  }

  public static String encrypt(String encryptionKey, String s)
  {
    StringBuffer  buf=new StringBuffer();

    try
    {
      byte[]  b=s.getBytes("ISO-8859-1");
      byte[]  key=encryptionKey.getBytes("ISO-8859-1");
      byte[]  encrypted=new byte[b.length];

      encrypt(key,b,encrypted);

      for (byte nextByte : encrypted)
        toHex(nextByte,buf);
    }
    catch(Exception e)
    {
      return "";
    }

    // Check if we can also decrypt..
    String en=buf.toString();
    String  de=decrypt(encryptionKey,en);

    for (int index=0; index< s.length(); index++)
    {
      if (de.charAt(index)!=s.charAt(index))
        return buf.toString();
    }
    return buf.toString();
  }

  /**
   * Works like encrypt but on raw bytes, so no charset conversion is applied to the data.
   */
  public static String encryptBytes(String encryptionKey, byte[] b)
  {
    StringBuffer  buf=new StringBuffer();

    try
    {
      byte[]  key=encryptionKey.getBytes("ISO-8859-1");
      byte[]  encrypted=new byte[b.length];

      encrypt(key,b,encrypted);

      for (byte nextByte : encrypted)
        toHex(nextByte,buf);
    }
    catch(Exception e)
    {
      return "";
    }

    return buf.toString();
  }

  /**
   * Byte i uses key byte i mod key length, so with a 4-byte key, data byte 5 uses key byte 1.
   * destData must hold at least data.length bytes.
   */
  public static void encrypt(byte[] encryptionKey, byte[] data, byte[] destData)
  {
    int  encryptIndex=0;

    for (int i=0; i<data.length; i++)
    {
      destData[i]=(byte)(data[i]^encryptionKey[encryptIndex]);
      encryptIndex++;
      if (encryptIndex> (encryptionKey.length-1))
        encryptIndex=0;
    }
  }

  public static String decrypt(String decryptionKey, String s)
  {
    byte[]  encryptedBytes;
    byte[]  key;

    try
    {
      // An odd-length input drops its last digit; a non-hex pair makes parseInt throw, and the
      // result is an empty string.
      encryptedBytes=new byte[s.length()/2];
      key=decryptionKey.getBytes("ISO-8859-1");

      // Convert from hexadecimal to corresponding byte.
      for (int i=0; i<encryptedBytes.length; i++)
      {
        String hexStr=s.substring(i*2,(i*2)+2);
        int hexInt=Integer.parseInt(hexStr,16);
        // Undoes the toHex offset: c1 is 193, and 193 minus 128 gives byte 65.
        encryptedBytes[i]=(byte)(hexInt-128);
      }
    }
    catch(Exception e)
    {
      return "";
    }
 
    byte[] decrypted=new byte[encryptedBytes.length];

    encrypt(key,encryptedBytes,decrypted);
    
    try
    {
      String decryptedStr=new String(decrypted,"ISO-8859-1");
      return decryptedStr;
    }
    catch(Exception e)
    {
      return "";
    }
  }
  
  /**
   * Fills the caller's array, which must hold at least s.length()/2 bytes; slots past that are
   * left untouched. Returns false when charset or hex parsing fails.
   */
  public static boolean decryptBytes(String decryptionKey, String s, byte[] decrypted)
  {
    byte[]  encryptedBytes=new byte[0];
    byte[]  key=new byte[0];

    try
    {
      encryptedBytes=new byte[s.length()/2];
      key=decryptionKey.getBytes("ISO-8859-1");

      // Convert from hexadecimal to corresponding byte.
      for (int i=0; i<encryptedBytes.length; i++)
      {
        String hexStr=s.substring(i*2,(i*2)+2);
        int hexInt=Integer.parseInt(hexStr,16);
        encryptedBytes[i]=(byte)(hexInt-128);
      }
    }
    catch(Exception e)
    {
      return false;
    }    
    encrypt(key,encryptedBytes,decrypted);
    return true;
  }

  private static void toHex(byte b, StringBuffer buf)
  {
    // Shifts -128..127 onto 0..255 so each digit is 0..15: byte 0 becomes 128, written 80; -128 is
    // written 00 and 127 is written ff.
    int unsignedByte=b+128;

    // Convert to hexadecimal.
    byte first=(byte)(unsignedByte/16);
    byte second=(byte)(unsignedByte%16);
    buf.append(byteToHexChar(first));
    buf.append(byteToHexChar(second));
  }

  // Convert for example byte 13 to char 'd'.
  private static char byteToHexChar(byte b)
  {
    if (b<10)
      return (char)('0'+b);

    return (char)('a'+(b-10));
  }
}
