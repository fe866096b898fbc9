package mojo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;

import net.brinevio.reaper.game.ByteBuffer2;

//
// Helpers for byte arrays, Base64, URL encoding, UTF-8, sorting and app file backups.
//
public class ByteUtils {
  
  ////////////////
  // UNSORTED

  // crc32
  public static int[] getCrcTable()
  {
    // The table is built on first use from the reflected CRC-32 polynomial 0xEDB88320. Each entry
    // is n shifted through 8 rounds.
    int[] crcTable = ByteUtils.crcTable;
    if (crcTable == null) {
      crcTable = new int[0x100];
      for (int n = 0; n < 0x100; n++) {
        int c = n;
        for (int k = 8; --k >= 0;) {
          if ((c & 1) != 0)
            c = 0xedb88320 ^ (c >>> 1);
          else
            c >>>= 1;
        }
        crcTable[n] = c;
      }
      ByteUtils.crcTable = crcTable;
    }
    return crcTable;
  }
  private static int[] crcTable;

  /**
   * This is standard CRC-32: it starts at all ones and inverts the result. "123456789" gives
   * 0xCBF43926, and len 0 gives 0.
   */
  public static int crc32(byte[] buf, int off, int len) {
    int[] crcTable = getCrcTable();
    int crc = -1;
    while (--len >= 0)
      crc = crcTable[(crc ^ buf[off++]) & 0xff] ^ (crc >>> 8);
    return ~crc;
  }

  /**
   * Checks if two byte arrays are identical.
   *
   * @param b1 First byte array. May be null.
   * @param b2 Second byte array. May be null.
   * @return True if identical.
   */
  public static boolean arraysEqual(byte[] b1, byte[] b2)
  {
    // The same reference, including two nulls, counts as equal.
    if (b1 == b2)
      return true;
    else if (b1 == null || b2 == null)
      return false;
    else if (b1.length != b2.length)
      return false;
    else {
      for (int i = 0, n = b1.length; i < n; i++)
        if (b1[i] != b2[i])
          return false;
      return true;
    }
  }

  /**
   * Checks if the string consists of only whitespace characters.
   * This method assumes that any character less than or equal to
   * the space character U+0020 is whitespace.
   *
   * @param s String
   *
   * @return true if the string is blank; false otherwise
   */
  public static boolean isBlank(String s) {
    // Both null and empty count as blank.
    if (s != null) {
      for (int i = 0, n = s.length(); i < n; i++) {
        if (s.charAt(i) > ' ')
          return false;
      }
    }

    return true;
  }

  /**
   * Form-style encoding: space becomes '+', and '*' is kept. urlEncode instead keeps '~' and
   * percent-encodes both space and '*'.
   */
  public static void appendUrlEncoded(TextBuffer b, String s)
  {
    for (int i = 0, n = s.length(); i < n; i++) {
      char c = s.charAt(i);
      if (c == ' ') {
        b.append('+');
      }
      else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
               c == '-' || c == '_' || c == '.' || c == '*')
      {
        b.append(c);
      }
      else {
        appendPercentEncoded(b, c);
      }
    }
  }

  public static String urlEncode(String s) {
    TextBuffer b = new TextBuffer(s.length());
    for (int i = 0, n = s.length(); i < n; i++) {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
          c == '-' || c == '_' || c == '.' || c == '~')
      {
        b.append(c);
      }
      else {
        appendPercentEncoded(b, c);
      }
    }
    return b.toString();
  }

  /**
   * Writes each UTF-8 byte of c as '%' plus hex. Surrogates are encoded one by one, and U+0000
   * uses two bytes as in encodeUtf8. For example, 'é' U+00E9 becomes the bytes 0xC3 0xA9.
   */
  private static void appendPercentEncoded(TextBuffer b, char c) {
    if (c > 0x0000 && c <= 0x007F) {
      // U+0001..U+007F, always two digits: '\n' gives %0a
      NumberUtil.appendHex(b.append(c < 0x10 ? "%0" : "%"), c, 4);
    }
    else if (c > 0x07FF) {
      // U+0800..U+FFFF
      int b1 = 0x80 | ((c >> 6) & 0x3F);
      int b2 = 0x80 | ((c >> 0) & 0x3F);
      NumberUtil.appendHex(b.append('%'), (0xE0 | ((c >> 12) & 0x0F)), 4);
      NumberUtil.appendHex(b.append('%'), b1, 4);
      NumberUtil.appendHex(b.append('%'), b2, 4);
    }
    else {
      // U+0000, U+0080..U+07FF
      int b2 = 0x80 | ((c >> 0) & 0x3F);
      NumberUtil.appendHex(b.append('%'), (0xC0 | ((c >> 6) & 0x1F)), 4);
      NumberUtil.appendHex(b.append('%'), b2, 4);
    }
  }

  /**
   * Encodes a string as modified UTF-8, where U+0000 takes two bytes.
   *
   * @param s String
   * @return Encoded bytes.
   */
  public static byte[] encodeUtf8(String s)
  {
    // The first pass sizes the array exactly. Each surrogate takes 3 bytes on its own, so a
    // supplementary character takes 6 bytes. For example, "A€" gives 4 bytes: 0x41 E2 82 AC.
    int n = s.length();
    int size = 0;
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if (c > 0x0000 && c <= 0x007F)
        size++;
      else if (c > 0x07FF)
        size += 3;
      else
        size += 2;
    }
    byte[] bytes = new byte[size];
    int j = 0;
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if (c > 0x0000 && c <= 0x007F) {
        bytes[j++] = (byte)c;
      }
      else if (c > 0x07FF) {
        bytes[j++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
        bytes[j++] = (byte)(0x80 | ((c >> 6) & 0x3F));
        bytes[j++] = (byte)(0x80 | (c & 0x3F));
      }
      else {
        bytes[j++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
        bytes[j++] = (byte)(0x80 | (c & 0x3F));
      }
    }
    return bytes;
  }

  /**
   * Decodes modified UTF-8 bytes (at most three bytes per character).
   *
   * @return Decoded string, or null if the bytes are malformed.
   */
  public static String decodeUtf8(byte[] bytes, int off, int len)
  {
    // Input is read from bytes[off] to bytes[off + len - 1]
    int end = off + len;
    if (end > bytes.length)
      return null;

    // Count the characters
    int count = 0;
    // This pass counts one char per lead byte. If any byte is truncated or invalid, the second
    // pass returns null, so a completed decode always fills exactly count chars.
    for (int i = off; i < end; ) {
      count++;
      switch ((bytes[i] & 0xff) >> 4) {
        case 12:
        case 13:
          i += 2;
          break;
        case 14:
          i += 3;
          break;
        default:
          i++;
          break;
      }
    }

    char[] chars = new char[count];
    int j = 0;
    int pos = off;
    while (pos < end) {
      int c = bytes[pos++] & 0xff;
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          chars[j++] = (char)c;
          break;
        case 12:
        case 13: {
          if (pos + 1 > end)
            return null;
          byte b1 = bytes[pos++];
          if ((b1 & 0xC0) != 0x80)
            return null;
          // For example, 0xC3 0xA9 gives U+00E9. The two-byte form 0xC0 0x80 decodes to U+0000,
          // which matches encodeUtf8.
          chars[j++] = (char)((b1 & 0x3F) | ((c & 0x1F) << 6));
          break;
        }
        case 14: {
          if (pos + 2 > end)
            return null;
          byte b1 = bytes[pos++];
          byte b2 = bytes[pos++];
          if ((b1 & 0xC0) != 0x80 || (b2 & 0xC0) != 0x80)
            return null;
          chars[j++] = (char)(((b1 & 0x3F) << 6) | ((c & 0x0F) << 12) | (b2 & 0x3F));
          break;
        }
        // Continuation bytes 0x80..0xBF in lead position and four-byte lead bytes 0xF0..0xFF make
        // the whole input invalid.
        default:
          return null;
      }
    }
    return Platform.newString(chars, 0, chars.length);
  }

  ////////////////////////////////////////////////////////////////
  // BASE64

  private static char[] base64Chars;
  private static char[] base64UrlChars;
  private static byte[] decodeTable;

  private static void initBase64Tables() {
    if (decodeTable == null) {
      base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
      decodeTable = new byte[0x100];
      for (int i = 0; i < 0xff; i++)
        decodeTable[i] = -1;
      for (int i = 0; i < 64; i++)
        decodeTable[(int)base64Chars[i]] = (byte)i;
      base64UrlChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
      base64UrlChars[62] = '-';
      base64UrlChars[63] = '_';
      decodeTable['-'] = 62;
      decodeTable['_'] = 63;
      decodeTable[' '] = -2;  // whitespace
      decodeTable['\n'] = -2; // whitespace
      decodeTable['\r'] = -2; // whitespace
      decodeTable['\t'] = -2; // whitespace
    }
  }

  /**
   * The output always uses the '-' and '_' alphabet and has no '=' padding. For example, 5 bytes
   * allocate 8 chars, but only 7 are returned.
   */
  public static String encodeBase64(byte[] inb, int off, int count)
  {
    initBase64Tables();

    char[] urlChars = ByteUtils.base64UrlChars;
    int n = count;

    // Four output characters per group of three bytes
    char[] outChars = new char[4 * ((count + 2) / 3)];
    int j = 0;

    // Input is read from inb[off]
    int pos = off;

    // First, do the groups of three bytes
    int x = count / 3;
    while (--x >= 0) {
      // Bytes sign-extend to int, but every index is masked to 6 bits, so 0xFF still maps to index
      // 63.
      int u = inb[pos++];
      int v = inb[pos++];
      int w = inb[pos++];
      outChars[j++] = urlChars[(u >> 2) & 0x3F];
      outChars[j++] = urlChars[((u << 4) & 0x30) + ((v >> 4) & 0xF)];
      outChars[j++] = urlChars[((v << 2) & 0x3c) + ((w >> 6) & 0x03)];
      outChars[j++] = urlChars[w & 0x3F];
    }

    // Write the final bits
    int r = off + n - pos;
    if (r == 1) {
      int u = inb[pos];
      outChars[j++] = urlChars[(u >> 2) & 0x3f];
      outChars[j++] = urlChars[(u << 4) & 0x30];
    }
    else if (r == 2) {
      int u = inb[pos];
      int v = inb[pos + 1];
      outChars[j++] = urlChars[(u >> 2) & 0x3F];
      outChars[j++] = urlChars[((u << 4) & 0x30) + ((v >> 4) & 0x0F)];
      outChars[j++] = urlChars[(v << 2) & 0x3C];
    }

    return new String(outChars, 0, j);
  }

  public static byte[] decodeBase64(String src) {
    initBase64Tables();

    byte[] decodeTable = ByteUtils.decodeTable;

    // Strip trailing padding
    int endIndex = src.length();
    // Because trailing '=' is stripped, padded and unpadded input decode to the same bytes.
    while (endIndex > 0 && src.charAt(endIndex - 1) == '=')
      endIndex--;
    // bytesInLastBlock is 3 when no characters are left over (no extra bytes), 1 when three are
    // left (two bytes) and 2 when two are left (one byte). For example, 7 characters give 3 + 2 =
    // 5 bytes, and 6 give 3 + 1 = 4. A single leftover character adds nothing.
    int bytesInLastBlock = Math.min(3, 4 - (endIndex & 0x03));
    byte[] bout = new byte[((endIndex / 4) * 3) + (3 - bytesInLastBlock)];
    int index = 0;
    int j = 0;

    int x = endIndex / 4;
    while (--x >= 0) {
      byte u = decodeTable[(int)src.charAt(index++) & 0xff];
      byte v = decodeTable[(int)src.charAt(index++) & 0xff];
      byte w = decodeTable[(int)src.charAt(index++) & 0xff];
      byte z = decodeTable[(int)src.charAt(index++) & 0xff];
      bout[j++] = (byte)(0xFF & ((u << 2) & 0xFC) | ((v >> 4) & 0x03));
      bout[j++] = (byte)(0xFF & ((v << 4) & 0xF0) | ((w >> 2) & 0x0F));
      bout[j++] = (byte)(0xFF & ((w << 6) & 0xC0) | (z & 0x3F));
    }

    // Process the remaining characters
    if (bytesInLastBlock == 1) {
      byte u = decodeTable[(int)src.charAt(index++) & 0xff];
      byte v = decodeTable[(int)src.charAt(index++) & 0xff];
      byte w = decodeTable[(int)src.charAt(index++) & 0xff];
      bout[j++] = (byte)(0xFF & ((u << 2) & 0xFC) | ((v >> 4) & 0x03));
      bout[j++] = (byte)(0xFF & ((v << 4) & 0xF0) | ((w >> 2) & 0x0F));
    }
    else if (bytesInLastBlock == 2) {
      byte u = decodeTable[(int)src.charAt(index++) & 0xff];
      byte v = decodeTable[(int)src.charAt(index++) & 0xff];
      bout[j++] = (byte)(0xFF & ((u << 2) & 0xFC) | ((v >> 4) & 0x03));
    }

    return bout;
  }

  ////////////////////////////////////////////////////////////////
  // TOKEN

  public static String buildToken(byte[] preamble, ByteBuffer2 buffer)
  {
    // The token is the encoded preamble, then '.', then the encoded buffer contents after the
    // preamble has been appended.
    buffer.writeBytes(preamble);
    byte[] messageDigest = buffer.toByteArray();
    TextBuffer b = new TextBuffer();
    b.append(encodeBase64(preamble, 0, preamble.length));
    b.appendChar('.');
    b.append(encodeBase64(messageDigest, 0, messageDigest.length));
    return b.toString();
  }

  /**
   * Splits at the first '.', which the encoder's alphabet never produces. Returns null if there is
   * no '.' or if tryRead rejects the second part.
   */
  public static byte[] decodeWithCheck(String unencoded, ByteBuffer2 buffer) {
    int pos = unencoded.indexOf('.');
    if (pos != -1) {
      byte[] bytesPrefix = decodeBase64(unencoded.substring(0, pos));
      byte[] bytesJson = decodeBase64(unencoded.substring(pos + 1));
      buffer.writeBytes(bytesPrefix);
      if (buffer.tryRead(bytesJson))
        return bytesPrefix;
    }
    return null;
  }


  ////////////////////////////////////////////////////////////////
  // MISC

  protected static int options;

  public void onItemChanged(int width, Object height, Object width2) {}

  public static boolean isOptionSet(int option) {
    return ((options & (1 << option)) != 0);
  }

  /**
   * Checks whether the point (x, y) lies inside the given rectangle.
   */
  public static boolean contains(int x, int y, int left, int top, int width, int height) {
    // The right and bottom edges are exclusive. With left 10 and width 5, x 10..14 is inside, and
    // width 0 contains nothing.
    return x >= left && x < left + width && y >= top && y < top + height;
  }

  /**
   * Computes the speed needed to reach (x1, y1) from (x0, y0) when launched
   * at the given angle in radians, under unit gravity. Values are 16.16 fixed point.
   *
   * @return Speed, or 0 if the target can't be reached at that angle.
   */
  public static int launchSpeed(int x0, int y0, int x1, int y1, int angle, int reserved)
  {
    // The absolute value makes the result the same whether the target lies to the left or to the
    // right.
    float dx = Math.abs(x1 - x0) / 65536.0f;
    float radians = angle / 65536.0f;
    float tan = (float)Math.tan(radians);
    float cos = (float)Math.cos(radians);
    // The trajectory formula is solved for speed with gravity 1 and y growing downward. A t2 of
    // zero or less means no speed reaches the target. For example, dx 1, equal heights and 45
    // degrees give t2 = 2 and speed 1.0, which is 65536.
    float t2 = (-(y0 - y1) / 65536.0f + tan * dx) * 2.0f / 1.0f;
    float speed = !(t2 <= 0.0f) ? dx / ((float)Math.sqrt(t2) * cos) : 0.0f;
    return (int)(speed * 65536.0f);
  }

  /**
   * Keeps only the low 8 bits of each char, so U+0100 becomes 0x00.
   */
  public static byte[] toLatin1Bytes(String str) {
    int length = str.length();
    byte[] bytes = new byte[length];
    for(int i=0;i!=length;++i) {
      bytes[i] = (byte)(str.charAt(i) & 0xff);
    }
    return bytes;
  }

  public static String toHex(byte[] bytes) {
    final char[] HEX = NumberUtil.DIGITS;
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // Masking after the shift discards sign extension for bytes 0x80..0xFF.
      chars[i*2+0] = HEX[(bytes[i] >> 4) & 0xF];
      chars[i*2+1] = HEX[(bytes[i] & 0xF)];
    }
    return Platform.newString(chars, 0, chars.length);
  }

  ////////////////////////////////////////////////////////////////
  // FILE SYSTEM

  /**
   * Backups application files to external storage.
   * @param context App context.
   */
  public static void backupAppFiles(Context context)
  {
    File rootStorageDir = getBackupDir(context);
    if (rootStorageDir == null)
      return;

    // Find and iterate the files to backup
    File filesDir = context.getFilesDir();
    String[] filesToBackup = filesDir.list();
    if (filesToBackup == null || filesToBackup.length == 0)
      return;

    // Create a backup directory named using the current date
    long timestamp = toBackupStamp(System.currentTimeMillis());
    // Runs within the same half-hour share a directory. Because of the date check below, an
    // existing copy is replaced only when the source file is newer.
    File backupDir = new File(rootStorageDir, Long.toString(timestamp));
    backupDir.mkdir();
    if (backupDir.isDirectory()) {

      // Copy each file that needs to be backed up
      for (int i = 0; i < filesToBackup.length; i++) {
        String name = filesToBackup[i];
        if (isBackupEntry(name)) {
          File srcFile = new File(filesDir, name);
          File targetFile = new File(backupDir, name);

          // Only overwrite if file doesn't exist, or it was modified since the last backup
          boolean okExists = !targetFile.exists();
          if (!okExists) {
            long modified = targetFile.lastModified();
            okExists = srcFile.exists() && srcFile.lastModified() > modified;
          }
          if (okExists)
            copyFile(srcFile, targetFile);
        }
      }
    }
  }

  /**
   * Restores application files from the most recent backup.
   * @param context App context.
   */
  public static void restoreAppFiles(Context context)
  {
    // Recovery attempts only if no files are present
    File filesDir = context.getFilesDir();
    // Restores only into an empty files directory, so existing data is never overwritten.
    if (!filesDir.isDirectory())
      return;
    String[] filesToRestore = filesDir.list();
    if (filesToRestore != null && filesToRestore.length != 0)
      return;

    // Find the backup directory
    File rootStorageDir = getBackupDir(context);
    if (rootStorageDir == null)
      return;
    // A directory named "restore" takes precedence over the timestamped backups.
    File backupDir = new File(rootStorageDir, "restore");
    if (backupDir.isDirectory()) {
      filesToRestore = backupDir.list();
    }
    else {
      // Find the most recent backup that has a valid timestamp
      backupDir = findLatestBackup(rootStorageDir);
      if (backupDir == null)
        return;
      filesToRestore = backupDir.list();
    }

    // Restore each file from the backup
    for (int i = 0; i < filesToRestore.length; i++) {
      String name = filesToRestore[i];
      if (isBackupEntry(name)) {
        File srcFile = new File(backupDir, name);
        File targetFile = new File(filesDir, name);
        ByteUtils.copyFile(srcFile, targetFile);
      }
    }
  }

  public static void scheduleCleanup(Context context)
  {
    File backupDir = getBackupDir(context);
    if (backupDir != null) {
      // Only clean up once there are at least 15 entries
      String[] names = backupDir.list();
      // The count includes every entry, not just valid backups.
      if (names != null && names.length >= 15) {

        // Clean up on a background thread
        final Runnable worker = new CacheCleanTask(context);
        new Thread(worker).start();
      }
    }
  }

  public static void pruneOldBackups(Context context)
    throws IOException
  {
    // Find backup directories
    File rootDir = getBackupDir(context);
    if (rootDir != null) {
      File[] files = rootDir.listFiles();
      if (files != null && files.length != 0) {

        // Enumerate file timestamps
        long[] timestamps = new long[files.length];
        int numValidFiles = 0;
        for (int i = 0; i < files.length; i++) {
          File f = files[i];
          if (f.isDirectory()) {
            String name = f.getName();
            long timestamp = parseBackupStamp(name);
            if (timestamp != 0) {
              timestamps[numValidFiles++] = timestamp;
            }
          }
        }

        // If there are more than 10 backups, remove the oldest ones that are
        // older than ten days, always keeping the 10 newest
        if (numValidFiles > 10) {
          // Fixed-width YYYYMMDDhhmm values sort in time order. Only the oldest count minus 10
          // entries are candidates, and deletion stops at the first one newer than ten days ago.
          // For example, 13 valid entries give at most 3 deletions.
          Arrays.sort(timestamps, 0, numValidFiles);
          numValidFiles -= 10;
          long tenDaySpan = 86400000L * 10;
          long thresholdTimestamp = toBackupStamp(System.currentTimeMillis() - tenDaySpan);
          int i = 0;
          while (i < numValidFiles && timestamps[i] <= thresholdTimestamp)
            i++;
          if (i != 0) {
            // Recursively delete old backups
            for (int j = 0; j < i; j++) {
              // Long.toString rebuilds the directory name exactly as backupAppFiles created it.
              String name = Long.toString(timestamps[j]);
              File f = new File(rootDir, name);
              ByteUtils.deleteRecursively(f);
            }
          }
        }
      }
    }
  }

  /**
   * A missing file is a no-op. Passing a plain file throws IllegalArgumentException. Deletion
   * stops at the first failure, so some entries may remain.
   */
  public static void deleteRecursively(File file)
    throws IOException
  {
    if (file.exists()) {
      if (file.exists()) {
        if (!file.isDirectory())
          throw new IllegalArgumentException();
        File[] sub = file.listFiles();
        if (sub == null)
          throw new IOException();
        for (File f : sub) {
          if (f.isDirectory())
            deleteRecursively(f);
          else if (!f.delete())
            throw new IOException();
        }
      }
      if (!file.delete())
        throw new IOException();
    }
  }

  /**
   * Only "settings" and names starting with a digit are backed up or restored.
   */
  private static boolean isBackupEntry(String name)
  {
    if (name != null && name.length() != 0) {
      char c = name.charAt(0);
      return (name.equals("settings") || (c >= '0' && c <= '9'));
    }
    return false;
  }

  private static void copyFile(File src, File dest)
  {
    // The whole file is read into memory. Any failure is ignored, and the target may be left
    // partly written.
    try {
      byte[] b = readFileBytes(src);
      RandomAccessFile r = null;
      try {
        r = new RandomAccessFile(dest, "rw");
        // Truncates first, so an older, longer target file leaves no trailing bytes.
        r.setLength(0);
        r.write(b);
      }
      finally {
        if (r != null)
          r.close();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Returns null unless external storage is mounted, write permission is held and the directory
   * exists after mkdirs.
   */
  private static File getBackupDir(Context context)
  {
    // Check if the primary external storage is available
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      return null;

    // Check for WRITE_EXTERNAL_STORAGE permission
    if (!Platform.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
      return null;

    // Attempt to create the directory if needed
    String packageName = context.getPackageName();
    File externalRoot = Environment.getExternalStorageDirectory();
    File rootStorageDir = new File(externalRoot, "Android/data/" + packageName + ".backup");
    rootStorageDir.mkdirs();
    if (rootStorageDir.isDirectory())
      return rootStorageDir;
    else
      return null;
  }

  /**
   * @return The most recent backup directory,
   *   or null if there are no valid backup directories.
   */
  private static File findLatestBackup(File rootStorageDir)
  {
    File[] files = rootStorageDir.listFiles();
    if (files != null && files.length != 0) {
      long mostRecentTimestamp = 0;
      File mostRecentBackupDir = null;
      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        if (f.isDirectory()) {
          String name = f.getName();
          long currentTimestamp = parseBackupStamp(name);
          // Names that are not stamps, such as "restore", parse to 0 and are skipped.
          if (currentTimestamp != 0 && currentTimestamp > mostRecentTimestamp) {
            mostRecentBackupDir = f;
            mostRecentTimestamp = currentTimestamp;
          }
        }
      }
      return mostRecentBackupDir;
    }
    return null;
  }

  /**
   * Converts a system time in milliseconds to a long in the format
   * YYYYMMDDhhmm, where each character represents one digit of the timestamp
   * including a four-digit year, zero-padded month/date/hour, and minutes
   * rounded down to the half-hour.
   *
   * @param time System time in milliseconds.
   * @return Timestamp.
   */
  private static long toBackupStamp(long time)
  {
    // Uses the local time zone. Month is 1-based because Calendar.MONTH counts from 0. Minutes
    // round down to 00 or 30, so 14:47 ends in 1430.
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    long y = c.get(Calendar.YEAR);
    long ym = 1 + c.get(Calendar.MONTH);
    long d = c.get(Calendar.DATE);
    long h = c.get(Calendar.HOUR_OF_DAY);
    long m = c.get(Calendar.MINUTE) / 30 * 30;
    return (y * 100000000 + ym * 1000000 + d * 10000 + h * 100 + m);
  }

  /**
   * Parses a timestamp in the format YYYYMMDDhhmm as a long.
   *
   * @return Timestamp, or 0 if unparsable.
   */
  private static long parseBackupStamp(String str)
  {
    try {
      long value = Long.parseLong(str);
      int y = (int)(value / 100000000L);
      long rest = value - y * 100000000L;
      int ym = (int)(rest / 1000000L);
      rest -= 1000000 * ym;
      int d = (int)(rest / 10000L);
      rest -= d * 10000;
      int h = (int)(rest / 100L);
      int m = (int)(rest - h * 100);
      // The year must be 2001..2999 and the day at most 31 in any month. Hour 24 is accepted.
      // Non-numeric names throw and give 0.
      if (y > 2000 && y < 3000 && ym > 0 && ym <= 12 &&
         d > 0 && d <= 31 && h >= 0 && h <= 24 &&
         m >= 0 && m <= 59)
      {
        return value;
      }
    }
    catch (Exception e) {
    }
    return 0;
  }

  private static byte[] readFileBytes(File f) throws IOException {
    RandomAccessFile r = null;
    try {
      r = new RandomAccessFile(f, "r");
      byte[] bytes = new byte[(int)r.length()];
      r.readFully(bytes, 0, bytes.length);
      return bytes;
    }
    finally {
      if (r != null)
        r.close();
    }
  }


  ////////////////////////////////////////////////////////////////
  // QUICK SORT

  private static int medianOfThree(ComparableBase comp, Object[] vec, int a, int b, int c)
  {
    Object da = vec[a];
    Object db = vec[b];
    Object dc = vec[c];
    int median;
    if (comp.compare(da, db) < 0) {
      if (comp.compare(db, dc) < 0)
        median = b;
      else if (comp.compare(da, dc) >= 0)
        median = a;
      else
        median = c;
    }
    else {
      if (comp.compare(db, dc) > 0)
        median = b;
      else if (comp.compare(da, dc) > 0)
        median = c;
      else
        median = a;
    }
    return median;
  }

  /**
   * Sorts vec[off..off+len) in place using three-way partitioning with median-of-three or
   * pseudomedian-of-9 pivots. Ranges of 7 or fewer elements fall through to insertion sort. The
   * order of equal elements is not kept.
   */
  public static void quickSort(ComparableBase comp, Object[] vec, int off, int len)
  {
    while (len > 7) {
      // Choose a partition element
      int m = off + (len / 2);  // Small arrays, middle element
      int l = off;
      int r = off + len - 1;

      if (len > 40) {
        // Big arrays, pseudomedian of 9
        int s = len / 8;
        l = medianOfThree(comp, vec, l, l + s, l + (2 * s));
        m = medianOfThree(comp, vec, m - s, m, m + s);
        r = medianOfThree(comp, vec, r - (2 * s), r - s, r);
      }
      // Mid-size, med of 3; the pivot is moved to vec[off]
      swap(vec, off, medianOfThree(comp, vec, l, m, r));

      // Partition; elements equal to the pivot collect at both ends
      int eqLow = off;
      int lo = off;
      int hi = off + len - 1;
      int eqHigh = hi;
      while (true) {
        if (lo <= hi) {
          int cmp = comp.compare(vec[lo], vec[off]);
          if (cmp <= 0) {
            if (cmp == 0)
              swap(vec, eqLow++, lo);
            lo++;
            continue;
          }
        }
        for (; hi >= lo; hi--) {
          int cmp = comp.compare(vec[hi], vec[off]);
          if (cmp < 0)
            break;
          if (cmp == 0)
            swap(vec, hi, eqHigh--);
        }
        if (lo > hi)
          break;
        swap(vec, lo, hi);
        lo++;
        hi--;
      }

      // Move the elements equal to the pivot to the middle
      int end = off + len;
      // Each equal block is exchanged with the end of its neighbouring block, moving only the
      // shorter of the two lengths, so the equal elements end up between the less and greater
      // parts.
      int s = Math.min(eqLow - off, lo - eqLow);
      swapRange(vec, off, lo - s, s);
      s = Math.min(eqHigh - hi, end - eqHigh - 1);
      swapRange(vec, lo, end - s, s);

      // Recurse on the lower part, loop on the upper part
      int lowerLen = lo - eqLow;
      if (lowerLen > 1)
        quickSort(comp, vec, off, lowerLen);
      // The greater part has eqHigh - hi elements and now sits at the end of the range. Looping on
      // it instead of recursing saves one stack frame per round.
      len = eqHigh - hi;
      if (len <= 1)
        return;
      off = end - len;
    }

    // Insertion sort on smallest arrays
    for (int i = off + 1; i < off + len; i++)
      for (int j = i; j > off && comp.compare(vec[j - 1], vec[j]) > 0; j--)
        swap(vec, j, j - 1);
  }

  private static void swapRange(Object[] vec, int x, int y, int n)
  {
    // Swaps the n pairs (x+i, y+i). An n of 0 does nothing.
    for (int i = n; --i >= 0; y++)
      swap(vec, x++, y);
  }

  private static void swap(Object[] vec, int x, int y)
  {
    Object temp = vec[x];
    vec[x] = vec[y];
    vec[y] = temp;
  }

}
