package expo.modules.sdscalls

class ClearCallListenersOnDestroy : () -> Unit {
  /**
   * Setting both to null unsets both change callbacks.
   */
  override fun invoke() {
    CallActions.changed = null
    SdsTelecom.audioRouteChanged = null
  }
}
