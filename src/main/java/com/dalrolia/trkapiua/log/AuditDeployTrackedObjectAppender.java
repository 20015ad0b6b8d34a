package com.dalrolia.trkapiua.log;

import com.dalrolia.common.core.connection.InetUtil;
import com.dalrolia.common.core.util.log.DeployConversionPattern;
import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUAEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender for log4j sending audit events to the <b>DEPLOYMENT</b> trackedobject type.
 * <br>
 * List of possible parameters :
 * <ul>
 * <li>host : Sentinel host<br>
 * <b>Optional</b><br>
 * Default value : localhost
 * </li>
 * <li>port : Sentinel port<br>
 * <b>Optional</b><br>
 * Default value : 1305
 * </li>
 * <li>buffer : Buffer file<br>
 * <b>Optional</b><br>
 * Default value : none
 * </li>
 * <li>bufferSize : Buffer threshold size<br>
 * <b>Optional</b><br>
 * Default value : 50
 * </li>
 * <li>charset : charset of encoding<br>
 * <b>Optional</b><br>
 * Default value : none (default charset used)
 * </li>
 * <li>ssl : Boolean to activate ssl connection<br>
 * <b>Optional</b><br>
 * Default value : false
 * </li>
 * <li>trustStoreProviderType : type of trustore ("WIN-XX" [if NSF], or JKS or PKCS12).
 *
 * Parameter is used only if "ssl" option is activated<br>
 * trustStoreFullPath and trustStorePwd must be defined for this option<br>
 * <b>Optional</b><br>
 * Default value : none
 * </li>
 * <li>trustStoreFullPath : full path of the trustStore file<br>
 * trustStoreProviderType and trustStorePwd must be defined for this option<br>
 * <b>Optional</b><br>
 * Default value : none
 * </li>
 * <li>trustStorePwd : password of the trustStore file<br>
 * trustStoreProviderType and trustStoreFullPath must be defined for this option<br>
 * <b>Optional</b><br>
 * Default value : none
 * </li>
 *
 * </ul>
 */
public class AuditDeployTrackedObjectAppender extends AppenderSkeleton implements DeployConversionPattern {
	/* CONSTANTS */
	private static final String TO_NAME = "DEPLOYMENT";
	private static final String TO_VERSION = "1";
	private static final String DEFAULT_BUFFER_FILE = "OVFAUDITDEPLOY";

	private static final String ATTRIBUTE_APPLICATION = "ProductName";
	private static final String ATTRIBUTE_CYCLEID = "CycleId";
	private static final String ATTRIBUTE_USER = "AuditDeployUser";
	private static final String ATTRIBUTE_TYPE = "AuditDeployObjectType";
	private static final String ATTRIBUTE_OBJECT = "AuditDeployObjectName";
	private static final String ATTRIBUTE_ACTION = "AuditDeployAction";
	private static final String ATTRIBUTE_DETAILS = "AuditDeployDetail";
	private static final String ATTRIBUTE_STATUS = "AuditDeployStatus";
	private static final String ATTRIBUTE_DATE = "AuditDeployObjectDate";
	private static final String ATTRIBUTE_APPLICATIONID = "AuditDeployApplicationId";
	private static final String ATTRIBUTE_MISC = "AuditDeployMisc";

	private static final String ATTRIBUTE_EVENT_DATE = "EVENTDATE";
	private static final String ATTRIBUTE_EVENT_TIME = "EVENTTIME";

	private static final int UA_CONSUMER_SLEEP_TIME = 500;

	/* MEMBERS */
	private String host = "localhost";
	private String port = "1305";
	private String buffer = null;
	private int bufferSize = 50;
	private String charset = null;
	/**
	 * Static, so all instances of this class share one UA. The first instance to log an event
	 * creates it with its own host, port, charset, SSL and buffer settings, and later instances
	 * reuse it until one of them is closed.
	 */
	private static TrkApiUA apiUa = null;
	/**
	 * Static like the UA it belongs to: reused for every event of every instance, and built only
	 * in initUA, after the UA.
	 */
	private static TrkMessageUAEvent messageUA = null;

	private boolean isSSLActivated = false;
	private String trustStoreProviderType = null;
	private String trustStoreFullPath = null;
	private String trustStorePwd = null;
    private String protocolVersion = null;


	/**
	 * Get TrkApiUA object initialized with the appender.
	 * @return TrkApiUA object
	 */
	public static TrkApiUA getUA() {
		// Returns null until some instance of this appender has handled its first event, and
		// again from the close of one until the next event.
		return apiUa;
	}

	/**
	 * set the sentinel hostname.
	 * @param hostName Sentinel hostname or IP address
	 */
	public void setHost(final String hostName) {
		this.host = hostName;
	}

	/**
	 * return the sentinel hostname.
	 * @return the sentinel hostname
	 */

	public String getHost() {
		return this.host;
	}

	/**
	 * set the sentinel port
	 * @param port sentinel port in string format
	 */
	public void setPort(final String port) {
		this.port = port;
	}

	/**
	 * return the sentinel port
	 * @return the port in String format
	 */
	public String getPort() {
		return this.port;
	}

	/**
	 * set the overflow buffer filename
	 * @param buffer overflow buffer filename
	 */
	public void setBuffer(final String buffer) {

		try {
			// A directory gets DEFAULT_BUFFER_FILE appended, so "/var/tmp" becomes
			// "/var/tmp/OVFAUDITDEPLOY". The name differs from the SERVERLOG appender's, so both
			// appenders can point at the same directory.
			File file = (new File(buffer)).getCanonicalFile();
		    if(file.isDirectory()) {
		    	file = new File(file.getAbsolutePath() + "/" + DEFAULT_BUFFER_FILE);
		    }

		    this.buffer = file.getCanonicalPath();
		}catch(IOException ex) {
			// The previous value is kept. With the default, no overflow file is configured.
			LogLog.error("Invalid buffer file : " + buffer);
		}

	}

	/**
	 * get the overflow buffer filename
	 * @return overflow buffer filename
	 */
	public String getBuffer() {
		return this.buffer;
	}

	/**
	 * set the overflow buffer threshold size
	 * @param bufferSize overflow buffer threshold size
	 */
	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * get the overflow buffer threshold size
	 * @return overflow buffer threshold size
	 */
	public int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * set the charset of events (default charset used otherwise)
	 * @param charset charset of events
	 */
	public void setCharset(String charset) {

		// Only the name is stored. initUA passes it to TrkApiUA; while it is null, the constructor
		// without a charset is used.
		Charset cs = null;
		try {
			cs = Charset.forName(charset);
		} catch (IllegalArgumentException e) {
			// an unknown or malformed name: cs stays null
		}

		if(cs != null) {
			this.charset = charset;
		}else {
			LogLog.error("Invalid charset string : " + charset);
		}
	}

	/**
	 * return the charset used to convert events (default charset used if null)
	 * @return the charset used to convert events (default charset used if null)
	 */
	public String getCharset() {
		return this.charset;
	}


	/**
	 * Nothing is set up here. The UA is created on the first event, after log4j has called every
	 * setter.
	 */
	@Override
	public void activateOptions() {
	}

	/**
	 * Boolean to activate ssl connection<br>
	 * @param ssl boolean isSSLActivated
	 */
	public void setSsl(boolean ssl) {
		this.isSSLActivated = ssl;
	}

	/**
	 * Get isSSLActivated boolean
	 * @return boolean isSSLActivated
	 */
	public boolean isSSLActivated() {
		return this.isSSLActivated;
	}

	/**
	 * Type of trustore ("WIN-XX" [if NSF], or JKS or PKCS12).
	 * trustStoreFullPath and trustStorePwd must be defined for this option
	 * @param trustStoreProviderType type of trustore
	 */
	public void setTrustStoreProviderType(String trustStoreProviderType) {
		this.trustStoreProviderType = trustStoreProviderType;
	}


	/**
	 * Full path of the trustStore file
	 * trustStoreProviderType and trustStorePwd must be defined for this option
	 * @param trustStoreFullPath full path of the trustStore file
	 */
	public void setTrustStoreFullPath(String trustStoreFullPath) {
		this.trustStoreFullPath = trustStoreFullPath;
	}

	/**
	 * Password of the trustStore file
	 * trustStoreProviderType and trustStoreFullPath must be defined for this option
	 * @param trustStorePwd password of the trustStore file
	 */
	public void setTrustStorePwd(String trustStorePwd) {
		this.trustStorePwd = trustStorePwd;
	}

    /**
     * set the ssl protocol version
     * @param protocolVersion ssl protocol version
     */
	public void setProtocolVersion(String protocolVersion) {
	    this.protocolVersion = protocolVersion;
	}

	private void initUA() {

		String hostname = getHost();
		// The match ignores case, so "LOCALHOST" is also replaced by the name InetUtil reports for
		// this machine.
		if(hostname.equalsIgnoreCase("localhost")) {
			hostname = InetUtil.getLocalHostName();
		}

		if(getCharset() != null) {
			this.apiUa = new TrkApiUA(hostname, getPort(), getCharset());
		}else {
			this.apiUa = new TrkApiUA(hostname, getPort());
		}

		if(this.isSSLActivated) {
		    // Applied only when ssl is true. A protocol version set without ssl has no effect.
		    if (this.protocolVersion != null) {
                apiUa.setSSLProtocolVersion(this.protocolVersion);
		    }
	   	    // The explicit truststore is used only when all three values are set. If any is
	   	    // missing, Windows falls back to enableSSLOnWindows and other systems get no UA, so
	   	    // nothing is sent in clear.
	   	    if(this.trustStoreProviderType != null && this.trustStoreFullPath != null && this.trustStorePwd != null) {
	   	    	apiUa.enableSSL(this.trustStoreProviderType, this.trustStoreFullPath, this.trustStorePwd);
	   	    }else if(System.getProperty("os.name").startsWith("Windows")) {
	   	    	apiUa.enableSSLOnWindows();
	   	    }else {
	   	    	LogLog.error("ssl is set without trustStoreProviderType, trustStoreFullPath and trustStorePwd: no event is sent");
	   	    	this.apiUa = null;
	   	    	return;
	   	    }
		}

		this.messageUA = new TrkMessageUAEvent(apiUa, TO_NAME, TO_VERSION);
		this.apiUa.setSleepTime(UA_CONSUMER_SLEEP_TIME);

		if(getBuffer() != null) {
			// Without a buffer, no overflow file is set and bufferSize goes unused.
			this.apiUa.setOverflowFile(getBuffer(), getBufferSize());
		}
	}

	/**
	 * Every instance of this class shares the UA, its message and the sentinel layout, so their
	 * events are appended one at a time.
	 */
	@Override
	public void doAppend(LoggingEvent event) {
		synchronized (AuditDeployTrackedObjectAppender.class) {
			super.doAppend(event);
		}
	}

	/**
	 * This method is called by the AppenderSkeleton#doAppend method.
	 */
	protected synchronized void append(LoggingEvent event) {


		// The null test runs under the class lock taken in doAppend. The UA is built on the first
		// event, not in activateOptions.
		if (this.apiUa == null) {
			initUA();
			if (this.apiUa == null) {
				return;
			}
		}

		//First reset message
		messageUA.clearValue();

		// Then fill the message ...
			//ProductName
		sentinelLayout.setConversionPattern("%01");
		// The clearValue above matters because the same message object is reused. Without it,
		// values such as ISALERT or STATE from an earlier event would carry over.
		messageUA.setAttribute( ATTRIBUTE_APPLICATION, sentinelLayout.format(event, false));

			//Cycle ID
		sentinelLayout.setConversionPattern("%02");
		messageUA.setAttribute( ATTRIBUTE_CYCLEID, sentinelLayout.format(event, false));

			//User
		sentinelLayout.setConversionPattern("%03");
		messageUA.setAttribute( ATTRIBUTE_USER, sentinelLayout.format(event, false));

			//Object Type
		sentinelLayout.setConversionPattern("%04");
		messageUA.setAttribute( ATTRIBUTE_TYPE, sentinelLayout.format(event, false));

			//Object Name
		sentinelLayout.setConversionPattern("%05");
		messageUA.setAttribute( ATTRIBUTE_OBJECT, sentinelLayout.format(event, false));

			//Action
		sentinelLayout.setConversionPattern("%06");
		messageUA.setAttribute( ATTRIBUTE_ACTION, sentinelLayout.format(event, false));

			//Detail
		sentinelLayout.setConversionPattern("%07");
		messageUA.setAttribute( ATTRIBUTE_DETAILS, sentinelLayout.format(event, false));

			//Status
		sentinelLayout.setConversionPattern("%08");
		// Each %NN pattern picks one numbered field of the event. Here %08 is the status and %09
		// the object date; the SERVERLOG appender numbers them differently.
		messageUA.setAttribute( ATTRIBUTE_STATUS, sentinelLayout.format(event, false));

			//Object Date
		sentinelLayout.setConversionPattern("%09");
		messageUA.setAttribute( ATTRIBUTE_DATE, sentinelLayout.format(event, false));

			//ApplicationId
		sentinelLayout.setConversionPattern("%10");
		messageUA.setAttribute( ATTRIBUTE_APPLICATIONID, sentinelLayout.format(event, false));

			//Misc
		sentinelLayout.setConversionPattern("%11");
		messageUA.setAttribute( ATTRIBUTE_MISC, sentinelLayout.format(event, false));


		// Failed -> ISALERT, Warning -> IsException
		String status = messageUA.getValue(ATTRIBUTE_STATUS);
		// The match ignores case. Any other status, including an empty one, sets neither flag.
		if(status != null) {
			if(status.compareToIgnoreCase("Failed") == 0) {
				messageUA.setAttribute("ISALERT", "1");
			}else if (status.equalsIgnoreCase("Warning")) {
				messageUA.setAttribute("IsException", "1");
			}
		}

		//The action is used as the state
		String action = messageUA.getValue(ATTRIBUTE_ACTION);
		if(action != null) {
			// Set only when the action is non-null. The action text is copied unchanged.
			messageUA.setAttribute("STATE", action);
		}


		// Add system date to event
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Stamped from the system clock when the message is sent, not from the event's own
		// timestamp, in the JVM's default time zone. HH is a 24-hour clock, so 2 pm gives "14".
		SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm:ss");
		Date d = new Date();
		messageUA.setAttribute(ATTRIBUTE_EVENT_DATE, dateFormat.format(d));
		messageUA.setAttribute(ATTRIBUTE_EVENT_TIME, dateFormatTime.format(d));


		apiUa.sendMessage(messageUA);

	}

	/**
	 * This method is called by the appender management when shutting down
	 */
	public void close() {
		synchronized (AuditDeployTrackedObjectAppender.class) {
			// Marked closed, so that its finalization doesn't close it again
			this.closed = true;
			if(apiUa != null) {
				// Stops the UA shared by every instance of this class, not only this appender's;
				// the next event of another instance builds a new one.
				apiUa.stopUA();
				apiUa = null;
			}
		}
	}

	/**
	 * No need for specific Layout : the sentinel conversion patterns are used
	 */
	public boolean requiresLayout() {
		// log4j accepts this appender without a layout. Fields come from the sentinel conversion
		// patterns instead.
		return false;
	}

}
