package com.dalrolia.trkapiua.rulemanager;

import com.dalrolia.common.core.util.file.FileUtilities;
import com.dalrolia.trkapiua.TrkApiUA;
import com.dalrolia.trkapiua.TrkMessageUAEvent;
import com.dalrolia.trkapiua.TrkMessageUALink;
import com.dalrolia.trkapiua.TrkOptionName;
import com.dalrolia.trkapiua.TrkOptionValue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages TrkApi UA connections and store-and-forward mechanisms.<br>
 * 
 * <p>
 * It has an internal attribute that is a directory used to store local files used for :<br>
 * <ul>
 * <li>Store events that can't be send to Rule Manager (store-and-forward capability) and then try to
 * resend them<br>
 * <li>Store SSL configurations fetched previously read<br>
 * </ul>
 * <p>
 * Note : If you change the buffer length, you have to remove old store-and-forward files (to avoid events
 * rotate)<br>
 * </p>
 * 
 */
public class SendEventManager
{

	private static final Log log = LogFactory.getLog(SendEventManager.class);

	public final static int DEFAULT_CIRCULAR_BUFFER_SIZE = 10;

	public final static String ENCODING_UTF8 = "UTF-8";

	/** the event buffers for all managers. */
	private HashMap<String, TrkApiUA> listApiUA = null;
	/** The directory path used for store-and-forward files. */
	private String directory = null;
	/** The max of number of messages stored in buffer file. */
	private int bufferLength = DEFAULT_CIRCULAR_BUFFER_SIZE;
	/** Use unicode encoding if true. */
	private boolean isUnicode = false;

	private static final String DEFAULT_SEPARATOR = "_";

	private static final String PROPERTY_FILE_CONTENT =
			"# set this property to true to enable ssl\n" +
					"ssl.activated = false\n" +
					"\n" +
					"# Put here the ssl protocol version to use\n" +
					"# Possible values are SSL,SSLv3,TLS,TLSv1\n" +
					"ssl.protocol.version=TLS\n" +
					"\n" +
					"# Optional: if you want to use a custom truststore and not the windows truststore,\n" +
					"# set below the truststore provider type, the full path of the truststore and the clear password\n" +
					"\n" +
					"# truststore.providertype = JKS\n" +
					"# truststore.fullpath = <full_truststore_path>\n" +
					"# truststore.password = <clear_password>";

	/**
	 * Instanciate a new SendEventManager with the specified directory, event buffer length and
	 * encoding mode.
	 * 
	 * @param directory
	 *            the directory path used for store-and-forward files
	 * @param bufferLength
	 *            the max number of messages stored in buffer file
	 * @param isUnicode
	 *            use unicode encoding if true
	 * @throws IllegalArgumentException
	 *             if the provided directory is null
	 */
	public SendEventManager(String directory, int bufferLength, boolean isUnicode)
	{
		if (directory == null)
		{
			throw new IllegalArgumentException("Directory can't be null !");
		}

		this.directory = directory;
		this.bufferLength = bufferLength;
		this.isUnicode = isUnicode;

		// The fields above must be set first because initializeListApiUA creates UAs from existing
		// store files using directory, bufferLength and the encoding mode.
		listApiUA = new HashMap<String, TrkApiUA>();
		initializeListApiUA();
	}

	/**
	 * Instanciate a new SendEventManager with the specified directory and event buffer length,
	 * without unicode encoding.
	 * 
	 * @param directory
	 *            the directory path used for store-and-forward files
	 * @param bufferLength
	 *            the max number of messages stored in buffer file
	 * @throws IllegalArgumentException
	 *             if the provided directory is null
	 */
	public SendEventManager(String directory, int bufferLength)
	{
		this(directory, bufferLength, false);
	}

	// *************************************
	// PUBLIC METHODS
	// *************************************

	/**
	 * Send an event in a thread safe mode.<br>
	 * 
	 * @param host
	 *            Name of the host running RuleManager
	 * @param port
	 *            Port to be used for RuleManager
	 * @param objName
	 *            Name of the object to be modify upon RuleStart
	 * @param saveType
	 *            Type of the event to send
	 * @param sendToRuleManager
	 *            Flag sent to RuleManager to indicate if sending the event is activated or not
	 * @param attrMap
	 *            Map containing the data to be sent with the message
	 * @return Boolean, true if event was properly sent, false otherwise
	 */
	public synchronized Boolean sendEvent(String host, String port, String objName, String saveType, String sendToRuleManager,
			HashMap<?, ?> attrMap)
	{
		TrkApiUA ua = getUA(host, port);

		if (ua != null)
		{
			TrkMessageUAEvent event = new TrkMessageUAEvent(ua, objName, "1.0");
			event.setOpt(TrkOptionName.SAVETYPE_OPTION, saveType);
			// Only "false" in any case turns forwarding off; every other value, including an
			// unknown one, sends TRUE, and a null value throws.
			if (sendToRuleManager.equalsIgnoreCase("False"))
			{
				event.setOpt(TrkOptionName.SENDRULEMANAGER_OPTION, TrkOptionValue.SENDRULEMANAGER_FALSE);
			}
			else
			{
				event.setOpt(TrkOptionName.SENDRULEMANAGER_OPTION, TrkOptionValue.SENDRULEMANAGER_TRUE);
			}

			Iterator<?> iterator = attrMap.keySet().iterator();
			while (iterator.hasNext())
			{
				// Keys and values must be Strings; any other type throws ClassCastException.
				String attributeName = (String) iterator.next();
				String attributeValue = (String) attrMap.get(attributeName);

				event.setAttribute(attributeName, attributeValue);

			}

			// A return code of UA_NOERROR means the message was accepted; any other code makes this
			// method return false.
			if (ua.sendMessage(event) == TrkApiUA.UA_NOERROR)
			{
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	/**
	 * Send a cycle link in a thread safe mode.<br>
	 * 
	 * @param host
	 *            Name of the host running RuleManager
	 * @param port
	 *            Port to be used for RuleManager
	 * @param parent
	 *            Name of the parent flow
	 * @param parentCycleId
	 *            Cycle id of the parent flow
	 * @param child
	 *            Name of the child flow
	 * @param childCycleId
	 *            Cycle id of the child flow
	 * @return Boolean, true if the link was properly sent, false otherwise
	 */
	public synchronized Boolean sendCycleLink(String host, String port, String parent, String parentCycleId, String child,
			String childCycleId)
	{
		TrkApiUA ua = getUA(host, port);

		if (ua != null)
		{
			TrkMessageUALink cycleLink = new TrkMessageUALink(ua, parent, parentCycleId, child, childCycleId);

			if (ua.sendMessage(cycleLink) == TrkApiUA.UA_NOERROR)
			{
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	private TrkApiUA getUA(String host, String port)
	{
		// The host is upper-cased, so the same host in any case maps to one cached UA and one set
		// of files.
		String fullname = host.toUpperCase() + DEFAULT_SEPARATOR + getPort(port);
		TrkApiUA ua = null;
		if (!listApiUA.containsKey(fullname))
		{
			ua = createNewUA(host, port, fullname);
		}
		else
		{
			ua = listApiUA.get(fullname);
		}
		return ua;
	}

	private TrkApiUA createNewUA(String host, String port, String fullname)
	{
		TrkApiUA ua = null;

		if (isUnicode())
		{
			ua = new TrkApiUA(host, port, ENCODING_UTF8);
		}
		else
		{
			ua = new TrkApiUA(host, port);
		}

		boolean isSSLActivated = false;
		String trustStoreProviderType = null;
		String trustStoreFullPath = null;
		String trustStorePwd = null;
		String protocolVersion = null;

		String propertiespath = directory + File.separatorChar + fullname + ".properties";

		// Read properties if available, otherwise write a default properties file
		try
		{
			File f = new File(propertiespath);

			// A missing file is created from PROPERTY_FILE_CONTENT with SSL off, so the first
			// connection to a new host and port never uses SSL; any read or write error leaves SSL
			// off as well, and is logged.
			if (f.exists())
			{
				Properties properties = new Properties();
				FileInputStream in = new FileInputStream(f);

				try
				{
					properties.load(in);
				} finally
				{
					in.close();
				}
				String ssl = properties.getProperty("ssl.activated");
				if ("true".equalsIgnoreCase(ssl))
				{
					isSSLActivated = true;
				}

				trustStoreProviderType = properties.getProperty("truststore.providertype");
				trustStoreFullPath = properties.getProperty("truststore.fullpath");
				trustStorePwd = properties.getProperty("truststore.password");
				protocolVersion = properties.getProperty("ssl.protocol.version");
			}
			else
			{
				FileUtilities.saveString(propertiespath, Charset.defaultCharset().name(), PROPERTY_FILE_CONTENT);
			}
		} catch (Exception e)
		{
			// The UA is used without SSL settings.
			log.error("Can't use the settings file " + propertiespath + ":", e);
		}

		if (isSSLActivated)
		{
			// Set truststore if SpecifiedOnes
			if (trustStoreProviderType != null && trustStoreFullPath != null && trustStorePwd != null)
			{
				if (protocolVersion != null)
				{
					ua.setSSLProtocolVersion(protocolVersion);
				}
				ua.enableSSL(trustStoreProviderType, trustStoreFullPath, trustStorePwd);
			}
			// Else, if we are under windows, use the windows truststore
			else if (System.getProperty("os.name").startsWith("Windows"))
			{
				ua.enableSSLOnWindows();
			}
			// Else SSL can't be enabled: no UA, so that nothing is sent in clear
			else
			{
				log.error("SSL is activated in " + propertiespath + " but its truststore settings are incomplete");
				return null;
			}
		}

		String fullpath = directory + File.separatorChar + fullname;

		// Only a UA whose store-and-forward file could be set is cached; on failure null is
		// returned and the next call for this host and port tries again.
		if (ua.setOverflowFile(fullpath, bufferLength) == TrkApiUA.UA_NOERROR)
		{
			listApiUA.put(fullname, ua);
			return ua;
		}
		else
		{
			return null;
		}
	}

	private String getPort(String port)
	{
		switch (port.length())
		{
		case 1:
			return "0000" + port;
		case 2:
			return "000" + port;
		case 3:
			return "00" + port;
		case 4:
			return "0" + port;
		default:
			return port;
		}
	}

	// Read storefiles to get listApiUA
	private void initializeListApiUA()
	{
		File dir = new File(this.directory);

		if (dir.exists() && dir.isDirectory())
		{
			File[] listFiles = dir.listFiles();

			for (int i = 0; i < listFiles.length; i++)
			{
				String filename = listFiles[i].getName();
				if (filename.endsWith(".dat"))
				{
					String filenameWithoutExtension = filename.substring(0, filename.length() - 4);
					if (filenameWithoutExtension.length() > 5)
					{
						// For "HOST_00080.dat" the name without extension is "HOST_00080", giving
						// port "00080" and host "HOST"; Integer parsing turns the port into "80"
						// and throws on non-digits, which only logs that file.
						String port = filename.substring(filenameWithoutExtension.length() - 5, filenameWithoutExtension.length());
						String host = filename.substring(0, filenameWithoutExtension.length() - (5 + DEFAULT_SEPARATOR.length()));
						try
						{
							port = Integer.parseInt(port) + "";
							// The file name without extension is passed as the key, so the UA is
							// cached under the same name its files already use.
							createNewUA(host, port, filenameWithoutExtension);
						} catch (Exception e)
						{
							log.error("Error reading file name " + filename + ":", e);
						}
					}
				}
			}
		}
		else
		{
			try
			{
				if (!dir.mkdirs())
				{
					log.error("Can't create directory " + this.directory + " !");
				}
			} catch (Exception e)
			{
				log.error("Can't create directory " + this.directory + ":", e);
			}
		}
	}

	public boolean isUnicode()
	{
		return isUnicode;
	}

	/**
	 * Only UAs created afterwards pick up the new mode; cached UAs keep their encoding.
	 */
	public void setUnicode(boolean isUnicode)
	{
		this.isUnicode = isUnicode;
	}
}
