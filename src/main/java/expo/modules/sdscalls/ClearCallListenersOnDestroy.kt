package expo.modules.sdscalls

class ClearCallListenersOnDestroy : () -> Unit {
  /**
   * Passing null to both setters unsets both change callbacks.
   */
  override fun invoke() {
    CallActions.setChanged(null)
    SdsTelecom.setAudioRouteChanged(null)
  }
}
