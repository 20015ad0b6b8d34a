/*
 * Holds one name/value pair that XmlMessage creates for each attribute or option entry, and writes
 * it as the name and val attributes of a TrkAttr or TrkOption tag.
 */
package com.dalrolia.trkapiua.format;

import com.dalrolia.common.core.interfaces.XmlTagAttributesWritable;
import com.dalrolia.common.core.interfaces.XmlTagEmptyElementsWritable;

import java.util.Map;

public class AttributeNameVal implements XmlTagAttributesWritable,
		XmlTagEmptyElementsWritable {
	private String name = null;
	private Object val = null;

	public AttributeNameVal(String name, Object val) {
		this.name = name;
		this.val = val;
	}

	/**
	 * Tags other than TrkAttr and TrkOption leave the map unchanged.
	 */
	public void writeXmlTagAttributes(String tagName, Map map) {
		if (tagName.equals("TrkAttr")) {
			map.put(XmlMessage.TRK_ATTRIBUTE_NAME, name);
			map.put(XmlMessage.TRK_ATTRIBUTE_VAL, val);
		} else if (tagName.equals("TrkOption")) {
			map.put(XmlMessage.TRK_OPTION_NAME, name);
			map.put(XmlMessage.TRK_OPTION_VAL, val);
		}
	}

}
