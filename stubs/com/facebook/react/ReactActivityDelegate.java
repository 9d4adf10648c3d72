/*
 * Stand-in for React Native's ReactActivityDelegate. No JS runs on the JVM: onCreate shows a plain
 * root view, tagged with the name of the component that it stands for.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {

  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public boolean isFabricEnabled() {
    return false;
  }

  public void onCreate(Bundle savedInstanceState) {
    // React Native starts the JS app here; this stub only shows a tagged FrameLayout.
    FrameLayout rootView = new FrameLayout(activity);
    rootView.setTag(getMainComponentName());
    activity.setContentView(rootView);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  public void onDestroy() {}
}
