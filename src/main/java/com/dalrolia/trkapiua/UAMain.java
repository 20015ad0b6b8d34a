/*
 * Builds Sentinel tracking messages from command-line arguments and hands them to a TrkApiUA
 * agent, which sends them to a host and port and can keep them in an overflow file. main reads the
 * operation word (sendevent, sendlink or sendbuffer) into the operation field. checkOptions then
 * parses the remaining arguments into instance fields, exiting with usage text on a bad or missing
 * option. launch creates the agent from those fields in initUA, sends the events, the cycle link
 * or nothing, waits until the overflow file is empty, and stops the agent. The calls must come in
 * the order setOperation, checkOptions, launch, because both checkOptions and launch reject an
 * unknown operation.
 */
package com.dalrolia.trkapiua;

import com.dalrolia.common.core.util.RandomRecordRetriever;
import com.dalrolia.common.core.util.StringUtil;
import com.dalrolia.common.core.util.file.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The class {@code UAMain} is used to send messages to sentinel
 * 
 */

public class UAMain {
	/**
	 * Option names are matched case-insensitively by the checkOptions methods, and each recognized
	 * option consumes the next argument as its value.
	 */
	static final String OPT_HOST = "-host";
	static final String DEFAULT_HOST = "localhost";
	static final String OPT_PORT = "-port";
	static final String DEFAULT_PORT = "1305";
	static final String OPT_CHARSET = "-charset";
	static final String OPT_CIRCULAR_BUFFER_FILE = "-cbf";
	static final String OPT_CIRCULAR_BUFFER_FILE_LENGTH = "-lengthcbf";
	/**
	 * Passed as is to setOverflowFile in initUA; the sendbuffer path overrides it with 0 after
	 * parsing.
	 */
	static final int DEFAULT_CIRCULAR_BUFFER_FILE_LENGTH = 1;//1 MB
	
	//Operation 'sendevent'
	static final String OPT_OBJ_NAME = "-obj";
	static final String OPT_OBJ_NAME_2 = "-obj2";
	static final String OPT_OBJ_CYCLEID = "-cycleid";
	static final String OPT_OBJ_CYCLEID_2 = "-cycleid2";
	static final String OPT_OBJ_VER = "-ver";
	static final String DEFAULT_OBJ_VER = "1.0";
	static final String OPT_EVENT_FILE_ATTR_VALUE = "-efile";
	static final String OPT_EVENT_ATTR_VALUE = "-event";
	static final String OPT_NB_RETRY = "-nbretry";
	static final String OPT_RANDOM = "-random";
	static final String OPT_EXPRESSION = "-expression";
	static final int DEFAULT_NB_RETRY = -1;
	static final String OPT_DEBUG_LEVEL = "-debug";
	static final int DEFAULT_DEBUG_LEVEL = 0;
	static final String OPT_ATTR_SEPARATOR = "-sep";
	static final String DEFAULT_ATTR_SEPARATOR = ";";
	static final String OPT_LOOP = "-loop";
	
	/**
	 * Operation words accepted as the first argument by setOperation, compared case-insensitively.
	 */
	static final String OPT_SENDEVENT = "sendevent";
	static final String OPT_SENDLINK = "sendlink";
	static final String OPT_SENDBUFFER = "sendbuffer";
	/**
	 * Like every other option, -ssl consumes a following value, but that value is never read: any
	 * value turns SSL on.
	 */
	static final String OPT_SSL = "-ssl";
	//SSL options
	static final String OPT_SSL_VERSION = "-sslversion";
	static final String DEFAULT_SSL_VERSION = "TLS";
	static final String OPT_TRUSTSTORE_TYPE = "-tstype";
	static final String OPT_TRUSTSTORE_PATH = "-tspath";
	static final String OPT_TRUSTSTORE_PWD = "-tspwd";

	static final ArrayList<String> listUsage = new ArrayList<String>();
	
	private String host = DEFAULT_HOST;
	private String port = DEFAULT_PORT;
	private String charset = null;
	private String objname = null;
	private String objname2 = null;
	private String cycleid = null;
	private String cycleid2 = null;
	private String event = null;
	private String sslVersion = DEFAULT_SSL_VERSION;
	private String trustStoreType = null;
	private String trustStorePath = null;
	private String trustStorePwd = null;
	private String objver = DEFAULT_OBJ_VER;
	private String cbfFile = null;
	private int cbfFileLength = DEFAULT_CIRCULAR_BUFFER_FILE_LENGTH;
	/**
	 * A value of 0 or less leaves the agent's own sleep time as it is; only positive values are
	 * passed on in initUA.
	 */
	private int sleepTime = -1;
	private String eventFile = null;
	private int nbretry = DEFAULT_NB_RETRY;
	/**
	 * Created in initUA and null until then, which is why stopUA, getPendingMessagesCount and
	 * consumerStopSending check it first.
	 */
	private TrkApiUA apiUA = null;
	private int debug = DEFAULT_DEBUG_LEVEL;
	private String separator = DEFAULT_ATTR_SEPARATOR;
	/**
	 * With these defaults the send loops run exactly once, with the loop variable equal to 0.
	 */
	private int loopBegin = 0;
	private int loopEnd = 0;
	private int loopIncr = 1;
	private boolean isSSL = false;
	/**
	 * Stays UNKNOWN until setOperation recognizes the first argument; displayUsage, checkOptions
	 * and launch all branch on it.
	 */
	private Operations operation = Operations.UNKNOWN;
	/**
	 * Keyed by the number after -random or -expression, so -random3 and -expression3 fill the same
	 * entry whatever their order on the command line.
	 */
	private HashMap<Integer, RandomFileProperties> mapRandomFiles = new HashMap<Integer, RandomFileProperties>();
	/**
	 * Path of the working copy made for sendbuffer; removeBufferCopy deletes it when launch ends.
	 */
	private String cbfCopyFile = null;
	
	public enum Operations {
	  UNKNOWN,
	  SENDEVENT,
	  SENDLINK,
	  SENDBUFFER
	}

	
	/**
	 * To format and align the options
	 * @param opt option
	 * @return
	 */
	private String formatOpt(String opt){
		String res = opt;
		// Pads to a 15-character column: -host (5 characters) gets 10 spaces and -random<i> gets
		// 5, while options of 15 or more characters get no padding and are not cut.
		int optLength = 15-opt.length();
		for (int i=0; i<optLength; i++)
			res += " ";
		return res;
	}

	
	/**
	 * To display the usage
	 */
	public void displayUsage()
	{
		displayUsage(null);
	}

	
	/**
	 * The prefix carries the error line from a failed check and is printed above the usage text.
	 */
	public void displayUsage(String prefix)
	{
	  // The usage shown depends on the operation already set, so before setOperation recognizes an
	  // argument only the main usage is printed.
	  switch (getOperation()) {
      case SENDEVENT:
        displayUsageSendEvent(prefix);
        break;
      case SENDLINK:
        displayUsageSendLink(prefix);
        break;
      case SENDBUFFER:
        displayUsageSendBuffer(prefix);
        break;
      default:
          displayMainUsage(prefix);
        
	    break;
    }
	  
	}
	
  private void displayMainUsage(String prefix)
  {
   if (prefix != null)
    System.out.println(prefix);
    System.out.println("Usage : ");
    System.out.println("UAMain [" + OPT_SENDEVENT + "|" + OPT_SENDLINK + "|" + OPT_SENDBUFFER + "]");
    System.out.println(OPT_SENDEVENT + ": format a Sentinel event message TRKMESSAGEUAEVENT and send this message to the specified sentinel server");
    System.out.println(OPT_SENDLINK + ": format a Sentinel cycle link message TRKMESSAGEUALINK and send this message to the specified sentinel server");
    System.out.println(OPT_SENDBUFFER + ": send all events in the buffer"); 
  }
  
  private void displayUsageSendLink(String prefix)
  {
    if (prefix != null)
      System.out.println(prefix);
      System.out.println("Usage : ");
      System.out.println("UAMain " + OPT_SENDLINK + " [option _1 option_value_1] ... [option_n option_value_n]");
      System.out.println("List of options :");
      System.out.println(formatOpt(OPT_HOST) + ": Sentinel server host (Default value is " + DEFAULT_HOST + ")");
      System.out.println(formatOpt(OPT_PORT) + ": Sentinel server port (Default value is " + DEFAULT_PORT + ")");
      System.out.println(formatOpt(OPT_CHARSET) + ": Charset to send message");
      System.out.println(formatOpt(OPT_CIRCULAR_BUFFER_FILE) + ": Circular buffer file name to store all events (By default, there is no buffer)");
      System.out.println(formatOpt(OPT_CIRCULAR_BUFFER_FILE_LENGTH) + ": Circular buffer file length in MBytes (Default length is " + DEFAULT_CIRCULAR_BUFFER_FILE_LENGTH + "MB)");
      System.out.println(formatOpt(OPT_OBJ_NAME) + ": First tracked object name <MANDATORY>");
      System.out.println(formatOpt(OPT_OBJ_CYCLEID) + ": First tracked object cycleid <MANDATORY>");
      System.out.println(formatOpt(OPT_OBJ_NAME_2) + ": Second tracked object name <MANDATORY>");
      System.out.println(formatOpt(OPT_OBJ_CYCLEID_2) + ": Second tracked object cycleid <MANDATORY>");
      System.out.println(formatOpt(OPT_SSL) + ": Put this option to 1 to enable SSL");
      System.out.println(formatOpt(OPT_SSL_VERSION) + ": SSL protocol version SSL|SSLv3|TLS|TLSv1 (Default value is TLS)");
      System.out.println(formatOpt(OPT_TRUSTSTORE_TYPE) + ": The truststore type");
      System.out.println(formatOpt(OPT_TRUSTSTORE_PATH) + ": The truststore full path");
      System.out.println(formatOpt(OPT_TRUSTSTORE_PWD) + ": The truststore password");
  }
  
  private void displayUsageSendEvent(String prefix)
  {
    if (prefix != null)
      System.out.println(prefix);
      System.out.println("Usage : ");
      System.out.println("UAMain " + OPT_SENDEVENT + " [option _1 option_value_1] ... [option_n option_value_n]");
      System.out.println("List of options :");
      System.out.println(formatOpt(OPT_HOST) + ": Sentinel server host (Default value is " + DEFAULT_HOST + ")");
      System.out.println(formatOpt(OPT_PORT) + ": Sentinel server port (Default value is " + DEFAULT_PORT + ")");
      System.out.println(formatOpt(OPT_CHARSET) + ": Charset to send message");
      System.out.println(formatOpt(OPT_CIRCULAR_BUFFER_FILE) + ": Circular buffer file name to store all events (By default, there is no buffer)");
      System.out.println(formatOpt(OPT_CIRCULAR_BUFFER_FILE_LENGTH) + ": Circular buffer file length in MBytes (Default length is " + DEFAULT_CIRCULAR_BUFFER_FILE_LENGTH + "MB)");
      System.out.println(formatOpt(OPT_OBJ_NAME) + ": Object name <MANDATORY>");
      System.out.println(formatOpt(OPT_OBJ_VER) + ": Object version (Default version is " + DEFAULT_OBJ_VER + ")");
      System.out.println(formatOpt(OPT_EVENT_FILE_ATTR_VALUE) + ": File full path name to retrieve list of attributes values");
      System.out.println(formatOpt(OPT_EVENT_ATTR_VALUE) + ": Event attributes values. Syntaxe is attr1=val1;attr2=val2;...;attrn=valn");
      System.out.println(formatOpt(OPT_LOOP) + ": To loop. Syntaxe is loopBegin;loopIncrement;loopEnd");
      System.out.println(formatOpt("")         + "  In the event attributes values, the variable ($var) will be automatically replaced");
      System.out.println(formatOpt("")         + "  by the current value of the loop variable");
      System.out.println(formatOpt(OPT_RANDOM + "<i>") + ": full path of the file to retrieve randomly a record.");
      System.out.println(formatOpt("")         + "  In the event attributes values, the variable ($random<i>) will be automatically replaced by the file record");
      System.out.println(formatOpt("")         + "  If there is an expression, the variable ($random<i>) will be replaced");
      System.out.println(formatOpt("")         + "  by the value of the attribute 'record' of the expression");
      System.out.println(formatOpt(OPT_EXPRESSION + "<i>") + ": an expression to extract only one part of the line");
      System.out.println(formatOpt("")         + "  In your expression, define an attribute 'record' to know which part");
      System.out.println(formatOpt("")         + "  of the line you want to extract");
      System.out.println(formatOpt(OPT_SSL) + ": Put this option to 1 to enable SSL");
      System.out.println(formatOpt(OPT_SSL_VERSION) + ": SSL protocol version SSL|SSLv3|TLS|TLSv1 (Default value is TLS)");
      System.out.println(formatOpt(OPT_TRUSTSTORE_TYPE) + ": The truststore type");
      System.out.println(formatOpt(OPT_TRUSTSTORE_PATH) + ": The truststore full path");
      System.out.println(formatOpt(OPT_TRUSTSTORE_PWD) + ": The truststore password");
  }
  

  private void displayUsageSendBuffer(String prefix)
  {
    if (prefix != null)
      System.out.println(prefix);
      System.out.println("Usage : ");
      System.out.println("UAMain " + OPT_SENDBUFFER + " [option _1 option_value_1] ... [option_n option_value_n]");
      System.out.println("List of options :");
      System.out.println(formatOpt(OPT_HOST) + ": Sentinel server host (Default value is " + DEFAULT_HOST + ")");
      System.out.println(formatOpt(OPT_PORT) + ": Sentinel server port (Default value is " + DEFAULT_PORT + ")");
      System.out.println(formatOpt(OPT_CHARSET) + ": Charset to send message");
      System.out.println(formatOpt(OPT_CIRCULAR_BUFFER_FILE) + ": Full path of the circular buffer file name that contains the messages <MANDATORY>");
      System.out.println(formatOpt(OPT_SSL) + ": Put this option to 1 to enable SSL");
      System.out.println(formatOpt(OPT_SSL_VERSION) + ": SSL protocol version SSL|SSLv3|TLS|TLSv1 (Default value is TLS)");
      System.out.println(formatOpt(OPT_TRUSTSTORE_TYPE) + ": The truststore type");
      System.out.println(formatOpt(OPT_TRUSTSTORE_PATH) + ": The truststore full path");
      System.out.println(formatOpt(OPT_TRUSTSTORE_PWD) + ": The truststore password");
  }
	
	/**
	 * To send a message 
	 * @param trkMsgEvent the Event or the cycle link to send
	 */
	private void sendMessage(TrkMessageUA trkMsgEvent)	throws Exception 	{
		// Any code other than UA_NOERROR becomes an exception, which ends the current send loop
		// and propagates up to launch, where it is printed.
		int ret = apiUA.sendMessage(trkMsgEvent);
		if (ret != TrkApiUA.UA_NOERROR)
			throw new Exception("ERROR sending message, the Universal Agent return error code " + ret + "!");
	}
	
	/**
	 * To replace all random expressions by their values
	 * @param val
	 */
	private String replaceAllRandomValues(String val)
	{
	  // Each configured index is checked in turn, and a record is fetched only when the text holds
	  // that index's token; one record is fetched per index and call and passed to
	  // StringUtil.replaceAll for that token.
	  if (mapRandomFiles.size() > 0)
	  {
	    Set<Integer> thekeys = mapRandomFiles.keySet();
      Iterator<Integer> iter = thekeys.iterator();
      while (iter.hasNext())
      {
        try {
          int index = iter.next();
          // For index 2 the token searched is the literal text ($random2), parentheses and dollar
          // sign included.
          String opt = "($random" + index + ")";
          if (val.indexOf(opt) != -1)
          {
            val = StringUtil.replaceAll(val, opt, RandomRecordRetriever.getRandomRecord(mapRandomFiles.get(index).getFullFilePath(), mapRandomFiles.get(index).getExpression()));
          }
        } catch (Exception e) {
          // A failure for one index is reported and skipped, leaving its token in the text, and
          // the remaining indexes are still processed.
          System.out.println("Error replacing value: " + e.getMessage());
          System.out.println("Ignore it!");
        }
      }
	  }
	  return val;
	}
	
	/**
	 * To create the Event for the event attributes values list
	 * @param var
	 * @return
	 */
	private TrkMessageUAEvent createEvent(int var){
		TrkMessageUAEvent evt = new TrkMessageUAEvent(apiUA, objname, objver);

		// Random tokens are filled on the whole event string before it is split, so a record
		// containing the separator or an '=' changes how the pairs split.
		String myevent = replaceAllRandomValues(event);
		
		// String.split treats the separator as a regular expression, so a separator such as | or .
		// must be escaped to act literally.
		String[] listAttributesValues = myevent.split(separator);
		for(int i=0; i < listAttributesValues.length; i++){
		  String[] attrValue = listAttributesValues[i].split("=");
		  // Only entries that split into exactly two parts are kept, so 'a=b=c' and 'a=' are
		  // dropped silently. Example with var 4: status=ok;count=($var) gives status=ok and
		  // count=4.
		  if (attrValue.length == 2){
		    String val = attrValue[1];
		    // Both spellings of the loop token are replaced, after the random tokens and only
		    // inside values, never in attribute names.
		    val = StringUtil.replaceAll(val, "($var)", ""+var);
		    val = StringUtil.replaceAll(val, "($VAR)", ""+var);
		    evt.setAttribute(attrValue[0], val);
		  }
		}
		
		return evt;
	}
	
	/**
	 * To read the events file
	 * @param reader
	 * @param var
	 * @throws Exception
	 */
	private void readBuffer(BufferedReader reader, int var) throws Exception {
		// The first line lists attribute names, split with the same separator; it is read again on
		// every loop pass because sendEventFile reopens the file each time.
		String firstLine = reader.readLine();
		if ((firstLine != null) && (firstLine.length()>0)){
			String[] listAttributes = firstLine.split(separator);
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Empty lines are skipped without sending anything.
				if (line.length()>0){
					// Here the loop tokens are filled before the random tokens, the reverse of
					// createEvent, and across the whole line, so they also apply to the values.
					line = StringUtil.replaceAll(line, "($var)", ""+var);
		      line = StringUtil.replaceAll(line, "($VAR)", ""+var);
		      
		      //Replace the random values from files
		      line = replaceAllRandomValues(line);
		      
		      
					
					// Values map to attribute names by position in the line.
					String[] listValues = line.split(separator);
					if (listValues.length <=listAttributes.length){
						TrkMessageUAEvent trkMsgEvent = new TrkMessageUAEvent(apiUA, objname, objver);
						for (int i = 0; i < listValues.length; i++) {
							String attrkey = listAttributes[i];
							String attrvalue = listValues[i];
							if (!attrvalue.equalsIgnoreCase("($null)"))
							  trkMsgEvent.setAttribute(attrkey, attrvalue);
						}
						// One message per data line; a send error stops both the file and the
						// loop.
						sendMessage(trkMsgEvent);

						
					}
				}
			}
		}
		else
		{
			throw new Exception("ERROR : First line is empty, add attribute names !");
		}
	}


	/**
	 * To send a cycle link
	 */
	public void sendCycleLink() throws Exception{
		// Links cycleid of objname to cycleid2 of objname2; when reached through main,
		// checkOptionsSendLink has already exited unless all four were given.
		TrkMessageUALink link = new TrkMessageUALink(apiUA, objname, cycleid, objname2, cycleid2);
		sendMessage(link);
	}

	
	/**
	 * to send events described in a input file
	 * @throws Exception the exception thrown at reading the input file or sending the event
	 */
	private void sendEventFile() throws Exception{
		if (eventFile != null) {
		  BufferedReader br = null;
		  FileInputStream fis = null;
		  InputStreamReader isr = null;

		  // Existence is checked once before the loop, so a missing file fails before any message
		  // is sent.
		  File file = new File(eventFile);
		  if (!file.exists()){
		    String errorMsg = "ERROR : File "+ eventFile+" doesn't exist !";
		    throw new Exception(errorMsg);
		  }
		  
			try {
				// Each loop value rereads the whole file from the start: a file of N valid data
				// lines with loop 1;1;3 sends 3×N messages.
				for(int var = loopBegin; var <= loopEnd; var+=loopIncr){
					fis = new FileInputStream(eventFile);
					// The file is decoded as UTF-8 whatever -charset says; the charset value is
					// only passed to the agent in initUA.
					isr = new InputStreamReader(fis, "UTF-8");
					br = new BufferedReader(isr);
					// With debug above 0, progress is printed when the loop value is a multiple of
					// 1000, such as 0, 1000 or 2000.
					if ((debug > 0) && ((var % 1000) == 0))
						System.out.println(var);
					readBuffer(br, var);
					// The file is reopened on each iteration, so close it now
					br.close();
					br = null;
					isr = null;
					fis = null;
				}
			} catch(Exception e){
				throw e;
			} finally {
				// Streams left open by an exception in the middle of a pass are closed here; after
				// a complete pass they were already closed and set to null.
				if (br != null)
	        br.close();
				if (isr != null)
	        isr.close();
				if (fis != null)
	        fis.close();
			}
		}
	}

	/**
	 * to send events with the event attributes values
	 * @throws Exception the exception thrown at sendind the event
	 */
	private void sendEvent() throws Exception{
	  // A fresh event is built for each loop value, so random tokens are filled again on every
	  // pass.
	  for(int var = loopBegin; var <= loopEnd; var+=loopIncr){
      if ((debug > 0) && ((var % 1000) == 0))
        System.out.println(var);
      TrkMessageUAEvent trkMsgEvent = createEvent(var);
      sendMessage(trkMsgEvent);
	  }
	}

	/**
	 * to initialize the Universal Agent
	 * @throws Exception
	 */
	public void initUA() throws Exception{
		// The charset constructor is used only when a charset was set.
		if (charset != null)
			apiUA = new TrkApiUA(host, port, charset);
		else
			apiUA = new TrkApiUA(host, port);
		if (sleepTime > 0)
	    apiUA.setSleepTime(sleepTime);
		if (isSSL){
		  // sslVersion starts as TLS, so it is passed on unless a caller set it to null.
		  if (sslVersion != null)
		    apiUA.setSSLProtocolVersion(sslVersion);
		  // The truststore type alone picks the branch: checkSSLOptionNotMissing has required all
		  // three truststore options or none, and with none the agent's enableSSLOnWindows is
		  // called instead.
		  if (trustStoreType != null)
		    apiUA.enableSSL(trustStoreType, trustStorePath, trustStorePwd);
		  else
		    this.apiUA.enableSSLOnWindows();
		}
		if (cbfFile != null)
		{
      // A return of UA_ERROR is the only failure checked here. For sendbuffer the length is 0, because
      // the existing file is reused.
      if (apiUA.setOverflowFile(cbfFile, this.cbfFileLength) == TrkApiUA.UA_ERROR)
        throw new Exception("Error setting the overflow file!");
		}
	}

	/**
	 * To check if the circular buffer file is empty or not, if not wait while the file is empty
	 * @throws Exception
	 */
	public void checkCircularBuffer() throws Exception
	{
    // Without a buffer file there is nothing to wait for, so the method returns at once.
    if (cbfFile != null){
      boolean rc = false;

      // Polls the agent once a second until it reports the overflow file empty, with no time
      // limit; for sendbuffer this wait is the only step between initUA and stopUA.
      while (rc == false){
        rc = apiUA.isOvfFileEmpty();
        try{
          if (rc == false)
            Thread.sleep(1000);
        } catch (Exception e){
          throw e;
        }
      }
    }	  
	}
	
	/**
	 * To stop the Universal Agent
	 * @throws Exception
	 */
	public void stopUA() throws Exception{
	  // Does nothing when initUA never ran.
	  if (apiUA != null)
	    apiUA.stopUA();
	}

	/**
	 * To get the number of messages that are not sent
	 * @return
	 */
	public long getPendingMessagesCount()
	{
	  // -1 signals that no agent exists yet or that no buffer file is configured.
	  long ret = -1;
	  if ((apiUA != null) && (cbfFile != null))
	    ret = apiUA.getPendingMessagesCount();
	  return ret;
	}
	
	/**
	 * Get the SSL version
	 * @return
	 */
	public String getSslVersion() {
    return sslVersion;
  }

  /**
   * Set the  SSL version
   * @param sslVersion
   */
  public void setSslVersion(String sslVersion) {
    this.sslVersion = sslVersion;
  }

  /**
   * Get truststore type
   * @return
   */
  public String getTrustStoreType() {
    return trustStoreType;
  }

  /**
   * Set truststore type
   * @param trustStoreType
   */
  public void setTrustStoreType(String trustStoreType) {
    this.trustStoreType = trustStoreType;
  }

  /**
   * Get truststore path
   * @return
   */
  public String getTrustStorePath() {
    return trustStorePath;
  }

  /**
   * Set truststore path
   * @param trustStorePath
   */
  public void setTrustStorePath(String trustStorePath) {
    this.trustStorePath = trustStorePath;
  }

  /**
   * Get truststore pwd
   * @return
   */
  public String getTrustStorePwd() {
    return trustStorePwd;
  }

  /**
   * Set truststore pwd
   * @param trustStorePwd
   */
  public void setTrustStorePwd(String trustStorePwd) {
    this.trustStorePwd = trustStorePwd;
  }

  /**Circular buffer file name
	 * @return
	 */
	public String getCbfFile() {
    return cbfFile;
  }

  /**
   * To set the circular buffer file name
   * @param cbfFile
   */
  public void setCbfFile(String cbfFile) {
    this.cbfFile = cbfFile;
  }

  /**
   * To get the circular buffer file length
   * @return
   */
  public int getCbfFileLength() {
    return cbfFileLength;
  }

  /**
   * To set the circular buffer file length
   * @param cbfFileLength
   */
  public void setCbfFileLength(int cbfFileLength) {
    this.cbfFileLength = cbfFileLength;
  }

  /**
	 * To get the charset used to send messages
	 * @return
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * To set the charset used to send messages 
	 * @param charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * To get the input events file path
	 * @return
	 */
	public String getEventFile() {
		return eventFile;
	}

	/**
	 * To set the input events file path
	 * @param eventFile
	 */
	public void setEventFile(String eventFile) {
		this.eventFile = eventFile;
	}

	/**
	 * To get the host server
	 * @return
	 */
	public String getHost() {
		return host;
	}

	/**
	 * To set the host server 
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * To get the number of retries to send a message
	 * @return
	 */
	public int getNbretry() {
		return nbretry;
	}

	/**
	 * To set the number of retries to send a message
	 * @param nbretry
	 */
	public void setNbretry(int nbretry) {
		this.nbretry = nbretry;
	}

	/**
	 * To get the object name
	 * @return
	 */
	public String getObjname() {
		return objname;
	}

	/**
	 * To set the object name
	 * @param objname
	 */
	public void setObjname(String objname) {
		this.objname = objname;
	}

	/**
	 * To get the object version
	 * @return
	 */
	public String getObjver() {
		return objver;
	}

	/**
	 * To set the object version
	 * @param objver
	 */
	public void setObjver(String objver) {
		this.objver = objver;
	}

	/**
	 * To get the port of the host server
	 * @return
	 */
	public String getPort() {
		return port;
	}

	/**
	 * To change the port of the host server 
	 * @param port
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * To set the debug level
	 * @param debug
	 */
	public void setDebug(int debug) {
		this.debug = debug;
	}

	/**
	 * To get the debug level
	 * @return
	 */
	public int getDebug() {
		return debug;
	}

	/**
	 * To set the separator used in the attribute values
	 * @param separator
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/**
	 * To get the separator used in the attribute values
	 * @return
	 */
	public String getSeparator() {
		return separator;
	}
	
	/**
	 * To enable the SSL for send messages 
	 */
	public void enableSSL()
	{
	  // Only sets the flag, which initUA and checkSSLOptionNotMissing read; an agent already
	  // created is not changed by it.
	  isSSL = true;
	}

	/**
	 * To get the sleep time of the Universal Agent
	 * @return
	 */
	public int getSleepTime() {
		return sleepTime;
	}

	/**
	 * To change the sleep time of the Universal Agent
	 * @param sleepTime
	 */
	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	/**
	 * Forwards to the agent and does nothing before initUA.
	 */
	public void consumerStopSending()
	{
	  if (apiUA != null)
	    apiUA.consumerStopSending();
	}

	/*
	 * Set the number of times that a message is sent.
	 */
	public void setLoop(String loop) {
	  // Expects begin;increment;end and always splits on ';', whatever -sep is. Example: 1;2;7
	  // gives loop values 1, 3, 5 and 7. The fields are assigned only after all three numbers
	  // parse, so a bad or incomplete value keeps the previous loop settings without any message.
	  String[] tab = loop.split(";");
	  if (tab.length == 3){
	    try{
        int begin = Integer.parseInt(tab[0]);
        int incr = Integer.parseInt(tab[1]);
        int end = Integer.parseInt(tab[2]);
        loopBegin = begin;
        loopEnd = end;
        loopIncr = incr;
	    }catch (Exception e){}
	  }
  }

	/**
	 * A null option prints the usage for the current operation under an error line and ends the
	 * process with status 1.
	 */
	private void checkOptionNotMissing(String option)
	{
	  if (option == null)
	  {
	    displayUsage("ERROR : Missing mandatory option!");
	    System.exit(1);
	  }
	}
	
	private void checkSSLOptionNotMissing()
	{
	  // Accepted combinations are SSL off with no truststore options, SSL on with none (the
	  // Windows store in initUA), or SSL on with all three; any partial set, or truststore options
	  // without -ssl, exits with status 1.
	  if ((isSSL == true) && (trustStoreType == null) && (trustStorePath == null) && (trustStorePwd == null))
	    return;
	  if (((isSSL == false) && ((trustStoreType != null) || (trustStorePath != null) || (trustStorePwd != null))) || (isSSL == true) && ((trustStoreType == null) || (trustStorePath == null) || (trustStorePwd == null)))
	  {
      displayUsage("ERROR : Bad SSL options!");
      System.exit(1);
     }
	}

	/**
	 * Creates the entry on first use and otherwise updates only the path, keeping an expression
	 * already set for the same index.
	 */
	private void setRandomFilePropertiesFullFilePath(int index, String fullFilePath)
	{
	  RandomFileProperties fileProperties = mapRandomFiles.get(index);
	  if (fileProperties == null)
	  {
	    fileProperties = new RandomFileProperties();
	    fileProperties.setFullFilePath(fullFilePath);
      mapRandomFiles.put(index, fileProperties);
	  }
	  else
	    fileProperties.setFullFilePath(fullFilePath);
	}

	/**
	 * Mirrors setRandomFilePropertiesFullFilePath, so a path set earlier for the same index is
	 * kept.
	 */
	private void setRandomFilePropertiesExpression(int index, String expression)
	{
    RandomFileProperties fileProperties = mapRandomFiles.get(index);
    if (fileProperties == null)
    {
      fileProperties = new RandomFileProperties();
      fileProperties.setExpression(expression);
      mapRandomFiles.put(index, fileProperties);
    }
    else
      fileProperties.setExpression(expression);    
	}
	
	/**
	 * Pairs the file to draw a random record from with an optional expression;
	 * replaceAllRandomValues passes both to RandomRecordRetriever.
	 */
	private class RandomFileProperties
	{
	  private String fullFilePath = null;
	  private String expression = null;
	  
    public String getExpression(){
      return expression;
    }
    public void setExpression(String expression){
      this.expression = expression;
    }
    public String getFullFilePath(){
      return fullFilePath;
    }
    public void setFullFilePath(String fullFilePath){
      this.fullFilePath = fullFilePath;
    }
	}

	private void checkOptionsSendEvent(String[] args){
		
		// Index 0 holds the operation word, so parsing starts at 1, and every recognized option
		// advances by two.
		int i=1;
		while (i<args.length){
			if (args[i].equalsIgnoreCase(OPT_HOST) && (i+1<args.length)){
				setHost(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_PORT) && (i+1<args.length)){
				setPort(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_CHARSET) && (i+1<args.length)){
				setCharset(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_OBJ_NAME) && (i+1<args.length)){
				setObjname(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_OBJ_VER) && (i+1<args.length)){
				setObjver(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_CIRCULAR_BUFFER_FILE) && (i+1<args.length)){
			  setCbfFile(args[i+1]);
			  i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_CIRCULAR_BUFFER_FILE_LENGTH) && (i+1<args.length)){
			  try{
			    // A non-numeric length is ignored and the previous length is kept.
			    setCbfFileLength(Integer.parseInt(args[i+1]));
			  }catch (Exception e){}
        i+=2;
      }
			else if (args[i].equalsIgnoreCase(OPT_EVENT_FILE_ATTR_VALUE) && (i+1<args.length)){
				setEventFile(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_EVENT_ATTR_VALUE) && (i+1<args.length)){
				setEvent(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_DEBUG_LEVEL) && (i+1<args.length)){
				// Unlike the length, a non-numeric debug level is not caught, so its
				// NumberFormatException propagates out of main.
				setDebug(Integer.parseInt(args[i+1]));
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_ATTR_SEPARATOR) && (i+1<args.length)){
				setSeparator(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_LOOP) && (i+1<args.length)){
			  setLoop(args[i+1]);
			  i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_SSL) && (i+1<args.length)){
			  enableSSL();
			  i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_SSL_VERSION) && (i+1<args.length)){
        setSslVersion(args[i+1]);
        i+=2;
      }
			else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_TYPE) && (i+1<args.length)){
        setTrustStoreType(args[i+1]);
        i+=2;
      }
			else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_PATH) && (i+1<args.length)){
        setTrustStorePath(args[i+1]);
        i+=2;
      }
			else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_PWD) && (i+1<args.length)){
        setTrustStorePwd(args[i+1]);
        i+=2;
      }
			else if ((args[i].startsWith(OPT_RANDOM)) && (i+1<args.length) && (args[i].length() > OPT_RANDOM.length())){
        try{
          int index = Integer.parseInt(args[i].substring(OPT_RANDOM.length()));
          setRandomFilePropertiesFullFilePath(index, args[i+1]);
        }catch (Exception e){}
        i+=2;
      }
      else if ((args[i].startsWith(OPT_EXPRESSION)) && (i+1<args.length) && (args[i].length() > OPT_EXPRESSION.length())){
        try{
          int index = Integer.parseInt(args[i].substring(OPT_EXPRESSION.length()));
          setRandomFilePropertiesExpression(index, args[i+1]);
        }catch (Exception e){}
        i+=2;
      }
			else{
        // An unmatched option that is the last argument is reported as bad arguments, any other as
        // unknown; in both cases the process exits with status 1.
        if (i+1 == args.length)
          displayUsage("ERROR : Bad arguments !");
        else
          displayUsage("ERROR : Unknown option '" + args[i] + "'!");
			  System.exit(1);
			}
		}
		// Only -obj is required here; with neither -event nor -efile, sendEvents sends nothing.
		checkOptionNotMissing(getObjname());
    checkSSLOptionNotMissing();
	}

	/**
	 * Same scheme as the sendevent parser but without the event, loop and random options, which
	 * are rejected here as unknown.
	 */
	private void checkOptionsSendLink(String[] args){
		int i=1;
		while (i<args.length){
			if (args[i].equalsIgnoreCase(OPT_HOST) && (i+1<args.length)){
				setHost(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_PORT) && (i+1<args.length)){
				setPort(args[i+1]);
				i+=2;

			}
			else if (args[i].equalsIgnoreCase(OPT_CHARSET) && (i+1<args.length)){
				setCharset(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_OBJ_NAME) && (i+1<args.length)){
				setObjname(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_CIRCULAR_BUFFER_FILE) && (i+1<args.length)){
        setCbfFile(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_CIRCULAR_BUFFER_FILE_LENGTH) && (i+1<args.length)){
        try{
          setCbfFileLength(Integer.parseInt(args[i+1]));
        }catch (Exception e){}
        i+=2;
      }
			else if (args[i].equalsIgnoreCase(OPT_DEBUG_LEVEL) && (i+1<args.length)){
				setDebug(Integer.parseInt(args[i+1]));
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_OBJ_CYCLEID) && (i+1<args.length)){
				setCycleid(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_OBJ_NAME_2) && (i+1<args.length)){
				setObjname2(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase(OPT_OBJ_CYCLEID_2) && (i+1<args.length)){
				setCycleid2(args[i+1]);
				i+=2;
			}
      else if (args[i].equalsIgnoreCase(OPT_SSL) && (i+1<args.length)){
        enableSSL();
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_SSL_VERSION) && (i+1<args.length)){
        setSslVersion(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_TYPE) && (i+1<args.length)){
        setTrustStoreType(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_PATH) && (i+1<args.length)){
        setTrustStorePath(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_PWD) && (i+1<args.length)){
        setTrustStorePwd(args[i+1]);
        i+=2;
      }
			else{
         if (i+1 == args.length)
           displayUsage("ERROR : Bad arguments !");
         else
	         displayUsage("ERROR : Unknown option '" + args[i] + "'!");
			     System.exit(1);
			}
		}
		// All four link identifiers are required; the first missing one ends the process.
		checkOptionNotMissing(getObjname());
		checkOptionNotMissing(getCycleid());
	  checkOptionNotMissing(getObjname2());
	  checkOptionNotMissing(getCycleid2());
	  checkSSLOptionNotMissing();
	}
	
	/**
	 * To copy the circular buffer file to avoid the lock on this file
	 */
	private void copyCircularBufferFile()
	{
	  // Exits with status 1 if the given buffer file is missing.
	  File f = new File(getCbfFile());
	  if (!f.exists()){
      displayUsage("Circular buffer file '" + getCbfFile() + "' doesn't exist!");
      System.exit(1);}
	  try{
	    File f2 = null;
	    int i =0;
	    // Takes the first free name among copy0.dat, copy1.dat and so on in the working directory:
	    // with copy0.dat and copy1.dat present, copy2.dat is used.
	    while(true)
	    {
	      this.cbfCopyFile = "copy" + i + ".dat";
	      f2 = new File(this.cbfCopyFile);
	      if (!f2.exists())
	      {
	        FileUtilities.copy(f, f2);
	        // From here on cbfFile names the copy, so initUA hands the copy, not the original
	        // file, to the agent.
	        setCbfFile(cbfCopyFile);
	        return;
	      }
	      i ++;
	    }
	  }catch (Exception e)
	  {
	    displayUsage("Error during the copy of the circular buffer file: " + e.getMessage());
      System.exit(1);
	  }
	}
	
	/**
	 * Accepts only connection, buffer file, debug and SSL options; -lengthcbf is rejected as
	 * unknown here.
	 */
	private void checkOptionsSendBuffer(String[] args){
    int i=1;
    while (i<args.length){
      if (args[i].equalsIgnoreCase(OPT_HOST) && (i+1<args.length)){
        setHost(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_PORT) && (i+1<args.length)){
        setPort(args[i+1]);
        i+=2;

      }
      else if (args[i].equalsIgnoreCase(OPT_CHARSET) && (i+1<args.length)){
        setCharset(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_CIRCULAR_BUFFER_FILE) && (i+1<args.length)){
        setCbfFile(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_DEBUG_LEVEL) && (i+1<args.length)){
        setDebug(Integer.parseInt(args[i+1]));
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_SSL) && (i+1<args.length)){
        enableSSL();
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_SSL_VERSION) && (i+1<args.length)){
        setSslVersion(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_TYPE) && (i+1<args.length)){
        setTrustStoreType(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_PATH) && (i+1<args.length)){
        setTrustStorePath(args[i+1]);
        i+=2;
      }
      else if (args[i].equalsIgnoreCase(OPT_TRUSTSTORE_PWD) && (i+1<args.length)){
        setTrustStorePwd(args[i+1]);
        i+=2;
      }
      else{
         if (i+1 == args.length)
           displayUsage("ERROR : Bad arguments !");
         else
           displayUsage("ERROR : Unknown option '" + args[i] + "'!");
           System.exit(1);
      }
    }
    // Must come before the copy, because copyCircularBufferFile builds a File from this path.
    checkOptionNotMissing(getCbfFile());
    copyCircularBufferFile();
    //No circular buffer file because just use the file already existing
    setCbfFileLength(0);
    checkSSLOptionNotMissing();
  }
	
	private void removeBufferCopy()
	{
	  // Only the sendbuffer path sets cbfCopyFile, so for the other operations nothing is deleted.
	  if (this.cbfCopyFile != null)
	  {
	    File f = new File(this.cbfCopyFile);
	    if (f.exists())
	      f.delete();
	  }
	}

	public void checkOptions(String[] args){
	  // setOperation must have recognized the operation first; otherwise this throws
	  // IllegalArgumentException.
	  switch (this.operation) {
        case SENDEVENT:
          checkOptionsSendEvent(args);
          break;
        case SENDLINK:
            checkOptionsSendLink(args);
          break;
        case SENDBUFFER:
          checkOptionsSendBuffer(args);
          break;
        default:
          throw new IllegalArgumentException("check Options: unknown operation");
      }
	}

	public String getCycleid() {
		return cycleid;
	}

	public void setCycleid(String cycleid) {
		this.cycleid = cycleid;
	}

	public String getCycleid2() {
		return cycleid2;
	}

	public void setCycleid2(String cycleid2) {
		this.cycleid2 = cycleid2;
	}

	public String getObjname2() {
		return objname2;
	}

	public void setObjname2(String objname2) {
		this.objname2 = objname2;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	/**
	 * Send the events from the events file and from the event attributes values
	 * @throws Exception
	 */
	public void sendEvents() throws Exception{
	  // Both sources may be given; the file's events are sent first, then the -event ones, each
	  // with its own pass over the loop values.
	  if (eventFile != null)
	    sendEventFile();
	  if (event != null)
	    sendEvent();
	}

	public void setOperation(String argument){
	  // An unrecognized word leaves the operation unchanged, which is UNKNOWN on a fresh instance.
	  if (argument.equalsIgnoreCase(OPT_SENDEVENT))
	    this.operation = Operations.SENDEVENT;
	  if (argument.equalsIgnoreCase(OPT_SENDLINK))
      this.operation = Operations.SENDLINK;
	  if (argument.equalsIgnoreCase(OPT_SENDBUFFER))
      this.operation = Operations.SENDBUFFER;
	}
	
	public Operations getOperation()
	{
	  return this.operation;
	}

	public boolean unknownOperation()
	{
	  return (this.operation == Operations.UNKNOWN);
	}
	
	/**
	 * Runs the agent through its whole life: initUA builds it, the operation sends,
	 * checkCircularBuffer waits for the overflow file to empty, and stopUA shuts it down.
	 */
	public void launch()
	{
	  try {
      initUA();
      switch (this.operation) {
        case SENDEVENT:
          sendEvents();
          checkCircularBuffer();
          break;
        case SENDLINK:
          sendCycleLink();
          checkCircularBuffer();
          break;
        case SENDBUFFER :
          checkCircularBuffer();
          break;
        default:
          throw new IllegalArgumentException("launch: unknown operation");
       }
      stopUA();
    } catch (Exception e) {
      // Errors from any step are printed here and not passed on to main.
      e.printStackTrace();
    } finally {
    	// Runs on success and failure alike, so the sendbuffer copy is removed either way.
    	removeBufferCopy();
      if (debug > 0)
        System.out.println("Finished");
    }
	}
	
	public static void main(String[] args) {
		UAMain uaMain = new UAMain();

		// With no arguments the main usage is printed and the process exits with status 0.
		if (args.length == 0){
		  uaMain.displayUsage();
			System.exit(0);
		}

		uaMain.setOperation(args[0]);
		
		// A lone operation word or an unknown first argument prints usage and exits with status 0;
		// for a known operation the usage is that operation's, so 'sendlink' alone shows the
		// sendlink options.
		if ((args.length == 1) || ((args.length >= 1) && (uaMain.unknownOperation())))
		{
		  uaMain.displayUsage();
		  System.exit(0);
		}

		uaMain.checkOptions(args);
	
		uaMain.launch();
	}
}
