/*
 * Reads debug switches from system properties once, when the class loads. Each switch is true only
 * if its property equals "true", ignoring case, so changing the property later has no effect.
 */
package com.zallevia.jsql;

final public class ControlSwitches{
  // Debug switches enabled by system properties
  public final static boolean streamDebug          = Boolean.getBoolean( "jsql.debug.stream" );
  public final static boolean preparedDebug        = Boolean.getBoolean( "jsql.debug.prepare" );
  public final static boolean ioPacketDebug        = Boolean.getBoolean( "jsql.debug.packet" );
  public final static boolean ioCommsDebug         = Boolean.getBoolean( "jsql.debug.comms" );
  public final static boolean disablePreparedParse = Boolean.getBoolean("jsql.debug.disablepreparedparse");
  public final static boolean trustedAuthenticationLoggingEnabled = Boolean.getBoolean("jsql.debug.trustedauth");
  public final static boolean bulkLoadDebug        = Boolean.getBoolean("jsql.debug.bulkload");

  /**
   * Set to true to disable support for the update syntax.
   */
   public final static boolean disableSupportForUpdateSyntax = Boolean.getBoolean("jsql.debug.disableupdatesyntax");

}
