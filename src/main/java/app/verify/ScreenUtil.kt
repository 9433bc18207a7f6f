package app.verify

import com.bratavia.berbixverify.datatypes.Screen
import com.bratavia.berbixverify.datatypes.ScreenAction

abstract class ScreenUtil {
  companion object {
    fun findScreen(screenAction: ScreenAction, captures: List<Screen>?): Screen? {
      // With no name match this falls back to the first screen. It is null only when the list is
      // null or empty.
      return captures?.filter{ it.name != null && it.name == screenAction.screenName }?.firstOrNull() ?:
      captures?.getOrNull(0)
    }
  }
}
