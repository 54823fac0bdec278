/*
 * Condenses a parsed user agent into its browser, browser version, OS and platform, for use as
 * dotted stats keys and as JSON. The companion's apply maps the parser's family, OS and type names
 * onto closed sets of case objects, and any unrecognized input falls to an Unknown value. The case
 * class then derives sanitized lowercase strings from those objects and keeps the raw user agent
 * string unchanged.
 */
package com.firebase.core.util

import net.sf.uadetector.ReadableUserAgent

import com.firebase.core.util.UserAgentSummary._
import com.firebase.macros.Enumerator

case class UserAgentSummary(browserClass: Browser,
                            browserVersion: String,
                            operatingSystem: Device,
                            uaType: Platform,
                            userAgentString: String) {
  def platform = sanitize(uaType.name)
  def os = sanitize(operatingSystem.name)
  def browser = sanitize(browserClass.name)
  /**
   * The version is lowercased by toOption. Chrome keeps only its major number, so "120.0.6099"
   * gives "120", while other browsers keep the whole string with dots turned into underscores, so
   * "17.1" becomes "17_1". A null or empty version becomes "unknown".
   */
  def version = {
    toOption(browserVersion) match {
      case Some(v) if browserClass == Browser.Chrome => sanitize(v.split('.')(0))
      case Some(v)                                   => sanitize(v)
      case None                                      => sanitize("unknown")
    }
  }
  /**
   * Spaces and dots become underscores, so no value can add extra segments to the dot-separated
   * key built by toStatsString.
   */
  private def sanitize(s: String): String = s.replace(" ", "_").replace(".", "_")

  /**
   * Builds platform.os.browser.version, e.g. "mobile.android.chrome.120".
   */
  def toStatsString(): String = s"${platform}.${os}.${browser}.${version}"

}

object UserAgentSummary {

  /**
   * Null and empty strings both map to None, and anything else is lowercased so the matches below
   * can compare against lowercase literals.
   */
  private def toOption(s: String): Option[String] = Option(s).filter(_.nonEmpty).map(_.toLowerCase)

  def apply(ua: ReadableUserAgent, fullUserAgent: String): UserAgentSummary = {
    // Lowercased because the Browser lookup below needs an exact match against lowercase names.
    val family = ua.getFamily.getName.toLowerCase()
    val version = ua.getVersionNumber.toVersionString
    val operatingSystem = ua.getOperatingSystem.getFamily.getName
    val uaType = ua.getType.getName

    // The OS family picks both a platform guess and a device. An unrecognized OS is still marked
    // Mobile if the browser family contains "mobile".
    val (platformGuess, os) = toOption(operatingSystem) match {
      case Some("android")                           => (Platform.Mobile, Device.Android)
      case Some("ios")                               => (Platform.Mobile, Device.Ios)
      case Some("windows")                           => (Platform.Desktop, Device.Windows)
      case Some("os x") | Some("mac os")             => (Platform.Desktop, Device.MacOs)
      case Some("linux")                             => (Platform.Desktop, Device.Linux)
      case _ if family.contains("mobile")            => (Platform.Mobile, Device.Unknown)
      case _                                         => (Platform.Unknown, Device.Unknown)
    }

    // When the parser's type is one of these three, it wins over the OS-based guess; for example,
    // a "browser" type on Android yields Desktop.
    val platformOverride = toOption(uaType) match {
      case Some("native")         => Some(Platform.Native)
      case Some("browser")        => Some(Platform.Desktop)
      case Some("mobile browser") => Some(Platform.Mobile)
      case _                      => None
    }

    // Only exact name matches count, so a family such as "mobile safari" becomes Unknown.
    val browser = Browser.all().find(_.name == family).getOrElse(Browser.Unknown)
    val platform = platformOverride getOrElse platformGuess
    new UserAgentSummary(browser, version, os, platform, fullUserAgent)
  }

  sealed trait Browser {
    def name: String
    override def toString(): String = name
  }
  object Browser extends Enumerator[Browser] {
    def all(): Set[Browser] = IndexedSeq(Opera, Chrome, Safari, Firefox, MobileChrome, Firebase, Explorer, Unknown).toSet
    case object Opera extends Browser { val name = "opera" }
    case object Chrome extends Browser { val name = "chrome" }
    case object Safari extends Browser { val name = "safari" }
    case object Firefox extends Browser { val name = "firefox" }
    case object MobileChrome extends Browser { val name = "android" }
    case object Firebase extends Browser { val name = "firebase" }
    case object Explorer extends Browser { val name = "ie" }
    case object Unknown extends Browser { val name = "unknown" }
  }

  sealed abstract class Device(val name: String) {
    override def toString(): String = name
  }
  object Device extends Enumerator[Device] {
    def all(): Set[Device] = IndexedSeq(AdminGo, Jvm, AdminPython, AdminJava, Node, Ios, Windows, AppEngine, MacOs, AdminNode, Linux, Unknown, DotNet, Android).toSet
    case object Ios extends Device("ios")
    case object Android extends Device("android")
    case object Windows extends Device("windows")
    case object Linux extends Device("linux")
    case object MacOs extends Device("os_x")
    case object Node extends Device("node")
    case object Jvm extends Device("jvm")
    case object AppEngine extends Device("appengine")
    case object DotNet extends Device("dotnet")
    case object AdminNode extends Device("admin_node")
    case object AdminGo extends Device("admin_go")
    case object AdminJava extends Device("admin_java")
    case object AdminPython extends Device("admin_python")
    case object Unknown extends Device("unknown")
  }

  sealed trait Platform {
    def name: String
    override def toString(): String = name
  }
  object Platform {
    case object Unknown extends Platform { val name = "unknown" }
    case object Mobile extends Platform { val name = "mobile" }
    case object Desktop extends Platform { val name = "desktop" }
    case object Native extends Platform { val name = "native" }
  }
}
