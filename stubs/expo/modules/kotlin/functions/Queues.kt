// Stand-in for Expo's queues: MAIN runs a function on the main thread.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
