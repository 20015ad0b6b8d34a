package com.dalrolia.trkapiua;

import java.util.HashMap;

public abstract class TrkMessageUA {

    final static String classLabel = "TrkMessageUA";

    /**
     * If the message is unknown.
     */
    public static final String UNKNOWN_MESSAGE = "????";

    public TrkMessageUA(TrkApiUA apiua) {
        this.apiua = apiua;
        this.attributeMap = new HashMap<String, String>();
    }

    // attributes of the message
    HashMap<String, String> attributeMap;

    // the API instance providing common properties like host name, ip address ...
    TrkApiUA apiua;

    // used to format the XML message from internal hashmaps
    abstract public void formatMessage(StringBuffer xmlBuffer);
    
    // used by the circular buffer to set a custom objectName
    abstract public String getObjname();
    
}
