/*
 * Returns null as the key for any item it receives.
 */
package com.raltaro.radio

private object AdminPanelItemKeyDefault : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
