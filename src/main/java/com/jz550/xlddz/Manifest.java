/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.jz550.xlddz;

public final class Manifest {

  public static final class permission {
    public static final String JPUSH_MESSAGE="com.jz550.xlddz.permission.JPUSH_MESSAGE";
  }
}
