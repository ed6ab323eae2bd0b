/*
 * Empty FileProvider subclass, so its behavior is entirely FileProvider's.
 */
package com.velvonex.core.update;

import android.support.v4.content.FileProvider;

public class VelvoNexProvider extends FileProvider {
}
