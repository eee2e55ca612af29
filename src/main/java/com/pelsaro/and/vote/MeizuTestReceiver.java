/*
 * Push receiver that inherits all behavior of its base class unchanged.
 */
package com.pelsaro.and.vote;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuTestReceiver extends MeizuPushReceiver {
}
