/*
 * Constant permission strings under the app's package, used for push message delivery.
 */
package com.pelsaro.and.vote;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.pelsaro.and.vote.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.pelsaro.and.vote.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.pelsaro.and.vote.permission.MIPUSH_RECEIVE";
  }
}
