/*
 * Ignores its argument and always returns null, so no key is given.
 */
package ba.tvplatform.app

private fun GuideNullItemKey(item: Any?) = null
