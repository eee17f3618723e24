package com.drabera.acetimetracker.util

import android.content.Context
import android.content.pm.ApplicationInfo

/** True for a build flagged as debuggable. */
fun Context.isDebuggableBuild(): Boolean =
    (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
