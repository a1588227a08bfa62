/*
 * A resource id and a normal-map resource id, with a locked flag.
 */
package com.vallenex.tunnellwp.preferences

class PatternInfo @JvmOverloads constructor(var resourceId: Int = -1, var normalMapResId: Int = -1, internal var locked: Boolean = false)
