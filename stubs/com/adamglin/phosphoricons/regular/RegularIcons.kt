// Stand-in for the compose-phosphor-icon library's Regular icons: each icon the app uses is a plain
// placeholder ImageVector named after it (24x24, one solid circle, rounded square or triangle).
package com.adamglin.phosphoricons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import com.adamglin.phosphoricons.RegularGroup

private val shapes = listOf(
    "M12,3a9,9 0 1,0 0,18a9,9 0 1,0 0,-18z",
    "M6,3h12a3,3 0 0,1 3,3v12a3,3 0 0,1 -3,3h-12a3,3 0 0,1 -3,-3v-12a3,3 0 0,1 3,-3z",
    "M12,3l9,18h-18z",
)

private val built = HashMap<String, ImageVector>()

/** Built once per icon name, on first use. */
private fun icon(name: String): ImageVector = synchronized(built) {
    built.getOrPut(name) {
        // Unlike the library, whose icons each draw their own glyph, this stub gives every name
        // one of three plain black shapes picked by the name's hash, so different icons can look
        // identical.
        ImageVector.Builder("Regular.$name", 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(shapes[Math.floorMod(name.hashCode(), shapes.size)]), fill = SolidColor(Color.Black))
            .build()
    }
}

val RegularGroup.ArrowCounterClockwise: ImageVector get() = icon("ArrowCounterClockwise")
val RegularGroup.ArrowLeft: ImageVector get() = icon("ArrowLeft")
val RegularGroup.Bell: ImageVector get() = icon("Bell")
val RegularGroup.CalendarBlank: ImageVector get() = icon("CalendarBlank")
val RegularGroup.CaretRight: ImageVector get() = icon("CaretRight")
val RegularGroup.ChartLineUp: ImageVector get() = icon("ChartLineUp")
val RegularGroup.ChartPie: ImageVector get() = icon("ChartPie")
val RegularGroup.Check: ImageVector get() = icon("Check")
val RegularGroup.Clock: ImageVector get() = icon("Clock")
val RegularGroup.Coffee: ImageVector get() = icon("Coffee")
val RegularGroup.DeviceMobile: ImageVector get() = icon("DeviceMobile")
val RegularGroup.Envelope: ImageVector get() = icon("Envelope")
val RegularGroup.FileText: ImageVector get() = icon("FileText")
val RegularGroup.Flame: ImageVector get() = icon("Flame")
val RegularGroup.Folder: ImageVector get() = icon("Folder")
val RegularGroup.Gear: ImageVector get() = icon("Gear")
val RegularGroup.House: ImageVector get() = icon("House")
val RegularGroup.Image: ImageVector get() = icon("Image")
val RegularGroup.Info: ImageVector get() = icon("Info")
val RegularGroup.Lightning: ImageVector get() = icon("Lightning")
val RegularGroup.List: ImageVector get() = icon("List")
val RegularGroup.Lock: ImageVector get() = icon("Lock")
val RegularGroup.Moon: ImageVector get() = icon("Moon")
val RegularGroup.Pause: ImageVector get() = icon("Pause")
val RegularGroup.PencilSimple: ImageVector get() = icon("PencilSimple")
val RegularGroup.Play: ImageVector get() = icon("Play")
val RegularGroup.Plus: ImageVector get() = icon("Plus")
val RegularGroup.SignOut: ImageVector get() = icon("SignOut")
val RegularGroup.SkipForward: ImageVector get() = icon("SkipForward")
val RegularGroup.Star: ImageVector get() = icon("Star")
val RegularGroup.Sun: ImageVector get() = icon("Sun")
val RegularGroup.Target: ImageVector get() = icon("Target")
val RegularGroup.Timer: ImageVector get() = icon("Timer")
val RegularGroup.Trash: ImageVector get() = icon("Trash")
val RegularGroup.User: ImageVector get() = icon("User")
