package com.dalrolia.trkapiua;

import com.dalrolia.common.circularbuffer.CircularBufferManager;
import com.dalrolia.common.circularbuffer.exception.BufferOverflowException;
import com.dalrolia.common.circularbuffer.exception.CircularBufferException;
import com.dalrolia.common.circularbuffer.sender.QltIntlSender;
import com.dalrolia.common.circularbuffer.sender.QltSender;
import com.dalrolia.common.circularbuffer.sender.interfaces.Sender;
import com.dalrolia.common.core.connection.InetUtil;
import com.dalrolia.common.core.util.log.LogUtil;
import com.dalrolia.common.core.util.property.SystemPropertyUtil;
import com.dalrolia.common.core.util.xml.IANAJavaEncodingMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class TrkApiUA {

    static private final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(TrkApiUA.class);

    /** Niveau ERROR assigné à la trace. */
    public static final int ERROR_LEVEL = 0;
    /** Niveau WARNING assigné à la trace. */
    public static final int WARNING_LEVEL = 2;
    /** Niveau INFO assigné à la trace. */
    public static final int INFO_LEVEL = 3;
    /** Niveau DEBUG assigné à la trace. */
    public static final int DEBUG_LEVEL = 4;

    /** Product patch information */
    public static String PRODUCT_PATCH = "UniversalAgentJava-V2.3.0_m_6_4_05092101";
    public static String CVS_TAG = "Patch231_m_6_4_05092101";
    public static String PATCH_DATE = "21/09/05";
    public static String description_fr = "Reportez-vous au fichier readme pour les détails.";
    public static String description_en = "See readme file fore details.";

    final static String classLabel = "TrkApiUA";

    final static String classProduct = "UA-JAVA";

    private final static String DATAMAXLENGTH = "DataMaxLength";

    private final static long DEFAULT_DATAMAXLENGTH = 1048576L;

    /** The maximum length of message allowed */
    private long dataMaxLength = -1;

    /** The trace file name */
    public String trcFile;

    /** The default XML attributes string */
    private String defaultXMLString = "";

    // circular Object buffer manager, if no overflow file name defined then in memory management
    private CircularBufferManager buff = null;

    /** No error */
    public final static int UA_NOERROR = 0;
    /** Generic error */
    public final static int UA_ERROR = -1;
    /** Specific error */
    public final static int UA_ERROR_LENGTH = -3;
    /** Error return, no messsage define */
    public final static int UA_NO_MSGDEFINED = -12;
    /** Error return, no port define */
    public final static int UA_NO_PORTDEFINED = -14;
    /** Error return, file access */
    public final static int UA_ERROR_FILE_ACC = -16;
    /** Error return, message not sent */
    public final static int UA_NO_MSGSENT = -17;
    /** Error return, message not in buffer */
    public final static int UA_NO_MSGWRIT = -18;

    /** Accepted and default SSL protocol versions */
    public static final String ACCEPTED_SSL_PROTOCOL_VERSION = "|SSL|SSLv3|TLS|TLSv1|";
    public static final String DEFAULT_SSL_PROTOCOL_VERSION = "TLS";

	// SENDER STATES
	public static final int SENDER_STATE_WAIT = 1;
	public static final int SENDER_STATE_SEND = 2;
	public static final int SENDER_STATE_ERROR = 3;
	public static final int SENDER_STATE_STOP = 4;

	// UA data members
    String UA_address; // address of the primary Agent to send the messages to
    String UA_port; // port number used by the Agent for the primary address
    int UA_trace; // required trace level
    String UA_trcFile; // trace file name
    String UA_ovf; // overflow file name
    long UA_ovfSize;  // overflow file size in bytes
    String UA_applicationName; // application name
    String UA_productName; // product name
    String UA_productOs; // OE
    String UA_localAddress; // IP address
    String UA_addr_bkup; // backup server address
    String UA_port_bkup; // backup server port
    String UA_gmtDiff; // Difference between PC and GMT clock
    int UA_returnCode;
    long UA_sleepTime;
    long UA_stopDelay;
    int UA_alertPeriod;

    PrintWriter outTrace; // log file of the UA

    boolean UA_startOvf; // overflow manager started flag
    int providedPort;

    // the protocol
    private Sender sender = null;
    // if the charset is defined (not by default), create a QltIntlSender instead of a QltSender
    private String charsetName = null;
    private String defaultCharsetName = IANAJavaEncodingMap.getDefaultFileEncoding();
    // the backup sender
    private Sender senderBkp = null;
    // ssl protocol version default 'TLS'
    private String sslProtocolVersion = DEFAULT_SSL_PROTOCOL_VERSION;

    // HashMap that associate an integer State result to a string describing this integer
    private static HashMap<Integer, String> apiRC = new HashMap<Integer, String>();
    static {
    	apiRC.put(UA_NOERROR, "Success");
    	apiRC.put(UA_ERROR, "Error");
    	apiRC.put(UA_ERROR_LENGTH, "ErrorLength");
    	apiRC.put(UA_NO_MSGDEFINED, "NoMsgDefined");
    	apiRC.put(UA_NO_PORTDEFINED, "NoPortDefined");
    	apiRC.put(UA_ERROR_FILE_ACC, "ErrorFileAcc");
    	apiRC.put(UA_NO_MSGSENT, "NoMsgSent");
    	apiRC.put(UA_NO_MSGWRIT, "NoMsgWrite");
		apiRC.put(SENDER_STATE_ERROR, "SenderStateError");
		apiRC.put(SENDER_STATE_SEND, "SenderStateSend");
		apiRC.put(SENDER_STATE_STOP, "SenderStateStop");
		apiRC.put(SENDER_STATE_WAIT, "SenderStateWait");
	};

	// UTF-8 encoding flag, only relevant when no charset is defined
    private boolean useUTF8Encoding = false;

    /**
     * Constructeur de TrkApiUA
     * @param addr Chaine de caractères contenant l'adresse IP de destination
     * @param port Chaine de caractères contenant le port de destination
     */
    public TrkApiUA(String addr, String port) {
        doInitialize(addr, port);
        sender = new QltSender(UA_address, providedPort);
        dataMaxLength = 65535L;
        computeForDefautXMLString();
        useUTF8Encoding = SystemPropertyUtil.getBooleanProperty("sentinel.ua.qltv1.useUTF8Encoding", false);
    }

    /**
     * Constructeur de TrkApiUA
     * @param addr Chaine de caractères contenant l'adresse IP de destination
     * @param port Chaine de caractères contenant le port de destination
     * @param charsetName Chaine du charset à utilisé
     */
    public TrkApiUA(String addr, String port, String charsetName) {
        doInitialize(addr, port);
        this.charsetName = charsetName;
        sender = new QltIntlSender(UA_address, providedPort, charsetName);
        // read from the property, default 1 Mo
        String strDataMaxLength = System.getProperty(TrkApiUA.DATAMAXLENGTH,""+DEFAULT_DATAMAXLENGTH);
        try {
            dataMaxLength = Long.parseLong(strDataMaxLength);
        } catch (NumberFormatException e) {
            dataMaxLength = DEFAULT_DATAMAXLENGTH;
        }
    }

    /** set the SSL protocol version */
    public void setSSLProtocolVersion(String sslProtocolVersion) {
        if (!ACCEPTED_SSL_PROTOCOL_VERSION.contains("|"+sslProtocolVersion+"|")) {
            throw new IllegalArgumentException("The SSL protocol must be one of these values: SSL,SSLv3,TLS,TLSv1 !");
        }
        this.sslProtocolVersion = sslProtocolVersion;
    }

    /** enables the SSL in Client Mode on Windows platform */
    public void enableSSLOnWindows() {
        if (!System.getProperty("os.name").startsWith("Windows")) {
            throw new IllegalArgumentException("This method can be called only on windows platform!");
        }
        sender.setClientTrustStoreType("SENTINEL_CLIENT_WINDOWS_TRUSTSTORE");
        sender.enableSSL(sslProtocolVersion);
    }

    /** enables the SSL in Client Mode */
    public void enableSSL(String trustStoreType,
                          String trustStoreFullPath,
                          String trustStorePassword) {
        sender.setClientTrustStoreType("SENTINEL_CLIENT_CUSTOM_TRUSTSTORE");
        sender.setTrustStoreProviderType(trustStoreType);
        sender.setTrustStoreFullPath(trustStoreFullPath);
        sender.setTrustStorePwd(trustStorePassword);
        sender.enableSSL(sslProtocolVersion);
    }

    /** disables the SSL */
    public void disableSSL() {
        sender.setClientTrustStoreType(null);
        sender.setTrustStoreProviderType(null);
        sender.setTrustStoreFullPath(null);
        sender.setTrustStorePwd(null);
        sender.disableSSL();
    }
    private String getDefaultGMT()
    {
		Calendar cal = Calendar.getInstance(); // creates calendar
		long msZoneOffset = cal.get(Calendar.ZONE_OFFSET);
		long msDSTOffset = cal.get(Calendar.DST_OFFSET);
		long msOffset = msDSTOffset + msZoneOffset;
		long offset = msOffset / 60000;

        return "" + offset;
    }

    private void doInitialize(String addr, String port) {
		UA_trace = 0;
		UA_ovfSize = 0;
		UA_ovf = "";
		UA_trcFile = "";
		UA_applicationName = "";
		UA_productName = "TRKAPIUA";
		UA_productOs = "";
		UA_localAddress = "";
		UA_addr_bkup = "";
		UA_port_bkup = "";
		UA_gmtDiff = getDefaultGMT();
		UA_sleepTime = 3000;
		UA_stopDelay = 3000;
		UA_alertPeriod = 1;

		UA_returnCode = UA_NOERROR;
		UA_address = (addr != null) ? addr : "";
        if (UA_address.equalsIgnoreCase("localhost")) {
            UA_address = InetUtil.getLocalHostName();
        }
		UA_port = (port != null) ? port : "";
		Properties sys = System.getProperties();
		UA_productOs = sys.getProperty("os.name");

        try {
			providedPort = Integer.parseInt(UA_port);
		}
        catch(Exception ee) {
			providedPort = 0;
		}

        if ( providedPort == 0) {
            log.warn("No port number defined");
            UA_returnCode = UA_NO_PORTDEFINED;
        }

		if ( (providedPort <= 0) ) {
            log.warn("Wrong port number (" + providedPort + ")");
            UA_returnCode = UA_NO_PORTDEFINED;
        }

        computeForDefautXMLString();
    }

	/**
	 * Converts a State number to be readable a string value
	 * @param result a code return
	 * @return a string value associated to the code
	 */
    public String convertReturnCodeToString(int result) {
    	String resultValue = apiRC.get(result);
    	if (resultValue == null) {
    		resultValue = "unmatched UA rc=" + result;
        }
        return resultValue;
    }

    /**
     * Define the overflow file used to buffer the messages before sending.
     * @param ovfFileName Chaine de caractères contenant le nom et le chemin du fichier de débordement
     * @param size Le nombre représentant la taille max du fichier sur disque en Mo
	 * @return UA_NOERROR or UA_ERROR
     */
    public int setOverflowFile(String ovfFileName, long size) {
        UA_returnCode = UA_NOERROR;

        try{

            UA_ovf = ovfFileName;
            UA_ovfSize = size * 1024 * 1024;

            if ( (ovfFileName == null) ||
                 (ovfFileName.equalsIgnoreCase("")) )
            {
                buff = new CircularBufferManager("OVF01",UA_ovfSize);
            }
            else {
                // in a file with key = "OVF01"
                buff = new CircularBufferManager("OVF01",false,ovfFileName,UA_ovfSize,false);
            }
            if (senderBkp != null) {
                // the backup server was defined before the buffer
                buff.setServerBKUP(UA_addr_bkup, Integer.parseInt(UA_port_bkup));
            }
            if (charsetName != null) {
                // set charset in the circularbuffer
                buff.setCharsetName(charsetName);
            } else {
                // set default charset in the circularbuffer
                buff.setDefaultCharsetName(defaultCharsetName);
            }

            buff.startWithQltSender(sender, UA_sleepTime, UA_stopDelay, UA_alertPeriod);
        }
        catch(Exception ee){
            log.error("Exception at the overflow File Definition", ee);
            return UA_ERROR;
        }

        return UA_returnCode;
    }

    /**
     * Définition du serveur de secours utilisé dans le cas ou le serveur principal ne répond pas.
     * @param addr Chaine de caractères contenant l'adresse IP du serveur de secours
     * @param port Chaine de caractères contenant le port du serveur de secours
     */
    public void setServerBKUP(String addr, String port) {
        // First test the addr
        if ( (addr == null) ||
        	 (addr.length() == 0) )
        {
            return;
        }

        // Now the port
        int serverPort = 0;
        try {
			serverPort = Integer.parseInt(port);
		}
        catch(Exception ee) {
			return;
		}

        if ( (serverPort <= 0) ||
        	 (serverPort > 65535) )
        {
        	return;
        }

        UA_addr_bkup = addr;
        UA_port_bkup = port;
        // If the sender created a QltIntlSender, so create backup with this sender
        if ((sender != null) && (sender instanceof QltIntlSender)){
            senderBkp = new QltIntlSender(addr, serverPort, charsetName);
        }
        else {
            senderBkp = new QltSender(addr, serverPort);
        }

        if (buff != null) {
        	// Pass the backup server to the BufferManager
        	buff.setServerBKUP(addr, serverPort);
        }
    }

    /**
     * Active ou non les traces internes à l'API et
     * précise le nom du fichier de trace si besoin est.
     * @param trace Entier représentant le niveau de trace entre 0 et 4
     * @param trcfile Chaine de caractères représentant le nom et le chemin du fichier de trace
     */
    public void setUATrace(int trace, String trcfile) {

        UA_trace = trace;
        UA_trcFile = (trcfile != null) ? trcfile : "";

        if (UA_trcFile == null) {
            return;
        }
    }

    /**
     * Ecriture des traces internes à appeler dans les autres méthodes de l'API
     * @param level Niveau de trace, entier entre 0 et 4
     * @param isError Booléen qui certifie qu'il s'agit d'erreur ou non
     * @param object Chaine de caractères
     * @param function Chaine de caractères
     * @param line Chaine de caractères
     */
    public final void writeTrace(int level, boolean isError, String object, String function, String line) {

        StackTraceElement selem = LogUtil.getCallerStackTraceElement(2);

        String className = selem.getClassName();
        String methodName = selem.getMethodName();
        // remove the package name
        int index = className.lastIndexOf('.');
        if (index != -1) {
            className = className.substring(index + 1, className.length());
        }

        if (isError) {
            level = ERROR_LEVEL; // set trace to the 'forced' level
        }

        StringBuffer msg = new StringBuffer("caller: ");
        msg.append(className);
        msg.append(" method: ");
        msg.append(methodName);
        msg.append(" line: ");
        msg.append(line);
        msg.append(" object: ");
        msg.append(object);
        switch (level) {
            case ERROR_LEVEL: log.error(msg.toString()); break;
            case WARNING_LEVEL: log.warn(msg.toString()); break;
            case INFO_LEVEL: log.info(msg.toString()); break;
            case DEBUG_LEVEL: log.debug(msg.toString());
        }
    }

    /**
     * Initialisation de l'adresse IP locale envoyée dans les messages.
     * @param addr Chaine de caractères contenant l'adresse IP
     */
    public void setLocalAddr(String addr) {
        UA_localAddress = addr;
        computeForDefautXMLString();
    }

    /**
     * Définition du nom du produit.
     * @param product Chaine de caractères contenant le nom du produit
     */
    public void setProductName(String product) {
        UA_productName = (product != null) ? product : "";
        computeForDefautXMLString();
    }

    /**
     * Initialisation de la différence entre la timezone de la machine et le meridien de Greenwich (GMT).
     * @param gmtDiff Chaine de caractères contenant cette différence en minutes
     */
    public void setGmt(String gmtDiff) {
        UA_gmtDiff = (gmtDiff != null) ? gmtDiff : "60";
        computeForDefautXMLString();
    }

    /**
     * Initialisation de la période des alertes.
     * @param period Entier désignant cette période
     */
    public void setAlertPeriod(int period) {
        UA_alertPeriod = period;
    }
    
	/**
	 * get the current number of messages buffered in memory and overflow file.
	 * @return this number of messages
	 */
    public long getPendingMessagesCount() {
    	if (buff == null) {
    		throw new IllegalStateException("CircularObjectBuffer can't be null, use method setOverflowFile to set overflow file!");
    	}
    	return buff.getPendingMessagesCount();
    }

	/**
	 * Resize the overflow file.
	 * @param size the new size in Mo
	 * @return true if everything OK, false else
	 */
    public boolean resizeOverflowFile(int size) {
        boolean ret = false;
    	if (buff == null) {
    		throw new IllegalStateException("CircularObjectBuffer can't be null!");
    	}
    	try {
    		buff.resize(size * 1024L * 1024);
    		ret = true;
    	}
    	catch (Exception e) {
    		log.error("Error resizing overflow file:", e);
    	}
    	return ret;
    }

    public void setSleepTime(long time) {
        this.UA_sleepTime = time;
    }


    /**
     * Initialisation du temps d'attente entre les essais de connexion avec le serveur en erreur.
     * @param time Le temps en millisecondes
     */
    public void setSeelpTime(long time) {
        setSleepTime(time);
    }

    public void setStopDelay( long delay )
    {
        this.UA_stopDelay = delay;
    }


    /**
     * Adresse IP utilisée comme signature de la machine.
     * @return Chaine de caractères contenant cette adresse
     */
    public String getLocalAdress() {
        return UA_localAddress;
    }

    /**
     * Nom du produit.
     * @return Chaine de caractères contenant le nom du produit
     */
    public String getProductName() {
        return UA_productName;
    }

    /**
     * Définit la différence entre la timezone de la machinee le meridien de Greenwich (GMT).
     * @return Chaine de caractères contenant cette différence en minutes
     */
    public String getGmt() {
        return UA_gmtDiff;
    }

	/**
	 * UTF-8 encoding is used only if the charsetName is null.
	 * @return true if no charset is defined and UTF-8 encoding is enabled
	 */
    public boolean isUseUTF8Encoding() {
    	return (charsetName == null) && useUTF8Encoding;
    }

	/**
	 * Only if the charsetName is null.
	 * @param useUTF8Encoding true or false
	 */
    public void setUseUTF8Encoding(boolean useUTF8Encoding) {
    	this.useUTF8Encoding = useUTF8Encoding;
    }


    /**
     * Send a message to SENTINEL
     * @param messageua the message to send
     * @return UA_NO_MSGDEFINED if the message is null, UA_ERROR
     * if the message is unknown, else the result of the sending
     */
    public synchronized int sendMessage(TrkMessageUA messageua) {
        StringBuffer xmlBuffer = new StringBuffer();

        if (messageua == null) {
        	return UA_NO_MSGDEFINED; // Error return, no messsage define
        }

        // Format the message to XML
        messageua.formatMessage(xmlBuffer);
        if (xmlBuffer.toString().equals(TrkMessageUA.UNKNOWN_MESSAGE)) {
            return UA_ERROR;
        }

        return sendMessage(xmlBuffer);
    }

	public String getCharsetName() {
		return charsetName;
	}

    /**
     * Send a message to SENTINEL.
     * @param messageXml a XML content as a String
     * @return UA_NOERROR, UA_ERROR_LENGTH, UA_NO_MSGWRIT or UA_NO_MSGSENT
     */
    public synchronized int sendMessage(String messageXml) {

        // delegates to the internal method
        return sendMessage(new StringBuffer(messageXml));
    }

    private int sendMessage(StringBuffer messageXml) {
        UA_returnCode = UA_NOERROR;

        long length = messageXml.length();
        if (length > dataMaxLength) {
            String errorStr = "Message too large length = " + length + " max length = " + dataMaxLength;
            log.error(errorStr);

            // rapport de l'erreur trop grand
            return UA_ERROR_LENGTH;
        }

        // if buff not null then use it to buffer messages
        if (buff != null) {
            try {
                buff.writeMessage(messageXml.toString());
            }
            catch (BufferOverflowException e) {
                if (log.isDebugEnabled()) log.debug("BufferOverflowException : Unable put in overflow File - " + e.getMessage());
                UA_returnCode = UA_NO_MSGWRIT;
            }
            catch (CircularBufferException e) {
                log.warn("CircularBufferException : Unable put in overflow File - " + e.getMessage());
                UA_returnCode = UA_NO_MSGWRIT;
            }
            return UA_returnCode;
        }
        // if buff is null then send directly
        try {
            sender.sendMessage(messageXml.toString());
        }
        catch (Exception ee) {
            // Let's tried to send to the backup Sentinel
            if (senderBkp != null) {
                log.warn("Message Not Sent, try with backup server !", ee);
                try {
                    senderBkp.sendMessage(messageXml.toString());
                }
                catch(Exception e) {
                    log.warn("Message Not Sent, Message lost [no overflow file define]", e);
                    UA_returnCode = UA_NO_MSGSENT;
                }
            }
            else {
                log.warn("Message Not Sent, Message lost [no overflow file define]", ee);
                UA_returnCode = UA_NO_MSGSENT;
            }
        }
        return UA_returnCode;
    }

    /**
     * Send a file containing a collection of messages formatted in XML, no considering which server it is, primary or backup
     * @param fileMsg The file name as string
     * @return UA_NOERROR or other return codes
     */
    public int sendMessagesFile(String fileMsg) {
        String messageXml;
        int noLine =0;
        try (BufferedReader in = new BufferedReader(new FileReader(fileMsg))) {

            while ((messageXml = in.readLine()) != null) {
                sendMessage(messageXml);
                noLine++;
            }
        }
        catch (Exception ee) {
            log.error("Unable to send all messages that contains " + fileMsg + " error at line :" + noLine, ee);
            UA_returnCode = UA_ERROR_FILE_ACC;
        }

        return UA_returnCode;
    }

    /**
     * Send a XML file given as parameter, no considering which server it is, primary or backup
     * @param fileMsg The file name as string
     * @return UA_NOERROR or other return codes
     */
    public int sendXMLFile(String fileMsg) {
        String lineXml;
        String messageXml = "";
        int noLine =0;
        try (BufferedReader in = new BufferedReader(new FileReader(fileMsg))) {
            while ((lineXml = in.readLine()) != null) {
                messageXml += lineXml;
                noLine++;
            }
            sendMessage(messageXml);
        }
        catch (Exception ee) {
            log.error("Unable to send all messages that contains " + fileMsg + " error at line :" + noLine, ee);
            UA_returnCode = UA_ERROR_FILE_ACC;
        }

        return UA_returnCode;
    }

    /**
     * Attend que tous les messages du fichier de debordement soient envoyés.
     */
    public void sendAllBufferFileMessages() throws CircularBufferException, InterruptedException {
        if (buff == null) {
            return;
        }
        // Waiting for the BufferManager finish processing buffer file and send
        while (!buff.isBufferFileEmpty()) {
            // waiting
            Thread.sleep(100L);
        }
    }

    /**
     * Attend que tous les messages du fichier de debordement soient envoyés.
     * @param fileMsg Chaine de caractères contenant le nom et le chemin du fichier de débordement à traiter
     * @return true once the overflow file is empty, false if no overflow file is defined or the wait is interrupted
     */
    public boolean sendOverflowFile(String fileMsg) {
        if (buff == null) {
            return false;
        }

        // Waiting for the BufferManager finish processing buffer file and send
        boolean rc = false;
        while (!rc) {
            rc = isOvfFileEmpty();
            try {
                Thread.sleep(1000);
            }
            catch(Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Construction d'un identifiant unique pour les transactions.
     * @param prefix Préfixe personnalisé par l'application cliente
     * @return Chaine de caractères contenant le numéro unique de la transaction
     */
    public String getUniqKey(String prefix) {
        return prefix + getFormattedTime(new Date(), "yyMMddHHmmssSSS");

         }

         /**
     * Formate une date selon le modèle donné.
     * @param date La date à formater
     * @param pattern Le modèle de formatage
     * @return Chaine de caractères contenant la date formatée
     */
    public String getFormattedTime(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    /** No heartbeat is sent, always returns UA_NOERROR */
    public int sendHeartBeat() {
        return UA_NOERROR;
    }

     /**
     * boolean True is the OVF file is empty, else False
     * @return True is the OVF file is empty, else False
     */
    public boolean isOvfFileEmpty() {
        if (buff == null) {
            // buff is null, so consider overflow file as empty
            return true;
        }
        // return true if we there is nothing more to read in the buffer file
        return buff.isBufferFileEmpty();
    }

     /**
     * Taux in integer rate for reading the OVF file
     */
     public int getOvfFileTaux() {
        if (buff == null) {
            // buff is null, so can't obtain buff rate
            return -1;
        }
        return (int) buff.getRateAvailableForReading();
    }

    /**
     * Close the overflow buffer and the sender
     */
    public void stopUA() {
        try {
            // stop buffer, in a file or in memory
            if (buff != null) {
                buff.close();
                buff = null;
            }
        }
        catch (CircularBufferException e) {
            log.error("Error stopping UA",e);
        }
        sender.close();
    }

    /**
     * This method tells the BufferManager to stop the send pipeline.
     * Messages will also be stored in the circular buffer and will be send to Sentinel after the resume call
     */
    public void consumerStopSending() {
    	if (buff == null) {
    		throw new IllegalStateException("CircularObjectBuffer can't be null, use method setOverflowFile before to set overflow file!");
    	}
    	buff.consumerStopSending();
    }

    /**
     * This method tells the BufferManager to resume the stopped sending pipeline.
     */
    public void consumerResumeSending() {
    	if (buff == null) {
    		throw new IllegalStateException("CircularObjectBuffer can't be null, use method setOverflowFile before to set overflow file!");
    	}
    	buff.consumerResumeSending();
    }

	/**
	 * Returns the Sender state
	 * @return One of 4 possible values (see Sender Constants):
	 * <ul><li>SENDER_STATE_SEND</li>
	 * <li>SENDER_STATE_WAIT</li>
	 * <li>SENDER_STATE_ERROR</li>
	 * <li>SENDER_STATE_STOP</li>
	 * </ul>
	 */
    public int getSenderState() {
    	if (buff == null) {
    		throw new IllegalStateException("CircularObjectBuffer can't be null, use method setOverflowFile before to set overflow file!");
    	}
    	return buff.getSenderState();
    }

	public void sendEventsWithMilliseconds(){
		TrkMessageUAEvent.TIME_FORMAT = "HH:mm:ss:SSS";
	}

	public void sendEventsWithoutMilliseconds(){
		TrkMessageUAEvent.TIME_FORMAT = "HH:mm:ss";
	}

/////////////////////////////////////////////////////////////////////////////
//        METHODES PRIVEES                                                 //
/////////////////////////////////////////////////////////////////////////////

    /**
     * Construction de la chaine XML par défaut pour les paires propriétés / valeurs.
     * Ainsi ne seront envoyées plus que les paires spécifiques.
     */
    private void computeForDefautXMLString() {
        String tmp = "";

        if (UA_productName.length() > 0) {
            tmp += "<TrkAttr name=\"PRODUCTNAME\" val=\""+UA_productName+"\"/>";
        }
        if (UA_localAddress.length() > 0) {
            tmp += "<TrkAttr name=\"PRODUCTIPADDR\" val=\""+UA_localAddress+"\"/>";
        }
        if (UA_productOs.length() > 0) {
            tmp += "<TrkAttr name=\"PRODUCTOS\" val=\""+UA_productOs+"\"/>";
        }
        if (UA_gmtDiff.length() > 0) {
            tmp += "<TrkAttr name=\"GMTDIFF\" val=\""+UA_gmtDiff+"\"/>";
        }

        defaultXMLString = tmp;
    }

    /**
     * Return the defaultXMLString, usefull for TrkMessageUAEvent class
     * @return the default XML string
     */
    String getDefaultXMLString() {
        return defaultXMLString;
    }
    
}
