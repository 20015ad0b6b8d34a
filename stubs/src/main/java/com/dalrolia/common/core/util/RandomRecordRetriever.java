/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RandomRecordRetriever {

    private static final Random RANDOM = new Random();

    private RandomRecordRetriever() {
    }

    /**
     * Picks one line of the file at random. With an expression, returns the part of that line
     * matched by the expression's group named record.
     */
    public static String getRandomRecord(String fullFilePath, String expression) throws Exception {
        List<String> lines = Files.readAllLines(new File(fullFilePath).toPath(), Charset.defaultCharset());
        if (lines.isEmpty()) {
            throw new Exception("File " + fullFilePath + " has no record");
        }
        String line = lines.get(RANDOM.nextInt(lines.size()));
        if (expression == null) {
            return line;
        }
        Matcher matcher = Pattern.compile(expression).matcher(line);
        if (!matcher.find()) {
            throw new Exception("Line '" + line + "' doesn't match the expression '" + expression + "'");
        }
        return matcher.group("record");
    }
}
