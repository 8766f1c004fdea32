/*
 * Builds a ShopInfo from JSON; id and name must be present, while a missing accepting_orders reads
 * as false.
 */
package com.brivomex.printagent

import org.json.JSONObject

data class ShopInfo(val id: Long, val name: String, val acceptingOrders: Boolean) {
    companion object {
        fun from(json: JSONObject) = ShopInfo(
            id = json.getLong("id"),
            name = json.getString("name"),
            acceptingOrders = json.optBoolean("accepting_orders", false),
        )
    }
}
