package com.dalrolia.trkapiua;

/**
 * Define the list of names for the Options specific to the Tracker Execution Line.
 * <UL>
 * <LI>Option SAVETYPE</LI>
 * <LI>Option SENDRULEMANAGER</LI>
 * <LI>Option INSERTOPTIMISATIONMODE</LI>
 * </UL>
 *
 */
public interface TrkOptionName {

  /**
   * Define the name corresponding to the SAVETYPE option.
   */
  public static final String SAVETYPE_OPTION = "SAVETYPE";
  
  /**
   * Define the name corresponding to the SENDRULEMANAGER option.
   */
  public static final String SENDRULEMANAGER_OPTION = "SENDRULEMANAGER";

  /**
   * Define the name corresponding to the RULEMANAGERMODE option.
   */
  public static final String RULEMANAGERMODE_OPTION = "RULEMANAGERMODE";
  
  /**
   * Define the name corresponding to the INSERTOPTIMISATIONMODE option.
   */
  public static final String INSERTOPTIMISATIONMODE_OPTION = "INSERTOPTIMISATIONMODE";
  
  /**
   * Define the name corresponding to the VERSIONTYPE option
   */
  public static final String VERSIONTYPE_OPTION = "VERSIONTYPE";
  
  /**
   * Define the name corresponding to the NULLTYPE option
   */
  public static final String NULLTYPE_OPTION = "NULLTYPE";
}
