/*
 * Picks the screen named by the action, else the first screen, else null for a null or empty list.
 */
package app.verify

import com.bratavia.berbixverify.datatypes.Screen
import com.bratavia.berbixverify.datatypes.ScreenAction

abstract class ScreenUtil {
  companion object {
    fun findScreen(screenAction: ScreenAction, screens: List<Screen>?): Screen? {
      return screens?.filter{ it.name != null && it.name == screenAction.screenName }?.firstOrNull() ?:
      screens?.getOrNull(0)
    }
  }
}
