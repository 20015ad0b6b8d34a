package com.dalrolia.trkapiua;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a message to be sent to Tracker server via the TrkApiUA using
 * an API profile based XML representation of the message.
 */
public class TrkMessageUAUpdateEvent extends TrkMessageUAEvent {
   
   private final static Log log = LogFactory.getLog(TrkMessageUAUpdateEvent.class);
    
   // specific attribute name
   private final static String UPDATE_EVENT_TYPE = "EventUpdate";
   private final static String ATTRIBUTE_SRC_EVENT_ID = "SrcEventId";
   private final static String ATTRIBUTE_UPDATE_LABEL = "UpdateLabel";
   
   private long srcEventId = 0;
   private String updateLabel = null;

    /**
     * Built a TrkMessageUAUpdateEvent for the specified ObjectType
     * @param apiua the API used to send the message
     * @param objname the name of the object type
     * @param version the version of the object type
     */
    public TrkMessageUAUpdateEvent(TrkApiUA apiua,
                                   String objname, String version) {
        super(apiua, objname, version);        
    }
    
    /**
     * Return the source event Id
     * @return the source event Id
     */
    public final long getSrcEventId() {
      return srcEventId;
    }
    
    /**
     * Set the source event Id
     * @param srcEventId the source event Id
     */
    public final void setSrcEventId(long srcEventId) {
       this.srcEventId = srcEventId;
       // Kept both in the field and as the SRCEVENTID attribute, e.g. 42 becomes "42"; the
       // attribute is absent until a setter is called.
       addValue(ATTRIBUTE_SRC_EVENT_ID, ""+srcEventId);
    }
        
    /**
     * Set the source event Id from its string form; a null or
     * unparsable value gives 0
     * @param srcEventId the source event Id as a string
     */
    public final void setSrcEventId(String srcEventId) {
       // Null or unparsable input still writes the attribute, as "0".
       setSrcEventId(getLong(srcEventId));
    }
    
    /**
     * Return the update label
     * @return the update label
     */
    public final String getUpdateLabel() {
      return updateLabel;
    }
    
    /**
     * Set the update label
     * @param updateLabel the update label
     */
    public final void setUpdateLabel(String updateLabel) {
      this.updateLabel = updateLabel;
      // A null label is stored as null in the attribute map, replacing any earlier value.
      addValue(ATTRIBUTE_UPDATE_LABEL, updateLabel);
    }
    
    /**
     * Return the type of the Update Event
     */
    @Override
    protected final String getType() {
       // Sent as the message type in place of "Event".
       return UPDATE_EVENT_TYPE;
    }
      
    /**
     * Return the long value of the string
     * @param value the string to parse
     * @return the parsed value, or 0 if the string is null or not a number
     */
    private final long getLong(String value) { long ret = 0;
      try{
        if(value!=null) {
          // Accepts an optional sign, so "-7" gives -7. "12a", "" or a value beyond the long range
          // throws and leaves 0.
          ret =  Long.parseLong(value);
        }
      }catch(NumberFormatException exception) {
        // Set the default value 0
      }
      
      return ret;
   }

}
