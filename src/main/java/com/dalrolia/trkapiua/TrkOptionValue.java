package com.dalrolia.trkapiua;

/**
 * Define the list of values for the Options specific to the Tracker Execution Line.
 * <UL>
 * <LI>Option SAVETYPE</LI>
 * <LI>Option SENDRULEMANAGER</LI>
 * <LI>Option INSERTOPTIMISATIONMODE</LI>
 * </UL>
 *
 */
public interface TrkOptionValue {

  /**
   * Define the value of the SAVETYPE option to store only current information.
   */
  public static final String SAVETYPE_CURRENT   = "CURRENT";
  
  /**
   * Define the value of the SAVETYPE option to store only Historical information.
   */
  public static final String SAVETYPE_HISTORIC  = "HISTORIC";
  
  /**
   * Define the value of the SAVETYPE option to store both Current and Historical information.
   */
  public static final String SAVETYPE_BOTH      = "BOTH";
  
  /**
   * Define the value of the SAVETYPE option to store neither Current or Historical information.
   */
  public static final String SAVETYPE_NONE      = "NONE";
  
  /**
   * Define the value for the SAVETYPE option to no longer generate alerts for the object.
   */
  public static final String SAVETYPE_OBJECTCLEARALERT = "OBJECTCLEARALERT";
  
  /**
   * Define the value of the SENDRULEMANAGER option to send alerts to the Rule Manager.
   */
  public static final String SENDRULEMANAGER_TRUE = "TRUE";
  
  /**
   * Define the value of the SENDRULEMANAGER option to not use the Rule manager to generate alerts for this object.
   */
  public static final String SENDRULEMANAGER_FALSE = "FALSE";
  
  /**
   * Define the value of the SENDRULEMANAGER option to send alerts to the rule managers by default.
   */
  public static final String SENDRULEMANAGER_LIKECONFIG = "LIKECONFIG";
  
  
  /**
   * Define the value of the RULEMANAGERMODE option to never be sent to the Rule Manager.
   */
  public static final String RULEMANAGERMODE_NEVER = "NEVER";
  
  /**
   * Define the value of the RULEMANAGERMODE option to be sent to the Rule Manager.
   */
  public static final String RULEMANAGERMODE_ALWAYS = "ALWAYS";

  
  /**
   * Define the value for the INSERTOPTIMISATIONMODE option to insert the object separately.
   */
  public static final String INSERTOPTIMISATIONMODE_NONE = "NONE";

  /**
   * Define the value for the INSERTOPTIMISATIONMODE option to insert the object in a batch with other objects.
   */
  public static final String INSERTOPTIMISATIONMODE_BATCH = "BATCH";
  
  /**
   * Define the value of the VERSIONTYPE option to neither alert nor save the versions/cycles
   * <BR />associated to this object valuation.
   */
  public static final String VERSIONTYPE_NOTHING = "NOTHING";
  
  
  /**
   * Define the value of the VERSIONTYPE option for updating the versions/cycles that alert about this object
   * with the values associated to this object valuation.
   */
  public static final String VERSIONTYPE_ALERT   = "ALERT";
  
  
  /**
   * Define the value of the VERSIONTYPE option for inserting in the base the versions/cycles
   * associated to this object valuation.
   */
  public static final String VERSIONTYPE_INSERT  = "INSERT";
  
  
  /**
   * Define the value of the VERSIONTYPE option for updating alerting cycles and inserting
   * versions/cycles in the base with values associated to this object valuation.
   */
  public static final String VERSIONTYPE_BOTH    = "BOTH";
  
  /**
   * Define the value of the NULLTYPE option for not saving any null versions in the objects version
   * <BR />associated to this object valuation.
   */
  public static final String NULLTYPE_NOTHING = "NOTHING";
  
  
  /**
   * Define the value of the NULLTYPE option for saving the first null version only in alerting cycles
   * <BR/> associated to this object valuation.
   */
  public static final String NULLTYPE_FIRST   = "FIRST";
  
  /**
   * Define the value of the NULLTYPE option for saving all null versions in alerting cycles
   * <BR/> associated to this object valuation.
   */
  public static final String NULLTYPE_LAST    = "LAST";
}
