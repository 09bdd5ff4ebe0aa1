// Stand-in for the 360 store SDK's payment screen (com.garvotor.insdk.activity.ContainerActivity);
// not the vendor's code. The stand-in Matrix never starts it; started anyway, it closes at once.
package com.garvotor.insdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class ContainerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
