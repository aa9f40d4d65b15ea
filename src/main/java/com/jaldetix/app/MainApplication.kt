package com.jaldetix.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import expo.modules.ExpoModulesPackage
import expo.modules.sdsads.SdsAdsModule
import expo.modules.sdscalls.SdsCallsModule
import expo.modules.sdsphoto.SdsPhotoModule
import org.cynodex.pdfthumbnail.PdfThumbnailPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    // The packages that autolinking lists for this app.
    override fun getPackages(): List<ReactPackage> = listOf(
      ExpoModulesPackage(SdsCallsModule::class.java, SdsAdsModule::class.java, SdsPhotoModule::class.java),
      PdfThumbnailPackage(),
    )
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
