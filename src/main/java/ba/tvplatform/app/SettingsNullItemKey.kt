/*
 * Ignores its argument and always returns null, so no key is given.
 */
package ba.tvplatform.app

private fun SettingsNullItemKey(item: Any?) = null
