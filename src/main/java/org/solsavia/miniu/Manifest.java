/*
 * Declares one custom permission name as a string constant.
 */
package org.solsavia.miniu;

public final class Manifest
{
  public static final class permission
  {
    public static final String JPUSH_MESSAGE = "org.solsavia.miniu.permission.JPUSH_MESSAGE";
  }
}
