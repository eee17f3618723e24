// Stand-in for the compose-phosphor-icon library's "Regular" weight group: PhosphorIcons.Regular.
package com.adamglin.phosphoricons

import com.adamglin.PhosphorIcons

object RegularGroup

val PhosphorIcons.Regular: RegularGroup get() = RegularGroup
