/*
 * Turns markdown-style [text](link) markup into a SpannableString with clickable spans.
 * markdownToSpannable copies the plain text between matches and replaces each match with its text.
 * A link starting with "https" gets a URLSpan; any other link gets a CallbackLinkSpan, which
 * passes the link to the caller's callback.
 */
package app.verify

import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import java.util.regex.Pattern

abstract class TextUtil {
  companion object {
    val TAG = "TextUtil"
    /**
     * Returns null when the input has no link markup or when parsing throws. For example, "Tap
     * [here](retry) now" becomes "Tap here now", and tapping "here" calls callback("retry").
     */
    fun markdownToSpannable(inputText: String, callback: (String) -> (Boolean), underlined: Boolean = true): SpannableString? {
      try {
        val pattern = Pattern.compile("\\[([^]]*)]\\(([^)]*)\\)")
        val matcher = pattern.matcher(inputText)
        val sb = SpannableStringBuilder()
        var found = false
        var start = 0
        while (matcher.find()) {
          found = true
          val commandString = matcher.group(0)
          // start moves past each handled match, so the search for the match text resumes after
          // the previous link.
          val commandStart = inputText.indexOf(commandString, start)
          val plainText = inputText.substring(start, commandStart)
          sb.append(plainText)
          if (matcher.groupCount() == 2) {
            val link = matcher.group(2) ?: ""
            if (link.startsWith("https")) {
              val span = URLSpan(link)
              // The append overload that takes a span only exists from Lollipop on. Older versions
              // append the text first, then span its last group(1).length characters.
              if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append(matcher.group(1), span, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
              } else {
                sb.append(matcher.group(1))
                sb.setSpan(span, sb.length - matcher.group(1).length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            } else {
              val span: CallbackLinkSpan = CallbackLinkSpan(callback, link, underlined)
              if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append(matcher.group(1), span, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
              } else {
                sb.append(matcher.group(1))
                sb.setSpan(span, sb.length - matcher.group(1).length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
              }
            }
            start = commandStart + matcher.group(0).length
          }
        }
        // Keeps any plain text that follows the last link.
        if (start < inputText.length) {
          sb.append(inputText.substring(start))
        }
        if (found) {
          return SpannableString(sb)
        }
      } catch (ex: Exception) {
        Log.e(TAG, "ERROR parsing spannable text", ex)
      }
      return null
    }

    class CallbackLinkSpan(val callback: (String) -> (Boolean), val link: String, val underlined: Boolean): ClickableSpan() {
      override fun onClick(widget: View) {
        callback(link)
      }

      /**
       * The base call applies the link color and the underline, and the flag then decides whether
       * the underline stays.
       */
      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = underlined
      }
    }
  }
}
