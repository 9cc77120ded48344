package zalvenor;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * This class connects to the pig.asp code to
 * submit moves and retrieve boards.
 */

public class PigClient {
  // Characters allowed in the random encryption key
  private final static String ALPHABET =
      "abcdefghijklmnopqrstuvwxyz" +
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "01234356789";
  private static final String BASE_URL = "http://server.example/s/pig.asp?";
  private static final Random random = new Random();
  // Data limit variables
  private static final int MAX_INTS = 100;
  private static final int MAX_TEXTS = 30;
  private static final int MAX_IMAGES = 2;
  // Extracted data
  private int[] intValues = new int[MAX_INTS];
  private String text;
  private int[] segmentEnds = new int[MAX_TEXTS];
  private Image[] images = new Image[MAX_IMAGES];
  private Image image;
  private int intCount;
  private int textCount;
  private int imageCount;
  private int intPos;
  private int textPos;
  private int imagePos;
  private int intStart;
  private int textStart;
  private int imageStart;
  private int statusCode;
  private int limit;
  private int timeout;
  private boolean ready;
  private String message;
  private String header;
  private String subtitle;
  private String rawResponse;
  private String errorText;

  // Measured statistics
  public long totalTime = 0;
  public long maxTime = 0;
  public long averageTime = 0;
  private long requestCount = 0;
  private long lastTime = 0;

  private Form form;
  private TextField[] textFields;
  private ChoiceGroup[] choiceGroups;
  private boolean hasData;
  private String gotoUrl;
  private String extraText;

  //==========================================================================
  // Determine the alphanumeric character representing a 6-bit value.
  private static char[] BASE64_CHARS = new char[64];
  private static byte[] BASE64_INDEX;

  static {
    int index = 0;
    for (char c = 'A'; c <= 'Z'; c++) {
      BASE64_CHARS[index++] = c;
    }
    for (char c = 'a'; c <= 'z'; c++) {
      BASE64_CHARS[index++] = c;
    }
    for (char c = '0'; c <= '9'; c++) {
      BASE64_CHARS[index++] = c;
    }
    BASE64_CHARS[index++] = '+';
    BASE64_CHARS[index++] = '/';

    // Build this verion of base 64 index.
    BASE64_INDEX = new byte[128];
    for (int i = 0; i < BASE64_INDEX.length; ++i) {
      BASE64_INDEX[i] = -1; // Mark every character as an invalid decoding value.
    }
    for (int i = 0; i < 64; ++i) {
      BASE64_INDEX[BASE64_CHARS[i]] = (byte) i;
    }
  }

  //--------------------------------------------------------------------------

  // -------------------------------------------------------------------------

  /**
   * Constructor
   */
  public PigClient() {
    // Seed the random number generator
    long seed = (new Date()).getTime();
    // The Random is shared by all instances, and each new client reseeds it with the current time.
    random.setSeed(seed);
  }

  /**
   * Submit a move to the server
   *
   * @param gid the game ID
   * @param areaWidth the width of the reply area, sent as X
   * @param areaHeight the height of the reply area, sent as Y
   * @param bot the value sent as b
   * @param user the player's user name
   * @param pw the player's password
   * @param platform an identification of the platform
   * @return the status code indicating success or failure
   */
  public int submitMove(String gid,
                        int areaWidth, int areaHeight,
                        String bot,
                        String user, String pw,
                        String platform) {
    // Build up the Request
    String request = "ID=" + gid +
        "&X=" + areaWidth +
        "&Y=" + areaHeight +
        "&b=" + bot +
        "&pl=" + platform;
    // Credentials are sent only when both have at least four characters.
    if (user.length() >= 4 && pw.length() >= 4) {
      request += "&u=" + user + "&pw=" + pw;
    }
    // The whole query goes into the URL only in encrypted form, under a fresh key each call.
    loadUrl(BASE_URL + encodeRequest(request), true);
    return statusCode;
  }

  /**
   * Encode the form values
   *
   * @return an encoded string
   */
  public String encodeFormValues() {
    String result = "";
    // Encode the form entries
    if (ready) {
      // Encode text entries
      if (textFields != null) {
        for (int i = 0; i < textFields.length; i++) {
          // The output is each text value followed by '*', then for each choice group the number
          // selected and their indices, each followed by '*'. Fields "ab" and "c" with choices 0
          // and 2 selected give "ab*c*2*0*2*" before encryption.
          result += textFields[i].getString() + "*";
        }
      }
      // Encode selected choices
      if (choiceGroups != null) {
        for (int i = 0; i < choiceGroups.length; i++) {
          int count = 0;
          String indices = "";
          for (int j = 0; j < choiceGroups[i].size(); j++) {
            if (choiceGroups[i].isSelected(j)) {
              count++;
              indices += j + "*";
            }
          }
          result += count + "*" + indices;
        }
      }
      result = encodeRequest(result);
    }
    return result;
  }

  /**
   * Completes the URL and the request
   *
   * @param url the URL
   * @param extra additional parameters
   * @return a status code indicating URL results or error code
   */
  public int requestUrl(String url, String extra) {
    loadUrl(url + extra, true);
    return statusCode;
  }

  /**
   * Returns true if there are more values available.
   *
   * @return true if there are more values available
   */
  public boolean hasMoreInts() {
    return intCount > intPos;
  }

  /**
   * Returns true if there is more text available
   *
   * @return true if there is more text available
   */
  public boolean hasMoreText() {
    return textCount > textPos;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Skip the next n values.
   *
   * @param n the number of values to skip
   */
  public void skipInts(int n) {
    // Clamps the position between intStart and intCount, so a negative n moves back but never into
    // the layout values.
    intPos = Math.min(Math.max(intStart, intPos + n), intCount);
  }

  /**
   * Skip the next n text elements
   *
   * @param n the number of text elements to skip
   */
  public void skipText(int n) {
    textPos = Math.min(Math.max(textStart, textPos + n), textCount);
  }

  /**
   * Gets the next value in the list.
   *
   * @return the next value in the list
   */
  public int nextInt() {
    if (intCount > intPos) {
      return intValues[intPos++];
    } else {
      return 0;
    }
  }

  /**
   * Segment k spans from segmentEnds[k-1] to segmentEnds[k]; an index at or past textCount gives
   * "".
   */
  private String getTextSegment(int index) {
    if (textCount > index) {
      int start = 0;
      if (index != 0) {
        start = segmentEnds[index - 1];
      }
      return text.substring(start, segmentEnds[index]);
    } else {
      return "";
    }
  }

  /**
   * Gest the next text element in the list.
   *
   * @return the next text element in the list
   */
  public String nextText() {
    if (textCount > textPos) {
      int start = 0;
      if (textPos != 0) {
        start = segmentEnds[textPos - 1];
      }
      return text.substring(start, segmentEnds[textPos++]);
    } else {
      return "";
    }
  }

  /**
   * Gets the next image in the image list.
   *
   * @return the next image
   */
  public Image nextImage() {
    if (imageCount > imagePos) {
      return images[imagePos++];
    } else {
      return null;
    }
  }

  /**
   * Returns the time taken by the last URL load.
   *
   * @return the time taken by the last URL load
   */
  public long getLastTime() {
    return lastTime;
  }

  /**
   * Gets the number of values read.
   *
   * @return the number of values read
   */
  public int getValueCount() {
    // Excludes the status code and the layout entries before intStart.
    return intCount - intStart;
  }

  public Image getImage() {
    return image;
  }

  public Form getForm() {
    return form;
  }

  public void clearImage() {
    image = null;
  }

  public void clearForm() {
    if (textFields != null) {
      for (int i = 0; i < textFields.length; i++) {
        textFields[i] = null;
      }
      textFields = null;
    }
    if (choiceGroups != null) {
      for (int i = 0; i < choiceGroups.length; i++) {
        choiceGroups[i] = null;
      }
      choiceGroups = null;
    }
    form = null;
    ready = false;
  }

  public int getLimit() {
    return limit;
  }

  public int getTimeout() {
    return timeout;
  }

  public String getMessage() {
    return message;
  }

  public String getGotoUrl() {
    return gotoUrl;
  }

  public String getExtraText() {
    return extraText;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getHeader() {
    return header;
  }

  public boolean hasData() {
    return hasData;
  }

  public String getErrorText() {
    return errorText;
  }

  public String getRawResponse() {
    return rawResponse;
  }

  // -------------------------------------------------------------------------

  /**
   * This loads a URL from the network and parses the response into
   * values, text segments, images and an optional form.
   *
   * @param destinationUrl the URL to load
   * @param removePrefix if true, read the page layout values and form
   */
  private void loadUrl(String destinationUrl, boolean removePrefix) {
// Setup references objects to networking classes
    HttpConnection c = null;
    InputStream is = null;
// Buffer for data from URL
    StringBuffer requestBuffer = new StringBuffer();
    StringBuffer buffer = new StringBuffer();
    // Prepare for a new load
// Release the previous images
    for(int i = 0; i < imageCount; ++i) {
      images[i] = null;
    }
    image = null;
    // Previous images are released and a collection requested before new ones are decoded.
    System.gc();
    statusCode = 0;
    errorText = "";
    intCount = 0;
    textCount = 0;
    imageCount = 0;
    intPos = 0;
    textPos = 0;
    imagePos = 0;
    // Value 0 is the status code, so ints start at 1 until the layout says otherwise.
    intStart = 1;
    textStart = 0;
    imageStart = 0;
    hasData = false;
    header = "";
    message = "";
    subtitle = "";
    text = "";

    // This also clears ready, so encodeFormValues returns "" until a new form is parsed.
    clearForm();

    gotoUrl = "";
    extraText = "";

    long startTime = System.currentTimeMillis();

    try {
      // Try to connect to the URL
      c = (HttpConnection) Connector.open(destinationUrl);
      c.setRequestMethod(HttpConnection.GET);
      is = c.openInputStream();
      int ch;

      // Each byte is taken as one char with no charset decoding. Characters collect in buffer
      // until a terminator says how to read them: '|' integer, '^' Base64 image, '`' encrypted
      // text, '~' plain text. A terminator on an empty buffer adds nothing.
      while ((ch = is.read()) != -1) {
        // Keep the raw response
        requestBuffer.append((char) ch);

// Check to see what type of segment we are parsing
        if (ch == '|') {
          // Integer segment
          if (buffer.length() > 0) {
            // Values beyond MAX_INTS are dropped silently, but the buffer is still cleared so
            // parsing continues. A non-numeric value throws and fails the whole load.
            if (intCount < MAX_INTS) {
              intValues[intCount++] = Integer.parseInt(buffer.toString());
            }
            buffer.delete(0, buffer.length());
          }
        } else if (ch == '^') {
          // Image segment
          if (buffer.length() > 0) {
            byte[] dat = base64Decode(buffer.toString());
            buffer.delete(0, buffer.length());
            // The data is decoded even when the image is then dropped for exceeding MAX_IMAGES.
            if (imageCount < MAX_IMAGES) {
              images[imageCount++] = Image.createImage(dat, 0, dat.length);
            }
          }
        } else if (ch == '`') {
          // Encrypted text segment
          if (buffer.length() > 0) {
            if (textCount < MAX_TEXTS) {
              text += decodeResponse(buffer.toString());
              // Text segments are joined into text, and segmentEnds holds each one's end offset.
              // For example "ab" then "cde" give text "abcde" and ends {2, 5}.
              segmentEnds[textCount++] = text.length();
            }
            buffer.delete(0, buffer.length());
          }
        } else if (ch == '~') {
          // Raw text segment -- do not decode
          if (buffer.length() > 0) {
            if (textCount < MAX_TEXTS) {
              text += buffer.toString();
              segmentEnds[textCount++] = text.length();
            }
            buffer.delete(0, buffer.length());
          }
        } else {

          // Add raw character to the buffer
          buffer.append((char) ch);

        }
      }
      // Characters after the last terminator are discarded.
      buffer.delete(0, buffer.length()); // Be sure the buffer is clear

      // This is set only when the read finishes; after a failure the previous response stays.
      this.rawResponse = requestBuffer.toString();
      requestBuffer.delete(0, requestBuffer.length() );

    } catch (Exception e) {
      statusCode = -1;
      errorText = "Problem talking to server.  Please try again.";
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (c != null) {
          c.close();
        }
      } catch (Exception e) {
      }
// Determine statistics
      lastTime = System.currentTimeMillis() - startTime;
      totalTime += lastTime;
      requestCount++;
      averageTime = totalTime / requestCount;
      if (maxTime == 0 || maxTime < lastTime) {
        maxTime = lastTime;
      }

    }

    //
// Now let's interpret the data
//
    if (statusCode == 0) {
      // The first integer is the status: 0 means success, and -113 means none arrived. A network
      // failure already set -1 above and skips this.
      if (intCount > 0) {
        statusCode = intValues[0];
      } else {
        statusCode = -113; // Missing status code
      }
      if (statusCode != 0) {
        // An error has occurred -- just about any error
        // can be handled by showing a text messages
        if (textCount > 0) {
          errorText = getTextSegment(0);
        }
      } else {
        // General code OK -- try walking through the parms
        intPos = 1;
        // Values 1 to 3 give the first int, text and image positions left for the caller's next
        // methods. The entries before those positions describe the page.
        if (removePrefix && intCount > 3) {
          // Read the page layout
          String pageLines = "";
          intStart = intValues[1];
          textStart = intValues[2];
          imageStart = intValues[3];
          intPos = intStart;
          textPos = textStart;
          imagePos = imageStart;
          if (textPos + imagePos > 0) {
            hasData = true;
          }
          int i = 0;
          // The first image is shown whatever imageStart says.
          if (imageCount > 0) {
            image = images[0];
          }
          // Layout texts are taken in a fixed order: message, a second message part (only when an
          // image arrived), goto URL, extra text, header, subtitle, form description. They come
          // only from the first textStart segments.
          if (textCount > i && textPos > i) {
            message = getTextSegment(i++).trim();
          }
          if (textCount > i && textPos > i && image != null) {
            if (message.length() > 0) {
              message += "||";
            }
            message += getTextSegment(i++).trim();
          }
          if (textCount > i && textPos > i) {
            gotoUrl = getTextSegment(i++).trim();
          }
          if (textCount > i && textPos > i) {
            extraText = getTextSegment(i++).trim();
          }
          if (textCount > i && textPos > i) {
            header = getTextSegment(i++).trim();
          }
          if (textCount > i && textPos > i) {
            subtitle = getTextSegment(i++).trim();
          }
          if (textCount > i && textPos > i) {
            pageLines = getTextSegment(i++).trim();
          }
          // Limit and timeout need intStart above 5; otherwise they keep their values from an
          // earlier load.
          if (intCount > 5 && intPos > 5) {
            limit = intValues[4];
            timeout = intValues[5];
          }

          // The form format is title*textCount*choiceCount*, then one entry per field. A text
          // entry is type*title*default*maxSize*, and types 7 to 9 are
          // type*title*count*initialIndex*choice*... For example
          // "Login*1*1*0*Name*bob*20*7*Side*2*0*Red*Blue*".
          if (pageLines.length() > 0) {
            int start = 0;
            int end = 0;
            try {
              end = pageLines.indexOf('*', start);
              form = new Form(pageLines.substring(start, end));
              start = end + 1;
              end = pageLines.indexOf('*', start);
              int numberOfText = Integer.parseInt(pageLines.substring(start,
                  end));
              start = end + 1;
              end = pageLines.indexOf('*', start);
              int numberOfChoices = Integer.parseInt(pageLines.substring(start,
                  end));
              start = end + 1;
              if (numberOfText > 0) {
                textFields = new TextField[numberOfText];
              }
              if (numberOfChoices > 0) {
                choiceGroups = new ChoiceGroup[numberOfChoices];
              }
              int textFieldIndex = 0;
              int choiceGroupIndex = 0;
              // Entry types must match the declared counts, since an extra text or choice entry
              // overruns its array. Such a mismatch, a missing '*' or a bad number throws and
              // clears the form.
              for (int i2 = 0; i2 < numberOfText + numberOfChoices; i2++) {
                end = pageLines.indexOf('*', start);
                int entryType = Integer.parseInt(pageLines.substring(start, end));
                start = end + 1;
                end = pageLines.indexOf('*', start);
                String title = pageLines.substring(start, end);
                start = end + 1;
                if (entryType < 7 || entryType > 9) {
                  end = pageLines.indexOf('*', start);
                  String field = pageLines.substring(start, end);
                  start = end + 1;
                  end = pageLines.indexOf('*', start);
                  int size = Integer.parseInt(pageLines.substring(start, end));
                  start = end + 1;
                  int style = 0;
                  // Types not listed here, including 0 and 5, get TextField.ANY.
                  switch (entryType) {
                    case 6:
                      style = TextField.PASSWORD; break;
                    case 2:
                      style = TextField.NUMERIC; break;
                    case 3:
                      style = TextField.PHONENUMBER; break;
                    case 1:
                      style = TextField.EMAILADDR; break;
                    case 4:
                      style = TextField.URL; break;
                  }
                  textFields[textFieldIndex] = new TextField(title, field, size, style);
                  form.append(textFields[textFieldIndex]);
                  textFieldIndex++;
                } else {
                  int numberOfEntries;
                  // 1 and 2 are Choice.EXCLUSIVE and Choice.MULTIPLE, so type 9 allows several
                  // selections while 7 and 8 allow one.
                  int index = 1;
                  if (entryType == 9) {
                    index = 2;
                  }
                  end = pageLines.indexOf('*', start);
                  numberOfEntries =
                      Integer.parseInt(pageLines.substring(start, end));
                  start = end + 1;
                  end = pageLines.indexOf('*', start);
                  int initialIndex = Integer.parseInt(pageLines.substring(start,
                      end));
                  start = end + 1;
                  choiceGroups[choiceGroupIndex] =
                      new ChoiceGroup(title, index);
                  for (int i3 = 0; i3 < numberOfEntries; i3++) {
                    end = pageLines.indexOf('*', start);
                    String choiceText = pageLines.substring(start, end);
                    start = end + 1;
                    choiceGroups[choiceGroupIndex].append(choiceText, null);
                  }
                  // An initial index outside the choices throws and clears the form.
                  choiceGroups[choiceGroupIndex].setSelectedIndex(initialIndex,
                      true);
                  form.append(choiceGroups[choiceGroupIndex]);
                  choiceGroupIndex++;
                }

              }
              ready = true;
            } catch (Exception e) {
              // Malformed form description
              clearForm();
            }
          }
        }
      }

    }

  }

  // -------------------------------------------------------------------------

  /**
   * This function performs Base64 encoding.
   *
   * @param data the data to encode
   * @return the Base64 encoded String
   */
  private static String base64Encode(byte[] data) {
    int len = data.length;
    // This is the number of significant output characters; the rest of each 4-character group is
    // '='. Four bytes give olen 6 and an 8-character result ending in "==".
    int olen = (len * 4 + 2) / 3;
    char[] charResult = new char[(len + 2) / 3 * 4];
    int ip = 0;
    int op = 0;
    while (ip < len) {
      int i0 = data[ip++] & 0xff;
      int i1 = ip < len ? data[ip++] & 0xff : 0;
      int i2 = ip < len ? data[ip++] & 0xff : 0;
      int o0 = i0 >>> 2;
      int o1 = (i0 & 3) << 4 | i1 >>> 4;
      int o2 = (i1 & 0xf) << 2 | i2 >>> 6;
      int o3 = i2 & 0x3f;
      charResult[op++] = BASE64_CHARS[o0];
      charResult[op++] = BASE64_CHARS[o1];
      charResult[op] = (op < olen ? BASE64_CHARS[o2] : '=');
      op++;
      charResult[op] = (op < olen ? BASE64_CHARS[o3] : '=');
      op++;
    }

    String result = new String(charResult);
    return result;
  }

  private static byte[] base64Decode(String s) {
    int len = s.length();
// Remove padding.
    while (len > 0 && s.charAt(len - 1) == '=') {
      --len;
    }
// How many bytes will this decode to?
    int olen = len * 3 / 4;
    byte[] result = new byte[olen];
    int ip = 0;
    int op = 0;
    int c0, c1, c2, c3;
    int o0, o1, o2;
    while (ip < len) {
      c0 = s.charAt(ip++);
      c1 = s.charAt(ip++);
      c2 = ip < len ? s.charAt(ip++) : 'A';
      c3 = ip < len ? s.charAt(ip++) : 'A';

// Decode from character set.
      c0 = BASE64_INDEX[c0];
      c1 = BASE64_INDEX[c1];
      c2 = BASE64_INDEX[c2];
      c3 = BASE64_INDEX[c3];

      o0 = (c0 << 2) | (c1 >>> 4);
      o1 = ((c1 & 0xf) << 4) | (c2 >>> 2);
      o2 = ((c2 & 3) << 6) | c3;

      result[op++] = (byte) o0;
      if (op < olen) {
        result[op++] = (byte) o1;
      }
      if (op < olen) {
        result[op++] = (byte) o2;
      }
    }
    return result;
  }

  // -------------------------------------------------------------------------

  /**
   * This encrypts a String using the Block TEA (XXTEA) algorithm.
   *
   * @param plainText the text to encode
   * @param key the encryption key
   * @return Base64 encoded encrypted string
   */
  private String xteaEncrypt(String plainText, String key) {
    int[] v = stringToInts(plainText);
    int[] k = keyToInts(key);
    int n = v.length;

// The algorithm needs at least two words of data.
    if (n == 0) {
      return "";
    }
    // A single word is widened with a zero second word because the mixing needs two words.
    // xteaDecrypt later drops the zero bytes.
    if (n == 1) {
      int oldv = v[0];
      v = new int[2];
      v[0] = oldv;
      v[1] = 0;
      n++;
    }

    int z = v[n - 1];
    int y = v[0];
    int sum = 0;
    int e;
    final int DELTA = 0x9e3779b9;
    int mx;
    int q;
    // Rounds shrink as the data grows: two words give 32 rounds, and 52 or more words give 6.
    // xteaDecrypt uses the same formula and must keep it.
    q = 6 + 52 / n;
    while (q-- > 0) {
      sum += DELTA;
      e = (sum >>> 2) & 3;
      for (int p = 0; p < n - 1; p++) {
        y = v[p + 1];
        mx = ((z >>> 5) ^ (y << 2)) +
            ((y >>> 3) ^ (z << 4)) ^
            (sum ^ y) + (k[p & 3 ^ e] ^ z);
        z = v[p] += mx;
      }
      y = v[0];
      mx = ((z >>> 5) ^ (y << 2)) +
          ((y >>> 3) ^ (z << 4)) ^
          (sum ^ y) + (k[n - 1 & 3 ^ e] ^ z);
      z = v[n - 1] += mx;
    }
    byte[] byteStr = intsToBytes(v);
    return base64Encode(byteStr);
  }

  /**
   * This decrypts Block TEA (XXTEA) encrypted data.
   *
   * @param cipherText the data to decrypt
   * @param key the decryption key
   * @return the decrypted String
   */
  private String xteaDecrypt(byte[] cipherText, String key) {
// This is the direct inverse of xteaEncrypt().
    int[] v = bytesToInts(cipherText);
    int[] k = keyToInts(key);
    int n = v.length;
    if (n == 0) {
      return "";
    }
    int z = v[n - 1];
    int y = v[0];
    int DELTA = 0x9e3779b9;
    int mx;
    int q;
    q = 6 + 52 / n;
    // Runs the rounds backwards. The sum starts at q times DELTA, wrapping in 32 bits, and the
    // loop stops when it returns to zero.
    for (int sum = q * DELTA; sum != 0; sum -= DELTA) {
      int e = (sum >>> 2) & 3;
      for (int p = n - 1; p > 0; p--) {
        z = v[p - 1];
        mx = ((z >>> 5) ^ (y << 2)) +
            ((y >>> 3) ^ (z << 4)) ^
            (sum ^ y) + (k[p & 3 ^ e] ^ z);
        y = v[p] -= mx;
      }
      z = v[n - 1];
      mx = ((z >>> 5) ^ (y << 2)) +
          ((y >>> 3) ^ (z << 4)) ^
          (sum ^ y) + (k[0 & 3 ^ e] ^ z);
      y = v[0] -= mx;
    }
    byte[] byteStr = intsToBytes(v);
    String plainText = "";
    // Dropping zero bytes removes the padding added by stringToInts, but it also removes any NUL
    // characters in the original text.
    for (int i = 0; i < byteStr.length; i++) {
      if (byteStr[i] != 0) {
        plainText += (char) byteStr[i];
      }
    }
    return plainText;
  }

  /**
   * This converts a String to an int array for use with
   * array-based encryption algorithms.
   *
   * @param s the String to convert
   * @return an int representation of the String
   */
  private int[] stringToInts(String s) {
    int len = (s.length() + 3) / 4;
    int[] result = new int[len];
    int npad = 4 * len - s.length();
    for (int i = 0; i < npad; i++) {
      s += '\0';
    }
    for (int i = 0; i < len; ++i) {
      // Packs four characters little-endian into one int, so "abcd" gives 0x64636261. Each char is
      // expected to fit in 8 bits; a larger one overlaps the next byte.
      result[i] = s.charAt(i * 4) + (s.charAt(i * 4 + 1) << 8) +
          (s.charAt(i * 4 + 2) << 16) + (s.charAt(i * 4 + 3) << 24);
    }
    return result;
  }

  /**
   * This converts an int array to a byte array (for encryption).
   *
   * @param v the int array to convert
   * @return the byte array representation
   */
  private byte[] intsToBytes(int[] v) {
    byte[] byteStr = new byte[4 * v.length];
    int i = 0;
    int p = 0;
    while (i < v.length) {
      byteStr[p] = (byte) (v[i] & 0xFF);
      byteStr[p + 1] = (byte) (v[i] >> 8 & 0xFF);
      byteStr[p + 2] = (byte) (v[i] >> 16 & 0xFF);
      byteStr[p + 3] = (byte) (v[i] >> 24 & 0xFF);
      i++;
      p += 4;
    }
    return byteStr;
  }

  /**
   * This converts a byte array to an int array (for decryption).
   *
   * @param byteStr the byte array to convert
   * @return the int array representation
   */
  private int[] bytesToInts(byte[] byteStr) {
    int n = (byteStr.length + 3) / 4;
    int[] v = new int[n];
    int i = 0;
    int p = 0;
    while (i < n) {
      v[i] = (0xFF & byteStr[p]) +
          ((0xFF & byteStr[p + 1]) << 8) +
          ((0xFF & byteStr[p + 2]) << 16) +
          ((0xFF & byteStr[p + 3]) << 24);
      i++;
      p += 4;
    }
    return v;
  }

  /**
   * This converts an encryption String to 4 ints.
   *
   * @param s the encryption String
   * @return the int array representation
   */
  private int[] keyToInts(String s) {
    int[] k = new int[4];
    int p = 0;

// Pad the encryption string with spaces to 16 characters
    int pad = 16 - s.length();
    for (int i = 0; i < pad; i++) {
      s = s + " ";
    }

    for (int i = 0; i < s.length(); i = i + 4) {
      k[p++] = packChars(s.substring(i, i + 4));
    }
    return k;
  }

  /**
   * This converts 4 characters into an int (for the encryption key).
   *
   * @param s the 4 characters to convert to an int
   * @return the int representation
   */
  private int packChars(String s) {
    return s.charAt(0) +
        (s.charAt(1) << 8) +
        (s.charAt(2) << 16) +
        (s.charAt(3) << 24);
  }

  // -------------------------------------------------------------------------

  /**
   * This removes all non-alphanumeric characters.
   *
   * @param s the String to clean up
   * @return the cleaned-up String
   */
  public String keepAlphanumeric(String s) {
    String result = "";
    int n = s.length();
    for (int i = 0; i < n; i++) {
      if (ALPHABET.indexOf(s.charAt(i)) >= 0) {
        result += s.charAt(i);
      }
    }
    return result;
  }

  /**
   * Generates a random key for the encryption.
   *
   * @return the random key
   */
  private String randomKey() {
    String key = "";
    int len = ALPHABET.length();
    for (int i = 0; i < 8; i++) {
      // The key is always eight characters, and the splicing in encodeRequest depends on that
      // length.
      key += ALPHABET.charAt(Math.abs(random.nextInt()) % len);
    }
    return key;
  }

  /**
   * Encodes the request String.
   *
   * @param text the text to encode
   * @return the encoded text
   */
  private String encodeRequest(String text) {
// Determine an encryption key at random.
    String key = randomKey();

// Encode the text using the encryption key. The key is sent
// with the request to allow the server to decode it.
    String encodedData = xteaEncrypt(text, key);

// Four key characters go before the encrypted text and the
// other four go between the encrypted text and its padding.
    final int MAX = 50;
    int count = MAX;
    int i = encodedData.length() - 1;
    // Finds the last character before the padding, skipping at most 50 '=' characters.
    // decodeResponse uses the same scan, so the two must stay in step.
    while (count-- > 0 && i >= 0 && encodedData.charAt(i) == '=') {
      i--;
    }
    // Splices the eight key characters around the data so the server can recover them. With key
    // "abcdefgh" and data "XYZW==" the result is "abef" + "XYZW" + "ghcd" + "==".
    String response = key.substring(0, 2) + key.substring(4, 6) +
        encodedData.substring(0, i + 1) +
        key.substring(6, 8) + key.substring(2, 4) +
        encodedData.substring(i + 1, encodedData.length());
    return response;
  }

  /**
   * This decodes the response String received from the remote server.
   *
   * @param line the response String to decrypt
   * @return the decoded data
   */
  private String decodeResponse(String line) {
    int n = line.length();

    final int MAX = 50;
    int count = MAX;
    int i = n - 1;
    while (count-- > 0 && i >= 0 && line.charAt(i) == '=') {
      i--;
    }
    // Reverses encodeRequest. The first four characters hold key characters 0-1 and 4-5, and the
    // four just before the padding hold 6-7 then 2-3. The line needs at least eight characters
    // ahead of the padding, or substring throws and the load ends with status -1.
    String key = line.substring(0, 2) + line.substring(i - 1, i + 1) +
        line.substring(2, 4) + line.substring(i - 3, i - 1);
    String enc = line.substring(4, i - 3) +
        line.substring(i + 1, n);
    String result = xteaDecrypt(base64Decode(enc), key);
    return result;
  }

// -------------------------------------------------------------------------
}
