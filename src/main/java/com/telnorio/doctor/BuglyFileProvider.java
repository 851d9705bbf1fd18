/*
 * Empty FileProvider subclass, giving Bugly its own provider class.
 */
package com.telnorio.doctor;

import android.support.v4.content.FileProvider;

public class BuglyFileProvider extends FileProvider {
}
