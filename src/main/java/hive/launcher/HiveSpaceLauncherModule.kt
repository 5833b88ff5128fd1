/*
 * Lets the JavaScript side pin Android home-screen shortcuts that open a space and keeps already
 * pinned ones in step with a catalog of spaces. syncCatalog saves the catalog JSON in private
 * preferences and reconciles pinned shortcuts with it. requestPin later reads that saved copy, so
 * a URL can only be pinned after syncCatalog has stored it. Both build shortcuts through the
 * shortcut extension, which draws its icon with spaceIcon, and every shortcut id is the space URL
 * itself.
 */
package hive.launcher

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.core.graphics.PathParser
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

class HiveSpaceLauncherModule : Module() {
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  private fun manager() = context.getSystemService(ShortcutManager::class.java)
  private fun preferences(): SharedPreferences = context.getSharedPreferences("hive-space-launchers", Context.MODE_PRIVATE)

  override fun definition() = ModuleDefinition {
    Name("HiveSpaceLauncher")

    // A missing ShortcutManager makes the null-safe check false rather than throwing.
    Function("isSupported") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager()?.isRequestPinShortcutSupported == true }

    AsyncFunction("syncCatalog") { catalogJson: String ->
      val previous = preferences().getString("catalog", null)
      // The comparison is on the raw JSON string, so any textual change triggers reconciliation,
      // while an identical catalog skips all ShortcutManager calls.
      if (previous != catalogJson && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = manager()
        if (manager != null) {
          val array = JSONArray(catalogJson)
          // With duplicate URLs, associateBy keeps the last entry.
          val currentByUrl = (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getString("url") }
          // Pinned launchers whose space is no longer in the catalog get disabled, the others refreshed.
          val launchers = manager.pinnedShortcuts.filter { it.id.startsWith("hivepod://open-space?") }
          // Ids are URLs, so membership in the URL map decides whether a launcher is still in the
          // catalog.
          val removed = launchers.filter { it.id !in currentByUrl }.map { it.id }
          if (removed.isNotEmpty()) manager.disableShortcuts(removed)
          val renewed = launchers.mapNotNull { currentByUrl[it.id] }
          if (renewed.isNotEmpty()) {
            // A shortcut disabled by an earlier sync is enabled again when its URL reappears, then
            // given fresh labels and icon.
            manager.enableShortcuts(renewed.map { it.getString("url") })
            manager.updateShortcuts(renewed.map { it.shortcut() })
          }
        }
      }
      // A JSON error above throws before this line, leaving the previous catalog stored.
      preferences().edit().putString("catalog", catalogJson).apply()
    }

    AsyncFunction("requestPin") { url: String ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction false
      val manager = manager() ?: return@AsyncFunction false
      if (!manager.isRequestPinShortcutSupported) return@AsyncFunction false
      // Before any sync the default empty array finds no match, so the call returns false.
      val array = JSONArray(preferences().getString("catalog", "[]"))
      // lastOrNull picks the same duplicate that syncCatalog's associateBy keeps.
      val shortcut = (0 until array.length()).map { array.getJSONObject(it) }.lastOrNull { it.getString("url") == url }?.shortcut() ?: return@AsyncFunction false
      manager.requestPinShortcut(shortcut, null)
    }
  }

  private fun JSONObject.shortcut(): ShortcutInfo {
    val url = getString("url")
    val space = getString("name").ifBlank { "Space" }
    // This throws if the package has no launcher activity.
    val launchIntent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse(url))
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return ShortcutInfo.Builder(context, url)
      .setShortLabel(space.take(40))
      .setLongLabel("$space · ${getString("desktopName")}".take(120))
      .setIntent(launchIntent)
      .setIcon(spaceIcon(space))
      .build()
  }

  private fun JSONObject.spaceIcon(space: String): Icon {
    val size = 108
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(12, 36, 83))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    paint.textSize = 42f
    paint.textAlign = Paint.Align.CENTER
    paint.isFakeBoldText = true

    val paths = optJSONArray("iconPaths")
    if (paths != null && paths.length() > 0) {
      canvas.save()
      // Translating by 30 and scaling by 2 maps path coordinates 0 to 24 onto 30 to 78, centred in
      // the 108-pixel square.
      canvas.translate(30f, 30f)
      canvas.scale(2f, 2f)
      paint.strokeWidth = 2f
      paint.strokeCap = Paint.Cap.ROUND
      paint.strokeJoin = Paint.Join.ROUND
      for (index in 0 until paths.length()) {
        val item = paths.getJSONObject(index)
        // Paths that yield null are skipped, and the remaining paths are still drawn.
        val path = PathParser.createPathFromPathData(item.getString("d")) ?: continue
        paint.style = if (item.optBoolean("fill")) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        canvas.drawPath(path, paint)
      }
      canvas.restore()
      return Icon.createWithAdaptiveBitmap(bitmap)
    }

    // The name is never empty here, because blank names became "Space". Taking a whole code point
    // keeps a surrogate-pair character intact.
    val initial = String(Character.toChars(space.codePointAt(0))).uppercase()
    // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline to centre
    // the glyph vertically.
    canvas.drawText(initial, size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
    return Icon.createWithAdaptiveBitmap(bitmap)
  }
}
