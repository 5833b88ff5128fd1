/*
 * Robolectric tests of HiveSpaceLauncher through the host. syncCatalog takes a JSON array of
 * spaces keyed by url, and requestPin pins a launcher shortcut for a stored url. The results are
 * read back from Robolectric's ShortcutManager. The helpers build space entries, sync and pin
 * them, then map each pinned shortcut's id suffix to its short and long labels.
 */
package hive.launcher

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.Icon
import ai.garrelor.hivepod.MainActivity
import hive.await
import hive.console.disabledShortcuts
import hive.launchHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HiveSpaceLauncherModuleTest {
  private val host = launchHost()
  private val manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)!!

  private fun space(id: Int, name: String, vararg more: Pair<String, Any>) =
    JSONObject(mapOf("url" to "hivepod://open-space?id=$id", "name" to name, "desktopName" to "Laptop") + more)

  private fun sync(vararg spaces: JSONObject) = host.await("HiveSpaceLauncher.syncCatalog", JSONArray(spaces.toList()).toString()).getOrThrow()

  private fun pin(id: Int) = host.await("HiveSpaceLauncher.requestPin", "hivepod://open-space?id=$id").getOrThrow()

  private fun labels() = manager.pinnedShortcuts.associate { it.id.substringAfter('=') to "${it.shortLabel} | ${it.longLabel}" }

  @Test
  fun isSupportedOnlyWhereTheLauncherPins() {
    assertEquals(true, host.await("HiveSpaceLauncher.isSupported").getOrThrow())
    // With pinning unsupported, isSupported and requestPin both resolve false, even for a synced
    // space.
    shadowOf(manager).setIsRequestPinShortcutSupported(false)
    sync(space(1, "Garden"))
    assertEquals(listOf(false, false), listOf(host.await("HiveSpaceLauncher.isSupported").getOrThrow(), pin(1)))
  }

  @Test
  fun requestPinMakesTheLauncherOfAStoredSpace() {
    val paths = JSONArray("""[{"d":"M4 4L20 20"},{"d":"M4 20h16","fill":true}]""")
    sync(space(1, "Garden", "iconPaths" to paths), space(2, "élan"), space(3, " "), space(4, "x".repeat(50)))
    // Id 9 was never synced, so its pin resolves false while the four stored spaces resolve true.
    assertEquals(listOf(true, true, true, true, false), listOf(1, 2, 3, 4, 9).map(::pin))
    // The short label is the name and the long label is "name · desktopName". A blank name falls
    // back to "Space". A 50-character name is cut to 40 in the short label but kept whole in the
    // long one.
    assertEquals(mapOf("1" to "Garden | Garden · Laptop", "2" to "élan | élan · Laptop", "3" to "Space | Space · Laptop",
      "4" to "x".repeat(40) + " | " + "x".repeat(50) + " · Laptop"), labels())
    val garden = manager.pinnedShortcuts.single { it.id == "hivepod://open-space?id=1" }
    val intent = garden.intent!!
    assertEquals(listOf(Intent.ACTION_VIEW, garden.id, MainActivity::class.java.name), listOf(intent.action, intent.dataString, intent.component?.className))
    // These flags let the shortcut reuse an existing MainActivity on top instead of stacking a new
    // one.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
    val icon = garden.icon!!
    // The icon is an adaptive bitmap 108 px wide, so (54, 54) is its centre.
    assertEquals(listOf(Icon.TYPE_ADAPTIVE_BITMAP, 108), listOf(icon.type, icon.bitmap.width))
    // The path's diagonal crosses the centre; the initial's strokes cross the middle row.
    assertEquals(Color.WHITE, icon.bitmap.getPixel(54, 54))
    // Space 3 has no iconPaths, so its icon draws an initial instead.
    val initial = manager.pinnedShortcuts.single { it.id.endsWith("=3") }.icon!!.bitmap
    assertTrue((0 until 108).any { initial.getPixel(it, 54) == Color.WHITE })
  }

  @Test
  fun syncCatalogDisablesLaunchersOfGoneSpacesAndUpdatesTheOthers() {
    sync(space(1, "Garden"), space(2, "Lab"))
    pin(1)
    pin(2)
    // Space 1 is gone from this catalog, so its shortcut is disabled, and space 2 gets the new
    // labels.
    sync(space(2, "Lab renamed"), space(3, "New"))
    assertEquals(setOf("hivepod://open-space?id=1"), disabledShortcuts())
    assertEquals("Lab renamed | Lab renamed · Laptop", labels()["2"])
    // A space back in the catalog is enabled again; an unchanged catalog does no shortcut work.
    sync(space(1, "Garden"), space(2, "Lab renamed"))
    assertEquals(emptySet<String>(), disabledShortcuts())
    // This shortcut is disabled outside the module; an identical sync leaves it disabled, which
    // shows the unchanged catalog caused no shortcut calls.
    manager.disableShortcuts(listOf("hivepod://open-space?id=2"))
    sync(space(1, "Garden"), space(2, "Lab renamed"))
    assertEquals(setOf("hivepod://open-space?id=2"), disabledShortcuts())
  }

  @Test
  fun aRepeatedUrlTakesTheLastEntry() {
    // Duplicate urls resolve to the later entry, both on first sync and on update.
    sync(space(1, "First"), space(1, "Last"))
    pin(1)
    assertEquals("Last | Last · Laptop", labels()["1"])
    sync(space(1, "Renamed"), space(1, "Last again"))
    assertEquals("Last again | Last again · Laptop", labels()["1"])
  }
}
