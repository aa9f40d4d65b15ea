// Stand-in for Expo's notifications messaging service over the real FirebaseMessagingService.
// Expo would present the push's own notification and hand the token to the script; the stand-in
// passes both to FirebaseMessagingService unchanged.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService

open class ExpoFirebaseMessagingService : FirebaseMessagingService()
