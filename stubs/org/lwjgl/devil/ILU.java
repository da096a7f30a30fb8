/*
 * Stand-in for the DevIL utility binding (org.lwjgl.devil.ILU) of older LWJGL releases, which no
 * package registry serves. This project only creates it; the work is done by IL.
 */
package org.lwjgl.devil;

public final class ILU {

  private ILU() {
  }

  public static void create() {
  }
}
