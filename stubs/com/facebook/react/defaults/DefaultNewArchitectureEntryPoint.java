/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint. The app runs on the new architecture
 * (MainActivity hands true to Expo's delegate wrapper), so Fabric is on.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {

  public static final boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}
}
