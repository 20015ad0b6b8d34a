/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.core.util.log;

/** The layout of the DEPLOYMENT appender, its own instance. */
public interface DeployConversionPattern {

    SentinelLayout sentinelLayout = new SentinelLayout();
}
