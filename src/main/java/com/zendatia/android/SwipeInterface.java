/*
 * Callbacks for horizontal swipes, one per direction, receiving the view.
 */
package com.zendatia.android;

import android.view.View;

public interface SwipeInterface {

	  void onLeftToRight(View v);

	  void onRightToLeft(View v);

}
