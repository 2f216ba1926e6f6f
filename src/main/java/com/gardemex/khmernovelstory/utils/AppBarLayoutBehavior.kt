/*
 * AppBarLayout's default Behavior, re-declared under this package and adding nothing.
 */
package com.gardemex.khmernovelstory.utils

import android.support.design.widget.AppBarLayout

class AppBarLayoutBehavior : AppBarLayout.Behavior()
