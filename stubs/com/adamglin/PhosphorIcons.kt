// Stand-in for the com.adamglin compose-phosphor-icon library's root object (PhosphorIcons.Regular.<Name>).
package com.adamglin

object PhosphorIcons
