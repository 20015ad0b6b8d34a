/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.util.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Formats a logged message whose fields are separated by '|': in the conversion pattern, %01 to
 * %NN stand for the fields, numbered from 1; a missing field gives "".
 */
public class SentinelLayout {

    private static final Pattern FIELD = Pattern.compile("%(\\d\\d)");

    private String conversionPattern = "";

    public void setConversionPattern(String conversionPattern) {
        this.conversionPattern = conversionPattern;
    }

    /**
     * @param event the logged event, whose rendered message holds the fields
     * @param addLineSeparator whether a line separator ends the result
     */
    public String format(LoggingEvent event, boolean addLineSeparator) {
        String message = event.getRenderedMessage();
        String[] fields = (message == null) ? new String[0] : message.split("\\|", -1);
        Matcher matcher = FIELD.matcher(conversionPattern);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String field = (index >= 1 && index <= fields.length) ? fields[index - 1] : "";
            matcher.appendReplacement(result, Matcher.quoteReplacement(field));
        }
        matcher.appendTail(result);
        if (addLineSeparator) {
            result.append(System.getProperty("line.separator"));
        }
        return result.toString();
    }
}
