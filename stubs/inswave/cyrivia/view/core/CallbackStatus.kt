// Stand-in for the host app framework's error statuses.
package inswave.cyrivia.view.core

enum class CallbackStatus { NO_PERMISSION }
